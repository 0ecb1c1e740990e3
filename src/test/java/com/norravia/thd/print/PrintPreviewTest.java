/*
 * Tests the print preview reached from the print tab: printing to a paired receipt printer, the
 * Bluetooth checks before printing, searches that find nothing, the PDF report and the upload
 * form. Each test starts with search(), which sets a window from yesterday 00:00 to now and opens
 * the preview. The report test reads the PDF's first page through firstPage(), and the upload test
 * reads dialog text through shown(), which walks the newest dialog's views.
 */
package com.norravia.thd.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.lowagie.text.pdf.PdfReader;
import com.norravia.thd.R;
import com.norravia.thd.activity.MainActivity;
import com.norravia.thd.activity.PDFLoadActivity;
import com.norravia.thd.activity.PrintPreviewActivity;
import com.norravia.thd.activity.UploadDataToProvinceActivity;
import com.norravia.thd.stub.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrintPreviewTest extends PrintBase {

    @Test
    public void printsTheRecordsOnThePrinter() {
        PrintPreviewActivity preview = search(login(USER, PASSWORD), DEV);
        assertEquals("1号保温箱探头", text(preview, R.id.devNameTv).getText().toString());
        assertEquals("2.0℃-8.0℃", text(preview, R.id.wdRange).getText().toString());
        RecyclerView days = preview.findViewById(R.id.list);
        // Takes the first day's row container; child 1 is used as the first reading row.
        LinearLayout rows = days.getChildAt(0).findViewById(R.id.subList);
        String firstTime = ((TextView) rows.getChildAt(1).findViewById(R.id.timeTv)).getText().toString();
        String firstTemp = ((TextView) rows.getChildAt(1).findViewById(R.id.wdTv)).getText().toString();

        // print() pairs the printer, connects from the status line, prints and returns the printed
        // lines.
        List<String> lines = print(preview, R.id.okBtn);
        assertEquals("冷链记录确认单", lines.get(0));
        assertEquals("--------------------------------", lines.get(2));
        assertTrue(lines.contains("设备编号：" + DEV));
        assertTrue(lines.contains("温度阈值：2.0℃ -- 8.0℃"));
        assertTrue(lines.contains("[image 360x200]"));
        // The header is a table of two time and temperature column pairs; it must not be the first
        // line.
        int header = lines.indexOf("时间    温度℃  时间    温度℃");
        assertTrue(header > 0);
        // The row under the header must start with the preview's first time and temperature, each
        // padded to 8 columns by %-8s.
        assertTrue(lines.get(header + 1).startsWith(String.format("%-8s%-8s", firstTime, firstTemp)));
        assertTrue(lines.contains("送货人:_________________________"));
        assertTrue(lines.contains("收货人:_________________________"));
    }

    @Test
    public void printingNeedsBluetoothOnAndThePairedPrinter() {
        PrintPreviewActivity preview = search(login(USER, PASSWORD), DEV);
        // Printing before connecting is refused with a toast.
        click(preview, R.id.okBtn);
        dialogClick("确定");
        assertEquals("蓝牙打印机未连接！！！", toast());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, tapping the status line asks to turn it on; with it on but no
        // printer linked, it asks to connect and offers a dialog whose confirm opens the Bluetooth
        // settings.
        shadowOf(adapter).setEnabled(false);
        click(preview, R.id.printStatusTv);
        assertEquals("请先开启蓝牙！", toast());
        shadowOf(adapter).setEnabled(true);
        click(preview, R.id.printStatusTv);
        assertEquals("请先连接打印机", toast());
        assertEquals("未连接打印机,点击连接", text(preview, R.id.printStatusTv).getText().toString());
        dialogClick("确定");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextIntent().getAction());
    }

    @Test
    public void searchesWithoutRecordsCloseThePreview() {
        MainActivity main = login(USER, PASSWORD);
        // An unknown device closes the preview with the server's refusal.
        assertTrue(search(main, "99999999").isFinishing());
        assertEquals("设备不存在", toast());
        // stopped reporting two days ago
        assertTrue(search(main, "10110014").isFinishing());
        assertEquals("没有搜索到数据", toast());
        // another group's device
        assertTrue(search(main, "20220001").isFinishing());
    }

    @Test
    public void reportOpensInThePdfViewer() throws Exception {
        PrintPreviewActivity preview = search(login(USER, PASSWORD), DEV);
        barAction(preview);
        dialogClick("生成报告");
        PDFLoadActivity viewer = next(PDFLoadActivity.class);
        File pdf = new File(viewer.getIntent().getStringExtra("pdf"));
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, "ISO-8859-1"));
        // the whole address reaches the server: the report holds the chosen window under the group's title
        String page = firstPage(pdf);
        assertTrue(page, page.startsWith("北辰冷链物流"));
        // Captures the two tokens after the record-time label, date and time.
        Matcher from = Pattern.compile("记录时间：(\\S+ \\S+)").matcher(page);
        assertTrue(page, from.find());
        // A string comparison, which matches time order only while both values share one
        // fixed-width format.
        assertTrue(from.group(1), from.group(1).compareTo(preview.getIntent().getStringExtra("st")) >= 0);
        // The toast names the app's external files folder "thd", and the opened PDF must sit there
        // under the same name.
        assertEquals("文件成功存入：" + new File(preview.getExternalFilesDir(null), "thd"), toast());
        assertTrue(new File(preview.getExternalFilesDir(null), "thd/" + pdf.getName()).isFile());
    }

    @Test
    public void uploadSendsTheOrderAndShowsTheReply() {
        PrintPreviewActivity preview = search(login(USER, PASSWORD), DEV);
        View button = preview.findViewById(R.id.btnUpload);
        // The upload button appears asynchronously.
        waitFor("the upload button", () -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        UploadDataToProvinceActivity form = next(UploadDataToProvinceActivity.class);
        assertEquals(DEV, text(form, R.id.devNumEdit).getText().toString());
        assertFalse(form.findViewById(R.id.beginTimeEdit).isEnabled());
        AutoCompleteTextView forwarding = form.findViewById(R.id.forwardingUnitEdit);
        waitFor("the companies", () -> forwarding.getAdapter() != null);
        pick(forwarding, 0);
        waitFor("the sender's staff", () -> text(form, R.id.personEdit).length() > 0);
        assertEquals("王强", text(form, R.id.personEdit).getText().toString());
        assertEquals("13700000001", text(form, R.id.personMobileEdit).getText().toString());
        assertEquals("91110105MA01BC001", text(form, R.id.forwardingUnitCodeEdit).getText().toString());
        pick(form.findViewById(R.id.receiveCompanyEdit), 0);
        waitFor("the receiver's staff", () -> text(form, R.id.consigneeEdit).length() > 0);
        pick(form.findViewById(R.id.deliveryCompanyEdit), 0);
        click(form, R.id.clRB);
        // Order counts are taken relative to this value, not to a seeded total.
        int orders = StubServer.state().getAsJsonArray("orders").size();

        click(form, R.id.saveBtn);
        dialogClick("确定");
        // This refusal appears in a dialog, not a toast, so shown() reads the dialog's text; no
        // order is stored.
        waitFor("the refusal", () -> shown().contains("发货单号不能为空"));
        assertEquals(orders, StubServer.state().getAsJsonArray("orders").size());

        text(form, R.id.deliveryOrderNoEdit).setText("PS240099");
        click(form, R.id.incubatorNoSM);
        // The incubator number comes from a scanner result.
        shadowOf(form).receiveResult(nextIntent(), Activity.RESULT_OK, new Intent().putExtra("code", "BWX009"));
        click(form, R.id.saveBtn);
        dialogClick("确定");
        waitFor("the stored order", () -> StubServer.state().getAsJsonArray("orders").size() == orders + 1);
        JsonObject order = StubServer.state().getAsJsonArray("orders").get(orders).getAsJsonObject();
        // The reply dialog must show the order number the server generated for the new record.
        waitFor("the reply", () -> shown().contains(order.get("orderNo").getAsString()));
        assertEquals("PS240099", order.get("deliveryOrderNo").getAsString());
        assertEquals("BWX009", order.get("incubatorNo").getAsString());
        assertEquals(1, order.get("orderType").getAsInt());
        assertEquals("李敏", order.get("consignee").getAsString());
        assertEquals("顺捷冷运", order.get("deliveryCompany").getAsString());
        assertEquals(preview.getIntent().getStringExtra("st"), order.get("beginTime").getAsString());
    }

    /** The texts on the report's first page: PDF string literals holding UCS-2, the encoding of the report's CJK font. */
    static String firstPage(File pdf) throws IOException {
        // Decoding as ISO-8859-1 maps each byte to one char, so the raw bytes can be recovered
        // later.
        String content = new String(new PdfReader(pdf.getPath()).getPageContent(1), StandardCharsets.ISO_8859_1);
        // Matches each string literal shown with Tj: group 1 takes escape pairs or any other char,
        // lazily up to ")Tj", and DOTALL lets literals span lines.
        Matcher literal = Pattern.compile("\\(((?:\\\\.|[^\\\\])*?)\\)Tj", Pattern.DOTALL).matcher(content);
        StringBuilder out = new StringBuilder();
        while (literal.find()) {
            StringBuilder bytes = new StringBuilder();
            for (int i = 0; i < literal.group(1).length(); i++) {
                char c = literal.group(1).charAt(i);
                // An escape drops the backslash: n, r, t, b and f become control chars, and any
                // other char such as "(" or a backslash is kept as it is.
                if (c == '\\') {
                    c = literal.group(1).charAt(++i);
                    if ("nrtbf".indexOf(c) >= 0) c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
                }
                bytes.append(c);
            }
            // The literal's chars turn back into bytes and are read two at a time as UTF-16BE,
            // e.g. bytes 0x00 0x41 give "A"; each literal ends with a newline.
            out.append(new String(bytes.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_16BE)).append('\n');
        }
        return out.toString();
    }

    /** The texts of the newest dialog. */
    static String shown() {
        StringBuilder out = new StringBuilder();
        // Walks the decor view of the most recently shown dialog.
        texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        // Depth first: a TextView's text comes before its children, and the loop only runs for
        // ViewGroups.
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
