/*
 * Glue between the file service's Feign clients, the storage back ends and local decryption.
 * recordFile saves a FileRecord built from an upload request and returns the ids found in the
 * reply. generateWaterMark and generateUserRel attach a watermark style and per-user grants to a
 * given file id. currentFileServer picks the OSS or MinIO wrapper from the injected ones for a
 * channel. A download can be opened as a URL stream and passed to decrypt, which buffers it
 * through a UUID-named file in the working directory and returns a PBE-decrypted MultipartFile.
 */
package com.calnelor.tower.fileclientsdk;

import com.google.common.collect.Lists;
import com.calnelor.tower.file.client.model.FileChannel;
import com.calnelor.tower.file.client.model.FileRecord;
import com.calnelor.tower.file.client.model.FileUserRelEntity;
import com.calnelor.tower.file.client.model.Policy;
import com.calnelor.tower.file.client.model.StorageOrig;
import com.calnelor.tower.file.client.model.WaterMarkStyle;
import com.calnelor.tower.file.client.model.response.FileRecordResponse;
import com.calnelor.tower.file.client.model.response.SaveFileResponse;
import com.calnelor.tower.fileclientsdk.client.FileRecordApiClient;
import com.calnelor.tower.fileclientsdk.client.FileUserRelApiClient;
import com.calnelor.tower.fileclientsdk.client.FileWaterMarkApiClient;
import com.calnelor.tower.fileclientsdk.model.PriviledgeRequest;
import com.calnelor.tower.fileclientsdk.model.PriviledgeType;
import com.calnelor.tower.fileclientsdk.model.UploadFileRequest;
import com.calnelor.tower.fileclientsdk.service.AliyunOssWrapper;
import com.calnelor.tower.fileclientsdk.service.FileWrapper;
import com.calnelor.tower.fileclientsdk.service.MinioWrapper;
import com.calnelor.tower.fileclientsdk.utils.CommonTools;
import com.calnelor.tower.fileclientsdk.utils.JsonUtils;
import com.calnelor.tower.fileclientsdk.utils.PbeUtils;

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
import java.security.Key;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * @ClassName FileUtils
 */
@Component
public class FileUtils {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private FileWaterMarkApiClient fileWaterMarkApiClient;

    @Autowired
    private FileRecordApiClient fileRecordApiClient;

    /**
     * Spring fills this with every FileWrapper bean; currentFileServer scans it in array order and
     * takes the first match.
     */
    @Autowired
    private FileWrapper[] fileWrappers;

    @Autowired
    private PbeUtils pbeUtils;

    @Autowired
    private FileUserRelApiClient fileUserRelApiClient;

    /**
     * 生成水印
     * 上传时设置的水印
     * @param uploadFileRequest
     * @param fileId
     * @param storageOrig
     */
    public void generateWaterMark(UploadFileRequest uploadFileRequest, Long fileId, StorageOrig storageOrig){
        Policy policy = uploadFileRequest.getPolicy();
        Long tenantId = uploadFileRequest.getTenantId();
        // Without a watermark request nothing is sent, whatever the policy.
        if(uploadFileRequest.getWaterMarkRequest() == null){
            return;
        }
        // Only tenant and private policies get a watermark, and only when the style built from the
        // request is non-empty; storageOrig must then be non-null.
        if(policy == Policy.TENANT_POLICY || policy == Policy.PRIVATE_POLICY){
            String style = CommonTools.getWaterMarkStyle(uploadFileRequest.getWaterMarkRequest());
            if(CommonTools.isEmpty(style)){
                return;
            }
            WaterMarkStyle waterMarkStyle = new WaterMarkStyle();
            waterMarkStyle.setStyle(style);
            waterMarkStyle.setStorageOrig(storageOrig.value());
            fileWaterMarkApiClient.generateWatermark(tenantId, fileId, waterMarkStyle);
        }
    }

    /**
     * 获取文件记录
     * @param userId
     * @param tenantId
     * @param fileId
     * @return
     */
    public FileRecord getFileRecord(Long userId, Long tenantId, Long fileId){
        // Filters by tenant and a one-element id list, with the other filters null; the result is
        // turned back into a FileRecord list through fastjson and its first entry is returned.
        FileRecordResponse response = fileRecordApiClient.fileLists(tenantId, null, null,
                null, Lists.newArrayList(fileId), 1, 1);

        // A null response or this result code throws here, and an empty record list throws below,
        // so callers always get a record or an exception.
        if(response == null || response.getCode().equals("FILE_ZZ500")) {
            throw new RuntimeException("获取文件记录失败");
        }

        List<FileRecord> fileRecordList = JsonUtils.
                writeFastJsonToListObject(JsonUtils.writeObjectToFastJson(response.getResult()), FileRecord.class);
        if(CollectionUtils.isEmpty(fileRecordList)){
            throw new RuntimeException("获取文件记录失败");
        }
        return fileRecordList.get(0);
    }

