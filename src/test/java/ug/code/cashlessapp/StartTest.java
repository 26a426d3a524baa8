package ug.code.cashlessapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void signInDefault() {
        System.clearProperty("firebase.uid");
    }

    @Test
    public void startOpensHomeWithTheRecord() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Apps.idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Apps.idle();
        assertEquals("Ann Nakato", ((TextView) main.findViewById(R.id.name)).getText().toString());
        assertEquals("50,000", ((TextView) main.findViewById(R.id.amount)).getText().toString());
        assertEquals("No Transaction", ((TextView) main.findViewById(R.id.trans)).getText().toString());
        assertTrue(main.getSharedPreferences("cashlessapp-session", 0).getBoolean("isLoggedIn", false));
    }

    @Test
    public void startWithoutRecordAsksForAProfile() {
        System.setProperty("firebase.uid", "NoRecord1uid");
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Apps.idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals("Create Profile", ShadowToast.getTextOfLatestToast());
    }
}
