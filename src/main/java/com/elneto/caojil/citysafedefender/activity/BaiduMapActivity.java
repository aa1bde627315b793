/*
 * A bare activity: onCreate only calls the superclass and sets no content view.
 */
package com.elneto.caojil.citysafedefender.activity;

import android.app.Activity;
import android.os.Bundle;

public class BaiduMapActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
