/*
 * Runs the login screen. If the user is already authorized, it goes straight to MainActivity.
 * Otherwise it builds the form, offers the device profile's email addresses as account
 * suggestions, loops a background video, and sends the register, forgot-password and visitor links
 * to a web page. Submitting first checks the account and password locally, then starts a
 * UserLoginTask. The task asks for the server list for the account, fetches an RSA public key,
 * encrypts both credentials and posts them to the login URL. The task and the network callbacks
 * share state through the fields serverConfigLoaded, publicKey and errorMessage, and through the
 * task's loginSucceeded flag, which it reads as soon as each call returns. A successful login
 * stores the account and token in AuthorityState and opens MainActivity, and onResume also leaves
 * for MainActivity once a visitor session is authorized.
 */
package com.elneto.caojil.citysafedefender.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.citysafedefender.constant.ServerUrls;
import com.elneto.caojil.citysafedefender.data.OperationResult;
import com.elneto.caojil.citysafedefender.data.RSAKey;
import com.elneto.caojil.citysafedefender.data.ServerConfig;
import com.elneto.caojil.citysafedefender.utils.BusinessUtils;
import com.elneto.caojil.citysafedefender.utils.LogUtils;
import com.elneto.caojil.citysafedefender.utils.Utils;
import com.elneto.caojil.tools.HttpRequestParam;
import com.elneto.caojil.tools.HttpUtils;
import com.elneto.caojil.tools.activity.WebActivity;
import com.elneto.caojil.tools.rsa.RSAClientUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity implements the loader callbacks itself, so initAccountLoader can pass this to
 * LoaderManager, and onCreateLoader, onLoadFinished and onLoaderReset serve loader id 0.
 */
