/*
 * Two fitting modes; the lowercase constant names are exactly what name() returns.
 */
package com.garvotix.music.core.data.legacy.entity;

/** How the image server fits a picture into the asked size. */
public enum ResizeType {
    resize, crop
}
