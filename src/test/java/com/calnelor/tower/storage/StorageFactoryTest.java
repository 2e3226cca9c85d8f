/*
 * Drives StorageFactory and FileService through the shared CONTEXT against the STAND_IN server,
 * then checks what each call left there: stored objects and their ACLs, records listed by
 * FileService.fileLists, grants, watermark styles and login counts. Each test works under its own
 * tenant, 10 to 21, so one test's records never show up in another's listings, although the
 * context and server live for the whole run. Uploads go through OSS_APP as user USER with
 * overwrite on, unless a test changes that; a few use MINIO_APP.
 */
package com.calnelor.tower.storage;

import static com.calnelor.tower.storage.StorageTestContext.CONTEXT;
import static com.calnelor.tower.storage.StorageTestContext.MINIO_APP;
import static com.calnelor.tower.storage.StorageTestContext.OSS_APP;
import static com.calnelor.tower.storage.StorageTestContext.STAND_IN;
import static com.calnelor.tower.storage.StorageTestContext.image;
import static com.calnelor.tower.storage.StorageTestContext.png;
import static com.calnelor.tower.storage.StorageTestContext.read;
import static com.calnelor.tower.storage.StorageTestContext.unreadable;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnelor.tower.file.client.model.FileChannel;
import com.calnelor.tower.file.client.model.Policy;
import com.calnelor.tower.file.client.model.RecordEntity;
import com.calnelor.tower.file.client.model.ResponseCodes;
import com.calnelor.tower.file.client.model.StorageOrig;
import com.calnelor.tower.storage.client.GatewayClient;
import com.calnelor.tower.storage.model.PriviledgeRequest;
import com.calnelor.tower.storage.model.PriviledgeType;
import com.calnelor.tower.storage.model.UploadFileRequest;
import com.calnelor.tower.storage.model.WaterMarkRequest;
import com.calnelor.tower.storage.service.FileService;
import com.calnelor.tower.storage.utils.CommonTools;
import com.calnelor.tower.storage.utils.FileUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

class StorageFactoryTest {

    /**
     * Owner of every upload here, who may download its own files; user 9 stands for someone with
     * no grant.
     */
    private static final Long USER = 5L;

    private final StorageFactory storageFactory = CONTEXT.getBean(StorageFactory.class);
    private final FileService fileService = CONTEXT.getBean(FileService.class);

    /**
     * expires 0 and overwrite true by default; tests change single fields on the result before
     * uploading.
     */
    private static UploadFileRequest request(Long tenantId, String appId, Policy policy, String path, String name, byte[] bytes) {
        UploadFileRequest request = new UploadFileRequest();
        request.setTenantId(tenantId);
        request.setAppId(appId);
        request.setUserId(USER);
        request.setPolicy(policy);
        request.setFilePath(path);
        request.setExpires(0);
        request.setOverwrite(true);
        request.setFile(new MockMultipartFile("file", name, null, bytes));
        return request;
    }

    private Long upload(Long tenantId, Policy policy, String name, byte[] bytes) {
        return storageFactory.uploadFile(request(tenantId, OSS_APP, policy, "/docs", name, bytes));
    }

    private RecordEntity record(Long tenantId, Long id) {
        // Asks for one id, page 1 of size 1, and takes the first record; an id missing from the
        // tenant gives an empty list and get(0) throws.
        return fileService.fileLists(tenantId, null, null, null, Collections.singletonList(id), 1, 1).getResult().get(0);
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        // Every byte is 'x', so contents compare easily and only the size varies.
        Arrays.fill(bytes, (byte) 'x');
        return bytes;
    }

    @Test
    void uploadFileStoresTheObjectAndItsRecordUnderEitherPolicy() {
        for (Policy policy : Policy.values()) {
            Long id = upload(10L, policy, "notes.txt", bytes(1500));

            RecordEntity record = record(10L, id);
            // The key is the policy's value, the tenant, the folder without its leading slash and
            // the file name.
            String key = policy.value() + "/10/docs/notes.txt";
            assertEquals(key, record.getUrl());
            assertEquals("notes.txt", record.getFileOriginName());
            assertEquals(".txt", record.getFileType());
            // 1500 bytes is listed as "1KB", a whole number of kilobytes.
            assertEquals("1KB", record.getFileSize());
            // The origin combines the policy with the OSS channel, so each loop round expects a
            // different value.
            assertEquals(StorageOrig.from(policy, FileChannel.OSS).value(), record.getStorageOrig());
            assertArrayEquals(bytes(1500), STAND_IN.object(key));
            // The ACL follows the policy: "public-read" for public, "private" for private.
            assertEquals(policy == Policy.PUBLIC_POLICY ? "public-read" : "private", STAND_IN.acl(key));
        }
    }

