/*
 * Hosts six activity tabs for one map code and lets horizontal swipes move between them. onCreate
 * stores the launch intent's "mapcode" extra in the static mapCode, where koroki and FrontActivity
 * read it. It then adds the tabs in a fixed order that gives them indices 0 to 5. onTouchEvent
 * records x on touch down and, on touch up, calls switchTabs with the swipe direction, which moves
 * one tab and wraps at either end.
 */
package com.garmeria.Criterion;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TabHost;

public class citizenship extends TabActivity {
    TabHost tabHost;
    /**
     * Static so the tab activities can read it; it holds the code from the most recently created
     * citizenship.
     */
    public static String mapCode;
    float lastX;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The launching intent must carry extras; without them getExtras returns null and this
        // line throws.
        mapCode = getIntent().getExtras().getString("mapcode");
        Log.w("mapcode", mapCode);
        tabHost = getTabHost();

        TabHost.TabSpec karbariTab = tabHost.newTabSpec("karbari");


        karbariTab.setIndicator(getString(R.string.karbari));
        karbariTab.setContent(new Intent(this, karbari.class));


        TabHost.TabSpec zavabetTab = tabHost.newTabSpec("zavabet");
        zavabetTab.setIndicator(getString(R.string.zavabet));
        zavabetTab.setContent(new Intent(this, zavabet.class));

        TabHost.TabSpec zairbanaTab = tabHost.newTabSpec("zairbana");
        zairbanaTab.setIndicator(getString(R.string.zairbana));
        zairbanaTab.setContent(new Intent(this, zairbana.class));

        TabHost.TabSpec avarezTab = tabHost.newTabSpec("avarez");
        avarezTab.setIndicator(getString(R.string.avarez));
        avarezTab.setContent(new Intent(this, avarez.class));

        TabHost.TabSpec korokiTab = tabHost.newTabSpec("koroki");
        korokiTab.setIndicator(getString(R.string.koroki));
        korokiTab.setContent(new Intent(this, koroki.class));

        TabHost.TabSpec frontTab = tabHost.newTabSpec("front");
        frontTab.setIndicator(getString(R.string.front));
        frontTab.setContent(new Intent(this, FrontActivity.class));


        // The addTab order fixes the indices: karbari is 0 and front is 5.
        tabHost.addTab(karbariTab);
        tabHost.addTab(zavabetTab);
        tabHost.addTab(zairbanaTab);
        tabHost.addTab(avarezTab);
        tabHost.addTab(korokiTab);
        tabHost.addTab(frontTab);

    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP: {
                float currentX = event.getX();
                // >>>> Swipe from left to right.
                if (lastX < currentX) {
                    switchTabs(false);
                }

                // >>>> Swipe from right to left.
                if (lastX > currentX) {
                    switchTabs(true);
                }
                break;
            }
        }
        // Consumes every touch that reaches the activity itself.
        return true;
    }


    /**
     * Switch the Tab
     */
    public void switchTabs(boolean previous) {
        if (previous) {
            // With six tabs, going back from tab 0 wraps to tab 5, and going forward from tab 5
            // wraps to tab 0.
            if (tabHost.getCurrentTab() == 0) {
                tabHost.setCurrentTab(tabHost.getTabWidget().getTabCount() - 1);
            } else
                tabHost.setCurrentTab(tabHost.getCurrentTab() - 1);
        } else {
            if (tabHost.getCurrentTab() == tabHost.getTabWidget().getTabCount() - 1) {
                tabHost.setCurrentTab(0);
            } else
                tabHost.setCurrentTab(tabHost.getCurrentTab() + 1);
        }
    }
}
