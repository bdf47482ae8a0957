/*
 * Holds what is shared, either built by hand through its setters or parsed by ParseJsonCommon from
 * reply keys that match the field names.
 */
package com.talvirio.mijian.model;

/**
 * Share content: the title, text, link and image of what is shared.
 * Each field holds the reply key of the same name as text; getters return null until set.
 */
public class ShareInfo {

    /**
     * Unlike the list holders, every field here has a setter, so a caller can build or change
     * share content without a reply.
     */
    private String desc;
    private String img;
    private String link;
    private String title;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
