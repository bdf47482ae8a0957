/*
 * Holds one message as text, filled by ParseJsonCommon.parseJsonData, which creates it through its
 * implicit no-argument constructor and matches each String field by name to a key of a reply
 * object.
 */
package com.talvirio.mijian.model;

/**
 * One message of the message list.
 * Each field holds the reply key of the same name as text; getters return null until set.
 */
public class MessageInfo {

    /**
     * Field names must stay spelled exactly as the reply keys, underscores included; the parser
     * finds no key for a renamed field and leaves it null.
     */
    private String created;
    private String id;
    private String if_top;
    private String is_new;
    private String msg_content;
    private String msg_title;
    private String url;

    public String getCreated() {
        return created;
    }

    public String getId() {
        return id;
    }

    public String getIf_top() {
        return if_top;
    }

    public String getIs_new() {
        return is_new;
    }

    /**
     * is_new is the only field with a setter, so it is the one value callers can change after
     * parsing.
     */
    public void setIs_new(String is_new) {
        this.is_new = is_new;
    }

    public String getMsg_content() {
        return msg_content;
    }

    public String getMsg_title() {
        return msg_title;
    }

    public String getUrl() {
        return url;
    }
}
