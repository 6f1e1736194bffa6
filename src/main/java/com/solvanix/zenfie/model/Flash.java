/*
 * A plain bean with no logic. A flash message's display decisions are made by whoever holds it.
 */
package com.solvanix.zenfie.model;

/**
 * A flash message from the server: HTML shown in a web view of the given height, identified by
 * id so each one is shown once.
 */
public class Flash {

    private String message;
    private int height;
    /**
     * An int, unlike the long ids of the row models.
     */
    private int id;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
