/*
 * Holds one cell as strings behind getters only. With private fields and no setters, the values
 * can only be written by reflection, as a JSON mapper does.
 */
package com.talvirio.mijian.model;

/**
 * One cell of the home tab's click row.
 * Each field holds the reply key of the same name as text; getters return null until set.
 */
public class First_click_info {

    private String details_url;
    private String if_fav;
    private String index_id;
    private String index_image;
    private String index_title;
    /**
     * Kept as text; parse before arithmetic, and a missing key gives null.
     */
    private String rebate_money;
    private String share_desc;
    private String share_image;
    private String share_title;
    private String share_url;

    public String getDetails_url() {
        return details_url;
    }

    public String getIf_fav() {
        return if_fav;
    }

    public String getIndex_id() {
        return index_id;
    }

    public String getIndex_image() {
        return index_image;
    }

    public String getIndex_title() {
        return index_title;
    }

    public String getRebate_money() {
        return rebate_money;
    }

    public String getShare_desc() {
        return share_desc;
    }

    public String getShare_image() {
        return share_image;
    }

    public String getShare_title() {
        return share_title;
    }

    public String getShare_url() {
        return share_url;
    }
}
