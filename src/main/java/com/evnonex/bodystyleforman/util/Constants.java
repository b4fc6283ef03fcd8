/*
 * Holds app-wide values as public static fields: tool and body-part names, key strings, ad ids,
 * drawable id tables, colour lists and storage paths, plus a helper that shows a short toast. None
 * of the fields is final, so any code can reassign them. The paths are built once, from appName
 * and the external storage directory, when the class initializes, so a later change to appName
 * does not reach them.
 */
package com.evnonex.bodystyleforman.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.evnonex.bodystyleforman.R;

public class Constants {


    /**
     * Tool names are plain strings, so code that matches a tool must compare against these exact
     * values. Changing a value changes every comparison that reads the field.
     */
    public static String toolFoundation = "Foundation";
    public static String toolWhitten = "Whitten";
    public static String toolRotate = "Rotate";
    public static String toolCrop = "Crop";
    public static String toolHair = "Hair";
    public static String toolHeight = "Height";
    public static String toolHairColor = "HairColor";
    public static String toolMuscle = "Muscle";
    public static String toolSkinColor = "SkinColor";
    public static String toolSlim = "Slim";
    public static String toolSmooth = "Smooth";
    public static String toolFilters = "Filters";
    public static String toolAdjust = "Adjust";

    public static String itemsKey = "items";

    /**
     * Each metadata location lies under stickerBaseUrl's path but is written out in full, so
     * changing the base alone does not move these four.
     */
    public static String stickerMetaUrl101 = "http://stickers.example/mobilestores/stickers/meta/101.json";
    public static String stickerMetaUrl100 = "http://stickers.example/mobilestores/stickers/meta/100.json";
    public static String stickerMetaUrl36 = "http://stickers.example/mobilestores/stickers/meta/36.json";
    public static String stickerMetaUrl35 = "http://stickers.example/mobilestores/stickers/meta/35.json";
    // Base URL of the sticker server; runs and tests point it at the stand-in.
    public static String stickerBaseUrl = "http://stickers.example/mobilestores/";


    public static String appName = "Body Style";
    /**
     * These are market: scheme URIs, which only open if an installed app handles that scheme.
     */
    public static String marketPublisherUrl = "market://search?q=pub:Example Studio";
    public static String marketAuthorUrl = "market://search?q=pub:Sample+Developer";
    public static String marketPixelsUrl = "market://details?id=com.example.pixels";

    /**
     * Key strings. After a value changes, anything written under the old key can no longer be read
     * back with it.
     */
    public static String catIdStickerKey = "cat_id_sticker";
    public static String stickerBannerUriKey = "sticker_banner_uri";
    public static String stickerCountKey = "sticker_count";
    public static String catLockTypeKey = "cat_lock_type";
    public static String fcmCrossPromoPrefKey = "fcm_cross_promo_pref";
    public static String appPackageNameKey = "app_package_name";
    public static String appBannerUrlKey = "app_banner_url";

    public static String admobUnitId1 = "YOUR_ADMOB_UNIT_ID_1";
    public static String admobUnitId2 = "YOUR_ADMOB_UNIT_ID_2";
    public static String admobUnitId3 = "YOUR_ADMOB_UNIT_ID_3";
    public static String admobUnitId4 = "YOUR_ADMOB_UNIT_ID_4";
    public static String admobUnitId5 = "YOUR_ADMOB_UNIT_ID_5";
    public static String admobAppId = "YOUR_ADMOB_APP_ID";



    public static String facebookPlacementId1 = "YOUR_FACEBOOK_PLACEMENT_ID_1";
    public static String facebookPlacementId2 = "YOUR_FACEBOOK_PLACEMENT_ID_2";
    public static String facebookPlacementId3 = "YOUR_FACEBOOK_PLACEMENT_ID_3";


    public static int defaultCount = 2;
    public static String emptyText ="";

    public static  String bodyPartAbs= "Abs";
    public static String bodyPartBody= "Body";
    public static String bodyPartArms= "Arms";
    public static String bodyPartChest= "Chest";

    public static String skinAcne = "Acne";

    public static String tempDirName = "Temp";
    public static String toolBlur = "Blur";
    public static String toolBeard = "Beard";
    public static String toolLips = "Lips";
    public static String toolEyes = "Eyes";
    public static String toolBlush = "Blush";


    /**
     * Full-size body drawables. Its 29 entries match bodyThumbs in count, so an index that is
     * valid in one table is valid in the other.
     */
    public  static int bodyImages[] = new int[]{R.drawable.onebody,
        R.drawable.twobody,
        R.drawable.threebody,
        R.drawable.fourbody,
        R.drawable.fivebody,
        R.drawable.sixbody,
        R.drawable.sevenbody,
        R.drawable.eightbody,
        R.drawable.ninebody,
        R.drawable.tenbody,
        R.drawable.elevenbody,
        R.drawable.twelvebody,
        R.drawable.thirteenbody,
        R.drawable.fourteenbody,
        R.drawable.fifteenbody,
        R.drawable.sixsteenbody,
        R.drawable.seventeenbody,
        R.drawable.eighteenbody,
        R.drawable.ninteenbody,
        R.drawable.twentybody,
        R.drawable.twentyonebody,
        R.drawable.twentytwobody,
        R.drawable.twentythreebody,
        R.drawable.twentyfourbody,
        R.drawable.twentyfivebody,
        R.drawable.twentysixbody,
        R.drawable.twentysevenbody,
        R.drawable.twentyeightbody,
        R.drawable.twentyninebody};


