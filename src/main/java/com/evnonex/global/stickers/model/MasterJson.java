/*
 * Master list bound to this package's MasterCategory; no members added.
 */
package com.evnonex.global.stickers.model;

import com.evnonex.stickerlib.model.BaseMasterJson;

public class MasterJson extends BaseMasterJson<MasterCategory> {
}
