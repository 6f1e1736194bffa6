package com.solvanix.zenfie.model;

/**
 * A meditation level from the personal stats. Saved as JSON and read back by the field names
 * name, description and icon (an image URL).
 */
public class Level {

    private String name;
    private String description;
    private String icon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
