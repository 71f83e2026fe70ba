/*
 * Supplies exchange rates as CNY per one unit of each currency. load runs on one shared background
 * thread: it first reports rates saved in preferences, or the bundled table when nothing usable is
 * saved. It then queries the remote service, and on success saves and reports the new rates, so a
 * Callback may fire once or twice, always on the main thread. convert, codeAt and formatAmount are
 * stateless helpers over those maps and the CODES list.
 */
package com.taotao.tools.unit.exchange;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.taotao.tools.utils.PreferenceUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** 汇率：优先远程 Frankfurter，失败则回退内置；结果以「1 单位 = 多少人民币」CNY 为基准 */
public final class ExchangeRateStore {

    /**
     * Preference key for the saved rates, a JSON object of code to CNY per unit, written without
     * the CNY entry.
     */
    private static final String KEY_JSON = "fx_rates_cny_json";
    /**
     * Preference key for the date string that came with the saved rates; load puts it into the
     * status label.
     */
    private static final String KEY_DATE = "fx_rates_date";
    private static final String API =
            "https://api.frankfurter.app/latest?from=CNY&to=USD,EUR,JPY,HKD,GBP";
    /** Preference holding the rates address; unset means API. A run here points it at a stub. */
    public static final String KEY_API = "fx_rates_api";

    /**
     * This order fixes the index used by codeAt and the set of codes taken from a network reply.
     */
    public static final String[] CODES = {"CNY", "USD", "EUR", "JPY", "HKD", "GBP"};

