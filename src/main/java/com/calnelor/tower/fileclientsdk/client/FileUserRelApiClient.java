package com.calnelor.tower.fileclientsdk.client;

import com.calnelor.tower.file.client.api.FileUserRelApi;

import org.springframework.cloud.openfeign.FeignClient;

/**
 * @ClassName FileUserRelApiClient
 */
@FeignClient(name = "file-transfer-service", url = "${file-transfer-service}")
public interface FileUserRelApiClient extends FileUserRelApi {
}
