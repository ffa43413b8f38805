package com.ixnodor.agent.app.db;

/**
 * The one row of the userid table: the device uuid and its value.
 */
public class MUserId {
    /**
     * The userid table has no key; these fields map to its two columns.
     */
    private String uuid;
    private String val;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }
}
