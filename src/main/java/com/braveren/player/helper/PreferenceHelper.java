/*
 * Reads the account that the app's login saves in the "player_preferences" file: whether the
 * playlist is an M3U list, the provider's server URL, username and password, and the live
 * categories, kept as a JSON array of {"id", "name"} objects.
 */
package com.braveren.player.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.braveren.player.models.CategoryModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PreferenceHelper {
    private final SharedPreferences preferences;

    public PreferenceHelper(Context context) {
        preferences = context.getSharedPreferences("player_preferences", Context.MODE_PRIVATE);
    }

    public boolean getSharedPreferenceISM3U() { return preferences.getBoolean("is_m3u", false); }

    public String getSharedPreferenceServerUrl() { return preferences.getString("server_url", ""); }

    public String getSharedPreferenceUsername() { return preferences.getString("username", ""); }

    public String getSharedPreferencePassword() { return preferences.getString("password", ""); }

    public List<CategoryModel> getSharedLiveCategoryModels() throws JSONException {
        JSONArray array = new JSONArray(preferences.getString("live_categories", "[]"));
        List<CategoryModel> categories = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject category = array.getJSONObject(i);
            categories.add(new CategoryModel(category.optString("id"), category.optString("name")));
        }
        return categories;
    }
}
