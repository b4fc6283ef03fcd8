/*
 * Launcher-side ad model; it adds no members to its base.
 */
package com.evnonex.global.stickers.model;

public class Ads_Model extends com.evnonex.stickerlib.model.Ads_Model {
}
