/*
 * Client for file records on the remote file service. Its three HTTP calls share one pattern:
 * build the URL from file.domain plus a tenant-scoped path, send the request with Unirest, log it,
 * and throw if the status is not 2xx. Listing and deleting use the same records path, told apart
 * by POST and DELETE, while adding posts to the files path. A non-success status or any exception
 * leaves each method as a RuntimeException wrapping the cause.
 */
package com.calnelor.tower.storage.client;

import com.alibaba.fastjson.JSON;
import com.calnelor.tower.file.client.api.FileRecordApi;
import com.calnelor.tower.file.client.model.FileRecord;
import com.calnelor.tower.file.client.model.RecordEntity;
import com.calnelor.tower.file.client.model.Response;
import com.calnelor.tower.file.client.model.StorageOrig;

import java.util.List;

import kong.unirest.GenericType;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FileRecordApiClient implements FileRecordApi {

    private final Logger logger = LoggerFactory.getLogger(FileRecordApiClient.class);

    @Value("${file.domain:http://file-service.example/api}")
    private String fileDomain;

    private final String FILE_LISTS = "/{tenantId}/storage/v1/file/records";

    private final String ADD_FILE_PATH = "/{tenantId}/storage/v1/file/files";


    @Override
    public Response<List<RecordEntity>> fileLists(Long tenantId, String key, String keyPrefix, StorageOrig storageOrig,List<Long> ids,Integer page,Integer size) {
        HttpResponse<Response<List<RecordEntity>>> response = null;
        try {
            // Filters travel as query parameters while the id list is the JSON body, so one query
            // can combine key, prefix, origin and paging with specific ids. The GenericType keeps
            // the List<RecordEntity> element type for deserialisation.
            response = Unirest.post(fileDomain+FILE_LISTS)
                    .header("Content-Type", "application/json")
                    .routeParam("tenantId", tenantId+"")
                    .queryString("key",key)
                    .queryString("keyPrefix",keyPrefix)
                    .queryString("storageOrig",storageOrig)
                    .queryString("page",page)
                    .queryString("size",size)
                    .body(ids)
                    .asObject(new GenericType<Response<List<RecordEntity>>>() {});
            logger.info("调用文件服务, url = {}, tenantId = {},key = {}, keyPrefix = {},storageOrig={}, ids = {},page = {}, size={}",
                    fileDomain+FILE_LISTS,tenantId,key,keyPrefix,storageOrig,ids,page,size);
            if (!response.isSuccess()) {
                throw new RuntimeException("调用文件服务失败");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return response.getBody();
    }

    @Override
    public Response fileRecords(Long tenantId, List<Long> ids) {
        HttpResponse<Response> httpResponse = null;
        try {
            // Deletes the records whose ids form the JSON body. The reply is read as a raw
            // Response, so its payload has no declared type.
            httpResponse = Unirest.delete(fileDomain+FILE_LISTS)
                    .header("Content-Type", "application/json")
                    .routeParam("tenantId", tenantId+"")
                    .body(ids)
                    .asObject(Response.class);
            logger.info("调用文件服务, url = {}, tenantId = {}, ids = {}",fileDomain+FILE_LISTS,tenantId,ids);
            if (!httpResponse.isSuccess()) {
                throw new RuntimeException("调用文件服务失败");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return httpResponse.getBody();
    }

    @Override
    public Response<List<Long>> files(Long tenantId, FileRecord fileRecord) {
        HttpResponse<Response<List<Long>>> httpResponse = null;
        try {
            // Posts the whole FileRecord as JSON and reads back a Response holding a list of Long
            // values.
            httpResponse = Unirest.post(fileDomain+ADD_FILE_PATH)
                    .header("Content-Type", "application/json")
                    .routeParam("tenantId", tenantId+"")
                    .body(fileRecord)
                    .asObject(new GenericType<Response<List<Long>>>() {});
            // The record is serialised again with fastjson only for this log line. The line runs
            // after the call, so a request that throws in transit is not logged.
            logger.info("调用文件服务, url = {}, tenantId = {}, fileRecord = {}",fileDomain+ADD_FILE_PATH,tenantId, JSON.toJSONString(fileRecord));
            if (!httpResponse.isSuccess()) {
                throw new RuntimeException("调用文件服务失败");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return httpResponse.getBody();
    }

}