    @Test
    void uploadFileGrantsUsersAndAsksForTheWatermark() throws IOException {
        byte[] png = png(120, 80);
        UploadFileRequest request = request(11L, OSS_APP, Policy.PUBLIC_POLICY, "/marked", "logo.png", png);
        PriviledgeRequest grant = new PriviledgeRequest();
        grant.setPriviledgeType(PriviledgeType.USER);
        // Users 7 and 8 get the file; the checks below show user 8 allowed and user 9 refused.
        grant.setId("7,8");
        request.setPriviledgeRequests(Collections.singletonList(grant));
        WaterMarkRequest waterMark = new WaterMarkRequest();
        waterMark.setTextWaterMark("mark");
        // Colour as six hex digits without a "#", size as text.
        waterMark.setColor("FF0000");
        waterMark.setSize("30");
        request.setWaterMarkRequest(waterMark);

        Long id = storageFactory.uploadFile(request);

        // The server holds the style string CommonTools.getWaterMarkStyle makes from the request,
        // so the mark fields reach it in that form.
        assertEquals(CommonTools.getWaterMarkStyle(waterMark), STAND_IN.watermarkStyle(11L, id));
        // The stored bytes differ from the uploaded PNG, so the mark was drawn into the object,
        // while its width stays 120.
        assertFalse(Arrays.equals(png, STAND_IN.object("public/11/marked/logo.png")));
        assertEquals(120, image(IOUtils.toByteArray(storageFactory.downloadInputStream(8L, 11L, id, null))).getWidth());
        assertThrows(RuntimeException.class, () -> storageFactory.downloadInputStream(9L, 11L, id, null));
    }

    @Test
    void uploadByInputStreamOnMinioNamesAnUnnamedFileData() throws IOException {
        UploadFileRequest request = request(12L, MINIO_APP, Policy.PUBLIC_POLICY, "/stream", "", null);
        request.setFile(null);
        // No file and an empty name: the stream is stored under the name "data".
        request.setFileName("");
        request.setInputStream(new ByteArrayInputStream(bytes(300)));

        Long id = storageFactory.uploadByInputStream(request);

        RecordEntity record = record(12L, id);
        assertEquals("public/12/stream/data", record.getUrl());
        assertEquals(StorageOrig.MINIO_PUBLIC.value(), record.getStorageOrig());
        assertArrayEquals(bytes(300), STAND_IN.object("public/12/stream/data"));
        try (InputStream in = storageFactory.downloadInputStream(USER, 12L, id, null)) {
            assertArrayEquals(bytes(300), IOUtils.toByteArray(in));
        }
    }

    @Test
    void aFailedUploadOrUnreadableStreamRaisesAndRecordsNothing() {
        // With writes refused the upload raises, and the listing after shows no record was left
        // for the key.
        STAND_IN.refuseWrites(true);
        try {
            assertThrows(RuntimeException.class, () -> storageFactory.uploadFile(request(21L, MINIO_APP, Policy.PUBLIC_POLICY, "/refused", "a.txt", bytes(3))));
        } finally {
            STAND_IN.refuseWrites(false);
        }
        assertTrue(fileService.fileLists(21L, "public/21/refused/a.txt", null, null, null, 1, 10).getResult().isEmpty());

        UploadFileRequest unreadable = request(21L, OSS_APP, Policy.PUBLIC_POLICY, "/unreadable", "b.txt", null);
        unreadable.setFile(null);
        unreadable.setInputStream(unreadable());
        RuntimeException e = assertThrows(RuntimeException.class, () -> storageFactory.uploadByInputStream(unreadable));
        // The stream's IOException is kept as the cause.
        assertTrue(e.getCause() instanceof IOException, String.valueOf(e));
    }

