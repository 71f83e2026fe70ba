/*
 * Keeps a newest-first list of at most MAX expression/result pairs as one JSON array string under
 * a single key in private SharedPreferences. add does a full read-modify-write: it calls load,
 * puts the new pair at the front, trims the tail and passes the list to save. load and save
 * swallow every error. A missing or unreadable value therefore reads as an empty list, and a
 * failed write is dropped without notice. clear removes the key, after which load falls back to
 * "[]".
 */
package com.taotao.tools.calculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 计算共用：最近记录（SharedPreferences）。 */
public final class CalcHistoryStore {

    private static final String PREF = "calc_history";
    private static final String KEY = "items";
    public static final int MAX = 20;

    private CalcHistoryStore() {
    }

    public static void add(Context ctx, String expr, String result) {
        if (ctx == null || TextUtils.isEmpty(expr) || TextUtils.isEmpty(result)) return;
        // Results carrying this error text are skipped, so failed evaluations never enter the
        // history.
        if (result.contains("输入有误")) return;
        List<Item> list = load(ctx);
        list.add(0, new Item(expr, result));
        // Drops the oldest entries from the end; with 20 stored, adding one gives 21 and this
        // removes the last.
        while (list.size() > MAX) {
            list.remove(list.size() - 1);
        }
        save(ctx, list);
    }

    public static List<Item> load(Context ctx) {
        List<Item> out = new ArrayList<>();
        // Any failure here is caught, including a null ctx or corrupt JSON; a failure part-way
        // returns the items read before it.
        try {
            SharedPreferences sp = ctx.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE);
            String raw = sp.getString(KEY, "[]");
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // optString yields an empty string for a missing field rather than throwing.
                out.add(new Item(o.optString("expr"), o.optString("result")));
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    private static void save(Context ctx, List<Item> list) {
        try {
            JSONArray arr = new JSONArray();
            for (Item it : list) {
                JSONObject o = new JSONObject();
                o.put("expr", it.expr);
                o.put("result", it.result);
                arr.put(o);
            }
            SharedPreferences.Editor editor = ctx.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit();
            // apply updates the in-memory preferences at once and writes to disk later, so a load
            // right after this sees the new list.
            editor.putString(KEY, arr.toString())
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /** 清空历史 */
    public static void clear(Context ctx) {
        // Unlike add, there is no null check here, so a null ctx throws.
        ctx.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY)
                .apply();
    }

    public static final class Item {
        public final String expr;
        public final String result;

        public Item(String expr, String result) {
            this.expr = expr;
            this.result = result;
        }

        @Override
        public String toString() {
            return expr + " = " + result;
        }
    }
}
