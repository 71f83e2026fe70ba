package com.taotao.tools.relationship;

import static com.taotao.tools.ToolScreens.open;
import static com.taotao.tools.ToolScreens.text;
import static org.junit.Assert.assertEquals;

import com.taotao.calculator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The relatives' titles calculator as the tool list opens it. */
@RunWith(RobolectricTestRunner.class)
public class RelationShipActivityTest {

    private static final String TOO_FAR = "关系太远了，暂不支持查询";
    private RelationShipActivity a;

    @Before
    public void start() {
        a = open("亲戚关系", RelationShipActivity.class);
    }

    private void tap(int... ids) {
        for (int id : ids) {
            a.findViewById(id).performClick();
        }
    }

    /** The result of a fresh chain of keys followed by "=". */
    private String resolve(int... ids) {
        tap(R.id.tv_clear);
        tap(ids);
        tap(R.id.tv_equal);
        return text(a, R.id.tv_result);
    }

    @Test
    public void fathersFatherIsGrandfatherWithRevertStepBackAndClear() {
        tap(R.id.tv_father, R.id.tv_father);
        assertEquals("我的爸爸的爸爸", text(a, R.id.tv_formula));
        tap(R.id.tv_equal);
        assertEquals("爷爷", text(a, R.id.tv_result));
        tap(R.id.tv_revert);
        assertEquals("她/他称呼我 \n 孙子/孙女", text(a, R.id.tv_result));

        tap(R.id.tv_laststep);
        assertEquals("我的爸爸", text(a, R.id.tv_formula));
        assertEquals("爸爸", text(a, R.id.tv_result));

        tap(R.id.tv_clear);
        assertEquals("", text(a, R.id.tv_formula));
        assertEquals("", text(a, R.id.tv_result));
        // Nothing is left to look up once the chain is cleared.
        tap(R.id.tv_revert);
        assertEquals(TOO_FAR, text(a, R.id.tv_result));

        assertEquals(TOO_FAR, resolve(R.id.tv_father, R.id.tv_husband));
    }

    @Test
    public void chainsWalkTheGraphOnBothSides() {
        assertEquals("堂哥/堂弟", resolve(R.id.tv_father, R.id.tv_old_brother, R.id.tv_son));
        assertEquals("表姐/表妹", resolve(R.id.tv_mother, R.id.tv_young_sister, R.id.tv_daughter));
        assertEquals("外孙女", resolve(R.id.tv_daughter, R.id.tv_daughter));
        assertEquals("岳母", resolve(R.id.tv_wife, R.id.tv_mother));
        assertEquals("自己/哥哥/弟弟", resolve(R.id.tv_mother, R.id.tv_son));
        // A step a node lacks ends the walk: it is not applied to the node before it.
        assertEquals(TOO_FAR, resolve(R.id.tv_father, R.id.tv_husband, R.id.tv_son));
        assertEquals(TOO_FAR, resolve(R.id.tv_father, R.id.tv_father, R.id.tv_father));
    }
}