    @Test
    void downloadFileWritesTheObjectWithItsNameAndTypeToTheAllowedUserOnly() throws IOException {
        byte[] png = png(40, 30);
        // A space and a percent sign in the name test how the download header encodes it.
        Long id = upload(13L, Policy.PRIVATE_POLICY, "my photo 100%.png", png);

        MockHttpServletResponse response = new MockHttpServletResponse();
        storageFactory.downloadFile(response, USER, 13L, id, null);

        assertArrayEquals(png, response.getContentAsByteArray());
        // The name is percent-encoded after the utf-8 charset and the 'zh_cn' tag: a space becomes
        // %20 and % becomes %25.
        assertEquals("attachment;filename*=utf-8'zh_cn'my%20photo%20100%25.png", response.getHeader("Content-Disposition"));
        // The content type follows the ".png" extension.
        assertEquals("image/png", response.getContentType());
        assertThrows(RuntimeException.class, () -> storageFactory.downloadFile(new MockHttpServletResponse(), 9L, 13L, id, null));
    }

    @Test
    void downloadInputStreamReadsAPrivateObject() throws IOException {
        Long id = upload(14L, Policy.PRIVATE_POLICY, "100% secret.txt", bytes(2048));

        // The owner reads the private object back whole; the "other.txt" argument does not change
        // the bytes.
        try (InputStream in = storageFactory.downloadInputStream(USER, 14L, id, "other.txt")) {
            assertArrayEquals(bytes(2048), IOUtils.toByteArray(in));
        }
    }

    @Test
    void signedUrlsReadTheirObjectAndRefuseAFileOfTheOtherPolicy() throws IOException {
        Long publicId = upload(15L, Policy.PUBLIC_POLICY, "open.txt", bytes(10));
        Long privateId = upload(15L, Policy.PRIVATE_POLICY, "closed.txt", bytes(20));

        assertArrayEquals(bytes(10), read(storageFactory.getPublicFileUrl(USER, 15L, publicId)));
        // With a validity argument of 60000 the link still reads the object.
        assertArrayEquals(bytes(10), read(storageFactory.getPublicFileUrl(USER, 15L, publicId, 60000L)));
        String internalUrl = storageFactory.getPublicFileInternalUrl(USER, 15L, publicId);
        // The internal URL points at the "-internal" host name and still reads the object here.
        assertTrue(internalUrl.contains("-internal.aliyuncs"), internalUrl);
        assertArrayEquals(bytes(10), read(internalUrl));
        String privateUrl = fileService.getPrivateFileUrl(USER, 15L, privateId, 60000L);
        assertArrayEquals(bytes(20), read(privateUrl));
        // Without its query the private URL is refused, so access depends on the signature.
        assertThrows(IOException.class, () -> read(privateUrl.substring(0, privateUrl.indexOf('?'))));

        // Each URL kind refuses a file of the other policy.
        assertThrows(RuntimeException.class, () -> storageFactory.getPublicFileUrl(USER, 15L, privateId));
        assertThrows(RuntimeException.class, () -> storageFactory.getPublicFileInternalUrl(USER, 15L, privateId));
        assertThrows(RuntimeException.class, () -> fileService.getPrivateFileUrl(USER, 15L, publicId, 0L));
    }

    @Test
    void thumbnailUrlAnswersTheImageAtTheAskedSizeAndRefusesOtherFiles() throws IOException {
        Long imageId = upload(16L, Policy.PUBLIC_POLICY, "big.png", png(200, 100));
        Long textId = upload(16L, Policy.PUBLIC_POLICY, "plain.txt", bytes(10));

        BufferedImage thumbnail = image(read(storageFactory.getThumbnail(USER, 16L, imageId, 20, 30)));

        // The two ints run height then width: 20, 30 gives an image 30 wide and 20 high.
        assertEquals(30, thumbnail.getWidth());
        assertEquals(20, thumbnail.getHeight());
        // A text file has no thumbnail, so the call raises.
        assertThrows(RuntimeException.class, () -> storageFactory.getThumbnail(USER, 16L, textId, 20, 30));
    }

    @Test
    void downLoadThumbnailWritesAPublicOrPrivateImageAtTheAskedSize() throws IOException {
        for (Policy policy : Policy.values()) {
            Long id = upload(17L, policy, "pic.png", png(90, 60));
            MockHttpServletResponse response = new MockHttpServletResponse();

            storageFactory.downLoadThumbnail(response, USER, 17L, id, 25, 35);

            BufferedImage thumbnail = image(response.getContentAsByteArray());
            assertEquals(35, thumbnail.getWidth(), policy.name());
            assertEquals(25, thumbnail.getHeight(), policy.name());
            // The name gets the prefix "thumb- ", whose space is encoded as %20, for either
            // policy.
            assertEquals("attachment;filename*=utf-8'zh_cn'thumb-%20pic.png", response.getHeader("Content-Disposition"));
        }
    }

