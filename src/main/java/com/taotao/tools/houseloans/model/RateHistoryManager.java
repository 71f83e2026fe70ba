/*
 * Loads historical loan rates once from the asset housePerPayRate.json and serves them from a
 * lazily created singleton. The constructor reads the asset into one string, parses the
 * BusinessRate and AccumulationRate arrays into RateBean lists, and reverses each list so index 0
 * holds the last entry of its array. The getters return these lists directly. The latest-value
 * helpers read element 0, converting the stored fraction to a percentage or falling back to a
 * fixed default when a list is empty.
 */
package com.taotao.tools.houseloans.model;

import android.content.Context;
import android.content.res.AssetManager;

import com.taotao.tools.houseloans.bean.RateBean;
import com.taotao.tools.salarycalculator.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateHistoryManager {

    private static RateHistoryManager sMgr;
    private List<RateBean> mBusiness;
    private List<RateBean> mAccumulation;
    private static final String HISTORIES_NAME = "housePerPayRate.json";
    private static final String BUSINESS_KEY_NAME = "BusinessRate";
    private static final String ACCUMULATION_NAME = "AccumulationRate";


    private RateHistoryManager(Context context) {
        loadHistories(context);
    }

    /**
     * The first call builds the instance and reads the asset through the given context; later
     * calls return that instance and ignore their argument.
     */
    public static RateHistoryManager getManager(Context context) {
        if (sMgr == null) {
            synchronized (RepayTimeManager.class) {
                if (sMgr == null) {
                    sMgr = new RateHistoryManager(context);
                }
            }
        }

        return sMgr;
    }


    private void loadHistories(Context context) {
        try {
            // The lists are created before any early return, so the getters return empty lists
            // rather than null when the asset is missing, blank or lacks either array.
            mBusiness = new ArrayList<>();
            mAccumulation = new ArrayList<>();
            String text = getJson(context, HISTORIES_NAME);
            if (text == null || text.trim().isEmpty()) {
                return;
            }
            JSONObject object = new JSONObject(text);
            JSONArray business = object.optJSONArray(BUSINESS_KEY_NAME);
            JSONArray accumulation = object.optJSONArray(ACCUMULATION_NAME);

            // Both arrays are required: if either is absent, neither list is filled.
            if (business == null || accumulation == null) {
                return;
            }

            JSONObject objectBusiness;
            for (int i = 0; i < business.length(); i++) {
                objectBusiness = business.optJSONObject(i);
                // Each entry's fiveRate is read as a string and parsed to float; its title becomes
                // the identifier.
                RateBean bean = new RateBean(
                        Float.parseFloat(objectBusiness.getString("fiveRate")),
                        objectBusiness.getString("title"), true
                );
                mBusiness.add(bean);
            }

            JSONObject objectAccumulation;
            for (int i = 0; i < accumulation.length(); i++) {
                objectAccumulation = accumulation.optJSONObject(i);
                RateBean bean = new RateBean(
                        Float.parseFloat(objectAccumulation.getString("fiveRate")),
                        objectAccumulation.getString("title"), false
                );
                mAccumulation.add(bean);
            }

            // Reversing makes index 0 the last entry of each array, which is the element the
            // latest-value getters and getLatestTitle read.
            Collections.reverse(mBusiness);
            Collections.reverse(mAccumulation);
            LogUtil.e("business size = " + mBusiness.size());
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.e("exception e = " + e.getMessage());
        }
    }

    /**
     * Joins the lines with no separator, dropping the line breaks; on IOException it logs and
     * returns whatever was read, possibly an empty string.
     */
    private String getJson(Context context, String fileName) {
        StringBuilder stringBuilder = new StringBuilder();

        AssetManager assetManager = context.getAssets();
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(
                assetManager.open(fileName)))) {
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e("getJson exception = " + e.getMessage());
        }

        return stringBuilder.toString();
    }

    public List<RateBean> getBusiness() {
        return mBusiness;
    }

    public List<RateBean> getAccumulation() {
        return mAccumulation;
    }

    /**
     * Example: a first business rate of 0.049 returns ≈ 4.9, while an empty list returns the
     * default 3.5 as is, without multiplying.
     */
    public float getLatestBusinessPercent() {
        return percentOf(mBusiness, 3.5f);
    }

    public float getLatestAccumulationPercent() {
        return percentOf(mAccumulation, 2.6f);
    }

    /**
     * Reads the business list only, returning an empty string when that list is empty.
     */
    public String getLatestTitle() {
        if (mBusiness == null || mBusiness.isEmpty()) {
            return "";
        }

        return mBusiness.get(0).getIdentifier();
    }

    private static float percentOf(List<RateBean> beans, float def) {
        if (beans == null || beans.isEmpty()) {
            return def;
        }

        return beans.get(0).getRate() * 100f;
    }
}
