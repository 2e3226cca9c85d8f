/*
 * Stand-in for the file service's client library, which can't be had here: only the members that
 * the storage library calls.
 */
package com.calnelor.tower.file.client.model;

/**
 * One listed record: its id beside the fields of the FileRecord it was stored from.
 */
public class RecordEntity extends FileRecord {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
