/*
 * Robolectric tests of PDFReaderActivity against a local MockWebServer. A served file must be
 * written to external files as guide.pdf, with the progress at 100 and the loading layer hidden. A
 * refused connection or a 404 must show the failure text and a toast, and a tap on the loading
 * layer retries. A non-http or empty url must finish the screen at once.
 */
package com.milevia.cityparking.activity;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.milevia.cityparking.fragment.Page;
import com.milevia.cityparking.huainan.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {
    MockWebServer server = new MockWebServer();
    /**
     * Filled with seeded random bytes, so every run serves the same content and a wrong byte in
     * any position fails the comparison.
     */
    byte[] pdf = new byte[9000];
    PDFReaderActivity a;

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    PDFReaderActivity open(String url) {
        return a = Robolectric.buildActivity(PDFReaderActivity.class, new Intent().putExtra("url", url)).setup().get();
    }

    static void await(BooleanSupplier c) throws Exception {
        // Polls up to 200 times with 20 ms sleeps, about 4 s, running pending page work each time.
        // The final assertTrue fails if the condition never held.
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
            Thread.sleep(20);
            Page.idle();
        }
        assertTrue(c.getAsBoolean());
    }

    View view(int id) {
        return a.findViewById(id);
    }

    void serveAndAwaitFile() throws Exception {
        new Random(7).nextBytes(pdf);
        server.enqueue(new MockResponse().setBody(new Buffer().write(pdf)));
        await(() -> view(R.id.fl_loading).getVisibility() == View.GONE);
        assertArrayEquals(pdf, Files.readAllBytes(new File(a.getExternalFilesDir(null), "guide.pdf").toPath()));
        assertEquals(100, ((DonutProgress) view(R.id.progress)).getProgress());
    }

    @Test
    public void downloadsPdfWithProgressAndHidesLoading() throws Exception {
        server.start();
        open(server.url("/docs/guide.pdf").toString());
        serveAndAwaitFile();
    }

    @Test
    public void refusedConnectionOrErrorStatusShowsFailureAndTapRetries() throws Exception {
        server.start();
        // Reserves a free port and then stops the server, so the first request finds nothing
        // listening there and is refused.
        int port = server.getPort();
        server.shutdown();
        open("http://127.0.0.1:" + port + "/guide.pdf");
        await(() -> view(R.id.tv_load_failed).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.progress).getVisibility());
        assertNotNull(ShadowToast.getLatestToast());
        server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        // Restarting on the same port lets the URL the activity already holds reach the new
        // server. The 404 answers the first retry, and the body that serveAndAwaitFile queues
        // answers the second.
        server.start(port);
        view(R.id.fl_loading).performClick();
        await(() -> view(R.id.tv_load_failed).getVisibility() == View.VISIBLE);
        view(R.id.fl_loading).performClick();
        // Right after the second tap the failure text is hidden and the progress shown. The
        // request waits in the server until serveAndAwaitFile queues a body.
        assertEquals(View.GONE, view(R.id.tv_load_failed).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        serveAndAwaitFile();
    }

    @Test
    public void nonHttpOrEmptyUrlClosesScreen() {
        // Both URLs end in finish during setup, with no server needed.
        assertTrue(open("file:///sdcard/guide.pdf").isFinishing());
        assertTrue(open("").isFinishing());
    }
}
