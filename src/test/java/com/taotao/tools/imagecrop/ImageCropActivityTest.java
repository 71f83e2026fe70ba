/*
 * Robolectric tests of the avatar-crop tool, with native graphics so the saved JPEG can be
 * decoded. Each test picks a 2000 × 1000 picture that is red on the left and blue on the right,
 * waits for the crop view's posted layout, optionally resizes and drags the square box, then
 * saves. The output is read back from the first file in the test gallery, and its size and colours
 * show which part of the picture was cut.
 */
package com.taotao.tools.imagecrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.taotao.calculator.R;
import com.taotao.tools.gifmaker.GifTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

/** 裁剪头像: a square box over the picked image, sized and dragged, saved as JPEG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCropActivityTest {

    /** The screen with a 2000 × 1000 picture picked: red left half, blue right half. */
    private static ImageCropActivity openWithPicture() throws Exception {
        // Left half red, right half blue, so a single pixel of the output shows which half the
        // crop came from.
        Bitmap src = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(src).drawRect(1000, 0, 2000, 1000, blue);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.PNG, 100, png);
        // openWith opens the tool by its listed name with the written cache file as the chosen
        // picture.
        ImageCropActivity a = GifTestKit.openWith("裁剪头像", ImageCropActivity.class,
                GifTestKit.writeFile(GifTestKit.cache("wide.png"), png.toByteArray()));
        // The crop view lays the picture out in a posted step.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static Bitmap saved(GifTestKit.Gallery gallery) throws Exception {
        // Only one file is saved in each test, so the first gallery file is the crop.
        byte[] jpeg = Files.readAllBytes(gallery.files.get(0).toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void fullSizeBoxSavesTheCentreSquare() throws Exception {
        GifTestKit.Gallery gallery = GifTestKit.Gallery.install();
        ImageCropActivity a = openWithPicture();
        a.findViewById(R.id.btn_save).performClick();
        assertEquals("已保存到相册 Pictures/ImageCrop", ShadowToast.getTextOfLatestToast());
        // The file name carries an eight-digit date and a six-digit time, as
        // CROP_yyyyMMdd_HHmmss.jpg.
        assertTrue(gallery.files.get(0).getPath().matches(".*/Pictures/ImageCrop/CROP_\\d{8}_\\d{6}\\.jpg"));
        Bitmap out = saved(gallery);
        // At full size the box is as big as the short side, 1000, and centred: (2000 − 1000) / 2 =
        // 500, so it covers x 500 to 1500.
        assertEquals(1000, out.getWidth());
        assertEquals(1000, out.getHeight());
        // Cut from x = 500: the left half red, the right half blue.
        assertEquals(255, Color.red(out.getPixel(250, 500)), 8);
        assertEquals(255, Color.blue(out.getPixel(750, 500)), 8);
    }

    @Test
    public void smallestBoxDraggedToTheRightEdgeCropsThere() throws Exception {
        GifTestKit.Gallery gallery = GifTestKit.Gallery.install();
        ImageCropActivity a = openWithPicture();
        ((SeekBar) a.findViewById(R.id.sb_crop_size)).setProgress(0);
        View box = a.findViewById(R.id.crop_view);
        // The drag starts at the view's centre, which lies inside the centred box.
        float cx = box.getWidth() / 2f;
        float cy = box.getHeight() / 2f;
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy, 0));
        // Moving 1000 view pixels to the right goes past the image, and the box is held at its
        // right edge.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, cx + 1000, cy, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, cx + 1000, cy, 0));

        a.findViewById(R.id.btn_save).performClick();
        Bitmap out = saved(gallery);
        // 0.35 of the 1000 px height, held inside the image at its right edge: all blue.
        assertEquals(350, out.getWidth(), 1);
        // Held at the right edge, the 350-pixel box covers source x 1650 to 2000, all in the blue
        // half, so pixel (2, 2) has no red.
        assertEquals(255, Color.blue(out.getPixel(2, 2)), 8);
        assertEquals(0, Color.red(out.getPixel(2, 2)), 8);
    }
}
