package com.calnelor.tower.storage.constant;

/**
 * Image formats that take a watermark; value() is the extension as CommonTools.getExtension gives
 * it, desc() the format name that ImageIO takes.
 */
public enum FileExtension {

    /**
     * Compare an extension with value(), which has the dot. desc() has none, so ".jpg" never
     * equals desc().
     */
    JPG(".jpg", "jpg"),

    PNG(".png", "png"),

    WEBP(".webp", "webp");

    private String value;

    private String desc;

    FileExtension(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String value() {
        return value;
    }

    public String desc() {
        return desc;
    }
}
