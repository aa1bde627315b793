/*
 * Static helpers shared across the app: area selections stored as JSON in the private "config"
 * preferences, an installed-version marker in "versionInfo", password and phone checks, logout,
 * plain file read and write, and server calls. isNewVersion and resetNewVersion share the stored
 * versionCode. A profile photo goes through uploadImageFile, which posts the file and takes the
 * first returned id, then relateImage, which links that id to the owner and persists the sync
 * state in UserHeadImageTable. Network callbacks show toasts only when the given context is an
 * Activity.
 */
package com.elneto.caojil.citysafedefender.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.activity.LoginActivity;
import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.citysafedefender.constant.ServerUrls;
import com.elneto.caojil.citysafedefender.data.AreaInfo;
import com.elneto.caojil.citysafedefender.data.OperationResult;
import com.elneto.caojil.citysafedefender.data.PublicHost;
import com.elneto.caojil.citysafedefender.data.UserHeadInfo;
import com.elneto.caojil.citysafedefender.database.UserHeadImageTable;
import com.elneto.caojil.tools.HttpRequestParam;
import com.elneto.caojil.tools.HttpUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 公共方法
 */
public class BusinessUtils {

    /**
     * 返回当前绑定的小区信息
     * @param context
     * @return
     */
    public static AreaInfo getAreaInfo(Context context) {
        AreaInfo areaInfo = null;
        // Reads the JSON that saveAreaInfo stores under "areainfo". The result is null when
        // nothing was saved or the saved string is empty, so callers must handle a missing area.
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        String strdata = sp.getString("areainfo", null);
        if (!TextUtils.isEmpty(strdata)) {
            areaInfo = JSON.parseObject(strdata, AreaInfo.class);
        }
        return areaInfo;
    }

    /**
     * Same as getAreaInfo but for the "rootareainfo" key written by saveRootAreaInfo. Returns null
     * when none has been saved.
     */
    public static AreaInfo getRootAreaInfo(Context context) {
        AreaInfo areaInfo = null;
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        String strdata = sp.getString("rootareainfo", null);
        if (!TextUtils.isEmpty(strdata)) {
            areaInfo = JSON.parseObject(strdata, AreaInfo.class);
        }
        return areaInfo;
    }

    /**
     * 判断apk的版本是否比以前安装的新
     * @param context
     * @return
     */
    public static boolean isNewVersion(Context context) {
        boolean result = false;
        SharedPreferences sp = context.getSharedPreferences("versionInfo", Context.MODE_PRIVATE);
        // A missing entry reads as -1, so a first install counts as new whenever the local version
        // code is 0 or more. For example, stored 5 and local 6 gives true, while equal codes give
        // false.
        int code = sp.getInt("versionCode", -1);
        if (code < Utils.getLocalVersionCode(context)) {
            result = true;
        }
        return result;
    }

