/*
 * Checks the image-info screen's text for a JPEG that carries EXIF tags and for a PNG that has
 * none. The JPEG is encoded from a blank 640×480 bitmap and written to the cache directory so
 * ExifInterface can edit it in place. It is then read back whole and handed to the screen as
 * picked media. The later PNG pick on the same screen must replace the text with the basic lines
 * only.
 */
package com.taotao.tools.imginfo;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.widget.TextView;

import com.taotao.calculator.R;
import com.taotao.tools.TestMedia;
import com.taotao.tools.ToolScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.DecimalFormat;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageInfoActivityTest {

    @Test
    public void aJpegShowsItsExifLinesAPngNone() throws Exception {
        TestMedia.install();
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "exif.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(TestMedia.encode(b, Bitmap.CompressFormat.JPEG, 90));
        }
        ExifInterface exif = new ExifInterface(f.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:01 10:20:30");
        exif.setAttribute(ExifInterface.TAG_MAKE, "Canon");
        exif.setAttribute(ExifInterface.TAG_MODEL, "EOS R6");
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.setAttribute(ExifInterface.TAG_F_NUMBER, "2.8");
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.008");
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "400");
        exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "50/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "39/1,54/1,2700/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "116/1,23/1,1800/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        // The bytes are read after saveAttributes, so the expected file size includes the written
        // EXIF block.
        byte[] jpeg = Files.readAllBytes(f.toPath());

        ImageInfoActivity a = ToolScreens.open("图片信息", ImageInfoActivity.class);
        TextView info = a.findViewById(R.id.tv_info);
        TestMedia.pick(a, R.id.btn_pick, TestMedia.add("IMG_0001.jpg", "image/jpeg", jpeg));
        // Orientation 6 is shown as clockwise 90°. GPS degrees, minutes and seconds combine as d +
        // m/60 + s/3600: 39 + 54/60 + 27/3600 gives 39.9075, printed with five decimals.
        assertEquals("文件名：IMG_0001.jpg\n文件大小：" + kb(jpeg.length) + "\n分辨率：640 × 480\n格式：JPEG\n"
                + "MIME 类型：image/jpeg\n拍摄时间：2024:05:01 10:20:30\n相机厂商：Canon\n相机型号：EOS R6\n"
                + "方向：顺时针 90°\n光圈：2.8\n曝光时间：0.008\nISO：400\n焦距：50/1\nGPS 位置：39.90750, 116.38834",
                info.getText().toString());

        byte[] png = TestMedia.encode(b, Bitmap.CompressFormat.PNG, 100);
        TestMedia.pick(a, R.id.btn_pick, TestMedia.add("shot.png", "image/png", png));
        // A PNG yields no EXIF lines, so the text ends at the MIME type.
        assertEquals("文件名：shot.png\n文件大小：" + kb(png.length) + "\n分辨率：640 × 480\n格式：PNG\n"
                + "MIME 类型：image/png", info.getText().toString());
    }

    /**
     * Counts 1024 bytes per KB and shows at most one decimal, dropping a trailing zero: 2560 gives
     * "2.5 KB" and 2048 gives "2 KB".
     */
    private static String kb(int bytes) {
        return new DecimalFormat("#.#").format(bytes / 1024.0) + " KB";
    }
}
