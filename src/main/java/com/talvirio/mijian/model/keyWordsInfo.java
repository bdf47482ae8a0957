/*
 * Holds one hot keyword as text. ParseJsonCommon can fill it, or a caller can set it through the
 * setters.
 */
package com.talvirio.mijian.model;

/**
 * One hot search keyword.
 * Each field holds the reply key of the same name as text; getters return null until set.
 */
public class keyWordsInfo {

    /**
     * Both fields have setters, so an item can also be built without a reply.
     */
    private String keyword;
    private String type;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
