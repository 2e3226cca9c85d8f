/*
 * Uploads a multipart file to object storage and serves stored files back as unsigned public URLs,
 * byte streams or thumbnails. An upload builds a tenant-prefixed path, optionally checks that the
 * path is free, gets a cached signature for it, uploads through the wrapper for the file's
 * channel, then records the file and adds a watermark. Reads first load the file record and turn
 * its stored origin into a channel and policy, which decide whether a public URL may be built or
 * bytes must be streamed. Listing and deleting go straight to the record API client.
 */
package com.calnelor.tower.fileclientsdk;

import com.calnelor.tower.file.client.model.FileChannel;
import com.calnelor.tower.file.client.model.FileRecord;
import com.calnelor.tower.file.client.model.Policy;
import com.calnelor.tower.file.client.model.SignatureResult;
import com.calnelor.tower.file.client.model.StorageOrig;
import com.calnelor.tower.file.client.model.response.FileRecordResponse;
import com.calnelor.tower.file.client.model.response.Response;
import com.calnelor.tower.fileclientsdk.cache.FileStorageCacheManger;
import com.calnelor.tower.fileclientsdk.client.FileRecordApiClient;
import com.calnelor.tower.fileclientsdk.client.FileStorageApiClient;
import com.calnelor.tower.fileclientsdk.client.FileWaterMarkApiClient;
import com.calnelor.tower.fileclientsdk.model.UploadFileRequest;
import com.calnelor.tower.fileclientsdk.service.FileWrapper;
import com.calnelor.tower.fileclientsdk.utils.CommonTools;
import com.calnelor.tower.fileclientsdk.utils.JsonUtils;
import com.calnelor.tower.fileclientsdk.utils.PbeUtils;

