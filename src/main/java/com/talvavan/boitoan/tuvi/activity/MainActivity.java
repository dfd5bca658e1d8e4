/*
 * Hosts the app's fragment screens and a footer banner ad. On creation it may first show a message
 * dialog built from the application's AdsModel. It then opens the tarot list, sets the ad
 * container's visibility and schedules an optional timed exit. showFragment pushes screens onto
 * fragmentStack and hides the previous top. onBackPressed pops the top and shows the one beneath,
 * and on the last screen it asks before leaving. Ad clicks are counted in AppPrefs with a
 * timestamp, and updateAdVisibility hides the banner once three clicks fall inside AdConfig's
 * reset interval.
 */
package com.talvavan.boitoan.tuvi.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.talvavan.boitoan.tuvi.BaseActivity;
import com.talvavan.boitoan.tuvi.MyAppication;
import com.talvavan.boitoan.tuvi.R;
import com.talvavan.boitoan.tuvi.ViewIds;
import com.talvavan.boitoan.tuvi.widget.ConfirmDialogFragment;
import com.talvavan.boitoan.tuvi.model.AdsModel;
import com.talvavan.boitoan.tuvi.tarot.ChooseTarotFragment;
import com.talvavan.boitoan.tuvi.tarot.MeaningFragment;
import com.talvavan.boitoan.tuvi.utils.AdConfig;
import com.talvavan.boitoan.tuvi.utils.AppPrefs;
import com.talvavan.boitoan.tuvi.utils.NetworkUtils;

import kotlin.jvm.internal.Intrinsics;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Stack;

public final class MainActivity extends BaseActivity {
    /**
     * Created by setupAdBanner only when refreshAdsContainer finds a network and ads enabled.
     * Until then it is null, which is why every lifecycle hook checks it.
     */
    private AdView adView;
    /**
     * Set by showFragment and moved to the new top by onBackPressed. showFragment checks its type
     * so it does not reopen the screen already shown.
     */
    private Fragment currentFragment;
    private MediaPlayer mediaPlayer;
    /**
     * Fragments added to the container, with the visible one on top. It is created in setupViews.
     * onBackPressed and showFragment throw NullPointerException through their null checks if they
     * run before that.
     */
    private Stack<Fragment> fragmentStack;
    /**
     * Caches view ids to the views findCachedView found. An id missing from the layout is stored
     * as null, so that lookup is repeated on each call.
     */
    private HashMap viewCache;
    /**
     * While true, onBackPressed returns at once. It is changed only through setBackBlocked.
     */
    private boolean backBlocked;

