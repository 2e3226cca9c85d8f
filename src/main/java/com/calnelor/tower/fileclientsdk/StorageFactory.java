/*
 * Thin Spring facade over FileService: each public method forwards its arguments unchanged and
 * returns whatever the service returns, so upload, download, public-URL and thumbnail behaviour
 * all live in the injected service.
 */
package com.calnelor.tower.fileclientsdk;

import com.calnelor.tower.fileclientsdk.model.UploadFileRequest;
import com.calnelor.tower.fileclientsdk.service.FileService;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * StorageFactory.
 */
@Component
public class StorageFactory {
  /**
   * Field-injected, so the class works only as a Spring bean; a StorageFactory built with new has
   * a null service and every call throws NullPointerException.
   */
  @Autowired
  private FileService fileService;

  public Long uploadFile(final UploadFileRequest req) {
    return fileService.uploadFile(req);
  }

  public void downloadFile(HttpServletResponse response, Long userId, Long tenantId, Long fileId,
      String fileName) {
    fileService.downloadFile(response, userId, tenantId, fileId, fileName);
  }

  public String getPublicFileUrl(Long userId, Long tenantId, Long fileId) {
    return fileService.getPublicFileUrl(userId, tenantId, fileId);
  }

  public String getThumbnail(Long userId, Long tenantId, Long fileId, int height, int width) {
    return fileService.getThumbnail(userId, tenantId, fileId, height, width);
  }

  public void downLoadThumbnail(HttpServletResponse response, Long userId, Long tenantId,
      Long fileId, Integer height, Integer width) {
    fileService.downLoadThumbnail(response, userId, tenantId, fileId, height, width);
  }
}
