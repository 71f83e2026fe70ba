/*
 * Adds solid 1000×1000 images to TestMedia and picks them into the collage screen. Vertical,
 * horizontal and grid collages are built, and the shown result bitmap is probed pixel by pixel.
 * @Before installs TestMedia before each screen opens, and every pick, save and read-back goes
 * through it. Saving to the gallery, the two-image minimum and the four-image maximum are checked.
 */
package com.taotao.tools.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taotao.calculator.R;
import com.taotao.tools.TestMedia;
import com.taotao.tools.ToolScreens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes bitmaps real, so the getPixel checks see what the collage actually
 * drew.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageActivityTest {

    private CollageActivity a;
    private TextView status;

    @Before
    public void open() {
        // TestMedia is installed before the screen opens; picks and saves below all go through it.
        TestMedia.install();
        a = ToolScreens.open("拼图", CollageActivity.class);
        status = a.findViewById(R.id.tv_status);
    }

    @Test
    public void twoImagesMakeEachLayoutAndSaveOneImageIsRefused() throws Exception {
        // Two 1000×1000 squares; the counter reads picked count over the limit of four.
        TestMedia.pick(a, R.id.btn_add, square(Color.RED), square(Color.GREEN));
        assertEquals("2/4", ToolScreens.text(a, R.id.tv_count));
        // Chip 0 keeps the default vertical layout: each square is scaled to 1080×1080, so the
        // height is 1080 + 5 gap + 1080 = 2165.
        make(0, "拼图完成：1080×2165");
        // Red on top, a white gap of 5 px, green below.
        assertEquals(Color.RED, result().getPixel(540, 1000));
        assertEquals(Color.WHITE, result().getPixel(540, 1082));
        assertEquals(Color.GREEN, result().getPixel(540, 1100));
        // Horizontal mirrors vertical: 2165 wide, and x = 2100 is past the gap, in the green
        // square.
        make(R.id.chip_h, "拼图完成：2165×1080");
        assertEquals(Color.GREEN, result().getPixel(2100, 540));
        make(R.id.chip_grid, "拼图完成：1079×546");

        // Save stores the most recent collage, the grid, so the decoded file must have the grid's
        // 1079×546 size.
        a.findViewById(R.id.btn_save).performClick();
        assertEquals("已保存到相册 Pictures/Collage", ShadowToast.getTextOfLatestToast());
        Uri saved = TestMedia.lastSaved();
        assertEquals("Pictures/Collage", TestMedia.column(saved, MediaStore.MediaColumns.RELATIVE_PATH));
        // The name is COL_, a group of eight digits, an underscore, a group of six digits, then
        // .jpg.
        assertTrue(TestMedia.column(saved, MediaStore.MediaColumns.DISPLAY_NAME).matches("COL_\\d{8}_\\d{6}\\.jpg"));
        Bitmap out = TestMedia.decode(TestMedia.read(saved));
        assertEquals(1079, out.getWidth());
        assertEquals(546, out.getHeight());

        // One image left: Make is off, and pressing it anyway only asks for a second one.
        ((LinearLayout) a.findViewById(R.id.thumb_host)).getChildAt(1).findViewById(R.id.btn_remove).performClick();
        assertEquals("1/4", ToolScreens.text(a, R.id.tv_count));
        assertFalse(a.findViewById(R.id.btn_make).isEnabled());
        // performClick calls the click listener even on a disabled view, so this exercises the
        // screen's own two-image check; the status still shows the last collage.
        a.findViewById(R.id.btn_make).performClick();
        assertEquals("至少选择 2 张图片", ShadowToast.getTextOfLatestToast());
        assertEquals("拼图完成：1079×546", status.getText().toString());
    }

    @Test
    public void fourAtMostAndThreeInGridCentreTheLast() throws Exception {
        TestMedia.pick(a, R.id.btn_add, square(Color.RED), square(Color.GREEN), square(Color.BLUE),
                square(Color.BLACK), square(Color.YELLOW));
        assertEquals("最多选择 4 张图片", ShadowToast.getTextOfLatestToast());
        assertEquals(4, ((LinearLayout) a.findViewById(R.id.thumb_host)).getChildCount());
        make(R.id.chip_grid, "拼图完成：1079×1079");
        // (800, 800) falls in the bottom-right grid cell, which holds the fourth image, black.
        assertEquals(Color.BLACK, result().getPixel(800, 800));

        ((LinearLayout) a.findViewById(R.id.thumb_host)).getChildAt(3).findViewById(R.id.btn_remove).performClick();
        make(0, "拼图完成：1079×1079");
        // The third cell (520 wide) sits in the middle of row two, white on both sides.
        assertEquals(Color.BLUE, result().getPixel(539, 800));
        assertEquals(Color.WHITE, result().getPixel(200, 800));
        assertEquals(Color.WHITE, result().getPixel(880, 800));
    }

    /**
     * Chip 0 skips choosing a layout. The busy status must show right after the click. The helper
     * then waits for the expected done text and checks that the result card is visible.
     */
    private void make(int chip, String done) throws InterruptedException {
        if (chip != 0) a.findViewById(chip).performClick();
        a.findViewById(R.id.btn_make).performClick();
        assertEquals("正在拼图…", status.getText().toString());
        TestMedia.await(() -> status.getText().toString().equals(done));
        assertEquals(View.VISIBLE, a.findViewById(R.id.result_card).getVisibility());
    }

    /**
     * Reads the bitmap shown in the result ImageView; this assumes its drawable is a
     * BitmapDrawable.
     */
    private Bitmap result() {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_result)).getDrawable()).getBitmap();
    }

    /**
     * A solid 1000×1000 PNG of one colour, registered in TestMedia under the name c.png.
     */
    private static Uri square(int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return TestMedia.add("c.png", "image/png", TestMedia.encode(b, Bitmap.CompressFormat.PNG, 100));
    }
}
