package com.evnonex.global.stickers.syncdb;

/**
 * The launcher's name for stickerlib's StoreStickersService (same database).
 */
public class StoreStickersService extends com.evnonex.stickerlib.syncdb.StoreStickersService {
}
