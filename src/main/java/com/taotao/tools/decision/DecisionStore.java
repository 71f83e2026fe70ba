/*
 * Persists decision data in preferences through PreferenceUtils: the chosen chip for each
 * specialty filter group, and user-made templates as one JSON array string. Custom templates are
 * changed by reading the whole array, changing the list and writing it all back, so addCustom and
 * deleteCustom each rewrite every stored entry. loadAll puts DecisionTemplate.builtins() ahead of
 * the custom ones.
 */
package com.taotao.tools.decision;

import android.content.Context;
import android.text.TextUtils;

import com.taotao.tools.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** 决策模板本地存储（自定义池与筛选条件） */
public final class DecisionStore {

    /**
     * A single preference holds every custom template as a JSON array of {id, title, options}.
     */
    private static final String KEY_CUSTOM = "decision_custom_templates";
    private static final String KEY_FILTER_PREFIX = "decision_specialty_filter_";

    private DecisionStore() {
    }

    public static String loadFilter(Context context, String templateId, String groupKey,
                                    String defaultValue) {
        // One preference per template and group, e.g. "decision_specialty_filter_wear_weather".
        return PreferenceUtils.getString(context, KEY_FILTER_PREFIX + templateId + "_" + groupKey,
                defaultValue);
    }

    public static void saveFilter(Context context, String templateId, String groupKey, String value) {
        PreferenceUtils.putString(context, KEY_FILTER_PREFIX + templateId + "_" + groupKey, value);
    }

    public static List<DecisionTemplate> loadAll(Context context) {
        List<DecisionTemplate> all = new ArrayList<>(DecisionTemplate.builtins());
        all.addAll(loadCustom(context));
        return all;
    }

    public static List<DecisionTemplate> loadCustom(Context context) {
        List<DecisionTemplate> list = new ArrayList<>();
        // Missing data reads as "[]", giving an empty list.
        String raw = PreferenceUtils.getString(context, KEY_CUSTOM, "[]");
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                String id = o.optString("id");
                String title = o.optString("title");
                JSONArray opts = o.optJSONArray("options");
                List<String> options = new ArrayList<>();
                if (opts != null) {
                    for (int j = 0; j < opts.length(); j++) {
                        String opt = opts.optString(j);
                        // Empty option strings are dropped on load.
                        if (!TextUtils.isEmpty(opt)) {
                            options.add(opt);
                        }
                    }
                }
                // Entries with an empty title are skipped; id is not checked and may be empty.
                if (!TextUtils.isEmpty(title)) {
                    list.add(new DecisionTemplate(id, title, options, true));
                }
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    public static void saveCustom(Context context, List<DecisionTemplate> templates) {
        JSONArray array = new JSONArray();
        try {
            for (DecisionTemplate t : templates) {
                JSONObject o = new JSONObject();
                o.put("id", t.id);
                o.put("title", t.title);
                JSONArray opts = new JSONArray();
                for (String s : t.options) {
                    opts.put(s);
                }
                o.put("options", opts);
                array.put(o);
            }
        } catch (Exception ignored) {
        }
        // Overwrites the stored array; objects appended before any exception are still written.
        PreferenceUtils.putString(context, KEY_CUSTOM, array.toString());
    }

    public static DecisionTemplate addCustom(Context context, String title, List<String> options) {
        List<DecisionTemplate> list = loadCustom(context);
        DecisionTemplate template = new DecisionTemplate(
                "c_" + UUID.randomUUID().toString().substring(0, 8),
                title, options, true);
        list.add(template);
        saveCustom(context, list);
        return template;
    }

    public static void deleteCustom(Context context, String templateId) {
        List<DecisionTemplate> list = loadCustom(context);
        List<DecisionTemplate> next = new ArrayList<>();
        for (DecisionTemplate t : list) {
            // Removes every entry with this id; templateId must be non-null, and an unknown id
            // rewrites the list unchanged.
            if (!templateId.equals(t.id)) {
                next.add(t);
            }
        }
        saveCustom(context, next);
    }
}
