/*
 * Caches the signed read URLs and write signatures fetched from FileStorageApiClient, so repeated
 * requests with the same arguments reuse a stored value instead of calling the remote API again.
 * Entries are keyed by all method arguments under the two cache names declared here, which the
 * CacheManager must register. AliyunOssWrapper calls the write-signature method for uploads and
 * the read-URL method for downloads.
 */
package com.calnelor.tower.fileclientsdk.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.tower.file.client.apiclient.FileStorageApiClient;
import com.calnelor.tower.file.client.model.Response;
import com.calnelor.tower.file.client.model.SignatureResult;
import com.calnelor.tower.file.client.model.StorageOrig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

/**
 * FileStorageCacheManger.
 */
@Component
public class FileStorageCacheManger {

  private static final String SIGNATURER_RESULT_CACHE = "SIGNATURER_RESULT_CACHE";

  private static final String SIGNATURER_URL_CACHE = "SIGNATURER_URL_CACHE";

  @Autowired
  private FileStorageApiClient fileStorageApiClient;

  /**
   * getSignatureUrl .
   */
  @Cacheable(cacheNames = SIGNATURER_URL_CACHE)
  public String getSignatureUrl(Long tenantId, Long fileId, String storageOrig) {
    Response<String> response = fileStorageApiClient
        .getReadSignature(tenantId, fileId, 600L,
            StorageOrig.getStorageOrig(storageOrig));
    // The result is re-serialised to JSON and parsed back as the declared type, so whatever object
    // the client's generic Response holds is converted into a String; getSignatureResult does the
    // same for SignatureResult.
    return JSONObject
        .parseObject(JSON.toJSONString(response.getResult()), String.class);
  }

  /**
   * getSignatureResult .
   */
  @Cacheable(cacheNames = SIGNATURER_RESULT_CACHE)
  public SignatureResult getSignatureResult(Long tenantId, String filePath,
      String storageOrig) {
    Response<SignatureResult> response = fileStorageApiClient
        .getWriteSignature(tenantId, filePath, 600L,
            StorageOrig.getStorageOrig(storageOrig));
    return JSONObject.parseObject(JSON.toJSONString(response.getResult()),
        SignatureResult.class);
  }

}
