/*
 * Checks that ErrorCode.fromCode maps negative server codes and HTTP statuses to their own
 * constants, such as -3 to error_400_3 and 401 to error_401, while 0 and an unknown code like -999
 * fall back to error_0. It also checks that every constant except error_0 and error_400 resolves
 * to a message other than the generic error_0 string.
 */
package fr.lanrero.lanrero.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.lanrero.lanrero.R;

@RunWith(RobolectricTestRunner.class)
public class ErrorCodeTest {

    @Test
    public void serverCodesMapToTheirOwnMessage() {
        assertEquals(ErrorCode.error_400_3, ErrorCode.fromCode(-3));
        assertEquals(ErrorCode.error_401, ErrorCode.fromCode(401));
        assertEquals(ErrorCode.error_0, ErrorCode.fromCode(0));
        assertEquals(ErrorCode.error_0, ErrorCode.fromCode(-999));

        Context context = RuntimeEnvironment.getApplication();
        for (ErrorCode code : ErrorCode.values()) {
            if (code != ErrorCode.error_0 && code != ErrorCode.error_400) {
                assertNotEquals(code.name(), R.string.error_0, code.getStringResId(context));
            }
        }
    }
}