public class LoginActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String[] DUMMY_CREDENTIALS = new String[]{
            "foo@example.com:hello", "bar@example.com:world"
    };
    // UI references.
    private AutoCompleteTextView userNameInput;
    private EditText passwordInput;
    private View loginProgress;
    /**
     * Non-null while a login attempt runs. attemptLogin returns early when it is set, and
     * onLoginResult or onCancelled set it back to null, so at most one attempt runs at a time.
     */
    private UserLoginTask loginTask = null;
    /**
     * Set only by an OK response in fetchPublicKeys and never cleared. The three web-link handlers
     * fetch a key only while this is still null, and performLogin gives up when it is null after
     * its own fetch.
     */
    private RSAKey publicKey = null;
    private View loginForm;
    private Spinner areaSpinner = null;
    /**
     * Holds the server's message from the latest failed login response. onLoginResult compares it
     * with a fixed text to decide whether to put an error on the password field.
     */
    private String errorMessage = null;
    private TextView registerLink = null;
    private VideoView backVideo;
    private double drawableWidth = 0;
    /**
     * Text height of the account field in pixels, measured in onCreate. It sets the square bounds
     * of closeIcon, so a height of 42.7 gives bounds of 42 by 42 after the int cast.
     */
    private double textHeight = 0;
    /**
     * One clear icon, created lazily by whichever field first gets text. Both fields show this
     * same Drawable instance, and the password watcher relies on that to tell it apart from any
     * other right-hand drawable.
     */
    private Drawable closeIcon = null;
    private boolean videoPausedByUser = false;//用户控制 视频的播放暂停
    /**
     * Reset at the start of each loadServerList call and set only when an OK response carries a
     * config with a contextPath. performLogin and onLoginResult read it to tell a server-list
     * failure from a credential failure.
     */
    private boolean serverConfigLoaded = false;
    /**
     * Created in onCreate on the main thread. The server-list callbacks post their toasts through
     * it, so it must exist before loadServerList is first called.
     */
    private Handler uiHandler = null;

    /**
     * 初始化系统的服务器集群列表
     *
     * @param account 当前登陆的用户名，根据用户名设置服务器类型
     */

    private void loadServerList(final String account) {
        // Cleared first, so a later check reads false unless this request itself produced a usable
        // config.
        serverConfigLoaded = false;
        HttpRequestParam serverListRequestParam = new HttpRequestParam();
        serverListRequestParam.setParam("account", account);
        // The account is sent as a parameter so the server can choose the server type for it. The
        // three callbacks below handle the transport error, the failed reply and the successful
        // reply.
        HttpUtils.get(ServerUrls.getInstance(LoginActivity.this).getGetServerList(),
                serverListRequestParam, new HttpUtils.HttpCallback() {

                    @Override
                    public void onError(Exception error) {
                        // Toasts must be shown on the UI thread, so the callbacks post them to
                        // uiHandler instead of showing them directly.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                        error.printStackTrace();
                        // On a transport error the same request is sent again whenever
                        // exchangeNextHost returns true. The recursion goes on only while it keeps
                        // returning true, and each round shows another network-error toast.
                        if (ServerUrls.getInstance(LoginActivity.this).exchangeNextHost()) {
                            loadServerList(account);
                        }
                    }

                    @Override
                    public void onFail(final int errorCode, final String errMsg) {
                        // onFail and onSuccess both call removeDisabledHost before handling the
                        // reply, and only onError moves on to another host.
                        ServerUrls.getInstance(LoginActivity.this).removeDisabledHost();
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The code and message are joined with no separator, so code 500
                                // with message Error shows as 500Error.
                                Toast.makeText(LoginActivity.this, errorCode + errMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                        LogUtils.debugPrint("getServerList   onFail===="
                                + errorCode + "  errMsg " + errMsg);
                    }

                    @Override
                    public void onSuccess(String response) {
                        LogUtils.debugPrint("getServerList   onSuccess====" + response);
                        ServerUrls.getInstance(LoginActivity.this).removeDisabledHost();
                        try {
                            // If the parse returns null, getOpStatus throws. The exception lands
                            // in the catch below, which toasts its message, so serverConfigLoaded
                            // stays false.
                            final OperationResult result = JSON.parseObject(response, OperationResult.class);
                            switch (result.getOpStatus()) {
                                case OperationResult.OPERATION_STATUS_FAIL:
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(LoginActivity.this, result.getMsgDesc(),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    break;
                                case OperationResult.OPERATION_STATUS_OK:
                                    // The data field is itself a JSON string, parsed here into a
                                    // ServerConfig. A null config, or one without contextPath, is
                                    // skipped and leaves serverConfigLoaded false, which makes
                                    // performLogin stop.
                                    ServerConfig serverConfig = JSON.parseObject(result.getData(), ServerConfig.class);
                                    if (null != serverConfig && null != serverConfig.contextPath) {
                                        // The config goes into the shared ServerUrls instance
                                        // before the flag is set, so the later getPublicKeys and
                                        // getLoginUrl calls read URLs from the new config.
                                        ServerUrls.getInstance(LoginActivity.this).exchangeConfig(serverConfig);
                                        serverConfigLoaded = true;
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        });
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (final Exception e) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                            e.printStackTrace();
                        }
                    }
                }, true);

    }

    /**
     * 显示联系人资料中的邮箱作为可选择的帐号列表
     */

    private void showAccountSuggestions(List<String> emails) {
        // Replaces the account field's adapter with the list as given. An empty list leaves the
        // dropdown with nothing to suggest.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(LoginActivity.this,
                        android.R.layout.simple_dropdown_item_1line, emails);
        userNameInput.setAdapter(adapter);
    }

    /**
     * 从服务器获取RSA公钥
     */

    private void fetchPublicKeys(boolean force) {
        // force is passed straight to HttpUtils.get as its last argument. The login task passes
        // true and the three link handlers pass false.
        HttpUtils.get(ServerUrls.getInstance(LoginActivity.this).getPublicKeys(),
                new HttpRequestParam(), new HttpUtils.HttpCallback() {

                    @Override
                    public void onError(Exception error) {
                        error.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onFail(final int errCode, final String errMsg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, errCode + errMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(String response) {
                        // Unlike loadServerList, a null parse result is checked here and shows a
                        // format-error toast instead of throwing.
                        final OperationResult result = JSON.parseObject(response, OperationResult.class);
                        if (null != result) {
                            switch (result.getOpStatus()) {
                                case OperationResult.OPERATION_STATUS_FAIL:
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(LoginActivity.this, result.getMsgDesc(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    break;
                                case OperationResult.OPERATION_STATUS_OK:
                                    // The key is stored in the activity field and also copied into
                                    // the static usedModulus and usedPublicExponent of
                                    // RSAClientUtils. Any status other than OK or FAIL leaves both
                                    // untouched.
                                    publicKey = JSON.parseObject(result.getData(), RSAKey.class);
                                    RSAClientUtils.usedModulus = publicKey.getModulus();
                                    RSAClientUtils.usedPublicExponent = publicKey.getPublic_exponent();
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LoginActivity.this, "response " +
                                            " format error", Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    }
                }, force);

    }

    /**
     * 校验密码：长度在6到16位之间且不含标点符号时有效
     *
     * @param password 登陆密码
     * @return true false
     */
    private boolean isPasswordValid(String password) {
        // Starts false, so empty input, or a length outside 6 to 16 such as a 5- or 17-character
        // password, returns false before any pattern runs.
        boolean result = false;
        if (!TextUtils.isEmpty(password) && password.length() >= 6 && password.length() <= 16) {
            // 统计数字、字母、标点的种类数；含有标点时密码无效
            Pattern regex = Pattern.compile("[0-9]");
            Matcher matcher = regex.matcher(password);
            boolean hasDigit = matcher.find();
            int cc = 0;
            if (hasDigit) {
                cc = 1;
            }
            regex = Pattern.compile("[A-z]");
            matcher = regex.matcher(password);
            if (matcher.find()) {
                cc++;
            }
            // The class holds ASCII and full-width punctuation, and one match makes the password
            // invalid. abc123 passes, abc12! fails on the exclamation mark, and abc_12 passes
            // because underscore is not in the class.
            regex = Pattern.compile("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]");
            matcher = regex.matcher(password);
            if (matcher.find()) {
                cc++;
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * 启动联系人邮箱加载器，为用户名输入框提供候选
     */
    private void initAccountLoader() {
        // Uses loader id 0 with no arguments and this activity as the callbacks, so finished
        // results arrive in onLoadFinished and feed showAccountSuggestions.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * 根据需求更换进度条显示的样式
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The platform short animation time is used for both fades. The form fades toward
            // alpha 0 while the progress view fades toward 1, or the other way round when hiding.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set now and set again in onAnimationEnd, so each view settles in the
            // requested state when its fade ends. Each call replaces the previous listener on both
            // views.
            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            loginForm.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            loginProgress.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            // Both branches leave exactly one of the form and the progress view visible.
            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 登陆数据校验
     * 1，密码检验，密码是否为空，密码强度
     * 2，用户名检验，是否为空，是否为正确的手机号
     */
    private void attemptLogin() {
        // Guards against overlapping attempts: while a task runs, button taps and editor actions
        // do nothing.
        if (loginTask != null) {
            return;
        }

        // Reset errors.
        userNameInput.setError(null);
        passwordInput.setError(null);

        // Store values at the time of the login attempt.
        String account = userNameInput.getText().toString();
        String password = passwordInput.getText().toString();

        boolean cancel = false;
        // Holds the field to focus on failure. The account check runs after the password check, so
        // when both fail the account field gets the focus.
        View errFocusView = null;

        // Check for a valid password.
        if (!TextUtils.isEmpty(password) && isPasswordValid(password)) {
            LogUtils.debugPrint("TextUtils.isEmpty(password)====="
                    + TextUtils.isEmpty(password) + " isPasswordValid(password) " + isPasswordValid(password));
        } else {
            LogUtils.debugPrint("error_invalid_password=====");
            // Reached when isPasswordValid rejects the password, which covers empty text, a length
            // outside 6 to 16, and any punctuation.
            passwordInput.setError(getString(R.string.error_invalid_password));
            errFocusView = passwordInput;
            cancel = true;
        }

        // Check for a valid phone number.
        if (TextUtils.isEmpty(account)) {
            userNameInput.setError(getString(R.string.please_input_phone_number));
            errFocusView = userNameInput;
            cancel = true;
        } else if (!BusinessUtils.isPhoneNumberValid(account)) {
            // A non-empty account that BusinessUtils.isPhoneNumberValid rejects gets a different
            // message from an empty account.
            userNameInput.setError(getString(R.string.error_invalid_phone_nubmer));
            errFocusView = userNameInput;
            cancel = true;
        }

        if (cancel) {
            // cancel is set only in branches that also set errFocusView, so errFocusView is never
            // null here.
            errFocusView.requestFocus();
        } else {
            showProgress(true);

            // Each attempt is judged by its own answer, not an earlier one's message.
            errorMessage = null;
            // All network work runs inside the task. The progress view stays up until
            // onLoginResult or onCancelled hides it.
            loginTask = new UserLoginTask(account, password);
            loginTask.execute((Void) null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setWindowStatusBarColor(this, R.color.navigation_bar_background,
                R.color.navigation_bar_background);

        LogUtils.debugPrint("LoginActivity ==== onCreate ");
        // An authorized user skips the form: MainActivity opens and this activity finishes before
        // any view below is looked up or any field is assigned.
        if (AuthorityState.getInstant(LoginActivity.this).authorized()) {
            Utils.toActivity(this, MainActivity.class);
            finish();
        } else {
            setContentView(R.layout.activity_login);
            // Touches on the background and on the form hide the soft keyboard. The listener
            // returns what hideSoftInputFromWindow reports, or true when no input manager is
            // available.
            findViewById(R.id.layout_front_main).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService
                            (INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        return inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    return true;
                }
            });
            findViewById(R.id.login_form).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService
                            (INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        return inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    return true;
                }
            });

            // Each web link (forgot password, visitor login, register) starts a key fetch only if
            // no key is cached and does not wait for it. It then opens WebActivity with the
            // matching URL in the url extra.
            findViewById(R.id.forget_password).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null == publicKey) {
                        fetchPublicKeys(false);
                    }
                    Intent intent = new Intent();
                    intent.putExtra("url",
                            ServerUrls.getInstance(LoginActivity.this).getForgetPWURL());
                    intent.setClass(LoginActivity.this, WebActivity.class);
                    Utils.toActivity(LoginActivity.this, intent);
                }
            });

            findViewById(R.id.visitor_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null == publicKey) {
                        fetchPublicKeys(false);
                    }
                    Intent intent = new Intent();
                    intent.putExtra("url",
                            ServerUrls.getInstance(LoginActivity.this).getVisitorLoginURL());
                    intent.setClass(LoginActivity.this, WebActivity.class);
                    Utils.toActivity(LoginActivity.this, intent);
                }
            });

            // The account field is assigned before initAccountLoader, because loader results are
            // shown through this field's adapter.
            userNameInput = (AutoCompleteTextView) findViewById(R.id.user_name);
            // Set up the login form.
            initAccountLoader();
            userNameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Any text shows the clear icon at the right end and keeps the left, top and
                    // bottom drawables. The icon's size comes from textHeight, which is measured
                    // before the stored account is filled in, so the first icon does not get zero
                    // bounds.
                    if (editable.toString().length() > 0) {
                        if (closeIcon == null) {
                            closeIcon = getResources().getDrawable(R.drawable.close);
                            closeIcon.setBounds(0, 0, (int) textHeight, (int) textHeight);
                        }
                        Drawable[] v = userNameInput.getCompoundDrawables();
                        userNameInput.setCompoundDrawables(null, null, null, null);
                        userNameInput.setCompoundDrawables(v[0], v[1], closeIcon, v[3]);
                    } else {
                        Drawable[] v = userNameInput.getCompoundDrawables();
                        userNameInput.setCompoundDrawables(v[0], v[1], null, v[3]);
                    }
                }
            });
            userNameInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    Drawable right = userNameInput.getCompoundDrawables()[2];
                    if (right != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // A release counts as a tap on the icon when its x falls in the rightmost
                        // strip, as wide as the icon's intrinsic width plus the right padding. For
                        // a 600-pixel field with 20 pixels of padding and a 48-pixel icon, any x
                        // above 532 clears the text.
                        if (motionEvent.getX() > userNameInput.getWidth() - userNameInput.getPaddingRight() - right.getIntrinsicWidth()) {
                            Drawable[] v = userNameInput.getCompoundDrawables();
                            userNameInput.setCompoundDrawables(v[0], v[1], null, v[3]);
                            userNameInput.setText("");
                        }
                    }
                    // Returning false lets the field handle the touch as usual, so cursor
                    // placement and the click listener below still run.
                    return false;
                }
            });

            passwordInput = (EditText) findViewById(R.id.password);
            textHeight = Utils.getViewTextHeight(userNameInput);
            // A previously stored account is filled in here. Setting it fires the watcher above,
            // which shows the clear icon.
            if (AuthorityState.getInstant(this).getAccount() != null) {
                userNameInput.setText(AuthorityState.getInstant(this).getAccount());
            }
            passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    // Either the IME action with id R.id.login or an IME_NULL action, such as the
                    // Enter key, submits the form.
                    if (id == R.id.login || id == EditorInfo.IME_NULL) {
                        attemptLogin();
                        return true;
                    }
                    return false;
                }
            });
            passwordInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // With more than one character present and a right-hand drawable that is not
                    // the shared clear icon, the field is emptied. That setText fires this watcher
                    // again with empty text, and the else branch then removes the right drawable.
                    if (editable.toString().length() > 1 && closeIcon != null
                            && passwordInput.getCompoundDrawables()[2] != null
                            && !closeIcon.equals(passwordInput.getCompoundDrawables()[2])) {
                        passwordInput.setText("");
                    } else if (editable.toString().length() > 0) {
                        if (closeIcon == null) {
                            closeIcon = getResources().getDrawable(R.drawable.close);
                            closeIcon.setBounds(0, 0, (int) textHeight, (int) textHeight);
                        }
                        Drawable[] v = passwordInput.getCompoundDrawables();
                        passwordInput.setCompoundDrawables(null, null, null, null);
                        passwordInput.setCompoundDrawables(v[0], v[1], closeIcon, v[3]);
                    } else {
                        Drawable[] v = passwordInput.getCompoundDrawables();
                        passwordInput.setCompoundDrawables(v[0], v[1], null, v[3]);
                    }
                }
            });
            passwordInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    Drawable right = passwordInput.getCompoundDrawables()[2];
                    if (right != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (motionEvent.getX() > passwordInput.getWidth() - passwordInput.getPaddingRight() - right.getIntrinsicWidth()) {
                            Drawable[] v = passwordInput.getCompoundDrawables();
                            passwordInput.setCompoundDrawables(v[0], v[1], null, v[3]);
                            passwordInput.setText("");
                        }
                    }
                    return false;
                }
            });

            userNameInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping either field pauses the background video and records that in
                    // videoPausedByUser, so onResume will not restart it.
                    if (backVideo.isPlaying()) {
                        backVideo.pause();
                        videoPausedByUser = true;
                    }
                }
            });
            passwordInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (backVideo.isPlaying()) {
                        backVideo.pause();
                        videoPausedByUser = true;
                    }
                }
            });

            Button mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
            mEmailSignInButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    attemptLogin();
                }
            });

            loginForm = findViewById(R.id.login_form);
            loginProgress = findViewById(R.id.login_progress);
            areaSpinner = (Spinner) findViewById(R.id.choose_area);
            registerLink = (TextView) findViewById(R.id.to_register);
            backVideo = (VideoView) findViewById(R.id.back_video);
            areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            registerLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null == publicKey) {
                        fetchPublicKeys(false);
                    }

                    Intent intent = new Intent();
                    intent.putExtra("url",
                            ServerUrls.getInstance(LoginActivity.this).getRegistURL());
                    intent.setClass(LoginActivity.this, WebActivity.class);
                    Utils.toActivity(LoginActivity.this, intent);
                }
            });

            // The no-argument constructor binds the handler to the current thread's looper, and
            // onCreate runs on the main thread, so posted runnables run on the UI thread.
            uiHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    }
                }
            };
            uiHandler.sendEmptyMessage(103);
            // The video is copied from assets into a CitySafeDefender folder on external storage
            // only when the file is not already there, so later launches reuse the copy.
            String streamPath = Environment.getExternalStorageDirectory() + File.separator
                    + "CitySafeDefender";
            File streamDir = new File(streamPath);
            if (!streamDir.exists()) {
                streamDir.mkdir();
            }
            String videoPath = streamPath + File.separator + "b01.mp4";
            File videoFile = new File(videoPath);
            if (!videoFile.exists()) {
                Utils.copyAssetToFile(this, "b01.mp4", videoPath);
            }
            backVideo.setVideoURI(Uri.fromFile(videoFile));
            // When playback ends the player restarts and is set to loop, so after the first pass
            // the video repeats on its own.
            backVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                    mediaPlayer.setLooping(true);
                }
            });

            backVideo.start();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Without the READ_CONTACTS permission no loader is built and null is returned, so no
        // suggestions appear.
        if (com.elneto.caojil.tools.Utils.checkPermission(LoginActivity.this,
                Manifest.permission.READ_CONTACTS)) {
            return new CursorLoader(this,
                    // Retrieve data rows for the device user's 'profile' contact.
                    Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                            ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                    ContactsQuery.PROJECTION,

                    // Select only email addresses.
                    ContactsContract.Contacts.Data.MIMETYPE +
                            " = ?", new String[]{ContactsContract.CommonDataKinds.Email
                    .CONTENT_ITEM_TYPE},

                    // Show primary email addresses first. Note that there won't be
                    // a primary email address if the user hasn't specified one.
                    ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Walks the cursor from the first row to past the last, taking column ADDRESS from each
        // row. An empty cursor is already after-last, which yields an empty list.
        List<String> emails = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            emails.add(cursor.getString(ContactsQuery.ADDRESS));
            cursor.moveToNext();
        }

        showAccountSuggestions(emails);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    /**
     * ADDRESS must match the position of Email.ADDRESS in PROJECTION. Reordering the projection
     * without updating it would read the IS_PRIMARY column instead.
     */
    private interface ContactsQuery {
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.Contacts.Data.IS_PRIMARY,
        };

        int ADDRESS = 0;
    }

    /**
     * 用户登陆后台联网操作类
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The account and password are captured when the attempt starts, so editing the fields
         * while it runs does not change what is sent.
         */
        private final String account;
        private final String password;
        /**
         * Set only in the OK branch of the login response. performLogin returns it as soon as the
         * post call returns.
         */
        private boolean loginSucceeded = false;

        UserLoginTask(String email, String pw) {
            this.account = email;
            this.password = pw;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on the AsyncTask worker thread, so every step of performLogin happens off the
            // UI thread, and its callbacks show toasts through runOnUiThread or uiHandler.
            return performLogin(params);
        }

        protected Boolean performLogin(Void... params) {
            // The steps run in a fixed order: server list, public key, then encrypted login. Each
            // step reads state the previous one left in the activity's fields, and a false flag or
            // a null key ends the attempt with false.
            loadServerList(account);
            if (!serverConfigLoaded) {
                return false;
            }
            // If this fetch fails, any key from an earlier fetch stays in publicKey, so the null
            // check below still passes with that key.
            fetchPublicKeys(true);

            if (null == publicKey) {
                return false;
            }

            HttpRequestParam accountLoginRequestParam = new HttpRequestParam();
            try {
                // The account and password are encrypted separately with the fetched modulus and
                // exponent. An encryption exception ends the attempt with false and shows no
                // toast.
                accountLoginRequestParam.setParam("account", RSAClientUtils.encryptByPublicKey
                        (publicKey.getModulus(),
                                publicKey.getPublic_exponent(), account));
                accountLoginRequestParam.setParam("password", RSAClientUtils.encryptByPublicKey
                        (publicKey.getModulus(),
                                publicKey.getPublic_exponent(), password));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // The login request goes to the URL from the ServerUrls config that loadServerList
            // installed.
            HttpUtils.post(ServerUrls.getInstance(LoginActivity.this).getLoginUrl(),
                    accountLoginRequestParam, new HttpUtils.HttpCallback() {
                        @Override
                        public void onError(Exception error) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LoginActivity.this, R.string.network_error, Toast
                                            .LENGTH_SHORT)
                                            .show();
                                }
                            });
                        }

                        @Override
                        public void onFail(final int errorCode, final String errMsg) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LoginActivity.this,
                                            "no response", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            });
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LoginActivity.this,
                                            getString(R.string.send_failed) + errorCode, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            });
                        }

                        @Override
                        public void onSuccess(String response) {
                            final OperationResult result = JSON.parseObject(response, OperationResult.class);
                            if (null != result) {
                                switch (result.getOpStatus()) {
                                    case OperationResult.OPERATION_STATUS_OK:
                                        // On OK, the account and the response data, used as the
                                        // token, go into AuthorityState before loginSucceeded is
                                        // set.
                                        AuthorityState.getInstant(LoginActivity.this).setAccount(account);
                                        AuthorityState.getInstant(LoginActivity.this).setToken(result
                                                .getData());
                                        loginSucceeded = true;
                                        break;
                                    case OperationResult.OPERATION_STATUS_FAIL:
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // errorMessage is written inside the posted
                                                // runnable, so it holds the server text only after
                                                // that runnable has run on the UI thread.
                                                errorMessage = result.getMsgDesc();
                                                Toast.makeText(LoginActivity.this,
                                                        result.getMsgDesc(), Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        });
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(LoginActivity.this, "response " +
                                                " format error", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }

                        }
                    }, true);
            return loginSucceeded;
        }

        /**
         * There are three outcomes. Success opens MainActivity and finishes. A failure after the
         * server config loaded may mark the password field. A failure before that moves focus back
         * to the account field.
         */
        protected void onLoginResult(Boolean success) {
            // The task reference is cleared first, so a new attempt can start after a failure.
            loginTask = null;
            showProgress(false);
            if (success) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else if (serverConfigLoaded) {
                LogUtils.debugPrint("  errMessage  " + errorMessage + "  eq "
                        + "用户名或密码错误".equals(errorMessage));
                // Only an exact match of the server's message text flags the password field; any
                // other wording leaves the form without a field error. errorMessage is cleared
                // when each attempt starts.
                if ("用户名或密码错误".equals(errorMessage)) {
                    passwordInput.setError(getString(R.string.error_incorrect_password));
                    passwordInput.requestFocus();
                }
            } else {
                userNameInput.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation resets the same state as a finished attempt, but moves no focus and
            // opens nothing.
            loginTask = null;
            showProgress(false);
        }

        @Override
        protected void onPostExecute(Boolean o) {
            onLoginResult(o);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.debugPrint("onResume====backVideo.isPlaying()===" + backVideo.isPlaying());
        // The video restarts on every resume unless a field tap paused it. Nothing shown resets
        // videoPausedByUser, so once paused it stays paused for this activity.
        if (!videoPausedByUser) {
            backVideo.start();
        }
        // getVisitorFromLocal is called before visitorAuthorized is checked. When that check
        // passes, MainActivity opens and this activity finishes.
        AuthorityState.getInstant(this).getVisitorFromLocal();
        if (AuthorityState.getInstant(LoginActivity.this).visitorAuthorized()) {
            Utils.toActivity(this, MainActivity.class);
            finish();
        }
    }
}
