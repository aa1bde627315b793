/*
 * Shows the About screen: the app version, a fixed website address, and rows that open the
 * website, open the service agreement page, or show a QR code dialog. onCreate registers this
 * activity as the click listener for each row, and onClick picks the action from the clicked
 * view's id. The QR dialog appears only when AuthorityState returns owner info.
 */
package com.elneto.caojil.citysafedefender.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.citysafedefender.constant.ServerUrls;
import com.elneto.caojil.citysafedefender.data.OwnerInfo;
import com.elneto.caojil.citysafedefender.utils.QrCodeUtils;
import com.elneto.caojil.citysafedefender.utils.Utils;
import com.elneto.caojil.tools.activity.WebActivity;

public class AboutUsActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView appVersionView;

    /**
     * Does nothing when no owner info is stored. Otherwise it renders a fixed URL string into a
     * 1600x1600 pixel code bitmap and shows it in a custom dialog.
     */
    private void showWechatQrDialog() {
        OwnerInfo ownerInfo = AuthorityState.getInstant(this).getOwnerInfo();
        if (ownerInfo != null) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_wechat_public_qrcode, null);
            ImageView wechatQrCodeView = (ImageView) view.findViewById(R.id.wechat_public_qrcode);
            Bitmap qrCodeBitmap = QrCodeUtils.generateBitmap("http://weixin.qq.com/r/EXAMPLE_ACCOUNT", 1600, 1600);
            wechatQrCodeView.setImageDrawable(new BitmapDrawable(qrCodeBitmap));
            wechatQrCodeView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return false;
                }
            });
            // setContentView comes after show because AlertDialog installs its own layout when
            // first shown, which would replace a view set earlier.
            dialog.show();
            dialog.setContentView(view);
            // Clearing FLAG_ALT_FOCUSABLE_IM lets the window take keyboard input. The transparent
            // ColorDrawable removes the default dialog frame so only the inflated layout is
            // visible.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        }
    }

    /**
     * Reads versionName from the package manager. If the lookup throws, the method falls back to
     * "1.0.0" instead of failing.
     */
    public static String getVersion(Context context) {
        String versionName = "1.0.0";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public void onClick(View view) {
        // Only the four ids with a case act on a click; any other clicked id is ignored.
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.layout_wechat_public_account:
                showWechatQrDialog();
                break;
            case R.id.layout_website:
                WebActivity.openPage(this, "http://www.company.example");
                break;
            case R.id.service_protocol:
                WebActivity.openPage(this, ServerUrls.getInstance(this).getAgreement());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setWindowStatusBarColor(this, R.color.navigation_bar_background, R.color.navigation_bar_background);
        setContentView(R.layout.activity_about_us);
        findViewById(R.id.back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText(R.string.title_activity_about_us);
        findViewById(R.id.layout_wechat_public_account).setOnClickListener(this);
        findViewById(R.id.layout_website).setOnClickListener(this);
        findViewById(R.id.service_protocol).setOnClickListener(this);
        findViewById(R.id.good_comment).setOnClickListener(this);
        appVersionView = (TextView) findViewById(R.id.app_version);
        ((TextView) findViewById(R.id.official_website)).setText("http://www.company.example");
        // Prefixes the version with v; for example, the fallback 1.0.0 is shown as v1.0.0.
        appVersionView.setText("v" + getVersion(AboutUsActivity.this));
    }
}
