/*
 * Checks start-up under Robolectric: the splash screen opening Home with the signed-in user's
 * record, a device token written through Profile, the first-launch flag in PrefManager, and a user
 * without a record staying on the splash screen.
 */
package ug.code.cashlessapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ug.code.cashlessapp.app.PrefManager;
import ug.code.cashlessapp.app.Profile;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Host {

    @After
    public void signInDefault() {
        // One test signs in another uid through this system property; clearing it after each test
        // lets the others sign in the default user.
        System.clearProperty("firebase.uid");
    }

    @Test
    public void startOpensHomeWithTheRecord() throws Exception {
        MainActivity main = home();
        assertEquals("Ann Nakato", text(main, R.id.name));
        assertEquals("50,000", text(main, R.id.amount));
        assertEquals("No Transaction", text(main, R.id.trans));
        assertEquals("Set Pin", dialog().getTitleText());
        assertTrue(main.getSharedPreferences("cashlessapp-session", 0).getBoolean("isLoggedIn", false));
    }

    @Test
    public void tokenUpdateAndFirstLaunchFlag() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        new Profile(splash).updateToken("device-token-new");
        assertEquals("device-token-new", field(HomeTest.UID, "token"));
        // updateToken changes the token field only, so the balance stays 50000.
        assertEquals("50000", field(HomeTest.UID, "balance"));

        assertTrue(new PrefManager(splash).isFirstTimeLaunch());
        new PrefManager(splash).setFirstTimeLaunch(false);
        // A new PrefManager reads the stored flag, so false persists across instances.
        assertFalse(new PrefManager(splash).isFirstTimeLaunch());
    }

    @Test
    public void startWithoutRecordAsksForAProfile() {
        System.setProperty("firebase.uid", "NoRecord1uid");
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        idle();
        // No Home screen is started; the only outcome is the Create Profile toast.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals("Create Profile", toast());
    }
}
