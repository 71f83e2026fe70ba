/*
 * Robolectric tests of the ID-photo tool, run with native graphics so real pixels can be read
 * back. A synthetic portrait with a grey wall, an oval face and a dark shirt is picked through
 * TestMedia. The first test swaps the wall to white, blue and red, checks that face and shirt keep
 * their colours, and saves. The second calls replaceBackground directly on a picture in which a
 * patch of wall is enclosed by the shirt.
 */
package com.taotao.tools.idphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
public class IdPhotoActivityTest {

    /**
     * The three flat colours of the test pictures; the tests compare against them exactly.
     */
    private static final int WALL = Color.rgb(205, 210, 215);
    private static final int SKIN = Color.rgb(224, 172, 140);
    private static final int SHIRT = Color.rgb(40, 40, 60);

    @Test
    public void theWallTakesTheChosenColourAndTheFaceKeepsItsOwn() throws Exception {
        // TestMedia must be installed before the screen opens so that picking and saving go
        // through its media store.
        TestMedia.install();
        IdPhotoActivity a = ToolScreens.open("换底色", IdPhotoActivity.class);
        TextView status = a.findViewById(R.id.tv_status);
        assertEquals("容差 22", status.getText().toString());
        // PNG at 100 is lossless, so the picked pixels keep exactly the colours drawn.
        TestMedia.pick(a, R.id.btn_pick, TestMedia.add("me.png", "image/png",
                TestMedia.encode(portrait(), Bitmap.CompressFormat.PNG, 100)));
        int[] buttons = {R.id.btn_white, R.id.btn_blue, R.id.btn_red};
        int[] colours = {Color.WHITE, Color.rgb(67, 142, 219), Color.rgb(220, 32, 40)};
        for (int i = 0; i < 3; i++) {
            // White is applied right after the pick, so the first pass needs no click.
            if (i > 0) a.findViewById(buttons[i]).performClick();
            // The swap result arrives later, so the test waits until the status reports it with
            // the tolerance of 22.
            TestMedia.await(() -> status.getText().toString().equals("已换底色（容差 22）"));
            Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_preview)).getDrawable()).getBitmap();
            // Points (5, 5) and (290, 200) are wall, (150, 160) lies inside the face oval and
            // (150, 370) inside the shirt.
            assertEquals(colours[i], shown.getPixel(5, 5));
            assertEquals(colours[i], shown.getPixel(290, 200));
            assertEquals(SKIN, shown.getPixel(150, 160));
            assertEquals(SHIRT, shown.getPixel(150, 370));
        }

        a.findViewById(R.id.btn_save).performClick();
        assertEquals("已保存到相册 Pictures/IdPhoto", ShadowToast.getTextOfLatestToast());
        Uri saved = TestMedia.lastSaved();
        assertEquals("Pictures/IdPhoto", TestMedia.column(saved, MediaStore.MediaColumns.RELATIVE_PATH));
        Bitmap out = TestMedia.decode(TestMedia.read(saved));
        assertEquals(300, out.getWidth());
        // The saved file is compared with assertNear, which allows a small drift in the colours
        // read back.
        assertNear(Color.rgb(220, 32, 40), out.getPixel(5, 5));
        assertNear(SKIN, out.getPixel(150, 160));
    }

    @Test
    public void wallShutInsideTheSubjectIsSwappedToo() {
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(WALL);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(SHIRT);
        c.drawRect(40, 110, 160, 190, p);
        p.setColor(WALL);
        c.drawRect(70, 130, 130, 170, p);
        p.setColor(Color.rgb(30, 160, 40));
        c.drawRect(0, 0, 30, 30, p);
        int blue = Color.rgb(67, 142, 219);
        Bitmap out = IdPhotoActivity.replaceBackground(b, blue, 22);
        // Point (100, 150) is in the wall patch inside the shirt rectangle, which is not connected
        // to the outer wall, yet it turns blue as well.
        assertEquals(blue, out.getPixel(100, 150));
        assertEquals(blue, out.getPixel(100, 60));
        // Point (50, 180) lies in the shirt but outside the inner patch.
        assertEquals(SHIRT, out.getPixel(50, 180));
        // A green patch at the edge is far from the wall's colour and stays.
        assertEquals(Color.rgb(30, 160, 40), out.getPixel(10, 10));
    }

    /** 300 × 400: a light grey wall, a face, a dark shirt. */
    private static Bitmap portrait() {
        Bitmap b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        b.eraseColor(WALL);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(SKIN);
        c.drawOval(100, 90, 200, 230, p);
        p.setColor(SHIRT);
        c.drawRect(50, 280, 250, 400, p);
        return b;
    }

    /**
     * The sum of the absolute red, green and blue differences must stay under 30; alpha is not
     * compared.
     */
    private static void assertNear(int expected, int actual) {
        int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(actual), d < 30);
    }
}
