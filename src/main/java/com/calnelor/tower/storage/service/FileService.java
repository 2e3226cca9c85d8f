/*
 * Serves a tenant's files: it stores uploads, hands out signed URLs and thumbnails, and streams
 * file bytes to HTTP responses. It does this through remote API clients, a cache manager for
 * signature URLs, and the storage wrapper that fileUtils.currentFileServer picks for a channel. An
 * upload first looks up the tenant's channel and validates the request against it. It then
 * resolves a storage origin from the request policy and that channel, stores the bytes, and writes
 * the record, the user grants and the watermark in that order. Reads go the other way: they load
 * the file record and turn its stored origin back into a channel and a policy. That origin then
 * selects where the signed URL or the bytes come from.
 */
package com.calnelor.tower.storage.service;

import com.calnelor.tower.file.client.model.FileChannel;
import com.calnelor.tower.file.client.model.FileRecord;
import com.calnelor.tower.file.client.model.Policy;
import com.calnelor.tower.file.client.model.RecordEntity;
import com.calnelor.tower.file.client.model.Response;
import com.calnelor.tower.file.client.model.StorageOrig;
import com.calnelor.tower.storage.cache.FileStorageCacheManger;
import com.calnelor.tower.storage.client.FileChannelApiClient;
import com.calnelor.tower.storage.client.FileRecordApiClient;
import com.calnelor.tower.storage.client.FileStorageApiClient;
import com.calnelor.tower.storage.client.FileUserRelApiClient;
import com.calnelor.tower.storage.client.FileWaterMarkApiClient;
import com.calnelor.tower.storage.model.UploadFileRequest;
import com.calnelor.tower.storage.utils.CommonTools;
import com.calnelor.tower.storage.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Fields are assigned only in the constructor, so after injection the instance carries no
 * per-request state and each call works from its arguments alone.
 */
@Service
public class FileService {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private FileWrapper[] fileWrappers;

    private FileStorageCacheManger fileStorageCacheManger;

    private FileRecordApiClient fileRecordApiClient;

    private FileStorageApiClient fileStorageApiClient;

    private FileWaterMarkApiClient fileWaterMarkApiClient;

    private FileUserRelApiClient fileUserRelApiClient;

    private FileChannelApiClient fileChannelApiClient;

    private FileUtils fileUtils;

    /**
     * Spring calls this constructor with all beans; the FileWrapper[] parameter receives every
     * FileWrapper bean in the context as an array.
     */
    @Autowired
    public FileService(FileWrapper[] fileWrappers, FileStorageCacheManger fileStorageCacheManger, FileRecordApiClient fileRecordApiClient, FileStorageApiClient fileStorageApiClient, FileWaterMarkApiClient fileWaterMarkApiClient, FileUserRelApiClient fileUserRelApiClient, FileChannelApiClient fileChannelApiClient, FileUtils fileUtils) {
        this.fileWrappers = fileWrappers;
        this.fileStorageCacheManger = fileStorageCacheManger;
        this.fileRecordApiClient = fileRecordApiClient;
        this.fileStorageApiClient = fileStorageApiClient;
        this.fileWaterMarkApiClient = fileWaterMarkApiClient;
        this.fileUserRelApiClient = fileUserRelApiClient;
        this.fileChannelApiClient = fileChannelApiClient;
        this.fileUtils = fileUtils;
    }


    /**
     * Turns a raw stream into a multipart file named "file" of type application/octet-stream, so
     * that stream uploads and form uploads share the uploadFile path. An IOException while
     * buffering becomes a RuntimeException before any remote call is made.
     */
    public Long uploadByInputStream(UploadFileRequest uploadFileRequest) {
        try {
            //如果文件名为空赋值为data
            String fileName = uploadFileRequest.getFileName();
            if (StringUtils.isEmpty(fileName)) {
                fileName = "data";
            }
            // MockMultipartFile copies the whole input stream into memory here, so large uploads
            // are held as a byte array. If reading fails, the upload fails with it.
            MultipartFile multipartFile = new MockMultipartFile("file", fileName, ContentType.APPLICATION_OCTET_STREAM.toString(), uploadFileRequest.getInputStream());
            uploadFileRequest.setFile(multipartFile);
        } catch (IOException e) {
            logger.error("uploadByInputStream request :{}", e);
            throw new RuntimeException(e);
        }
        return uploadFile(uploadFileRequest);
    }

