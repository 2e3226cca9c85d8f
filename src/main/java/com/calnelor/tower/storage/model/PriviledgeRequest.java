package com.calnelor.tower.storage.model;

/**
 * A grant to make on upload: for USER, id holds the comma-separated ids of the users granted.
 */
public class PriviledgeRequest {

    private PriviledgeType priviledgeType;

    /**
     * For USER, "7,8" grants users 7 and 8, as the upload test does.
     */
    private String id;

    public PriviledgeType getPriviledgeType() {
        return priviledgeType;
    }

    public void setPriviledgeType(PriviledgeType priviledgeType) {
        this.priviledgeType = priviledgeType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
