/*
 * Checks what MainActivity does around the tarot list: the server message from the ads config, the
 * offline notice, the banner's click counting, the leave dialog on back, and title taps. Setup
 * only starts the data server and marks the network online. Each test launches the app itself,
 * after changing the network or stored values where it needs to. The dialog and list helpers wait
 * on the looper because both appear only after posted work has run.
 */
package com.talvavan.boitoan.tuvi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdView;
import com.talvavan.boitoan.tuvi.activity.MainActivity;
import com.talvavan.boitoan.tuvi.tarot.ChooseTarotFragment;
import com.talvavan.boitoan.tuvi.utils.AdConfig;
import com.talvavan.boitoan.tuvi.utils.AppPrefs;

import dataserver.DataServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** Jobs 4, 5, 6, 13 and 14 on the tarot list: server message, offline notice, banner, back, title taps. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    private final AppPrefs prefs = AppPrefs.INSTANCE;
    private DataServer server;

    @Before
    public void serve() throws Exception {
        server = AppHost.serve();
        AppHost.online(true);
    }

    @After
    public void stop() {
        server.close();
    }

    private ChooseTarotFragment list(MainActivity main) throws Exception {
        AppHost.runUntil(() -> AppHost.fragment(main, ChooseTarotFragment.class) != null);
        return AppHost.fragment(main, ChooseTarotFragment.class);
    }

    private AlertDialog dialog(MainActivity main) throws Exception {
        AppHost.runUntil(() -> AppHost.dialog(main) != null);
        return AppHost.dialog(main);
    }

    /** A second start, once the first one has loaded the house-ads config with its message. */
    private AlertDialog serverMessage(MainActivity[] main) throws Exception {
        AppHost.start();
        // Only a launch after adsModel is set finds the message, so the second start waits for it.
        AppHost.runUntil(() -> MyAppication.Companion.get().getAdsModel() != null);
        main[0] = AppHost.start();
        AlertDialog dialog = dialog(main[0]);
        // The dialog text comes from the served ads config and begins with the fixed message text.
        assertTrue(AppHost.message(dialog).toString().startsWith("Đã có phiên bản mới"));
        assertNull(AppHost.fragment(main[0], ChooseTarotFragment.class));
        return dialog;
    }

    @Test
    public void serverMessagePositiveOpensTheStorePageAndLeaves() throws Exception {
        MainActivity[] main = new MainActivity[1];
        AppHost.press(serverMessage(main), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(main[0]).getNextStartedActivity();
        // The positive button opens the store app's page for this package and then finishes.
        assertEquals("market://details?id=com.talvavan.boitoan.tuvi", store.getDataString());
        assertTrue(main[0].isFinishing());
    }

    @Test
    public void serverMessageWithoutAStoreAppOpensTheWebPage() throws Exception {
        MainActivity[] main = new MainActivity[1];
        AlertDialog dialog = serverMessage(main);
        String web = "http://play.google.com/store/apps/details?id=com.talvavan.boitoan.tuvi";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        // Only the web address has a handler, and checkActivities(true) makes Robolectric throw
        // for an intent that nothing resolves. The store intent therefore fails, and the web page
        // is opened instead.
        shadowOf(main[0].getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(main[0].getApplication()).checkActivities(true);
        AppHost.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(web, shadowOf(main[0]).getNextStartedActivity().getDataString());
        assertTrue(main[0].isFinishing());
    }

    @Test
    public void serverMessageNegativeShowsTheTarotList() throws Exception {
        MainActivity[] main = new MainActivity[1];
        AppHost.press(serverMessage(main), DialogInterface.BUTTON_NEGATIVE);
        // The negative button dismisses the message and lets the list show.
        list(main[0]);
    }

    @Test
    public void offlineTheListShowsWithTheInternetNoticeAndNoBanner() throws Exception {
        // Offline is set before the launch so the start sees no active network.
        AppHost.online(false);
        MainActivity main = AppHost.start();
        AlertDialog notice = dialog(main);
        assertEquals(main.getString(R.string.message_enable_internet), AppHost.message(notice).toString());
        assertEquals(main.getString(R.string.title_close), notice.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // The notice offers only a close button. The list still deals its four cards, and the
        // banner area is left invisible rather than gone.
        assertEquals(View.GONE, notice.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(4, ((ViewGroup) list(main).requireView().findViewById(ViewIds.layoutCardBai)).getChildCount());
        assertEquals(View.INVISIBLE, main.findViewById(ViewIds.adsContainer).getVisibility());
    }

    @Test
    public void theThirdBannerClickHidesTheBanner() throws Exception {
        MainActivity main = AppHost.start();
        ViewGroup ads = main.findViewById(ViewIds.adsContainer);
        assertEquals(View.VISIBLE, ads.getVisibility());
        AdView banner = (AdView) ads.getChildAt(0);
        // Two clicks keep the banner; the third hides its container and clears adVisible on the
        // application.
        banner.performClick();
        banner.performClick();
        assertEquals(View.VISIBLE, ads.getVisibility());
        banner.performClick();
        assertEquals(View.GONE, ads.getVisibility());
        assertFalse(MyAppication.Companion.get().getAdVisible());
    }

    @Test
    public void pastTheResetIntervalTheClickCounterStartsAgain() throws Exception {
        MainActivity main = AppHost.start();
        // One second past the window: now − 3,600,000 − 1,000 ms, so the stored click time counts
        // as expired.
        long last = Calendar.getInstance().getTimeInMillis() - AdConfig.INSTANCE.adResetInterval() - 1000;
        prefs.putInt(main, prefs.adCountKey(), 3);
        prefs.putLong(main, prefs.adTimeKey(), last);
        MyAppication.Companion.get().setAdVisible(false);
        ViewGroup ads = main.findViewById(ViewIds.adsContainer);
        // An expired window restarts counting at this click, at 1, and shows the banner again,
        // even with a stored count of 3 and adVisible false.
        ads.getChildAt(0).performClick();
        assertEquals(1, prefs.getInt(main, prefs.adCountKey()));
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(MyAppication.Companion.get().getAdVisible());
    }

    @Test
    public void backOnTheListAsksToLeave() throws Exception {
        MainActivity main = AppHost.start();
        list(main);
        main.onBackPressed();
        AlertDialog ask = dialog(main);
        assertEquals(main.getString(R.string.message_exit_app), AppHost.message(ask).toString());
        // Negative keeps the app running and positive finishes it; each back press opens a new
        // dialog.
        AppHost.press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        AppHost.press(dialog(main), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void titleTapsOnTheListAddTwoWhileTheCountIsBelowThree() throws Exception {
        MainActivity main = AppHost.start();
        View title = list(main).requireView().findViewById(ViewIds.layoutTitle);
        // A fresh store starts the count at 0, so the taps give 2, 4, 4.
        assertEquals("[2, 4, 4]", AppHost.countsAfterTitleTaps(title));
    }
}
