/*
 * Carries the settings for a text watermark: the text, a TextType font and styling options. Only
 * the text is constrained; every styling value is a raw string that nothing here parses or checks.
 */
package com.calnelor.tower.storage.model;

import com.calnelor.tower.storage.constant.TextType;

import javax.validation.constraints.NotNull;

public class WaterMarkRequest {

    /**
     * This constraint takes effect only when a Bean Validation validator checks the object; plain
     * construction or setters never enforce it.
     */
    @NotNull
    private String textWaterMark;
    /**
     * Holding the enum rather than a string limits the font to the TextType constants; it may
     * still be null.
     */
    private TextType type;
    private String color;
    private String size;
    private String shadow;
    private String rotate;
    private String fill;

    public String getTextWaterMark() {
        return textWaterMark;
    }

    public void setTextWaterMark(String textWaterMark) {
        this.textWaterMark = textWaterMark;
    }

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
