/*
 * Tests the video-to-GIF screen with native graphics against a fake video whose duration and
 * frames are registered with Robolectric's media metadata shadow. openWithVideo writes a one-byte
 * file, registers a 2000 ms duration and 20 frames under its data source, and opens the screen on
 * it through GifTestKit. make types start and length, taps make and waits until the button is
 * enabled again. Saved GIFs land in the gallery GifTestKit installs, where an ImageIO reader
 * counts their frames and reads size, delay and pixels.
 */
package com.taotao.tools.videogif;

import static com.taotao.tools.ToolScreens.type;
import static com.taotao.tools.gifmaker.GifTestKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.taotao.calculator.R;
import com.taotao.tools.gifmaker.GifTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageReader;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/** 视频转GIF: frames of a video taken ten a second, scaled to 320 wide, saved and previewed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoGifActivityTest {

    /** A 2 s, 640 × 360 video with a frame every 100 ms, red and blue by turns. */
    private static VideoGifActivity openWithVideo() throws Exception {
        // The file's bytes are not read as video; the shadow retriever answers by data source.
        Uri video = GifTestKit.writeFile(GifTestKit.cache("clip.mp4"), new byte[]{0});
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), video);
        // The duration is in milliseconds, which the screen shows as 2.0 seconds.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        for (int i = 0; i < 20; i++) {
            Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
            frame.eraseColor(i % 2 == 0 ? Color.RED : Color.BLUE);
            // Frame times are in microseconds: i × 100 000 µs is i × 100 ms, so frames sit at 0,
            // 0.1, …, 1.9 s.
            ShadowMediaMetadataRetriever.addFrame(source, i * 100_000L, frame);
        }
        return GifTestKit.openWith("视频转GIF", VideoGifActivity.class, video);
    }

    private static void make(VideoGifActivity a, String start, String length) throws InterruptedException {
        type(a, R.id.et_start, start, R.id.et_length, length);
        a.findViewById(R.id.btn_make).performClick();
        // The button stays disabled while a GIF is made, so once it is enabled the status, toast
        // and saved file are final.
        GifTestKit.await(() -> a.findViewById(R.id.btn_make).isEnabled());
    }

    @Test
    public void twoSecondVideoBecomesAGifOfItsTwentyFrames() throws Exception {
        GifTestKit.Gallery gallery = GifTestKit.Gallery.install();
        VideoGifActivity a = openWithVideo();
        assertEquals("视频时长 2.0 秒", text(a, R.id.tv_video_info));
        // An empty start acts as 0; a 3 s length past a 2 s video still yields only the 20 frames
        // that exist.
        make(a, "", "3");
        assertEquals("已保存到相册 Pictures/VideoGif，共 20 帧", text(a, R.id.tv_status));

        File saved = gallery.files.get(0);
        // The name carries an 8-digit date and a 6-digit time.
        assertTrue(saved.getPath().matches(".*/Pictures/VideoGif/VGIF_\\d{8}_\\d{6}\\.gif"));
        ImageReader gif = GifTestKit.reader(Files.readAllBytes(saved.toPath()));
        assertEquals(20, gif.getNumImages(true));
        assertEquals(320, gif.getWidth(0));
        // Scaling 640 × 360 to 320 wide keeps the shape: 360 × 320 / 640 = 180.
        assertEquals(180, gif.getHeight(0));
        // GIF delays count hundredths of a second, so 10 is 100 ms, ten frames a second.
        assertEquals("10", GifTestKit.meta(gif, 0, "GraphicControlExtension", "delayTime"));
        // Frame 1 came from a blue frame; 0xFF0000FF is opaque blue, read at the picture's centre.
        assertEquals(0xFF0000FF, gif.read(1).getRGB(160, 90));
        // The preview plays the new GIF with the same 20 frames.
        assertEquals(20, ((GifDrawable) ((GifImageView) a.findViewById(R.id.gif_preview)).getDrawable())
                .getNumberOfFrames());
    }

    @Test
    public void startAndLengthChooseTheFramesWithinTenSeconds() throws Exception {
        GifTestKit.Gallery gallery = GifTestKit.Gallery.install();
        VideoGifActivity a = openWithVideo();
        // From 1.2 s for 0.5 s at ten frames a second: 0.5 × 10 = 5 frames.
        make(a, "1.2", "0.5");
        assertEquals("已保存到相册 Pictures/VideoGif，共 5 帧", text(a, R.id.tv_status));

        // At 2 s, the video's end, no frame is found; a toast explains and nothing is saved, so
        // the gallery still holds one file.
        make(a, "2", "3");
        assertEquals("未能从视频中取到画面，请检查开始时间", ShadowToast.getTextOfLatestToast());
        assertEquals(1, gallery.files.size());

        // An 11 s length is over the 10 s limit and is refused at once, so there is no wait before
        // reading the toast.
        type(a, R.id.et_start, "0", R.id.et_length, "11");
        a.findViewById(R.id.btn_make).performClick();
        assertEquals("开始时间不能为负，时长需大于 0 且不超过 10 秒", ShadowToast.getTextOfLatestToast());
    }
}