    /**
     * Builds the banner in code with the application's footer unit id, starts loading it and
     * appends it to the ad container. Its only caller, refreshAdsContainer, calls it only while
     * adView is null.
     */
    private final void setupAdBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView = new AdView(this);
        if (adView != null) {
            MyAppication app = MyAppication.Companion.get();
            // When the application instance is absent, the unit id is set to null.
            adView.setAdUnitId(app != null ? app.footerID() : null);
        }
        if (adView != null) {
            adView.setAdSize(AdSize.SMART_BANNER);
        }
        if (adView != null) {
            adView.loadAd(adRequest);
        }
        if (adView != null) {
            // On each ad click, visibility is first checked against the previous event's time, so
            // a counter past the reset interval starts again. Then the counter goes up by one, the
            // time is stamped and visibility is re-checked, so the third event inside the reset
            // interval hides the banner.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    MainActivity.this.updateAdVisibility();
                    AppPrefs appPrefs = AppPrefs.INSTANCE;
                    // Read after the first visibility check. If that check reset the counter to 0,
                    // this click is stored as 1.
                    int count = appPrefs.getInt(MainActivity.this, appPrefs.adCountKey());
                    appPrefs.putInt(MainActivity.this, appPrefs.adCountKey(), count + 1);
                    Calendar calendar = Calendar.getInstance();
                    Intrinsics.checkExpressionValueIsNotNull(calendar, "Calendar.getInstance()");
                    appPrefs.putLong(MainActivity.this, appPrefs.adTimeKey(), calendar.getTimeInMillis());
                    MainActivity.this.updateAdVisibility();
                }
            });
        }
        ((RelativeLayout) findCachedView(ViewIds.adsContainer)).addView(adView);
    }

    /**
     * Runs once from onCreate after setContentView. It creates the stack before anything can push
     * to it. It then shows either the message dialog or the tarot list, refreshes the ad container
     * and schedules the timed exit.
     */
    private final void setupViews() {
        fragmentStack = new Stack<>();
        Glide.with(this).load(R.drawable.ic_bg_app).into((ImageView) findCachedView(ViewIds.imvBgr));
        MyAppication app = MyAppication.Companion.get();
        AdsModel adsModel;
        AdsModel.Msg msg;
        String msgText = null;
        // A missing application, ads model or msg leaves the text null. TextUtils.isEmpty treats
        // null as empty, so the list opens directly.
        if (app != null && (adsModel = app.getAdsModel()) != null && (msg = adsModel.getMsg()) != null) {
            msgText = msg.getMsg();
        }
        boolean isEmptyMsg = TextUtils.isEmpty(msgText);

        if (!isEmptyMsg) {
            ConfirmDialogFragment.DialogFactory dialogFactory = ConfirmDialogFragment.DialogFactory;
            MyAppication myAppication = MyAppication.Companion.get();
            String message = null;
            if (myAppication != null && (adsModel = myAppication.getAdsModel()) != null
                    && (msg = adsModel.getMsg()) != null) {
                message = msg.getMsg();
            }
            if (message == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            // With a non-empty message, both button texts must also be set. A null text throws
            // NullPointerException before the dialog is built.
            MyAppication myAppicationBtn = MyAppication.Companion.get();
            String btnPosTxt = null;
            if (myAppicationBtn != null && (adsModel = myAppicationBtn.getAdsModel()) != null
                    && (msg = adsModel.getMsg()) != null) {
                btnPosTxt = msg.getBtnPos();
            }
            if (btnPosTxt == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            MyAppication myAppicationBtnNega = MyAppication.Companion.get();
            String btnNega = null;
            if (myAppicationBtnNega != null && (adsModel = myAppicationBtnNega.getAdsModel()) != null
                    && (msg = adsModel.getMsg()) != null) {
                btnNega = msg.getBtnNega();
            }
            if (btnNega == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            // The dialog cannot be cancelled, so the user has to choose. The negative button opens
            // the list, and the positive button may leave for the store.
            ConfirmDialogFragment dialog = dialogFactory.newInstance("", message, btnPosTxt, btnNega);
            // Set dialog listener.
            if (dialog != null) {
                dialog.setDialogListener(new ConfirmDialogFragment.DialogListener() {
                    @Override
                    public void onNegativeClick() {
                        // Opens the tarot list (tag 0), the same screen shown when there is no
                        // message.
                        MainActivity.this.showFragment(0, null);
                    }

                    @Override
                    public void onPositiveClick() {
                        // If the package name is null or empty, this click does nothing and no
                        // screen is opened.
                        MyAppication app = MyAppication.Companion.get();
                        AdsModel adsModel;
                        AdsModel.Msg msgI;
                        String pkg = null;
                        if (app != null && (adsModel = app.getAdsModel()) != null
                                && (msgI = adsModel.getMsg()) != null) {
                            pkg = msgI.getPkg();
                        }

                        boolean isEmptyPkg = TextUtils.isEmpty(pkg);

                        if (!isEmptyPkg) {
                            MyAppication app1 = MyAppication.Companion.get();
                            String pkg1 = null;
                            if (app1 != null && (adsModel = app1.getAdsModel()) != null
                                    && (msgI = adsModel.getMsg()) != null) {
                                pkg1 = msgI.getPkg();
                            }
                            String url = "market://details?id=" + pkg1;
                            Uri uri = Uri.parse(url);
                            Intent storeIntent = new Intent(Intent.ACTION_VIEW, uri);
                            // NO_HISTORY keeps the store screen out of history once the user
                            // leaves it. NEW_DOCUMENT with MULTIPLE_TASK opens it in a task of its
                            // own.
                            storeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                            try {
                                startActivity(storeIntent);
                            } catch (ActivityNotFoundException e) {
                                MyAppication app2 = MyAppication.Companion.get();
                                String pkg2 = null;
                                if (app2 != null && (adsModel = app2.getAdsModel()) != null
                                        && (msgI = adsModel.getMsg()) != null) {
                                    pkg2 = msgI.getPkg();
                                }
                                Uri webUri = Uri.parse("http://play.google.com/store/apps/details?id=" + pkg2);
                                startActivity(new Intent(Intent.ACTION_VIEW, webUri));
                            }

                            // Closes this activity after either store launch.
                            finish();
                        }

                    }
                });
            }
            // Make dialog not cancelable.
            if (dialog != null) {
                dialog.setCancelable(false);
            }
            // Show dialog.
            if (dialog != null) {
                dialog.show(getSupportFragmentManager(), "dialog");
            }
        } else {
            showFragment(0, null);
        }
        // Runs right after the dialog is shown, not after the user's choice, so the ad container
        // is set up straight away.
        refreshAdsContainer();
        checkAutoExit();
    }

    /**
     * Schedules the optional timed exit that SplashActivity read from the launch extras.
     */
    private void checkAutoExit() {
        // A null flag from the application throws NullPointerException. SplashActivity sets this
        // flag only when the launch intent carries a "tudong" extra.
        MyAppication app1 = MyAppication.Companion.get();
        Boolean isAutoExit = app1 != null ? app1.isAutoExit() : null;
        if (isAutoExit == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        if (isAutoExit) {
            AppPrefs appPrefs = AppPrefs.INSTANCE;
            // Timed exit stores 4 as the launch count. SplashActivity resets it to 0 on every
            // launch.
            appPrefs.putInt(this, appPrefs.launchCountKey(), 4);
            // The Handler is made here, on the thread running onCreate, so exitApp runs on that
            // same thread.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    exitApp();
                }
            };
            MyAppication app2 = MyAppication.Companion.get();
            Integer autoExitMinutes = app2 != null ? app2.getAutoExitMinutes() : null;
            if (autoExitMinutes == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            // Minutes are turned into milliseconds, for example 5 × 60 × 1000 = 300000. A null
            // minute count throws NullPointerException. The product is an int, so values above
            // 35791 minutes overflow.
            handler.postDelayed(runnable, autoExitMinutes * 60 * 1000);
        }
    }

    /**
     * Looks in viewCache first and calls findViewById only on a miss, storing whatever it found.
     * Ids are boxed Integers, so repeated calls with the same id hit the same entry.
     */
    public View findCachedView(int i) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(i);
        if (view == null) {
            view = findViewById(i);
            viewCache.put(i, view);
        }
        return view;
    }

    /**
     * Decides banner visibility from the stored click count and the time of the last click. Past
     * the reset interval, the count goes back to 0 and ads are marked visible. Inside it, a count
     * of 3 or more destroys the banner, hides the container and marks ads invisible; a lower count
     * keeps them visible.
     */
    public final void updateAdVisibility() {
        AppPrefs appPrefs = AppPrefs.INSTANCE;
        int count = appPrefs.getInt(this, appPrefs.adCountKey());
        long adTime = appPrefs.getLong(this, appPrefs.adTimeKey());
        Calendar calendar = Calendar.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(calendar, "Calendar.getInstance()");
        long now = calendar.getTimeInMillis();
        // The test is strictly greater, so a gap exactly equal to the interval still counts as
        // inside it.
        boolean isPastResetInterval = now - adTime > AdConfig.INSTANCE.adResetInterval();
        if (isPastResetInterval) {
            appPrefs.putInt(this, appPrefs.adCountKey(), 0);
            MyAppication app = MyAppication.Companion.get();
            if (app != null) {
                app.setAdVisible(true);
            }
        } else {
            if (count >= 3) {
                if (adView != null) {
                    // adView is destroyed but left non-null. refreshAdsContainer therefore will
                    // not build a second banner in this activity.
                    adView.destroy();
                }
                RelativeLayout adsContainer = (RelativeLayout) findCachedView(ViewIds.adsContainer);
                if (adsContainer != null) {
                    // GONE frees the container's space in the layout, while refreshAdsContainer's
                    // INVISIBLE keeps it.
                    adsContainer.setVisibility(View.GONE);
                }
                MyAppication app1 = MyAppication.Companion.get();
                if (app1 != null) {
                    app1.setAdVisible(false);
                }
                return;

            }
            MyAppication app1 = MyAppication.Companion.get();
            if (app1 != null) {
                app1.setAdVisible(true);
            }
        }

    }

    /**
     * Back handling depends on the stack size. With two or more fragments, the top one slides out
     * and the one beneath is shown. With one or none, a dialog asks before leaving.
     */
    @Override
    public void onBackPressed() {
        if (backBlocked) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Intrinsics.checkExpressionValueIsNotNull(ft, "supportFragmentManager.beginTransaction()");
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
        Integer stackSize = fragmentStack != null ? fragmentStack.size() : null;

        if (stackSize == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        if (stackSize >= 2) {
            Fragment lastElement;
            if (fragmentStack != null && (lastElement = fragmentStack.lastElement()) != null) {
                // Hide and show do not call onPause or onResume. So the leaving fragment gets
                // onPause directly and the revealed one gets onResume.
                lastElement.onPause();
            }
            Fragment lastFrag = fragmentStack != null ? fragmentStack.pop() : null;
            if (lastFrag == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            ft.remove(lastFrag);
            Fragment lastElement_2;
            if (fragmentStack != null && (lastElement_2 = fragmentStack.lastElement()) != null) {
                lastElement_2.onResume();
            }
            Fragment frag = fragmentStack != null ? fragmentStack.lastElement() : null;
            if (frag == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            ft.show(frag);
            ft.commit();
            // currentFragment follows the new top, so showFragment's same-screen check sees the
            // screen actually visible.
            currentFragment = fragmentStack != null ? fragmentStack.lastElement() : null;
        } else {
            // Reached with only the root screen left, or with an empty stack.
            ConfirmDialogFragment.DialogFactory dialogFactory = ConfirmDialogFragment.DialogFactory;
            final String message = getString(R.string.message_exit_app);
            Intrinsics.checkExpressionValueIsNotNull(message, "getString(R.string.message_exit_app)");
            String btnLeft = getString(R.string.title_ok);
            Intrinsics.checkExpressionValueIsNotNull(btnLeft, "getString(R.string.title_ok)");
            String btnRight = getString(R.string.title_cancel);
            Intrinsics.checkExpressionValueIsNotNull(btnRight, "getString(R.string.title_cancel)");
            ConfirmDialogFragment dialog = dialogFactory.newInstance("", message, btnLeft, btnRight);
            // Set dialog listener.
            dialog.setDialogListener(new ConfirmDialogFragment.DialogListener() {
                @Override
                public void onNegativeClick() {
                }

                @Override
                public void onPositiveClick() {
                    // Runs the base class's back handling instead of this override, so the dialog
                    // is not shown again.
                    MainActivity.super.onBackPressed();
                }
            });
            dialog.show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * The layout must be set before setupViews, which looks up views in it. The click sound player
     * is created before any fragment is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mediaPlayer = MediaPlayer.create(this, R.raw.click);
        setupViews();
    }

    /**
     * The banner follows the activity lifecycle: it is destroyed before the activity, paused
     * before it and resumed after it.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * On API 16 and up, finishAffinity closes every activity of this task's affinity; below that,
     * only this activity finishes. System.exit(0) then ends the process.
     */
    public final void exitApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        } else {
            finish();
        }
        System.exit(0);
    }

    /**
     * Needs a connected network and ads enabled in the application. Then it initialises ads with
     * the application context, shows the container and builds the banner once. A null enabled flag
     * throws NullPointerException. In every other case the container is set INVISIBLE.
     */
    public final void refreshAdsContainer() {
        boolean isConnected = NetworkUtils.INSTANCE.isNetworkConnected(this);

        if (isConnected) {
            MyAppication app = MyAppication.Companion.get();
            Boolean adEnabled = app != null ? app.isAdEnabled() : null;
            if (adEnabled == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            if (adEnabled) {
                MyAppication app_2 = MyAppication.Companion.get();
                if (app_2 != null) {
                    Context applicationContext = getApplicationContext();
                    Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
                    app_2.initAds(applicationContext);
                }
                RelativeLayout adsContainer = (RelativeLayout) findCachedView(ViewIds.adsContainer);
                Intrinsics.checkExpressionValueIsNotNull(adsContainer, "adsContainer");
                adsContainer.setVisibility(View.VISIBLE);
                if (adView == null) {
                    setupAdBanner();
                }
                return;
            }
        }
        RelativeLayout adsContainer = (RelativeLayout) findCachedView(ViewIds.adsContainer);
        Intrinsics.checkExpressionValueIsNotNull(adsContainer, "adsContainer");
        adsContainer.setVisibility(View.INVISIBLE);
    }

    public final MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public final void setBackBlocked(boolean backBlocked) {
        this.backBlocked = backBlocked;
    }

    // Tag 0 shows the tarot list, tag 1 the meaning screen.
    public final void showFragment(int tag, Bundle bundle) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Intrinsics.checkExpressionValueIsNotNull(transaction, "supportFragmentManager.beginTransaction()");
        if (tag != 0) {
            // Only non-zero tags get the slide-in animation, so the list appears without one.
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
        }
        // A null bundle is replaced by an empty one, so the new fragment always gets arguments.
        Bundle args = bundle;
        if (args == null) {
            args = new Bundle();
        }
        if (tag != 0) {
            if (tag == 1) {
                // A meaning screen that is already current is not opened again.
                boolean isMeaningFrag = currentFragment instanceof MeaningFragment;
                if (isMeaningFrag) {
                    return;
                }
                currentFragment = new MeaningFragment();
                Fragment fragment = currentFragment;
                if (fragment != null) {
                    fragment.setArguments(args);
                }
            }
        } else {
            boolean isConnected = NetworkUtils.INSTANCE.isNetworkConnected(this);
            if (!isConnected) {
                // Without a network, a notice is shown, but the list is still opened below it.
                ConfirmDialogFragment.DialogFactory dialogFactory = ConfirmDialogFragment.DialogFactory;
                String message = getString(R.string.message_enable_internet);
                Intrinsics.checkExpressionValueIsNotNull(message, "getString(R.string.message_enable_internet)");
                String btnLeft = getString(R.string.title_close);
                Intrinsics.checkExpressionValueIsNotNull(btnLeft, "getString(R.string.title_close)");
                String btnRight = "";
                ConfirmDialogFragment dialog = dialogFactory.newInstance("", message, btnLeft, btnRight);
                dialog.show(getSupportFragmentManager(), "dialog");
            }
            // Returning here leaves both the stack and the container as they are.
            boolean isChooseFrag = currentFragment instanceof ChooseTarotFragment;

            if (isChooseFrag) {
                return;
            }
            currentFragment = new ChooseTarotFragment();
            Fragment fragment = currentFragment;
            if (fragment != null) {
                fragment.setArguments(args);
            }
            Boolean hasFragments = fragmentStack != null ? !fragmentStack.isEmpty() : null;
            if (hasFragments == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            // Opening the list resets the history. The top fragment is paused and removed in this
            // transaction, then clear drops the remaining entries from the stack.
            if (hasFragments) {
                Fragment lastElement;
                if (fragmentStack != null && (lastElement = fragmentStack.lastElement()) != null) {
                    lastElement.onPause();
                }
                Fragment removed = fragmentStack != null ? fragmentStack.pop() : null;
                if (removed == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                transaction.remove(removed);
                if (fragmentStack != null) {
                    fragmentStack.clear();
                }
            }
        }
        // Adds the new fragment, pauses and hides the previous top, then pushes and commits. For
        // example, stack [list] with tag 1 adds the meaning screen, hides the list and leaves
        // [list, meaning]. After a tag 0 reset the stack is empty, so nothing is hidden.
        Fragment current = currentFragment;
        if (current != null) {
            transaction.add(R.id.fragment_container, current);
            Boolean stackEmpty = fragmentStack != null ? fragmentStack.isEmpty() : null;
            if (stackEmpty == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            if (!stackEmpty) {
                Fragment lastElement;
                if (fragmentStack != null && (lastElement = fragmentStack.lastElement()) != null) {
                    lastElement.onPause();
                }
                Fragment top = fragmentStack != null ? fragmentStack.lastElement() : null;

                if (top == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }

                transaction.hide(top);
            }
            if (fragmentStack != null) {
                fragmentStack.push(currentFragment);
            }
            transaction.commit();
        }
    }
}
