/*
 * Holds one withdrawal record as text, filled by ParseJsonCommon from reply keys that match the
 * field names.
 */
package com.talvirio.mijian.model;

/**
 * One withdrawal record.
 * Each field holds the reply key of the same name as text; getters return null until set.
 */
public class TixianInfo {

    private String alipay;
    private String created;
    /**
     * money stays text; callers parse it if they need a number.
     */
    private String money;
    private String status;

    public String getAlipay() {
        return alipay;
    }

    public String getCreated() {
        return created;
    }

    public String getMoney() {
        return money;
    }

    public String getStatus() {
        return status;
    }
}
