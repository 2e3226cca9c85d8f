/*
 * Stand-in for the file service's client library, which can't be had here: only the members that
 * the storage library calls.
 */
package com.calnelor.tower.file.client.api;

import com.calnelor.tower.file.client.model.Response;
import com.calnelor.tower.file.client.model.WaterMarkStyle;

public interface FileWaterMarkApi {

    Response generateWatermark(Long tenantId, Long id, WaterMarkStyle watermarkStyle);
}
