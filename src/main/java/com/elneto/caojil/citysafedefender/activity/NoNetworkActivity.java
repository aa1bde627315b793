/*
 * Shows a fixed screen for a lost network connection: it colours the window bars, loads the
 * layout, puts the network error text in the title bar and closes when the back view is tapped.
 */
package com.elneto.caojil.citysafedefender.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.utils.Utils;

/**
 * Opened from the home page's no-network banner: the title bar and a note on checking the network.
 */
public class NoNetworkActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setWindowStatusBarColor(this, R.color.navigation_bar_background, R.color.navigation_bar_background);
        setContentView(R.layout.activity_no_network);
        ((TextView) findViewById(R.id.title)).setText(R.string.network_error);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing simply returns to the screen below; nothing is handed back.
                finish();
            }
        });
    }
}
