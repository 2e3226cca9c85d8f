/*
 * Static helpers used around file uploads: turning a byte count into a short size string, taking a
 * file name's extension, building an image watermark style string, and checking an upload request
 * before it is stored. checkUploadFileRequest relies on getExtension and the private
 * hasParentSegment. When every check passes, it rewrites the request's file path in place, so it
 * should run once per request before that path is used. The isEmpty overloads count null, blank or
 * "null" strings, and null or empty lists, as empty.
 */
package com.calnelor.tower.storage.utils;

import com.calnelor.tower.file.client.model.FileChannel;
import com.calnelor.tower.file.client.model.Policy;
import com.calnelor.tower.storage.constant.FileExtension;
import com.calnelor.tower.storage.model.UploadFileRequest;
import com.calnelor.tower.storage.model.WaterMarkRequest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import org.springframework.web.multipart.MultipartFile;

public class CommonTools {

    /**
     * Divides by 1024 one step at a time, so values below 1024 come back as whole bytes or whole
     * KB, while MB and GB get two decimals. Example: 3,000,000 bytes gives 2929 KB, then 2 MB with
     * 881 KB left, shown as "2.86MB".
     */
    public static String getPrintSize(long size) {
        long rest = 0;
        if (size < 1024) {
            return String.valueOf(size) + "B";
        } else {
            size = size / 1024;
        }
        if (size < 1024) {
            return String.valueOf(size) + "KB";
        } else {
            // 剩余的KB用于计算MB的小数部分
            rest = size % 1024;
            size = size / 1024;
        }
        if (size < 1024) {
            // Only the remaining KB give the decimals. Example: 1536 KB leaves rest 512, shown as
            // "1.50MB". The fraction is padded to two digits, so 52 KB over 1 MB shows as "1.05MB".
            size = size * 100;

            return String.valueOf((size / 100)) + "." + String.format("%02d",
                    (rest * 100 / 1024 % 100)) + "MB";

        } else {
            // 换算为GB的百分之一，用于取两位小数
            size = size * 100 / 1024;

            // In GB the leftover KB are dropped and the MB count alone gives the decimals: 1536 MB
            // becomes 150 hundredths, shown as "1.50GB". Sizes of 1024 GB and more still print in
            // GB.
            return String.valueOf((size / 100)) + "." + String.format("%02d",
                    (size % 100)) + "GB";
        }
    }

    /**
     * Takes the piece after the last dot and puts a dot before it: "a.tar.gz" gives ".gz". Both
     * "readme" and "file." give just ".", because split drops trailing empty parts. Case is kept
     * as written, and a null name throws.
     */
    public static String getExtension(String fileName) {
        String[] fileArray = fileName.split("\\.");
        String extension = ".";
        if (fileArray.length > 1) {
            extension += fileArray[fileArray.length - 1];
        }
        return extension;
    }

    /**
     * Returns an empty string for a null request. Otherwise the text is always included, and each
     * other option is appended as ",name_value" only when set, in the fixed order type, color,
     * size, shadow, rotate, fill.
     */
    public static String getWaterMarkStyle(WaterMarkRequest waterMarkRequest) {
        if (waterMarkRequest == null) {
            return "";
        }
        StringBuilder style = new StringBuilder("image/watermark,text_");
        Base64.Encoder encoder = Base64.getUrlEncoder();
        // The text is encoded as UTF-8 in URL-safe Base64, and a null text makes this call throw.
        String textBase64 = encoder.encodeToString(waterMarkRequest.getTextWaterMark().getBytes(StandardCharsets.UTF_8));
        style.append(textBase64);
        if (waterMarkRequest.getType() != null) {
            style.append(",").append("type_").append(waterMarkRequest.getType().base64());
        }
        if (waterMarkRequest.getColor() != null) {
            style.append(",").append("color_").append(waterMarkRequest.getColor());
        }
        if (waterMarkRequest.getSize() != null) {
            style.append(",").append("size_").append(waterMarkRequest.getSize());
        }
        if (waterMarkRequest.getShadow() != null) {
            style.append(",").append("shadow_").append(waterMarkRequest.getShadow());
        }
        if (waterMarkRequest.getRotate() != null) {
            style.append(",").append("rotate_").append(waterMarkRequest.getRotate());
        }
        if (waterMarkRequest.getFill() != null) {
            style.append(",").append("fill_").append(waterMarkRequest.getFill());
        }
        return style.toString();
    }


