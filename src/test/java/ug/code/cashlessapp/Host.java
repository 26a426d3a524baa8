package ug.code.cashlessapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.firebase.database.FirebaseDatabase;

import easypay.EasyPayServer;

import java.util.Map;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of running the app under Robolectric: the stub server and its settings, the main
 * looper, screens started by the app, and taps on views and dialogs.
 */
public abstract class Host {

    protected static EasyPayServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Libraries such as Retrofit take this name to mean Android, and answer on the main thread.
        System.setProperty("java.vm.name", "Dalvik");
        server = EasyPayServer.start();
    }

    /** Runs the main looper until the app's posted work, network replies included, has settled. */
    public static void idle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the screen that the activity asked for last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static MainActivity home() throws ClassNotFoundException {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        idle();
        return next(splash);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static SweetAlertDialog dialog() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void confirm() {
        dialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle();
    }

    /** A field of the user's record in the database stand-in. */
    public static String field(String uid, String name) {
        return ((Map<?, ?>) FirebaseDatabase.getInstance().getReference("users").child(uid).value()).get(name).toString();
    }

    /** Taps a cell of the screen's grid, and starts the screen it asks for. */
    public static <T extends Activity> T gridScreen(Activity screen, int position) throws ClassNotFoundException {
        ((GridView) screen.findViewById(R.id.gridView)).performItemClick(null, position, 0);
        return next(screen);
    }

    /** Taps Home's "Top Up" cell, then the sheet's row with this title. */
    public static void chooseTopUp(MainActivity main, String way) {
        ((GridView) main.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
        ViewGroup sheet = (ViewGroup) ((ViewGroup) main.findViewById(R.id.content_all)).getChildAt(1);
        for (int i = 1; i < sheet.getChildCount(); i++) {
            if (((TextView) sheet.getChildAt(i)).getText().toString().equals(way)) {
                sheet.getChildAt(i).performClick();
            }
        }
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
