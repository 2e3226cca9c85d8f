/*
 * Pairs each expiry constant with a description; OSS_EXPIRE evaluates to 300000 and MINIO_EXPIRE
 * to 300, a thousandfold apart.
 */
package com.calnelor.tower.storage.constant;

public enum  ExpireTime {

    OSS_EXPIRE(5*60*1000L,"oss过期时间"),
    MINIO_EXPIRE(5*60L,"minio 过期时间");

    private Long time;

    private String desc;

    ExpireTime(Long time, String desc) {
        this.time = time;
        this.desc = desc;
    }

    public Long time() {
        return time;
    }

    public String desc() {
        return desc;
    }

}
