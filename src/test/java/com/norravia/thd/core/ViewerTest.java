/*
 * Exercises the image viewer and the PDF viewer by writing real files into the app's cache and
 * external-files folders, then launching each screen with an intent that carries their paths as
 * extras. The image test checks the pager position, the title and that every page got a drawable.
 * The PDF tests build a two-page document in memory, then check the page count and the share
 * chooser, whose stream is read back through the content resolver. A path that was never written
 * must give a toast and a closing screen.
 */
package com.norravia.thd.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.github.barteksc.pdfviewer.PDFView;
import com.norravia.thd.AppBase;
import com.norravia.thd.R;
import com.norravia.thd.activity.ImagePageShowActivity;
import com.norravia.thd.activity.PDFLoadActivity;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** C12–C13: the image viewer and the PDF viewer, opened with the intents the order and print screens build. */
public class ViewerTest extends AppBase {

    /**
     * The application context is shared by all three tests; it supplies the folders, the content
     * resolver and the intents' context.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Reads the centre text of the title bar; the image viewer puts its position there, e.g.
     * "3/3".
     */
    private static String title(Activity a) {
        return ((CommonTitleBar) a.findViewById(R.id.bar)).getCenterTextView().getText().toString();
    }

    /** C12: the viewer shows every image it is given and opens at the index given. */
    @Test
    public void imageViewerOpensAtIndex() throws Exception {
        ArrayList<String> images = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            File png = new File(app.getCacheDir(), "picked" + i + ".png");
            // Widths 8, 9 and 10 px make three distinct real PNG files rather than copies of one.
            ImageIO.write(new BufferedImage(8 + i, 8, BufferedImage.TYPE_INT_RGB), "png", png);
            images.add(png.getAbsolutePath());
        }
        Bundle extras = new Bundle();
        extras.putStringArrayList("imgList", images);
        // Index 2 is zero-based, so the viewer opens on the third image and the title reads index
        // + 1 over the list size, "3/3".
        extras.putInt("index", 2);
        ImagePageShowActivity viewer = launch(ImagePageShowActivity.class, new Intent(app, ImagePageShowActivity.class).putExtras(extras));
        // Idles the main looper for 100 ms so that paging work posted during launch has run before
        // the position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3/3", title(viewer));
        // Counts pager children whose image view holds a drawable and keeps polling until three
        // are loaded.
        waitFor("the images", () -> {
            int shown = 0;
            for (int i = 0; i < pager.getChildCount(); i++) {
                shown += ((ImageView) pager.getChildAt(i).findViewById(R.id.iv)).getDrawable() != null ? 1 : 0;
            }
            return shown == 3;
        });
    }

    /** C13: a PDF report opens with one sheet per page; "分享" hands the file on to the chooser. */
    @Test
    public void pdfShowsPagesAndShares() throws Exception {
        File pdf = new File(app.getExternalFilesDir(null), "pdf/report.pdf");
        // The parent folder is created first because Files.write does not create missing
        // directories.
        pdf.getParentFile().mkdirs();
        Files.write(pdf.toPath(), twoPagePdf());
        PDFLoadActivity viewer = launch(PDFLoadActivity.class, new Intent(app, PDFLoadActivity.class).putExtra("pdf", pdf.getAbsolutePath()));
        // Two pages match the two page objects built by twoPagePdf.
        assertEquals(2, ((PDFView) viewer.findViewById(R.id.pdfView)).getPageCount());
        ((CommonTitleBar) viewer.findViewById(R.id.bar)).getRightTextView().performClick();
        Intent chooser = nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Opening the shared Uri through the content resolver and comparing every byte checks that
        // the exact file was handed on.
        try (InputStream in = app.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(Files.readAllBytes(pdf.toPath()), in.readAllBytes());
        }
    }

    /** C13: a file that is not there is reported and the screen closes. */
    @Test
    public void missingPdfCloses() {
        PDFLoadActivity viewer = launch(PDFLoadActivity.class, new Intent(app, PDFLoadActivity.class)
                .putExtra("pdf", new File(app.getExternalFilesDir(null), "pdf/gone.pdf").getAbsolutePath()));
        assertEquals("PDF文件不存在", toast());
        // The close is checked only after 500 ms of main-looper time, so a finish posted with a
        // delay inside that span still counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(viewer.isFinishing());
    }

    /** A small valid PDF (catalog, page tree, two empty pages, xref table). */
    private static byte[] twoPagePdf() {
        // Objects are numbered 1 to 4 by position: the catalog points at the page tree 2, which
        // lists pages 3 and 4.
        String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>", "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // "0 5" declares five entries, the free object 0 plus the four objects.
        StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Each offset is taken before its object is appended, so the entry points at that
            // object's "N 0 obj" line; the first is 9, the length of "%PDF-1.4\n".
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // The xref table's offset is recorded here and written after startxref.
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<</Size 5/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        // ISO-8859-1 encodes one byte per character, so the character offsets counted above equal
        // byte offsets.
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
