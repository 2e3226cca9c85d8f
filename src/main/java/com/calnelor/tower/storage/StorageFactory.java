package com.calnelor.tower.storage;

import com.google.common.collect.Lists;
import com.calnelor.tower.file.client.model.Response;
import com.calnelor.tower.storage.model.UploadFileRequest;
import com.calnelor.tower.storage.service.FileService;

import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Facade over FileService; every method delegates directly, so null checks and failures come from
 * FileService.
 */
@Component
public class StorageFactory {



    @Autowired
    private FileService fileService;




    /**
     * 文件上传
     * @param uploadFileRequest
     * @return
     */
    public Long uploadFile(UploadFileRequest uploadFileRequest) {
        return fileService.uploadFile(uploadFileRequest);
    }

    /**
     * 文件的下载
     * @param response
     * @param userId
     * @param tenantId
     * @param fileId
     * @param fileName
     */
    public void downloadFile(HttpServletResponse response, Long userId, Long tenantId, Long fileId, String fileName) {
        fileService.downloadFile(response, userId, tenantId, fileId, fileName);
    }

    /**
     * 获取获取可访问的签名url（expireTime 为 0）
     * @param userId
     * @param tenantId
     * @param fileId
     * @return
     */
    public String getPublicFileUrl(Long userId, Long tenantId, Long fileId) {
        // Passes 0L as the expire time; what 0 means is decided by FileService and the file
        // service behind it.
        return this.getPublicFileUrl(userId, tenantId, fileId,  0L);
    }

    /**
     * 获取获取可访问的签名url
     * @param userId
     * @param tenantId
     * @param fileId
     * @param expireTime
     * @return
     */
    public String getPublicFileUrl(Long userId, Long tenantId, Long fileId, Long expireTime) {
        return fileService.getPublicFileUrl(userId, tenantId, fileId, expireTime);
    }


    /**
     * 获取get的URL(仅限OSS)
     */
    public String getPublicFileInternalUrl(Long userId, Long tenantId , Long fileId) {
        return this.getPublicFileInternalUrl(userId,tenantId,fileId,0L);
    }

    /**
     * 获取get的URL(仅限OSS)
     */
    public String getPublicFileInternalUrl(Long userId,Long tenantId, Long fileId, Long expireTime) {

        // The public signed URL is fetched first and then rewritten, so signing parameters stay
        // the same as for the public URL.
        String internalUrl = fileService.getPublicFileUrl(userId, tenantId, fileId, expireTime);

        if(internalUrl != null){
            // replaceAll takes a regex, so the dot matches any character; only the first-level
            // host text is rewritten. A null URL is passed through as null.
            internalUrl = internalUrl.replaceAll(".aliyuncs", "-internal.aliyuncs");
        }
        return internalUrl;
    }


    /**
     * 获取缩略图url
     * @param userId
     * @param tenantId
     * @param fileId
     * @param height
     * @param width
     * @return
     */
    public String getThumbnail(Long userId, Long tenantId, Long fileId, int height, int width) {
        return fileService.getThumbnail(userId, tenantId, fileId, height, width);
    }

    /**
     * 下载缩略图
     * @param response
     * @param userId
     * @param tenantId
     * @param fileId
     * @param height
     * @param width
     */
    public void downLoadThumbnail(HttpServletResponse response, Long userId, Long tenantId, Long fileId, Integer height, Integer width) {
        fileService.downLoadThumbnail(response, userId, tenantId, fileId, height, width);
    }

    public Long uploadByInputStream(UploadFileRequest uploadFileRequest) {
        return fileService.uploadByInputStream(uploadFileRequest);
    }

    public InputStream downloadInputStream(Long userId, Long tenantId,Long fileId, String fileName){
        return fileService.downloadInputStream(userId, tenantId,fileId, fileName);
    }

    /**
     * 删除文件
     * @param tenantId
     * @param fileId
     * @return
     */
    public Response deleteFile(Long tenantId, Long fileId){
        // Wraps the single id in a list because the delete call takes a batch of ids.
        return fileService.deleteFileRecords(tenantId, Lists.newArrayList(fileId));
    }

}
