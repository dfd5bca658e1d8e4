/*
 * Runs the splash screen under Robolectric against a local DataServer, or against a port where
 * nothing listens. It checks what the load leaves on the MyAppication object and in AppPrefs,
 * which dialog it raises and when MainActivity starts. The tests share process-wide state: the
 * prefs store, the app object and the tuvi.data.url system property, which serverDown() sets and
 * nothing here clears. Each step is reached either by polling a condition with AppHost.runUntil or
 * by moving time forward with AppHost.idle. Timing is therefore checked with two idle calls, one
 * just before the expected moment and one just after it.
 */
package com.talvavan.boitoan.tuvi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.talvavan.boitoan.tuvi.activity.MainActivity;
import com.talvavan.boitoan.tuvi.tarot.ChooseTarotFragment;
import com.talvavan.boitoan.tuvi.utils.AppPrefs;

import dataserver.DataServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.nio.file.Files;

/** Jobs 1, 2, 3 and 17: the splash's load, its failure paths, the timed exit, the house-ads config. */
@RunWith(RobolectricTestRunner.class)
public class SplashJobsTest {
    /**
     * This is the same AppPrefs singleton the app uses, so the keys read here show what the app
     * itself stored.
     */
    private final AppPrefs prefs = AppPrefs.INSTANCE;

    private MyAppication app() {
        return MyAppication.Companion.get();
    }

    /** Points the app at a port where nothing answers, and returns it. */
    private int serverDown() throws Exception {
        // Port 0 lets the system pick a free port, and the socket closes when the try block ends.
        // That leaves a known port with nothing listening, which a later DataServer can take over.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("tuvi.data.url", "http://localhost:" + socket.getLocalPort() + "/");
            return socket.getLocalPort();
        }
    }

    @Test
    public void startLoadsTheTarotKeepsItAndOpensMainAfterOneAndAHalfSeconds() throws Exception {
        try (DataServer server = AppHost.serve()) {
            AppHost.online(true);
            Activity splash = AppHost.launch(null);
            // Waits until getTarot() is non-null before reading from it.
            AppHost.runUntil(() -> app().getTarot() != null);
            assertEquals(3, app().getTarot().getInfo().size());
            assertTrue(prefs.getString(splash, prefs.dataKey()).contains(server.url() + "img/card1.png"));
            assertEquals(2, prefs.getInt(splash, prefs.firstRunKey()));
            assertEquals(0, prefs.getInt(splash, prefs.launchCountKey()));
            assertNotNull(((ImageView) splash.findViewById(ViewIds.imvSplash)).getDrawable());
            // There is no start after 1300 ms, and MainActivity has started by 1500 ms. So the
            // hand-off falls between those two points.
            AppHost.idle(1300);
            assertNull(shadowOf(splash).peekNextStartedActivity());
            AppHost.idle(200);
            assertEquals(MainActivity.class.getName(),
                    shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            assertTrue(splash.isFinishing());
        }
    }

    /**
     * Waits for the splash dialog and checks that its text is R.string.message_trouble, then
     * returns the dialog so the caller can press a button.
     */
    private AlertDialog troubleDialog(FragmentActivity splash) throws Exception {
        AppHost.runUntil(() -> AppHost.dialog(splash) != null);
        AlertDialog dialog = AppHost.dialog(splash);
        assertEquals(splash.getString(R.string.message_trouble), AppHost.message(dialog).toString());
        return dialog;
    }

    @Test
    public void tryAgainAfterAFailedLoadOpensMainOnceTheServerAnswers() throws Exception {
        int port = serverDown();
        FragmentActivity splash = (FragmentActivity) AppHost.launch(null);
        AlertDialog dialog = troubleDialog(splash);
        // Opens the server on the same port that failed. The retry still uses the URL left in
        // tuvi.data.url, so it now gets an answer.
        try (DataServer server = new DataServer(DataServer.DATA, port)) {
            AppHost.press(dialog, DialogInterface.BUTTON_POSITIVE);
            MainActivity main = AppHost.nextMain(splash);
            AppHost.runUntil(() -> AppHost.fragment(main, ChooseTarotFragment.class) != null);
        }
    }

    @Test
    public void exitOnTheTroubleDialogClosesTheSplash() throws Exception {
        serverDown();
        FragmentActivity splash = (FragmentActivity) AppHost.launch(null);
        AppHost.press(troubleDialog(splash), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aLoadFailureWithStoredDataFallsBackToItAndReachesMain() throws Exception {
        // The file is read straight from disk, so its "$BASE/" placeholders stay unreplaced,
        // unlike data that comes through the server.
        String stored = new String(Files.readAllBytes(DataServer.DATA.resolve("tarot.json")), "UTF-8");
        prefs.putString(AppHost.context(), prefs.dataKey(), stored);
        serverDown();
        MainActivity main = AppHost.start();
        // The server is down, so this title can only have come from the text stored under dataKey
        // before the launch.
        assertEquals("Quá khứ", app().getTarot().getInfo().get(0).getTitle());
        AppHost.runUntil(() -> AppHost.fragment(main, ChooseTarotFragment.class) != null);
    }

    @Test
    public void launchExtrasScheduleTheTimedExitAfterTheGivenMinutes() throws Exception {
        // timeTuDong is 2, and the idle times below treat it as minutes. There is no exit at
        // 119000 ms, and there is one by 121000 ms.
        Intent extras = new Intent().putExtra("tudong", true).putExtra("timeTuDong", 2);
        try (DataServer server = AppHost.serve()) {
            MainActivity main = AppHost.nextMain(AppHost.launch(extras));
            assertEquals(4, prefs.getInt(main, prefs.launchCountKey()));
            SecurityManager previous = System.getSecurityManager();
            // Makes System.exit throw SecurityException("exit " + status) instead of ending the
            // test JVM. checkPermission is left empty so every other check passes.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkExit(int status) {
                    throw new SecurityException("exit " + status);
                }

                @Override
                public void checkPermission(java.security.Permission permission) {
                }
            });
            try {
                AppHost.idle(2 * 60 * 1000 - 1000);
                assertFalse(main.isFinishing());
                SecurityException exit = assertThrows(SecurityException.class, () -> AppHost.idle(2000));
                assertEquals("exit 0", exit.getMessage());
                assertTrue(main.isFinishing());
            } finally {
                // Restores the earlier manager so that later tests can exit or run normally.
                System.setSecurityManager(previous);
            }
        }
    }

    @Test
    public void initAdsKeepsTheConfigAndTheListReadsItBackFromPrefs() throws Exception {
        try (DataServer server = AppHost.serve()) {
            AppHost.online(true);
            AppHost.start();
            AppHost.runUntil(() -> app().getAdsModel() != null);
            assertEquals("Để sau", app().getAdsModel().getMsg().getBtnNega());
            String stored = prefs.getString(app(), prefs.adsKey());
            assertTrue(stored.contains("Để sau"));

            // Clears the in-memory model and edits the stored JSON, then starts again offline.
            // Seeing the edited text shows that the second start rebuilt the model from prefs.
            app().setAdsModel(null);
            prefs.putString(app(), prefs.adsKey(), stored.replace("Để sau", "Lúc khác"));
            AppHost.online(false);
            MainActivity second = AppHost.start();
            AppHost.runUntil(() -> AppHost.fragment(second, ChooseTarotFragment.class) != null);
            assertEquals("Lúc khác", app().getAdsModel().getMsg().getBtnNega());
        }
    }
}
