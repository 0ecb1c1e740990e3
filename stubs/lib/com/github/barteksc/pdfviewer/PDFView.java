/* Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc.pdfviewer): pages are not rendered (that needs native pdfium); it shows one plain numbered sheet per page of the file. */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends ScrollView {
    /**
     * Pages are counted by matching page objects in the raw bytes, and the lookahead keeps /Pages
     * tree nodes out; the library asks pdfium instead.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private final LinearLayout pages;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.GRAY);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        addView(pages);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pages.getChildCount();
    }

    public void recycle() {
        pages.removeAllViews();
    }

    /** Counts the page objects of the file; a file that is missing or not a PDF is an error. */
    private static int countPages(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            throw new IOException("not a PDF file: " + file);
        }
        int count = 0;
        for (Matcher m = PAGE.matcher(text); m.find(); ) {
            count++;
        }
        return count;
    }

    public class Configurator {
        private final File file;
        private OnErrorListener onErrorListener;

        Configurator(File file) {
            this.file = file;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        /**
         * Everything runs at once on the calling thread, while the library decodes in a background
         * task; with no listener set, an unreadable file is dropped without any notice.
         */
        public void load() {
            recycle();
            int count;
            try {
                count = countPages(file);
            } catch (IOException e) {
                if (onErrorListener != null) {
                    onErrorListener.onError(e);
                }
                return;
            }
            int height = (int) (getResources().getDisplayMetrics().widthPixels * 1.414f);
            for (int i = 1; i <= count; i++) {
                TextView page = new TextView(getContext());
                page.setBackgroundColor(Color.WHITE);
                page.setTextColor(Color.DKGRAY);
                page.setGravity(Gravity.CENTER);
                page.setText(i + " / " + count);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                params.bottomMargin = 16;
                pages.addView(page, params);
            }
        }
    }
}
