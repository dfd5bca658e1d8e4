// Stand-in for the ad SDK's banner view (no ad network is part of this build): a plain
// placeholder that shows a word, and reports each click to its listener's onAdClicked().
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
        setText("Quảng cáo");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        });
    }

    /**
     * Ignores the ID.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        setMinHeight((int) (adSize.height * getResources().getDisplayMetrics().density));
    }

    /**
     * Loads and checks nothing, whereas the real SDK's loadAd needs the ad unit ID and size set
     * first.
     */
    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
