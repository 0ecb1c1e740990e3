/*
 * Shows a local PDF whose path is passed in the "pdf" intent extra, and offers a title-bar action
 * that shares the file through the system chooser. If the file is missing, a toast is shown and
 * the screen closes half a second later without building the viewer. The viewer is recycled in
 * onPause only when the activity is finishing.
 */
package com.norravia.thd.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.UriUtils;
import com.github.barteksc.pdfviewer.PDFView;
import com.norravia.thd.R;

import java.io.File;

public class PDFLoadActivity extends BaseActivity {

    private PDFView pdfView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfload);
        initView();
    }

    @Override
    protected void initView() {
        String pdf = getIntent().getStringExtra("pdf");
        if (!FileUtils.isFileExists(pdf)) {
            ToastUtils.showShort("PDF文件不存在");
            // Finishing is posted to the decor view with a 500 ms delay rather than done at once.
            getWindow().getDecorView().postDelayed(this::finish, 500);
            return;
        }
        initTitleBarWithRight("报告预览", "分享", v -> {
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // The same Uri is set both as the intent data and as EXTRA_STREAM, with the PDF
                // MIME type.
                Uri file = UriUtils.file2Uri(new File(pdf));
                shareIntent.setDataAndType(file, "application/pdf");
                shareIntent.putExtra(Intent.EXTRA_STREAM, file);
                startActivity(Intent.createChooser(shareIntent, "分享报告"));
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.showShort("分享出错！！");
            }
        });
        pdfView = findViewById(R.id.pdfView);
        // Load errors are only logged, and the screen stays open.
        pdfView.fromFile(new File(pdf))
                .onError(LogUtils::e)
                .load();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Recycling only when finishing keeps the loaded document while the activity is merely
        // paused, for example when another app covers it.
        if (isFinishing()) {
            if (pdfView != null) {
                pdfView.recycle();
            }
        }
    }
}
