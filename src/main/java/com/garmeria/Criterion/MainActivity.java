package com.garmeria.Criterion;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.garmeria.views.NosaziCodeView;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((NosaziCodeView) findViewById(R.id.nosaziCode)).setNosaziListener(new NosaziCodeView.NosaziListener() {
            @Override
            public void OnSearch(String nosaziCode) {
                startActivity(new Intent(MainActivity.this, citizenship.class).putExtra("mapcode", nosaziCode));
            }
        });
    }
}
