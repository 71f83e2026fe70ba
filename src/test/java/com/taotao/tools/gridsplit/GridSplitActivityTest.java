/*
 * Tests the nine-grid cutter. A picture is drawn in code, written to the cache as a PNG and picked
 * through the tool. The tests then read the nine preview cells from the grid layout and, when
 * saved, the nine JPEGs that the fake gallery records. The square test checks size, order and
 * colour of each piece, and the wide test checks which part of the picture is cut.
 */
package com.taotao.tools.gridsplit;

import static com.taotao.tools.ToolScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.taotao.calculator.R;
import com.taotao.tools.gifmaker.GifTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/** 九宫格切图: the centre square cut into nine pieces, previewed and saved in order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridSplitActivityTest {

    /**
     * Row-major colours of the test picture: index i fills column i % 3 and row i / 3.
     */
    private static final int[] CELLS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN,
            Color.MAGENTA, Color.WHITE, Color.BLACK, Color.GRAY};

    /**
     * Reads the bitmap of preview cell i; this relies on the grid holding its nine ImageViews in
     * row-major order.
     */
    private static Bitmap piece(GridSplitActivity a, int i) {
        GridLayout grid = a.findViewById(R.id.gl_grid_preview);
        return ((BitmapDrawable) ((ImageView) grid.getChildAt(i)).getDrawable()).getBitmap();
    }

    /**
     * Encodes the picture losslessly as PNG, so the screen decodes exactly the colours drawn.
     */
    private static GridSplitActivity openWith(String name, Bitmap picture) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        return GifTestKit.openWith("九宫格切图", GridSplitActivity.class,
                GifTestKit.writeFile(GifTestKit.cache(name), png.toByteArray()));
    }

    /**
     * Sums the absolute red, green and blue differences and ignores alpha, so the result lies
     * between 0 and 765.
     */
    private static int distance(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    @Test
    public void squareImageBecomesNinePiecesOf100PixelsSavedInOrder() throws Exception {
        GifTestKit.Gallery gallery = GifTestKit.Gallery.install();
        Bitmap src = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(src);
        Paint paint = new Paint();
        for (int i = 0; i < 9; i++) {
            paint.setColor(CELLS[i]);
            // For i = 5 the square spans x 200 to 300 and y 100 to 200, that is column 2 of row 1.
            canvas.drawRect(i % 3 * 100, i / 3 * 100, i % 3 * 100 + 100, i / 3 * 100 + 100, paint);
        }
        GridSplitActivity a = openWith("cells.png", src);
        assertEquals("已切成 9 张，每张 100 × 100", text(a, R.id.tv_grid_info));

        a.findViewById(R.id.btn_save).performClick();
        assertEquals("已保存 9 张到相册 Pictures/GridSplit", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 9; i++) {
            // Pixel (50, 50) is the centre of a 100-pixel piece, away from any edge that JPEG
            // might blur.
            assertEquals(CELLS[i], piece(a, i).getPixel(50, 50));
            File file = gallery.files.get(i);
            assertTrue(file.getPath().matches(".*/Pictures/GridSplit/GRID_\\d{8}_\\d{6}_" + (i + 1) + "\\.jpg"));
            byte[] jpeg = Files.readAllBytes(file.toPath());
            Bitmap out = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(100, out.getWidth());
            assertEquals(100, out.getHeight());
            // The saved file is a JPEG, so a colour distance below 40 counts as a match.
            assertTrue(distance(CELLS[i], out.getPixel(50, 50)) < 40);
        }
    }

    @Test
    public void wideImageIsCutFromItsCentre() throws Exception {
        // 500 × 300: red 100 px bands at the sides, green square between them.
        Bitmap src = Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.RED);
        Paint green = new Paint();
        green.setColor(Color.GREEN);
        new Canvas(src).drawRect(100, 0, 400, 300, green);
        GridSplitActivity a = openWith("wide.png", src);
        // The centre 300×300 square starts at x = 100, so piece 0's corner (0, 0) maps to (100, 0)
        // and piece 8's corner (99, 99) to (399, 299). Both are green, while a crop taken from the
        // left or right edge would read red.
        assertEquals(Color.GREEN, piece(a, 0).getPixel(0, 0));
        assertEquals(Color.GREEN, piece(a, 8).getPixel(99, 99));
    }
}
