package fr.lanrero.lanrero.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import apistub.ApiStandIn;
import fr.lanrero.lanrero.AppTestSupport;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.utils.AppPreferences;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    private ApiStandIn api;

    @Before
    public void setUp() throws Exception {
        api = AppTestSupport.startApi();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void splashLoadsReferenceDataThenShowsTheLoginForm() {
        ActivityController<ConnectionActivity> controller = Robolectric.buildActivity(ConnectionActivity.class).setup();
        ConnectionActivity activity = controller.get();
        View splash = activity.findViewById(R.id.viewSplash);
        assertEquals(View.VISIBLE, splash.getVisibility());

        AppTestSupport.waitFor(() -> ReferenceDataManager.getInstance().getHowMmbList().size() > 0);
        assertEquals("https://example.org/lanrero/lost-password", AppPreferences.getLostPassUrl());
        View qr = activity.findViewById(R.id.btnQRCode);
        // Polls rather than asserting once, because the scale reaches exactly 1.0 only when the
        // animation ends.
        AppTestSupport.waitFor(() -> qr.getScaleX() == 1.0f);
        // A negative translation means the splash has moved upward from its resting position.
        assertTrue(splash.getTranslationY() < 0);
    }
}
