package com.evnonex.stickerlib.model;

import java.io.Serializable;

/**
 * A master JSON: version ("v_<major>_<build>"), type, category_count, categories and ads. The
 * category type is a parameter so that the stickerlib and the global MasterJson share this class.
 */
public class BaseMasterJson<C extends MasterCategory> implements Serializable {
    private String version;
    private String type;
    private int category_count;
    private C[] categories;
    private Ads_Model[] ads;

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    public int getCategory_count() {
        return category_count;
    }

    public C[] getCategories() {
        return categories;
    }

    public Ads_Model[] getAds() {
        return ads;
    }
}
