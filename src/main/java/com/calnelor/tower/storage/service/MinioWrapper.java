/*
 * Moves file bytes to and from object storage through signed URLs. Each call first asks
 * FileStorageApiClient for a write or read signature for a tenant's file, then talks to the
 * returned URL directly. Uploads buffer the whole multipart file and send it as one OkHttp PUT.
 * Downloads open an HttpURLConnection GET and return its stream. A failed signature or transport
 * error becomes an exception.
 */
package com.calnelor.tower.storage.service;

import com.calnelor.tower.file.client.model.Response;
import com.calnelor.tower.file.client.model.ResponseCodes;
import com.calnelor.tower.file.client.model.StorageOrig;
import com.calnelor.tower.storage.client.FileStorageApiClient;
import com.calnelor.tower.storage.constant.ExpireTime;
import com.calnelor.tower.storage.model.UploadFileRequest;
import com.calnelor.tower.storage.utils.FileUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class MinioWrapper implements FileWrapper {


    private Logger logger = LoggerFactory.getLogger(getClass());

    private final static Integer time_out = 20;

    /**
     * One expiry is passed with both the write and the read signature request.
     */
    private final static Long expire_time = ExpireTime.MINIO_EXPIRE.time();

    @Autowired
    private FileUtils fileUtils;

    @Autowired
    private FileStorageApiClient fileStorageApiClient;


    @Override
    public void uploadFileBySignature( MultipartFile file, Long tenantId, String filePath, String storageOrig)
            throws Exception {
        try {
            Response<String> writeSignature = fileStorageApiClient.getWriteSignature(tenantId, filePath,
                    expire_time, StorageOrig.getStorageOrig(storageOrig));

            // With the success constant on the left, a null code counts as failure instead of
            // throwing.
            if (!ResponseCodes.SUCCESS.value().equals(writeSignature.getCode())) {
                throw new Exception(writeSignature.getMessage());
            }

            String urlString = writeSignature.getResult();
            //文件转化为流byte[]
            byte[] data;
            // Try-with-resources closes the multipart stream even if conversion fails, so memory
            // use grows with file size.
            try (InputStream in = file.getInputStream()) {
                data = fileUtils.toByteArray(in);
            }

            // okhttp发送
            Request.Builder requestBuilder = new Request.Builder();
            // With a null media type, OkHttp sends no Content-Type for the body, and x-amz-acl
            // asks the store to give the bucket owner full control.
            Request request =
                    requestBuilder
                            .url(HttpUrl.parse(urlString))
                            .method("PUT", RequestBody.create(null, data))
                            .addHeader("x-amz-acl", "bucket-owner-full-control")
                            .build();

            // A new client is built for each upload, with the 20-second limit on connect, write
            // and read.
            OkHttpClient transport =
                    new OkHttpClient()
                            .newBuilder()
                            .connectTimeout(time_out, TimeUnit.SECONDS)
                            .writeTimeout(time_out, TimeUnit.SECONDS)
                            .readTimeout(time_out, TimeUnit.SECONDS)
                            .build();

            okhttp3.Response response = transport.newCall(request).execute();

            // A rejected PUT, such as an expired signature or a denied write, fails the upload.
            if (response == null) {
                throw new Exception("empty response");
            }

            // The body is closed first to free the connection; isSuccessful accepts only status
            // 200 to 299.
            response.body().close();
            if (!response.isSuccessful()) {
                throw new Exception("minio upload fail, status " + response.code());
            }
        } catch (Exception e) {
            // The same exception is rethrown after logging, so callers see its original type.
            logger.error("minio upload error: ", e);
            throw e;
        }
    }

    @Override
    public InputStream inputStreamBySignatureUrl(Long tenantId, Long fileId, String storageOrig) {
        Response<String> readSignature = fileStorageApiClient.getReadSignature(tenantId, fileId, expire_time,
                StorageOrig.getStorageOrig(storageOrig));
        if (!ResponseCodes.SUCCESS.value().equals(readSignature.getCode())) {
            throw new RuntimeException(readSignature.getMessage());
        }
        String urlStr = readSignature.getResult();
        try {
            URL url = new URL(urlStr);

            // Only a 5-second connect timeout is set; the read timeout stays at the default of
            // zero, which waits without limit.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5 * 1000);

            // The caller owns this stream and must close it; a 4xx or 5xx status makes
            // getInputStream throw, which is wrapped below.
            return conn.getInputStream();
        } catch (Exception e) {
            logger.error("get inputStream error ", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getThumbnailUrl( String url, int height, int width) {

        return "";
    }

    @Override
    public void generateWaterMark(UploadFileRequest uploadFileRequest, Long fileId, StorageOrig storageOrig) {

    }
}
