/*
 * Holds one advertised app in plain fields, which Gson fills from the JSON by field name and
 * DbDataSource copies to and from the ads table.
 */
package com.evnonex.stickerlib.model;

import java.io.Serializable;

/**
 * An advertised app of a master JSON ("ads").
 */
public class Ads_Model implements Serializable {
    /**
     * Field names match the JSON keys, so renaming a field stops Gson from filling it.
     */
    private String package_id;
    private String name;
    private String description;
    private String icon_url;
    private String banner_url;

    public String getPackage_id() {
        return package_id;
    }

    public void setPackage_id(String package_id) {
        this.package_id = package_id;
    }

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

    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getBanner_url() {
        return banner_url;
    }

    public void setBanner_url(String banner_url) {
        this.banner_url = banner_url;
    }
}