    /**
     * 判断输入的密码是否合法
     * 密码长度在8到16之间，且不包含特殊符号
     * @param pwd
     * @return
     */
    public static boolean isPasswordValid(String pwd) {
        boolean result = false;
        if (!TextUtils.isEmpty(pwd)) {
            // The result is true exactly when the length is 8 to 16 and the symbol class below
            // finds no match. For example, "abcdefgh" gives true, "abc@defg" gives false and any
            // 7-character input gives false.
            if (pwd.length() >=8 && pwd.length()<=16) {
                int patternNum = 0;
                Pattern p = Pattern.compile("[0-9]");
                Matcher m = p.matcher(pwd);
                if (m.find()) {
                    patternNum++;
                }
                Pattern p2 = Pattern.compile("[A-z]");
                Matcher m2 = p2.matcher(pwd);
                if (m2.find()) {
                    patternNum++;
                }
                // The class lists both ASCII punctuation and full-width Chinese punctuation, so
                // either kind of symbol rejects the password.
                Pattern p3 = Pattern.compile("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]");
                Matcher m3 = p3.matcher(pwd);
                if (m3.find()) {
                    patternNum++;
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * 判断输入的电话号码是否符合要求
     * （ 11 位，首位 为 1 ）
     * @param phone
     * @return
     */
    public static boolean isPhoneNumberValid(String phone) {
        boolean result = false;
        // Input must be 11 characters starting with 13, 14, 15, 17 or 18, followed by digits only.
        // For example, "13812345678" passes while "16012345678" and "12345678901" fail.
        if (!TextUtils.isEmpty(phone)&&phone.length() == 11) {
            Pattern p = Pattern.compile("^((13[0-9])|(14[0-9])|(15[0-9])|(17[0-9])|(18[0-9]))\\d{8}$");
            Matcher m = p.matcher(phone);
            result = m.matches();
        }
        return result;
    }

    /**
     * 注销当前用户登录，进入登录界面
     * @param context
     */
    public static void logOut(Context context) {
        // The alias is unset with the account read from the current login state before logout()
        // runs, so it is removed for the user who is leaving.
        MiPushClient.unsetAlias(context, AuthorityState.getInstant(context).getAccount(), null);
        AuthorityState.getInstant(context).logout();
        Intent intent = new Intent();
        intent.setClass(context, LoginActivity.class);
        // NEW_TASK lets a non-Activity context start the activity. CLEAR_TASK removes the
        // activities already in that task, so Back cannot return to the logged-out user's screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static String readFileAsString(String filePath) {
        // The result stays null for an empty path, a missing file or a read error. Callers cannot
        // tell these cases apart from the return value.
        String result = null;
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                try {
                    BufferedReader reader = new BufferedReader(new FileReader(file));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine drops line terminators and nothing is inserted between lines, so a
                    // file holding "a", a newline and "b" comes back as "ab".
                    while ( (line = reader.readLine())!= null) {
                        sb.append(line);
                    }
                    reader.close();
                    result = sb.toString();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 关联上传的图片到用户信息
     * @param context
     * @param uhi
     */
    public static void relateImage(final Context context, final UserHeadInfo uhi) {
        HttpRequestParam param = new HttpRequestParam();
        // Sends the current token, the owner id as relationId and the uploaded file id, so the
        // server links that file to the owner.
        param.setParam( "token", AuthorityState.getInstant(context).getToken());
        param.setParam("relationId", AuthorityState.getInstant(context).getOwnerInfo().getOwnerId());
        param.setParam("fileIds", uhi.getFileId());
        HttpUtils.post(ServerUrls.getInstance(context).getRelateFile(), param, new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String content) {
                OperationResult result = JSON.parseObject(content, OperationResult.class);
                // Only the OK and FAIL statuses are handled. Any other status leaves uhi and the
                // table untouched and shows nothing.
                switch (result.getOpStatus()) {
                    case OperationResult.OPERATION_STATUS_OK:
                        // The data field is read as a list of file ids. The first id replaces
                        // uhi's file id, then the record is marked uploaded with the current time
                        // and persisted through UserHeadImageTable.updateSyncState. A null or
                        // empty list stores nothing and shows no toast.
                        List<String> fids = JSON.parseArray(result.getData(),String.class);
                        if (fids != null && fids.size() > 0) {
                            uhi.setSyncState(UserHeadInfo.STATE_UPLOADED); //同步完成
                            uhi.setFileId(fids.get(0));
                            uhi.setSyncTime(System.currentTimeMillis());
                            UserHeadImageTable.updateSyncState(uhi);
                            //成功提示
                            if (context instanceof Activity) {
                                ((Activity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, R.string.upload_success, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                        break;
                    case OperationResult.OPERATION_STATUS_FAIL:
                        // Toasts appear only when context is an Activity; a non-Activity context
                        // gets no feedback. runOnUiThread keeps the toast on the main thread
                        // whatever thread this callback runs on.
                        if (context instanceof Activity) {
                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.upload_fail, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        break;
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtils.debugPrint("relateImage======onError====="+e.getMessage());
                //提示发生错误
                if (context instanceof Activity) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onFail(final int errCode, final String errMsg) {
                LogUtils.debugPrint("relateImage======onFail====errCode="+errCode+" errMsg "+errMsg);
                //提示失败信息
                if (context instanceof Activity) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The text is errMsg with the numeric code appended directly. For
                            // example, "timeout" and 500 show as "timeout500".
                            Toast.makeText(context, errMsg+errCode, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 更新已安装的版本号为当前安装版本
     * @param context
     */
    public static void resetNewVersion(Context context) {
        SharedPreferences sp = context.getSharedPreferences("versionInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Records the running version code, so isNewVersion returns false until a build with a
        // higher code is installed.
        editor.putInt("versionCode", Utils.getLocalVersionCode(context));
        editor.apply();
    }

    /**
     * 保存当前选择的小区
     * @param context
     * @param areaInfo
     */
    public static void saveAreaInfo(Context context, AreaInfo areaInfo) {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("areainfo", JSON.toJSONString(areaInfo));
        // commit writes to disk before returning, unlike the asynchronous apply used in
        // resetNewVersion.
        editor.commit();
    }

    /**
     * Counterpart of getRootAreaInfo: stores the area as JSON under "rootareainfo" in the same
     * "config" file.
     */
    public static void saveRootAreaInfo(Context context, AreaInfo areaInfo) {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("rootareainfo", JSON.toJSONString(areaInfo));
        editor.commit();
    }

    /**
     * 保存字符串到某个文件
     * @param filePath
     * @param content
     */
    public static void saveStringToFile(String filePath, String content) {
        // A null content or empty path writes nothing. An empty string still creates or empties
        // the file, because a FileWriter opened without append replaces existing content.
        if (!TextUtils.isEmpty(filePath) && content != null) {
            BufferedWriter output = null;
            File file = new File(filePath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdir();
            }
            try {
                output = new BufferedWriter(new FileWriter(filePath));
                output.write(content);
                output.flush();
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新备用域名
     * @param context
     */
    public static void updatePublicHost(final Context context) {
        HttpRequestParam param = new HttpRequestParam();
        LogUtils.debugPrint("updatePublicHost======getUpdatePublicHost====="+ServerUrls.getInstance(context).getUpdatePublicHost());
        // Fetches the standby host with an empty parameter set, so no token is sent with this
        // request.
        HttpUtils.get(ServerUrls.getInstance(context).getUpdatePublicHost(), param, new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String content) {
                LogUtils.debugPrint("updatePublicHost======onSuccess====="+content);
                OperationResult result = JSON.parseObject(content, OperationResult.class);
                switch (result.getOpStatus()) {
                    case OperationResult.OPERATION_STATUS_OK:
                        PublicHost ph = JSON.parseObject(result.getData(), PublicHost.class);
                        // The host is saved only when the reply carries a non-empty backHost. A
                        // blank reply leaves ServerUrls unchanged by this call.
                        if (ph != null && !TextUtils.isEmpty(ph.getBackHost())) {
                            ServerUrls.getInstance(context).saveStandbyPublicHost(ph);
                        }
                        break;
                    // A FAIL status is ignored silently, unlike onError and onFail, which show a
                    // toast when context is an Activity.
                    case OperationResult.OPERATION_STATUS_FAIL:

                        break;
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtils.debugPrint("updatePublicHost======onError====="+e.getMessage());
                //提示发生错误
                if (context instanceof Activity) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onFail(final int errCode, final String errMsg) {
                LogUtils.debugPrint("updatePublicHost======onFail====errCode="+errCode+" errMsg "+errMsg);
                //提示失败信息
                if (context instanceof Activity) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, errMsg+errCode, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 上传图片文件，成功后将其关联到用户信息
     * @param context
     * @param uhi
     */
    public static void uploadImageFile(final Context context, final UserHeadInfo uhi) {
        // Without a local path nothing happens: no request and no toast.
        if (uhi.getLocalPath() != null) {
            RequestParams params = new RequestParams(ServerUrls.getInstance(context).getUploadFile());
            // relationId and moduleCode go in the query string, while the file itself goes in the
            // multipart body.
            params.addQueryStringParameter("relationId", AuthorityState.getInstant(context).getOwnerInfo().getOwnerId());
            params.addQueryStringParameter("moduleCode", "ownerPhoto");
            params.setMultipart(true);
            params.addBodyParameter("file", new File(uhi.getLocalPath()),null);
            // 在加入token之前输出日志，避免token写入日志
            LogUtils.debugPrint("uploadHeadImage======params====="+JSON.toJSONString(params));
            params.addQueryStringParameter("token", AuthorityState.getInstant(context).getToken());

            x.http().post(params, new Callback.ProgressCallback() {
                @Override
                public void onWaiting() {

                }

                @Override
                public void onStarted() {

                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {

                }

                @Override
                public void onSuccess(Object result) {
                    // The xUtils callback delivers the body as an Object, which is cast to String
                    // before parsing.
                    onUploadResponse((String)result);
                }

                // This is the first of two requests. The id returned here is stored on uhi, and
                // relateImage then links it and records the sync state, so the table is updated
                // only after both requests succeed.
                public void onUploadResponse(String res) {
                    OperationResult or = JSON.parseObject(res, OperationResult.class);
                    List<String> fileIds = or == null ? null : JSON.parseArray(or.getData(), String.class);
                    // A refused upload, or one that names no file, is reported as a failure.
                    if (!OperationResult.OPERATION_STATUS_OK.equals(or == null ? null : or.getOpStatus()) || fileIds == null || fileIds.isEmpty()) {
                        // Wrapping the raw response in an exception reuses onError, so a refused
                        // upload gets the same upload_fail toast and stack trace as a transport
                        // error.
                        onError(new IllegalStateException(res), true);
                        return;
                    }
                    uhi.setFileId(fileIds.get(0));
                    relateImage(context, uhi);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Reached both from xUtils on a failed request and from onUploadResponse. It
                    // neither retries nor changes uhi.
                    LogUtils.debugPrint("uploadHeadImage======onError=====");
                    //提示图片上传失败信息
                    if (context instanceof Activity) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.upload_fail, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    ex.printStackTrace();
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }
    }
}
