/*
 * Stand-in for the file service's client library, which can't be had here: only the members that
 * the storage library calls.
 */
package com.calnelor.tower.file.client.model;

public class WaterMarkStyle {

    private String style;

    private String storageOrig;

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getStorageOrig() {
        return storageOrig;
    }

    public void setStorageOrig(String storageOrig) {
        this.storageOrig = storageOrig;
    }
}
