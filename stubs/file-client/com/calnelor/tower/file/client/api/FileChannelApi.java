/*
 * Stand-in for the file service's client library, which can't be had here: only the members that
 * the storage library calls.
 */
package com.calnelor.tower.file.client.api;

import com.calnelor.tower.file.client.model.FileChannel;
import com.calnelor.tower.file.client.model.Response;

public interface FileChannelApi {

    Response<FileChannel> getChannel(Long tenantId, String appId);
}
