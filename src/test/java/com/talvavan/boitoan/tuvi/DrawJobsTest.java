/*
 * Checks the three-round draw in ChooseTarotFragment, and the meaning screen it opens, against the
 * data DataServer serves. Each test starts from a fresh launch and waits for the list. pick taps a
 * card's front, and drawAll picks the first card of each round. drawAll idles 1600 ms after each
 * pick so the delayed work after a pick, such as the flip and the next deal, has run before the
 * next tap. Images are compared by their centre pixel, which needs the native graphics mode to
 * give real bitmap pixels.
 */
package com.talvavan.boitoan.tuvi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvavan.boitoan.tuvi.activity.MainActivity;
import com.talvavan.boitoan.tuvi.model.Tarot;
import com.talvavan.boitoan.tuvi.tarot.ChooseTarotFragment;
import com.talvavan.boitoan.tuvi.tarot.MeaningFragment;
import com.talvavan.boitoan.tuvi.utils.AdConfig;
import com.talvavan.boitoan.tuvi.utils.AppPrefs;
import com.talvavan.boitoan.tuvi.widget.TarotCardView;
import com.talvavan.boitoan.tuvi.widget.TarotResultCardView;

import dataserver.DataServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Jobs 7 to 14 on the draw: deal, ad gate, results, refresh, meaning, share, back, title taps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawJobsTest {
    private final AppPrefs prefs = AppPrefs.INSTANCE;
    private DataServer server;
    private MainActivity main;
    private ChooseTarotFragment list;

    @Before
    public void start() throws Exception {
        // The server and network state are set before starting, because the app loads its data and
        // checks the connection on launch.
        server = AppHost.serve();
        AppHost.online(true);
        main = AppHost.start();
        AppHost.runUntil(() -> AppHost.fragment(main, ChooseTarotFragment.class) != null);
        list = AppHost.fragment(main, ChooseTarotFragment.class);
    }

    @After
    public void stop() {
        server.close();
    }

    private Tarot.Info group(int index) {
        // Reads the Tarot the app loaded; a round number is the index of the group that round
        // deals.
        return MyAppication.Companion.get().getTarot().getInfo().get(index);
    }

    private View view(int id) {
        return list.requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private ViewGroup row() {
        return (ViewGroup) view(ViewIds.layoutCardBai);
    }

    private TarotCardView pick(int index) {
        TarotCardView card = (TarotCardView) row().getChildAt(index);
        // The tap goes to the front image, imvMatTruoc, which each round enables and a pick
        // disables.
        card.findViewById(ViewIds.imvMatTruoc).performClick();
        return card;
    }

    /** Draws the three rounds, picking the first card each time, and returns the picked cards. */
    private List<TarotCardView> drawAll() {
        List<TarotCardView> picked = new ArrayList<>();
        for (int round = 0; round < 3; round++) {
            picked.add(pick(0));
            AppHost.idle(1600);
        }
        return picked;
    }

    private static int centre(ImageView image) {
        // One middle pixel is compared, so two images match when their centre colours are equal.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private MeaningFragment openMeaning(int index) throws Exception {
        ((ViewGroup) row().getChildAt(index)).findViewById(ViewIds.imvKetQua).performClick();
        AppHost.runUntil(() -> AppHost.fragment(main, MeaningFragment.class) != null);
        return AppHost.fragment(main, MeaningFragment.class);
    }

    @Test
    public void eachRoundDealsItsGroupAndAPickFlipsRecordsAndDisablesTheRow() throws Exception {
        for (int round = 0; round < 3; round++) {
            // The header is the group title trimmed, and the counter shows the picks so far out of
            // 3, e.g. 0/3 before the first pick of round 0.
            assertEquals(group(round).getTitle().trim(), text(ViewIds.tvHeader));
            assertEquals(round + "/3", text(ViewIds.tvNumber));
            // A TreeSet sorts the entries, so the check holds whatever order the four cards were
            // dealt in: together they must cover exactly entries 0 to 3 of the round's group.
            TreeSet<Integer> dealt = new TreeSet<>();
            for (int i = 0; i < row().getChildCount(); i++) {
                TarotCardView card = (TarotCardView) row().getChildAt(i);
                assertEquals(round, card.getBaiChon().getPosInfo());
                assertTrue(card.findViewById(ViewIds.imvMatTruoc).isEnabled());
                dealt.add(card.getBaiChon().getPosDinhNghia());
            }
            assertEquals("[0, 1, 2, 3]", dealt.toString());
            // Picking the second card moves the counter on at once and disables every front in the
            // row, so no second pick is possible this round.
            TarotCardView picked = pick(1);
            assertEquals((round + 1) + "/3", text(ViewIds.tvNumber));
            for (int i = 0; i < 4; i++) {
                assertFalse(row().getChildAt(i).findViewById(ViewIds.imvMatTruoc).isEnabled());
            }
            // Back during the delay after a pick opens no leave dialog. 600 ms later the picked
            // card shows its back face fully opaque, still in its place.
            main.onBackPressed();
            AppHost.idle(600);
            assertNull(AppHost.dialog(main));
            assertEquals(1f, picked.findViewById(ViewIds.imvMatSau).getAlpha(), 0f);
            assertSame(picked, row().getChildAt(1));
            // 600 + 1000 = 1600 ms, the same wait as drawAll, so the next round has been dealt
            // before its checks.
            AppHost.idle(1000);
        }
    }

    @Test
    public void belowThreeTheAdGateRecordsThePickAndSetsTheCountToFour() {
        // From a stored count of 0, a pick passes the ad gate and leaves the count at 4, yet the
        // pick is still recorded.
        pick(0);
        assertEquals(4, prefs.getInt(main, prefs.countKey()));
        assertEquals("1/3", text(ViewIds.tvNumber));
        AppHost.idle(1600);
        // At 3 the gate no longer applies: the next pick leaves the count at 3 and the counter
        // moves to 2/3.
        prefs.putInt(main, prefs.countKey(), 3);
        pick(0);
        assertEquals(3, prefs.getInt(main, prefs.countKey()));
        assertEquals("2/3", text(ViewIds.tvNumber));
    }

    @Test
    public void afterTheThirdPickThePickedCardsShowAsResultsWithTheirImages() throws Exception {
        List<TarotCardView> picked = drawAll();
        // After the third pick the header switches to the results title, the counter hides,
        // refresh shows, and the row holds three result cards in pick order.
        assertEquals(main.getString(R.string.title_giai_nghia_labai), text(ViewIds.tvHeader));
        assertEquals(View.GONE, view(ViewIds.tvNumber).getVisibility());
        assertEquals(View.VISIBLE, view(ViewIds.imvRefresh).getVisibility());
        assertEquals(3, row().getChildCount());
        for (int i = 0; i < 3; i++) {
            ImageView result = ((TarotResultCardView) row().getChildAt(i)).findViewById(ViewIds.imvKetQua);
            ImageView face = picked.get(i).findViewById(ViewIds.imvMatSau);
            // Both images load through Glide asynchronously, so the comparison waits until both
            // have drawables.
            AppHost.runUntil(() -> result.getDrawable() != null && face.getDrawable() != null);
            assertEquals(centre(face), centre(result));
        }
    }

    @Test
    public void refreshStartsANewDrawFromTheFirstGroup() {
        drawAll();
        view(ViewIds.imvRefresh).performClick();
        // Refresh restarts at group 0 with a 0/3 counter, shows the counter again and hides
        // refresh.
        assertEquals(group(0).getTitle().trim(), text(ViewIds.tvHeader));
        assertEquals("0/3", text(ViewIds.tvNumber));
        assertEquals(View.VISIBLE, view(ViewIds.tvNumber).getVisibility());
        assertEquals(View.GONE, view(ViewIds.imvRefresh).getVisibility());
        assertEquals(0, ((TarotCardView) row().getChildAt(0)).getBaiChon().getPosInfo());
    }

    @Test
    public void aResultCardOpensItsMeaningWithTheNameInBold() throws Exception {
        List<TarotCardView> picked = drawAll();
        MeaningFragment meaning = openMeaning(1);
        View screen = meaning.requireView();
        // The expected entry comes from the picked card's own BaiChon in group 1, because the
        // second result came from the second round.
        Tarot.DinhNghia card = group(1).getDsDinhNghia().get(picked.get(1).getBaiChon().getPosDinhNghia());
        assertEquals(group(1).getTitle().trim(), ((TextView) screen.findViewById(ViewIds.tvHeader)).getText().toString());
        Spanned shown = (Spanned) ((TextView) screen.findViewById(ViewIds.tvGiaiNghia)).getText();
        assertEquals(card.getGiaiNghia(), shown.toString());
        StyleSpan bold = shown.getSpans(0, shown.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        // The bold span covers the name up to and including the first colon. For "Ten: mot: hai"
        // the colon is at index 3, so the span ends at 4.
        assertEquals(card.getGiaiNghia().indexOf(':') + 1, shown.getSpanEnd(bold));
        ImageView image = screen.findViewById(ViewIds.imvKetQua);
        AppHost.runUntil(() -> image.getDrawable() != null);
        // The meaning image must be the same picture as the face of the second picked card.
        assertEquals(centre(picked.get(1).findViewById(ViewIds.imvMatSau)), centre(image));
    }

    @Test
    public void shareSendsTheMeaningWithTheStoreLink() throws Exception {
        drawAll();
        MeaningFragment meaning = openMeaning(0);
        String text = ((TextView) meaning.requireView().findViewById(ViewIds.tvGiaiNghia)).getText().toString();
        meaning.requireView().findViewById(ViewIds.imvShare).performClick();
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the meaning, one space, then the store page address.
        assertEquals(text + " http://play.google.com/store/apps/details?id=com.talvavan.boitoan.tuvi",
                send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void backAndTheBackButtonReturnFromTheMeaningToTheResults() throws Exception {
        drawAll();
        openMeaning(0);
        // Back from the meaning returns to the same list fragment instance, still holding the
        // three results, not a rebuilt list.
        main.onBackPressed();
        AppHost.runUntil(() -> AppHost.fragment(main, MeaningFragment.class) == null);
        assertSame(list, AppHost.fragment(main, ChooseTarotFragment.class));
        assertEquals(3, row().getChildCount());
        // The screen's own back image has the same effect as the back button.
        openMeaning(2).requireView().findViewById(ViewIds.imvBack).performClick();
        AppHost.runUntil(() -> AppHost.fragment(main, MeaningFragment.class) == null);
        assertSame(list, AppHost.fragment(main, ChooseTarotFragment.class));
    }

    @Test
    public void titleTapsOnTheMeaningAddTwoWhileTheCountIsBelowThree() throws Exception {
        drawAll();
        View title = openMeaning(0).requireView().findViewById(ViewIds.layoutTitle);
        // The picks during drawAll leave the count at 4, so it is set back to 0 before tapping;
        // from 0 the taps give 2, 4, 4.
        prefs.putInt(main, prefs.countKey(), 0);
        assertEquals("[2, 4, 4]", AppHost.countsAfterTitleTaps(title));
    }

    private Bundle meaning(String text) {
        Bundle bundle = new Bundle();
        // Only the meaning text is put in; the image and header keys are left out.
        bundle.putString(AdConfig.MeaningArgumentKeys.INSTANCE.meaningKey(), text);
        return bundle;
    }

    @Test
    public void onlyTheFirstColonSplitsAndNoColonMeansNoBold() throws Exception {
        // Only the first colon ends the bold part: "Ten:" is bold from 0 to 4, and the later colon
        // stays plain.
        main.showFragment(1, meaning("Ten: mot: hai"));
        AppHost.runUntil(() -> AppHost.fragment(main, MeaningFragment.class) != null);
        MeaningFragment shown = AppHost.fragment(main, MeaningFragment.class);
        Spanned text = (Spanned) ((TextView) shown.requireView().findViewById(ViewIds.tvGiaiNghia)).getText();
        assertEquals("Ten: mot: hai", text.toString());
        assertEquals(4, text.getSpanEnd(text.getSpans(0, text.length(), StyleSpan.class)[0]));

        // A second showFragment while a meaning is shown keeps the same fragment and adds none, so
        // the manager still holds two fragments.
        main.showFragment(1, meaning("khong co dau"));
        AppHost.idle(400);
        assertSame(shown, AppHost.fragment(main, MeaningFragment.class));
        assertEquals(2, main.getSupportFragmentManager().getFragments().size());

        // After going back, the text without a colon shows with no StyleSpan at all.
        main.onBackPressed();
        AppHost.runUntil(() -> AppHost.fragment(main, MeaningFragment.class) == null);
        main.showFragment(1, meaning("khong co dau"));
        AppHost.runUntil(() -> AppHost.fragment(main, MeaningFragment.class) != null);
        text = (Spanned) ((TextView) AppHost.fragment(main, MeaningFragment.class).requireView().findViewById(ViewIds.tvGiaiNghia)).getText();
        assertEquals(0, text.getSpans(0, text.length(), StyleSpan.class).length);
    }
}
