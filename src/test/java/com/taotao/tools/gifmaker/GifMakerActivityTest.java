/*
 * Runs the 合成 GIF screen with pictures returned as a picker result. PNGs written to the cache are
 * handed to the screen through GifTestKit.pick, a size chip and a delay are chosen, and generation
 * runs in the background until the status reports saved or failed. The saved gallery file is
 * decoded with the JDK reader to check the frame count, the delay, the letterboxing and the
 * colours, and the preview must show the same GIF. Further tests check that one picture cannot
 * make a GIF and that undecodable files save nothing.
 */
package com.taotao.tools.gifmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taotao.calculator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageReader;

import pl.droidsonroids.gif.GifDrawable;

/** 合成 GIF: pictures picked in the screen become a GIF in the gallery and in the preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifMakerActivityTest {

    private static final int RED = 0xFFE02020;
    private static final int BLUE = 0xFF2040E0;

    private static Uri photo(String name, int colour) throws Exception {
        // Each photo is a solid 1200×800 PNG, so any pixel sampled inside the picture area has
        // exactly that colour.
        Bitmap b = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return GifTestKit.writeFile(GifTestKit.cache(name), out.toByteArray());
    }

    private static Intent picked(Uri... uris) {
        // Several picks arrive as ClipData: the first URI creates the clip and the others are
        // added as items.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    private static void makeAndWait(GifMakerActivity a) throws InterruptedException {
        a.findViewById(R.id.btn_make).performClick();
        TextView status = a.findViewById(R.id.tv_status);
        // Generation is asynchronous; the pattern matches both the saved and the failure status,
        // so the wait ends either way.
        GifTestKit.await(() -> status.getText().toString().matches("已保存.*|生成失败"));
    }

    @Test
    public void threePicturesMakeAGifSavedToTheGalleryAndPreviewed() throws Exception {
        GifTestKit.Gallery gallery = GifTestKit.Gallery.install();
        GifMakerActivity a = GifTestKit.open("合成 GIF", GifMakerActivity.class);
        a.findViewById(R.id.btn_add).performClick();
        GifTestKit.pick(a, picked(photo("1.png", RED), photo("2.png", 0xFF20C040),
                photo("3.png", BLUE)));
        assertEquals("已选 3/24 张", ((TextView) a.findViewById(R.id.tv_count)).getText().toString());
        a.findViewById(R.id.chip_480).performClick();
        ((SeekBar) a.findViewById(R.id.seek_delay)).setProgress(4);
        // Progress 4 shows 500 ms, which the file stores as 50 hundredths.
        assertEquals("每帧 500 毫秒", ((TextView) a.findViewById(R.id.tv_delay)).getText().toString());

        makeAndWait(a);
        assertEquals("已保存到相册 Pictures/GifMaker", ShadowToast.getTextOfLatestToast());
        assertEquals(1, gallery.files.size());
        File gif = gallery.files.get(0);
        assertTrue(gif.getPath(), gif.getPath().matches(".*/Pictures/GifMaker/GIF_\\d{8}_\\d{6}\\.gif"));
        // The gallery stub must have no entry left pending once saving has finished.
        assertEquals(0, gallery.pending);

        ImageReader r = GifTestKit.reader(Files.readAllBytes(gif.toPath()));
        assertEquals(3, r.getNumImages(true));
        for (int f = 0; f < 3; f++) {
            assertEquals("50", GifTestKit.meta(r, f, "GraphicControlExtension", "delayTime"));
        }
        // 1200×800 fitted to 480×320, centred on white: 80 px bands above and below.
        BufferedImage first = r.read(0);
        assertEquals(480, first.getWidth());
        // The 480 chip gives a square 480×480 frame.
        assertEquals(480, first.getHeight());
        // The picture fills rows 80 to 399, so row 70 is in the top band, row 90 is in the picture
        // and row 410 is in the bottom band.
        assertEquals(0xFFFFFFFF, first.getRGB(240, 70));
        assertEquals(RED, first.getRGB(240, 90));
        assertEquals(0xFFFFFFFF, first.getRGB(240, 410));
        assertEquals(BLUE, r.read(2).getRGB(240, 240));

        assertEquals(View.VISIBLE, a.findViewById(R.id.preview_card).getVisibility());
        ImageView preview = a.findViewById(R.id.gif_preview);
        // The preview is a GifDrawable with the same three frames.
        assertEquals(3, ((GifDrawable) preview.getDrawable()).getNumberOfFrames());
    }

    @Test
    public void onePictureAsksForASecond() throws Exception {
        GifMakerActivity a = GifTestKit.open("合成 GIF", GifMakerActivity.class);
        a.findViewById(R.id.btn_add).performClick();
        GifTestKit.pick(a, new Intent().setData(photo("1.png", RED)));
        // With one picture the make button is disabled, yet a click still produces the toast
        // asking for at least two.
        assertFalse(a.findViewById(R.id.btn_make).isEnabled());
        a.findViewById(R.id.btn_make).performClick();
        assertEquals("至少需要 2 张图片", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void picturesThatDoNotDecodeSaveNothing() throws Exception {
        GifTestKit.Gallery gallery = GifTestKit.Gallery.install();
        GifMakerActivity a = GifTestKit.open("合成 GIF", GifMakerActivity.class);
        byte[] text = "not a picture".getBytes(StandardCharsets.UTF_8);
        a.findViewById(R.id.btn_add).performClick();
        GifTestKit.pick(a, picked(GifTestKit.writeFile(GifTestKit.cache("a.png"), text),
                GifTestKit.writeFile(GifTestKit.cache("b.png"), text)));
        makeAndWait(a);
        // Neither file decodes, so generation fails and nothing reaches the gallery.
        assertEquals("生成失败", ShadowToast.getTextOfLatestToast());
        assertTrue(gallery.files.isEmpty());
    }
}
