/*
 * Mutable bean describing one stored file and its links: path, type, its own id, module code,
 * owner id card, relation id, status, upload time and uploader. Every field is a String, starts as
 * null and is kept exactly as set, with no parsing, trimming or validation. Readers get back only
 * what a setter or a field mapper put in.
 */
package com.elneto.caojil.citysafedefender.data;

public class RelatedFileInfo {
    private String filePath;
    private String fileType;
    private String id;
    private String moduleCode;
    private String name;
    private String ownerIdCard;
    private String relationId;
    private String status;
    /**
     * Kept as text; no date parsing happens here, so any comparison or formatting must be done by
     * the caller.
     */
    private String uploadTime;
    private String uploadUser;

    public String getFilePath() {
        return filePath;
    }

    public String getFileType() {
        return fileType;
    }

    public String getId() {
        return id;
    }

    public String getModuleCode() {
        return moduleCode;
    }

    public String getName() {
        return name;
    }

    public String getOwnerIdCard() {
        return ownerIdCard;
    }

    public String getRelationId() {
        return relationId;
    }

    public String getStatus() {
        return status;
    }

    public String getUploadTime() {
        return uploadTime;
    }

    public String getUploadUser() {
        return uploadUser;
    }

    public void setFilePath(String path) {
        filePath = path;
    }

    public void setFileType(String type) {
        fileType = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setModuleCode(String code) {
        moduleCode = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwnerIdCard(String card) {
        ownerIdCard = card;
    }

    public void setRelationId(String id) {
        relationId = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUploadTime(String time) {
        uploadTime = time;
    }

    public void setUploadUser(String user) {
        uploadUser = user;
    }

    public RelatedFileInfo() {

    }
}
