/*
 * Wraps the parsed list of older shop windows and saves it. fromJson turns each array element into
 * a ShopWindowSelections through Entities.list, and saveToDb writes the windows themselves and
 * then their order under a fixed order key.
 */
package com.garvotix.music.core.data.legacy.entity;

import com.garvotix.music.core.data.legacy.db.DB;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

/**
 * The older shop windows (API.getShopWindow), kept in the DB under the order "sw_bnews_order".
 * JSON: an array of ShopWindowSelections objects.
 */
public class ShopWindowList {
    public final List<ShopWindowSelections> items;

    public ShopWindowList(List<ShopWindowSelections> items) {
        this.items = items;
    }

    public static ShopWindowList fromJson(JSONArray a) throws JSONException {
        return new ShopWindowList(Entities.list(a, ShopWindowSelections::fromJson));
    }

    public void saveToDb() {
        DB db = DB.instance();
        db.addOrUpdateShopwindows(items);
        db.putOrder("sw_bnews_order", items);
    }
}
