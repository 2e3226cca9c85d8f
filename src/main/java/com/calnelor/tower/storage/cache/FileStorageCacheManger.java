/*
 * Caches the signed URLs and write signatures fetched through FileStorageApiClient, so a repeat
 * call with the same arguments skips the remote request until its entry expires. Each method turns
 * the storage origin string into a StorageOrig, calls the client, and re-parses the result with
 * fastjson into the return type. The cache only applies to calls that go through the Spring proxy
 * from another bean.
 */
package com.calnelor.tower.storage.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.tower.file.client.model.Response;
import com.calnelor.tower.file.client.model.SignatureResult;
import com.calnelor.tower.file.client.model.StorageOrig;
import com.calnelor.tower.storage.client.FileStorageApiClient;
import com.calnelor.tower.storage.constant.ExpireTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
public class FileStorageCacheManger {

  private static final String SIGNATURER_RESULT_CACHE = "SIGNATURER_RESULT_CACHE";
  private static final String SIGNATURER_URL_CACHE = "SIGNATURER_URL_CACHE";

  @Autowired
  private FileStorageApiClient fileStorageApiClient;

  /**
   * The cache key is built from all four arguments, so the same file asked for with a different
   * expireTime gets a separate entry.
   */
  @Cacheable(cacheNames = SIGNATURER_URL_CACHE)
  public String getSignatureUrl(Long tenantId, Long id, String storageOrig, Long expireTime) {
    Response<String> response = fileStorageApiClient.getReadSignature(tenantId, id, expireTime,
            StorageOrig.getStorageOrig(storageOrig));
    return JSONObject.parseObject(JSON.toJSONString(response.getResult()), String.class);
  }

  @Cacheable(cacheNames = SIGNATURER_RESULT_CACHE)
  public SignatureResult getSignatureResult(Long tenantId, String filePath, String storageOrig) {
    // Write signatures always request the fixed OSS_EXPIRE duration. getWriteSignature returns an
    // untyped Response, and the JSON round trip below converts its result into a SignatureResult.
    Response<SignatureResult> response = fileStorageApiClient.getWriteSignature(
            tenantId, filePath, ExpireTime.OSS_EXPIRE.time(), StorageOrig.getStorageOrig(storageOrig));
    return JSONObject.parseObject(JSON.toJSONString(response.getResult()), SignatureResult.class);
  }

}
