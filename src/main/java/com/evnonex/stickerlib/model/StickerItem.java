package com.evnonex.stickerlib.model;

import java.io.Serializable;

/**
 * One sticker of a category. The URLs come from the server JSON; the two byte arrays hold the
 * images StoreStickersService downloads or DbDataSource reads back.
 */
public class StickerItem implements Serializable {
    private String previewthumb_url;
    private String actualitem_url;
    private byte[] imageBytes;
    private byte[] previewimageBytes;

    public String getPreviewthumb_url() {
        return previewthumb_url;
    }

    public void setPreviewthumb_url(String previewthumb_url) {
        this.previewthumb_url = previewthumb_url;
    }

    public String getActualitem_url() {
        return actualitem_url;
    }

    public void setActualitem_url(String actualitem_url) {
        this.actualitem_url = actualitem_url;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public void setImageBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }

    public byte[] getPreviewimageBytes() {
        return previewimageBytes;
    }

    public void setPreviewimageBytes(byte[] previewimageBytes) {
        this.previewimageBytes = previewimageBytes;
    }
}
