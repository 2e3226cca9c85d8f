/*
 * Feign client for FileStorageApi, calling file-transfer-service at the URL set by that property.
 */
package com.calnelor.tower.fileclientsdk.client;

import com.calnelor.tower.file.client.api.FileStorageApi;

import org.springframework.cloud.openfeign.FeignClient;

@FeignClient(name = "file-transfer-service", url = "${file-transfer-service}")
public interface FileStorageApiClient extends FileStorageApi {
}
