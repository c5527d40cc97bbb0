/*
 * Gives the id, link and text a share action uses; Album, People and Selection implement it.
 */
package com.garvotix.music.core.data.legacy.entity;

/**
 * Something that can be shared; implementors are also Parcelable (Sharer puts them into an Intent).
 */
public interface IShare {
    int getShareId();

    String getShareLink();

    String getSharingText();
}
