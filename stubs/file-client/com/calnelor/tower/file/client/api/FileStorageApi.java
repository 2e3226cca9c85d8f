/*
 * Stand-in for the file service's client library, which can't be had here: only the members that
 * the storage library calls.
 */
package com.calnelor.tower.file.client.api;

import com.calnelor.tower.file.client.model.Response;
import com.calnelor.tower.file.client.model.StorageOrig;

public interface FileStorageApi {

    Response<String> getReadSignature(Long tenantId, Long id, Long expireTime, StorageOrig storageOrig);

    Response getWriteSignature(Long tenantId, String filePath, Long expireTime, StorageOrig storageOrig);

    Response<String> getThumbnail(Long tenantId, Long id, Integer height, Integer width);

    boolean checkFileExsit(Long tenantId, String filePath, StorageOrig storageOrig);
}
