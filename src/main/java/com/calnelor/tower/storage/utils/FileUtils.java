/*
 * Spring component that connects uploads to the file record service, the user relation service and
 * the storage backends. A backend is chosen by channel from the injected FileWrapper beans.
 * Records are saved and read through the record client, and user access grants go through the
 * relation client. Client results are converted to typed lists by writing them to JSON with
 * fastjson and parsing them back. The remaining helpers move bytes between URLs, streams, files
 * and arrays.
 */
package com.calnelor.tower.storage.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.tower.file.client.model.FileChannel;
import com.calnelor.tower.file.client.model.FileRecord;
import com.calnelor.tower.file.client.model.FileUserRelEntity;
import com.calnelor.tower.file.client.model.RecordEntity;
import com.calnelor.tower.file.client.model.Response;
import com.calnelor.tower.file.client.model.StorageOrig;
import com.calnelor.tower.file.client.model.StorageType;
import com.calnelor.tower.storage.client.FileRecordApiClient;
import com.calnelor.tower.storage.client.FileUserRelApiClient;
import com.calnelor.tower.storage.model.PriviledgeRequest;
import com.calnelor.tower.storage.model.PriviledgeType;
import com.calnelor.tower.storage.model.UploadFileRequest;
import com.calnelor.tower.storage.service.AliyunOssWrapper;
import com.calnelor.tower.storage.service.FileWrapper;
import com.calnelor.tower.storage.service.MinioWrapper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Component
public class FileUtils {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private FileRecordApiClient fileRecordApiClient;

    /**
     * Spring injects every FileWrapper bean here, and currentFileServer takes the first match in
     * array order.
     */
    @Autowired
    private FileWrapper[] fileWrappers;

    @Autowired
    private FileUserRelApiClient fileUserRelApiClient;

    /**
     * Asks the record service only for the given file id, and fails when the response is missing
     * or carries the code STORAGEFILE0500. The RecordEntity list is written to JSON and parsed
     * back as FileRecord objects, matching fields by name. An empty list also fails, and only the
     * first record is returned.
     */
    public FileRecord getFileRecord(Long userId, Long tenantId, Long fileId) {
        Response<List<RecordEntity>> response = fileRecordApiClient.fileLists(
                tenantId,
                null, null,
                null,
                Lists.newArrayList(fileId),
                1,
                1);
        if (response == null || response.getCode().equals("STORAGEFILE0500")) {
            throw new RuntimeException("获取文件记录失败");
        }
        List<FileRecord> fileRecordList = JSONObject.parseArray(JSON.toJSONString(response.getResult()), FileRecord.class);
        if (CollectionUtils.isEmpty(fileRecordList)) {
            throw new RuntimeException("获取文件记录失败");
        }
        return fileRecordList.get(0);
    }


    /**
     * Only the OSS and MINIO channels can match, each to the first wrapper of the matching class.
     * Any other channel, a null channel, or a missing bean of that class throws.
     */
    public FileWrapper currentFileServer(FileChannel channel) {
        FileWrapper current = null;
        for (FileWrapper fileWrapper : fileWrappers) {
            if (fileWrapper instanceof AliyunOssWrapper
                    && FileChannel.OSS.equals(channel)
            ) {
                current = fileWrapper;
                break;
            }
            if (fileWrapper instanceof MinioWrapper
                    && FileChannel.MINIO.equals(channel)
            ) {
                current = fileWrapper;
                break;
            }
        }
        if (current == null) {
            throw new RuntimeException(String.format("get support file channel error, current channel config %s", channel));
        }
        return current;
    }

