/*
 * Client for the file service's signing endpoints: it requests signed read URLs for a record,
 * write signatures for a file path, thumbnail URLs sized by height and width, and a check of
 * whether a path exists in a given storage. Each method makes one Unirest GET against file.domain
 * plus a tenant-scoped path, logs the call, and rethrows any failure or non-2xx status as a
 * RuntimeException wrapping the cause. FileStorageCacheManger calls the two signature methods and
 * caches their results.
 */
package com.calnelor.tower.storage.client;

import com.alibaba.fastjson.JSON;
import com.calnelor.tower.file.client.api.FileStorageApi;
import com.calnelor.tower.file.client.model.Response;
import com.calnelor.tower.file.client.model.StorageOrig;

import javax.validation.constraints.NotNull;

import kong.unirest.GenericType;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FileStorageApiClient implements FileStorageApi {

    @Value("${file.domain:http://file-service.example/api}")
    private String fileDomain;

    /**
     * routeParam fills the {tenantId} and {id} placeholders. Every method here sends the storage
     * origin as the enum constant's name.
     */
    private static final String READ_SIGNATURE_PATH = "/{tenantId}/storage/v1/file/records/{id}/signature/r";
    private static final String WRITE_SIGNATURE_PATH = "/{tenantId}/storage/v1/file/signature/w";
    private static final String THUMBNAIL_PATH = "/{tenantId}/storage/v1/file/records/{id}/thumbnail";
    private static final String CHECK_FILE_EXSIT_PATH = "/{tenantId}/storage/v1/file/exist";

    private final Logger logger = LoggerFactory.getLogger(FileStorageApiClient.class);

    @Override
    public Response<String> getReadSignature(Long tenantId, Long id,@NotNull Long expireTime,@NotNull StorageOrig storageOrig) {
        HttpResponse<Response<String>> response;
        try {
            // storageOrig.name() runs inside the try, so a null origin ends as a
            // NullPointerException wrapped in RuntimeException before any HTTP request is made.
            response = Unirest.get(fileDomain+READ_SIGNATURE_PATH)
                    .routeParam("tenantId", tenantId+"")
                    .routeParam("id", id+"")
                    .queryString("expireTime",expireTime)
                    .queryString("storageOrig",storageOrig.name())
                    .asObject(new GenericType<Response<String>>() {});
            // The two signature calls log at debug level; the thumbnail and existence calls log at
            // info.
            logger.debug("Response调用文件服务, url = {}, tenantId = {}, id = {}, expireTime = {}, storageOrig = {}",fileDomain+READ_SIGNATURE_PATH,tenantId,id,expireTime,storageOrig.name());
            if (!response.isSuccess()) {
                throw new RuntimeException("调用文件服务失败");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return response.getBody();
    }

    @Override
    public Response getWriteSignature(Long tenantId,@NotNull String filePath,@NotNull Long expireTime,@NotNull StorageOrig storageOrig) {
        HttpResponse<Response> response;
        try {
            response = Unirest.get(fileDomain+WRITE_SIGNATURE_PATH)
                    .routeParam("tenantId", tenantId+"")
                    .queryString("filePath",filePath)
                    .queryString("expireTime",expireTime)
                    .queryString("storageOrig",storageOrig.name())
                    .asObject(Response.class);
            logger.debug("调用文件服务, url = {}, tenantId = {}, filePath = {}, expireTime = {}, storageOrig = {}",fileDomain+WRITE_SIGNATURE_PATH,tenantId,filePath,expireTime,storageOrig.name());
            if (!response.isSuccess()) {
                throw new RuntimeException("调用文件服务失败");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return response.getBody();
    }

    @Override
    public Response<String> getThumbnail(Long tenantId, Long id,@NotNull Integer height,@NotNull Integer width) {
        HttpResponse<Response<String>> response;
        try {
            response = Unirest.get(fileDomain+THUMBNAIL_PATH)
                    .routeParam("tenantId", tenantId+"")
                    .routeParam("id", id+"")
                    .queryString("height",height)
                    .queryString("width",width)
                    .asObject(new GenericType<Response<String>>() {});
            // The whole HttpResponse, status and body included, is logged as JSON before the
            // status check, so a failed thumbnail call is logged as well.
            logger.info("调用文件服务, url = {}, tenantId = {}, id = {}, height = {}, width = {}, response = {}",fileDomain+THUMBNAIL_PATH,tenantId,id,height,width, JSON.toJSONString(response));
            if (!response.isSuccess()) {
                throw new RuntimeException("调用文件服务失败");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return response.getBody();
    }

    @Override
    public boolean checkFileExsit(Long tenantId,@NotNull String filePath,@NotNull StorageOrig storageOrig) {
        HttpResponse<Boolean> response;
        try {
            // The body is read directly as a Boolean, with no Response wrapper, and is returned
            // unboxed.
            response = Unirest.get(fileDomain+CHECK_FILE_EXSIT_PATH)
                    .routeParam("tenantId", tenantId+"")
                    .queryString("filePath",filePath)
                    .queryString("storageOrig",storageOrig.name())
                    .asObject(Boolean.class);
            logger.info("调用文件服务, url = {}, tenantId = {}, filePath = {}, storageOrig = {}, response = {}",fileDomain+CHECK_FILE_EXSIT_PATH,tenantId,filePath,storageOrig.name(),JSON.toJSONString(response));
            if (!response.isSuccess()) {
                throw new RuntimeException("调用文件服务失败");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return response.getBody();
    }
}
