/*
 * Holds one rebate record as plain strings behind getters only, written by reflection since no
 * setters exist. Every money figure, count, time and status stays text for the caller to parse or
 * compare.
 */
package com.talvirio.mijian.model;

/**
 * One rebate record of the rebate detail tabs.
 * Each field holds the reply key of the same name as text; getters return null until set.
 */
public class FanlilistInfo {

    /**
     * The four money fields are separate keys, and the class derives none of them from the others.
     */
    private String accounts_money;
    private String actual_money;
    private String avatar;
    /**
     * Counts arrive as text; parse them before adding, and treat null as absent, not as zero.
     */
    private String click_num;
    private String created;
    private String payment_money;
    private String rebate_time;
    private String result_money;
    private String share_num;
    private String status;
    private String store_name;
    private String title;

    public String getAccounts_money() {
        return accounts_money;
    }

    public String getActual_money() {
        return actual_money;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getClick_num() {
        return click_num;
    }

    public String getCreated() {
        return created;
    }

    public String getPayment_money() {
        return payment_money;
    }

    public String getRebate_time() {
        return rebate_time;
    }

    public String getResult_money() {
        return result_money;
    }

    public String getShare_num() {
        return share_num;
    }

    public String getStatus() {
        return status;
    }

    public String getStore_name() {
        return store_name;
    }

    public String getTitle() {
        return title;
    }
}
