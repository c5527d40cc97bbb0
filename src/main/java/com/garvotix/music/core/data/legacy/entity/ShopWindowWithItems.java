/*
 * Pairs one shop window with the Selection or Banner objects listed under it, as plain Objects,
 * for a mixed catalogue list.
 */
package com.garvotix.music.core.data.legacy.entity;

import java.util.ArrayList;
import java.util.List;

/** One catalogue list entry: a shop window with the items (Selection or Banner) it shows. */
public class ShopWindowWithItems {
    public ShopWindowSelections shopwindow;
    public final List<Object> items = new ArrayList<>();
}
