/*
 * Downloads a PDF from the URL in the launching intent into the app's external files directory,
 * then shows it in the PDF view. initData starts the download only for a non-empty URL beginning
 * with "http"; any other input closes the screen. The OkHttp callback runs off the main thread and
 * reports only through messageHandler: progress messages move the donut, the finish message loads
 * the saved file, and a failure swaps the spinner for the failure text. A tap on the loading area
 * after a failure runs the same download again, and onDestroy drops any messages still queued.
 */
package com.milevia.cityparking.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.milevia.cityparking.huainan.R;
import com.milevia.lib.scannner.BaseActivity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PDFReaderActivity extends BaseActivity {
    private PDFView pdfView;
    private DonutProgress progressView;
    private FrameLayout loadingLayout;
    private String url;
    /**
     * Assigned by the download callback before writing starts; the finish message loads it only if
     * the file exists.
     */
    private File pdfFile;
    private TextView loadFailedView;
    // what: -1 = download failed, 0 = progress update (obj is percent), 1 = download finished
    private Handler messageHandler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that builds the activity, so
        // these view updates run on the main thread.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 1:
                        if (pdfFile != null && pdfFile.exists()) {
                            loadingLayout.setVisibility(View.GONE);
                            // If the file is missing at this point, the loading overlay stays up
                            // and nothing is loaded.
                            pdfView.fromFile(pdfFile).load();
                        }
                        break;
                    case -1: {
                        Toast.makeText(PDFReaderActivity.this, "PDF文件加载失败，请点击重试", Toast.LENGTH_SHORT).show();
                        // The overlay is forced visible again with the failure text in place of
                        // the spinner; that visible text is what lets the retry tap through.
                        loadingLayout.setVisibility(View.VISIBLE);
                        progressView.setVisibility(View.GONE);
                        loadFailedView.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 0: {
                        // obj is the boxed Float posted by the download loop; the int cast
                        // truncates, so 49.9 shows as 49.
                        float progress = (Float) msg.obj;
                        progressView.setProgress((int) progress);
                        break;
                    }
                }
            } catch (Exception e) {
                // A bad cast or a missing view is only logged, so a malformed message does not
                // crash the screen.
                e.printStackTrace();
            }
        }
    };

    private void downloadPdf(String url) {
        // Asking for identity encoding keeps the body uncompressed, so contentLength matches the
        // bytes actually read and the percentage can reach 100.
        Request request = new Request.Builder().header("Accept-Encoding", "identity").url(url).get().build();
        // A new client is built for each download, including each retry.
        OkHttpClient httpclient = new OkHttpClient();
        // enqueue runs the call on OkHttp's worker threads, so both callbacks below run off the
        // main thread and reach the views only through messageHandler.
        httpclient.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                messageHandler.sendEmptyMessage(-1);
            }

            public void onResponse(Call call, Response response) {
                InputStream in = null;
                FileOutputStream out = null;
                byte[] buf = new byte[2048];
                int len = 0;
                long sum = 0;
                try {
                    in = response.body().byteStream();
                    // An error status such as 404 carries a page, not the PDF: it fails like a
                    // lost connection and offers the retry.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    long total = response.body().contentLength();
                    // The local name is the text after the URL's last slash, e.g.
                    // ".../docs/guide.pdf" becomes "guide.pdf".
                    pdfFile = new File(getExternalFilesDir(null), url.substring(url.lastIndexOf("/") + 1));
                    // An earlier copy with the same name is removed so this download replaces it.
                    if (pdfFile.exists()) {
                        pdfFile.delete();
                    }
                    out = new FileOutputStream(pdfFile);
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                        sum += len;
                        // Percent of the declared length, e.g. 512000 of 1024000 bytes gives 50.0.
                        // One message is posted per read of up to 2048 bytes. A chunked body
                        // declares no length (-1), so it posts none.
                        if (total > 0) {
                            Message msg = messageHandler.obtainMessage(0);
                            msg.obj = (float) (sum * 1.0 / total * 100);
                            msg.sendToTarget();
                        }
                    }
                    // Flushed before the finish message is posted, so the bytes are written out
                    // when the main thread opens the file.
                    out.flush();
                    messageHandler.sendEmptyMessage(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    messageHandler.sendEmptyMessage(-1);
                } finally {
                    // Both streams are closed whatever happened; close errors are ignored because
                    // the outcome message has already been posted.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_pdfreader;
    }

    @Override
    public void bindListeners() {
        // Tapping the loading area after a failure retries: it restores the spinner, hides the
        // failure text and downloads again from scratch.
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only after a failure: a download still running keeps the file to itself.
                if (loadFailedView.getVisibility() != View.VISIBLE) {
                    return;
                }
                loadingLayout.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.VISIBLE);
                loadFailedView.setVisibility(View.GONE);
                downloadPdf(url);
            }
        });


    }

    @Override
    public void initData(Bundle savedInstanceState) {
        if (getIntent().hasExtra("url") && !TextUtils.isEmpty(url = getIntent().getStringExtra("url")) && url.startsWith("http")) {
            downloadPdf(url);
        } else {
            finish();
        }
    }

    @Override
    public void initViews() {
        pdfView = findViewById(R.id.pdfview);
        progressView = findViewById(R.id.progress);
        loadingLayout = findViewById(R.id.fl_loading);
        loadFailedView = findViewById(R.id.tv_load_failed);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every queued progress, finish and failure message, so none is
        // handled after the activity is destroyed.
        messageHandler.removeCallbacksAndMessages(null);
    }

}
