package com.garmeria.Criterion;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.garmeria.Criterion.DataBase.CitizenshipDbHelper;
import com.garmeria.common.AppUtil;
import com.garmeria.common.ApplicationUpdateTask;
import com.garmeria.views.NosaziCodeView;

public class MainActivity extends FragmentActivity implements FeaturesFragment.Callbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((NosaziCodeView) findViewById(R.id.nosaziCode)).setNosaziListener(new NosaziCodeView.NosaziListener() {
            @Override
            public void OnSearch(String nosaziCode) {
                new CitizenshipDbHelper(MainActivity.this).insertFeature(new Feature(nosaziCode, nosaziCode));
                openCitizenship(nosaziCode);
            }
        });
        new ApplicationUpdateTask(this, AppUtil.getConfig(this, ApplicationUpdateTask.SETTING_UPDATE_REPOSITORYURL),
                AppUtil.getConfig(this, ApplicationUpdateTask.SETTING_UPDATE_REPOSITORYFILE),
                AppUtil.getConfig(this, ApplicationUpdateTask.SETTING_UPDATE_APP_NAME)).execute();
    }

    @Override
    public void onFeaturesItemClick(Feature feature) {
        openCitizenship(feature.getMapCode());
    }

    private void openCitizenship(String mapCode) {
        startActivity(new Intent(this, citizenship.class).putExtra("mapcode", mapCode));
    }
}
