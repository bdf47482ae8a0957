/*
 * Holds one list entry as plain strings behind getters only. With private fields and no setters or
 * constructor, the values can only be written by reflection, as a JSON mapper does. Prices,
 * rebates and dates all stay as text for callers to parse.
 */
package com.talvirio.mijian.model;

/**
 * One goods, store or event item of a category list.
 * Each field holds the reply key of the same name as text; getters return null until set.
 */
public class AllgoodsInfo {

    private String created;
    private String details_url;
    /**
     * Both prices are kept as the text received; parse them before comparing or adding, and expect
     * null when the key is absent.
     */
    private String goods_marketprice;
    private String goods_price;
    /**
     * Kept as whatever string the reply sent; the class gives no boolean view of it.
     */
    private String if_fav;
    private String index_description;
    private String index_id;
    private String index_image;
    private String index_title;
    private String index_type;
    /**
     * Rebate amount and ratio are text too, so a missing key leaves null, not zero.
     */
    private String rebate_money;
    private String rebate_ratio;
    private String share_desc;
    private String share_image;
    private String share_title;
    private String share_url;
    private String store_name;

    public String getCreated() {
        return created;
    }

    public String getDetails_url() {
        return details_url;
    }

    public String getGoods_marketprice() {
        return goods_marketprice;
    }

    public String getGoods_price() {
        return goods_price;
    }

    public String getIf_fav() {
        return if_fav;
    }

    public String getIndex_description() {
        return index_description;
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

    public String getIndex_type() {
        return index_type;
    }

    public String getRebate_money() {
        return rebate_money;
    }

    public String getRebate_ratio() {
        return rebate_ratio;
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

    public String getStore_name() {
        return store_name;
    }
}
