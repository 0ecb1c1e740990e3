/*
 * Drives the recipient's delivery-order screens under Robolectric: each test reaches the search
 * hub, searches a waybill number and checks the opened screen against the stub server's seeded
 * data. open() is the shared way in and returns for found and unknown numbers alike. Ending an
 * order and uploading a receipt are checked twice, on screen and in the records the stub server
 * stored, so the record indexes asserted here assume the rows the stub server starts with.
 */
package com.norravia.thd.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.norravia.thd.R;
import com.norravia.thd.activity.MedicineExpressOrderActivity;
import com.norravia.thd.activity.MedicineReceiptUploadActivity;
import com.norravia.thd.activity.SJSearchActivity;

import org.junit.Test;

public class DeliveryTest extends OrderBase {

    /**
     * Selects the waybill kind, then waits until either the name field ends with the number
     * (found) or the screen is finishing (unknown number), so an unknown number returns here
     * instead of waiting until waitFor gives up.
     */
    MedicineExpressOrderActivity open(SJSearchActivity sj, String no) {
        MedicineExpressOrderActivity a = search(sj, R.id.ydRB, no, MedicineExpressOrderActivity.class);
        waitFor("the delivery order", () -> text(a, R.id.name).getText().toString().endsWith(no) || a.isFinishing());
        return a;
    }

    @Test
    public void o8_opensByNumber() {
        SJSearchActivity sj = hub();
        MedicineExpressOrderActivity a = open(sj, "PS240002");
        assertEquals("发货", text(a, R.id.statusTv).getText().toString());
        assertEquals("设备号：10110003", text(a, R.id.devNumberTv).getText().toString());
        assertEquals("客户电话：13600000001", text(a, R.id.telTv).getText().toString());
        // Only a lower bound on the list's rows, so extra rows from the stub do not fail the test.
        assertTrue(((RecyclerView) a.findViewById(R.id.list)).getAdapter().getItemCount() >= 36);
        assertEquals("结束订单", text(a, R.id.endOrderBtn).getText().toString());

        // The same open() serves the refusal: it returns once the screen finishes, and only then
        // are the toast and the finishing state checked.
        MedicineExpressOrderActivity unknown = open(sj, "PS999999");
        assertEquals("配送单不存在", toast());
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void o9_endsDeliveryOrder() {
        SJSearchActivity sj = hub();
        MedicineExpressOrderActivity a = open(sj, "PS240002");
        click(a, R.id.endOrderBtn);
        dialogClick("确定");
        waitFor("the end", a::isFinishing);
        assertEquals("成功", toast());
        // The stored delivery order at index 1 is expected to hold status 4 once ending has gone
        // through.
        assertEquals(4, record("deliveryOrders", 1).get("status").getAsInt());
        // Reopening the same number shows the end came back from the server: the status text
        // changes and the button reads as already ended.
        MedicineExpressOrderActivity again = open(sj, "PS240002");
        assertEquals("收货", text(again, R.id.statusTv).getText().toString());
        assertEquals("订单已结束", text(again, R.id.endOrderBtn).getText().toString());
    }

    @Test
    public void o10_storesReceiptForm() throws Exception {
        MedicineExpressOrderActivity order = open(hub(), "PS240003");
        click(order, R.id.replyBtn);
        MedicineReceiptUploadActivity a = next(MedicineReceiptUploadActivity.class);
        assertEquals("PS240003", text(a, R.id.ddh).getText().toString());
        // Checks run in order: with no photo the form refuses first, and only once a photo is
        // picked does it ask for the signer.
        click(a, R.id.okBtn);
        assertEquals("请选择上传图片", toast());
        click(a, R.id.getImageBtn);
        pickPhotos(a, 1);
        click(a, R.id.okBtn);
        assertEquals("请填写签收人", toast());
        text(a, R.id.nameEdit).setText("李敏");
        text(a, R.id.phoneEdit).setText("13600000001");
        text(a, R.id.optEdit).setText("王强");
        click(a, R.id.pickTimeBtn);
        // Moving the year one ahead gives a future time, which is refused and leaves the time
        // field empty.
        pickTime(1);
        assertEquals("不能选择未来时间", toast());
        assertEquals("", text(a, R.id.timeEdit).getText().toString());
        click(a, R.id.pickTimeBtn);
        // One year back is in the past and is accepted.
        pickTime(-1);
        // Choosing this button is what leads to selfReceive being stored as 1.
        click(a, R.id.noRB);
        click(a, R.id.okBtn);
        waitFor("the receipt", a::isFinishing);
        assertEquals("回单上传成功", toast());
        JsonObject r = record("deliveryReceipts", 0);
        assertEquals(3, r.get("orderId").getAsInt());
        assertEquals("李敏", r.get("receiveName").getAsString());
        // The stored receive time must be exactly the string the time field shows.
        assertEquals(text(a, R.id.timeEdit).getText().toString(), r.get("receiveTime").getAsString());
        assertEquals(1, r.get("selfReceive").getAsInt());
        // The receipt's path must equal the path of the first stored upload, which ties the picked
        // photo to this form.
        assertEquals(record("uploads", 0).get("path"), r.get("receiptPath"));
    }
}
