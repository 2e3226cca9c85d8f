/*
 * Carries the settings for an image watermark: a required watermark string plus optional
 * transparency, grid position, x, y, voffset and padding.
 */
package com.calnelor.tower.storage.model;

import com.calnelor.tower.storage.constant.PositionType;

import javax.validation.constraints.NotNull;

public class WaterMarkImageRequest {
    /**
     * Bean validation flags a null value here when the object is validated; the other fields carry
     * no constraint and may stay null.
     */
    @NotNull
    private String imageWaterMark;
    private Integer transparency;
    private PositionType position;
    private Integer x;
    private Integer y;
    private Integer voffset;
    private Integer padding;

    public String getImageWaterMark() {
        return imageWaterMark;
    }

    public void setImageWaterMark(String imageWaterMark) {
        this.imageWaterMark = imageWaterMark;
    }

    /**
     * Accessor pairs for transparency, position and padding use the bean property names t, g and
     * p, so binding by property name matches those, not the field names.
     */
    public Integer getT() {
        return transparency;
    }

    public void setT(Integer transparency) {
        this.transparency = transparency;
    }

    public PositionType getG() {
        return position;
    }

    public void setG(PositionType position) {
        this.position = position;
    }

    public Integer getX() {
        return x;
    }

    public void setX(Integer x) {
        this.x = x;
    }

    public Integer getY() {
        return y;
    }

    public void setY(Integer y) {
        this.y = y;
    }

    public Integer getVoffset() {
        return voffset;
    }

    public void setVoffset(Integer voffset) {
        this.voffset = voffset;
    }

    public Integer getP() {
        return padding;
    }

    public void setP(Integer padding) {
        this.padding = padding;
    }
}
