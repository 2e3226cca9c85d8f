/*
 * Static helpers for a file client: they format byte counts for display, take a file name's last
 * extension, build a watermark style string, validate upload requests, normalize storage paths and
 * test strings or lists for emptiness. The class holds no state. The only call between methods is
 * checkUploadFileRequest using getExtension to allow watermarks only on three image extensions.
 */
package com.calnelor.tower.fileclientsdk.utils;

import com.calnelor.tower.fileclientsdk.constant.FileExtension;
import com.calnelor.tower.fileclientsdk.model.UploadFileRequest;
import com.calnelor.tower.fileclientsdk.model.WaterMarkRequest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

public class CommonTools {

    /**
     * Divides by 1024 step by step and truncates at each step. For example, 1536 gives "1KB", and
     * 3,000,000 gives 2929 KB, then 2 MB with rest 881, then "2.86MB".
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
            // Keeps the leftover kilobytes before dividing down to megabytes, so the MB branch can
            // show two decimals of the remainder.
            rest = size % 1024;
            size = size / 1024;
        }
        if (size < 1024) {
            size = size * 100;
            // The size*100/100 round-trip leaves size unchanged. The decimals come only from rest:
            // 881*100/1024 = 86, shown as "86".
            return String.valueOf((size / 100)) + "." + String.format("%02d", (rest * 100 / 1024 % 100)) + "MB";
        } else {
            // Here size is in MB. For 2048, 2048*100/1024 = 200 gives "2.00GB". The kilobyte
            // remainder is dropped in this branch.
            size = size * 100 / 1024;
            return String.valueOf((size / 100)) + "." + String.format("%02d", (size % 100)) + "GB";
        }
    }

    public static String getExtension(String fileName) {
        // Splits on every dot and keeps only the last piece: "a.tar.gz" gives ".gz". A name with
        // no dot gives just ".". So does "a.", because split drops trailing empty strings.
        String[] fileArray = fileName.split("\\.");
        String extension = ".";
        if (fileArray.length > 1) {
            extension = extension + fileArray[fileArray.length - 1];
        }
        return extension;
    }

    public static String getWaterMarkStyle(WaterMarkRequest waterMarkRequest) {
        if (waterMarkRequest == null) {
            return "";
        }
        // The result is one comma-separated list of key_value segments, starting with the text.
        // Each optional field is appended only when non-null, in this fixed order. A null request
        // yields an empty string instead.
        StringBuilder style = new StringBuilder("image/watermark,text_");
        final Base64.Encoder encoder = Base64.getUrlEncoder();
        // getTextWaterMark must be non-null. Its UTF-8 bytes use the URL-safe Base64 alphabet.
        final String textBase64 = encoder.encodeToString(waterMarkRequest.getTextWaterMark().getBytes(StandardCharsets.UTF_8));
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
     * Each required field throws NullPointerException on the first null found. Checks run in
     * order, so the exception marks the first missing field.
     */
    public static void checkUploadFileRequest(UploadFileRequest uploadFileRequest) {
        // 检验必要参数
        Objects.requireNonNull(uploadFileRequest);
        Objects.requireNonNull(uploadFileRequest.getTenantId());
        Objects.requireNonNull(uploadFileRequest.getPolicy());
        Objects.requireNonNull(uploadFileRequest.getFileChannel());
        Objects.requireNonNull(uploadFileRequest.getAppId());
        Objects.requireNonNull(uploadFileRequest.getUserId());
        Objects.requireNonNull(uploadFileRequest.getOverwrite());
        Objects.requireNonNull(uploadFileRequest.getExpires());
        Objects.requireNonNull(uploadFileRequest.getFilePath());
        MultipartFile file = Objects.requireNonNull(uploadFileRequest.getFile());

        String originalFilename = file.getOriginalFilename();
        Objects.requireNonNull(originalFilename);
        // The extension check runs only when a watermark is requested. The extension includes the
        // leading dot and is compared with equals, so case must match exactly.
        if (uploadFileRequest.getWaterMarkRequest() != null) {
            String extension = CommonTools.getExtension(originalFilename);
            if (!FileExtension.JPG.value().equals(extension) && !FileExtension.PNG.value().equals(extension) && !FileExtension.WEBP.value().equals(extension)) {
                throw new RuntimeException("图片格式不正确，无法生成水印");
            }
        }
    }

    // 检验路径是否合法，合法返回路径
    public static String checkFilePath(String filePath) {
        // Spring's isEmpty treats null and "" as empty, but not blanks.
        if (StringUtils.isEmpty(filePath)) {
            throw new RuntimeException("filePath不能为空");
        }
        // Only one leading and one trailing slash are stripped, so "//a/" becomes "/a".
        if (filePath.startsWith("/")) {
            filePath = filePath.substring(1, filePath.length());
        }
        if (filePath.endsWith("/")) {
            filePath = filePath.substring(0, filePath.length() - 1);
        }
        // Catches paths made only of slashes: "/" or "//" reduce to "" and fail here.
        if (StringUtils.isEmpty(filePath)) {
            throw new RuntimeException("filePath不能只包含\"/\"");
        }
        return filePath;
    }

    /**
     * Null, blank and any-case "null" after trimming, such as " NULL ", all count as empty.
     */
    public static boolean isEmpty(String str) {
        if (str == null) {
            return true;
        }
        if (str.trim().length() == 0) {
            return true;
        }
        if ("null".equalsIgnoreCase(str.trim())) {
            return true;
        }
        return false;
    }

    /**
     * Null or size zero counts as empty. Element contents are not inspected.
     */
    public static boolean isEmpty(List list) {
        if (list == null) {
            return true;
        }
        if (list.size() == 0) {
            return true;
        }
        return false;
    }

}