    /**
     * One thread runs every load in turn, so two loads never read or write the saved rates at the
     * same time.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Callbacks are posted to the main looper so onReady can update views.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface Callback {
        /**
         * @param ratesToCny 1 单位该货币 = 多少 CNY
         * @param label      状态文案
         * @param network    是否为刚从网络更新（false=缓存/内置）
         */
        void onReady(Map<String, Double> ratesToCny, String label, boolean network);
    }

    private ExchangeRateStore() {
    }

    /** 内置近似汇率（1 单位 ≈ 多少 CNY） */
    public static Map<String, Double> bundledRatesToCny() {
        Map<String, Double> m = new LinkedHashMap<>();
        m.put("CNY", 1.0);
        m.put("USD", 7.20);
        m.put("EUR", 7.80);
        m.put("JPY", 0.048);
        m.put("HKD", 0.92);
        m.put("GBP", 9.10);
        return m;
    }

    public static void load(final Context context, final Callback callback) {
        // Keeps the application context for the worker task rather than the passed one, which may
        // be an activity.
        final Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            Map<String, Double> cached = readCache(app);
            String date = PreferenceUtils.getString(app, KEY_DATE, "");
            // A size above one means at least one rate besides the CNY entry that readCache always
            // inserts; an empty saved object falls back to the bundled table.
            if (cached != null && cached.size() > 1) {
                deliver(callback, cached,
                        TextUtils.isEmpty(date) ? "缓存汇率" : "缓存 " + date, false);
            } else {
                deliver(callback, bundledRatesToCny(), "内置近似汇率", false);
            }

            FetchResult net = fetchNetwork(PreferenceUtils.getString(app, KEY_API, API));
            // A failed or empty fetch sends nothing more, so the first delivery stays the final
            // one.
            if (net != null && net.rates.size() > 1) {
                saveCache(app, net.rates, net.date);
                String label = TextUtils.isEmpty(net.date) ? "最新汇率" : "最新 " + net.date;
                deliver(callback, net.rates, label, true);
            }
        });
    }

    private static void deliver(Callback callback, Map<String, Double> rates, String label, boolean network) {
        MAIN.post(() -> callback.onReady(rates, label, network));
    }

    /** fromCode 数量 → toCode 数量 */
    public static double convert(double amount, String fromCode, String toCode, Map<String, Double> ratesToCny) {
        // Converts through CNY: multiplies by CNY per source unit and divides by CNY per target
        // unit. For example, 10 USD to EUR with the bundled table is 10 × 7.20 / 7.80 ≈ 9.23. It
        // returns 0 for a null argument, an unknown code or a zero target rate.
        if (ratesToCny == null || fromCode == null || toCode == null) {
            return 0;
        }
        Double cnyPerFrom = ratesToCny.get(fromCode);
        Double cnyPerTo = ratesToCny.get(toCode);
        if (cnyPerFrom == null || cnyPerTo == null || cnyPerTo == 0) {
            return 0;
        }
        return amount * cnyPerFrom / cnyPerTo;
    }

    public static String codeAt(int index) {
        // Indices outside CODES fall back to CNY.
        if (index >= 0 && index < CODES.length) {
            return CODES[index];
        }
        return "CNY";
    }

    /**
     * Larger values get fewer decimals: 123.456 prints as "123.46", 7.2 as "7.2000" and 0.048 as
     * "0.048000".
     */
    public static String formatAmount(double value) {
        if (Math.abs(value) >= 100) {
            return String.format(Locale.CHINA, "%.2f", value);
        }
        if (Math.abs(value) >= 1) {
            return String.format(Locale.CHINA, "%.4f", value);
        }
        return String.format(Locale.CHINA, "%.6f", value);
    }

    private static Map<String, Double> readCache(Context context) {
        // Returns null for a missing or unparsable value; otherwise it returns CNY at 1.0 followed
        // by every saved code in stored order.
        String json = PreferenceUtils.getString(context, KEY_JSON, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(json);
            Map<String, Double> map = new LinkedHashMap<>();
            map.put("CNY", 1.0);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String code = keys.next();
                map.put(code, obj.getDouble(code));
            }
            return map;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void saveCache(Context context, Map<String, Double> ratesToCny, String date) {
        try {
            JSONObject obj = new JSONObject();
            for (Map.Entry<String, Double> e : ratesToCny.entrySet()) {
                // CNY is left out because readCache puts it back at 1.0.
                if (!"CNY".equals(e.getKey())) {
                    obj.put(e.getKey(), e.getValue());
                }
            }
            PreferenceUtils.putString(context, KEY_JSON, obj.toString());
            // An empty date leaves the previously saved date in place.
            if (!TextUtils.isEmpty(date)) {
                PreferenceUtils.putString(context, KEY_DATE, date);
            }
        } catch (Exception ignored) {
        }
    }

    private static final class FetchResult {
        final Map<String, Double> rates;
        final String date;

        FetchResult(Map<String, Double> rates, String date) {
            this.rates = rates;
            this.date = date;
        }
    }

    private static FetchResult fetchNetwork(String api) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(api);
            conn = (HttpURLConnection) url.openConnection();
            // Connecting and reading each give up after 8 seconds; the exception then lands in the
            // catch and yields null.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("GET");
            // Any status other than 200 counts as failure, and the body is not read.
            if (conn.getResponseCode() != 200) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            JSONObject root = new JSONObject(sb.toString());
            String date = root.optString("date", "");
            // A reply without a rates object throws and becomes null.
            JSONObject rates = root.getJSONObject("rates");

            Map<String, Double> ratesToCny = new LinkedHashMap<>();
            ratesToCny.put("CNY", 1.0);
            // Only codes in CODES are taken, and any the reply lacks are left out, so the map can
            // be shorter than CODES.
            for (String code : CODES) {
                if ("CNY".equals(code) || !rates.has(code)) {
                    continue;
                }
                // The reply gives how much of each currency one CNY buys, and the reciprocal is
                // CNY per unit, e.g. 0.125 becomes 8.0. A zero rate is skipped rather than stored
                // as infinity.
                double oneCnyInCode = rates.getDouble(code);
                if (oneCnyInCode != 0) {
                    ratesToCny.put(code, 1.0 / oneCnyInCode);
                }
            }
            return new FetchResult(ratesToCny, date);
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early return for a bad status and any failure.
                conn.disconnect();
            }
        }
    }
}
