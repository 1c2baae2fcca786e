/*
 * Runs the launcher screen once under Robolectric and reports what it shows. The ApiStandIn server
 * is started and the app is pointed at it, and the launcher is found through the package manager.
 * Once the login form is up, its visible texts are printed and the window is drawn to a PNG. The
 * server is stopped in the finally block even when a step fails.
 */
package fr.lanrero.lanrero;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import apistub.ApiStandIn;

/**
 * The README's start command: the manifest's launcher activity under Robolectric, with LanreRo and the
 * API stand-in on loopback. Prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiStandIn api = AppTestSupport.startApi();
        try {
            Intent launch = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("fr.lanrero.lanrero");
            // The launcher comes from the manifest rather than a named class, so whichever
            // activity the manifest declares is the one started.
            Class<?> launcher = Class.forName(launch.getComponent().getClassName());
            android.app.Activity activity = Robolectric.buildActivity(launcher.asSubclass(android.app.Activity.class), launch).setup().get();
            View qr = activity.findViewById(R.id.btnQRCode);
            // A scale of 1 on the QR button marks the splash as gone; text or pixels taken earlier
            // would show the splash instead of the form.
            AppTestSupport.waitFor(() -> qr.getScaleX() == 1.0f);

            View root = activity.getWindow().getDecorView();
            System.out.println("API stand-in: " + api.url());
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            print(root);

            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Without the build.dir property, the PNG goes to target under the working directory.
            File out = new File(System.getProperty("build.dir", "target"), "start.png");
            try (FileOutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
            // Takes the next started activity off the shadow's queue; its value is not used.
            shadowOf(activity).getNextStartedActivity();
        } finally {
            api.stop();
        }
    }

    /**
     * Walks the tree depth-first. A hidden view returns at once, which drops its whole subtree. A
     * TextInputLayout with a hint prints that hint in brackets, and any other non-empty TextView
     * prints its text on one line.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextInputLayout && ((TextInputLayout) view).getHint() != null) {
            System.out.println("  [" + ((TextInputLayout) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
