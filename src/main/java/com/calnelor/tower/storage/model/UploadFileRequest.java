/*
 * Carries one upload's inputs from a library caller into StorageFactory.uploadFile or
 * uploadByInputStream, as a plain mutable bean with no checks of its own. The content comes either
 * as a MultipartFile in file or as a raw stream in inputStream named by fileName, and the tests
 * set the unused one to null.
 */
package com.calnelor.tower.storage.model;

import com.calnelor.tower.file.client.model.Policy;

import java.io.InputStream;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * What a caller of the library fills in to upload a file; CommonTools.checkUploadFileRequest
 * tells which fields are required.
 */
public class UploadFileRequest {

    /**
     * Tenant whose area the key is built under: tenant 10 with filePath "/docs" and file
     * "notes.txt" gives the key "public/10/docs/notes.txt".
     */
    private Long tenantId;
    private String appId;
    private Long userId;
    /**
     * Its value() is the key's first segment, and in the tests it also sets the stored object's
     * ACL, "public-read" or "private".
     */
    private Policy policy;
    /**
     * Written with a leading slash, as in "/docs"; the slash does not reach the key.
     */
    private String filePath;
    private String fileName;
    /**
     * Used by uploadByInputStream; with an empty fileName the tests expect the key to end in
     * "data".
     */
    private InputStream inputStream;
    private MultipartFile file;
    /**
     * When false, an upload onto an existing key is refused before any bytes or record are stored.
     */
    private Boolean overwrite;
    private Integer expires;
    private WaterMarkRequest waterMarkRequest;
    /**
     * A USER grant with id "7,8" lets user 8 download the file, while user 9 is refused.
     */
    private List<PriviledgeRequest> priviledgeRequests;

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Policy getPolicy() {
        return policy;
    }

    public void setPolicy(Policy policy) {
        this.policy = policy;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public MultipartFile getFile() {
        return file;
    }

    public void setFile(MultipartFile file) {
        this.file = file;
    }

    public Boolean getOverwrite() {
        return overwrite;
    }

    public void setOverwrite(Boolean overwrite) {
        this.overwrite = overwrite;
    }

    public Integer getExpires() {
        return expires;
    }

    public void setExpires(Integer expires) {
        this.expires = expires;
    }

    public WaterMarkRequest getWaterMarkRequest() {
        return waterMarkRequest;
    }

    public void setWaterMarkRequest(WaterMarkRequest waterMarkRequest) {
        this.waterMarkRequest = waterMarkRequest;
    }

    public List<PriviledgeRequest> getPriviledgeRequests() {
        return priviledgeRequests;
    }

    public void setPriviledgeRequests(List<PriviledgeRequest> priviledgeRequests) {
        this.priviledgeRequests = priviledgeRequests;
    }
}