    /**
     * Arm drawables. Its 13 entries match armThumbs in count, so the same index is valid in both
     * tables.
     */
    public static int[] armImages = new int[]{R.drawable.onearm,
        R.drawable.twoarm,
        R.drawable.threearm,
        R.drawable.fourarm,
        R.drawable.fivearm,
        R.drawable.sixarm,
        R.drawable.sevenarm,
        R.drawable.eightarm,
        R.drawable.ninearm,
        R.drawable.tenarm,
        R.drawable.elevenarm,
        R.drawable.twelvearm,
        R.drawable.thirteenarm};

    public static int[] bodyThumbs = new int[]{R.drawable.thumb_body_one,
        R.drawable.thumb_body_two,
        R.drawable.thumb_body_three,
        R.drawable.thumb_body_four,
        R.drawable.thumb_body_five,
        R.drawable.thumb_body_six,
        R.drawable.thumb_body_seven,
        R.drawable.thumb_body_eight,
        R.drawable.thumb_body_nine,
        R.drawable.thumb_body_ten,
        R.drawable.thumb_body_eleven,
        R.drawable.thumb_body_twelve,
        R.drawable.thumb_body_thirteen,
        R.drawable.thumb_body_fourteen,
        R.drawable.thumb_body_fifteen,
        R.drawable.thumb_body_sixteen,
        R.drawable.thumb_body_seventeen,
        R.drawable.thumb_body_eighteen,
        R.drawable.thumb_body_ninteen,
        R.drawable.thumb_body_twenty,
        R.drawable.thumb_body_twentyone,
        R.drawable.thumb_body_twentytwo,
        R.drawable.thumb_body_twentythree,
        R.drawable.thumb_body_twentyfour,
        R.drawable.thumb_body_twentyfive,
        R.drawable.thumb_body_twentysix,
        R.drawable.thumb_body_twentyseven,
        R.drawable.thumb_body_twentyeight,
        R.drawable.thumb_body_twentynine};


    public static int[] armThumbs = new int[]{R.drawable.thumb_arm_one,
        R.drawable.thumb_arm_two,
        R.drawable.thumb_arm_three,
        R.drawable.thumb_arm_four,
        R.drawable.thumb_arm_five,
        R.drawable.thumb_arm_six,
        R.drawable.thumb_arm_seven,
        R.drawable.thumb_arm_eight,
        R.drawable.thumb_arm_nine,
        R.drawable.thumb_arm_ten,
        R.drawable.thumb_arm_eleven,
        R.drawable.thumb_arm_twelve,
        R.drawable.thumb_arm_thirteen};


    /**
     * Four URL key names, ordered from the preview thumbnail up to the HD item.
     */
    public static String imageUrlKeys[] = new String[]{
            "previewthumb_url",
            "thumbnail_url",
            "actualitem_url",
            "hditem_url"
    };

    /**
     * The trailing "/." turns any name appended here into a dot-prefixed entry inside the app
     * folder: "tmp" becomes ".../Body Style/.tmp", a name file browsers usually hide. These are
     * only strings, and nothing in this class creates the directories.
     */
    public static String hiddenDirPath =  (Environment.getExternalStorageDirectory())+ "/"+appName+"/." ;
    /**
     * With appName set to "Body Style", this path is the external storage directory plus "/Body
     * Style/". So tempDirPath ends in "/Body Style/Temp/" and picturesDirPath ends in "/Body
     * Style/Body Style Pictures/".
     */
    public static String appDirPath = (Environment.getExternalStorageDirectory())+ "/"+appName+"/";
    public static String tempDirPath = appDirPath + tempDirName + "/";
    /**
     * The crop folder sits directly under external storage, outside the app folder that the other
     * paths share.
     */
    public static String cropDirPath =(Environment.getExternalStorageDirectory())+  "/simplecropview/";
    public static String picturesDirPath = appDirPath + appName + " Pictures/";

    /**
     * Thirty-seven colours as "#rrggbb" strings, the form that Color.parseColor accepts.
     */
    public static String hexColors[] = new String[]{
            "#4254b9",
            "#3b91c3",
            "#0180ba",
            "#018ece",
            "#019db1",
            "#23818e",
            "#014448",
            "#9c507c",
            "#d25967",
            "#870116",
            "#7c1711",
            "#b34a20",
            "#c14016",
            "#854158",
            "#4b4aa4",
            "#751b82",
            "#8e3089",
            "#4c2f73",
            "#87638d",
            "#015d62",
            "#077c11",
            "#01984e",
            "#59a970",
            "#457d10",
            "#85bb00",
            "#7b7b2c",
            "#887711",
            "#c8961f",
            "#cd8d14",
            "#ca8630",
            "#6e6773",
            "#648290",
            "#3b5562",
            "#597281",
            "#50614f",
            "#606556",
            "#352a2a"
    };

    /**
     * Fifteen colours stored as packed int values, which can be used directly wherever an int
     * colour is expected, with no parsing step.
     */
    public static int colorPalette[] = new int[]{
            -3082,
            -274484,
            -1261154,
            -2177866,
            -3103333,
            -1988751,
            -1144447,
            -2384766,
            -6791885,
            -4491697,
            -8169654,
            -10211050,
            -10535896,
            -12838650,
            -1988737
    };




    /**
     * Toast.makeText needs a thread with a Looper, so call this from the main thread. The message
     * is shown as given, for LENGTH_SHORT.
     */
    public static void showToast(Context context,String msg){

        Toast.makeText(context,msg, Toast.LENGTH_SHORT).show();
    }


}
