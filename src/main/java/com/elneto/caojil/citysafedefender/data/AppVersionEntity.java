/*
 * Holds one app-version record as a bean that fastjson fills and writes: version number, update
 * text, download URL, publish time, and string flags for app type and forced update. The public
 * constants are the string values that appType and isForce are meant to be compared with. equals
 * and hashCode read the same seven fields and leave isForce out, so two records that differ only
 * in that flag are equal and hash alike.
 */
package com.elneto.caojil.citysafedefender.data;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

public class AppVersionEntity {
    /**
     * appType and isForce are strings, so test them with equals, as in
     * IS_FORCE_TRUE.equals(getIsForce()); a null flag matches none of these constants.
     */
    public static final String APP_TYPE_OWNER = "1";
    public static final String APP_TYPE_FAKA = "2";
    public static final String IS_FORCE_FALSE = "0";
    public static final String IS_FORCE_TRUE = "1";
    // 主键id
    private String id;
    // 发布时间
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date publishTime;
    // 版本号
    private String versionNo;
    // 更新内容
    private String content;
    private String subscribe;
    // 更新URL
    private String url;
    // 应用类型：1-车主端 2-发卡端
    private String appType;
    // 是否强制更新：0-否 1-是
    private String isForce;

    /**
     * Compares field by field with null safety, so a null field matches only a null field; the
     * getClass test means an instance of a subclass never equals an AppVersionEntity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppVersionEntity that = (AppVersionEntity) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (publishTime != null ? !publishTime.equals(that.publishTime) : that.publishTime != null) return false;
        if (versionNo != null ? !versionNo.equals(that.versionNo) : that.versionNo != null) return false;
        if (content != null ? !content.equals(that.content) : that.content != null) return false;
        if (subscribe != null ? !subscribe.equals(that.subscribe) : that.subscribe != null) return false;
        if (url != null ? !url.equals(that.url) : that.url != null) return false;
        return appType != null ? appType.equals(that.appType) : that.appType == null;
    }

    public String getAppType() {
        return appType;
    }

    public String getContent() {
        return content;
    }

    public String getId() {
        return id;
    }

    public String getIsForce() {
        return isForce;
    }

    /**
     * The getter repeats the field's pattern so that the property, and not only the field, is
     * written and read with yyyy-MM-dd HH:mm:ss.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    public Date getPublishTime() {
        return publishTime;
    }

    public String getSubscribe() {
        return subscribe;
    }

    public String getUrl() {
        return url;
    }

    public String getVersionNo() {
        return versionNo;
    }

    @Override
    public int hashCode() {
        // Folds the seven fields that equals compares, in the same order, with multiplier 31, and
        // a null adds 0; with only id set to hash h the result is h times 31^6, wrapping on int
        // overflow.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (publishTime != null ? publishTime.hashCode() : 0);
        result = 31 * result + (versionNo != null ? versionNo.hashCode() : 0);
        result = 31 * result + (content != null ? content.hashCode() : 0);
        result = 31 * result + (subscribe != null ? subscribe.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (appType != null ? appType.hashCode() : 0);
        return result;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsForce(String isForce) {
        this.isForce = isForce;
    }

    public void setPublishTime(Date publishTime) {
        this.publishTime = publishTime;
    }

    public void setSubscribe(String subscribe) {
        this.subscribe = subscribe;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }
}
