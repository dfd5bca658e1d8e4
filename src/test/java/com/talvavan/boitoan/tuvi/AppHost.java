/*
 * Drives the app under Robolectric the way a device and launcher would. serve points the app at a
 * local DataServer, and online and transport set what ConnectivityManager reports. launch and
 * nextMain start the launcher activity and then the MainActivity it opens. runUntil and idle
 * advance the main looper's clock so posted and delayed work runs, and runUntil also sleeps so the
 * OkHttp threads can answer. Call serve and online before launching, since the app uses both as it
 * starts.
 */
package com.talvavan.boitoan.tuvi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.talvavan.boitoan.tuvi.activity.MainActivity;
import com.talvavan.boitoan.tuvi.utils.AppPrefs;

import dataserver.DataServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Does the host's part: the data server, the network state, the launcher start and the looper. */
public final class AppHost {
    private AppHost() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the data server stand-in and points the app's data address at it. */
    public static DataServer serve() throws Exception {
        DataServer server = new DataServer(DataServer.DATA, 0);
        // DataRepository.dataUrl reads this property on each call, so every later request goes to
        // this server; it must be set before the app first loads.
        System.setProperty("tuvi.data.url", server.url());
        return server;
    }

    /** Marks the active network connected over wifi, or takes it away. */
    public static void online(boolean connected) {
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setDefaultNetworkActive(connected);
        // Capabilities are set only when connected; a disconnected call just marks the default
        // network inactive.
        if (connected) {
            transport(NetworkCapabilities.TRANSPORT_WIFI);
        }
    }

    /** Gives the active network this one transport. */
    public static void transport(int transport) {
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        // A fresh capabilities object replaces whatever the network had, so this transport is the
        // only one reported.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** Taps the title bar three times and gives the stored count after each tap. */
    public static String countsAfterTitleTaps(View title) {
        int[] counts = new int[3];
        // Reading the count after every tap shows its progression. From 0 the callers expect [2,
        // 4, 4]: 0+2=2, then 2+2=4, then 4 is not below 3, so it stays.
        for (int i = 0; i < 3; i++) {
            title.performClick();
            counts[i] = AppPrefs.INSTANCE.getInt(context(), AppPrefs.INSTANCE.countKey());
        }
        return Arrays.toString(counts);
    }

    /** Starts the app's launcher activity, as a launcher tap does, with the given extras. */
    public static Activity launch(Intent extras) throws Exception {
        // The device plays sounds: each one here lasts 50 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
        // The package manager resolves the launcher activity from the manifest, so whichever class
        // the app declares is the one started.
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        // setup runs create, start and resume, and makes the activity visible.
        return (Activity) Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs the main looper (and lets the HTTP threads answer) until the condition holds. */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 tries. Each sleeps 20 ms of real time and advances the looper 100 ms, so a
        // condition gets about 10 s of waiting and 50 s of looper time before the AssertionError.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("the app did not get there");
        }
    }

    /** Runs the looper until the activity starts another one, and starts that one as the host does. */
    public static MainActivity nextMain(Activity from) throws InterruptedException {
        // peek waits without consuming; getNextStartedActivity then takes the intent off the
        // queue, so the same start is not seen twice.
        runUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        // Building from the captured intent carries its extras into the new MainActivity.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Launches the app and runs it until MainActivity shows its first screen. */
    public static MainActivity start() throws Exception {
        return nextMain(launch(null));
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The AlertDialog of the latest ConfirmDialogFragment that the activity shows, or null. */
    public static AlertDialog dialog(FragmentActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // A fragment found by tag but no longer added counts as no dialog, so a dismissed one is
        // not returned.
        return fragment == null || !fragment.isAdded() ? null : (AlertDialog) fragment.getDialog();
    }

    /** Taps a dialog button and lets its click reach the listener. */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(100);
    }

    public static CharSequence message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    public static <T> T fragment(FragmentActivity activity, Class<T> type) {
        for (Object fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only visible fragments count, so a hidden one is skipped, and the first match in the
            // manager's list wins.
            if (type.isInstance(fragment) && ((androidx.fragment.app.Fragment) fragment).isVisible()) {
                return type.cast(fragment);
            }
        }
        return null;
    }
}
