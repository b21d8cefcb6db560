package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.os.Bundle;

import com.mcpe.addons.R;

/**
 * The launcher screen, which the detail screen returns to when it was alone in its task.
 */
public class MainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
