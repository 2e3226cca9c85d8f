/*
 * Stand-in for the file service's client library, which can't be had here: only the members that
 * the storage library calls.
 */
package com.calnelor.tower.file.client.model;

public enum StorageType {

    Standard("Standard");

    private final String type;

    StorageType(String type) {
        this.type = type;
    }

    public String type() {
        return type;
    }
}
