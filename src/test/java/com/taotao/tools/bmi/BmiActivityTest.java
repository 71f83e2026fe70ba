/*
 * Opens the obesity calculator from the home screen, fills in sex, height, weight and age, and
 * checks the formatted result and the saved history. calc() is the shared way in; history()
 * follows the intent that the history button fires, so the ViewActivity is built from it. The
 * records are read back through the database, which lets a second history screen built from the
 * same intent show what the first calculation saved.
 */
package com.taotao.tools.bmi;

import static com.taotao.tools.ToolScreens.open;
import static com.taotao.tools.ToolScreens.text;
import static com.taotao.tools.ToolScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taotao.calculator.R;
import com.taotao.tools.bmi.db.BMIRecord;
import com.taotao.tools.bmi.ui.BmiActivity;
import com.taotao.tools.bmi.ui.ViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BmiActivityTest {

    private static BmiActivity calc(String sexButton, String cm, String kg, String age) {
        BmiActivity a = open("肥胖计算器", BmiActivity.class);
        // Only the label "女" selects female; any other string selects male.
        a.findViewById("女".equals(sexButton) ? R.id.rb_female : R.id.rb_male).performClick();
        type(a, R.id.et_height, cm, R.id.et_weight, kg, R.id.et_age, age);
        a.findViewById(R.id.btn_bmi_calc).performClick();
        return a;
    }

    private static ActivityController<ViewActivity> history(BmiActivity a) {
        a.findViewById(R.id.btn_bmi_history).performClick();
        // getNextStartedActivity hands out each started intent once, so it pairs with the single
        // click above.
        Intent intent = shadowOf(a).getNextStartedActivity();
        return Robolectric.buildActivity(ViewActivity.class, intent).setup();
    }

    @Test
    public void showsBmiBandHintFatAndBmrAndHistoryKeepsIt() {
        BmiActivity a = calc("男", "175", "70", "30");
        // The arguments are the shown BMI, band, hint, body fat and BMR: 70 / 1.75² = 22.857,
        // shown as 22.9, and 1649 matches 10×70 + 6.25×175 − 5×30 + 5 = 1648.75 rounded.
        assertEquals(a.getString(R.string.bmi_result_text, "22.9", "正常", "体重在常见健康区间", "18.1", "1649"),
                text(a, R.id.tv_bmi_result));

        ActivityController<ViewActivity> first = history(a);
        // The first history screen is destroyed and a new one is built from the same intent, so
        // the row below has to come from storage.
        first.pause().stop().destroy();
        ViewActivity again = Robolectric.buildActivity(ViewActivity.class, first.getIntent()).setup().get();
        ListView list = again.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The row shows the stored BMI without rounding, not the one-decimal figure from the
        // result text.
        assertEquals("22.857143", ((TextView) row.findViewById(R.id.bmi_content)).getText().toString());
        assertEquals(View.GONE, again.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void emptyHistoryShowsItsNotice() {
        BmiActivity a = open("肥胖计算器", BmiActivity.class);
        ViewActivity view = history(a).get();
        assertEquals(0, ((ListView) view.findViewById(R.id.list_view)).getAdapter().getCount());
        assertEquals(View.VISIBLE, view.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void missingFieldToastsAndSavesNothing() {
        // With age left empty, the calculation stops at the toast, before any result text or
        // record is written.
        BmiActivity a = calc("男", "175", "70", "");
        assertEquals(a.getString(R.string.input_required), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(a, R.id.tv_bmi_result));
        assertEquals(0, DataSupport.findAll(BMIRecord.class).size());
    }

    @Test
    public void femaleFormulasAndBandOfTheShownValue() {
        // 61.34 kg at 160 cm is 23.96, shown as 24.0, so the band is 偏胖, not 正常.
        BmiActivity a = calc("女", "160", "61.34", "25");
        assertEquals(a.getString(R.string.bmi_result_text, "24.0", "偏胖",
                        "体重偏高，建议控制饮食并增加活动", "29.1", "1327"),
                text(a, R.id.tv_bmi_result));
        // 160 cm, 47 kg is 18.36: 偏瘦; 76 kg is 29.7: 肥胖.
        type(a, R.id.et_weight, "47");
        a.findViewById(R.id.btn_bmi_calc).performClick();
        // 47 / 1.6² = 18.36, shown as 18.4, which falls in the 偏瘦 band.
        assertTrue(text(a, R.id.tv_bmi_result).startsWith("BMI 18.4（偏瘦）"));
        type(a, R.id.et_weight, "76");
        a.findViewById(R.id.btn_bmi_calc).performClick();
        assertTrue(text(a, R.id.tv_bmi_result).startsWith("BMI 29.7（肥胖）"));
    }
}
