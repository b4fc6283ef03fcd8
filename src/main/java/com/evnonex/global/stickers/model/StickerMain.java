/*
 * Category sticker list bound to this package's StickerItem; no members added.
 */
package com.evnonex.global.stickers.model;

import com.evnonex.stickerlib.model.BaseStickerMain;

public class StickerMain extends BaseStickerMain<StickerItem> {
}
