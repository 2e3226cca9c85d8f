package com.calnelor.tower.fileclientsdk.client;

import com.calnelor.tower.file.client.api.FileWaterMarkApi;

import org.springframework.cloud.openfeign.FeignClient;

/**
 * @ClassName FileWaterMarkApiClient
 */
@FeignClient(name = "file-transfer-service", url = "${file-transfer-service}")
public interface FileWaterMarkApiClient extends FileWaterMarkApi {
}