    /**
     * Returns the id of the first record written. Validation runs before the try, so its
     * exceptions reach the caller unwrapped. Any failure inside the try, including the "already
     * exists" case, is logged and rethrown as a RuntimeException with the original as its cause.
     */
    public Long uploadFile(UploadFileRequest uploadFileRequest) {

        logger.info("upload request :{}", uploadFileRequest.toString());
        Long tenantId = uploadFileRequest.getTenantId();
        String appId = uploadFileRequest.getAppId();
        Response<FileChannel> channel = fileChannelApiClient.getChannel(tenantId, appId);
        // The channel is looked up by tenant and app id first, because both the validation and the
        // origin resolution below need it.
        FileChannel fileChannel = channel.getResult();
        // 参数判断
        CommonTools.checkUploadFileRequest(uploadFileRequest, fileChannel);

        String filePath = uploadFileRequest.getFilePath();
        try {
            // 上传到存储
            StorageOrig storageOrig = Objects.requireNonNull(StorageOrig.from(uploadFileRequest.getPolicy(), fileChannel));
            FileWrapper fileWrapper = fileUtils.currentFileServer(fileChannel);
            // With overwrite off, the existence check runs before the upload, so an existing path
            // stops the call before any bytes or records are written.
            if (!uploadFileRequest.getOverwrite()) {
                boolean exist = this.fileStorageApiClient.checkFileExsit(tenantId, filePath, storageOrig);
                if (exist) {
                    throw new RuntimeException("文件已存在");
                }
            }
            // The bytes are stored before the record is written, so record ids are only created
            // once the upload call has returned.
            fileWrapper.uploadFileBySignature(uploadFileRequest.getFile(), tenantId, filePath, storageOrig.value());
            // 写入文件记录
            List<Long> fileIds = fileUtils.recordFile(uploadFileRequest, storageOrig, filePath);
            // 增加用户授权
            fileUtils.generateUserRel(tenantId, fileIds.get(0), uploadFileRequest.getUserId(), uploadFileRequest.getPriviledgeRequests());

            // 生成水印
            fileWrapper.generateWaterMark(uploadFileRequest,fileIds.get(0),storageOrig);
            // The first id from recordFile is the one that gets the grants, the watermark and the
            // return; an empty list would already fail at the grant step and be wrapped by the
            // catch.
            return fileIds.get(0);
        } catch (Exception e) {
            logger.error("oss upload file error", e);
            throw new RuntimeException("upload file error, caused by:", e);
        }
    }


    /**
     * Passes every filter and the page and row values unchanged to the record client and returns
     * its response as is.
     */
    public Response<List<RecordEntity>> fileLists(Long tenantId,
                                                  String key,
                                                  String keyPrefix,
                                                  StorageOrig storageOrig,
                                                  List<Long> ids, Integer page, Integer row) {
        return fileRecordApiClient.fileLists(tenantId, key, keyPrefix, storageOrig, ids, page, row);
    }

    /**
     * Hands the tenant and the id list to the record client's fileRecords call and returns that
     * response unchanged.
     */
    public Response deleteFileRecords(Long tenantId, List<Long> fileIds) {
        return fileRecordApiClient.fileRecords(tenantId, fileIds);
    }

    /**
     * The record is read through fileUtils with the user id, and the origin stored in that record
     * decides the policy. Only public-policy files get a signed URL, fetched from the cache
     * manager by tenant, file id, origin value and expiry.
     */
    public String getPublicFileUrl(Long userId, Long tenantId, Long fileId, Long expireTime) {
        FileRecord fileRecord = fileUtils.getFileRecord(userId, tenantId, fileId);
        StorageOrig storageOrig = StorageOrig.getStorageOrig(fileRecord.getStorageOrig());
        if (null == storageOrig) {
            throw new RuntimeException("download storageOrig is null");
        }
        FileChannel fileChannel = FileChannel.getFileChannel(storageOrig);
        Policy policy = Policy.getPolicy(storageOrig);
        if (policy != Policy.PUBLIC_POLICY) {
            throw new RuntimeException("非公共文件不提供url");
        }

        return fileStorageCacheManger.getSignatureUrl(tenantId, fileId, storageOrig.value(), expireTime);
    }


