/*
 * Lets the signed-in user change their password. validateInput checks the three fields;
 * startPasswordChange then disables the submit button and, on a background thread, fetches the
 * server's RSA public key. postPasswordChange encrypts the old and new passwords with that key and
 * posts them with the session token. The rsaKey field is written by the fetch callback and read by
 * postPasswordChange, so the fetch must finish first. Failure paths re-enable the button on the UI
 * thread; on success the user is logged out. The header shows a masked account name, and the two
 * new-password fields switch between hidden and visible text when their right-end icon is tapped.
 */
package com.elneto.caojil.citysafedefender.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.citysafedefender.constant.ServerUrls;
import com.elneto.caojil.citysafedefender.data.OperationResult;
import com.elneto.caojil.citysafedefender.data.RSAKey;
import com.elneto.caojil.citysafedefender.utils.BusinessUtils;
import com.elneto.caojil.citysafedefender.utils.LogUtils;
import com.elneto.caojil.citysafedefender.utils.Utils;
import com.elneto.caojil.tools.HttpRequestParam;
import com.elneto.caojil.tools.HttpUtils;
import com.elneto.caojil.tools.rsa.RSAClientUtils;

public class ModifyPasswordActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView phoneNumberView;
    private EditText originalPassword;
    private EditText newPassword;
    private EditText repeatNewPassword;
    private TextView setNewPasswordButton;
    /**
     * Null until a key fetch succeeds; a later failed fetch does not reset it, so the null check
     * in startPasswordChange sees whatever key was stored last.
     */
    private RSAKey rsaKey = null;

    /**
     * The button is disabled first so repeat taps cannot start a second thread. The network work
     * runs off the main thread because the key fetch is requested in blocking mode.
     */
    private void startPasswordChange(final String orginal, final String
            newPassword) {
        setNewPasswordButton.setClickable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The check below relies on the fetch callback having already run by the time this
                // call returns, which is why synchronous is set to true.
                fetchPublicKeys(true);
                // A missing key ends the attempt without a request; the button can only be touched
                // on the UI thread, hence runOnUiThread.
                if (null == rsaKey) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setNewPasswordButton.setClickable(true);
                        }
                    });
                } else {
                    postPasswordChange(orginal, newPassword);
                }
            }
        }).start();
    }

    /**
     * Runs on the worker thread. It sends the token plus each password encrypted with the stored
     * modulus and public exponent. If encryption throws, no request is sent and the button is
     * freed.
     */
    private void postPasswordChange(String original, String newPassword) {
        HttpRequestParam requestParam = new HttpRequestParam();
        requestParam.setParam("token", AuthorityState.getInstant(this)
                .getToken());
        try {
            requestParam.setParam("oldPsw", RSAClientUtils.encryptByPublicKey
                    (rsaKey.getModulus(), rsaKey
                            .getPublic_exponent(), original));
            requestParam.setParam("newPsw", RSAClientUtils.encryptByPublicKey
                    (rsaKey.getModulus(), rsaKey
                            .getPublic_exponent(), newPassword));
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setNewPasswordButton.setClickable(true);
                }
            });
            return;
        }
        // View changes and toasts in every branch are wrapped in runOnUiThread so they reach the
        // main thread whatever thread calls back.
        HttpUtils.HttpCallback callback = new HttpUtils.HttpCallback() {
            @Override
            public void onError(Exception e) {
                LogUtils.debugPrint("modifyPassword=======onError==" + e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ModifyPasswordActivity.this, R.string.network_error,
                                Toast.LENGTH_SHORT).show();
                        setNewPasswordButton.setClickable(true);
                    }
                });
                e.printStackTrace();
            }

            @Override
            public void onFail(final int errCode, String errMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the numeric error code is shown to the user; the message text goes
                        // to the log.
                        Toast.makeText(ModifyPasswordActivity.this, String.valueOf(errCode),
                                Toast
                                        .LENGTH_SHORT).show();
                        setNewPasswordButton.setClickable(true);
                    }
                });
                LogUtils.debugPrint("modifyPassword=======onFail=====errCode==" + errCode + " " +
                        "errMsg " + errMsg);
            }

            @Override
            public void onSuccess(String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The button is freed before parsing, so even a response that cannot be
                        // parsed leaves it usable.
                        setNewPasswordButton.setClickable(true);
                    }
                });
                // A null parse result is only logged; the user gets no toast in that case.
                final OperationResult result = JSON.parseObject(response, OperationResult.class);
                if (result != null) {
                    switch (result.getOpStatus()) {
                        case OperationResult.OPERATION_STATUS_OK:
                            // On OK the success toast and logOut run in the same UI task, ending
                            // this session once the password has changed.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ModifyPasswordActivity.this,
                                            R.string.modify_success, Toast.LENGTH_SHORT).show();
                                    //清理数据信息
                                    BusinessUtils.logOut(ModifyPasswordActivity.this);
                                }
                            });
                            break;
                        // FAIL shows the server's own message; any other status is ignored
                        // silently.
                        case OperationResult.OPERATION_STATUS_FAIL:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ModifyPasswordActivity.this,
                                            result.getMsgDesc(), Toast
                                                    .LENGTH_SHORT).show();
                                }
                            });
                            break;
                        default:
                            break;
                    }
                } else {
                    LogUtils.debugPrint("modifyPassword line  result===null== ");
                }
            }
        };
        HttpUtils.post(ServerUrls.getInstance(this).getModifyPassword(), requestParam, callback);
    }

    /**
     * Sends a GET with no parameters. On OK it parses the data into an RSAKey, stores it in the
     * field and copies its modulus and exponent into the static fields of RSAClientUtils, where
     * they outlive this activity. On FAIL or an unparsable response it only toasts and leaves
     * rsaKey as it was.
     */
    private void fetchPublicKeys(boolean synchronous) {
        HttpRequestParam requestParam = new HttpRequestParam();
        HttpUtils.HttpCallback callback = new HttpUtils.HttpCallback() {
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ModifyPasswordActivity.this, R.string.network_error,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFail(final int errCode, final String errMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Adding an int to a String concatenates them, so code 500 with message
                        // "x" shows "500x".
                        Toast.makeText(ModifyPasswordActivity.this, errCode + errMsg, Toast
                                .LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess(String response) {
                final OperationResult result = JSON.parseObject(response, OperationResult.class);
                if (result != null) {
                    switch (result.getOpStatus()) {
                        case OperationResult.OPERATION_STATUS_OK:
                            rsaKey = JSON.parseObject(result.getData(), RSAKey.class);
                            RSAClientUtils.usedModulus = rsaKey.getModulus();
                            RSAClientUtils.usedPublicExponent = rsaKey.getPublic_exponent();
                            break;
                        case OperationResult.OPERATION_STATUS_FAIL:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ModifyPasswordActivity.this, result.getMsgDesc
                                            (), Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                        default:
                            break;
                    }
                } else
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ModifyPasswordActivity.this, "response  format error",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
            }
        };
        HttpUtils.get(ServerUrls.getInstance(this).getPublicKeys(), requestParam, callback,
                synchronous);
    }

    /**
     * Checks run in a fixed order and stop at the first problem with a toast: empty original,
     * empty new, empty repeat, original format, new format, new equal to original, then repeat
     * mismatch. Only when every check passes does startPasswordChange run. Only the two
     * original-password failures move focus back to that field.
     */
    private void validateInput() {
        String orgPwd = originalPassword.getText().toString();
        if (TextUtils.isEmpty(orgPwd)) {
            Toast.makeText(ModifyPasswordActivity.this, R.string.please_input_original_password,
                    Toast.LENGTH_SHORT).show();
            originalPassword.requestFocus();
            return;
        }
        String newPwd = newPassword.getText().toString();
        if (TextUtils.isEmpty(newPwd)) {
            Toast.makeText(ModifyPasswordActivity.this, R.string.please_input_new_password,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String repeatNewPwd = repeatNewPassword.getText().toString();
        if (TextUtils.isEmpty(repeatNewPwd)) {
            Toast.makeText(ModifyPasswordActivity.this,
                    R.string.please_input_new_password_again, Toast
                            .LENGTH_SHORT).show();
            return;
        }
        //添加密码验证逻辑
        if (!BusinessUtils.isPasswordValid(orgPwd)) {
            Toast.makeText(ModifyPasswordActivity.this, R.string.password_format_error, Toast
                    .LENGTH_SHORT).show();
            originalPassword.requestFocus();
            return;
        }
        if (BusinessUtils.isPasswordValid(newPwd)) {
            // With a valid original X, entering X again as the new password stops here, before the
            // repeat field is compared.
            if (orgPwd.equals(newPwd)) {
                Toast.makeText(ModifyPasswordActivity.this, R.string.password_is_same_to_newpassword
                        , Toast.LENGTH_SHORT).show();
            } else {
                if (newPwd.equals(repeatNewPwd)) {
                    startPasswordChange(orgPwd, newPwd);
                } else
                    Toast.makeText(ModifyPasswordActivity.this,
                            R.string.repeat_newpassword_is_not_same, Toast
                                    .LENGTH_SHORT).show();
            }
        } else
            Toast.makeText(ModifyPasswordActivity.this, R.string.password_format_error, Toast
                    .LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        // Only the back button and the submit button are handled; other ids fall through to
        // default.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.set_new_password:
                validateInput();
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setWindowStatusBarColor(this, R.color.navigation_bar_background, R.color
                .navigation_bar_background);
        setContentView(R.layout.activity_modify_password);
        findViewById(R.id.back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText(R.string.title_activity_modify_password);
        phoneNumberView = (TextView) findViewById(R.id.phone_number);
        originalPassword = (EditText) findViewById(R.id.org_password);
        newPassword = (EditText) findViewById(R.id.new_password);
        repeatNewPassword = (EditText) findViewById(R.id.repeat_new_password);
        setNewPasswordButton = (TextView) findViewById(R.id.set_new_password);
        setNewPasswordButton.setOnClickListener(this);
        //添加密码输入框处理

        newPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right-hand drawable; a field with no
                // right icon never toggles.
                final Drawable drawable = newPassword.getCompoundDrawables()[2];
                if (drawable != null && event.getAction() == MotionEvent.ACTION_UP) {
                    // The tap counts only if it lands on the icon: with width 600, right padding
                    // 20 and a 48-wide icon, x must exceed 532.
                    if (event.getX() > newPassword.getWidth() - newPassword.getPaddingRight() -
                            drawable.getIntrinsicWidth()) {
                        // The view's selected flag records which mode is active: selected means
                        // the text is currently shown.
                        if (newPassword.isSelected()) {
                            newPassword.setSelected(false);
                            newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType
                                    .TYPE_TEXT_VARIATION_PASSWORD);
                        } else {
                            newPassword.setSelected(true);
                            newPassword.setInputType(InputType
                                    .TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        }
                    }
                }
                // Returning false lets the EditText still handle the touch, so focus and cursor
                // placement keep working.
                return false;
            }
        });
        // Same toggle as the new-password field; the original-password field has no such toggle.
        repeatNewPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final Drawable drawable = repeatNewPassword.getCompoundDrawables()[2];
                if (drawable != null && event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getX() > repeatNewPassword.getWidth() - repeatNewPassword
                            .getPaddingRight() - drawable.getIntrinsicWidth()) {
                        if (repeatNewPassword.isSelected()) {
                            repeatNewPassword.setSelected(false);
                            repeatNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType
                                    .TYPE_TEXT_VARIATION_PASSWORD);
                        } else {
                            repeatNewPassword.setSelected(true);
                            repeatNewPassword.setInputType(InputType
                                    .TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        }
                    }
                }
                return false;
            }
        });
        String userName = AuthorityState.getInstant(this).getAccount();
        StringBuilder stringBuilder = new StringBuilder(userName);
        // Keeps the first three and last four characters and stars the rest: for the 11-character
        // "abcdefghijk", indices 3 to 6 change, giving "abc****hijk". Accounts of seven characters
        // or fewer are shown unchanged.
        for (int i = 3; i < stringBuilder.length() - 4; i++) {
            stringBuilder.setCharAt(i, '*');
        }
        userName = stringBuilder.toString();
        phoneNumberView.setText(userName);
    }
}
