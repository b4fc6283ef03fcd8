/*
 * Launcher-side category model; it adds no members to its base.
 */
package com.evnonex.global.stickers.model;

public class MasterCategory extends com.evnonex.stickerlib.model.MasterCategory {
}
