/*
 * Runs the library end to end as a host application would. It starts FileServiceStandIn with a
 * client id and secret, points the library's system properties at it, builds a Spring context from
 * StorageConfig, then uploads one file and reads its link, downloads it and deletes it. The
 * properties are set before the context is built, and the server is stopped in a finally block so
 * it is shut down even when a step fails.
 */
package com.calnelor.tower.storage;

import com.calnelor.tower.file.client.model.Policy;
import com.calnelor.tower.file.client.model.Response;
import com.calnelor.tower.file.service.FileServiceStandIn;
import com.calnelor.tower.storage.config.StorageConfig;
import com.calnelor.tower.storage.model.UploadFileRequest;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Does a host's part against the stand-in servers in stubs/file-service: uploads the file named
 * on the command line, prints its id and public URL, reads it back and deletes it.
 */
public class StorageExample {

    public static void main(String[] args) throws Exception {
        FileServiceStandIn standIn = FileServiceStandIn.start("example-client", "example-secret");
        // The file service is reached under "/api" on the same base URL that serves the gateway.
        System.setProperty("file.domain", standIn.baseUrl() + "/api");
        System.setProperty("tower.gateway.domain", standIn.baseUrl());
        // The same client id and secret the server was started with, so the gateway login
        // succeeds.
        System.setProperty("tower.gateway.clientId", "example-client");
        System.setProperty("tower.gateway.secret", "example-secret");
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(StorageConfig.class)) {
            StorageFactory storageFactory = context.getBean(StorageFactory.class);
            File file = new File(args[0]);
            UploadFileRequest request = new UploadFileRequest();
            request.setTenantId(1L);
            request.setAppId("example-app");
            request.setUserId(1L);
            request.setPolicy(Policy.PUBLIC_POLICY);
            request.setFilePath("/example");
            // No expiry and overwrite on, so running the example twice on one file name replaces
            // the earlier object.
            request.setExpires(0);
            request.setOverwrite(true);
            // MockMultipartFile wraps the file's bytes as a multipart upload with no content type,
            // so an ordinary file can go through uploadFile.
            request.setFile(new MockMultipartFile("file", file.getName(), null, Files.readAllBytes(file.toPath())));

            Long id = storageFactory.uploadFile(request);
            System.out.println("id: " + id);
            System.out.println("url: " + storageFactory.getPublicFileUrl(1L, 1L, id));
            // User 1 of tenant 1 reads the file back; the printed count can be compared with the
            // file's length on disk.
            try (InputStream in = storageFactory.downloadInputStream(1L, 1L, id, null)) {
                System.out.println("bytes read back: " + IOUtils.toByteArray(in).length + " of " + file.length());
            }
            // The answer's code and message are printed as they come, whether the delete worked or
            // not.
            Response answer = storageFactory.deleteFile(1L, id);
            System.out.println("delete: " + answer.getCode() + " " + answer.getMessage());
        } finally {
            standIn.stop();
        }
    }
}
