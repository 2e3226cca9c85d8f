/*
 * Fetches a tenant's file channel for an app from the remote file service over HTTP with Unirest.
 * The base URL comes from the file.domain property, the tenant id fills the path, and the app id
 * is sent as a query parameter. The JSON body is read as Response<FileChannel>, with the anonymous
 * GenericType keeping the generic type.
 */
package com.calnelor.tower.storage.client;

import com.calnelor.tower.file.client.api.FileChannelApi;
import com.calnelor.tower.file.client.model.FileChannel;
import com.calnelor.tower.file.client.model.Response;

import kong.unirest.GenericType;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FileChannelApiClient implements FileChannelApi {

    @Value("${file.domain:http://file-service.example/api}")
    private String fileDomain;
    private static final String CHANNEL_PATH = "/{tenantId}/storage/v1/file/channel";

    private final Logger logger = LoggerFactory.getLogger(FileChannelApiClient.class);

    @Override
    public Response<FileChannel> getChannel(Long tenantId, String appId) {
        HttpResponse<Response<FileChannel>> response = null;
        try {
            response = Unirest.get(fileDomain+CHANNEL_PATH).routeParam("tenantId", tenantId+"").queryString("appId",appId).asObject(new GenericType<Response<FileChannel>>() {});
            logger.info("调用文件服务, url = {}, tenantId = {}, appId = {}", fileDomain+CHANNEL_PATH,tenantId,appId);
            // A non-2xx status throws here. The catch below wraps it, like any network or parsing
            // exception, so the failure reaches the caller as a RuntimeException whose cause is
            // the original.
            if (!response.isSuccess()) {
                throw new RuntimeException("调用文件服务失败");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return response.getBody();
    }
}
