/*
 * Fetches the tarot data at launch and parses the JSON into a Tarot object kept on the
 * application. The results arrive in onLoadSuccess or onLoadError, and both end in openMainDelayed
 * once a Tarot is set. onCreate starts the load, then resets launch prefs and copies the
 * timed-exit extras to the application for MainActivity to use.
 */
package com.talvavan.boitoan.tuvi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.talvavan.boitoan.tuvi.BaseActivity;
import com.talvavan.boitoan.tuvi.MyAppication;
import com.talvavan.boitoan.tuvi.R;
import com.talvavan.boitoan.tuvi.ViewIds;
import com.talvavan.boitoan.tuvi.data.DataRepository;
import com.talvavan.boitoan.tuvi.widget.ConfirmDialogFragment;
import com.talvavan.boitoan.tuvi.model.Tarot;
import com.talvavan.boitoan.tuvi.utils.AppPrefs;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

/**
 * Splash screen that loads the tarot data and keeps the raw text in prefs as a fallback. It opens
 * MainActivity 1.5 s after a load, or a fallback, succeeds and records timed exit settings from
 * launch extras.
 */
public final class SplashActivity extends BaseActivity {
    /**
     * Caches view ids to the views found, in the same way as MainActivity's cache.
     */
    private HashMap viewCache;

    /**
     * Also called from onLoadSuccess with requestCode -1 when parsing or saving throws. If earlier
     * data was saved, that text is used. If not, the user is offered a retry or an exit.
     */
    @Override
    public void onLoadError(String url, String errorMessage, int requestCode) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(errorMessage, "errorMessage");
        super.onLoadError(url, errorMessage, requestCode);
        AppPrefs appPrefs = AppPrefs.INSTANCE;
        String data = appPrefs.getString(this, appPrefs.dataKey());
        // A null saved string counts as empty, so it leads to the dialog.
        boolean isEmptyData = TextUtils.isEmpty(data);


        if (isEmptyData) {
            ConfirmDialogFragment.DialogFactory dialogFactory = ConfirmDialogFragment.DialogFactory;
            String message = getString(R.string.message_trouble);
            Intrinsics.checkExpressionValueIsNotNull(message, "getString(R.string.message_trouble)");
            String btnLeft = getString(R.string.title_try_again);
            Intrinsics.checkExpressionValueIsNotNull(btnLeft, "getString(R.string.title_try_again)");
            String btnRight = getString(R.string.title_exit);
            Intrinsics.checkExpressionValueIsNotNull(btnRight, "getString(R.string.title_exit)");
            ConfirmDialogFragment dialog = dialogFactory.newInstance("", message, btnLeft, btnRight);
            // Set dialog listener.
            dialog.setDialogListener(new ConfirmDialogFragment.DialogListener() {
                @Override
                public void onNegativeClick() {
                    // The exit button goes through normal back handling.
                    SplashActivity.this.onBackPressed();
                }

                @Override
                public void onPositiveClick() {
                    // The retry starts the same fetch from the default URL, then calls retryLoad.
                    SplashActivity.this.loadData(DataRepository.companion.get(SplashActivity.this).fetch(DataRepository.companion.defaultUrl()), false);
                    SplashActivity.this.retryLoad();
                }
            });

            dialog.show(getSupportFragmentManager(), "dialog");
        } else {
            MyAppication app = MyAppication.Companion.get();
            if (app != null) {
                // The saved text was stored only after it had parsed once in onLoadSuccess.
                app.setTarot(new Gson().fromJson(data, Tarot.class));
            }
            openMainDelayed();
        }
    }

    @Override
    public void onLoadSuccess(String url, String data) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(data, "data");
        super.onLoadSuccess(url, data);
        // putString comes after setTarot, so data is stored only if that step did not throw. An
        // error here is handled as a failed load.
        try {
            MyAppication app = MyAppication.Companion.get();
            if (app != null) {
                app.setTarot(new Gson().fromJson(data, Tarot.class));
            }
            AppPrefs appPrefs = AppPrefs.INSTANCE;
            appPrefs.putString(this, appPrefs.dataKey(), data);
        } catch (Exception ex) {
            // The exception's text becomes errorMessage, and -1 marks this local failure as the
            // request code.
            onLoadError(url, String.valueOf(ex), -1);
            return;
        }

        openMainDelayed();
    }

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
     * After 1500 ms, on the Handler's thread, MainActivity starts and this activity finishes, so
     * back does not return to the splash.
     */
    public final void openMainDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 1500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Glide.with(this).load(R.drawable.ic_splash).into((ImageView) findCachedView(ViewIds.imvSplash));
        // The load starts before the launch prefs and extras below are written.
        loadData(DataRepository.companion.get(this).fetch(DataRepository.companion.defaultUrl()), false);
        AppPrefs appPrefs = AppPrefs.INSTANCE;
        int firstRun = appPrefs.getInt(this, appPrefs.firstRunKey());
        // A stored 0 is turned into 2, and later launches keep that 2.
        if (firstRun == 0) {
            appPrefs.putInt(this, appPrefs.firstRunKey(), 2);
        }
        // Reset to 0 on every launch. MainActivity sets it to 4 when timed exit is on.
        appPrefs.putInt(this, appPrefs.launchCountKey(), 0);
        Intent intent = getIntent();
        Bundle bundle = intent != null ? intent.getExtras() : null;
        Object tuDongExtra = bundle != null ? bundle.get("tudong") : null;
        // Both settings are written only when a "tudong" extra is present. Bundle.getInt gives 0
        // when "timeTuDong" is absent, which makes MainActivity post the exit with no delay if
        // timed exit is on.
        if (tuDongExtra != null) {
            MyAppication app = MyAppication.Companion.get();
            if (app != null) {
                Intent intent1 = getIntent();
                Bundle extras = intent1 != null ? intent1.getExtras() : null;
                Boolean tuDong = extras != null ? extras.getBoolean("tudong") : null;
                if (tuDong == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                app.setAutoExit(tuDong);
            }

            MyAppication app2 = MyAppication.Companion.get();
            if (app2 != null) {
                Intent intent1 = getIntent();
                Bundle extras1 = intent1 != null ? intent1.getExtras() : null;

                // If the application instance is missing, the minutes are not stored.
                Integer tuDongMinutes = extras1 != null ? Integer.valueOf(extras1.getInt("timeTuDong")) : null;

                if (tuDongMinutes == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                app2.setAutoExitMinutes(tuDongMinutes);
            }
        }
    }
}
