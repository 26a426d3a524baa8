package ug.code.cashlessapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Test helpers: the host's part of running the app.
 */
public class Apps {

    /** Runs the main looper until the app's posted work, network replies included, has settled. */
    public static void idle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