    /**
     * Mirrors getPublicFileUrl, but any policy other than PRIVATE_POLICY is refused, so a public
     * file gets no URL here.
     */
    public String getPrivateFileUrl(Long userId, Long tenantId, Long fileId, Long expireTime) {
        FileRecord fileRecord = fileUtils.getFileRecord(userId, tenantId, fileId);
        StorageOrig storageOrig = StorageOrig.getStorageOrig(fileRecord.getStorageOrig());
        if (null == storageOrig) {
            throw new RuntimeException("download storageOrig is null");
        }
        FileChannel fileChannel = FileChannel.getFileChannel(storageOrig);
        Policy policy = Policy.getPolicy(storageOrig);
        if (policy != Policy.PRIVATE_POLICY) {
            throw new RuntimeException("非私有文件不提供url");
        }

        return fileStorageCacheManger.getSignatureUrl(tenantId, fileId, storageOrig.value(), expireTime);
    }


    /**
     * The grant check runs before the record lookup, so a user without a relation to the file
     * fails before anything else is read. The returned stream is not closed here, so the caller
     * owns it and must close it.
     */
    public InputStream downloadInputStream(Long userId, Long tenantId, Long fileId, String fileName) {
        Objects.requireNonNull(userId);
        Objects.requireNonNull(tenantId);
        Objects.requireNonNull(fileId);
        // A true result means the user has a relation to this file in this tenant; false stops the
        // call.
        boolean granted = fileUserRelApiClient.getUserIds(tenantId, fileId, userId);

        if (!granted) {
            throw new RuntimeException("current user can not oprate this file.");
        }

        FileRecord fileRecord = fileUtils.getFileRecord(userId,tenantId,fileId);
        StorageOrig storageOrig = StorageOrig.getStorageOrig(fileRecord.getStorageOrig());
        if (null == storageOrig) {
            throw new RuntimeException("download storageOrig is null");
        }
        FileChannel fileChannel = FileChannel.getFileChannel(storageOrig);
        Policy policy = Policy.getPolicy(storageOrig);
        String filePath = fileRecord.getUrl();
        // The record's url must be non-blank, even though the bytes below are fetched by file id
        // and not by this path.
        if (filePath == null || filePath.trim().length() == 0) {
            throw new RuntimeException("请输入要下载的文件");
        }
        try {

            // The stored path is decoded twice, so a twice-encoded value becomes plain text. For
            // example, "%2520" becomes "%20" and then " ". A "+" in a real name is altered as well,
            // and a "%" that starts no escape stops the decoding there.
            try {
                filePath = URLDecoder.decode(filePath, "UTF-8");
                filePath = URLDecoder.decode(filePath, "UTF-8");
            } catch (IllegalArgumentException e) {
                // the stored path is no escaped text; it is only probed for its type below
            }
            if (CommonTools.isEmpty(fileName)) {
                fileName = fileRecord.getFileOriginName();
            }

            // 判断路径首位值是否为"/"如果是则去掉避免有的用户传递时传了/有的没有传 造成混乱
            if (filePath.startsWith("/")) {
                filePath = filePath.substring(1);
            }
            Path path = Paths.get(filePath);
            String contentType = Files.probeContentType(path);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // The bytes are fetched by tenant, file id and origin value through the wrapper that
        // matches the channel derived from the record.
        return  fileUtils.currentFileServer(fileChannel).inputStreamBySignatureUrl(tenantId, fileId, storageOrig.value());

    }


    /**
     * Runs the same grant, record and path checks as downloadInputStream, then writes the headers
     * and copies the stored bytes into the response. Both streams are closed here, so the response
     * must not have been committed before the call.
     */
    public void downloadFile(final HttpServletResponse response,
                             final Long userId,
                             final Long tenantId,
                             final Long fileId,
                             String fileName
    ) {
        Objects.requireNonNull(response);
        Objects.requireNonNull(userId);
        Objects.requireNonNull(tenantId);
        Objects.requireNonNull(fileId);
        boolean granted = fileUserRelApiClient.getUserIds(tenantId, fileId, userId);

        if (!granted) {
            throw new RuntimeException("current user can not oprate this file.");
        }

        FileRecord fileRecord = fileUtils.getFileRecord(userId,tenantId,fileId);
        StorageOrig storageOrig = StorageOrig.getStorageOrig(fileRecord.getStorageOrig());
        if (null == storageOrig) {
            throw new RuntimeException("download storageOrig is null");
        }
        FileChannel fileChannel = FileChannel.getFileChannel(storageOrig);
        Policy policy = Policy.getPolicy(storageOrig);
        String filePath = fileRecord.getUrl();
        if (filePath == null || filePath.trim().length() == 0) {
            throw new RuntimeException("请输入要下载的文件");
        }
        try {

            try {
                filePath = URLDecoder.decode(filePath, "UTF-8");
                filePath = URLDecoder.decode(filePath, "UTF-8");
            } catch (IllegalArgumentException e) {
                // the stored path is no escaped text; it is only probed for its type below
            }
            // A blank caller-supplied name falls back to the original upload name, which then goes
            // into the Content-Disposition header; for example "a b.txt" is sent as "a%20b.txt".
            if (CommonTools.isEmpty(fileName)) {
                fileName = fileRecord.getFileOriginName();
            }

            // 判断路径首位值是否为"/"如果是则去掉避免有的用户传递时传了/有的没有传 造成混乱
            if (filePath.startsWith("/")) {
                filePath = filePath.substring(1);
            }
            Path path = Paths.get(filePath);
            // 根据文件路径确定响应的内容类型
            String contentType = Files.probeContentType(path);

            // Uses the RFC 5987 filename* form so non-ASCII names survive. URLEncoder's "+" for a
            // space becomes "%20". Headers must be set before the output stream is taken.
            response.setHeader("Content-Disposition", String.format("attachment;filename*=utf-8'zh_cn'%s", URLEncoder.encode(fileName, "utf-8").replace("+", "%20")));
            // The type comes from the path's name, not from the stored bytes, and probeContentType
            // returns null when it knows no type for it.
            response.setContentType(contentType);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Both streams are declared outside the copy block so that the finally clause below can
        // close them.
        ServletOutputStream outputStream;
        InputStream in;
        try {
            outputStream = response.getOutputStream();
            in = fileUtils.currentFileServer(fileChannel).inputStreamBySignatureUrl(tenantId, fileId, storageOrig.value());

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Copies in chunks of up to 10240 bytes until read returns -1; a 25000-byte file goes out
        // as 10240, 10240 and 4520 bytes.
        byte[] bufs = new byte[10240];
        int read;
        try {
            while ((read = in.read(bufs, 0, bufs.length)) != -1) {
                outputStream.write(bufs, 0, read);
            }
        } catch (IOException e) {
            logger.error("下载文件发生异常", filePath, e);
            throw new RuntimeException(e);
        } finally {
            // The input is closed before the output, and close errors are swallowed so they cannot
            // replace the result of the copy.
            try {
                if (in != null) {
                    in.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e1) {
            }
        }

    }


    /**
     * Only public image files get a thumbnail URL.
     */
    public String getThumbnail(Long userId,
                               Long tenantId,
                               Long fileId,
                               int height,
                               int width) {

        // The image check comes first: a blank path leaves the type as "" and an unknown type
        // gives null, and both are refused before any policy lookup.
        try {

            FileRecord fileRecord = fileUtils.getFileRecord(userId,tenantId,fileId);
            String filePath=fileRecord.getUrl();
            String contentType="";
            if (filePath != null && filePath.trim().length() != 0) {
                Path path = Paths.get(filePath);
                // 根据文件路径确定内容类型
                contentType = Files.probeContentType(path);
            }
            if(contentType == null || !contentType.startsWith("image")){
                throw new RuntimeException("非图片文件不支持缩略图");
            }

            StorageOrig storageOrig = StorageOrig.getStorageOrig(fileRecord.getStorageOrig());
            if (null == storageOrig) {
                throw new RuntimeException("download storageOrig is null");
            }
            FileChannel fileChannel = FileChannel.getFileChannel(storageOrig);
            Policy policy = Policy.getPolicy(storageOrig);
            if (policy != Policy.PUBLIC_POLICY) {
                throw new RuntimeException("非公共文件不支持获取缩略图url,请下载");
            }
            // getPublicFileUrl reads the record and checks the policy again, and it is given an
            // expiry of 0; the wrapper then builds the thumbnail URL from that signed URL with the
            // given height and width.
            String url=getPublicFileUrl(userId,tenantId,fileId,0L);
            return fileUtils.currentFileServer(fileChannel).getThumbnailUrl(url, height, width);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike getThumbnail, this skips the image check and also serves non-public files. A public
     * file's thumbnail URL is built from its public URL, while any other policy asks the storage
     * API for one. That URL is then opened and streamed into the response.
     */
    public void downLoadThumbnail(final HttpServletResponse response,
                                  final Long userId,
                                  final Long tenantId,
                                  final Long fileId,
                                  final Integer height,
                                  final Integer width) {

        // The value starts as "" and is set in both policy branches before the stream below opens
        // it.
        String thumbnailUrl = "";

        try {
            FileRecord fileRecord = fileUtils.getFileRecord(userId,tenantId,fileId);
            String filePath=fileRecord.getUrl();
            // A blank path leaves the type as ""; a null result from the probe is passed to
            // setContentType unchanged.
            String contentType="";
            if (filePath != null && filePath.trim().length() != 0) {
                Path path = Paths.get(filePath);
                // 根据文件路径确定响应的内容类型
                contentType = Files.probeContentType(path);
            }

            StorageOrig storageOrig = StorageOrig.getStorageOrig(fileRecord.getStorageOrig());
            if (null == storageOrig) {
                throw new RuntimeException("download storageOrig is null");
            }
            FileChannel fileChannel = FileChannel.getFileChannel(storageOrig);
            Policy policy = Policy.getPolicy(storageOrig);
            if (policy == Policy.PUBLIC_POLICY) {
                //公共文件根据公共url生成缩略图url
                String url=getPublicFileUrl(userId,tenantId,fileId,0L);
                thumbnailUrl = fileUtils.currentFileServer(fileChannel).getThumbnailUrl(url, height, width);
            } else {
                // Only the result field of the storage API response is read and used as the
                // thumbnail URL.
                Response<String> thumbnailResponse = fileStorageApiClient.getThumbnail(tenantId, fileId, height, width);
                thumbnailUrl = thumbnailResponse.getResult();
            }

            // The space after "thumb-" is encoded as "%20", as the filename* form needs.
            response.setHeader("Content-Disposition", String.format("attachment;filename*=utf-8'zh_cn'%s", URLEncoder.encode("thumb- " + fileRecord.getFileOriginName(), "utf-8").replace("+", "%20")));
            // The type set here is probed from the original file's path, not from the thumbnail
            // URL.
            response.setContentType(contentType);

        } catch (IOException e) {
            logger.error("下载文件发生异常", e);
            throw new RuntimeException(e);
        }

        byte[] bufs = new byte[10240];
        int read;
        // Try-with-resources closes the output stream and then the input, even when the copy
        // fails; an IOException from opening, copying or closing reaches the catch and is
        // rethrown.
        try (InputStream in = fileUtils.getInputStreamByUrl(thumbnailUrl); ServletOutputStream outputStream = response.getOutputStream();) {

            while ((read = in.read(bufs, 0, bufs.length)) != -1) {
                outputStream.write(bufs, 0, read);
            }
        } catch (IOException e) {
            logger.error("下载文件发生异常", e);
            throw new RuntimeException(e);
        }
    }
}
