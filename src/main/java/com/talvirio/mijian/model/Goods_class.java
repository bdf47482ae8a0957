/*
 * Pairs a category id with its name, both kept as strings and, with no setters, filled only by
 * reflection.
 */
package com.talvirio.mijian.model;

/**
 * One goods category.
 * Each field holds the reply key of the same name as text; getters return null until set.
 */
public class Goods_class {

    private String gc_id;
    private String gc_name;

    public String getGc_id() {
        return gc_id;
    }

    public String getGc_name() {
        return gc_name;
    }
}
