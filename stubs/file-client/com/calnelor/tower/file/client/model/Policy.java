/*
 * Stand-in for the file service's client library, which can't be had here: only the members that
 * the storage library calls.
 */
package com.calnelor.tower.file.client.model;

/**
 * Who may read a file; value() is the first segment of its storage key.
 */
public enum Policy {

    PUBLIC_POLICY("public"),

    PRIVATE_POLICY("private");

    private final String value;

    Policy(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static Policy getPolicy(StorageOrig storageOrig) {
        return storageOrig.policy();
    }
}