    @Test
    void deleteFileRemovesTheRecordAndTheObject() throws IOException {
        Long id = upload(18L, Policy.PUBLIC_POLICY, "gone.txt", bytes(10));
        String url = storageFactory.getPublicFileUrl(USER, 18L, id);

        // After a successful delete the record is gone and the URL fetched earlier no longer
        // reads.
        assertEquals(ResponseCodes.SUCCESS.value(), storageFactory.deleteFile(18L, id).getCode());

        assertTrue(fileService.fileLists(18L, null, null, null, Collections.singletonList(id), 1, 1).getResult().isEmpty());
        assertThrows(IOException.class, () -> read(url));
    }

    @Test
    void fileListsFiltersByIdsKeyPrefixAndOriginAndPages() {
        Long one = storageFactory.uploadFile(request(19L, OSS_APP, Policy.PUBLIC_POLICY, "/list/one", "a.txt", bytes(1)));
        Long two = storageFactory.uploadFile(request(19L, OSS_APP, Policy.PUBLIC_POLICY, "/list/two", "b.txt", bytes(1)));
        // Two public files in different folders and one private file in /list/one.
        Long three = storageFactory.uploadFile(request(19L, OSS_APP, Policy.PRIVATE_POLICY, "/list/one", "c.txt", bytes(1)));

        assertEquals(Arrays.asList(one, three), ids(fileService.fileLists(19L, null, null, null, Arrays.asList(one, three), 1, 10).getResult()));
        // A key prefix: "public/19/list/one" finds one but not three, whose key starts with
        // "private/".
        assertEquals(Arrays.asList(one), ids(fileService.fileLists(19L, null, "public/19/list/one", null, null, 1, 10).getResult()));
        // Filtering by origin picks out the only private upload.
        assertEquals(Arrays.asList(three), ids(fileService.fileLists(19L, null, null, StorageOrig.OSS_PRIVATE, null, 1, 10).getResult()));
        // A full key matches exactly one record.
        assertEquals(Arrays.asList(two), ids(fileService.fileLists(19L, "public/19/list/two/b.txt", null, null, null, 1, 10).getResult()));
        // Page 1 of size 2 holds the first two uploads and page 2 the third, so records are listed
        // in upload order.
        assertEquals(Arrays.asList(one, two), ids(fileService.fileLists(19L, null, null, null, null, 1, 2).getResult()));
        assertEquals(Arrays.asList(three), ids(fileService.fileLists(19L, null, null, null, null, 2, 2).getResult()));
    }

    private static List<Long> ids(List<RecordEntity> records) {
        return records.stream().map(RecordEntity::getId).collect(Collectors.toList());
    }

    @Test
    void uploadWithoutOverwriteOnAnExistingKeyIsRefusedBeforeAnythingIsStored() {
        storageFactory.uploadFile(request(20L, OSS_APP, Policy.PUBLIC_POLICY, "/same", "same.txt", bytes(5)));
        UploadFileRequest again = request(20L, OSS_APP, Policy.PUBLIC_POLICY, "/same", "same.txt", bytes(9));
        again.setOverwrite(false);

        assertThrows(RuntimeException.class, () -> storageFactory.uploadFile(again));

        // The first content and its single record remain, so the refusal came before any store.
        assertArrayEquals(bytes(5), STAND_IN.object("public/20/same/same.txt"));
        assertEquals(1, fileService.fileLists(20L, "public/20/same/same.txt", null, null, null, 1, 10).getResult().size());
    }

    @Test
    void gatewayClientLogsInOnceWhileItsTokenLivesAndRaisesOnAFailedLogin() {
        GatewayClient gatewayClient = new GatewayClient(STAND_IN.baseUrl(), StorageTestContext.CLIENT_ID, StorageTestContext.SECRET);
        int logins = STAND_IN.logins();

        String token = gatewayClient.getToken();

        // The second call reuses the held token, so the server counts one login.
        assertEquals(token, gatewayClient.getToken());
        assertEquals(logins + 1, STAND_IN.logins());
        GatewayClient refused = new GatewayClient(STAND_IN.baseUrl(), StorageTestContext.CLIENT_ID, "wrong");
        // A wrong secret fails at getToken, not when the client is built.
        assertThrows(RuntimeException.class, refused::getToken);
    }

    @Test
    void currentFileServerRefusesAChannelWithNoWrapper() {
        // A null channel has no wrapper, so currentFileServer raises.
        assertThrows(RuntimeException.class, () -> CONTEXT.getBean(FileUtils.class).currentFileServer(null));
    }
}
