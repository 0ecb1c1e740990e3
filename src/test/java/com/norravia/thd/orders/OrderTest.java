/*
 * Exercises the staff order list, the add-order form, order details, reports, ending orders and
 * receipt photo uploads against the stub server. Staff paths start from ordersTab(), which logs in
 * and waits for a first page of ten rows; recipient paths start from hub() and search() with the
 * order kind. The helpers wait on adapter counts instead of fixed sleeps, so an expected count
 * that never appears ends in a timeout instead of a failed assertion. Assertions read both widgets
 * and StubServer.state() records by index, so they rely on the seeded counts, such as the 13
 * stored orders before any add.
 */
package com.norravia.thd.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.gson.JsonObject;
import com.norravia.thd.R;
import com.norravia.thd.activity.AddOrderActivity;
import com.norravia.thd.activity.MainActivity;
import com.norravia.thd.activity.OrderDescActivity;
import com.norravia.thd.activity.OrderReplyUploadActivity;
import com.norravia.thd.activity.PDFLoadActivity;
import com.norravia.thd.activity.QrCodeScanActivity;
import com.norravia.thd.activity.SJSearchActivity;
import com.norravia.thd.stub.StubServer;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;

import org.junit.Test;

import java.io.File;
import java.util.Base64;

public class OrderTest extends OrderBase {

    /** Logs in and opens the orders tab. */
    MainActivity ordersTab() {
        MainActivity main = login(USER, PASSWORD);
        click(main, R.id.tabOrder);
        // The first page holds exactly ten rows; any other count keeps waiting.
        waitFor("the first page", () -> rows(main) == 10);
        return main;
    }

    static int rows(Activity a) {
        // Counts the adapter's rows, not the laid-out children, so rows that are off screen count
        // too.
        return ((RecyclerView) a.findViewById(R.id.list)).getAdapter().getItemCount();
    }

    /** The list's row at that position, laid out. */
    static View row(Activity a, int position) {
        RecyclerView rv = a.findViewById(R.id.list);
        // Robolectric does not lay views out by itself, so the list is measured and laid out into
        // a 1080 by 20000 box to bind view holders; findViewHolderForAdapterPosition returns null
        // for an unbound position, and that would throw here.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 20000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    void searchOrders(MainActivity main, String no, int rows) {
        EditText search = main.findViewById(R.id.orderSearchEdit);
        search.setText(no);
        // Fires the keyboard's search action, as pressing search on the soft keyboard would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The expected row count is also the wait condition, so searches that should find nothing
        // pass 0.
        waitFor("the search", () -> rows(main) == rows);
    }

    static ExpandableListAdapter stages(Activity a, int count) {
        ExpandableListView list = a.findViewById(R.id.expandListView);
        waitFor("the stages", () -> list.getExpandableListAdapter().getGroupCount() == count);
        return list.getExpandableListAdapter();
    }

    /** The staff's detail of LL240001, opened from its row. */
    OrderDescActivity staffDetail() {
        MainActivity main = ordersTab();
        // Searching LL240001 is expected to give three rows, and the first one opens the detail.
        searchOrders(main, "LL240001", 3);
        row(main, 0).performClick();
        return next(OrderDescActivity.class);
    }

    @Test
    public void o1_listsTenAtATimeAndSearches() {
        MainActivity main = ordersTab();
        // The newest number comes first: LL240010 heads the first page, and with 12 rows in all
        // the second page adds 2, ending with LL240001 at index 11.
        assertEquals("订单号：LL240010", str(row(main, 0), R.id.name));
        SmartRefreshLayout refresh = main.findViewById(R.id.refreshLayout);
        refresh.autoLoadMore();
        // Advances the main looper's clock by two seconds so delayed load-more work runs before
        // waiting for the 12 rows.
        idleFor(2000);
        waitFor("the last page", () -> rows(main) == 12);
        assertEquals("订单号：LL240001", str(row(main, 11), R.id.name));

        // after the end of one list, a new search pages again
        searchOrders(main, " LL24 ", 10);
        refresh.autoLoadMore();
        idleFor(2000);
        waitFor("the search's second page", () -> rows(main) == 12);
        searchOrders(main, "NA24", 0);

        click(main, R.id.orderSM);
        // The scan button starts QrCodeScanActivity; the test answers it with a result carrying
        // "code", standing in for the scanner.
        Intent scan = nextIntent();
        assertEquals(QrCodeScanActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("code", "LL240001"));
        // The scanned code fills the search field and filters the list to LL240001's three rows.
        waitFor("the scanned order", () -> rows(main) == 3);
        assertEquals("LL240001", text(main, R.id.orderSearchEdit).getText().toString());
        assertEquals("干线", str(row(main, 0), R.id.statusTv));
    }

