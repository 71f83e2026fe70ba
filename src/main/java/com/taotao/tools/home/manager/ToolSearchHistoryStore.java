/*
 * Keeps the most recent search keywords, newest first, as a JSON array in a private
 * SharedPreferences file. add() trims the query, loads the list, moves or inserts the query at the
 * front, cuts the tail to MAX and saves the whole array; load() parses it back and clear() deletes
 * the key. Errors while reading or writing are swallowed and read as an empty history.
 */
package com.taotao.tools.home.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 工具搜索最近关键词（本地 SharedPreferences）
 */
public final class ToolSearchHistoryStore {

    private static final String PREF = "tool_search_history";
    private static final String KEY = "queries";
    /**
     * Upper bound enforced on every add; entries past it are discarded.
     */
    public static final int MAX = 10;

    private ToolSearchHistoryStore() {
    }

    public static void add(Context context, String query) {
        if (context == null || TextUtils.isEmpty(query)) {
            return;
        }
        // Blank queries such as "   " are rejected after trimming, and the trimmed form is what
        // gets stored.
        String q = query.trim();
        if (q.isEmpty()) {
            return;
        }
        List<String> list = load(context);
        // Removing the exact trimmed text first moves a repeated keyword to the front instead of
        // duplicating it; the match is case-sensitive, so "GIF" and "gif" are kept as two entries.
        list.remove(q);
        list.add(0, q);
        // With 10 stored and a new keyword added, the list reaches 11 and the oldest, last entry
        // is dropped.
        while (list.size() > MAX) {
            list.remove(list.size() - 1);
        }
        save(context, list);
    }

    public static List<String> load(Context context) {
        List<String> out = new ArrayList<>();
        if (context == null) {
            return out;
        }
        try {
            SharedPreferences sp = context.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE);
            String json = sp.getString(KEY, "[]");
            JSONArray arr = new JSONArray(json);
            // Only empty strings are filtered; unlike the favourites store, duplicates already in
            // storage are not removed here.
            for (int i = 0; i < arr.length(); i++) {
                String s = arr.optString(i, "");
                if (!TextUtils.isEmpty(s)) {
                    out.add(s);
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    public static void clear(Context context) {
        if (context == null) {
            return;
        }
        // Removing the key makes load fall back to its "[]" default, giving an empty list.
        context.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY)
                .apply();
    }

    private static void save(Context context, List<String> list) {
        try {
            JSONArray arr = new JSONArray();
            for (String s : list) {
                arr.put(s);
            }
            context.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY, arr.toString())
                    .apply();
        } catch (Throwable ignored) {
        }
    }
}
