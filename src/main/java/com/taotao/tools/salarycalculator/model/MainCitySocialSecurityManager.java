/*
 * Holds one process-wide list of city figures. getMgr returns a shared instance tied to the
 * application context. init reads the asset as UTF-8 text and turns its "cities" array into beans.
 * Each lookup first calls ensureLoaded, so the asset is read when first needed if init was never
 * called or failed. The methods that touch the list are synchronized on the instance, and lookups
 * return beans from the shared list, or a copy of it for the full list.
 */
package com.taotao.tools.salarycalculator.model;

import android.content.Context;
import android.text.TextUtils;

import com.taotao.tools.salarycalculator.bean.CitySocialSecurityBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The cities' social-insurance figures, read once from {@code assets/city_social_security.json}.
 */
public final class MainCitySocialSecurityManager {

    public static final String ASSET_NAME = "city_social_security.json";

    private static MainCitySocialSecurityManager sInstance;

    private final Context appContext;
    private final List<CitySocialSecurityBean> cities = new ArrayList<>();
    /**
     * Set true only after a parse that produced at least one city; an empty or failed read leaves
     * it false, so the next lookup tries again.
     */
    private boolean loaded;

    private MainCitySocialSecurityManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static synchronized MainCitySocialSecurityManager getMgr(Context context) {
        // A new application (a restarted process, or a new test) gets a fresh manager.
        if (sInstance == null || sInstance.appContext != context.getApplicationContext()) {
            sInstance = new MainCitySocialSecurityManager(context);
        }
        return sInstance;
    }

    /** Loads the asset; later calls do nothing once it has loaded. */
    public synchronized void init(Context context) {
        if (loaded) {
            return;
        }
        try {
            cities.clear();
            cities.addAll(parse(readAsset(context.getApplicationContext(), ASSET_NAME)));
            loaded = !cities.isEmpty();
        } catch (IOException | JSONException e) {
            // Any read or parse failure drops the whole list, since one missing key in one city
            // aborts parse.
            cities.clear();
            loaded = false;
        }
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    /** All cities in file order; empty until loaded. */
    public synchronized List<CitySocialSecurityBean> getCitySocialSecurityBeanList() {
        ensureLoaded();
        // A read-only copy: callers cannot change the shared list, and later loads do not change
        // what they hold, though the beans inside are shared.
        return Collections.unmodifiableList(new ArrayList<>(cities));
    }

    /** The city at {@code index}, or null when out of range. */
    public synchronized CitySocialSecurityBean getCitySocialSecurityBeanByIndex(int index) {
        ensureLoaded();
        // An index out of range gives null, as do negative indexes and any index while nothing has
        // loaded.
        return index >= 0 && index < cities.size() ? cities.get(index) : null;
    }

    /** The city called {@code name}, or null for an empty or unknown name. */
    public synchronized CitySocialSecurityBean getCityByName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        ensureLoaded();
        // With duplicate names the first one in file order wins.
        for (CitySocialSecurityBean bean : cities) {
            if (name.equals(bean.getCity())) {
                return bean;
            }
        }
        return null;
    }

    /** Position of the city (matched by name) in the list, or 0 when it is not there. */
    public synchronized int getCityIndex(CitySocialSecurityBean bean) {
        // A null bean, an unknown name and the first city all give 0, so the result cannot tell
        // them apart.
        if (bean == null) {
            return 0;
        }
        ensureLoaded();
        for (int i = 0; i < cities.size(); i++) {
            if (TextUtils.equals(cities.get(i).getCity(), bean.getCity())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The city's default housing-fund rate as an entry of the {@code accumulation_rate} array:
     * whole percent with a percent sign, e.g. "12%".
     */
    public String getAccumulationRateString(CitySocialSecurityBean bean) {
        // Needs no loaded data, since it reads only the bean; a null bean gives "0%".
        int rate = bean == null ? 0 : Math.round(bean.getAccumulation_rate());
        return rate + "%";
    }

    private void ensureLoaded() {
        if (!loaded) {
            // Callers already hold this instance's lock, and Java monitors are reentrant, so the
            // synchronized init does not block here.
            init(appContext);
        }
    }

    /**
     * Package-private and static, so it parses a string with no Context. Every field is required:
     * a missing key or a value that is not a number throws JSONException for the whole array.
     * Doubles are narrowed to float.
     */
    static List<CitySocialSecurityBean> parse(String json) throws JSONException {
        JSONArray array = new JSONObject(json).getJSONArray("cities");
        List<CitySocialSecurityBean> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CitySocialSecurityBean bean = new CitySocialSecurityBean();
            bean.setCity(o.getString("city"));
            bean.setSocial_min((float) o.getDouble("social_min"));
            bean.setSocial_max((float) o.getDouble("social_max"));
            bean.setAccumulation_min((float) o.getDouble("accumulation_min"));
            bean.setAccumulation_max((float) o.getDouble("accumulation_max"));
            bean.setAccumulation_rate((float) o.getDouble("accumulation_rate"));
            bean.setPersonal_yanglao((float) o.getDouble("personal_yanglao"));
            bean.setOrg_yanglao((float) o.getDouble("org_yanglao"));
            bean.setPersonal_yiliao((float) o.getDouble("personal_yiliao"));
            bean.setOrg_yiliao((float) o.getDouble("org_yiliao"));
            bean.setPersonal_shiye((float) o.getDouble("personal_shiye"));
            bean.setOrg_shiye((float) o.getDouble("org_shiye"));
            bean.setOrg_gongshang((float) o.getDouble("org_gongshang"));
            bean.setOrg_shengyu((float) o.getDouble("org_shengyu"));
            list.add(bean);
        }
        return list;
    }

    private static String readAsset(Context context, String name) throws IOException {
        // try-with-resources closes the asset stream even when reading fails.
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads in 4096-byte chunks until read returns -1, then decodes all bytes at once, so
            // a multi-byte UTF-8 character split between chunks stays whole.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
