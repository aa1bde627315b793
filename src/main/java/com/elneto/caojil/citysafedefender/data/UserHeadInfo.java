/*
 * The STATE constants give the values syncState uses to track whether the head image is cached,
 * uploading, uploaded or downloading. A new instance has syncState 0, which equals STATE_UNKNOWN,
 * and a null fileId and localPath until they are set.
 */
package com.elneto.caojil.citysafedefender.data;

/**
 * 保存用户头像信息
 *
 */

public class UserHeadInfo {

    public static final int STATE_UNKNOWN = 0; // 图片不确定
    public static final int STATE_DOWNLOADED = 1; // 图片已经下载缓存
    public static final int STATE_UPLOADED = 2; // 图片已经上传
    public static final int STATE_UPLOADING = 3; // 图片正在上传中
    public static final int STATE_DOWNLOADING = 4; // 图片正在下载

    private String fileId; // 后台方接口生成的ID
    private String localPath; // 本地保存路径
    private String ownerId;
    /**
     * Expected to hold one of the STATE constants above, but the setter accepts any int.
     */
    private int syncState;
    /**
     * A long with no unit conversion here; it starts at 0 until setSyncTime is called.
     */
    private long syncTime;

    public String getFileId() {
        return fileId;
    }

    public String getLocalPath() {
        return localPath;
    }

    /**
     * The accessors are spelled Onwer but read and write the ownerId field.
     */
    public String getOnwerId() {
        return ownerId;
    }

    public int getSyncState() {
        return syncState;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setLocalPath(String localpath) {
        localPath = localpath;
    }

    public void setOnwerId(String onwerid) {
        ownerId = onwerid;
    }

    public void setSyncState(int syncstate) {
        syncState = syncstate;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public UserHeadInfo() {

    }
}
