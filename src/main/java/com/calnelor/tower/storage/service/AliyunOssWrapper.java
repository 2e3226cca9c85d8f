/*
 * Implements file operations against Aliyun OSS using presigned credentials fetched from
 * FileStorageCacheManger: form POST uploads, downloads through a signed GET URL, thumbnail URLs
 * built from OSS image-processing parameters, and watermark generation delegated to
 * FileWaterMarkApiClient. Upload and download ask the cache manager for the signature or signed
 * URL first and then talk to OSS directly over HTTP. In both, I/O failures are logged and rethrown
 * unchecked as RuntimeException. A main method exercises the MIME lookup used for uploads.
 */
package com.calnelor.tower.storage.service;

import com.aliyun.oss.model.CannedAccessControlList;
import com.aliyun.oss.model.StorageClass;
import com.calnelor.tower.file.client.model.SignatureResult;
import com.calnelor.tower.file.client.model.StorageOrig;
import com.calnelor.tower.file.client.model.WaterMarkStyle;
import com.calnelor.tower.storage.cache.FileStorageCacheManger;
import com.calnelor.tower.storage.client.FileWaterMarkApiClient;
import com.calnelor.tower.storage.constant.ExpireTime;
import com.calnelor.tower.storage.model.UploadFileRequest;
import com.calnelor.tower.storage.utils.CommonTools;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.activation.MimetypesFileTypeMap;

import org.apache.http.Consts;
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

@Component
public class AliyunOssWrapper implements FileWrapper {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private FileStorageCacheManger fileStorageCacheManger;

    @Autowired
    private FileWaterMarkApiClient fileWaterMarkApiClient;

    /**
     * Posts the file to OSS as a multipart PostObject form whose key, policy, access key id and
     * signature come from the cached SignatureResult. A non-200 status becomes an IOException,
     * which the catch wraps in a RuntimeException. The per-call HttpClient is closed in finally
     * whether or not the upload succeeded.
     */
    @Override
    public void uploadFileBySignature(final MultipartFile file, final Long tenantId, final String filePath, final String storageOrig) {
        // Uploads are public read unless the origin is OSS_PRIVATE.
        String objectAcl = CannedAccessControlList.PublicRead.toString();
        if(StorageOrig.OSS_PRIVATE.value().equals(storageOrig)){
            objectAcl = CannedAccessControlList.Private.toString();
        }

        CloseableHttpClient httpClient = null;
        try {
            SignatureResult signatureResult = fileStorageCacheManger.getSignatureResult(tenantId, filePath, storageOrig);
            httpClient = HttpClientBuilder.create().build();
            // RFC6532 mode writes part headers as UTF-8, so a file name with non-ASCII characters
            // goes into the Content-Disposition unescaped.
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.RFC6532);
            ContentType contentType = ContentType.create("multipart/form-data", Consts.UTF_8);
            String fileName = new String(file.getOriginalFilename().getBytes(), "UTF-8");
            multipartEntityBuilder.addPart("x-oss-storage-class", new StringBody(StorageClass.Standard.name(), contentType));
            multipartEntityBuilder.addPart("x-oss-object-acl", new StringBody(objectAcl, contentType));
            multipartEntityBuilder.addPart("key", new StringBody(signatureResult.getFilePath(), contentType));
            multipartEntityBuilder.addPart("policy", new StringBody(signatureResult.getEncodePolicy(), contentType));
            multipartEntityBuilder.addPart("OSSAccessKeyId", new StringBody(signatureResult.getoSSAccessKeyId(), contentType));
            // Asks OSS to answer a successful upload with 200 instead of its default 204, which is
            // what the status check below requires.
            multipartEntityBuilder.addPart("success_action_status", new StringBody("200", contentType));
            multipartEntityBuilder.addPart("signature", new StringBody(signatureResult.getSignature(), contentType));
            MimetypesFileTypeMap fileTypeMap = new MimetypesFileTypeMap();
            // png and pdf are registered explicitly; a name whose extension the map still does not
            // know resolves to application/octet-stream.
            fileTypeMap.addMimeTypes("image/png png");
            fileTypeMap.addMimeTypes("application/pdf pdf");
            String fileContentType = fileTypeMap.getContentType(fileName);
            ContentType ctype = ContentType.create(fileContentType);
            ctype = ctype == null ? ContentType.DEFAULT_BINARY : ctype;
            // The file part is added after all policy fields because OSS PostObject only reads
            // form fields that precede the file field.
            multipartEntityBuilder.addBinaryBody("file", file.getInputStream(), ctype, fileName);
            HttpPost httpPost = new HttpPost(signatureResult.getUrlStr());
            httpPost.setEntity(multipartEntityBuilder.build());
            CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
            logger.info("httpResponse :{}", httpResponse);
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

    /**
     * Resolves a signed GET URL for the stored file, using the OSS expiry from ExpireTime, and
     * opens it. The returned stream reads from the open connection, so the caller must read and
     * close it.
     */
    @Override
    public InputStream inputStreamBySignatureUrl(final Long tenantId,final Long id,final String storageOrig) {
        String urlStr = fileStorageCacheManger.getSignatureUrl(tenantId, id, storageOrig, ExpireTime.OSS_EXPIRE.time());
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            return conn.getInputStream();
        } catch (IOException e) {
            logger.error("inputStreamBySignatureUrl file error:{}", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends OSS image-processing parameters. For example, url a.png with height 100 and width
     * 200 gives a.png?x-oss-process=image/resize,m_fill,h_100,w_200,limit_0. m_fill scales and
     * crops to fill the box exactly, and limit_0 lets OSS enlarge images smaller than the box.
     */
    @Override
    public String getThumbnailUrl(final String url,final int height,final int width) {
        // OSS image processing: resize in fill mode to the given height and width
        return url + "?x-oss-process=image/resize,m_fill,h_" + height+ ",w_" + width + ",limit_0";
    }

    @Override
    public void generateWaterMark(final UploadFileRequest uploadFileRequest,final Long fileId,final StorageOrig storageOrig) {
        Long tenantId = uploadFileRequest.getTenantId();
        // No watermark request, or an empty style string derived from it, means no watermark, so
        // the method returns without calling the watermark client.
        if (uploadFileRequest.getWaterMarkRequest() == null) {
            return;
        }
        String style = CommonTools.getWaterMarkStyle(uploadFileRequest.getWaterMarkRequest());
        if (CommonTools.isEmpty(style)) {
            return;
        }
        WaterMarkStyle waterMarkStyle = new WaterMarkStyle();
        waterMarkStyle.setStyle(style);
        // The watermark client receives the style string plus the origin's string value, keyed by
        // tenant and file id.
        waterMarkStyle.setStorageOrig(storageOrig.value());
        fileWaterMarkApiClient.generateWatermark(tenantId, fileId, waterMarkStyle);
    }


    /**
     * Standalone check of the MIME lookup used during upload: a .pdf path resolves through the
     * registered mapping and prints as application/pdf.
     */
    public static void main(String[] args) {
        MimetypesFileTypeMap fileTypeMap = new MimetypesFileTypeMap();
        fileTypeMap.addMimeTypes("image/png png");
        fileTypeMap.addMimeTypes("application/pdf pdf");
        String fileContentType = fileTypeMap.getContentType("/uewer/sdfe/test.pdf");
        ContentType contentType = ContentType.create(fileContentType);
        System.out.println(contentType);
    }
}
