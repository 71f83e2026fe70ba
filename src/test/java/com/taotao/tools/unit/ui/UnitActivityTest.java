/*
 * Opens the unit converter the way the tool list does and exercises each ViewPager page. Pages 0
 * to 5 convert length, area, volume, weight, temperature and storage; page 6 is the number-base
 * page and page 7 the exchange page. open starts MainActivity, has FunctionManager open the entry
 * named 单位换算, and builds UnitActivity from the intent main started. page selects a page and idles
 * the main looper so its fragment view exists; convert types a number, picks a unit, taps convert
 * and splits the result into lines. The exchange tests first store a rate API address, either a
 * closed port or a local stub server, then poll the source line until it shows which rates were
 * used.
 */
package com.taotao.tools.unit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.taotao.calculator.R;
import com.taotao.tools.home.MainActivity;
import com.taotao.tools.home.manager.Function;
import com.taotao.tools.home.manager.FunctionManager;
import com.taotao.tools.unit.exchange.ExchangeRateStore;
import com.taotao.tools.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import stub.rates.RatesServer;

/** The unit converter (单位换算) as the tools list opens it, page by page. */
@RunWith(RobolectricTestRunner.class)
public class UnitActivityTest {

    private static UnitActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FunctionManager mgr = FunctionManager.getMgr(main);
        // mgr.open launches from main, so the intent it produced is taken from main's shadow and
        // carries whatever the list would pass to the converter.
        for (Function f : mgr.getAllFunctions()) {
            if ("单位换算".equals(f.getName())) {
                mgr.open(main, f);
            }
        }
        return Robolectric.buildActivity(UnitActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Shows page i (as tapping its tab does) and returns its view. */
    private static View page(UnitActivity activity, int i) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Passing false skips the smooth scroll, so the switch needs no animation to finish.
        pager.setCurrentItem(i, false);
        // Idling runs the pager's queued work so the page's fragment has created its view before
        // getView is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    /** Types num, picks the unit at position unit, taps 换算 and returns the result lines. */
    private static List<String> convert(View page, String num, int unit) {
        ((EditText) page.findViewById(R.id.et_convert_num)).setText(num);
        ((Spinner) page.findViewById(R.id.sp_convert_unit)).setSelection(unit);
        // Runs queued main-thread work so the new spinner selection has been dispatched before the
        // click converts.
        shadowOf(Looper.getMainLooper()).idle();
        page.findViewById(R.id.btn_convert).performClick();
        // The result holds one line per unit in the form "name : value"; splitting on newlines
        // lets tests look up single lines.
        return Arrays.asList(((TextView) page.findViewById(R.id.tv_convert_result)).getText().toString().split("\n"));
    }

    private static void assertHas(List<String> lines, String... expected) {
        for (String e : expected) {
            assertTrue(e + " not in " + lines, lines.contains(e));
        }
    }

    @Test
    public void pagesConvertIgnoreWhatIsNoNumberAndCopyOnLongPress() {
        UnitActivity activity = open();
        assertEquals("单位转换", ((TextView) activity.findViewById(R.id.tv_toolbar_title)).getText().toString());
        View length = page(activity, 0);
        List<String> lines = convert(length, "1", 0);
        // One of length unit 0 fills 22 lines. It equals 1000 米, and 里 : 2.0 puts a 里 at 500 m.
        assertEquals(22, lines.size());
        assertHas(lines, "米 : 1000.0", "里 : 2.0", "英尺 : 3280.8399");
        // Area unit 7 with 2 gives 8093.7128448 square metres, so one such unit is 4046.8564224
        // m².
        assertHas(convert(page(activity, 1), "2", 7), "平方米 : 8093.7128448");
        assertHas(convert(page(activity, 2), "1", 0), "升 : 1000.0", "立方毫米 : 1.0E9");
        assertHas(convert(page(activity, 3), "1", 0), "克 : 1000.0", "斤 : 2.0", "磅 : 2.2046226218487757");
        View temperature = page(activity, 4);
        // Unit 0 behaves as Celsius: 100 × 9/5 + 32 = 212 ℉, 100 + 273.15 = 373.15 K and 100 × 4/5
        // = 80 °Re.
        assertHas(convert(temperature, "100", 0), "华氏度 ℉ : 212.0", "开氏度 K : 373.15", "列氏度 °Re : 80.0");
        // -40 is where both scales meet: -40 × 9/5 + 32 = -40.
        assertHas(convert(temperature, "-40", 0), "华氏度 ℉ : -40.0");
        View storage = page(activity, 5);
        // Storage unit 4 with 1 gives 1024 MB, 1024² = 1048576 KB and 1/1024 = 9.765625E-4 TB.
        assertHas(convert(storage, "1", 4), "MB : 1024.0", "KB : 1048576.0", "TB : 9.765625E-4");

        TextView result = storage.findViewById(R.id.tv_convert_result);
        String before = result.getText().toString();
        // An empty amount must leave the previous result on screen rather than clear it.
        convert(storage, "", 3);
        assertEquals(before, result.getText().toString());
        // A lone point or sign is no number either, on every page.
        for (int i = 0; i < 6; i++) {
            TextView shown = page(activity, i).findViewById(R.id.tv_convert_result);
            String was = shown.getText().toString();
            convert(page(activity, i), ".", 0);
            convert(page(activity, i), "-", 0);
            assertEquals(was, shown.getText().toString());
        }

        // Long-pressing the result copies it. The clip holds the shown text with surrounding
        // whitespace trimmed, and a toast confirms.
        result.performLongClick();
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(before.trim(), cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void tinyAndRoundTripValuesKeepTheirSize() {
        UnitActivity activity = open();
        // 1 bit is 2^-63 EB: a fixed-scale division would show 0.0
        assertHas(convert(page(activity, 5), "1", 0), "EB : 1.0842021724855044E-19");
        // through Celsius and back: 212 ℉ is (nearly) 100 ℃
        assertHas(convert(page(activity, 4), "212", 1), "摄氏度 ℃ : 100.0000094");
    }

    @Test
    public void numberBasesFollowTheEditedFieldAndClearTogether() {
        View page = page(open(), 6);
        EditText et2 = page.findViewById(R.id.et_2), et8 = page.findViewById(R.id.et_8);
        EditText et10 = page.findViewById(R.id.et_10), et16 = page.findViewById(R.id.et_16);
        // Each field's edit rewrites the other three: 255 is 11111111 in base 2, 377 in base 8 and
        // FF in base 16.
        et10.setText("255");
        assertEquals("11111111 377 FF", et2.getText() + " " + et8.getText() + " " + et16.getText());
        // Hex input is accepted in lower case: 1a = 26, which is 11010 in binary and 32 in octal.
        et16.setText("1a");
        assertEquals("11010 32 26", et2.getText() + " " + et8.getText() + " " + et10.getText());
        // Emptying any one field empties all four.
        et8.setText("");
        assertEquals("", "" + et2.getText() + et8.getText() + et10.getText() + et16.getText());
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each time so text
     * posted by the background fetch reaches the view. It returns the view even if the prefix
     * never showed, leaving the failure to the caller's assertion.
     */
    private static TextView waitForSource(View page, String prefix) throws InterruptedException {
        TextView source = page.findViewById(R.id.tv_rate_source);
        for (int i = 0; i < 500 && !source.getText().toString().startsWith(prefix); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return source;
    }

    @Test
    public void exchangeOfflineUsesBuiltInRates() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port; closing the socket at once leaves a port nothing
        // listens on, so the rate fetch cannot connect.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        UnitActivity activity = open();
        // The address is stored before the exchange page is first shown, so the page's fetch reads
        // it.
        PreferenceUtils.putString(activity, ExchangeRateStore.KEY_API, "http://127.0.0.1:" + closedPort + "/latest");
        View page = page(activity, 7);
        assertEquals("内置近似汇率（可联网更新）", waitForSource(page, "内置").getText().toString());

        // Tapping convert with no amount gives the prompt toast instead of a result.
        page.findViewById(R.id.btn_convert).performClick();
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
        // Each line is a code, two spaces and an amount. CNY, JPY and HKD get two decimals; USD,
        // EUR and GBP get four. Here 100 CNY gives 100 / 7.2 = 13.8889 USD.
        assertEquals("CNY  100.00\nUSD  13.8889\nEUR  12.8205\nJPY  2083.33\nHKD  108.70\nGBP  10.9890",
                String.join("\n", convert(page, "100", 0)));
    }

    @Test
    public void exchangeFollowsTheServedRates() throws Exception {
        // The stub serves its default rates file on a local address; try-with-resources closes it
        // when the test ends.
        try (RatesServer server = new RatesServer(RatesServer.DEFAULT_FILE)) {
            UnitActivity activity = open();
            PreferenceUtils.putString(activity, ExchangeRateStore.KEY_API, server.url());
            View page = page(activity, 7);
            // When served rates are in use, the source line gives the date the server reported.
            assertEquals("最新 2023-12-29", waitForSource(page, "最新").getText().toString());
            assertEquals("CNY  100.00\nUSD  14.0750\nEUR  12.7370\nJPY  1991.20\nHKD  109.94\nGBP  11.0690",
                    String.join("\n", convert(page, "100", 0)));
        }
    }

    /** The single-converter screens (nothing in the app starts them yet) host their page. */
    @Test
    public void singleConverterScreensHostTheirPage() {
        // Each row holds a screen class, its expected toolbar title, and an id that only its page
        // has; the number-base page is recognised by its decimal field.
        Object[][] hosts = {{AreaActivity.class, "面积计算器", R.id.et_convert_num},
                {WeightActivity.class, "重量计算器", R.id.et_convert_num},
                {TemperatureActivity.class, "温度计算器", R.id.et_convert_num},
                {NumActivity.class, "进制转换", R.id.et_10}, {StorageActivity.class, "字节计算器", R.id.et_convert_num},
                {LengthActivity.class, "长度计算器", R.id.et_convert_num},
                {VolumeActivity.class, "体积计算器", R.id.et_convert_num}};
        for (Object[] h : hosts) {
            // The cast from Object to an Activity class cannot be checked, hence the suppression.
            @SuppressWarnings("unchecked")
            android.app.Activity a = Robolectric.buildActivity((Class<android.app.Activity>) h[0]).setup().get();
            assertEquals(h[1], ((TextView) a.findViewById(R.id.tv_toolbar_title)).getText().toString());
            View wrapper = a.findViewById(R.id.fragment_wraper);
            // Looking the id up under fragment_wraper shows the page sits inside the host
            // container.
            assertTrue(h[1] + " has no page", wrapper.findViewById((Integer) h[2]) != null);
        }
    }
}
