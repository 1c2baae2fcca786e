package fr.lanrero.lanrero.managers;

import static org.junit.Assert.assertArrayEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiStandIn;
import fr.lanrero.lanrero.AppTestSupport;
import fr.lanrero.lanrero.models.HealthImg;

/** The local tables, through their Daos, where no screen reaches a row's fate simply. */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    private ApiStandIn api;

    @Before
    public void setUp() throws Exception {
        api = AppTestSupport.startApi();  // the app's singletons of an earlier test dropped
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void imageReadWithoutItsBytesKeepsThemWhenSavedAgain() {
        HealthImgManager images = new HealthImgManager();
        byte[] bytes = {1, 2, 3};
        // Three non-empty bytes, so a save that blanked them fails the comparison instead of
        // matching an empty array.
        long id = images.insert(new HealthImg(0, bytes, 0, 0, "scan.png", 0, HealthImg.eUploadState.NOT_UPLOADED.ordinal()));

        HealthImg pending = images.findAll().get(0);  // as the upload queue reads it
        // Only the upload state changes. Saving this row must not overwrite the stored bytes, so
        // getFileBytes still returns {1, 2, 3}.
        pending.setEUploadStateOrdinal(HealthImg.eUploadState.IN_PROGRESS.ordinal());
        images.save(pending);

        assertArrayEquals(bytes, images.getFileBytes(id));
    }
}
