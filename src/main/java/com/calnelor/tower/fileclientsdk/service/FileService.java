/*
 * Spring service that gives tenants file storage. An upload goes through a storage backend chosen
 * by the caller's channel; the file is then recorded, its users are linked and it is watermarked.
 * Files and thumbnails are served either as URLs or as bytes streamed into an HTTP response. Each
 * read loads the file record through FileUtils, turns its stored origin into a StorageOrig, and
 * derives the channel and access policy from that. FileUtils.currentFileServer then picks the
 * FileWrapper for that channel. Listing and deleting records are passed straight to
 * FileRecordApiClient.
 */
package com.calnelor.tower.fileclientsdk.service;

import com.alibaba.fastjson.JSON;
import com.calnelor.tower.file.client.apiclient.FileChannelApiClient;
import com.calnelor.tower.file.client.apiclient.FileRecordApiClient;
import com.calnelor.tower.file.client.apiclient.FileStorageApiClient;
import com.calnelor.tower.file.client.apiclient.FileUserRelApiClient;
import com.calnelor.tower.file.client.apiclient.FileWaterMarkApiClient;
import com.calnelor.tower.file.client.model.FileChannel;
import com.calnelor.tower.file.client.model.FileRecord;
import com.calnelor.tower.file.client.model.Policy;
import com.calnelor.tower.file.client.model.RecordEntity;
import com.calnelor.tower.file.client.model.Response;
import com.calnelor.tower.file.client.model.StorageOrig;
import com.calnelor.tower.fileclientsdk.cache.FileStorageCacheManger;
import com.calnelor.tower.fileclientsdk.model.UploadFileRequest;
import com.calnelor.tower.fileclientsdk.utils.CommonTools;
import com.calnelor.tower.fileclientsdk.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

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
   * Spring injects all collaborators here. The fileWrappers array is kept, but the shown methods
   * pick a backend through FileUtils.currentFileServer instead.
   */
  @Autowired
  public FileService(FileWrapper[] fileWrappers, FileStorageCacheManger fileStorageCacheManger,
                     FileRecordApiClient fileRecordApiClient, FileStorageApiClient fileStorageApiClient,
                     FileWaterMarkApiClient fileWaterMarkApiClient, FileUserRelApiClient fileUserRelApiClient,
                     FileChannelApiClient fileChannelApiClient, FileUtils fileUtils) {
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
   * 文件上传
   *
   * @param uploadFileRequest
   */
  public Long uploadFile(UploadFileRequest uploadFileRequest) {

    // The whole request is logged as JSON before the channel lookup or any validation runs. The
    // method returns the first id that FileUtils.recordFile produces.
    logger.info("upload request :{}", JSON.toJSONString(uploadFileRequest));

    Long tenantId = uploadFileRequest.getTenantId();
    String appId = uploadFileRequest.getAppId();
    //获取渠道
    Response<FileChannel> channel = fileChannelApiClient.getChannel(tenantId, appId);
    // The channel found for this tenant and app is used three times: to validate the request, to
    // derive the storage origin, and to select the backend.
    FileChannel fileChannel = channel.getResult();
    //校验
    CommonTools.checkUploadFileRequest(uploadFileRequest, fileChannel);
    String filePath = uploadFileRequest.getFilePath();

    try {
      // 上传文件
      StorageOrig storageOrig = Objects.requireNonNull(StorageOrig.from(uploadFileRequest.getPolicy(), fileChannel));
      FileWrapper fileWrapper = fileUtils.currentFileServer(fileChannel);
      // The existence check only runs when overwrite is off. If the path already exists, the
      // method stops before any bytes are sent, and the catch below rewraps that error.
      if (!uploadFileRequest.getOverwrite()) {
        //校验文件是否存在
        boolean exist = fileStorageApiClient.checkFileExsit(tenantId, filePath, storageOrig);
        if (exist) {
          throw new RuntimeException("文件已存在");
        }
      }
      // The record is created only after the bytes are stored. Its first id is then used for both
      // the user relation and the watermark, so these steps must stay in this order.
      fileWrapper.uploadFileBySignature(uploadFileRequest.getFile(), tenantId, filePath, storageOrig.value());
      // 创建file_record记录
      List<Long> fileIds = fileUtils.recordFile(uploadFileRequest, storageOrig, filePath);
      //生成用户文件关系
      fileUtils.generateUserRel(tenantId, fileIds.get(0), uploadFileRequest.getUserId(), uploadFileRequest.getPriviledgeRequests());
      //生成文件水印
      fileWrapper.generateWaterMark(uploadFileRequest, fileIds.get(0), storageOrig);

      return fileIds.get(0);
    } catch (Exception e) {
      // Every failure in the upload sequence lands here, including the validation of storage
      // origin and the existence check. Each is logged and rethrown as one RuntimeException that
      // carries the cause.
      logger.error("oss upload file error", e);
      throw new RuntimeException("upload file error, caused by:", e);
    }
  }

  /**
   * 获取文件列表
   *
   * @param tenantId
   * @param key
   * @param keyPrefix
   * @param storageOrig
   * @param page
   * @param row
   * @return
   */
  public Response<List<RecordEntity>> fileLists(Long tenantId, String key, String keyPrefix, StorageOrig storageOrig, List<Long> ids, Integer page, Integer row) {

    // Pure pass-through: filtering by key, prefix, origin and ids, and paging by page and row, are
    // all done by the record API.
    return fileRecordApiClient.fileLists(tenantId, key, keyPrefix, storageOrig, ids, page, row);
  }

  /**
   * 文件删除
   *
   * @param tenantId
   * @param fileIds
   */
  public Response deleteFileRecords(Long tenantId, List<Long> fileIds) {
    // Deletion is handed to the record client's fileRecords call with the tenant and the list of
    // ids.
    return fileRecordApiClient.fileRecords(tenantId, fileIds);
  }

  /**
   * 获取公共文件url
   *
   * @param userId
   * @param tenantId
   * @param fileId
   * @return
   */
  public String getPublicFileUrl(Long userId, Long tenantId, Long fileId) {

    // The record is looked up together with the user id. The record supplies both the storage
    // origin and the relative object path used to build the URL.
    FileRecord fileRecord = fileUtils.getFileRecord(userId, tenantId, fileId);
    StorageOrig storageOrig = StorageOrig.getStorageOrig(fileRecord.getStorageOrig());

    if (null == storageOrig) {
      throw new RuntimeException("download storageOrig is null");
    }
    FileChannel fileChannel = FileChannel.getFileChannel(storageOrig);
    Policy policy = Policy.getPolicy(storageOrig);

    // Only files under the public policy get a URL here. Any other policy is refused rather than
    // given a signed link.
    if (policy != Policy.PUBLIC_POLICY) {
      throw new RuntimeException("非公共文件不提供url");
    }
    String urlStr = fileStorageCacheManger.getSignatureUrl(tenantId, fileId, storageOrig.value());
    URL url;
    try {
      url = new URL(urlStr);
      return url.getProtocol() + "://" + url.getHost() + "/" + fileRecord.getUrl();

    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * 下载文件
   *
   * @param response
   * @param userId
   * @param tenantId
   * @param fileId
   */
  public void downloadFile(HttpServletResponse response, Long userId, Long tenantId, Long fileId, String fileName) {

    // Missing arguments fail fast with a NullPointerException, before any remote call is made.
    Objects.requireNonNull(response);
    Objects.requireNonNull(userId);
    Objects.requireNonNull(tenantId);
    Objects.requireNonNull(fileId);

    // The permission check comes before the record is read. Users without a relation to the file
    // are rejected without touching storage.
    boolean granted = fileUserRelApiClient.getUserIds(tenantId, fileId, userId);
    if (!granted) {
      throw new RuntimeException("current user can not oprate this file.");
    }
    FileRecord fileRecord = fileUtils.getFileRecord(userId, tenantId, fileId);
    StorageOrig storageOrig = StorageOrig.getStorageOrig(fileRecord.getStorageOrig());

    if (null == storageOrig) {
      throw new RuntimeException("download storageOrig is null");
    }
    FileChannel fileChannel = FileChannel.getFileChannel(storageOrig);
    Policy policy = Policy.getPolicy(storageOrig);

    // The record's url serves two purposes: it is the storage path, and the only input for
    // guessing the content type. A blank value is rejected.
    String filePath = fileRecord.getUrl();
    if (filePath == null || filePath.trim().length() == 0) {
      throw new RuntimeException("请输入要下载的文件");
    }
    ServletOutputStream outputStream;
    try {
      // The stored path is decoded twice, so a value encoded twice ends up plain; a literal "%"
      // left after the first pass is decoded again, and one that starts no escape stops the
      // decoding there.
      try {
        filePath = URLDecoder.decode(filePath, "UTF-8");
        filePath = URLDecoder.decode(filePath, "UTF-8");
      } catch (IllegalArgumentException e) {
        // the stored path is no escaped text; it is only probed for its type below
      }
      // If the caller passes an empty name, the download is offered under the file's original
      // upload name.
      if (CommonTools.isEmpty(fileName)) {
        fileName = fileRecord.getFileOriginName();
      }
      // The leading slash is removed so Paths.get sees a relative name. Files.probeContentType
      // judges the type from that name and may return null when it cannot tell.
      if (filePath.startsWith("/")) {
        filePath = filePath.substring(1);
      }
      Path path = Paths.get(filePath);
      String contentType = Files.probeContentType(path);

      // The RFC 5987 filename* form carries a UTF-8 encoded name so non-ASCII names survive;
      // URLEncoder's "+" for a space becomes "%20".
      response.setHeader("Content-Disposition", String.format("attachment;filename*=utf-8'zh_cn'%s", URLEncoder.encode(fileName, "utf-8").replace("+", "%20")));
      response.setContentType(contentType);
      outputStream = response.getOutputStream();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    // The backend stream is opened outside the try blocks. Failures while fetching it propagate as
    // thrown by the backend.
    InputStream in = fileUtils.currentFileServer(fileChannel).inputStreamBySignatureUrl(tenantId, fileId, storageOrig.value());
    // The file is copied in 10 KB chunks until read returns -1. Each write uses the actual count
    // read, so a short final chunk is not padded.
    byte[] bufs = new byte[10240];
    int read = 0;
    try {
      while ((read = in.read(bufs, 0, bufs.length)) != -1) {
        outputStream.write(bufs, 0, read);
      }
    } catch (IOException e) {
      logger.error("下载文件发生异常", filePath, e);
      throw new RuntimeException(e);
    } finally {
      // Both streams are closed whether or not the copy succeeded. Exceptions thrown while closing
      // are swallowed so they cannot hide the original error.
      try {
        if (in != null) {
          in.close();
        }
        if (outputStream != null) {
          outputStream.close();
        }
      } catch (IOException ioe) {
      }
    }
  }

  /**
   * 获取缩略图
   *
   * @param userId
   * @param tenantId
   * @param fileId
   * @return
   */
  public String getThumbnail(Long userId, Long tenantId, Long fileId, int height, int width) {
    // The image check runs before the policy check. The type is probed only from the record's
    // path, and a blank path leaves an empty type, which is rejected as well as a null one.
    try {
      FileRecord fileRecord = fileUtils.getFileRecord(userId, tenantId, fileId);
      String filePath = fileRecord.getUrl();
      String contentType = "";
      if (filePath != null && filePath.trim().length() != 0) {
        Path path = Paths.get(filePath);
        contentType = Files.probeContentType(path);
      }
      if (contentType == null || !contentType.startsWith("image")) {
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
      // getPublicFileUrl loads the record again and repeats the policy check, then builds the
      // public URL. The backend turns that URL into a thumbnail URL of the given height and width.
      String url = getPublicFileUrl(userId, tenantId, fileId);
      return fileUtils.currentFileServer(fileChannel).getThumbnailUrl(url, height, width);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * 下载缩略图
   *
   * @param response
   * @param userId
   * @param tenantId
   * @param fileId
   */
  public void downLoadThumbnail(HttpServletResponse response, Long userId, Long tenantId, Long fileId,
                                Integer height, Integer width) {
    // Unlike getThumbnail, this method does not require an image type. The content type comes from
    // the original file's path and stays an empty string when that path is blank.
    String thumbnailUrl = "";
    try {
      FileRecord fileRecord = fileUtils.getFileRecord(userId, tenantId, fileId);
      String filePath = fileRecord.getUrl();
      String contentType = "";
      if (filePath != null && filePath.trim().length() != 0) {
        Path path = Paths.get(filePath);
        contentType = Files.probeContentType(path);
      }

      StorageOrig storageOrig = StorageOrig.getStorageOrig(fileRecord.getStorageOrig());

      if (null == storageOrig) {
        throw new RuntimeException("download storageOrig is null");
      }
      FileChannel fileChannel = FileChannel.getFileChannel(storageOrig);

      Policy policy = Policy.getPolicy(storageOrig);
      // Public files get their thumbnail URL from the backend, built on the public URL. Other
      // files ask the storage API, whose result is cast to a String URL.
      if (policy == Policy.PUBLIC_POLICY) {
        String url = getPublicFileUrl(userId, tenantId, fileId);
        thumbnailUrl = fileUtils.currentFileServer(fileChannel).getThumbnailUrl(url, height, width);
      } else {
        thumbnailUrl = (String) fileStorageApiClient.getThumbnail(tenantId, fileId, height, width).getResult();
      }
      // The download name is the original name with the prefix "thumb- ". It is encoded the same
      // way as in downloadFile, so spaces become "%20".
      response.setHeader("Content-Disposition", String.format("attachment;filename*=utf-8'zh_cn'%s", URLEncoder.encode("thumb- " + fileRecord.getFileOriginName(), "utf-8").replace("+", "%20")));
      response.setContentType(contentType);
    } catch (IOException e) {
      logger.error("下载文件发生异常", e);
      throw new RuntimeException(e);
    }

    byte[] bufs = new byte[10240];
    int read = 0;
    // Try-with-resources closes both the URL stream and the servlet stream after the 10 KB copy
    // loop, including when a read or write fails.
    try (
        InputStream in = fileUtils.getInputStreamByUrl(thumbnailUrl);
        ServletOutputStream outputStream = response.getOutputStream();) {
      while ((read = in.read(bufs, 0, bufs.length)) != -1) {
        outputStream.write(bufs, 0, read);
      }
    } catch (IOException e) {
      logger.error("下载文件发生异常", e);
      throw new RuntimeException(e);
    }
  }
}
