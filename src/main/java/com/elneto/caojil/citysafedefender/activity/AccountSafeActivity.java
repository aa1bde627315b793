/*
 * Account-security screen with a row that changes the bound phone through a web page and a row
 * that opens the native password screen. Each time the screen resumes and AuthorityState is
 * authorized, fetchOwnerInfo posts the stored token to the owner-info endpoint. On success it
 * refreshes the cached OwnerInfo, or logs the user out when the server returns a different
 * account. Errors and failures are only logged, so the cached owner info stays as it was.
 */
package com.elneto.caojil.citysafedefender.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.citysafedefender.constant.ServerUrls;
import com.elneto.caojil.citysafedefender.data.OperationResult;
import com.elneto.caojil.citysafedefender.data.OwnerInfo;
import com.elneto.caojil.citysafedefender.utils.BusinessUtils;
import com.elneto.caojil.citysafedefender.utils.LogUtils;
import com.elneto.caojil.citysafedefender.utils.Utils;
import com.elneto.caojil.tools.HttpRequestParam;
import com.elneto.caojil.tools.HttpUtils;
import com.elneto.caojil.tools.activity.WebActivity;

public class AccountSafeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Sends the token as a form parameter named token. The response is an OperationResult whose
     * data field is itself a JSON string holding an owner object, so it is parsed in two steps.
     */
    private void fetchOwnerInfo() {
        HttpRequestParam paramData = new HttpRequestParam();
        paramData.setParam("token", AuthorityState.getInstant(this).getToken());
        HttpUtils.post(ServerUrls.getInstance(this).getOwnerInfo(), paramData, new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String str) {
                OperationResult operationResult = JSON.parseObject(str, OperationResult.class);
                JSONObject jsonObj = JSON.parseObject(operationResult.getData());
                OwnerInfo ownerInfo = JSON.parseObject(jsonObj.getString("owner"), OwnerInfo.class);
                // A null owner, or one with an empty owner id, leaves the cached info untouched.
                if (ownerInfo != null && !TextUtils.isEmpty(ownerInfo.getOwnerId())) {
                    OwnerInfo user = AuthorityState.getInstant(AccountSafeActivity.this).getOwnerInfo();
                    // With nothing cached, the server's owner is stored. With a cached owner, it
                    // is replaced only if the account matches; a mismatch is treated as a
                    // different account and triggers logout instead of an overwrite.
                    if (user == null || ownerInfo.getAccount().equals(user.getAccount())) {
                        AuthorityState.getInstant(AccountSafeActivity.this).setOwnerInfo(ownerInfo);
                    } else {
                        BusinessUtils.logOut(AccountSafeActivity.this);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtils.debugPrint("getOwnerInfo  onError===== " + e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                LogUtils.debugPrint("getOwnerInfo  errCode===== " + errCode + "  errMsg " + errMsg);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.layout_change_bind_phone:
                WebActivity.openPage(this, ServerUrls.getInstance(this).getAlterMobile());
                break;
            case R.id.layout_modify_password:
                Utils.toActivity(this, ModifyPasswordActivity.class);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setWindowStatusBarColor(this, R.color.navigation_bar_background, R.color.navigation_bar_background);
        setContentView(R.layout.activity_account_safe);
        findViewById(R.id.back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText(R.string.title_activity_account_safe);
        findViewById(R.id.layout_modify_password).setOnClickListener(this);
        findViewById(R.id.layout_change_bind_phone).setOnClickListener(this);
    }

    /**
     * Fetching in onResume rather than onCreate refreshes the owner info every time the user
     * returns here, for example after the phone-change web page closes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AuthorityState.getInstant(this).authorized()) {
            fetchOwnerInfo();
        }
    }
}
