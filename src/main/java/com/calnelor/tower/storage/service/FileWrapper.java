package com.calnelor.tower.storage.service;

import com.calnelor.tower.file.client.model.StorageOrig;
import com.calnelor.tower.storage.model.UploadFileRequest;

import java.io.InputStream;

import org.springframework.web.multipart.MultipartFile;

/**
 * 上传文件之链接
 */
public interface FileWrapper {


    /**
     * 通过签名往oss写对象
     *
     * @param file
     */
    void uploadFileBySignature(MultipartFile file, Long tenantId, String filePath, String storageOrig)
            throws Exception;


    /**
     * 根据签名后的url获取inputstream
     *
     * @param tenantId
     * @param fileId
     * @param storageOrig
     * @return
     */
    InputStream inputStreamBySignatureUrl(Long tenantId, Long fileId, String storageOrig);


    /**
     * 获取缩略图url
     *
     * @param url
     * @param height
     * @param width
     * @return
     */
    String getThumbnailUrl(String url, int height, int width);


    /**
     * 生成水印
     *
     * @param uploadFileRequest
     * @param fileId
     * @param storageOrig
     */
    void generateWaterMark(UploadFileRequest uploadFileRequest, Long fileId, StorageOrig storageOrig);


}
