/*
 * A Serializable bean that Gson fills by field name. Only subContentsCount needs an annotation,
 * because its JSON name differs from the field name.
 */
package com.solvanix.zenfie.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An additional content entry (a category or a post) shown on the Plus screen. It is cached as
 * JSON and read back by the names id, title, key, description and post_count.
 */
public class Content implements Serializable {

    /**
     * A long, so server ids beyond the int range still fit.
     */
    private long id;
    private String title;
    private String key;
    private String description;
    /**
     * Without this annotation Gson would look for the key subContentsCount and leave the count at
     * 0.
     */
    @SerializedName("post_count")
    private int subContentsCount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The slug of the category or post.
     */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSubContentsCount() {
        return subContentsCount;
    }

    public void setSubContentsCount(int subContentsCount) {
        this.subContentsCount = subContentsCount;
    }
}
