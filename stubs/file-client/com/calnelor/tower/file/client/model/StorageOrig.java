/*
 * Stand-in for the file service's client library, which can't be had here: only the members that
 * the storage library calls.
 */
package com.calnelor.tower.file.client.model;

/**
 * Where a file is kept: its channel and its policy. value() is the form that records hold.
 */
public enum StorageOrig {

    OSS_PUBLIC("oss_public", FileChannel.OSS, Policy.PUBLIC_POLICY),

    OSS_PRIVATE("oss_private", FileChannel.OSS, Policy.PRIVATE_POLICY),

    MINIO_PUBLIC("minio_public", FileChannel.MINIO, Policy.PUBLIC_POLICY),

    MINIO_PRIVATE("minio_private", FileChannel.MINIO, Policy.PRIVATE_POLICY);

    private final String value;

    private final FileChannel channel;

    private final Policy policy;

    StorageOrig(String value, FileChannel channel, Policy policy) {
        this.value = value;
        this.channel = channel;
        this.policy = policy;
    }

    public String value() {
        return value;
    }

    FileChannel channel() {
        return channel;
    }

    Policy policy() {
        return policy;
    }

    public static StorageOrig from(Policy policy, FileChannel channel) {
        for (StorageOrig storageOrig : values()) {
            if (storageOrig.policy == policy && storageOrig.channel == channel) {
                return storageOrig;
            }
        }
        return null;
    }

    public static StorageOrig getStorageOrig(String value) {
        for (StorageOrig storageOrig : values()) {
            if (storageOrig.value.equals(value)) {
                return storageOrig;
            }
        }
        return null;
    }
}
