/*
 * Launcher-side sticker item; it adds no members to its base.
 */
package com.evnonex.global.stickers.model;

public class StickerItem extends com.evnonex.stickerlib.model.StickerItem {
}
