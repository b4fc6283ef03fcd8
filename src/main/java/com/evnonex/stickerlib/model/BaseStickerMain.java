package com.evnonex.stickerlib.model;

import java.io.Serializable;

/**
 * The stickers of one category as the meta JSON holds them ("cat_id", "items"). The item type is
 * a parameter so that the stickerlib and the global StickerMain share this one class and Gson
 * still builds items of the right class.
 */
public class BaseStickerMain<T extends StickerItem> implements Serializable {
    private int cat_id;
    private T[] items;

    public int getCat_id() {
        return cat_id;
    }

    public T[] getItems() {
        return items;
    }
}
