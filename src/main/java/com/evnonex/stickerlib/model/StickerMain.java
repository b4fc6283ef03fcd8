/*
 * Fixes the item type to StickerItem so Gson builds StickerItem elements.
 */
package com.evnonex.stickerlib.model;

public class StickerMain extends BaseStickerMain<StickerItem> {
}
