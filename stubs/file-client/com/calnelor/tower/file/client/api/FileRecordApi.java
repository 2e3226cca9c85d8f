/*
 * Stand-in for the file service's client library, which can't be had here: only the members that
 * the storage library calls.
 */
package com.calnelor.tower.file.client.api;

import com.calnelor.tower.file.client.model.FileRecord;
import com.calnelor.tower.file.client.model.RecordEntity;
import com.calnelor.tower.file.client.model.Response;
import com.calnelor.tower.file.client.model.StorageOrig;

import java.util.List;

public interface FileRecordApi {

    Response<List<RecordEntity>> fileLists(Long tenantId, String key, String keyPrefix, StorageOrig storageOrig, List<Long> ids, Integer page, Integer size);

    Response fileRecords(Long tenantId, List<Long> ids);

    Response<List<Long>> files(Long tenantId, FileRecord fileRecord);
}
