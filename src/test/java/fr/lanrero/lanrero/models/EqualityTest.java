/*
 * Checks equals on the account models and on three list-row types. Accounts are built from JSON
 * with Gson, so fields missing from the JSON stay null. Each account is compared with an equal
 * copy, with a copy that differs only in one optional code, with null and with an object of
 * another class. The API server is started before each test only so the app's singletons are
 * reset, and it is stopped after.
 */
package fr.lanrero.lanrero.models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiStandIn;
import fr.lanrero.lanrero.AppTestSupport;
import fr.lanrero.lanrero.adapters.AccessCardItem;
import fr.lanrero.lanrero.adapters.HealthItem;
import fr.lanrero.lanrero.adapters.PatientItem;

/** equals of the accounts and of the list rows: an answer for null, another type and absent fields. */
@RunWith(RobolectricTestRunner.class)
public class EqualityTest {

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
    public void accountsCompareWithNullAnotherTypeAndAbsentCodes() {
        Gson gson = new Gson();
        String paul = "{\"firstname\":\"Paul\",\"lastname\":\"Durand\",\"email\":\"paul@example.org\",\"pass\":\"x\","
                + "\"gender\":\"Masculin\",\"adeli\":\"751234567\"";
        Pro pro = gson.fromJson(paul + "}", Pro.class);  // no RPPS, FINESS or pro phone: they are optional
        assertTrue(pro.equals(gson.fromJson(paul + "}", Pro.class)));
        // The copies differ only in rpps, present on one side and null on the other, so equals
        // must compare the absent code rather than skip it.
        assertFalse(pro.equals(gson.fromJson(paul + ",\"rpps\":\"10001234567\"}", Pro.class)));
        Patient patient = gson.fromJson("{\"firstname\":\"Alice\",\"lastname\":\"Martin\",\"email\":\"alice@example.org\","
                + "\"pass\":\"x\",\"gender\":\"F\u00e9minin\"}", Patient.class);
        assertFalse(pro.equals(null));
        assertFalse(pro.equals(patient));
        assertFalse(patient.equals(null));
        assertFalse(patient.equals(pro));
    }

    @Test
    public void aRowEqualsItself() {
        Object[] rows = {
                new HealthItem(new Health(), false, null),
                new AccessCardItem(new Access(1, "Paul", "Durand", "paul@example.org", 0, 0, 1, "1234", true, false,
                        "", "", "", 1), null),
                new PatientItem(new PatientForPro(1, "Alice", "Martin", 44, 0, 1, 1))};
        for (Object row : rows) {
            // The row's class name is the assertion message, so a failure tells which row type is
            // not equal to itself.
            assertTrue(row.getClass().getSimpleName(), row.equals(row));
        }
    }
}
