package com.calnelor.tower.fileclientsdk.service;

import com.calnelor.tower.file.client.model.StorageOrig;
import com.calnelor.tower.fileclientsdk.model.UploadFileRequest;

import java.io.InputStream;

import org.springframework.web.multipart.MultipartFile;

/**
 * A storage backend picked per file channel.
 */
public interface FileWrapper {
    /**
     * upload file by signature
     */
    void uploadFileBySignature(MultipartFile file, Long tenantId, String filePath, String storageOrig) throws Exception;

    /**
     * download file by signature
     *
     * @return
     */
    InputStream inputStreamBySignatureUrl(Long tenantId, Long fileId, String storageOrig);

    /**
     * fileurl generate thumbnail
     * @param url
     * @return
     */
    String getThumbnailUrl(String url, int height, int width);

    /**
     * generate water mark
     * param:uploadFileRequest
     */
    void generateWaterMark(UploadFileRequest uploadFileRequest, Long fileId, StorageOrig storageOrig);

}
