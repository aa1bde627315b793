/*
 * Shows and edits the signed-in owner's profile: nickname, sex, masked mobile number, area and
 * avatar. The dialogs change only the OwnerInfo object cached by AuthorityState, and the save
 * button sends that object to the server through saveOwnerInfo. When an authorized user opens the
 * screen, refreshView fills the views from the cached owner and from locally stored area records,
 * then calls getRootArea, which chains into getChildArea to resolve the owner's area name and load
 * the choices for the area picker. A new avatar moves through camera (10010) or album (10011),
 * then crop (10012), and is written to userHeadInfo's local path before it is shown and uploaded.
 * Opening the mobile-change page sets phoneChanged, so the next onResume reloads the owner from
 * the server.
 */
package com.elneto.caojil.citysafedefender.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.citysafedefender.constant.ServerUrls;
import com.elneto.caojil.citysafedefender.data.AreaInfo;
import com.elneto.caojil.citysafedefender.data.OperationResult;
import com.elneto.caojil.citysafedefender.data.OwnerInfo;
import com.elneto.caojil.citysafedefender.data.RelatedFileInfo;
import com.elneto.caojil.citysafedefender.data.UserHeadInfo;
import com.elneto.caojil.citysafedefender.database.UserHeadImageTable;
import com.elneto.caojil.citysafedefender.utils.BusinessUtils;
import com.elneto.caojil.citysafedefender.utils.GraphicUtils;
import com.elneto.caojil.citysafedefender.utils.LogUtils;
import com.elneto.caojil.citysafedefender.utils.Utils;
import com.elneto.caojil.citysafedefender.widget.CustomAlertDialog;
import com.elneto.caojil.citysafedefender.widget.InputDialog;
import com.elneto.caojil.tools.HttpRequestParam;
import com.elneto.caojil.tools.HttpUtils;
import com.elneto.caojil.tools.ImageUtils;
import com.elneto.caojil.tools.activity.WebActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class PersonalInfoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Bound in initViews. All of these must be set before refreshView or any dialog writes to
     * them.
     */
    private TextView userName;
    private TextView sex;
    private TextView phone;
    private TextView area;
    private TextView childArea;
    private ImageView headImage;

    /**
     * The avatar record for the current owner, assigned only by refreshView. takePhoto and
     * onActivityResult read its local path, so the avatar flow needs refreshView to have run with
     * a non-null owner.
     */
    private UserHeadInfo userHeadInfo;
    /**
     * This is null until getChildArea succeeds. Until then, tapping the child area label does
     * nothing.
     */
    private List<AreaInfo> childAreas;
    /**
     * Area records read back from local storage through BusinessUtils on each refreshView. They
     * let names be shown before the network replies.
     */
    private AreaInfo savedRootArea;
    private AreaInfo savedArea;
    /**
     * Root area from the latest successful getRootArea reply. Its code is the parent passed to
     * getChildArea.
     */
    private AreaInfo rootArea;

    /**
     * Set when the mobile-change page is opened and cleared by refreshView. While it is true,
     * onResume reloads the owner from the server.
     */
    private boolean phoneChanged = false;

    /**
     * Posts the owner's id, nickname, sex and area code, together with the session token, to the
     * save endpoint. Does nothing when ownerInfo is null. The values are whatever the dialogs have
     * already written into the cached owner.
     */
    private void saveOwnerInfo(OwnerInfo ownerInfo) {
        if (ownerInfo != null) {
            HttpRequestParam param = new HttpRequestParam();
            param.setParam("token", AuthorityState.getInstant(this).getToken());
            param.setParam("owner.ownerId", ownerInfo.getOwnerId());
            try {
                // The nickname is URL-encoded as UTF-8 before it is added. Every Java platform
                // supports UTF-8, so the catch should not run. If it did, the nickname parameter
                // would be left out of the request.
                param.setParam("owner.nickname", URLEncoder.encode(ownerInfo.getNickname(), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            param.setParam("owner.sex", ownerInfo.getSex());
            param.setParam("owner.areaCode", ownerInfo.getAreaCode());
            // Each branch shows its toast through runOnUiThread, so the toast is created on the
            // main thread whatever thread the callback runs on.
            HttpUtils.post(ServerUrls.getInstance(this).getSaveOwner(), param, new HttpUtils.HttpCallback() {
                @Override
                public void onError(Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PersonalInfoActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                    LogUtils.debugPrint("saveOwnerInfo======onError=====" + e.getMessage());
                }

                @Override
                public void onFail(int errCode, String errMsg) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Code and message are joined with no separator. For example, code 500
                            // and message "busy" give the toast "500busy".
                            Toast.makeText(PersonalInfoActivity.this, errCode + errMsg, Toast.LENGTH_SHORT).show();
                        }
                    });
                    LogUtils.debugPrint("saveOwnerInfo======onFail====errCode=" + errCode + " errMsg " + errMsg);
                }

                @Override
                public void onSuccess(String result) {
                    final OperationResult operationResult = JSON.parseObject(result, OperationResult.class);

                    // Only the OK and FAIL statuses show a toast. Any other status leaves the user
                    // with no feedback.
                    switch (operationResult.getOpStatus()) {
                        case OperationResult.OPERATION_STATUS_OK:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(PersonalInfoActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                        case OperationResult.OPERATION_STATUS_FAIL:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // operationResult is final so this runnable can capture it and
                                    // show the server's own description of the failure.
                                    Toast.makeText(PersonalInfoActivity.this, operationResult.getMsgDesc(), Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                    }
                }
            });
        }
    }

    /**
     * Asks the server to drop the relation for one file id. A success reply is ignored, and errors
     * and failures are only logged.
     */
    private void removeRelateHead(RelatedFileInfo relatedFileInfo) {
        HttpRequestParam param = new HttpRequestParam();
        param.setParam("token", AuthorityState.getInstant(this).getToken());
        param.setParam("fileId", relatedFileInfo.getId());
        HttpUtils.post(ServerUrls.getInstance(this).getRemoveRelation(), param, new HttpUtils.HttpCallback() {
            @Override
            public void onError(Exception e) {
                LogUtils.debugPrint("removeRelateHead======onError=====" + e.getMessage());
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                LogUtils.debugPrint("removeRelateHead======onFail====errCode=" + errCode + " errMsg " + errMsg);
            }

            @Override
            public void onSuccess(String result) {
            }
        });
    }

    /**
     * Loads the areas under the given parent code. On success it keeps the list in childAreas for
     * showChildAreaDialog. If one entry's code equals the owner's area code, that entry is stored
     * locally and its name replaces the raw code shown in childArea.
     */
    private void getChildArea(String rootAreaCode) {
        LogUtils.debugPrint("getChildArea=========rootAreaCode==" + rootAreaCode);
        HttpRequestParam param = new HttpRequestParam();
        param.setParam("token", AuthorityState.getInstant(this).getToken());
        param.setParam("parent", rootAreaCode);
        HttpUtils.post(ServerUrls.getInstance(this).getChildArea(), param, new HttpUtils.HttpCallback() {

            @Override
            public void onError(Exception e) {
                LogUtils.debugPrint("getChildArea======onError=====" + e.getMessage());
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                LogUtils.debugPrint("getChildArea======onFail====errCode=" + errCode + " errMsg " + errMsg);
            }

            @Override
            public void onSuccess(String result) {
                OperationResult operationResult = JSON.parseObject(result, OperationResult.class);
                switch (operationResult.getOpStatus()) {
                    case OperationResult.OPERATION_STATUS_OK:
                        // The field is replaced even when the parsed list is empty. In that case
                        // showChildAreaDialog still treats the list as not loaded.
                        childAreas = JSON.parseArray(operationResult.getData(), AreaInfo.class);
                        if (childAreas != null && childAreas.size() > 0) {
                            OwnerInfo owner = AuthorityState.getInstant(PersonalInfoActivity.this).getOwnerInfo();
                            for (final AreaInfo area : childAreas) {
                                // Only the first entry whose code matches is used. The loop stops
                                // there.
                                if (area.getAreaCode().equals(owner.getAreaCode())) {
                                    //保存
                                    BusinessUtils.saveAreaInfo(PersonalInfoActivity.this, area);
                                    //显示
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            childArea.setText(area.getAreaName());
                                        }
                                    });
                                    break;
                                }
                            }
                        }
                        break;
                    // A FAIL reply leaves childAreas and the label as they were.
                    case OperationResult.OPERATION_STATUS_FAIL:

                        break;
                }
            }
        });
    }

    /**
     * Wires the edit rows, the save button and both area labels to onClick, and caches the views.
     * The back button is wired separately in onCreate.
     */
    private void initViews() {
        findViewById(R.id.layout_modify_head).setOnClickListener(this);
        findViewById(R.id.layout_modify_name).setOnClickListener(this);
        findViewById(R.id.layout_modify_sex).setOnClickListener(this);
        findViewById(R.id.layout_modify_phone).setOnClickListener(this);
        findViewById(R.id.save_onwer).setOnClickListener(this);

        headImage = (ImageView) findViewById(R.id.img_head);
        userName = (TextView) findViewById(R.id.user_name);
        sex = (TextView) findViewById(R.id.sex);
        phone = (TextView) findViewById(R.id.phone);
        area = (TextView) findViewById(R.id.area);
        childArea = (TextView) findViewById(R.id.child_area);
        area.setOnClickListener(this);
        childArea.setOnClickListener(this);
    }

    /**
     * Fills every view from the cached owner, then starts getRootArea. getRootArea runs even when
     * there is no cached owner, and its reply then overwrites the area labels.
     */
    private void refreshView() {
        savedRootArea = BusinessUtils.getRootAreaInfo(this);
        savedArea = BusinessUtils.getAreaInfo(this);

        // Folder for the default avatar file on external storage, used only when no stored avatar
        // record exists.
        String picDir = Environment.getExternalStorageDirectory() + File.separator + "CitySafeDefender";

        OwnerInfo owner = AuthorityState.getInstant(this).getOwnerInfo();
        if (owner != null) {
            // Clears the flag set by the mobile-change row, so a later onResume does not reload
            // again.
            phoneChanged = false;
            // Values other than the two constants leave the sex label with its previous text.
            switch (owner.getSex()) {
                case OwnerInfo.SEX_FEMALE:
                    sex.setText(R.string.female);
                    break;
                case OwnerInfo.SEX_MALE:
                    sex.setText(R.string.male);
                    break;
            }
            userName.setText(owner.getNickname());
            String temp = owner.getMobile();
            // Masks every character from index 3 up to, but not including, the last four. For
            // example, the 11-character "13812345678" becomes "138****5678". Numbers of 7
            // characters or fewer are shown unmasked.
            StringBuilder s = new StringBuilder(temp);
            for (int i = 3; i < s.length() - 4; i++) {
                s.setCharAt(i, '*');
            }
            temp = s.toString();
            phone.setText(temp);

            // The root label shows the stored root name only when its code equals the owner's area
            // code. Otherwise it shows the raw code until getRootArea's reply replaces it.
            if (savedRootArea != null && savedRootArea.getAreaCode().equals(owner.getAreaCode())) {
                area.setText(savedRootArea.getAreaName());
            } else {
                area.setText(owner.getAreaCode());
            }
            // Same rule for the child label. The stored name is used only when its code is the
            // owner's, and getChildArea may later replace it.
            if (savedArea != null && savedArea.getAreaCode().equals(owner.getAreaCode())) {
                childArea.setText(savedArea.getAreaName());
            } else {
                childArea.setText(owner.getAreaCode());
            }

            // Looks up a stored avatar record for this owner. If none exists, a new record
            // pointing at <picDir>/<ownerId>.png is built in memory only and is not saved here.
            userHeadInfo = UserHeadImageTable.getHeadImage(owner.getOwnerId());
            if (userHeadInfo == null) {
                userHeadInfo = new UserHeadInfo();
                userHeadInfo.setOnwerId(owner.getOwnerId());
                userHeadInfo.setLocalPath(picDir + File.separator + owner.getOwnerId() + ".png");
            }
            if (new File(userHeadInfo.getLocalPath()).exists()) {
                // Decoded with 800 by 800 passed as the target size. If decoding fails, the
                // bundled avatar is used instead.
                Bitmap bitmap = GraphicUtils.decodeSampledBitmapFromFile(userHeadInfo.getLocalPath(), 800, 800);
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.avatar);
                }
                if (bitmap != null) {
                    Bitmap roundBitmap = ImageUtils.toRoundBitmap(bitmap, 6);
                    headImage.setImageBitmap(roundBitmap);
                }
            } else {
                // No avatar file on disk, so the bundled avatar is shown.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.avatar);
                if (bitmap != null) {
                    Bitmap roundBitmap = ImageUtils.toRoundBitmap(bitmap, 6);
                    headImage.setImageBitmap(roundBitmap);
                }
            }
        }
        getRootArea();
    }

    /**
     * Starts the camera so it writes the full image straight into userHeadInfo's local path. The
     * reply comes back to onActivityResult as request 10010.
     */
    private void takePhoto() {
        Intent cameraIntent = new Intent();
        cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

        File file = new File(userHeadInfo.getLocalPath());
        File dir = file.getParentFile();
        // Creates the avatar folder first, so the camera app has a place to write the file.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, "com.elneto.caojil.citysafedefender.fileprovider", new File(userHeadInfo.getLocalPath()));
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(new File(userHeadInfo.getLocalPath()));
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(cameraIntent, 10010);
    }

    /**
     * Opens a text dialog prefilled with the current label and limited to 8 characters. On
     * completion it changes both the label and the cached owner's nickname. Nothing is sent until
     * the save button is pressed.
     */
    private void showModifyNameDialog() {
        //修改名称
        String name = userName.getText().toString();
        InputDialog dialog = new InputDialog(this)
                .setTitle(getString(R.string.modify_name))
                .setHint(getResources().getString(R.string.input_name_please))
                .setValue(TextUtils.isEmpty(name) ? "" : name)
                .setMaxLength(8)
                .setOnTextInputListener(new InputDialog.OnTextInputListener() {
                    @Override
                    public void onComplete(String text) {
                        userName.setText(text);
                        OwnerInfo ownerInfo = AuthorityState.getInstant(PersonalInfoActivity.this).getOwnerInfo();
                        if (ownerInfo != null) {
                            ownerInfo.setNickname(text);
                        }
                    }
                });
        dialog.show();
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the dialog's window work with the input method, so
        // the soft keyboard can open for the text field.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // A ColorDrawable with no color is transparent, so only the dialog layout's own background
        // shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
    }

    /**
     * Two check boxes show the cached sex, and neither is checked for any other value. Tapping one
     * writes that sex into the cached owner, updates the label and closes the dialog. As with the
     * name, it is saved only by the save button.
     */
    private void showSexDialog() {
        final OwnerInfo ownerInfo = AuthorityState.getInstant(this).getOwnerInfo();
        if (ownerInfo != null) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_choose_sex, null);
            final CheckBox femaleBox = (CheckBox) contentView.findViewById(R.id.sex_female);
            final CheckBox maleBox = (CheckBox) contentView.findViewById(R.id.sex_male);
            femaleBox.setChecked(ownerInfo.getSex() == OwnerInfo.SEX_FEMALE);
            maleBox.setChecked(ownerInfo.getSex() == OwnerInfo.SEX_MALE);
            femaleBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ownerInfo.setSex(OwnerInfo.SEX_FEMALE);
                    sex.setText(R.string.female);
                    dialog.dismiss();
                }
            });
            maleBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ownerInfo.setSex(OwnerInfo.SEX_MALE);
                    sex.setText(R.string.male);
                    dialog.dismiss();
                }
            });
            View closeDialogView = contentView.findViewById(R.id.close_dialog);
            closeDialogView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            // The custom layout is set after show(), which replaces the alert dialog's default
            // content. The window flags and background are then adjusted the same way as in the
            // name dialog.
            dialog.show();
            dialog.setContentView(contentView);
            Window window = dialog.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        }
    }

    /**
     * Lists the child areas loaded by getChildArea. Before they load, or if the list is empty, a
     * tap does nothing. Names are added in list order, so the dialog's which index maps straight
     * back into childAreas.
     */
    private void showChildAreaDialog() {
        //选择区域
        if (childAreas != null && childAreas.size() > 0) {
            String[] areaNames = new String[childAreas.size()];
            for (int i = 0; i < childAreas.size(); i++) {
                areaNames[i] = childAreas.get(i).getAreaName();
            }
            new AlertDialog.Builder(this).setItems(areaNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OwnerInfo ownerInfo = AuthorityState.getInstant(PersonalInfoActivity.this).getOwnerInfo();
                    childArea.setText(childAreas.get(which).getAreaName());
                    if (ownerInfo != null) {
                        // Only the cached owner's area code changes here. The server learns of it
                        // through saveOwnerInfo.
                        ownerInfo.setAreaCode(childAreas.get(which).getAreaCode());
                    }
                }
            }).show();
        }
    }

    /**
     * Lists the files the server links to this owner under the ownerPhoto module code. It then
     * sends one removeRelateHead request per file. The list request and the upload that follows it
     * in onActivityResult are started without waiting for each other.
     */
    private void removeHeadImageRelations() {
        HttpRequestParam param = new HttpRequestParam();
        param.setParam("token", AuthorityState.getInstant(this).getToken());
        param.setParam("relationId", AuthorityState.getInstant(this).getOwnerInfo().getOwnerId());
        param.setParam("moduleCode", "ownerPhoto");
        HttpUtils.post(ServerUrls.getInstance(this).getListFile(), param, new HttpUtils.HttpCallback() {

            @Override
            public void onError(Exception e) {
                LogUtils.debugPrint("removeHeadImageRelations======onError=====" + e.getMessage());
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                LogUtils.debugPrint("removeHeadImageRelations======onFail====errCode=" + errCode + " errMsg " + errMsg);
            }

            @Override
            public void onSuccess(String result) {
                OperationResult operationResult = JSON.parseObject(result, OperationResult.class);
                List<RelatedFileInfo> headList = JSON.parseArray(operationResult.getData(), RelatedFileInfo.class);
                for (RelatedFileInfo relatedFileInfo : headList) {
                    removeRelateHead(relatedFileInfo);
                }
            }
        });
    }

    /**
     * Fetches the root area, stores it through BusinessUtils and shows its name. Its code is then
     * used to start getChildArea. The area picker only gets choices when this request succeeds.
     */
    private void getRootArea() {
        LogUtils.debugPrint("getRootArea===========");
        HttpRequestParam param = new HttpRequestParam();
        param.setParam("token", AuthorityState.getInstant(this).getToken());
        HttpUtils.post(ServerUrls.getInstance(this).getRootArea(), param, new HttpUtils.HttpCallback() {

            @Override
            public void onError(Exception e) {
                LogUtils.debugPrint("getRootArea======onError=====" + e.getMessage());
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                LogUtils.debugPrint("getRootArea======onFail====errCode=" + errCode + " errMsg " + errMsg);
            }

            @Override
            public void onSuccess(String result) {
                OperationResult operationResult = JSON.parseObject(result, OperationResult.class);

                switch (operationResult.getOpStatus()) {
                    case OperationResult.OPERATION_STATUS_OK:
                        rootArea = JSON.parseObject(operationResult.getData(), AreaInfo.class);
                        BusinessUtils.saveRootAreaInfo(PersonalInfoActivity.this, rootArea);
                        //更新页面
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the field when the runnable runs, not at the time it was
                                // posted.
                                area.setText(rootArea.getAreaName());
                            }
                        });
                        getChildArea(rootArea.getAreaCode());
                        break;
                    case OperationResult.OPERATION_STATUS_FAIL:

                        break;
                }

            }
        });
    }

    /**
     * Reloads the owner after the mobile-change page. The reply's data must hold an "owner"
     * object, and an owner with no id is ignored. If a cached owner exists and its account differs
     * from the returned one, the user is logged out. Otherwise, including when nothing is cached,
     * the returned owner replaces the cache and refreshView redraws the screen and clears
     * phoneChanged.
     */
    private void getOwnerInfo() {
        HttpRequestParam param = new HttpRequestParam();
        param.setParam("token", AuthorityState.getInstant(this).getToken());
        HttpUtils.post(ServerUrls.getInstance(this).getOwnerInfo(), param, new HttpUtils.HttpCallback() {
            @Override
            public void onError(Exception e) {
                LogUtils.debugPrint("getOwnerInfo  onError===== " + e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                LogUtils.debugPrint("getOwnerInfo  errCode===== " + errCode + "  errMsg " + errMsg);
            }

            @Override
            public void onSuccess(String result) {
                OperationResult operationResult = JSON.parseObject(result, OperationResult.class);
                JSONObject accountInfo = JSON.parseObject(operationResult.getData());
                final OwnerInfo owner = JSON.parseObject(accountInfo.getString("owner"), OwnerInfo.class);
                if (owner != null && !TextUtils.isEmpty(owner.getOwnerId())) {
                    OwnerInfo savedOwner = AuthorityState.getInstant(PersonalInfoActivity.this).getOwnerInfo();
                    if (savedOwner != null && !owner.getAccount().equals(savedOwner.getAccount())) {
                        BusinessUtils.logOut(PersonalInfoActivity.this);
                    } else {
                        AuthorityState.getInstant(PersonalInfoActivity.this).setOwnerInfo(owner);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshView();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Handles the three avatar steps: camera 10010 to crop, album 10011 to crop, and crop 10012 to
     * display and upload. A result other than RESULT_OK ends the flow at that step with no change.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 10010:
                LogUtils.debugPrint("onActivityResult=====REQUEST_CODE_CALL_CAMERA===resultCode===" + resultCode);
                if (resultCode == RESULT_OK) {
                    Uri uri;
                    // Rebuilds the same URI that takePhoto handed to the camera, so the crop step
                    // reads the file that was just written.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(this, "com.elneto.caojil.citysafedefender.fileprovider", new File(userHeadInfo.getLocalPath()));
                    } else {
                        uri = Uri.fromFile(new File(userHeadInfo.getLocalPath()));
                    }
                    // Crops into the same local path, with 800 and 800 passed as the output size.
                    // The result arrives as request 10012.
                    ImageUtils.startPhotoZoom(this, uri, userHeadInfo.getLocalPath(), 800, 800, 10012);
                    LogUtils.debugPrint("onActivityResult=====REQUEST_CODE_CALL_CAMERA===startPhotoZoom===");
                }
                break;
            case 10011:
                LogUtils.debugPrint("onActivityResult=====REQUEST_CODE_CALL_ALBUM===resultCode===" + resultCode);
                if (resultCode == RESULT_OK) {
                    LogUtils.debugPrint("onActivityResult=====REQUEST_CODE_CALL_ALBUM===data.getData()===" + data.getData());
                    // The album returns the chosen image's URI in the result intent. The crop
                    // reads that URI and writes into the avatar path.
                    ImageUtils.startPhotoZoom(this, data.getData(), userHeadInfo.getLocalPath(), 800, 800, 10012);
                    LogUtils.debugPrint("onActivityResult=====REQUEST_CODE_CALL_ALBUM===startPhotoZoom===");
                }
                break;
            case 10012:
                LogUtils.debugPrint("onActivityResult=====REQUEST_CODE_CALL_CUT_PICTURE===resultCode===" + resultCode);
                if (resultCode == RESULT_OK) {
                    // Continues only if the crop actually produced the file at the avatar path.
                    if (new File(userHeadInfo.getLocalPath()).exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(userHeadInfo.getLocalPath());
                        Bitmap roundBitmap = ImageUtils.toRoundBitmap(bitmap);
                        headImage.setImageBitmap(roundBitmap);
                        // Marks the record as uploading with the current time before it is handed
                        // to BusinessUtils.uploadImageFile. Existing relations are asked to be
                        // removed first.
                        userHeadInfo.setSyncState(UserHeadInfo.STATE_UPLOADING);
                        userHeadInfo.setSyncTime(System.currentTimeMillis());
                        removeHeadImageRelations();
                        BusinessUtils.uploadImageFile(this, userHeadInfo);
                    }
                }
                break;
        }
    }

    /**
     * Dispatches taps. Every edit action, including the child area picker, requires an authorized
     * session. The save button and back button do not.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_onwer:
                saveOwnerInfo(AuthorityState.getInstant(this).getOwnerInfo());
                break;
            case R.id.child_area:
                if (AuthorityState.getInstant(this).authorized()) {
                    showChildAreaDialog();
                }
                break;
            // The image_source array's first entry (index 0) opens the camera and the second
            // (index 1) opens the album.
            case R.id.layout_modify_head://修改头像
                if (AuthorityState.getInstant(this).authorized()) {
                    new AlertDialog.Builder(this).setItems(R.array.image_source, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    int hasCameraPermission = ContextCompat.checkSelfPermission(PersonalInfoActivity.this, Manifest.permission.CAMERA);
                                    if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
                                        takePhoto();
                                    } else {
                                        // shouldShowRequestPermissionRationale returns false both
                                        // before the first request and after the user has chosen
                                        // not to be asked again. In both cases this branch shows
                                        // the go-to-settings dialog instead of the system prompt.
                                        if (!ActivityCompat.shouldShowRequestPermissionRationale(PersonalInfoActivity.this, Manifest.permission.CAMERA)) {
                                            String message = getString(R.string.no_camera_permission_note) + "," + getString(R.string.where_to_set_permission);
                                            CustomAlertDialog customAlertDialog = new CustomAlertDialog(PersonalInfoActivity.this).setTitle("").setMessage(message).setButton(R.string.to_set)
                                                    .setOnConfirmListener(new CustomAlertDialog.OnConfirmListener() {
                                                        @Override
                                                        public void onConfirm() {
                                                            // Opens this app's details page in system settings.
                                                            // If no activity handles that, it falls back to the
                                                            // general application settings list. Either way this
                                                            // activity finishes, as it also does on cancel.
                                                            try {
                                                                Intent settingsIntent = new Intent();
                                                                settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                                                                startActivityForResult(settingsIntent, 0);
                                                                finish();
                                                            } catch (ActivityNotFoundException e) {
                                                                e.printStackTrace();
                                                                Intent settingsIntent = new Intent();
                                                                settingsIntent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
                                                                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                startActivityForResult(settingsIntent, 0);
                                                                finish();
                                                            }
                                                        }

                                                        @Override
                                                        public void onCancel() {
                                                            finish();
                                                        }
                                                    });
                                            customAlertDialog.show();
                                            Window window = customAlertDialog.getWindow();
                                            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                                            window.setBackgroundDrawable(new ColorDrawable());
                                        } else {
                                            // The reply arrives in onRequestPermissionsResult
                                            // under request code 10013.
                                            ActivityCompat.requestPermissions(PersonalInfoActivity.this, new String[]{Manifest.permission.CAMERA}, 10013);
                                        }
                                    }
                                    break;
                                case 1:
                                    // The album result returns under 10011 and goes on to the crop
                                    // step.
                                    ImageUtils.CallAlbums(PersonalInfoActivity.this, 10011);
                                    break;
                            }
                        }
                    }).show();
                }
                break;
            case R.id.layout_modify_name://修改名称
                if (AuthorityState.getInstant(this).authorized()) {
                    showModifyNameDialog();
                }
                break;
            case R.id.layout_modify_sex://修改性别
                if (AuthorityState.getInstant(this).authorized()) {
                    showSexDialog();
                }
                break;
            case R.id.layout_modify_phone://修改手机
                if (AuthorityState.getInstant(this).authorized()) {
                    WebActivity.openPage(this, ServerUrls.getInstance(this).getAlterMobile());
                    // Set at the time the page is opened, so returning to this screen through
                    // onResume triggers getOwnerInfo.
                    phoneChanged = true;
                }
                break;
            case R.id.back://返回
                finish();
                break;
        }
    }

    /**
     * Order matters: the content view must exist before initViews looks up views, and initViews
     * must run before refreshView writes to them. An unauthorized user sees the layout defaults
     * and no request is made.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setWindowStatusBarColor(this, R.color.navigation_bar_background, R.color.navigation_bar_background);
        setContentView(R.layout.activity_personal_info2);
        findViewById(R.id.back).setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.modify_info);

        initViews();

        if (AuthorityState.getInstant(this).authorized()) {
            refreshView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Handles only the camera request 10013. takePhoto runs only when the first result is a grant,
     * and a denial leaves the screen unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10013:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                }
                break;
        }
    }

    /**
     * Also runs right after onCreate, when phoneChanged is still false, so no reload happens then.
     * If getOwnerInfo fails, refreshView does not run and the flag stays set, so the next resume
     * tries again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AuthorityState.getInstant(this).authorized() && phoneChanged) {
            getOwnerInfo();
        }
    }

}
