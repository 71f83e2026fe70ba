/*
 * Tests the watermark screen with native graphics, using 400 × 300 images from plain. The first
 * test picks a black picture through TestMedia, sets text, corner, opacity and size, saves, and
 * looks for lit pixels in the stored file; it then reopens the screen to see every setting
 * restored. Lit is judged by brightest, the largest red value in a box, which stays 0 on black
 * wherever nothing was drawn. The other tests feed an undecodable second picture, and call the
 * static drawWatermark for each of the five positions.
 */
package com.taotao.tools.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import com.taotao.calculator.R;
import com.taotao.tools.TestMedia;
import com.taotao.tools.ToolScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatermarkActivityTest {

    @Test
    public void savedImageCarriesTheTextWhereChosenAndSettingsStay() throws Exception {
        TestMedia.install();
        WatermarkActivity a = ToolScreens.open("加水印", WatermarkActivity.class);
        // A fresh screen starts with the default watermark text.
        assertEquals("仅供办理业务使用", ((EditText) a.findViewById(R.id.et_text)).getText().toString());
        TestMedia.pick(a, R.id.btn_pick, TestMedia.add("black.png", "image/png",
                TestMedia.encode(plain(Color.BLACK), Bitmap.CompressFormat.PNG, 100)));
        // The info line reports the picked picture's pixel size.
        assertEquals("尺寸：400×300", ToolScreens.text(a, R.id.tv_info));

        ((EditText) a.findViewById(R.id.et_text)).setText("ABC");
        a.findViewById(R.id.chip_tl).performClick();
        ((SeekBar) a.findViewById(R.id.seek_alpha)).setProgress(40);
        ((SeekBar) a.findViewById(R.id.seek_size)).setProgress(80);
        // Progress 40 shows as 50% and 80 as 100%, so the labels are not the raw progress values.
        assertEquals("不透明度 50%", ToolScreens.text(a, R.id.tv_alpha));
        assertEquals("字号 100%", ToolScreens.text(a, R.id.tv_size));
        a.findViewById(R.id.btn_save).performClick();
        assertEquals("已保存到相册 Pictures/Watermark", ShadowToast.getTextOfLatestToast());
        Uri saved = TestMedia.lastSaved();
        // The saved media entry's relative-path column places it under Pictures/Watermark.
        assertEquals("Pictures/Watermark", TestMedia.column(saved, MediaStore.MediaColumns.RELATIVE_PATH));
        Bitmap out = TestMedia.decode(TestMedia.read(saved));
        // White at half opacity over black: grey text in the top-left corner only.
        int top = brightest(out, 0, 0, 200, 100);
        assertTrue("" + top, top > 100 && top < 160);
        // The bottom half and the right part of the top stay near black, so the text is only at
        // top-left.
        assertTrue(brightest(out, 0, 150, 400, 300) < 30);
        assertTrue(brightest(out, 250, 0, 400, 150) < 30);

        // A new screen restores the text, opacity, size and corner. The chosen chip is drawn in
        // keyImp and the others in text_secondary.
        WatermarkActivity next = ToolScreens.open("加水印", WatermarkActivity.class);
        assertEquals("ABC", ((EditText) next.findViewById(R.id.et_text)).getText().toString());
        assertEquals("不透明度 50%", ToolScreens.text(next, R.id.tv_alpha));
        assertEquals("字号 100%", ToolScreens.text(next, R.id.tv_size));
        assertEquals(next.getColor(R.color.keyImp), ((Button) next.findViewById(R.id.chip_tl)).getCurrentTextColor());
        assertEquals(next.getColor(R.color.text_secondary), ((Button) next.findViewById(R.id.chip_br)).getCurrentTextColor());
    }

    @Test
    public void aSecondPictureThatFailsToDecodeLeavesNoRecycledBitmapOnScreen() throws Exception {
        TestMedia.install();
        WatermarkActivity a = ToolScreens.open("加水印", WatermarkActivity.class);
        TestMedia.pick(a, R.id.btn_pick, TestMedia.add("black.png", "image/png",
                TestMedia.encode(plain(Color.BLACK), Bitmap.CompressFormat.PNG, 100)));
        // A second pick whose bytes are not an image must toast the failure.
        TestMedia.pick(a, R.id.btn_pick, TestMedia.add("broken.png", "image/png", "no picture".getBytes()));
        assertEquals("图片读取失败", ShadowToast.getTextOfLatestToast());
        // Drawing a recycled bitmap throws, so this draw completing shows the preview was not left
        // holding the first picture's bitmap.
        a.findViewById(R.id.iv_preview).draw(new Canvas(plain(Color.WHITE)));
    }

    @Test
    public void eachPositionPutsTheTextInItsPlace() {
        Bitmap src = plain(Color.BLACK);
        // top-left, top-right, bottom-left, bottom-right, centre: the region the text must fall in
        int[][] boxes = {{0, 0, 200, 100}, {200, 0, 400, 100}, {0, 200, 200, 300}, {200, 200, 400, 300},
                {100, 100, 300, 200}};
        // Position 0 to 4 means top-left, top-right, bottom-left, bottom-right and centre, indexed
        // into boxes.
        for (int pos = 0; pos < 5; pos++) {
            Bitmap out = WatermarkActivity.drawWatermark(src, "ABC", pos, 100, 60);
            int[] box = boxes[pos];
            // With these settings the brightest pixel in the chosen box must reach full 255.
            assertEquals(255, brightest(out, box[0], box[1], box[2], box[3]));
            // Every lit pixel is inside the chosen region.
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 400; x++) {
                    // Boxes are half-open, including left and top but not right and bottom, as
                    // brightest reads them.
                    boolean in = x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
                    assertTrue("position " + pos, in || out.getPixel(x, y) == Color.BLACK);
                }
            }
        }
    }

    private static Bitmap plain(int color) {
        // Both helper images are 400 × 300, the size the boxes assume.
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** The largest red value in a box. */
    private static int brightest(Bitmap b, int left, int top, int right, int bottom) {
        int max = 0;
        for (int y = top; y < bottom; y++) {
            // Only red is read; on black, white or grey text raises every channel alike.
            for (int x = left; x < right; x++) max = Math.max(max, Color.red(b.getPixel(x, y)));
        }
        return max;
    }
}
