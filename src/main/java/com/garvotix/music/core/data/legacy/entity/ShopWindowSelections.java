/*
 * Holds one shop window, built either from JSON or from a Parcel. fromJson requires id and reads
 * everything else as optional. The Parcel constructor must read the fields in the order
 * writeToParcel writes them: id, type, name, then the typed Selection list. Changing one side
 * without the other shifts every later field.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A shop window of the catalogue: selections shown as one block; type is "selection_carousel",
 * "selection_slider", "selection_vertical" or "selection_day_album".
 * JSON: id, type, name, selections (Selection objects).
 */
public class ShopWindowSelections implements Parcelable {
    public int id;
    public String type;
    public String name = "";
    public ArrayList<Selection> selections = new ArrayList<>();

    public ShopWindowSelections() {
    }

    public static ShopWindowSelections fromJson(JSONObject o) throws JSONException {
        ShopWindowSelections s = new ShopWindowSelections();
        // getInt throws JSONException when id is missing or not a number, so such an element fails
        // the whole parse.
        s.id = o.getInt("id");
        // optString gives an empty string for a missing type or name, not null.
        s.type = o.optString("type");
        s.name = o.optString("name");
        s.selections = Entities.list(o.optJSONArray("selections"), Selection::fromJson);
        return s;
    }

    protected ShopWindowSelections(Parcel in) {
        id = in.readInt();
        type = in.readString();
        name = in.readString();
        // Selection.CREATOR rebuilds exactly the list that writeTypedList wrote in writeToParcel.
        selections = in.createTypedArrayList(Selection.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeTypedList(selections);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ShopWindowSelections> CREATOR = new Creator<ShopWindowSelections>() {
        @Override
        public ShopWindowSelections createFromParcel(Parcel in) {
            return new ShopWindowSelections(in);
        }

        @Override
        public ShopWindowSelections[] newArray(int size) {
            return new ShopWindowSelections[size];
        }
    };
}
