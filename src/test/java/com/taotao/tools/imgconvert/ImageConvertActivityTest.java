/*
 * Drives the image-format converter screen under Robolectric's native graphics. A bitmap is
 * encoded, registered as picked media through TestMedia, chosen with the pick button and saved
 * with the save button, after which the saved MediaStore row and its bytes are checked. The save
 * helper requires every output to decode at 1280×960, so it only fits once the 1280 size chip has
 * been chosen.
 */
package com.taotao.tools.imgconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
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

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageConvertActivityTest {

    private ImageConvertActivity a;

    @Before
    public void open() {
        // TestMedia must be installed before the screen opens, so that picks and saves go through
        // the test media store.
        TestMedia.install();
        a = ToolScreens.open("图片转格式", ImageConvertActivity.class);
    }

    @Test
    public void convertsToPngWebpAndJpegAtTheChosenQualityAndSide() throws Exception {
        Bitmap photo = Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        // The gradient gives the photo varied content, so the JPEG byte size changes with quality
        // instead of staying near that of a flat image.
        p.setShader(new LinearGradient(0, 0, 4000, 3000, Color.RED, Color.BLUE, Shader.TileMode.CLAMP));
        new Canvas(photo).drawPaint(p);
        TestMedia.pick(a, R.id.btn_pick,
                TestMedia.add("photo.jpg", "image/jpeg", TestMedia.encode(photo, Bitmap.CompressFormat.JPEG, 90)));
        assertEquals("原图：4000×3000", ToolScreens.text(a, R.id.tv_info));
        // 1280 caps the longer side: 4000×3000 scaled by 1280/4000 gives 1280×960, which the
        // estimate shows and save later checks.
        a.findViewById(R.id.chip_size_1280).performClick();
        assertTrue(ToolScreens.text(a, R.id.tv_estimate), ToolScreens.text(a, R.id.tv_estimate).startsWith("输出：1280×960，约 "));

        a.findViewById(R.id.chip_png).performClick();
        // A PNG file starts with one signature byte followed by the letters PNG, so characters 1
        // to 3 hold them.
        assertEquals("PNG", save("png", "image/png").substring(1, 4));
        a.findViewById(R.id.chip_webp).performClick();
        // WebP uses a RIFF header: bytes 0 to 3 spell RIFF, 4 to 7 hold a length, and 8 to 11
        // spell WEBP.
        assertEquals("WEBP", save("webp", "image/webp").substring(8, 12));

        a.findViewById(R.id.chip_jpeg).performClick();
        ((SeekBar) a.findViewById(R.id.seek_quality)).setProgress(20);
        assertEquals("质量 20", ToolScreens.text(a, R.id.tv_quality));
        int low = save("jpg", "image/jpeg").length();
        ((SeekBar) a.findViewById(R.id.seek_quality)).setProgress(95);
        int high = save("jpg", "image/jpeg").length();
        // Quality 95 must produce more than twice the bytes of quality 20; on failure the message
        // shows both sizes.
        assertTrue(low + " < " + high, low * 2 < high);
    }

    @Test
    public void jpegFlattensTransparencyOntoWhite() throws Exception {
        Bitmap clear = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        clear.eraseColor(Color.TRANSPARENT);
        TestMedia.pick(a, R.id.btn_pick,
                TestMedia.add("clear.png", "image/png", TestMedia.encode(clear, Bitmap.CompressFormat.PNG, 100)));
        // No format chip is clicked, so this saves in the screen's default format, which the
        // warning toast shows to be JPG.
        a.findViewById(R.id.btn_save).performClick();
        assertTrue(ShadowToast.showedToast("JPG 不支持透明，透明部分已填充白色"));
        assertEquals("已保存到相册 Pictures/ImageConvert", ShadowToast.getTextOfLatestToast());
        Bitmap back = TestMedia.decode(TestMedia.read(TestMedia.lastSaved()));
        // The centre pixel of the 100×80 image was fully transparent and must now read as opaque
        // white.
        assertEquals(Color.WHITE, back.getPixel(50, 40));
    }

    /** Saves, checks the row, and returns the written bytes as Latin-1 text. */
    private String save(String ext, String mime) throws Exception {
        a.findViewById(R.id.btn_save).performClick();
        assertEquals("已保存到相册 Pictures/ImageConvert", ShadowToast.getTextOfLatestToast());
        Uri saved = TestMedia.lastSaved();
        assertEquals("Pictures/ImageConvert", TestMedia.column(saved, MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(mime, TestMedia.column(saved, MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(TestMedia.column(saved, MediaStore.MediaColumns.DISPLAY_NAME).endsWith("." + ext));
        byte[] bytes = TestMedia.read(saved);
        Bitmap back = TestMedia.decode(bytes);
        assertEquals("1280×960", back.getWidth() + "×" + back.getHeight());
        // Latin-1 maps each byte to exactly one char, so the string's length equals the byte count
        // and substring offsets line up with byte offsets.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
