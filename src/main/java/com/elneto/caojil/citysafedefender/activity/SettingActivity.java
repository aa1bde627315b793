/*
 * Settings screen for account safety, cache clearing, the version check, logout and the message
 * push switch. onCreate binds the views, shows the local version, restores the push switch from
 * preferences and totals the files in the external staticImg folder into a megabyte label. For
 * authorized users, clearing the cache deletes messages older than one month, then the image files
 * and folder, and resets the label. Toggling push stores the choice and sets or unsets the account
 * alias with MiPushClient.
 */
package com.elneto.caojil.citysafedefender.activity;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.citysafedefender.database.MessageTable;
import com.elneto.caojil.citysafedefender.utils.BusinessUtils;
import com.elneto.caojil.citysafedefender.utils.PreferenceUtils;
import com.elneto.caojil.citysafedefender.utils.Utils;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.util.Calendar;

/**
 * 设置界面
 */

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    private Switch messageVoiceSwitch;
    private Switch messagePushSwitch;
    private TextView appVersionText;
    private Button logoutButton;
    /**
     * Written by onCreate with the measured size and reset to "0M" by clearImageCache.
     */
    private TextView cacheSizeText;

    /**
     * 删除一个月以前的旧消息
     */
    private void deleteOldMessages() {
        // Calendar.add clamps the day of month, so running on March 31 gives a cutoff of the last
        // day of February at the same time of day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        MessageTable.deleteBefore(c.getTimeInMillis());
    }

    private void clearImageCache() {
        // Must be the same path onCreate measures, or the label and the deletion would refer to
        // different folders.
        String cachePath = Environment.getExternalStorageDirectory() + File.separator + "CitySafeDefender"
                + File.separator + "staticImg";
        File cacheDir = new File(cachePath);
        if (cacheDir.exists()) {
            // Only entries directly in the folder are deleted; File.delete removes a directory
            // only when it is empty, and the same holds for the folder itself.
            for (File file : cacheDir.listFiles()) {
                file.delete();
            }
            cacheDir.delete();
        }
        // The label is set to 0M without measuring the folder again.
        cacheSizeText.setText("0M");
    }

    private void checkForUpdate() {
        // Only onFinish's result matters here; onNeedUpdate is left empty.
        Utils.checkUpdate(this, new Utils.CheckUpdateCallback() {
            @Override
            public void onFinish(int result) {
                // An exit ends the whole process, not just this screen; continuing does nothing
                // here.
                switch (result) {
                    case Utils.VERSION_CHECK_NO_UPDATE:
                        Toast.makeText(SettingActivity.this, R.string.app_is_last_version, Toast.LENGTH_SHORT).show();
                        break;
                    case Utils.VERSION_CHECK_EXIT:
                        System.exit(0);
                        break;
                }
            }

            @Override
            public void onNeedUpdate(boolean needUpdate) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.layout_account_safety:
                // Account safety and cache clearing act only for fully authorized users; for
                // anyone else the tap does nothing.
                if (AuthorityState.getInstant(this).authorized()) {
                    Utils.toActivity(this, AccountSafeActivity.class);
                }
                break;
            case R.id.layout_clear_cache:
                if (AuthorityState.getInstant(this).authorized()) {
                    // Old messages go first, then the image files and the size label.
                    deleteOldMessages();
                    clearImageCache();
                }
                break;
            case R.id.layout_version:
                checkForUpdate();
                break;
            case R.id.logout:
                BusinessUtils.logOut(SettingActivity.this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setWindowStatusBarColor(this, R.color.navigation_bar_background, R.color.navigation_bar_background);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText(R.string.setting);
        findViewById(R.id.layout_account_safety).setOnClickListener(this);
        findViewById(R.id.layout_clear_cache).setOnClickListener(this);
        appVersionText = ((TextView) findViewById(R.id.app_version));
        messageVoiceSwitch = (Switch) findViewById(R.id.switch_message_voice);
        messagePushSwitch = (Switch) findViewById(R.id.switch_message_push);
        logoutButton = (Button) findViewById(R.id.logout);
        logoutButton.setOnClickListener(this);
        findViewById(R.id.layout_version).setOnClickListener(this);
        messageVoiceSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Each toggle saves the new state to preferences before changing the alias, so the stored
        // value matches the switch even if the alias call fails.
        messagePushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.setIsMessagePushEnabled(SettingActivity.this, isChecked);
                if (isChecked) {
                    MiPushClient.setAlias(SettingActivity.this, AuthorityState.getInstant(SettingActivity.this)
                            .getAccount(), null);
                } else {
                    MiPushClient.unsetAlias(SettingActivity.this, AuthorityState.getInstant(SettingActivity.this)
                            .getAccount(), null);
                }
            }
        });
        cacheSizeText = ((TextView) findViewById(R.id.cache));

        appVersionText.setText(Utils.getLocalVersion(this));
        // The listener is attached above, so restoring a stored true turns the switch on and fires
        // it, which calls setAlias again for the current account.
        messagePushSwitch.setChecked(PreferenceUtils.getIsMessagePushEnabled(this));

        String path = Environment.getExternalStorageDirectory() + File.separator + "CitySafeDefender"
                + File.separator + "staticImg";
        File cacheDir = new File(path);
        if (cacheDir.exists()) {
            long length = 0;
            // Sums the sizes of the entries directly inside the folder.
            for (File file : cacheDir.listFiles()) {
                length += file.length();
            }
            // Bytes become megabytes, then are cut, not rounded, to two decimals: 1,600,000 bytes
            // is 1.5258 M, times 100 gives 152, shown as "1.52M"; exactly 1,048,576 bytes shows as
            // "1.0M".
            double cache = length / 1024.0 / 1024.0;
            String unit = "M";
            int i = (int) (cache * 100);
            String s = i / 100.0 + "";
            cacheSizeText.setText(s + unit);
        } else {
            cacheSizeText.setText("0M");
        }

    }
}
