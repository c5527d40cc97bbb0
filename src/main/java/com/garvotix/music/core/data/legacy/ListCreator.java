/*
 * A one-method supplier; each next() call yields one more element.
 */
package com.garvotix.music.core.data.legacy;

/** Hands out the next element of a list being written (see SharedPreferencesWrapper.listCreator). */
public interface ListCreator<T> {
    T next();
}
