/*
 * Stand-in for the file service's client library, which can't be had here: only the members that
 * the storage library calls.
 */
package com.calnelor.tower.file.client.model;

/**
 * The object store that an app's files are kept in.
 */
public enum FileChannel {

    OSS,

    MINIO;

    public static FileChannel getFileChannel(StorageOrig storageOrig) {
        return storageOrig.channel();
    }
}
