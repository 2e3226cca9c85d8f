/*
 * Stand-in for the file service's client library, which can't be had here: only the members that
 * the storage library calls.
 */
package com.calnelor.tower.file.client.model;

/**
 * What an OSS browser form upload needs: the endpoint, the key, the encoded policy, the access key
 * id and the policy's signature.
 */
public class SignatureResult {

    private String urlStr;

    private String filePath;

    private String encodePolicy;

    private String oSSAccessKeyId;

    private String signature;

    public String getUrlStr() {
        return urlStr;
    }

    public void setUrlStr(String urlStr) {
        this.urlStr = urlStr;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getEncodePolicy() {
        return encodePolicy;
    }

    public void setEncodePolicy(String encodePolicy) {
        this.encodePolicy = encodePolicy;
    }

    public String getoSSAccessKeyId() {
        return oSSAccessKeyId;
    }

    public void setoSSAccessKeyId(String oSSAccessKeyId) {
        this.oSSAccessKeyId = oSSAccessKeyId;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
