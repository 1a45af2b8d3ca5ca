package com.garmeria.Criterion;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TabHost;

import java.util.List;

public class citizenship extends TabActivity {
    TabHost tabHost;
    public static String mapCode;
    List<com.garmeria.Criterion.model.karbari> karbariList;
    com.garmeria.Criterion.model.karbari k;
    float lastX;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mapCode = getIntent().getExtras().getString("mapcode");
        String mc = mapCode;
        Log.w("mapcode", mapCode);
        tabHost = getTabHost();

        TabHost.TabSpec myTabSpec6 = tabHost.newTabSpec("karbari");


        myTabSpec6.setIndicator(getString(R.string.karbari));
        myTabSpec6.setContent(new Intent(this, karbari.class));


        TabHost.TabSpec myTabSpec0 = tabHost.newTabSpec("zavabet");
        myTabSpec0.setIndicator(getString(R.string.zavabet));
        myTabSpec0.setContent(new Intent(this, zavabet.class));

        TabHost.TabSpec myTabSpec2 = tabHost.newTabSpec("zairbana");
        myTabSpec2.setIndicator(getString(R.string.zairbana));
        myTabSpec2.setContent(new Intent(this, com.garmeria.Criterion.zairbana.class));

        TabHost.TabSpec myTabSpec1 = tabHost.newTabSpec("avarez");
        myTabSpec1.setIndicator(getString(R.string.avarez));
        myTabSpec1.setContent(new Intent(this, com.garmeria.Criterion.avarez.class));

        TabHost.TabSpec myTabSpec3 = tabHost.newTabSpec("koroki");
        myTabSpec3.setIndicator(getString(R.string.koroki));
        myTabSpec3.setContent(new Intent(this, com.garmeria.Criterion.koroki.class));

        TabHost.TabSpec myTabSpec4 = tabHost.newTabSpec("front");
        myTabSpec4.setIndicator(getString(R.string.front));
        myTabSpec4.setContent(new Intent(this, FrontActivity.class));


        tabHost.addTab(myTabSpec6);
        tabHost.addTab(myTabSpec0);
        tabHost.addTab(myTabSpec2);
        tabHost.addTab(myTabSpec1);
        tabHost.addTab(myTabSpec3);
        tabHost.addTab(myTabSpec4);

    }

    public boolean onTouchEvent(MotionEvent touchevent) {
        switch (touchevent.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                lastX = touchevent.getX();
                break;
            case MotionEvent.ACTION_UP: {
                float currentX = touchevent.getX();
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
        return true;
    }


    /**
     * Switch the Tab
     */
    public void switchTabs(boolean side) {
        if (side) {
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
