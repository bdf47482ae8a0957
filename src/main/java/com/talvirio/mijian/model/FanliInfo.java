/*
 * Plain data holder for one rebate record: a shop's avatar, type, title and status, plus its money
 * totals, ratio, click count and times.
 */
package com.talvirio.mijian.model;

/**
 * Each field has just a getter and setter with no checks, so null passes through unchanged and no
 * field is derived from another.
 */
public class FanliInfo {

    /**
     * Kept separate from title so records with the same shop title can still be told apart.
     */
    private String id;
    private String avatar;//商家头像
    private String type;//商家类型
    private String title;//商家标题
    private String status;//返利状态
    /**
     * All four money fields and the ratio below are Strings, not numbers, so callers must parse
     * them before any sum or comparison and handle values that are not numeric.
     */
    private String payment_money;//累计付款结转金额
    private String result_money;//累计结转成功的返利金额
    private String accounts_money;//累计转出返利金额
    private String actual_money;//今日付款结转金额
    private String rebate_ratio;//返利比例
    /**
     * Also a String, so counting or sorting by clicks needs parsing first, and "10" sorts before
     * "9" as text.
     */
    private String click_num; //点击次数
    /**
     * The three time fields are Strings too, so their format is whatever the source supplied and
     * no date checks happen here.
     */
    private String close_time;//商品关闭时间
    private String created;//点击日期
    private String rebate_time;//返利时间

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPayment_money() {
        return payment_money;
    }

    public void setPayment_money(String payment_money) {
        this.payment_money = payment_money;
    }

    public String getResult_money() {
        return result_money;
    }

    public void setResult_money(String result_money) {
        this.result_money = result_money;
    }

    public String getAccounts_money() {
        return accounts_money;
    }

    public void setAccounts_money(String accounts_money) {
        this.accounts_money = accounts_money;
    }

    public String getActual_money() {
        return actual_money;
    }

    public void setActual_money(String actual_money) {
        this.actual_money = actual_money;
    }

    public String getRebate_ratio() {
        return rebate_ratio;
    }

    public void setRebate_ratio(String rebate_ratio) {
        this.rebate_ratio = rebate_ratio;
    }

    public String getClick_num() {
        return click_num;
    }

    public void setClick_num(String click_num) {
        this.click_num = click_num;
    }

    public String getClose_time() {
        return close_time;
    }

    public void setClose_time(String close_time) {
        this.close_time = close_time;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getRebate_time() {
        return rebate_time;
    }

    public void setRebate_time(String rebate_time) {
        this.rebate_time = rebate_time;
    }
}