    /**
     * 获取当前文件通道
     * @param channel
     * @return
     */
    public FileWrapper currentFileServer(FileChannel channel){    
        FileWrapper current = null;            
        // The first wrapper whose type matches the channel wins: for MINIO with [AliyunOssWrapper,
        // MinioWrapper], the first fails both checks and the second is returned.
        for(FileWrapper fileWrapper:fileWrappers){                
            if(fileWrapper instanceof AliyunOssWrapper && FileChannel.OSS.equals(channel)){                    
                current = fileWrapper;                    
                break;                
            }                
            if(fileWrapper instanceof MinioWrapper && FileChannel.MINIO.equals(channel)){                    
                current = fileWrapper;                    
                break;                
            }            
        }            
        // A null channel, or any channel other than OSS and MINIO, never matches and ends here.
        if(current == null){                
            throw new RuntimeException(String.format("get support file channel error, current channel config %s", channel));            
        }            
        return current;    
    }

    /**
     * 根据url获取流
     * @param urlStr
     * @return
     */
    public InputStream getInputStreamByUrl(String urlStr){
        try {               
            URL url = new URL(urlStr);                
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();                
            // Only the connect wait is bounded, at 5000 ms; the caller owns the returned stream
            // and must close it.
            conn.setConnectTimeout(5000);                
            conn.setRequestMethod("GET");                
            return conn.getInputStream();            
        } catch (IOException e) {
            // HttpURLConnection also throws IOException on an HTTP error status, so such replies
            // surface here as a logged RuntimeException.
            logger.error("inputStreamBySignatureUrl file error:{}", e);
            throw new RuntimeException(e);            
        }    
    }

    /**
     * The request's file must be set, since its name and size are read; the ids come from the
     * service's result, converted through fastjson.
     */
    public List<Long> recordFile(UploadFileRequest uploadFileRequest, StorageOrig storageOrig, String filePath){
        Long tenantId = uploadFileRequest.getTenantId();
        String appId = uploadFileRequest.getAppId();
        Integer expires = uploadFileRequest.getExpires();
        Long userId = uploadFileRequest.getUserId();
        MultipartFile file = uploadFileRequest.getFile();
        String originalFilename = file.getOriginalFilename();
        //保存文件记录
        FileRecord fileRecord = new FileRecord();
        fileRecord.setUrl(filePath);
        fileRecord.setAppId(appId);
        fileRecord.setExpiresDate(String.valueOf(expires));
        fileRecord.setFileOriginName(originalFilename);
        // Size is stored in CommonTools' printable form and the type as the extension of the
        // original name.
        fileRecord.setFileSize(CommonTools.getPrintSize(file.getSize()));
        fileRecord.setFileType(CommonTools.getExtension(originalFilename));
        fileRecord.setStorageOrig(storageOrig.value());
        fileRecord.setStorageType(0);
        fileRecord.setUserId(userId);
        SaveFileResponse filesResponse = fileRecordApiClient.files(tenantId, fileRecord);
        return JsonUtils.
                writeFastJsonToListObject(JsonUtils.writeObjectToFastJson(filesResponse.getResult()), Long.class);
    }

