/*
 * Stand-in for the file service's client library, which can't be had here: only the members that
 * the storage library calls.
 */
package com.calnelor.tower.file.client.model;

public enum ResponseCodes {

    SUCCESS("STORAGEFILE0200");

    private final String code;

    ResponseCodes(String code) {
        this.code = code;
    }

    public String value() {
        return code;
    }
}