import java.io.IOException;
import java.io.InputStream;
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
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileService {

  private Logger logger = LoggerFactory.getLogger(getClass());

  private FileWrapper[] fileWrappers;
  private FileStorageCacheManger fileStorageCacheManger;
  private FileRecordApiClient fileRecordApiClient;
  private FileStorageApiClient fileStorageApiClient;
  private FileWaterMarkApiClient fileWaterMarkApiClient;
  /**
   * Picks the wrapper for a channel and handles record lookup, recording, watermarking and opening
   * URL streams for every method below.
   */
  private FileUtils fileUtils;
  private PbeUtils pbeUtils;

  @Autowired
  public FileService(FileWrapper[] fileWrappers, FileStorageCacheManger fileStorageCacheManger,
      FileRecordApiClient fileRecordApiClient,FileStorageApiClient fileStorageApiClient,FileWaterMarkApiClient fileWaterMarkApiClient, FileUtils fileUtils, PbeUtils pbeUtils) {
    this.fileWrappers = fileWrappers;
    this.fileStorageCacheManger = fileStorageCacheManger;
    this.fileRecordApiClient = fileRecordApiClient;
    this.fileStorageApiClient = fileStorageApiClient;
    this.fileWaterMarkApiClient = fileWaterMarkApiClient;
    this.fileUtils = fileUtils;
    this.pbeUtils = pbeUtils;
  }

  /**
   * 上传文件
   */
  public Long uploadFile(UploadFileRequest uploadFileRequest) {

    // Validation runs before any field is read or any remote call is made.
    CommonTools.checkUploadFileRequest(uploadFileRequest);

    Long tenantId = uploadFileRequest.getTenantId();
    Policy policy = uploadFileRequest.getPolicy();
    FileChannel fileChannel = uploadFileRequest.getFileChannel();
    boolean overwrite = uploadFileRequest.getOverwrite();

    // 租户ID/文件路径/文件名称.文件类型
    String filePath = CommonTools.checkFilePath(uploadFileRequest.getFilePath());
    MultipartFile file = uploadFileRequest.getFile();
    String originalFilename = file.getOriginalFilename();
    try {
      // Example: tenant 7, path "docs" and file "a.pdf" give "7/docs/a.pdf"; the existence check,
      // the signature and the record all use this full path.
      filePath = String.valueOf(tenantId) + "/" + filePath + "/" + originalFilename;
      // An unsupported policy and channel pair fails here with a NullPointerException, which the
      // catch below wraps like any other failure.
      StorageOrig storageOrig = Objects.requireNonNull(StorageOrig.from(policy, fileChannel));
      FileWrapper fileWrapper = fileUtils.currentFileServer(fileChannel);
      // The salt is fetched before uploading and handed to recordFile, so it is stored with the
      // new record.
      byte[] salt = pbeUtils.getSalt();
      //只去根据路径解决重复
      if (!overwrite) {
        // Duplicates are detected only by full path and storage origin. Even the "already exists"
        // error is caught below and rethrown as "upload file error" with the original as cause.
        boolean exist = fileStorageApiClient.checkFileExsit(tenantId, filePath, storageOrig.value());
        if (exist) {
          throw new RuntimeException("文件已存在");
        }
      }
      // The signature is requested for exactly the path and origin the upload writes to.
      SignatureResult signatureResult = fileStorageCacheManger.getSignatureResult(tenantId, filePath, storageOrig.value());

      // upload
      fileWrapper.uploadFileBySignature(file, signatureResult);

      // 记录文件信息
      List<Long> fileIds = fileUtils.recordFile(uploadFileRequest, storageOrig, filePath,salt);

      //生成水印
      fileUtils.generateWaterMark(uploadFileRequest, fileIds.get(0) ,storageOrig);

      // Only the first of the recorded ids is returned.
      return fileIds.get(0);
    } catch (Exception e) {
      logger.error("oss upload file error", e);
      throw new RuntimeException("upload file error, caused by:", e);
    }
  }

  /**
   * 文件查询
   * @param tenantId
   * @param key
   * @param keyPrefix
   * @param storageOrig
   * @param ids
   * @param page
   * @param row
   * @return
   */
  public FileRecordResponse fileLists(Long tenantId,String key,String keyPrefix,StorageOrig storageOrig,List<Long> ids,Integer page,Integer row){
    // storageOrig must be non-null, since its value() is sent to the record API instead of the
    // enum.
    return fileRecordApiClient.fileLists(tenantId,key,keyPrefix,storageOrig.value(),ids,page,row);
  }

  /**
   * 文件删除
   * @param tenantId
   * @param fileIds
   * @return
   */
  public Response deleteFileRecords(Long tenantId,List<Long> fileIds){
    // Passes tenant and ids to the record API and returns its response unchanged.
    return fileRecordApiClient.fileRecords(tenantId,fileIds);
  }

  /**
   * 获取无签名URL,仅限公共空间有效,其他空间抛出异常
   * @param tenantId
   * @param fileId
   * @return
   */
  public String getPublicFileUrl(Long userId, Long tenantId, Long fileId) {
    FileRecord fileRecord = fileUtils.getFileRecord(userId,tenantId,fileId);
    // The record keeps the origin as a stored value; a value with no matching origin gives null
    // and is rejected.
    StorageOrig storageOrig = StorageOrig.getStorageType(fileRecord.getStorageOrig());
    if (null == storageOrig) {
      throw new RuntimeException("download storageOrig is null");
    }
    FileChannel fileChannel = FileChannel.getFileChannel(storageOrig);
    Policy policy = Policy.getPolicy(storageOrig);
    // Only public-policy files get an unsigned URL; every other policy throws.
    if (policy != Policy.PUBLIC_POLICY){
      throw new RuntimeException("非公共文件不提供url");
    }
    String urlStr =  fileStorageCacheManger.getSignatureUrl(tenantId, fileId);
    try {
      URL url = new URL(urlStr);
      return url.getProtocol() + "://" + url.getHost() +  "/" + fileRecord.getUrl();
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * 输出流下载方式
   * @param response
   * @param userId
   * @param tenantId
   * @param fileId
   * @param fileName
   */
  public void downloadFile(HttpServletResponse response,Long userId,Long tenantId, Long fileId, String fileName) {
    // Arguments are checked before the record lookup so a missing one fails before any remote
    // call.
    Objects.requireNonNull(response);
    Objects.requireNonNull(userId);
    Objects.requireNonNull(tenantId);
    Objects.requireNonNull(fileId);
    FileRecord fileRecord = fileUtils.getFileRecord(userId,tenantId,fileId);
    StorageOrig storageOrig = StorageOrig.getStorageType(fileRecord.getStorageOrig());
    if (null == storageOrig) {
      throw new RuntimeException("download storageOrig is null");
    }
    FileChannel fileChannel = FileChannel.getFileChannel(storageOrig);
    Policy policy = Policy.getPolicy(storageOrig);
    // setting headers
    String filePath = fileRecord.getUrl();
    if (filePath == null || filePath.trim().length() == 0) {
      throw new RuntimeException("请输入要下载的文件");
    }
    ServletOutputStream outputStream = null;
    try {
      // Decoded twice so a doubly encoded stored url is fully restored, e.g. "%2520" becomes "%20"
      // and then " "; a "%" that starts no escape stops the decoding there.
      try {
        filePath = URLDecoder.decode(filePath, "UTF-8");
        filePath = URLDecoder.decode(filePath, "UTF-8");
      } catch (IllegalArgumentException e) {
        // the stored path is no escaped text; it is only probed for its type below
      }
      // With no requested name, the header uses the name the file was uploaded with.
      if (CommonTools.isEmpty(fileName)) {
        fileName = fileRecord.getFileOriginName();
      }
      // A leading slash is removed so Paths.get yields a relative path whose file name is used to
      // guess the type.
      if (filePath.startsWith("/")){
        filePath = filePath.substring(1);
      }
      Path path = Paths.get(filePath);
      // probeContentType guesses from the name only and may return null when the type is unknown.
      String contentType = Files.probeContentType(path);
      // RFC 5987 form charset'language'value, so non-ASCII names survive in the header; a space is
      // "%20", not URLEncoder's "+".
      response.setHeader("Content-Disposition", String.format("attachment;filename*=utf-8'zh_cn'%s", URLEncoder.encode(fileName, "utf-8").replace("+", "%20")));
      response.setContentType(contentType);
      // The output stream is taken only after both headers are set, since headers must be written
      // before the body.
      outputStream = response.getOutputStream();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    // Bytes come from the file's signed URL through the wrapper for its channel, not from the
    // stored path.
    InputStream in = fileUtils.currentFileServer(fileChannel).inputStreamBySignatureUrl(tenantId, fileId);
    // The 10 KiB buffer is reused; only the count actually read is written on each pass.
    byte[] bufs = new byte[10 * 1024];
    int read;
    try {
      while ((read = in.read(bufs, 0, bufs.length)) != -1) {
        outputStream.write(bufs, 0, read);
      }
    } catch (IOException e) {
      logger.error("下载文件发生异常", filePath, e);
      throw new RuntimeException(e);
    } finally {
      // Both streams are closed even when copying fails. Close errors are ignored so they never
      // replace the copy's exception.
      try {
        if (in != null) {
          in.close();
        }
        if (outputStream != null) {
          outputStream.close();
        }
      } catch (IOException e) {
      }
    }
  }

  /**
   * url下载方式
   * @param userId
   * @param tenantId
   * @param fileId
   * @param height
   * @param width
   * @return
   */
  public  String getThumbnail(Long userId,Long tenantId,Long fileId,int height, int width) {
    try {
      FileRecord fileRecord = fileUtils.getFileRecord(userId,tenantId,fileId);
      String filePath = fileRecord.getUrl();
      String contentType = "";
      // The type is guessed from the stored url's file name. An empty url leaves "", which then
      // fails the image check.
      if (filePath != null && filePath.trim().length() != 0) {
        Path path = Paths.get(filePath);
        contentType = Files.probeContentType(path);
      }
      // These RuntimeExceptions, like an IOException from content-type probing, reach the caller.
      if (contentType == null || !contentType.startsWith("image")){
        throw new RuntimeException("非图片文件不支持缩略图");
      }
      // The image check runs before the policy lookup, so a non-image file is rejected whatever
      // its policy.
      StorageOrig storageOrig = StorageOrig.getStorageType(fileRecord.getStorageOrig());
      if (null == storageOrig) {
        throw new RuntimeException("download storageOrig is null");
      }
      FileChannel fileChannel = FileChannel.getFileChannel(storageOrig);
      Policy policy = Policy.getPolicy(storageOrig);
      if (policy != Policy.PUBLIC_POLICY){
        throw new RuntimeException("非公共文件不支持获取缩略图url,请下载");
      }
      // getPublicFileUrl loads the record again and repeats the public-policy check before the
      // wrapper builds the thumbnail URL.
      String url  = getPublicFileUrl(userId,tenantId,fileId);
      return fileUtils.currentFileServer(fileChannel).getThumbnailUrl(url,height,width);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * url下载方式
   * @param response
   * @param userId
   * @param tenantId
   * @param fileId
   * @param height
   * @param width
   */
  public  void downLoadThumbnail(HttpServletResponse response, Long userId,Long tenantId, Long fileId,Integer height,Integer width) {
    String thumbnailUrl = "";
    try {
      FileRecord fileRecord = fileUtils.getFileRecord(userId, tenantId, fileId);
      String filePath = fileRecord.getUrl();
      // Unlike getThumbnail, there is no image check here; the guessed type, possibly "" or null,
      // is sent as the response type.
      String contentType = "";
      if (filePath != null && filePath.trim().length() != 0) {
        Path path = Paths.get(filePath);
        contentType = Files.probeContentType(path);
      }
      StorageOrig storageOrig = StorageOrig.getStorageType(fileRecord.getStorageOrig());
      if (null == storageOrig) {
        throw new RuntimeException("download storageOrig is null");
      }
      FileChannel fileChannel = FileChannel.getFileChannel(storageOrig);
      Policy policy = Policy.getPolicy(storageOrig);
      // Public files get a thumbnail URL built from their unsigned URL. Other policies ask the
      // storage API, whose result is serialized to JSON and read back as a String.
      if (policy == Policy.PUBLIC_POLICY){
        String url  = getPublicFileUrl(userId, tenantId,fileId);
        thumbnailUrl = fileUtils.currentFileServer(fileChannel).getThumbnailUrl(url,height,width);
      }else {
        thumbnailUrl = JsonUtils.writeFastJsonToObject(JsonUtils.writeObjectToFastJson(fileStorageApiClient.getThumbnail(tenantId, fileId, height,width).getResult()), String.class);
      }
      // The name is "thumb- " plus the original name; the space after the dash is encoded as
      // "%20".
      response.setHeader("Content-Disposition", String.format("attachment;filename*=utf-8'zh_cn'%s", URLEncoder.encode("thumb- " + fileRecord.getFileOriginName(), "utf-8").replace("+", "%20")));
      response.setContentType(contentType);
    } catch (IOException e) {
      logger.error("下载文件发生异常", e);
      throw new RuntimeException(e);
    }
    byte[] bufs = new byte[10 * 1024];
    int read;

    // Try-with-resources closes both the URL stream and the servlet stream, whether or not the
    // copy fails.
    try (InputStream in = fileUtils.getInputStreamByUrl(thumbnailUrl);
         ServletOutputStream outputStream = response.getOutputStream()) {
      while ((read = in.read(bufs, 0, bufs.length)) != -1) {
        outputStream.write(bufs, 0, read);
      }
    } catch (IOException e) {
      logger.error("下载文件发生异常", e);
      throw new RuntimeException(e);
    }

  }
}
