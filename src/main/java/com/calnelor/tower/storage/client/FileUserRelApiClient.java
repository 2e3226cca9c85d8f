/*
 * Sends per-user relation calls for one file record to the file service. Both methods use the
 * record's priviledge path: the POST sends a FileUserRelEntity as JSON and returns the untyped
 * Response, while the GET passes one userId and returns the Boolean body. A non-2xx status or any
 * exception during a call reaches the caller as a RuntimeException wrapping the cause.
 */
package com.calnelor.tower.storage.client;

import com.calnelor.tower.file.client.api.FileUserRelApi;
import com.calnelor.tower.file.client.model.FileUserRelEntity;
import com.calnelor.tower.file.client.model.Response;

import javax.validation.constraints.NotNull;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FileUserRelApiClient implements FileUserRelApi {

    private final Logger logger = LoggerFactory.getLogger(FileUserRelApiClient.class);

    @Value("${file.domain:http://file-service.example/api}")
    private String fileDomain;

    /**
     * One path serves both calls; only the HTTP method separates the write from the lookup.
     */
    private final String PATH = "/{tenantId}/storage/v1/file/records/{id}/priviledge";

    @Override
    public Response priviledge(Long tenantId, Long id, FileUserRelEntity entity) {
        HttpResponse<Response> response = null;
        try {
            response = Unirest.post(fileDomain+PATH)
                    .header("Content-Type", "application/json")
                    .routeParam("tenantId", tenantId+"")
                    .routeParam("id", id+"")
                    .body(entity)
                    .asObject(Response.class);
            logger.info("调用文件服务, url = {}, tenantId = {}, id = {}",fileDomain+PATH,tenantId,id);
            if (!response.isSuccess()) {
                throw new RuntimeException("调用文件服务失败");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return response.getBody();
    }

    @Override
    public boolean getUserIds(Long tenantId, Long id, @NotNull Long userId) {
        HttpResponse<Boolean> response;
        try {
            // The user id goes in the query string, and the body is parsed straight as a Boolean
            // rather than a Response wrapper.
            response = Unirest.get(fileDomain+PATH)
                    .routeParam("tenantId", tenantId+"")
                    .routeParam("id", id+"")
                    .queryString("userId",userId)
                    .asObject(Boolean.class);
            logger.info("调用文件服务, url = {}, tenantId = {}, id = {}, userId = {}",fileDomain+PATH, tenantId, id, userId);
            if (!response.isSuccess()) {
                throw new RuntimeException("调用文件服务失败");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return response.getBody();
    }

}
