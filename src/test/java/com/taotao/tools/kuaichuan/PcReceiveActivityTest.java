/*
 * Follows the screen that receives files from a computer. Starting it serves an upload page on the
 * LAN. A two-file multipart POST on loopback must then land both files in Download/KuaiChuan with
 * a toast per file, and stopping closes the port. captureDownloads is called before the screen
 * opens, so the uploads write into saved in insert order.
 */
package com.taotao.tools.kuaichuan;

import static com.taotao.tools.kuaichuan.KuaiChuanTests.LOOPBACK;
import static com.taotao.tools.kuaichuan.KuaiChuanTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taotao.calculator.R;
import com.taotao.tools.ToolScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class PcReceiveActivityTest {

    @Test
    public void computerUploadsTwoFilesIntoKuaiChuanUntilStopped() throws Exception {
        List<ByteArrayOutputStream> saved = KuaiChuanTests.captureDownloads();
        PcReceiveActivity a = ToolScreens.open("接收电脑文件", PcReceiveActivity.class);
        TextView status = a.findViewById(R.id.tv_status);
        TextView url = a.findViewById(R.id.tv_url);
        Button toggle = a.findViewById(R.id.btn_toggle);
        // Before starting, the status shows the introductory text from the resources.
        assertEquals(a.getString(R.string.pc_receive_intro), status.getText().toString());

        toggle.performClick();
        waitFor(() -> url.getVisibility() == View.VISIBLE);
        assertEquals("停止", toggle.getText().toString());
        // The copy button appears along with the URL and the QR code.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_copy).getVisibility());
        assertNotNull(((ImageView) a.findViewById(R.id.iv_qr)).getDrawable());
        // The screen shows the LAN address; the test only ever talks to loopback on its port.
        URI shown = URI.create(url.getText().toString());
        // The address ends at the root path, where the upload page is served.
        assertEquals("http://" + LanIpHelper.getLanIpv4() + ":" + shown.getPort() + "/", shown.toString());
        String base = "http://127.0.0.1:" + shown.getPort();
        try (Response r = LOOPBACK.newCall(new Request.Builder().url(base + "/").build()).execute()) {
            assertTrue(r.body().string().contains("action=\"/upload\" enctype=\"multipart/form-data\""));
        }

        byte[] pdf = new byte[200_000];
        for (int i = 0; i < pdf.length; i++) {
            // Each byte is i*31 truncated to a byte, e.g. i = 9 gives 279, stored as 23, so the
            // part is varied binary rather than text.
            pdf[i] = (byte) (i * 31);
        }
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "笔记.txt", RequestBody.create(MediaType.parse("text/plain"), "第一份"))
                .addFormDataPart("file", "x.pdf", RequestBody.create(MediaType.parse("application/pdf"), pdf))
                .build();
        try (Response r = LOOPBACK.newCall(new Request.Builder().url(base + "/upload").post(form).build()).execute()) {
            assertEquals(200, r.code());
        }
        // The status text is read only after waitFor has idled the main looper; it keeps just the
        // last file, while each file got its own toast.
        waitFor(() -> status.getText().toString().equals("已接收：x.pdf"));
        assertTrue(ShadowToast.showedToast("已接收：笔记.txt"));
        assertTrue(ShadowToast.showedToast("已接收：x.pdf"));
        assertEquals("第一份", saved.get(0).toString("UTF-8"));
        // The 200,000-byte part must arrive intact as the second insert.
        assertTrue(Arrays.equals(pdf, saved.get(1).toByteArray()));
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
        assertEquals("笔记.txt", inserts.get(0).getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Download/KuaiChuan", inserts.get(1).getContentValues().getAsString(MediaStore.Downloads.RELATIVE_PATH));

        toggle.performClick();
        assertEquals(View.GONE, url.getVisibility());
        assertEquals("开始", toggle.getText().toString());
        // Stopping must free the port, not only hide the address.
        KuaiChuanTests.assertRefused(shown.getPort());
    }
}
