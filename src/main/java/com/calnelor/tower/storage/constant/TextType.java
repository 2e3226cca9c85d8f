/*
 * Lists the fonts offered for text watermarks, each carrying a type string from value(), a Chinese
 * display name from desc(), and a Base64 string from base64(). The constructor takes these three
 * in that order, so a new constant must list them the same way.
 */
package com.calnelor.tower.storage.constant;

/**
 * 文本水印字体
 */
public enum TextType {

    wqyzenhei("wqy-zenhei", "文泉驿正黑", "d3F5LXplbmhlaQ=="),

    wqymicrohei("wqy-microhei", "文泉微米黑", "d3F5LW1pY3JvaGVp"),

    fangzhengshusong("fangzhengshusong", "方正书宋", "ZmFuZ3poZW5nc2h1c29uZw=="),

    fangzhengkaiti("fangzhengkaiti", "方正楷体", "ZmFuZ3poZW5na2FpdGk="),

    fangzhengheiti("fangzhengheiti", "方正黑体", "ZmFuZ3poZW5naGVpdGk="),

    fangzhengfangsong("fangzhengfangsong", "方正仿宋", "ZmFuZ3poZW5nZmFuZ3Nvbmc="),

    droidsansfallback("droidsansfallback", "DroidSansFallback", "ZHJvaWRzYW5zZmFsbGJhY2s=");

    private String type;

    private String desc;

    private String base64;

    TextType(String type, String desc, String base64) {
        this.type = type;
        this.desc = desc;
        this.base64 = base64;
    }

    public String value() {
        return type;
    }

    public String desc() {
        return desc;
    }

    public String base64(){
        return base64;
    }

}