    /**
     * Checks run in order and the first failure throws: required fields first, then ".." segments
     * in the path or file name, then the image-only extension rule for watermarks, then the MinIO
     * limits. The path is rewritten only after all checks pass.
     */
    public static void checkUploadFileRequest(UploadFileRequest uploadFileRequest, FileChannel fileChannel) {
        Long tenantId = uploadFileRequest.getTenantId();
        Policy policy = uploadFileRequest.getPolicy();
        String filePath = uploadFileRequest.getFilePath();

        Objects.requireNonNull(uploadFileRequest, "uploadFileRequest can not null");
        Objects.requireNonNull(tenantId, "tenantId can not null");
        Objects.requireNonNull(policy, "policy can not null");
        Objects.requireNonNull(uploadFileRequest.getAppId(), "appId can not null");
        Objects.requireNonNull(uploadFileRequest.getUserId(), "userId can not null");
        Objects.requireNonNull(uploadFileRequest.getOverwrite(), "overwrite can not null");
        Objects.requireNonNull(uploadFileRequest.getExpires(), "wxpires can not null");
        Objects.requireNonNull(filePath, "filePath can not null");

        MultipartFile multipartFile = Objects.requireNonNull(uploadFileRequest.getFile(), "file can not null");
        String originalFilename = Objects.requireNonNull(multipartFile.getOriginalFilename(), "originalFilename can not null");

        // A ".." segment would let the built key climb out of the policy and tenant prefix. Both
        // "a/../b" and "a\..\b" fail, while a name such as "a..b" passes.
        if (hasParentSegment(filePath)) {
            throw new RuntimeException("filePath 不合法");
        }
        if (hasParentSegment(originalFilename)) {
            throw new RuntimeException("originalFilename 不合法");
        }

        if (uploadFileRequest.getWaterMarkRequest() != null) {
            // The extension keeps its case and carries the dot that getExtension adds, so it must
            // match a FileExtension value exactly.
            String extension = getExtension(originalFilename);
            if (
                    !FileExtension.JPG.value().equals(extension)
                            && !FileExtension.PNG.value().equals(extension)
                            && !FileExtension.WEBP.value().equals(extension)
            ) {
                throw new RuntimeException("图片格式不正确，无法生成水印");
            }
        }

        // On the MinIO channel, watermarks are refused outright and overwrite must be true. Other
        // channels skip these two checks.
        if (FileChannel.MINIO.equals(fileChannel)) {
            if (uploadFileRequest.getWaterMarkRequest() != null) {
                throw new RuntimeException("使用minio时 不支持水印功能");
            }
            if (!uploadFileRequest.getOverwrite()) {
                throw new RuntimeException("使用minio时 overwrite 必须为true");
            }

        }

        // One leading slash and one trailing slash are removed before the path is joined. Example:
        // policy value P, tenant 7, filePath "/docs/" and file "a.png" give "P/7/docs/a.png". An
        // empty filePath gives "P/7//a.png", which the replace turns into "P/7/a.png".
        if (filePath.startsWith("/")) {
            filePath = filePath.substring(1, filePath.length());
        }
        if (filePath.endsWith("/")) {
            filePath = filePath.substring(0, filePath.length() - 1);
        }
        filePath = policy.value() + "/" + tenantId + "/" + (filePath) + "/" + originalFilename;
        filePath = filePath.replace("//", "/");
        // The request is changed in place, so a second call would add the policy and tenant prefix
        // again.
        uploadFileRequest.setFilePath(filePath);

    }

    /**
     * Splits on both forward and back slashes and trims each part, so " .. " also counts as a
     * parent segment.
     */
    private static boolean hasParentSegment(String path) {
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Besides null and whitespace-only input, the literal text "null" in any case counts as empty,
     * so "NULL" returns true.
     */
    public static boolean isEmpty(String str) {
        if (str == null) {
            return true;
        } else if (str.trim().length() == 0) {
            return true;
        } else if ("null".equalsIgnoreCase(str.trim())) {
            return true;
        }
        return false;
    }

    /**
     * The list is raw, so any element type is accepted; only null or a size of zero counts as
     * empty.
     */
    public static boolean isEmpty(List list) {
        if (list == null) {
            return true;
        } else if (list.size() == 0) {
            return true;
        }
        return false;
    }

}