    /**
     * 解密为文件
     * @param encrypt
     * @param in
     * @param fileName
     * @return
     */
    public MultipartFile decrypt(String encrypt, InputStream in, String fileName){        
        // Any failure is logged and raised, so no undecrypted file is returned.
        MultipartFile file = null;
        FileInputStream fileInputStream = null;
        // A working file of its own, so that concurrent calls for the same name share none.
        String tempFileName = UUID.randomUUID().toString();
        try {            
            // The whole input is held in memory; the caller's stream is not closed here.
            byte[] bytes = toByteArray(in);
            fileInputStream = byteToFileInputStream(bytes, tempFileName);
            // MockMultipartFile copies the stream's bytes when it is built, so the working file
            // can be closed and deleted in finally while this object stays usable.
            file = new MockMultipartFile(fileName, fileName, ContentType.APPLICATION_OCTET_STREAM.toString(), fileInputStream);                
            // The encrypt JSON must hold a Base64 salt and a password; a missing key leads to an
            // exception that is logged and raised.
            Map map = JsonUtils.writeFastJsonToMap(encrypt);
            String saltStr = (String) map.get("salt");
            byte[] salt = Base64.getDecoder().decode(saltStr);
            String password = (String) map.get("password");
            // The key comes from the password alone and the salt goes separately to decrypt, whose
            // returned MultipartFile replaces the plain wrapper.
            Key key = pbeUtils.getKey(password);
            file = pbeUtils.decrypt(salt, key, file);
        } catch (Exception e) {            
            logger.error("decrypt error :{}", e);
            throw new RuntimeException(e);
        } finally {
            if(fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    logger.error("decrypt IOException :", e);
                }
            }
            try {
                // Runs after failures too, so the working file is not left behind; a UUID holds no
                // path separators, so resolveLocalFile accepts it.
                File deleteFile = resolveLocalFile(tempFileName);
                if(deleteFile.exists() && deleteFile.isFile()){
                    deleteFile.delete();
                }
            } catch (IOException e) {
                logger.error("decrypt IOException :", e);
            }
        }    
        return file;
    }

    /**
     * 字节数组写入文件并转FileInputStream
     * @param bytes
     * @param fileName
     * @return
     */
    public FileInputStream byteToFileInputStream(byte[] bytes, String fileName){
        FileInputStream fileInputStream = null;
        OutputStream output = null;
        BufferedOutputStream bufferedOutput = null;
        try {
            // The name resolves under the current working directory and is rejected if it escapes
            // it; an existing file of that name is overwritten.
            File file = resolveLocalFile(fileName);
            output = new FileOutputStream(file);
            bufferedOutput = new BufferedOutputStream(output);
            bufferedOutput.write(bytes);
            // The read stream opens before the buffer is flushed, but finally closes
            // bufferedOutput first, so every byte is on disk before the stream is returned and
            // read.
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // IO errors are only logged, so the method then returns null; the caller owns both the
            // returned stream and the file on disk.
            logger.error("error :", e);
        } catch (IOException e) {
            logger.error("error :", e);
        } finally {
            if(bufferedOutput != null){
                try {
                    bufferedOutput.close();
                } catch (IOException e) {
                    logger.error("error :", e);
                }
            }
            if(output != null){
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
     * Canonicalises the working directory and the name, then accepts only a path strictly inside
     * it. With base /app, "a.bin" gives /app/a.bin; "../a.bin" gives /a.bin and "." gives /app
     * itself, and both are rejected. Path.startsWith compares whole name elements, so /app2/x does
     * not pass under /app.
     */
    private File resolveLocalFile(String fileName) throws IOException {
        File base = new File("").getCanonicalFile();
        File file = new File(fileName).getCanonicalFile();
        if (file.equals(base) || !file.toPath().startsWith(base.toPath())) {
            throw new IOException("invalid file name: " + fileName);
        }
        return file;
    }

    /**
     * Copies in 16384-byte chunks until read returns -1, holding everything in memory and leaving
     * the stream open.
     */
    public byte[] toByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[16384];
        while ((nRead = is.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        return buffer.toByteArray();
    }

    /**
     * 生成用户权限
     * @param tenantId
     * @param fileId
     * @param userId
     * @param priviledgeRequests
     */
    public void generateUserRel(Long tenantId, Long fileId, Long userId, List<PriviledgeRequest> priviledgeRequests){
        // No request is sent for an empty list.
        if(CommonTools.isEmpty(priviledgeRequests)){
            return;
        }
        for(int i = 0; i < priviledgeRequests.size(); i++){
            PriviledgeRequest priviledgeRequest = priviledgeRequests.get(i);
            // Only USER entries with a non-empty id produce a call, one remote grant per entry,
            // carrying userId and that entry's id; other types are skipped.
            if(PriviledgeType.USER.equals(priviledgeRequest.getPriviledgeType())){
                if(CommonTools.isEmpty(priviledgeRequest.getId())){
                    continue;
                }
                FileUserRelEntity entity = new FileUserRelEntity();
                entity.setUserId(userId);
                entity.setUserIds(priviledgeRequest.getId());
                fileUserRelApiClient.priviledge(tenantId, fileId, entity);
            }
        }
    }
}
