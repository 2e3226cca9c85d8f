/*
 * Implements FileWrapper for Aliyun OSS: uploads a multipart file by posting a browser-style form
 * with a write signature, opens downloads through a signed read URL, builds resize URLs with OSS
 * image-processing parameters, and asks the remote watermark API to stamp an uploaded file.
 * Signatures come from FileStorageCacheManger, so repeated calls with the same tenant, path or
 * file id and origin reuse one fetched signature. I/O failures are logged and rethrown as
 * RuntimeException.
 */
package com.calnelor.tower.fileclientsdk.service;

import com.aliyun.oss.model.CannedAccessControlList;
import com.aliyun.oss.model.StorageClass;
import com.calnelor.tower.file.client.apiclient.FileWaterMarkApiClient;
import com.calnelor.tower.file.client.model.SignatureResult;
import com.calnelor.tower.file.client.model.StorageOrig;
import com.calnelor.tower.file.client.model.WaterMarkStyle;
import com.calnelor.tower.fileclientsdk.cache.FileStorageCacheManger;
import com.calnelor.tower.fileclientsdk.model.UploadFileRequest;
import com.calnelor.tower.fileclientsdk.utils.CommonTools;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * AliyunOssWrapper.
 */
@Component
public class AliyunOssWrapper implements FileWrapper {

  private Logger logger = LoggerFactory.getLogger(getClass());

  @Autowired
  private FileStorageCacheManger fileStorageCacheManger;


  @Autowired
  private FileWaterMarkApiClient fileWaterMarkApiClient;

  @Override
  public void uploadFileBySignature(MultipartFile file, Long tenantId, String filePath,
      String storageOrig) {

    // Any storage origin other than the private OSS one uploads as public-read.
    String objectAcl = CannedAccessControlList.PublicRead.toString();
    if (StorageOrig.OSS_PRIVATE.value().equals(storageOrig)) {
      objectAcl = CannedAccessControlList.Private.toString();
    }

    // Declared outside the try so the finally block can close it even when fetching the signature
    // or executing the post throws.
    CloseableHttpClient httpClient = null;
    try {

      // The key, policy, access key id, signature and target URL posted below all come from this
      // one result, so they must belong together.
      SignatureResult signatureResult = fileStorageCacheManger
          .getSignatureResult(tenantId, filePath, storageOrig);

      httpClient = HttpClientBuilder.create().build();
      MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
      // A fixed boundary string; BROWSER_COMPATIBLE mode writes only the Content-Disposition
      // header per part, as an HTML form post would.
      multipartEntityBuilder.setBoundary("----WebKitFormBoundaryqnvIfU1fo0mWUXaT");
      multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
      multipartEntityBuilder
          .addPart("x-oss-storage-class", new StringBody(StorageClass.Standard.name(),
              ContentType.MULTIPART_FORM_DATA));
      multipartEntityBuilder
          .addPart("x-oss-object-acl", new StringBody(objectAcl, ContentType.MULTIPART_FORM_DATA));
      multipartEntityBuilder
          .addPart("name", new StringBody(file.getOriginalFilename(), ContentType.MULTIPART_FORM_DATA));
      multipartEntityBuilder.addPart("key", new StringBody(signatureResult.getFilePath(),
          ContentType.MULTIPART_FORM_DATA));
      multipartEntityBuilder.addPart("policy", new StringBody(signatureResult.getEncodePolicy(),
          ContentType.MULTIPART_FORM_DATA));
      multipartEntityBuilder.addPart("OSSAccessKeyId", new StringBody(
          signatureResult.getoSSAccessKeyId(), ContentType.MULTIPART_FORM_DATA));
      // Asks OSS to answer a successful upload with status 200, which is the only status the check
      // below accepts.
      multipartEntityBuilder
          .addPart("success_action_status", new StringBody("200", ContentType.MULTIPART_FORM_DATA));
      multipartEntityBuilder
          .addPart("signature", new StringBody(signatureResult.getSignature(), ContentType.MULTIPART_FORM_DATA));
      // The file part goes last, after every policy field, as OSS post-form uploads expect.
      multipartEntityBuilder.addBinaryBody("file", file.getInputStream());

      HttpPost httpPost = new HttpPost(signatureResult.getUrlStr());
      httpPost.setEntity(multipartEntityBuilder.build());

      CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
      logger.info("httpResponse :{}", httpResponse);
      // Any non-200 status becomes an IOException so it takes the same log-and-rethrow path as
      // network errors.
      if (httpResponse.getStatusLine().getStatusCode() != 200) {
        throw new IOException("upload file fail");
      }

    } catch (IOException e) {
      logger.error("uploadFileBySignature file error", e);
      throw new RuntimeException(e);
    } finally {
      if (httpClient != null) {
        try {
          httpClient.close();
        } catch (IOException e) {
          logger.error("httpclient close error ", e);
        }
      }
    }

  }

  @Override
  public InputStream inputStreamBySignatureUrl(Long tenantId, Long fileId, String storageOrig) {
    String urlStr = fileStorageCacheManger.getSignatureUrl(tenantId, fileId, storageOrig);
    URL url = null;
    HttpURLConnection conn = null;
    try {
      url = new URL(urlStr);
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("GET");
      conn.setConnectTimeout(5000);

      // Returns the live connection stream without reading it; the caller owns it and must close
      // it. An error status (400 or above) makes getInputStream throw, which surfaces as a
      // RuntimeException.
      return conn.getInputStream();

    } catch (IOException e) {
      logger.error("inputStreamBySignatureUrl file error:{}", e);
      throw new RuntimeException(e);
    }

  }

  @Override
  public String getThumbnailUrl(String url, int height, int width) {
    // Example: url a/b.png with height 100 and width 200 gives
    // a/b.png?x-oss-process=image/resize,m_fill,h_100,w_200,limit_0, asking OSS to scale and crop
    // to exactly 100 by 200; limit_0 allows enlarging smaller images.
    return url + "?x-oss-process=image/resize,m_fill,h_" + height + ",w_" + width + ",limit_0";
  }

  @Override
  public void generateWaterMark(UploadFileRequest uploadFileRequest, Long fileId,
      StorageOrig storageOrig) {

    Long tenantId = uploadFileRequest.getTenantId();
    // Watermarking is optional: no request, or options that produce an empty style, skip the
    // remote call silently.
    if (uploadFileRequest.getWaterMarkRequest() == null) {
      return;
    }
    String style = CommonTools.getWaterMarkStyle(uploadFileRequest.getWaterMarkRequest());
    if (CommonTools.isEmpty(style)) {
      return;
    }

    WaterMarkStyle waterMarkStyle = new WaterMarkStyle();
    waterMarkStyle.setStyle(style);
    // The enum is sent as its value() string, the form WaterMarkStyle carries.
    waterMarkStyle.setStorageOrig(storageOrig.value());
    fileWaterMarkApiClient.generateWatermark(tenantId, fileId, waterMarkStyle);

  }


}
