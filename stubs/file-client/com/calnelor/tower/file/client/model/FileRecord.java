/*
 * Stand-in for the file service's client library, which can't be had here: only the members that
 * the storage library calls.
 */
package com.calnelor.tower.file.client.model;

/**
 * A stored file as the file service records it; url is its storage key.
 */
public class FileRecord {

    private String url;

    private String appId;

    private String expiresDate;

    private String fileOriginName;

    private String fileSize;

    private String fileType;

    private String storageOrig;

    private String storageType;

    private Long userId;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getExpiresDate() {
        return expiresDate;
    }

    public void setExpiresDate(String expiresDate) {
        this.expiresDate = expiresDate;
    }

    public String getFileOriginName() {
        return fileOriginName;
    }

    public void setFileOriginName(String fileOriginName) {
        this.fileOriginName = fileOriginName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getStorageOrig() {
        return storageOrig;
    }

    public void setStorageOrig(String storageOrig) {
        this.storageOrig = storageOrig;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
