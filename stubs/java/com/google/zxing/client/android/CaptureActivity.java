/*
 * Stand-in for zxing's camera scanner activity: this machine has no camera, so it only shows a
 * note and finishes with RESULT_CANCELED on back. The README names it.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.elneto.caojil.citysafedefender.R;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView note = new TextView(this);
        note.setText(R.string.scanner_stand_in);
        setContentView(note);
    }
}
