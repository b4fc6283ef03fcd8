package com.evnonex.stickerlib.model;

import java.io.Serializable;

/**
 * One sticker of a category. The four URLs come from the server JSON (Constants.imageUrlKeys);
 * the two byte arrays are filled only for items read from DbDataSource.
 */
public class StickerItem implements Serializable {
    private String previewthumb_url;
    private String thumbnail_url;
    private String actualitem_url;
    private String hditem_url;
    private byte[] imageBytes;
    private byte[] previewimageBytes;

    public String getPreviewthumb_url() {
        return previewthumb_url;
    }

    public void setPreviewthumb_url(String previewthumb_url) {
        this.previewthumb_url = previewthumb_url;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }

    public String getActualitem_url() {
        return actualitem_url;
    }

    public void setActualitem_url(String actualitem_url) {
        this.actualitem_url = actualitem_url;
    }

    public String getHditem_url() {
        return hditem_url;
    }

    public void setHditem_url(String hditem_url) {
        this.hditem_url = hditem_url;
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
