/*
 * Persists the user's favourite tools as an ordered JSON array of ids in a private
 * SharedPreferences file. Every change runs loadIds, edits the list in memory, then saveIds writes
 * the whole array back. Reads and writes swallow all errors, so a broken store behaves like an
 * empty one. idOf turns a Function into its Activity's class name, which is also how
 * FunctionManager maps stored ids back to tools.
 */
package com.taotao.tools.home.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * 工具收藏持久化（JSON 存入 SharedPreferences）。
 * id 为工具 Activity 全限定类名。
 */
public final class ToolFavoriteStore {

    /**
     * Preference file and key holding the JSON text, for example
     * ["com.taotao.tools.bmi.ui.BmiActivity"].
     */
    private static final String PREF = "tool_favorites";
    private static final String KEY = "ids";

    private ToolFavoriteStore() {
    }

    /**
     * Null for a null entry or one without a target class; every caller here treats that as
     * invalid input.
     */
    public static String idOf(Function function) {
        if (function == null || function.getTargetClass() == null) {
            return null;
        }
        return function.getTargetClass().getName();
    }

    /**
     * Reads the whole stored list on each call; a null context gives an empty list and so false.
     */
    public static boolean contains(Context context, Function function) {
        String id = idOf(function);
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        return loadIds(context).contains(id);
    }

    /**
     * 切换收藏状态；新收藏会提到列表首位。
     *
     * @return true 表示已加入收藏，false 表示已取消收藏或参数无效
     */
    public static boolean toggle(Context context, Function function) {
        String id = idOf(function);
        if (context == null || TextUtils.isEmpty(id)) {
            return false;
        }
        List<String> ids = loadIds(context);
        boolean favorite;
        // A present id is removed and false is returned; an absent one goes to index 0, so
        // favourites run newest first, e.g. [B, A] becomes [C, B, A] after toggling C.
        if (ids.contains(id)) {
            ids.remove(id);
            favorite = false;
        } else {
            ids.remove(id);
            ids.add(0, id);
            favorite = true;
        }
        // Writes back in both branches.
        saveIds(context, ids);
        return favorite;
    }

    public static void remove(Context context, Function function) {
        String id = idOf(function);
        if (context == null || TextUtils.isEmpty(id)) {
            return;
        }
        List<String> ids = loadIds(context);
        // Writes only when the id was actually present.
        if (ids.remove(id)) {
            saveIds(context, ids);
        }
    }

    /**
     * 保持顺序且去重
     */
    public static List<String> loadIds(Context context) {
        List<String> out = new ArrayList<>();
        if (context == null) {
            return out;
        }
        // Any failure, including stored text that is not a JSON array, returns what was collected
        // so far, usually an empty list.
        try {
            SharedPreferences sp = context.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE);
            String json = sp.getString(KEY, "[]");
            JSONArray arr = new JSONArray(json);
            // Keeps the first occurrence of each id and drops empty strings, so ["A", "", "A",
            // "B"] loads as [A, B].
            Set<String> seen = new LinkedHashSet<>();
            for (int i = 0; i < arr.length(); i++) {
                String s = arr.optString(i, "");
                if (!TextUtils.isEmpty(s) && seen.add(s)) {
                    out.add(s);
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    private static void saveIds(Context context, List<String> ids) {
        try {
            JSONArray arr = new JSONArray();
            for (String id : ids) {
                arr.put(id);
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so an immediate loadIds already sees the new list.
            context.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY, arr.toString())
                    .apply();
        } catch (Throwable ignored) {
        }
    }
}