    /** Opens the add form from the list and waits for the companies. */
    AddOrderActivity addForm(MainActivity main, Intent[] started) {
        click(main, R.id.addBtn);
        // The started intent is handed back through the array so the caller can later deliver the
        // form's result to the list with the same intent.
        started[0] = nextIntent();
        AddOrderActivity add = launch(AddOrderActivity.class, started[0]);
        // The company list loads asynchronously; its adapter being set marks the form as ready.
        waitFor("the companies", () -> ((AutoCompleteTextView) add.findViewById(R.id.forwardingUnitEdit)).getAdapter() != null);
        return add;
    }

    void submit(AddOrderActivity add, int button) {
        click(add, button);
        dialogClick("确定");
    }

    @Test
    public void o2_addsOrdersThroughSubmitAndNextAndSubmitAndClose() {
        MainActivity main = ordersTab();
        Intent[] started = new Intent[1];
        AddOrderActivity add = addForm(main, started);
        click(add, R.id.clRB);
        text(add, R.id.orderNoEdit).setText("LL250001");
        click(add, R.id.devNumSM);
        // The scanned code is not the device number itself; the form looks it up, and the test
        // waits for 10110003 to appear.
        shadowOf(add).receiveResult(nextIntent(), Activity.RESULT_OK, new Intent().putExtra("code", "861100000000003"));
        waitFor("the scanned device", () -> "10110003".equals(text(add, R.id.devNumEdit).getText().toString()));
        // Picking the company at index 1 fills the contact person, the mobile and the company code
        // asynchronously.
        pick(add.findViewById(R.id.forwardingUnitEdit), 1);
        waitFor("the sender's persons", () -> "陈晨".equals(text(add, R.id.personEdit).getText().toString()));
        assertEquals("13700000003", text(add, R.id.personMobileEdit).getText().toString());
        assertEquals("91110105MA01BC002", text(add, R.id.forwardingUnitCodeEdit).getText().toString());
        pick(add.findViewById(R.id.receiveCompanyEdit), 1);
        waitFor("the consignee", () -> "赵刚".equals(text(add, R.id.consigneeEdit).getText().toString()));
        pick(add.findViewById(R.id.deliveryCompanyEdit), 0);
        click(add, R.id.beginTimeSM);
        // Begin time keeps the current year and end time moves one year ahead, so the end comes
        // after the begin.
        pickTime(0);
        click(add, R.id.endTimeSM);
        pickTime(1);

        // Save-and-next stores the order and clears the form; the wait needs both 14 stored orders
        // (13 seeded plus this one) and an empty order number.
        submit(add, R.id.btnSaveAndNext);
        waitFor("the first order and the form cleared", () -> StubServer.state().getAsJsonArray("orders").size() == 14
                && text(add, R.id.orderNoEdit).getText().toString().isEmpty());
        // The device field is cleared as well, so the second order sets its device by hand.
        assertEquals("", text(add, R.id.devNumEdit).getText().toString());
        text(add, R.id.orderNoEdit).setText("LL250002");
        text(add, R.id.devNumEdit).setText("10110004");
        submit(add, R.id.saveBtn);
        waitFor("the form to close", add::isFinishing);
        // Robolectric does not pass a finished activity's result to its caller, so the form's
        // result code and intent are delivered to the list through the captured start intent,
        // which is what refreshes the list.
        shadowOf(main).receiveResult(started[0], shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // After the refresh the list shows ten rows again, newest first: LL250002, then LL250001.
        waitFor("the new orders in the list", () -> rows(main) == 10 && str(row(main, 0), R.id.name).equals("订单号：LL250002"));
        assertEquals("订单号：LL250001", str(row(main, 1), R.id.name));
        // Index 13 is the first order added here, right after the 13 seeded ones.
        JsonObject o = record("orders", 13);
        assertEquals("LL250001", o.get("orderNo").getAsString());
        assertEquals(1, o.get("orderType").getAsInt());
        assertEquals("10110003", o.get("devNum").getAsString());
        assertEquals("北辰医药配送中心", o.get("forwardingUnit").getAsString());
        assertEquals("赵刚", o.get("consignee").getAsString());
        assertEquals("顺捷冷运", o.get("deliveryCompany").getAsString());
        // The times were picked only once, yet both stored orders carry the same end time, so
        // save-and-next keeps the time fields.
        assertEquals(o.get("endTime"), record("orders", 14).get("endTime"));
    }

    @Test
    public void o2_refusesMissingFieldsAndUnknownDevices() {
        MainActivity main = ordersTab();
        AddOrderActivity add = addForm(main, new Intent[1]);
        text(add, R.id.orderNoEdit).setText("LL250003");
        // With no device number the form refuses locally before anything reaches the server.
        submit(add, R.id.saveBtn);
        assertEquals("设备编号不能为空！", toast());

        click(add, R.id.devNumSM);
        shadowOf(add).receiveResult(nextIntent(), Activity.RESULT_OK, new Intent().putExtra("code", "862200000000001"));
        // A scanned code that resolves to another group's device is refused while scanning.
        waitFor("the refusal of another group's device", () -> "未找到该设备".equals(toast()));
        // Typing that device's number directly gets past the form, but the server refuses it, the
        // stored orders stay at 13 and the form stays open.
        text(add, R.id.devNumEdit).setText("20220001");
        click(add, R.id.beginTimeSM);
        pickTime(0);
        click(add, R.id.endTimeSM);
        pickTime(1);
        submit(add, R.id.saveBtn);
        waitFor("the server's refusal", () -> "设备不存在".equals(toast()));
        assertEquals(13, StubServer.state().getAsJsonArray("orders").size());
        assertFalse(add.isFinishing());
    }

    @Test
    public void o3_staffDetailShowsStagesWithReadings() {
        // the third stage's second device stopped reporting two days ago
        record("orders", 2).addProperty("devNum2", "10110004");
        OrderDescActivity desc = staffDetail();
        ExpandableListAdapter stages = stages(desc, 3);
        // Group and child views are built straight from the adapter, so no group has to be
        // expanded.
        View first = stages.getGroupView(0, false, null, desc.findViewById(R.id.expandListView));
        assertEquals("订单号：LL240001", str(first, R.id.name));
        assertEquals("配送", str(first, R.id.statusTv));
        assertEquals("设备号：10110007,10110008", str(first, R.id.devNumberTv));
        assertEquals("冷藏", str(stages.getGroupView(1, false, null, null), R.id.statusTv));
        assertTrue(stages.getChildrenCount(0) >= 36);
        String reading = str(stages.getChildView(0, 0, false, null, null), R.id.descTv);
        // Each reading row is two temperatures with one decimal, each followed by ℃ and a space.
        assertTrue(reading, reading.matches("-?\\d+\\.\\d℃ -?\\d+\\.\\d℃ "));
        String gap = str(stages.getChildView(2, 0, false, null, null), R.id.descTv);
        // In the third stage the second device has no value, so it shows as --℃.
        assertTrue(gap, gap.matches("-?\\d+\\.\\d℃ --℃ "));
        // The staff's detail has no end button at all.
        assertEquals(View.GONE, desc.findViewById(R.id.endOrderBtn).getVisibility());
    }

    @Test
    public void o3_recipientDetailByNumber() {
        SJSearchActivity sj = hub();
        OrderDescActivity desc = search(sj, R.id.ddRB, "LL240001", OrderDescActivity.class);
        stages(desc, 3);
        // LL240001 is already ended, while LL240002 has one stage and an active end button.
        assertEquals("订单已结束", text(desc, R.id.endOrderBtn).getText().toString());
        desc = search(sj, R.id.ddRB, "LL240002", OrderDescActivity.class);
        stages(desc, 1);
        assertEquals(View.VISIBLE, desc.findViewById(R.id.endOrderBtn).getVisibility());
        assertEquals("结束订单", text(desc, R.id.endOrderBtn).getText().toString());

        OrderDescActivity unknown = search(sj, R.id.ddRB, "LL999999", OrderDescActivity.class);
        waitFor("the refusal", () -> "订单不存在".equals(toast()));
        // The screen closes after a delay, so the clock is advanced 600 ms before checking that it
        // is finishing.
        idleFor(600);
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void o5_reportDownloadsAndOpens() throws Exception {
        OrderDescActivity desc = staffDetail();
        stages(desc, 3);
        ((CommonTitleBar) desc.findViewById(R.id.bar)).getRightTextView().performClick();
        dialogClick("生成报告");
        PDFLoadActivity pdf = next(PDFLoadActivity.class);
        File file = new File(pdf.getIntent().getStringExtra("pdf"));
        // Reading the bytes as ISO-8859-1 maps each byte to one char, so the file's header can be
        // compared with the PDF signature.
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("%PDF"));
        // A page count of one or more shows the viewer actually parsed the file.
        assertTrue(((PDFView) pdf.findViewById(R.id.pdfView)).getPageCount() >= 1);
    }

    @Test
    public void o6_recipientEndsOrder() {
        OrderDescActivity desc = search(hub(), R.id.ddRB, "LL240002", OrderDescActivity.class);
        stages(desc, 1);
        click(desc, R.id.endOrderBtn);
        dialogClick("确定");
        // Ending one year back puts the end before the start; it is refused and the stored status
        // stays 1.
        pickTime(-1);
        waitFor("the refusal of an end before the start", () -> "结束时间不能早于起运时间".equals(toast()));
        assertEquals(1, record("orders", 3).get("status").getAsInt());

        click(desc, R.id.endOrderBtn);
        dialogClick("确定");
        pickTime(0);
        // The current year is accepted: the status becomes 3 and an end time is stored.
        waitFor("the end", () -> "结束订单成功！".equals(toast()));
        assertEquals(3, record("orders", 3).get("status").getAsInt());
        assertFalse(record("orders", 3).get("endTime").getAsString().isEmpty());
        // The button text updates after a delay, hence the extra 600 ms.
        idleFor(600);
        assertEquals("订单已结束", text(desc, R.id.endOrderBtn).getText().toString());
    }

    @Test
    public void o7_uploadsReceiptPhotos() throws Exception {
        OrderDescActivity desc = search(hub(), R.id.ddRB, "LL240002", OrderDescActivity.class);
        stages(desc, 1);
        click(desc, R.id.replyBtn);
        OrderReplyUploadActivity reply = next(OrderReplyUploadActivity.class);
        assertEquals("LL240002", text(reply, R.id.orderNoTv).getText().toString());
        click(reply, R.id.getImage);
        pickPhotos(reply, 2);
        assertEquals(View.VISIBLE, reply.findViewById(R.id.okBtn).getVisibility());
        click(reply, R.id.okBtn);
        dialogClick("确定");
        waitFor("the upload", reply::isFinishing);
        assertEquals("上传成功", toast());
        // One receipt is seeded, so this upload is index 1 in the receipts and likewise in the
        // uploads.
        assertEquals(2, records("orderReceipts").size());
        JsonObject receipt = record("orderReceipts", 1), upload = record("uploads", 1);
        assertEquals("LL240002", receipt.get("orderNo").getAsString());
        assertEquals(upload.get("path"), receipt.get("receiptPath"));
        // The upload's data field holds Base64 of the sent image; the test decodes it and checks
        // its second byte.
        byte[] image = Base64.getDecoder().decode(upload.get("data").getAsString());
        assertEquals(0xD8, image[1] & 0xFF);
    }
}
