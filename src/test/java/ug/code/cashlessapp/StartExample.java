package ug.code.cashlessapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a user would, with Robolectric as the host and the stub server on 127.0.0.1,
 * and prints what the home screen shows. Run it with: mvn test -Dtest=StartExample
 * (add -Dfirebase.uid=UID to sign in another user).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample extends Host {

    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        idle();
        if (shadowOf(splash).peekNextStartedActivity() == null) {
            System.out.println("Stays on the start screen; toast: " + toast());
            return;
        }
        MainActivity main = next(splash);
        System.out.println("Name: " + text(main, R.id.name));
        System.out.println("Balance: " + text(main, R.id.amount));
        System.out.println("Last transaction: " + text(main, R.id.trans));
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && shown instanceof SweetAlertDialog) {
                System.out.println("Dialog showing: " + ((SweetAlertDialog) shown).getTitleText());
            }
        }
        System.out.println("Latest toast: " + toast());
    }
}
