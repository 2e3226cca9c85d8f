/*
 * Stand-in for the file service's client library, which can't be had here: only the members that
 * the storage library calls.
 */
package com.calnelor.tower.file.client.api;

import com.calnelor.tower.file.client.model.FileUserRelEntity;
import com.calnelor.tower.file.client.model.Response;

public interface FileUserRelApi {

    Response priviledge(Long tenantId, Long id, FileUserRelEntity entity);

    boolean getUserIds(Long tenantId, Long id, Long userId);
}
