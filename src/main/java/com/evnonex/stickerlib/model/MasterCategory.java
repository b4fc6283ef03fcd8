/*
 * Holds one category's fields, filled by Gson from a master JSON or by DbDataSource from the
 * categories table. Being Serializable lets it travel inside intent extras.
 */
package com.evnonex.stickerlib.model;

import java.io.Serializable;

/**
 * One category of a master JSON. lock: 0 free, 1 unlocked through DownloadStickerActivity,
 * 3 unlocked by installing an advertised app.
 */
public class MasterCategory implements Serializable {
    /**
     * The categories table's primary key, so insertCategories replaces any stored category with
     * the same value.
     */
    private int cat_Id;
    private String name;
    private int count;
    private int lock;
    private String icon_Image;
    private String banner_Image;

    public int getCat_Id() {
        return cat_Id;
    }

    public void setCat_Id(int cat_Id) {
        this.cat_Id = cat_Id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getLock() {
        return lock;
    }

    public void setLock(int lock) {
        this.lock = lock;
    }

    public String getIcon_Image() {
        return icon_Image;
    }

    public void setIcon_Image(String icon_Image) {
        this.icon_Image = icon_Image;
    }

    public String getBanner_Image() {
        return banner_Image;
    }

    public void setBanner_Image(String banner_Image) {
        this.banner_Image = banner_Image;
    }
}
