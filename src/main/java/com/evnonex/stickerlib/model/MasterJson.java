/*
 * Fixes the master JSON's category type to MasterCategory for Gson parsing.
 */
package com.evnonex.stickerlib.model;

public class MasterJson extends BaseMasterJson<MasterCategory> {
}
