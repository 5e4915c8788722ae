/*
 * Kinds of media item, sent to native code as their ordinals 0 to 4.
 */
package com.sec.allshare;

public enum MediaType{
    ITEM_IMAGE,
    ITEM_AUDIO,
    ITEM_VIDEO,
    ITEM_FOLDER,
    ITEM_UNKNOWN
};
