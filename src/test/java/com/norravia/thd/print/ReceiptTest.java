/*
 * Robolectric tests that follow two routes to the printer and check the lines it receives. A
 * vehicle goes from the home screen's vehicle list through its detail to the print-data screen,
 * and an order is found from the search hub. The vehicle test first edits the stub server's state
 * so that the vehicle's second device is 10110004. The order test waits for the stub server to
 * record the print count.
 */
package com.norravia.thd.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.norravia.thd.R;
import com.norravia.thd.activity.CarDescActivity;
import com.norravia.thd.activity.CarListActivity;
import com.norravia.thd.activity.MainActivity;
import com.norravia.thd.activity.OrderDescActivity;
import com.norravia.thd.activity.PrintDataActivity;
import com.norravia.thd.activity.SJSearchActivity;
import com.norravia.thd.stub.StubServer;

import org.junit.Test;

import java.util.List;

/** The vehicle's (V6) and the order's (O4) receipts on the printer. */
public class ReceiptTest extends PrintBase {

    @Test
    public void vehicleRecordsReachThePrinter() {
        // the vehicle's second probe stopped reporting two days ago
        StubServer.state().getAsJsonArray("cars").get(0).getAsJsonObject().getAsJsonArray("devNums").set(1, new JsonPrimitive("10110004"));
        MainActivity main = login(USER, PASSWORD);
        // The home counts load before the vehicle menu is used.
        waitFor("the home counts", () -> text(main, R.id.twoTv).length() > 0);
        click(main, R.id.twoMenu);
        CarListActivity cars = next(CarListActivity.class);
        RecyclerView list = cars.findViewById(R.id.list);
        waitFor("the vehicle", () -> withText(list, "冷藏车01") != null);
        // Clicks whichever laid-out row contains the vehicle's name.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), "冷藏车01") != null) list.getChildAt(i).performClick();
        }
        CarDescActivity car = next(CarDescActivity.class);
        click(car, R.id.printBtn);
        PrintDataActivity data = next(PrintDataActivity.class);
        assertEquals("车牌号：京A·C1234", text(data, R.id.numberTv).getText().toString());

        List<String> lines = print(data, R.id.okBtn);
        assertTrue(lines.contains("名称：冷藏车01"));
        int header = lines.indexOf("时间    t1    t2");
        String row = lines.get(header + 2);
        // each value under its probe's heading: t1 from column 8, t2 from column 14
        assertTrue(row, row.matches("\\d\\d:\\d\\d {3}-?\\d+\\.\\d +-- *"));
        // For example, in "08:10   -2.5  --" the t1 value starts at index 8, indexes 12 and 13 are
        // spaces, and the "--" for the silent probe starts at 14.
        assertNotEquals(' ', row.charAt(8));
        assertNotEquals(' ', row.charAt(14));
        assertEquals(' ', row.charAt(13));
        // The print-time line comes directly before the completion line.
        assertTrue(lines.get(lines.indexOf("打印完成") - 1).startsWith("打印时间:"));
    }

    @Test
    public void orderReceiptReachesThePrinterAndCountsThePrint() {
        SJSearchActivity hub = hub();
        click(hub, R.id.ddRB);
        text(hub, R.id.sjEdit).setText("LL240002");
        click(hub, R.id.searchBtn);
        OrderDescActivity order = next(OrderDescActivity.class);
        ExpandableListView stages = order.findViewById(R.id.expandListView);
        waitFor("the order", () -> stages.getExpandableListAdapter().getGroupCount() > 0);

        List<String> lines = print(order, R.id.printBtn);
        assertEquals("冷链订单数据单", lines.get(0));
        assertTrue(lines.contains("订单号:LL240002"));
        assertTrue(lines.contains("出库单号:PS240002"));
        assertTrue(lines.contains("保温箱号:BWX003"));
        assertTrue(lines.contains("设备号:10110003"));
        assertTrue(lines.contains("产品名称：胰岛素注射液"));
        // The order receipt prints two time/t1 column pairs side by side.
        assertTrue(lines.contains("时间    t1℃   时间    t1℃"));
        // The stub order's printTimes becomes 1 after this single print. If the order is missing
        // the check returns false, so the wait goes on.
        waitFor("the counted print", () -> {
            for (JsonElement o : StubServer.state().getAsJsonArray("orders")) {
                if (o.getAsJsonObject().get("orderNo").getAsString().equals("LL240002")) {
                    return o.getAsJsonObject().get("printTimes").getAsInt() == 1;
                }
            }
            return false;
        });
    }
}
