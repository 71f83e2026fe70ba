/*
 * Robolectric tests of the image-compress tool, with native graphics so JPEGs really encode.
 * Before each test a busy 2400 × 1800 picture is built from random discs, stored as a quality-95
 * JPEG and picked. Compression runs after the tap returns, so awaitResult waits for the result
 * line and parses it with RESULT. One test checks that the 200 KB target keeps full size at the
 * highest quality that fits. The other shows that the smallest target, 50 KB, makes the tool scale
 * the picture down.
 */
package com.taotao.tools.imgcompress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.SeekBar;

import com.taotao.calculator.R;
import com.taotao.tools.TestMedia;
import com.taotao.tools.ToolScreens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCompressActivityTest {

    /**
     * The groups are width, height, the size as shown with KB, the quality, and the percentage of
     * the source file's bytes.
     */
    private static final Pattern RESULT =
            Pattern.compile("压缩后：(\\d+)×(\\d+)，([\\d.]+ KB)，质量 (\\d+)，为原图的 (\\d+)%");

    private ImageCompressActivity a;
    private byte[] jpeg;

    @Before
    public void pickLargePhoto() throws Exception {
        TestMedia.install();
        // A busy 2400 × 1800 picture: many overlapping coloured discs.
        Bitmap photo = Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(photo);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A fixed seed draws the same discs on every run, so file sizes and the chosen quality
        // stay repeatable.
        Random r = new Random(7);
        for (int i = 0; i < 1500; i++) {
            // The 0xFF000000 mask makes each colour opaque; the low 24 bits pick a random RGB.
            p.setColor(0xFF000000 | r.nextInt(0x1000000));
            c.drawCircle(r.nextInt(2400), r.nextInt(1800), 10 + r.nextInt(90), p);
        }
        jpeg = TestMedia.encode(photo, Bitmap.CompressFormat.JPEG, 95);
        a = ToolScreens.open("压缩图片", ImageCompressActivity.class);
        TestMedia.pick(a, R.id.btn_pick, TestMedia.add("big.jpg", "image/jpeg", jpeg));
    }

    @Test
    public void at200KbTheSavedJpegFitsWithItsSizeAndQualityShown() throws Exception {
        assertEquals("原图：2400×1800，" + kb(jpeg.length), ToolScreens.text(a, R.id.tv_info));
        a.findViewById(R.id.chip_200).performClick();
        assertEquals("目标大小：200 KB", ToolScreens.text(a, R.id.tv_target));
        // The tap returns at once; the picture is compressed off the main thread.
        assertEquals("尚未压缩", ToolScreens.text(a, R.id.tv_result));
        Matcher m = awaitResult();

        a.findViewById(R.id.btn_save).performClick();
        assertEquals("已保存到相册 Pictures/ImageCompress", ShadowToast.getTextOfLatestToast());
        Uri saved = TestMedia.lastSaved();
        assertEquals("Pictures/ImageCompress", TestMedia.column(saved, MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/jpeg", TestMedia.column(saved, MediaStore.MediaColumns.MIME_TYPE));
        byte[] out = TestMedia.read(saved);
        // The 200 KB target counts 1024 bytes to a KB.
        assertTrue(out.length <= 200 * 1024);
        assertEquals(kb(out.length), m.group(3));
        // The percentage is the saved size over the source JPEG's size, rounded to a whole number.
        assertEquals(Math.round(100f * out.length / jpeg.length), Integer.parseInt(m.group(5)));
        Bitmap back = TestMedia.decode(out);
        assertEquals(m.group(1) + "×" + m.group(2), back.getWidth() + "×" + back.getHeight());
        // The quality shown is the highest that fits: one step up is over 200 KB.
        assertEquals("2400×1800", m.group(1) + "×" + m.group(2));
        int q = Integer.parseInt(m.group(4));
        // Re-encoding the decoded source at one quality step higher exceeds 200 KB, so the quality
        // shown is the highest that fits.
        assertTrue(TestMedia.encode(TestMedia.decode(jpeg), Bitmap.CompressFormat.JPEG, q + 1).length > 200 * 1024);
    }

    @Test
    public void aTargetNoQualityReachesShrinksThePicture() throws Exception {
        a.findViewById(R.id.chip_custom).performClick();
        ((SeekBar) a.findViewById(R.id.seek_target)).setProgress(0);
        assertEquals("目标大小：50 KB", ToolScreens.text(a, R.id.tv_target));
        a.findViewById(R.id.btn_preview_compress).performClick();
        Matcher m = awaitResult();
        // 2400 → 1800 → 1350 on the long side, each pass three quarters of the last.
        assertEquals("1350×1013", m.group(1) + "×" + m.group(2));
        assertTrue(Float.parseFloat(m.group(3).replace(" KB", "")) <= 50f);
    }

    private Matcher awaitResult() throws InterruptedException {
        // The condition's matcher is not kept, so a fresh one is matched once the text has
        // arrived, to give access to its groups.
        TestMedia.await(() -> RESULT.matcher(ToolScreens.text(a, R.id.tv_result)).matches());
        Matcher m = RESULT.matcher(ToolScreens.text(a, R.id.tv_result));
        assertTrue(m.matches());
        return m;
    }

    private static String kb(int bytes) {
        // Locale.CHINA keeps a point as the decimal mark, matching the text the screen shows.
        return String.format(Locale.CHINA, "%.1f KB", bytes / 1024f);
    }
}
