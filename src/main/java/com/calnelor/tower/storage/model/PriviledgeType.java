package com.calnelor.tower.storage.model;

/**
 * Whom a grant on an uploaded file is for.
 */
public enum PriviledgeType {

    /**
     * The only type there is, so a grant always names users by id.
     */
    USER
}
