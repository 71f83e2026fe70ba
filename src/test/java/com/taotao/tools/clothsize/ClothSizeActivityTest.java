/*
 * Opens the size-and-outfit tool from the home screen's tool list, then checks one row of the
 * women's size chart and the advice text for a given height and weight. open() follows the same
 * path as ToolScreens.start but does not check the class of the started screen. advise() picks the
 * advice tab and the sex chip before typing, and reads the advice from the window's decor view.
 */
package com.taotao.tools.clothsize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taotao.calculator.R;
import com.taotao.tools.home.MainActivity;
import com.taotao.tools.home.manager.Function;
import com.taotao.tools.home.manager.FunctionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 尺码穿搭, opened from the tool list: the size chart and the advice. */
@RunWith(RobolectricTestRunner.class)
public class ClothSizeActivityTest {

    private static ClothSizeActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FunctionManager mgr = FunctionManager.getMgr(main);
        // Each tool whose name matches is opened; with one match, the next started activity is its
        // screen.
        for (Function f : mgr.getAllFunctions()) {
            if ("尺码穿搭".equals(f.getName())) {
                mgr.open(main, f);
            }
        }
        return Robolectric.buildActivity(ClothSizeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types height and weight on the advice tab and presses the button; returns the advice. */
    private static String advise(ClothSizeActivity a, boolean male, String cm, String kg) {
        a.findViewById(R.id.chip_advise).performClick();
        a.findViewById(male ? R.id.chip_male : R.id.chip_female).performClick();
        ((EditText) a.findViewById(R.id.et_height)).setText(cm);
        ((EditText) a.findViewById(R.id.et_weight)).setText(kg);
        a.findViewById(R.id.btn_calc).performClick();
        return text(a.getWindow().getDecorView(), R.id.tv_advice);
    }

    @Test
    public void womensTopsRowMGivesItsSizes() {
        ClothSizeActivity a = open();
        a.findViewById(R.id.chip_female).performClick();
        a.findViewById(R.id.chip_top).performClick();
        LinearLayout rows = a.findViewById(R.id.size_host);
        View m = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows are matched by their CN size label; m stays null if no row is labelled M.
            if ("M".equals(text(rows.getChildAt(i), R.id.tv_cn))) {
                m = rows.getChildAt(i);
            }
        }
        assertEquals("6–8", text(m, R.id.tv_us));
        assertEquals("36–38", text(m, R.id.tv_eu));
        assertEquals("10–12", text(m, R.id.tv_uk));
    }

    @Test
    public void adviceForAManOf175And70() {
        ClothSizeActivity a = open();
        assertEquals("BMI：22.9（标准）\n上衣：XL\n裤子：33\n鞋码：42\n"
                + "大多数成衣尺码可直接按身高选；合身剪裁通常最好看。", advise(a, true, "175", "70"));
        // The advice for this case adds two child views to palette_host.
        assertEquals(2, ((LinearLayout) a.findViewById(R.id.palette_host)).getChildCount());
    }

    @Test
    public void emptyOrOutOfRangeInputIsRefused() {
        ClothSizeActivity a = open();
        advise(a, true, "", "70");
        assertEquals("请输入身高和体重", ShadowToast.getTextOfLatestToast());
        // 251 kg is refused as out of range, and the advice stays empty because the previous call
        // was refused too.
        advise(a, true, "175", "251");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请输入有效数值"));
        assertEquals("", text(a.getWindow().getDecorView(), R.id.tv_advice));
    }

    @Test
    public void bodyTypeShiftsSizesWithinTheChart() {
        // 偏瘦 takes a size off the height band, 肥胖 adds two, and the ends of the chart hold.
        ClothSizeActivity a = open();
        // 40 / 1.5² = 17.8 is 偏瘦, 100 / 1.8² = 30.9 is 肥胖, and 75 / 1.7² = 25.95 is 偏胖.
        assertTrue(advise(a, false, "150", "40").contains("偏瘦）\n上衣：XS\n裤子：25\n鞋码：35"));
        assertTrue(advise(a, true, "180", "100").contains("肥胖）\n上衣：3XL\n裤子：36\n鞋码：43"));
        assertTrue(advise(a, true, "170", "75").contains("偏胖）\n上衣：XL\n裤子：33\n鞋码：41"));
    }
}
