/*
 * Parses a genre from JSON and carries it through a Parcel, writing and reading its four fields in
 * the same order.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A genre of the catalogue, named in three languages.
 * JSON: id, name, name_en, name_kz.
 */
public class Category implements Parcelable {
    public int id;
    public String name = "";
    public String name_en;
    public String name_kz;

    public Category() {
    }

    public static Category fromJson(JSONObject o) throws JSONException {
        Category c = new Category();
        // getInt throws when id is missing, so a genre without one fails the whole parse.
        c.id = o.getInt("id");
        c.name = o.optString("name");
        // A missing translation falls back to name: {"id":3,"name":"Rock"} gives name_en and
        // name_kz both "Rock"; with no name at all, all three are "".
        c.name_en = o.optString("name_en", c.name);
        c.name_kz = o.optString("name_kz", c.name);
        return c;
    }

    protected Category(Parcel in) {
        id = in.readInt();
        name = in.readString();
        name_en = in.readString();
        name_kz = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(name_en);
        dest.writeString(name_kz);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
