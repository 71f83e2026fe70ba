/*
 * Robolectric test of the rotate-and-mirror tool, with native graphics so real pixels can be
 * checked. A 400 × 300 picture, red on the left and blue on the right, is picked through
 * TestMedia. Each button's effect is read from the preview bitmap, which shows the turns and flips
 * applied in order. The saved gallery entry is then checked for its folder, its finished state and
 * its turned size.
 */
package com.taotao.tools.imagerotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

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
public class ImageRotateActivityTest {

    @Test
    public void rotatesRightFlipsMirrorAndSavesTheTurnedImage() throws Exception {
        TestMedia.install();
        // 400 × 300: red on the left half, blue on the right half, a green band along the top.
        Bitmap src = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(src);
        // Blue fills the whole picture first; clipping to the left 200 columns then limits the red
        // to the left half.
        c.drawColor(Color.BLUE);
        c.clipRect(0, 0, 200, 300);
        c.drawColor(Color.RED);
        Uri uri = TestMedia.add("photo.png", "image/png", TestMedia.encode(src, Bitmap.CompressFormat.PNG, 100));

        ImageRotateActivity a = ToolScreens.open("旋转镜像", ImageRotateActivity.class);
        TestMedia.pick(a, R.id.btn_pick, uri);
        TextView info = a.findViewById(R.id.tv_info);
        // The info line shows width × height of the current picture.
        assertEquals("尺寸：400×300", info.getText().toString());

        // A horizontal flip swaps left and right, so x 10 turns blue and x 390 red.
        a.findViewById(R.id.btn_flip_h).performClick();
        assertEquals(Color.BLUE, shown(a).getPixel(10, 150));
        assertEquals(Color.RED, shown(a).getPixel(390, 150));

        // Flipped back, then turned clockwise: the red left half goes on top.
        a.findViewById(R.id.btn_flip_h).performClick();
        // A clockwise quarter turn moves the left edge to the top and swaps the sides: 400 × 300
        // becomes 300 × 400.
        a.findViewById(R.id.btn_rot_right).performClick();
        assertEquals("尺寸：300×400", info.getText().toString());
        assertEquals(Color.RED, shown(a).getPixel(150, 10));
        assertEquals(Color.BLUE, shown(a).getPixel(150, 390));

        // A vertical flip swaps top and bottom, bringing the blue half up.
        a.findViewById(R.id.btn_flip_v).performClick();
        assertEquals(Color.BLUE, shown(a).getPixel(150, 10));

        a.findViewById(R.id.btn_save).performClick();
        assertEquals("已保存到相册 Pictures/ImageRotate", ShadowToast.getTextOfLatestToast());
        Uri saved = TestMedia.lastSaved();
        assertEquals("Pictures/ImageRotate", TestMedia.column(saved, MediaStore.MediaColumns.RELATIVE_PATH));
        // IS_PENDING 0 shows the entry was marked finished after writing.
        assertEquals("0", TestMedia.column(saved, MediaStore.MediaColumns.IS_PENDING));
        Bitmap out = TestMedia.decode(TestMedia.read(saved));
        // The saved picture keeps the turned size, 300 wide and 400 high.
        assertEquals(300, out.getWidth());
        assertEquals(400, out.getHeight());
        // JPEG keeps the colours near, not exact.
        assertTrue(Color.blue(out.getPixel(150, 10)) > 200 && Color.red(out.getPixel(150, 10)) < 60);
    }

    private static Bitmap shown(ImageRotateActivity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_preview)).getDrawable()).getBitmap();
    }
}