    /**
     * Opens a GET connection with a 5-second connect timeout and returns the response body stream,
     * which the caller must close. Any IOException, including a malformed URL or an HTTP error
     * status, is logged and rethrown unchecked.
     */
    public InputStream getInputStreamByUrl(String urlStr) {
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            return conn.getInputStream();
        } catch (IOException e) {
            this.logger.error("inputStreamBySignatureUrl file error:{}", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills a record from the request and the given storage path. The size is stored as the
     * printable string from getPrintSize (for example "1.50MB"), the type as getExtension's dotted
     * extension, and expires in string form. The ids in the service's result are parsed back as
     * Longs.
     */
    public List<Long> recordFile(UploadFileRequest uploadFileRequest, StorageOrig storageOrig, String filePath) {
        Long tenantId = uploadFileRequest.getTenantId();
        String appId = uploadFileRequest.getAppId();
        Integer expires = uploadFileRequest.getExpires();
        Long userId = uploadFileRequest.getUserId();
        MultipartFile multipartFile = uploadFileRequest.getFile();
        String originalFilename = multipartFile.getOriginalFilename();

        FileRecord fileRecord = new FileRecord();
        fileRecord.setUrl(filePath);
        fileRecord.setAppId(appId);
        fileRecord.setExpiresDate(String.valueOf(expires));
        fileRecord.setFileOriginName(originalFilename);
        fileRecord.setFileSize(CommonTools.getPrintSize(multipartFile.getSize()));
        fileRecord.setFileType(CommonTools.getExtension(originalFilename));
        fileRecord.setStorageOrig(storageOrig.value());
        fileRecord.setStorageType(StorageType.Standard.type());
        fileRecord.setUserId(userId);

        Response<List<Long>> filesResponse = fileRecordApiClient.files(tenantId, fileRecord);
        return JSONObject.parseArray(JSON.toJSONString(filesResponse.getResult()), Long.class);
    }

    /**
     * Writes the bytes to fileName, replacing any existing file, and returns a stream over that
     * file. On an I/O error it logs the error and returns null, so callers must check for null.
     * The file stays on disk after the stream is closed.
     */
    public FileInputStream byteToFileInputStream(byte[] bytes, String fileName) {
        File file = new File(fileName);
        FileInputStream fileInputStream = null;
        OutputStream output = null;
        BufferedOutputStream bufferedOutput = null;
        try {
            output = new FileOutputStream(file);
            bufferedOutput = new BufferedOutputStream(output);
            bufferedOutput.write(bytes);
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            logger.error("error :", e);
        } catch (IOException e) {
            logger.error("error :", e);
        } finally {
            // The input stream is opened before this block runs, but closing bufferedOutput here
            // flushes its buffer to the file before the stream is returned, so reads see all the
            // bytes.
            if (bufferedOutput != null) {
                try {
                    bufferedOutput.close();
                } catch (IOException e) {
                    logger.error("error :", e);
                }
            }
            // Closing the underlying stream again after the buffered one is harmless, because a
            // second close of a FileOutputStream does nothing.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    logger.error("error :", e);
                }
            }
        }
        return fileInputStream;
    }

    /**
     * Reads in 16 KB chunks until the end of the stream and returns everything read, so an empty
     * stream gives an empty array. The whole content is held in memory, and the stream is left
     * open for the caller to close.
     */
    public byte[] toByteArray(InputStream is) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[16384];

        int nRead;
        while ((nRead = is.read(data, 0, data.length)) != -1)
        {
            buffer.write(data, 0, nRead);
        }

        return buffer.toByteArray();
    }

    /**
     * Does nothing for a null or empty list. Each USER-type entry with a non-empty id sends one
     * relation call, with userId set as the entity's user and the entry's id as its user ids.
     * Entries of other types, or with a blank or "null" id, are skipped, and duplicate entries
     * produce repeated calls.
     */
    public void generateUserRel(Long tenantId, Long fileId, Long userId, List<PriviledgeRequest> priviledgeRequests) {
        if (CommonTools.isEmpty(priviledgeRequests)) {
            return;
        }
        for (int i = 0; i < priviledgeRequests.size(); i++) {
            PriviledgeRequest priviledgeRequest = priviledgeRequests.get(i);
            if (PriviledgeType.USER.equals(priviledgeRequest.getPriviledgeType())
                    && !CommonTools.isEmpty(priviledgeRequest.getId())
            ) {
                FileUserRelEntity fileUserRelEntity = new FileUserRelEntity();
                fileUserRelEntity.setUserId(userId);
                fileUserRelEntity.setUserIds(priviledgeRequest.getId());
                fileUserRelApiClient.priviledge(tenantId, fileId, fileUserRelEntity);
            }
        }
    }

}
