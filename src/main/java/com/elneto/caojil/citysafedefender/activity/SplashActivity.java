/*
 * Splash screen that runs a version check, asks for the external storage read and write
 * permissions one at a time, then opens the guide on first launch, the main screen for a logged-in
 * user or visitor, or login otherwise, and finishes itself. Navigation starts from whichever comes
 * first: a 3-second timer, the skip button, or a continue result from the version check; the timer
 * and skip do nothing while needUpdate is set. hasAllPermissions removes granted permissions from
 * permissionList and sets permissionCheckPending, so onResume repeats the check after a system
 * prompt or a trip to the settings page. A permission asked before that no longer shows a
 * rationale leads to a dialog that opens the app's settings.
 */
package com.elneto.caojil.citysafedefender.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.citysafedefender.utils.BusinessUtils;
import com.elneto.caojil.citysafedefender.utils.Utils;
import com.elneto.caojil.citysafedefender.widget.CustomAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SplashActivity extends AppCompatActivity {

    /**
     * Identifies this screen's own permission requests in onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_REQUEST_PERMISSION = 0x110;
    private ImageView splashImage = null;
    private Handler handler = null;
    private Runnable navigateRunnable = null;
    private HorizontalScrollView scrollView = null;
    private String splashAdPath = null;
    /**
     * Permissions still to settle; entries go once found granted or once asked, so an empty list
     * means nothing is left to request.
     */
    private List<String> permissionList = new ArrayList<>();
    /**
     * Read from the "isFirst" preference in onCreate; a missing preference counts as a first
     * launch.
     */
    private boolean isFirstLaunch = true;
    /**
     * Set by the version check's onNeedUpdate; while true, the timer and skip button do nothing.
     */
    private boolean needUpdate = false;
    /**
     * Becomes true on the first permission check, after which each onResume repeats the check.
     */
    private boolean permissionCheckPending = false;

    private void proceedIfPermitted() {
        // Entry point from the timer, skip, the version check and onResume; it either navigates or
        // asks for the next permission.
        if (hasAllPermissions()) {
            goToNextScreen();
        } else {
            requestMissingPermissions();
        }
    }

    private void goToNextScreen() {
        if (isFirstLaunch) {
            openGuide();
        } else {
            if (isLoggedIn()) {
                openMain();
            } else {
                openLogin();
            }
        }
        // The splash always finishes after starting the next screen, so back does not return to
        // it.
        finish();
    }

    private boolean isLoggedIn() {
        // Either full login or visitor access counts as logged in.
        return AuthorityState.getInstant(this).authorized() || AuthorityState.getInstant(this).visitorAuthorized();
    }

    private void openGuide() {
        Utils.toActivity(this, GuideActivity.class);
    }

    private void openLogin() {
        Utils.toActivity(this, LoginActivity.class);
    }

    private void openMain() {
        Utils.toActivity(this, MainActivity.class);
    }

    /**
     * Walks the list in order and stops at the first permission not granted, removing each granted
     * one before it. Example: READ granted and WRITE denied leaves only WRITE and returns false.
     */
    private boolean hasAllPermissions() {
        permissionCheckPending = true;
        for (Iterator<String> iterator = permissionList.iterator(); iterator.hasNext(); ) {
            String permission = iterator.next();
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            iterator.remove();
        }
        return true;
    }

    private void requestMissingPermissions() {
        List<String> permissionRequestList = new ArrayList<>();
        // Permissions asked for before that now report no rationale (the user chose not to be
        // asked again) go to the settings dialog. A permission never asked for reports none
        // either, so it goes to the system prompt, as do those that report a rationale.
        SharedPreferences asked = getSharedPreferences("default_set", MODE_PRIVATE);
        for (String permission : permissionList) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
                    && asked.getBoolean("asked_" + permission, false)) {
                permissionRequestList.add(permission);
            }
        }
        // Only the first blocked permission decides the dialog text.
        if (permissionRequestList.size() > 0) {
            String firstPermission = permissionRequestList.get(0);
            int descriptionRes;
            switch (firstPermission) {
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    descriptionRes = R.string.no_write_external_storage_permission_note;
                    break;
                default:
                    descriptionRes = -1;
                    break;
            }

            String description = getString(descriptionRes) + "," + getString(R.string.where_to_set_permission);
            CustomAlertDialog alertDialog = new CustomAlertDialog(this)
                    .setTitle("")
                    .setMessage(description)
                    .setButton(R.string.to_set)
                    .setOnConfirmListener(new CustomAlertDialog.OnConfirmListener() {
                        @Override
                        public void onCancel() {
                            finish();
                        }

                        @Override
                        public void onConfirm() {
                            // Opens this app's details page; if no activity handles that, it falls
                            // back to the general application settings list.
                            try {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }
                    });
            alertDialog.show();
            // The dialog window may interact with the input method, and its background is replaced
            // with a transparent ColorDrawable so only the dialog layout shows.
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        } else {
            if (permissionList.size() > 0) {
                // The ask is recorded before prompting, which lets a later pass tell a permission
                // refused for good apart from one never asked.
                asked.edit().putBoolean("asked_" + permissionList.get(0), true).apply();
                // Only one permission per request; the result handler moves on to the next one.
                ActivityCompat.requestPermissions(this, new String[]{permissionList.get(0)},
                        REQUEST_CODE_REQUEST_PERMISSION);
            } else {
                // Nothing left to ask for, so navigation goes ahead.
                goToNextScreen();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setWindowStatusBarColor(this, android.R.color.transparent, android.R.color.transparent);
        setContentView(R.layout.activity_splash);
        splashAdPath = getExternalCacheDir().getAbsolutePath() + File.separator + "splash_ad.png";
        SharedPreferences sharedPreferences = getSharedPreferences("default_set", MODE_PRIVATE);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        splashImage = ((ImageView) findViewById(R.id.image_splash_or_ad));
        findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the pending timer and runs the same Runnable at once, so navigation
                // starts only once and still waits while an update is needed.
                handler.removeCallbacks(navigateRunnable);
                handler.post(navigateRunnable);
            }
        });

        handler = new Handler();
        isFirstLaunch = sharedPreferences.getBoolean("isFirst", true);
        navigateRunnable = new Runnable() {
            @Override
            public void run() {
                if (!needUpdate) {
                    proceedIfPermitted();
                }
            }
        };
        // Fallback: if nothing else moves the splash on within 3000 ms, the timer runs the
        // permission check.
        handler.postDelayed(navigateRunnable, 3000);

        // List order is request order: read storage is asked before write storage.
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        BusinessUtils.updatePublicHost(this);
        Utils.checkUpdate(this, new Utils.CheckUpdateCallback() {
            @Override
            public void onFinish(int result) {
                switch (result) {
                    // An exit closes the splash; continuing goes on to the permission check; other
                    // results leave it to the timer.
                    case Utils.VERSION_CHECK_EXIT:
                        SplashActivity.this.finish();
                        break;
                    case Utils.VERSION_CHECK_CONTINUE:
                        // The timer must not run the check a second time.
                        handler.removeCallbacks(navigateRunnable);
                        proceedIfPermitted();
                        break;
                }
            }

            @Override
            public void onNeedUpdate(boolean needUpdate) {
                // Stored on the activity so the timer Runnable and the skip button can see it.
                SplashActivity.this.needUpdate = needUpdate;
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Stops a pending timer from navigating after the activity is destroyed.
            handler.removeCallbacks(navigateRunnable);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_REQUEST_PERMISSION:
                // An interrupted request delivers empty arrays: it is cancelled, and the check
                // runs again on resume.
                if (permissions.length == 0) {
                    break;
                }
                // The asked permission is removed whatever the outcome, so it is never requested
                // twice.
                permissionList.remove(permissions[0]);
                // A grant moves on to the next permission, or navigates if none remain.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestMissingPermissions();
                } else {
                    // Refusing a storage permission closes the splash; any other refusal moves on
                    // to the next permission.
                    switch (permissions[0]) {
                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                            }
                            finish();
                            break;
                        default:
                            requestMissingPermissions();
                            break;
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on each resume, including the return from a permission prompt or the settings
        // page.
        Utils.hideBottomUIMenu(this);
        // Before the first check the timer drives navigation; afterwards each resume re-runs the
        // check, until the splash has moved on.
        if (permissionCheckPending && !isFinishing()) {
            proceedIfPermitted();
        }
    }

    /**
     * Jumps within 1 ms to half the image's layout width (1440 gives scrollX 720), then
     * scrollToTop eases back to the origin.
     */
    public void scrollToCenter() {
        int width = splashImage.getLayoutParams().width;
        int centerX = width / 2;

        ObjectAnimator anim1 = ObjectAnimator.ofInt(scrollView, "scrollX", centerX);
        ObjectAnimator anim2 = ObjectAnimator.ofInt(scrollView, "scrollY", 0);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(1L);
        animatorSet.playTogether(anim1, anim2);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                scrollToTop();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    /**
     * Animates the scroll view back to 0,0 over one second.
     */
    public void scrollToTop() {
        ObjectAnimator anim1 = ObjectAnimator.ofInt(scrollView, "scrollX", 0);
        ObjectAnimator anim2 = ObjectAnimator.ofInt(scrollView, "scrollY", 0);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(1000);
        animatorSet.playTogether(anim1, anim2);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }
}
