/*
 * Tests the static checks and formatting helpers of CommonTools. checkUploadFileRequest must
 * rewrite filePath into the storage key, name each missing required field, refuse parent-directory
 * segments, allow watermarks only on lower-case jpg, png and webp names, and on MinIO refuse both
 * watermarks and overwrite false. The other tests fix the exact watermark style string and the
 * size text for bytes, kilobytes, megabytes and gigabytes.
 */
package com.calnelor.tower.storage.utils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calnelor.tower.file.client.model.FileChannel;
import com.calnelor.tower.file.client.model.Policy;
import com.calnelor.tower.storage.constant.TextType;
import com.calnelor.tower.storage.model.UploadFileRequest;
import com.calnelor.tower.storage.model.WaterMarkRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

class CommonToolsTest {

    /**
     * Builds a request that passes every check on OSS: tenant 3, user 4, private policy, and a
     * one-byte file with the given original name; expires 0 and overwrite true are set so that no
     * required field is null.
     */
    private static UploadFileRequest request(String path, String name) {
        UploadFileRequest request = new UploadFileRequest();
        request.setTenantId(3L);
        request.setAppId("app");
        request.setUserId(4L);
        request.setPolicy(Policy.PRIVATE_POLICY);
        request.setFilePath(path);
        request.setExpires(0);
        request.setOverwrite(true);
        request.setFile(new MockMultipartFile("file", name, null, new byte[1]));
        return request;
    }

    private static UploadFileRequest watermarked(String name) {
        UploadFileRequest request = request("/img", name);
        WaterMarkRequest waterMark = new WaterMarkRequest();
        waterMark.setTextWaterMark("mark");
        request.setWaterMarkRequest(waterMark);
        return request;
    }

    @Test
    void checkUploadFileRequestBuildsTheKeyFromPolicyTenantPathAndName() {
        UploadFileRequest request = request("/a/b/", "c.txt");

        CommonTools.checkUploadFileRequest(request, FileChannel.OSS);

        // The key is the policy value, then the tenant, then the path with its outer slashes
        // dropped, then the name: private + 3 + a/b + c.txt.
        assertEquals("private/3/a/b/c.txt", request.getFilePath());
    }

    @Test
    void checkUploadFileRequestNamesEachMissingField() {
        // The LinkedHashMap keeps the fields in a fixed order. Each key is the exact prefix
        // expected in the thrown message, which is why expires appears as wxpires.
        Map<String, Consumer<UploadFileRequest>> clears = new LinkedHashMap<>();
        clears.put("tenantId", r -> r.setTenantId(null));
        clears.put("policy", r -> r.setPolicy(null));
        clears.put("appId", r -> r.setAppId(null));
        clears.put("userId", r -> r.setUserId(null));
        clears.put("overwrite", r -> r.setOverwrite(null));
        clears.put("wxpires", r -> r.setExpires(null));
        clears.put("filePath", r -> r.setFilePath(null));
        clears.put("file", r -> r.setFile(null));
        clears.forEach((field, clear) -> {
            // A fresh request for each field, so that clearing one field never hides the check on
            // another.
            UploadFileRequest request = request("/p", "n.txt");
            clear.accept(request);
            NullPointerException e = assertThrows(NullPointerException.class,
                    () -> CommonTools.checkUploadFileRequest(request, FileChannel.OSS));
            assertEquals(field + " can not null", e.getMessage());
        });
    }

    @Test
    void checkUploadFileRequestRefusesAParentSegmentInPathOrName() {
        // The second path puts spaces and backslashes around the .., and the third puts the .. in
        // the name; each must be refused.
        for (String[] pathAndName : new String[][] {{"/a/../b", "n.txt"}, {"a\\ .. \\b", "n.txt"}, {"/a", "../n.txt"}}) {
            assertThrows(RuntimeException.class,
                    () -> CommonTools.checkUploadFileRequest(request(pathAndName[0], pathAndName[1]), FileChannel.OSS));
        }
        // Dots inside a longer segment, as in a..b or n..txt, are not treated as a parent segment.
        assertDoesNotThrow(() -> CommonTools.checkUploadFileRequest(request("/a..b", "n..txt"), FileChannel.OSS));
    }

    @Test
    void checkUploadFileRequestTakesAWatermarkOnlyOnJpgPngAndWebp() {
        for (String name : new String[] {"a.jpg", "a.png", "a.webp"}) {
            assertDoesNotThrow(() -> CommonTools.checkUploadFileRequest(watermarked(name), FileChannel.OSS));
        }
        // The check is case-sensitive and needs the dot: a.PNG and a bare png are refused just as
        // a.gif is.
        for (String name : new String[] {"a.gif", "a.PNG", "png"}) {
            assertThrows(RuntimeException.class, () -> CommonTools.checkUploadFileRequest(watermarked(name), FileChannel.OSS));
        }
    }

    @Test
    void checkUploadFileRequestOnMinioRefusesAWatermarkAndOverwriteFalse() {
        assertThrows(RuntimeException.class, () -> CommonTools.checkUploadFileRequest(watermarked("a.png"), FileChannel.MINIO));
        UploadFileRequest noOverwrite = request("/p", "n.txt");
        noOverwrite.setOverwrite(false);
        assertThrows(RuntimeException.class, () -> CommonTools.checkUploadFileRequest(noOverwrite, FileChannel.MINIO));
        // A check can rewrite filePath into the key, so the path is reset. The same request with
        // overwrite false must then pass on OSS.
        noOverwrite.setFilePath("/p");
        assertDoesNotThrow(() -> CommonTools.checkUploadFileRequest(noOverwrite, FileChannel.OSS));
    }

    @Test
    void getWaterMarkStyleEncodesTheTextUrlSafeInUtf8() {
        WaterMarkRequest waterMark = new WaterMarkRequest();
        waterMark.setTextWaterMark("ok?水印");
        waterMark.setType(TextType.wqyzenhei);

        // The expected value pins both the order of the text_ and type_ options and the exact
        // encoding of each value.
        assertEquals("image/watermark,text_b2s_5rC05Y2w,type_d3F5LXplbmhlaQ==", CommonTools.getWaterMarkStyle(waterMark));
    }

    @Test
    void getPrintSizePrintsBytesKilobytesAndTwoDecimalsOfMegaAndGigabytes() {
        assertEquals("1023B", CommonTools.getPrintSize(1023));
        // Kilobytes are truncated, not rounded: 2047 / 1024 = 1.999 gives 1KB.
        assertEquals("1KB", CommonTools.getPrintSize(2047));
        assertEquals("1.50MB", CommonTools.getPrintSize(1536L * 1024));
        // Megabytes always keep two decimals: 1076 / 1024 ≈ 1.0508 gives 1.05, 1034 / 1024 ≈
        // 1.0098 gives 1.00, and 1536 / 1024 gives 1.50.
        assertEquals("1.05MB", CommonTools.getPrintSize(1076L * 1024));
        assertEquals("1.00MB", CommonTools.getPrintSize(1034L * 1024));
        // 2100 MB / 1024 ≈ 2.0508 gives 2.05GB.
        assertEquals("2.05GB", CommonTools.getPrintSize(2100L * 1024 * 1024));
    }
}
