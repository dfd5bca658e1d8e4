/*
 * Runs the app once as a demonstration rather than a check. It serves the data, marks the network
 * connected and starts MainActivity, then waits until ChooseTarotFragment is attached. After that
 * it prints the server URL, the screen's class, the header and counter texts and the card count.
 * Nothing is asserted, so the test fails only if a step throws or the wait never ends.
 */
package com.talvavan.boitoan.tuvi;

import android.view.ViewGroup;
import android.widget.TextView;

import com.talvavan.boitoan.tuvi.activity.MainActivity;
import com.talvavan.boitoan.tuvi.tarot.ChooseTarotFragment;

import dataserver.DataServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its users do (mvn -q test -Dtest=StartApp): the data server stand-in, the
 * launcher activity with the network connected, then prints what the tarot list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        try (DataServer server = AppHost.serve()) {
            AppHost.online(true);
            MainActivity main = AppHost.start();
            AppHost.runUntil(() -> AppHost.fragment(main, ChooseTarotFragment.class) != null);
            TextView header = main.findViewById(ViewIds.tvHeader);
            TextView number = main.findViewById(ViewIds.tvNumber);
            ViewGroup cards = main.findViewById(ViewIds.layoutCardBai);
            System.out.println("Data server: " + server.url());
            System.out.println("Screen: " + main.getClass().getSimpleName());
            System.out.println("Header: " + header.getText());
            System.out.println("Counter: " + number.getText());
            // getChildCount() counts only the direct children of layoutCardBai.
            System.out.println("Cards dealt: " + cards.getChildCount());
        }
    }
}
