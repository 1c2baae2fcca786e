package fr.lanrero.lanrero.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import apistub.ApiStandIn;
import fr.lanrero.lanrero.AppTestSupport;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.utils.AppUtils;

/** J56-J58, J11, J63: a patient's record looked at by someone else, from a scan or a typed number. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConsultationTest {

    private static final String EMAIL = "alice@example.org";
    private static final String PASSWORD = "Secret123!";

    private ApiStandIn api;

    @Before
    public void setUp() throws Exception {
        api = AppTestSupport.startApi();
        AppTestSupport.registerVerifiedPatient(api, EMAIL, PASSWORD);
        deviceHasPlayServicesAndABackCamera();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void guestScansAPatientCardAndSeesThePublicView() {
        ConnectionActivity login = AppTestSupport.loginForm();
        login.findViewById(R.id.btnQRCode).performClick();
        QRActivity qr = start(QRActivity.class, next(login));
        ConsultationActivity consultation = start(ConsultationActivity.class, scan(qr, api.user(EMAIL).get("url").getAsString()));

        assertEquals("Alice M.", text(consultation, R.id.txtCenterToolbar));
        assertEquals("Femme", text(consultation, R.id.txtSex));
        assertEquals("0", text(consultation, R.id.txtAllergiesCount));
        assertFalse(consultation.findViewById(R.id.cardAllergies).isEnabled());
        assertEquals(View.VISIBLE, consultation.findViewById(R.id.btnConsultation).getVisibility());
        JsonArray activities = api.user(EMAIL).getAsJsonArray("activities");
        assertEquals(1, activities.size());
        assertEquals(1, activities.get(0).getAsJsonObject().get("visibility").getAsLong());  // public
    }

    // ---- steps -----------------------------------------------------------------------------

    /** The device as a phone with Google Play services (Google-signed, as Play sees them) and a back camera. */
    private static void deviceHasPlayServicesAndABackCamera() throws Exception {
        Field known = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
        known.setAccessible(true);
        Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        Signature google = new Signature((byte[]) bytes.invoke(((Object[]) known.get(null))[0]));
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[] {google};
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /**
     * On the QR screen: the camera permission is asked and given, the preview surface comes up, and
     * the camera sees the QR code the app draws for this URL. Returns the screen the scan opens.
     */
    private static Intent scan(FragmentActivity host, String url) {
        ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(host).getNextStartedActivity();  // the system's permission dialog

        SurfaceView surface = (SurfaceView) ((ViewGroup) host.findViewById(R.id.preview)).getChildAt(0);
        AppTestSupport.waitFor(() -> host.findViewById(R.id.preview).getWidth() > 0);
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(surface)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = camera(host);
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(nv21(AppUtils.createQrCode(host, url, 300, Color.WHITE, false), size.width, size.height));
        AppTestSupport.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        return shadowOf(host).getNextStartedActivity();
    }

    /** The camera the QR screen opened. */
    private static Camera camera(FragmentActivity host) {
        try {
            Object fragment = host.getSupportFragmentManager().findFragmentById(R.id.frameFragmentContainer);
            Field source = QrCodeFragment.class.getDeclaredField("cameraSource");
            source.setAccessible(true);
            Object cameraSource = source.get(fragment);
            Field camera = cameraSource.getClass().getDeclaredField("camera");
            camera.setAccessible(true);
            return (Camera) camera.get(cameraSource);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A width x height NV21 preview frame showing the image in its middle on white. */
    private static byte[] nv21(Bitmap image, int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0xff);
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        int left = (width - image.getWidth()) / 2, top = (height - image.getHeight()) / 2;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int c = image.getPixel(x, y);
                frame[(top + y) * width + left + x] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
            }
        }
        return frame;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
