/*
 * Holds one sellable item (id, name, price, description and image URL), read from and written to
 * JSON under the same five keys. Fields start as empty strings and zero. setFromJson overwrites
 * all five with opt lookups, so a key missing from the input resets its field to "" or 0 instead
 * of keeping the old value.
 */
package com.ralnevan.android.bank;

import org.json.JSONException;
import org.json.JSONObject;

public final class ItemData {
    public String description = "";
    public String id = "";
    public String imageUrl = "";
    public String name = "";
    public int price = 0;

    public static ItemData createFromJson(JSONObject json) {
        ItemData itemData = new ItemData();
        itemData.setFromJson(json);
        return itemData;
    }

    public String getDescription() {
        return this.description;
    }

    public String getId() {
        return this.id;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getName() {
        return this.name;
    }

    public int getPrice() {
        return this.price;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFromJson(JSONObject json) {
        setId(json.optString("id"));
        setName(json.optString("name"));
        // optInt converts a numeric value or numeric string, truncating so that 12.7 becomes 12;
        // anything else, including a missing key, gives 0.
        setPrice(json.optInt("price"));
        setDescription(json.optString("description"));
        setImageUrl(json.optString("imageUrl"));
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    /**
     * The keys match setFromJson, so for non-null fields createFromJson(toJsonObject()) gives back
     * the same five values.
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", getId());
            json.put("name", getName());
            json.put("price", getPrice());
            json.put("description", getDescription());
            json.put("imageUrl", getImageUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
