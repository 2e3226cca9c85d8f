/*
 * Calls the file service's watermark endpoint for one file record. The WaterMarkStyle is posted as
 * JSON to the record's watermark path under the tenant, and the service's reply comes back as an
 * untyped Response. As in the other clients, a non-2xx status or any exception during the call is
 * rethrown as a RuntimeException wrapping the cause.
 */
package com.calnelor.tower.storage.client;

import com.alibaba.fastjson.JSON;
import com.calnelor.tower.file.client.api.FileWaterMarkApi;
import com.calnelor.tower.file.client.model.Response;
import com.calnelor.tower.file.client.model.WaterMarkStyle;

import javax.validation.constraints.NotNull;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FileWaterMarkApiClient implements FileWaterMarkApi {

    private final Logger logger = LoggerFactory.getLogger(FileWaterMarkApiClient.class);

    @Value("${file.domain:http://file-service.example/api}")
    private String fileDomain;

    private final String PATH = "/{tenantId}/storage/v1/file/records/{id}/watermark";

    @Override
    public Response generateWatermark(Long tenantId, Long id,@NotNull WaterMarkStyle watermarkStyle) {
        HttpResponse<Response> response = null;
        try {
            response = Unirest.post(fileDomain+PATH)
                    .header("Content-Type", "application/json")
                    .routeParam("tenantId", tenantId+"")
                    .routeParam("id", id+"")
                    .body(watermarkStyle)
                    .asObject(Response.class);
            // The style is serialised again with fastjson only for this log line, which runs after
            // the service has answered.
            logger.info("调用文件服务, url = {}, tenantId = {}, id = {}, watermarkStyle = {}",fileDomain+PATH,tenantId,id,JSON.toJSONString(watermarkStyle));
            if (!response.isSuccess()) {
                throw new RuntimeException("调用文件服务失败");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return response.getBody();
    }
}
