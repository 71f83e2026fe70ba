/*
 * Tests the GIF frame-split screen end to end. Each test builds a GIF of solid-colour frames with
 * GifTestKit, opens the tool from the main screen with that file already picked, then checks the
 * info and status texts, the toast, and the pictures written to the fake gallery. Tests that save
 * install a fresh Gallery first, so its file list holds only that test's output. Saving runs off
 * the main thread, so every save goes through save(), which clicks and then waits.
 */
package com.taotao.tools.gifsplit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.taotao.calculator.R;
import com.taotao.tools.gifmaker.GifTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** GIF拆帧: every frame of a picked GIF saved as a picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifSplitActivityTest {

    private static GifSplitActivity openWith(Uri picked) {
        return GifTestKit.openWith("GIF拆帧", GifSplitActivity.class, picked);
    }

    /**
     * Clicks save, then runs the main looper until btn_save is enabled again, which marks the end
     * of the save; await fails the test after two minutes.
     */
    private static void save(GifSplitActivity a) throws InterruptedException {
        a.findViewById(R.id.btn_save).performClick();
        GifTestKit.await(() -> a.findViewById(R.id.btn_save).isEnabled());
    }

    private static Bitmap decode(File f) throws Exception {
        byte[] bytes = Files.readAllBytes(f.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Compares the four 8-bit channels (shift 0 blue, 8 green, 16 red, 24 alpha) and allows 6 per
     * channel for palette and JPEG rounding; 0xFF008080 against 0xFF028480 passes with channel
     * differences 0, 4, 2 and 0.
     */
    private static void assertNear(int expected, int actual) {
        for (int s = 0; s <= 24; s += 8) {
            int d = Math.abs((expected >>> s & 0xFF) - (actual >>> s & 0xFF));
            assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), d <= 6);
        }
    }

    /**
     * Every frame is 32×24 with a 100 ms delay and goes to the same in.gif in the cache, so only
     * the frame count and the colours vary between tests.
     */
    private static GifSplitActivity openGif(int frames, int[] colours) throws Exception {
        int[] delays = new int[frames];
        Arrays.fill(delays, 100);
        return openWith(GifTestKit.gif(GifTestKit.cache("in.gif"), 32, 24, colours, delays));
    }

    @Test
    public void twelveFramesBecomeTwelveJpgs() throws Exception {
        GifTestKit.Gallery gallery = GifTestKit.Gallery.install();
        int[] colours = new int[12];
        for (int i = 0; i < 12; i++) {
            // Red rises by 20 per frame, green stays 0x80 and blue falls by 20, so each frame
            // differs; for i = 3 this gives 0xFF3C80B4.
            colours[i] = 0xFF000000 | (i * 20) << 16 | 0x8000 | (240 - i * 20);
        }
        GifSplitActivity a = openGif(12, colours);
        assertEquals("32×24，共 12 帧，将导出 12 帧", GifTestKit.text(a, R.id.tv_info));
        save(a);
        assertEquals("已保存 12 张图片到相册 Pictures/GifSplit", ShadowToast.getTextOfLatestToast());

        assertEquals(12, gallery.files.size());
        // Drops the nine characters of "GIF_F001_", leaving the timestamp and extension that every
        // file in one save shares.
        String stamp = gallery.files.get(0).getName().substring(9);
        assertTrue(stamp, stamp.matches("\\d{8}_\\d{6}\\.jpg"));
        for (int i = 0; i < 12; i++) {
            File f = gallery.files.get(i);
            assertEquals(String.format("GIF_F%03d_%s", i + 1, stamp), f.getName());
            assertTrue(f.getParent().endsWith("Pictures/GifSplit"));
            Bitmap b = decode(f);
            assertEquals(32, b.getWidth());
            assertNear(colours[i], b.getPixel(16, 12));
        }
        // Zero means each entry inserted as pending was later published.
        assertEquals(0, gallery.pending);
    }

    @Test
    public void transparencyStaysInPngAndTurnsWhiteInJpg() throws Exception {
        GifTestKit.Gallery gallery = GifTestKit.Gallery.install();
        // The first frame is fully transparent, the second opaque red.
        GifSplitActivity a = openGif(2, new int[]{0x00000000, 0xFFE02020});
        a.findViewById(R.id.chip_png).performClick();
        save(a);
        a.findViewById(R.id.chip_jpg).performClick();
        save(a);
        // Two saves of two frames each: files 0 and 1 are the PNGs, files 2 and 3 the JPGs.
        assertEquals(4, gallery.files.size());
        assertTrue(gallery.files.get(0).getName().endsWith(".png"));
        assertEquals(0, decode(gallery.files.get(0)).getPixel(5, 5) >>> 24);
        assertEquals(0xFFE02020, decode(gallery.files.get(1)).getPixel(5, 5));
        assertTrue(gallery.files.get(2).getName().endsWith(".jpg"));
        // A JPG has no alpha, so the transparent frame is expected to come out white.
        assertNear(0xFFFFFFFF, decode(gallery.files.get(2)).getPixel(5, 5));
    }

    @Test
    public void onlyTheFirstSixtyFramesAreExported() throws Exception {
        // The colours are all zero; only the count of 61 frames matters here, one over the limit
        // of 60.
        GifSplitActivity a = openGif(61, new int[61]);
        assertEquals("32×24，共 61 帧，将导出 60 帧", GifTestKit.text(a, R.id.tv_info));
        assertEquals("帧数较多，只导出前 60 帧", GifTestKit.text(a, R.id.tv_status));
    }
}
