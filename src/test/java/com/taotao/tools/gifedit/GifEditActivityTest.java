/*
 * Feeds the GIF调速 screen a GIF written by GifTestKit, moves its delay and trim sliders and saves.
 * It then reads the saved file back with the JDK GIF reader to check the frame count, the delay
 * and which frames remain. It also checks that a file that is not a GIF is refused and that the
 * trim sliders can never remove every frame.
 */
package com.taotao.tools.gifedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.SeekBar;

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

import javax.imageio.ImageReader;

/** GIF调速: a picked GIF saved again with another delay and its ends trimmed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifEditActivityTest {

    private static GifEditActivity openWith(Uri picked) {
        return GifTestKit.openWith("GIF调速", GifEditActivity.class, picked);
    }

    private static void seek(GifEditActivity a, int id, int progress) {
        ((SeekBar) a.findViewById(id)).setProgress(progress);
    }

    @Test
    public void tenFramesAt100msBecomeFiveAt300ms() throws Exception {
        GifTestKit.Gallery gallery = GifTestKit.Gallery.install();
        int[] colours = new int[10];
        for (int i = 0; i < 10; i++) {
            // Each frame gets its own colour, with red rising by 25 and blue falling by 25 per
            // frame, so a pixel read back shows which input frame it came from.
            colours[i] = 0xFF000000 | (i * 25) << 16 | 0x4000 | (250 - i * 25);
        }
        int[] delays = new int[10];
        Arrays.fill(delays, 100);
        File in = GifTestKit.cache("in.gif");
        GifEditActivity a = openWith(GifTestKit.gif(in, 40, 30, colours, delays));
        assertEquals("40×30，共 10 帧，平均每帧 100 毫秒", GifTestKit.text(a, R.id.tv_info));

        // Progress 2 shows 300 ms per frame; trimming 2 frames from the start and 3 from the end
        // of 10 leaves 5.
        seek(a, R.id.seek_delay, 2);
        seek(a, R.id.seek_trim_start, 2);
        seek(a, R.id.seek_trim_end, 3);
        assertEquals("每帧 300 毫秒", GifTestKit.text(a, R.id.tv_delay));
        assertEquals("去掉开头 2 帧、结尾 3 帧，保留 5 帧", GifTestKit.text(a, R.id.tv_trim));
        a.findViewById(R.id.btn_save).performClick();
        // Saving runs in the background, so the status text is polled until it shows a saved or a
        // failure state.
        GifTestKit.await(() -> GifTestKit.text(a, R.id.tv_status).matches("已保存.*|保存失败|GIF 太大.*"));
        assertEquals("已保存到相册 Pictures/GifEdit", ShadowToast.getTextOfLatestToast());

        File out = gallery.files.get(0);
        assertTrue(out.getPath(), out.getPath().matches(".*/Pictures/GifEdit/GIF_EDIT_\\d{8}_\\d{6}\\.gif"));
        ImageReader r = GifTestKit.reader(Files.readAllBytes(out.toPath()));
        assertEquals(5, r.getNumImages(true));
        for (int f = 0; f < 5; f++) {
            // GIF delays are stored in hundredths of a second, so 300 ms is stored as 30.
            assertEquals("30", GifTestKit.meta(r, f, "GraphicControlExtension", "delayTime"));
            // Output frame f must be input frame f + 2 because the first two frames were trimmed.
            assertEquals(colours[f + 2], r.read(f).getRGB(20, 15));
        }
    }

    @Test
    public void aFileThatIsNotAGifIsRefused() throws Exception {
        File png = GifTestKit.cache("photo.png");
        GifEditActivity a = openWith(GifTestKit.writeFile(png, new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}));
        assertEquals("所选文件不是 GIF 图片", ShadowToast.getTextOfLatestToast());
        // A refused file leaves saving disabled.
        assertFalse(a.findViewById(R.id.btn_save).isEnabled());
    }

    @Test
    public void trimAlwaysKeepsOneFrameAndFramesWithoutDelayCountAs100ms() throws Exception {
        File in = GifTestKit.cache("in.gif");
        GifEditActivity a = openWith(GifTestKit.gif(in, 8, 8,
                new int[]{0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF}, new int[]{0, 200, 0, 200}));
        // Frames with a delay of 0 count as 100 ms, so the average is (100 + 200 + 100 + 200) / 4
        // = 150.
        assertEquals("8×8，共 4 帧，平均每帧 150 毫秒", GifTestKit.text(a, R.id.tv_info));
        assertEquals("每帧 100 毫秒", GifTestKit.text(a, R.id.tv_delay));

        seek(a, R.id.seek_trim_start, 3);
        seek(a, R.id.seek_trim_end, 3);
        // With 4 frames and the start at 3, the end slider that just moved is held to 4 − 1 − 3 =
        // 0, which leaves one frame.
        assertEquals("去掉开头 3 帧、结尾 0 帧，保留 1 帧", GifTestKit.text(a, R.id.tv_trim));
        seek(a, R.id.seek_trim_start, 0);
        seek(a, R.id.seek_trim_end, 3);
        seek(a, R.id.seek_trim_start, 2);
        // The cap falls on whichever slider moves last: with the end at 3, the start is held to 0.
        assertEquals("去掉开头 0 帧、结尾 3 帧，保留 1 帧", GifTestKit.text(a, R.id.tv_trim));
    }
}
