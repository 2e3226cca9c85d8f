/*
 * Fixed set of font choices for text watermarks, each carrying an identifier, a display name and a
 * third string exposed through base64().
 */
package com.calnelor.tower.fileclientsdk.constant;

/**
 * TextType.
 */
public enum TextType {
  //文泉驿正黑
  wqyzenhei("wqy-zenhei", "文泉驿正黑", "d3F5LXplbmhlaQ=="),
  //文泉驿微米黑
  wqymicrohei("wqy-microhei", "文泉微米黑", "d3F5LW1pY3JvaGVp"),
  // 方正书宋
  fangzhengshusong("fangzhengshusong", "方正书宋", "ZmFuZ3poZW5nc2h1c29uZw=="),
  // 方正楷体
  fangzhengkaiti("fangzhengkaiti", "方正楷体", "ZmFuZ3poZW5na2FpdGk="),
  // 方正黑体
  fangzhengheiti("fangzhengheiti", "方正黑体", "ZmFuZ3poZW5naGVpdGk="),
  // 方正仿宋
  fangzhengfangsong("fangzhengfangsong", "方正仿宋", "ZmFuZ3poZW5nZmFuZ3Nvbmc="),
  // DroidSansFallback
  droidsansfallback("droidsansfallback", "DroidSansFallback", "ZHJvaWRzYW5zZmFsbGJhY2s=");

  /**
   * Returned by value(); it can differ from the constant name (wqyzenhei has wqy-zenhei), so
   * name() and value() are not interchangeable.
   */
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

  public String base64() {
    return base64;
  }
}
