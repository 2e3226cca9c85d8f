/*
 * Mutable bean holding the caller's text-watermark options; AliyunOssWrapper passes it to
 * CommonTools.getWaterMarkStyle to build a watermark style string. Every option except the font is
 * a free-form String with no format checking here.
 */
package com.calnelor.tower.fileclientsdk.model;

import com.calnelor.tower.fileclientsdk.constant.TextType;

import javax.validation.constraints.NotNull;

/**
 * WaterMarkRequest.
 */
public class WaterMarkRequest {

  /**
   * 水印文本.
   */
  @NotNull
  private String textWaterMark;
  /**
   * 字体.
   */
  private TextType type;
  /**
   * 颜色.
   */
  private String color;
  /**
   * 字体大小.
   */
  private String size;
  /**
   * 阴影.
   */
  private String shadow;

  /**
   * 旋转.
   */
  private String rotate;
  /**
   * 填充.
   */
  private String fill;


  public String getTextWaterMark() {
    return textWaterMark;
  }

  public void setTextWaterMark(String textWaterMark) {
    this.textWaterMark = textWaterMark;
  }

  /**
   * Holds a TextType constant rather than a font string; null is allowed.
   */
  public TextType getType() {
    return type;
  }

  public void setType(TextType type) {
    this.type = type;
  }

  public String getColor() {
    return color;
  }

  public void setColor(String color) {
    this.color = color;
  }

  public String getSize() {
    return size;
  }

  public void setSize(String size) {
    this.size = size;
  }

  public String getShadow() {
    return shadow;
  }

  public void setShadow(String shadow) {
    this.shadow = shadow;
  }

  public String getRotate() {
    return rotate;
  }

  public void setRotate(String rotate) {
    this.rotate = rotate;
  }

  public String getFill() {
    return fill;
  }

  public void setFill(String fill) {
    this.fill = fill;
  }
}
