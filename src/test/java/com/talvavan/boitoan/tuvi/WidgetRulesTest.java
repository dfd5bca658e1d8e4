/*
 * Checks two kinds of behaviour: which parts ConfirmDialogFragment hides when they are given as
 * empty strings, and how NetworkUtils decides connectivity and splits text. The dialog test shows
 * a dialog over a started MainActivity. The network tests only change the active transport through
 * AppHost and read NetworkUtils, so they need no server.
 */
package com.talvavan.boitoan.tuvi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.net.NetworkCapabilities;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.talvavan.boitoan.tuvi.activity.MainActivity;
import com.talvavan.boitoan.tuvi.utils.NetworkUtils;
import com.talvavan.boitoan.tuvi.widget.ConfirmDialogFragment;

import dataserver.DataServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 15 and 16: what ConfirmDialogFragment leaves out, and NetworkUtils. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
    @Test
    public void confirmDialogLeavesOutAnEmptyTitleMessageAndButton() throws Exception {
        try (DataServer server = AppHost.serve()) {
            MainActivity main = AppHost.start();
            // Only the third argument is non-empty, and the asserts below show that it becomes the
            // positive button. The empty title, message and negative label each leave their view
            // GONE.
            ConfirmDialogFragment.DialogFactory.newInstance("", "", "Đóng", "")
                    .show(main.getSupportFragmentManager(), "dialog");
            AppHost.runUntil(() -> AppHost.dialog(main) != null && AppHost.dialog(main).isShowing());
            AlertDialog dialog = AppHost.dialog(main);
            assertEquals(View.GONE, dialog.findViewById(androidx.appcompat.R.id.topPanel).getVisibility());
            assertEquals(View.GONE, dialog.findViewById(android.R.id.message).getVisibility());
            assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
            assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        }
    }

    /**
     * Sets the active network's transport and then asks NetworkUtils about it. The result depends
     * only on that transport.
     */
    private boolean connectedOver(int transport) {
        AppHost.transport(transport);
        return NetworkUtils.INSTANCE.isNetworkConnected(AppHost.context());
    }

    @Test
    public void isNetworkConnectedGoesByTheActiveNetworksTransport() {
        // Cellular and VPN count as connected and Bluetooth does not. With no network at all, the
        // result is false.
        assertTrue(connectedOver(NetworkCapabilities.TRANSPORT_CELLULAR));
        assertTrue(connectedOver(NetworkCapabilities.TRANSPORT_VPN));
        assertFalse(connectedOver(NetworkCapabilities.TRANSPORT_BLUETOOTH));
        AppHost.online(false);
        assertFalse(NetworkUtils.INSTANCE.isNetworkConnected(AppHost.context()));
    }

    @Test
    public void splitByDotSplitsAtEachLiteralDot() {
        // Empty pieces are kept, including the trailing one, so "a..b." gives four items, where
        // String.split would drop the trailing empty string. An empty input gives a single empty
        // item.
        assertEquals("[a, , b, ]", NetworkUtils.INSTANCE.splitByDot("a..b.").toString());
        assertEquals(1, NetworkUtils.INSTANCE.splitByDot("").size());
    }
}
