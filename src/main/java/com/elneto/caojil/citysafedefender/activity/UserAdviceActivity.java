/*
 * Collects a free-text feedback message, caps it at 300 characters with a live remaining-count
 * label, and posts it to the server. onCreate wires the back and submit buttons and a TextWatcher
 * that enforces the cap. A submit tap goes through trySubmit, which rejects empty text.
 * uploadAdvice then attaches the signed-in or visitor account and posts the content. The HTTP
 * callbacks make their UI changes through runOnUiThread, and a successful submit clears the edit
 * box.
 */
package com.elneto.caojil.citysafedefender.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.citysafedefender.constant.ServerUrls;
import com.elneto.caojil.citysafedefender.data.OperationResult;
import com.elneto.caojil.citysafedefender.utils.LogUtils;
import com.elneto.caojil.citysafedefender.utils.Utils;
import com.elneto.caojil.tools.HttpRequestParam;
import com.elneto.caojil.tools.HttpUtils;

public class UserAdviceActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText adviceEdit;
    /**
     * Single source for the cap: afterTextChanged truncates to it and the counter label shows it
     * minus the current length.
     */
    private int maxAdviceLength = 300;
    private TextView letterLimitView;

    /**
     * 向服务器提交意见
     * @param content 意见内容
     */
    private void uploadAdvice(String content) {
        HttpRequestParam param = new HttpRequestParam();
        // A signed-in account takes precedence over a visitor account; with neither, only the
        // content parameter is sent.
        if (AuthorityState.getInstant(this).authorized()) {
            param.setParam("OwnerFeedbackEntity.feedbackAccount", AuthorityState.getInstant(this).getAccount());
        } else if (AuthorityState.getInstant(this).visitorAuthorized()){
            param.setParam("OwnerFeedbackEntity.feedbackAccount", AuthorityState.getInstant(this).getVisitorAccount());
        }
        param.setParam("OwnerFeedbackEntity.content", content);
        HttpUtils.post(ServerUrls.getInstance(this).getUserAdvice(), param, new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                // A status other than OK or FAIL matches no case and shows nothing; a null parse
                // result is only logged.
                OperationResult opeResult = JSON.parseObject(result, OperationResult.class);
                if (opeResult != null) {
                    switch (opeResult.getOpStatus()) {
                        case OperationResult.OPERATION_STATUS_OK:   //成功
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(UserAdviceActivity.this, R.string.submit_success, Toast.LENGTH_SHORT).show();
                                    // Clearing the text fires afterTextChanged, which resets the
                                    // counter label to 300.
                                    adviceEdit.setText("");
                                }
                            });
                            break;
                        case OperationResult.OPERATION_STATUS_FAIL:   //失败
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(UserAdviceActivity.this, R.string.submit_fail, Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                    }
                } else {
                    LogUtils.debugPrint("submitAdevieToServer line  result===null== ");
                }
            }

            @Override
            public void onFail(int code, String message) {
                // Only logged, so the user sees no message for this outcome.
                LogUtils.debugPrint("submitAdevieToServer=======onFail=====errCode==" + code + " errMsg " + message);
            }

            @Override
            public void onError(Exception e) {
                LogUtils.debugPrint("submitAdevieToServer=======onError==" + e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UserAdviceActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
            }
        });
    }

    private void trySubmit() {
        String content = adviceEdit.getText().toString();
        // TextUtils.isEmpty checks only for null or zero length, so text made of spaces is still
        // uploaded.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this,R.string.please_input_your_advice, Toast.LENGTH_SHORT).show();
        } else {
            uploadAdvice(content);
        }
    }


    /**
     * Returns the installed package's versionName, or "1.0.0" when the package lookup throws.
     */
    public static String getVersion(Context context) {
        String version = "1.0.0";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.submit:
                trySubmit();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Status bar colour is set before setContentView, using the same colour for both
        // arguments.
        Utils.setWindowStatusBarColor(this,R.color.navigation_bar_background,R.color.navigation_bar_background);
        setContentView(R.layout.activity_user_advice);

        findViewById(R.id.back).setOnClickListener(this);
        ((TextView)findViewById(R.id.title)).setText(R.string.title_activity_advice);
        adviceEdit =(EditText)findViewById(R.id.advice_content);
        findViewById(R.id.submit).setOnClickListener(this);
        letterLimitView = (TextView) findViewById(R.id.letter_limit_left);
        adviceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Example: pasting leaves 320 chars, so chars 300 to 320 are deleted and the
                // cursor goes to 300; the setText call fires this method again with length 300,
                // which takes the else branch and shows 0.
                if (editable.toString().length() > maxAdviceLength) {
                    adviceEdit.setText(editable.delete(maxAdviceLength, editable.toString().length()));
                    adviceEdit.setSelection(maxAdviceLength);
                } else {
                    letterLimitView.setText(String.valueOf(maxAdviceLength - editable.toString().length()));
                }
            }
        });

        // Shows the full allowance before any typing, since the watcher only runs on changes.
        letterLimitView.setText(String.valueOf(maxAdviceLength));

    }
}
