/*
 * Robolectric tests of the print settings screen reached from the print tab's top menu. Values and
 * product lines saved there come back when the screen is reopened, and bad product input is
 * refused inside its dialog. Saved settings change the lines the printer receives from a preview,
 * and changing the interval while a preview is open makes that preview close. Helpers here open
 * the screen, pick a row's choice, add a product and save. Saving also drives the finished screen
 * through pause, stop and destroy, so its teardown work has run before anything reads the
 * settings.
 */
package com.norravia.thd.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norravia.thd.R;
import com.norravia.thd.activity.MainActivity;
import com.norravia.thd.activity.PrintConfigActivity;
import com.norravia.thd.activity.PrintPreviewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class PrintSettingsTest extends PrintBase {

    /**
     * Opens the settings from the print tab's top menu and returns the activity that this started.
     */
    PrintConfigActivity settings(MainActivity main) {
        printTab(main).findViewById(R.id.topMenu).performClick();
        return next(PrintConfigActivity.class);
    }

    /** Taps a settings row and picks one of its choices. */
    static void choose(PrintConfigActivity screen, int valueId, String choice) {
        ((View) screen.findViewById(valueId).getParent()).performClick();
        dialogClick(choice);
    }

    /** Adds a product line through the product dialog; returns the dialog. */
    static Dialog product(PrintConfigActivity screen, String name, String batch, String count) {
        click(screen, R.id.addBtn);
        // The latest dialog is the product dialog that addBtn has just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.nameEdit)).setText(name);
        ((TextView) dialog.findViewById(R.id.phEdit)).setText(batch);
        ((TextView) dialog.findViewById(R.id.countEdit)).setText(count);
        dialog.findViewById(R.id.saveBtn).performClick();
        // The dialog is returned so callers can check it is still showing or retry with new input
        // after a refusal.
        return dialog;
    }

    /** Saves and closes the settings as Android would after the screen finishes. */
    void save(PrintConfigActivity screen) {
        click(screen, R.id.saveBtn);
        // Robolectric only marks a finished activity as finishing, so the controller walks it
        // through the rest of its lifecycle by hand.
        assertTrue(screen.isFinishing());
        controller(screen).pause().stop().destroy();
    }

    @Test
    public void settingsAndProductsComeBack() {
        MainActivity main = login(USER, PASSWORD);
        PrintConfigActivity screen = settings(main);
        AutoCompleteTextView receive = screen.findViewById(R.id.receiveCompanyEdit);
        // The receiving-company list holds two entries once loaded, and the second one is picked.
        waitFor("the companies", () -> receive.getAdapter() != null);
        assertEquals(2, receive.getAdapter().getCount());
        pick(receive, 1);
        // The title is entered with spaces around it, and the reopened screen shows it trimmed.
        text(screen, R.id.printTitleEdit).setText(" 疫苗配送单 ");
        choose(screen, R.id.printRHTv, "是");
        choose(screen, R.id.printJGTv, "30分钟");
        choose(screen, R.id.printDataSortTv, "倒序");
        product(screen, "流感疫苗", "B2405A", "20");
        LinearLayout products = screen.findViewById(R.id.productList);
        assertEquals(1, products.getChildCount());
        save(screen);

        PrintConfigActivity again = settings(main);
        assertEquals("疫苗配送单", text(again, R.id.printTitleEdit).getText().toString());
        // The company picked from the suggestions is the one kept.
        assertEquals("区疾病预防控制中心", text(again, R.id.receiveCompanyEdit).getText().toString());
        assertEquals("是", text(again, R.id.printRHTv).getText().toString());
        assertEquals("30分钟", text(again, R.id.printJGTv).getText().toString());
        assertEquals("倒序", text(again, R.id.printDataSortTv).getText().toString());
        View row = ((LinearLayout) again.findViewById(R.id.productList)).getChildAt(0);
        assertEquals("流感疫苗", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("B2405A", ((TextView) row.findViewById(R.id.phTv)).getText().toString());
        assertEquals("20", ((TextView) row.findViewById(R.id.countTv)).getText().toString());
    }

    @Test
    public void productWithoutNameOrCountIsRefused() {
        PrintConfigActivity screen = settings(login(USER, PASSWORD));
        // An empty name is refused even when batch and count are filled.
        Dialog dialog = product(screen, "", "B1", "5");
        assertEquals("产品名称不能为空", toast());
        ((TextView) dialog.findViewById(R.id.nameEdit)).setText("血液制品");
        ((TextView) dialog.findViewById(R.id.countEdit)).setText("");
        dialog.findViewById(R.id.saveBtn).performClick();
        assertEquals("产品数量不能为空", toast());
        ((TextView) dialog.findViewById(R.id.countEdit)).setText("99999999999");
        dialog.findViewById(R.id.saveBtn).performClick();
        assertEquals("产品数量错误！", toast());
        ((TextView) dialog.findViewById(R.id.countEdit)).setText("0");
        dialog.findViewById(R.id.saveBtn).performClick();
        assertEquals("产品数量错误！", toast());
        assertTrue(dialog.isShowing());
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.productList)).getChildCount());
    }

    @Test
    public void settingsShapeTheReceipt() {
        MainActivity main = login(USER, PASSWORD);
        PrintConfigActivity screen = settings(main);
        text(screen, R.id.printTitleEdit).setText("疫苗配送单");
        text(screen, R.id.postNumberEdit).setText("PS240001");
        choose(screen, R.id.printRHTv, "是");
        choose(screen, R.id.printJGTv, "30分钟");
        // Answering no for these two rows keeps the curve image and the max/min/average line out
        // of the receipt.
        choose(screen, R.id.printQXTTv, "否");
        choose(screen, R.id.printShowAvgTv, "否");
        product(screen, "流感疫苗", "B2405A", "20");
        save(screen);

        PrintPreviewActivity preview = search(main, DEV);
        List<String> lines = print(preview, R.id.okBtn);
        assertEquals("疫苗配送单", lines.get(0));
        assertTrue(lines.contains("送货单号：PS240001"));
        assertTrue(lines.contains("产品名称：流感疫苗"));
        assertTrue(lines.contains("产品批号：B2405A"));
        assertFalse(lines.contains("[image 360x200]"));
        assertFalse(lines.contains("最大值     最小值     平均值"));
        // The first two data rows sit right under the column header.
        int header = lines.indexOf("时间       温度℃     湿度%RH");
        String first = lines.get(header + 1), second = lines.get(header + 2);
        // Each row is HH:mm, six spaces, a temperature with one decimal (possibly negative),
        // spaces, then humidity with one decimal.
        assertTrue(first.matches("\\d\\d:\\d\\d {6}-?\\d+\\.\\d +\\d+\\.\\d"));
        // The gap between the two rows' times, in minutes, must equal the chosen interval. For
        // example 08:10 and 08:40 give 520 − 490 = 30.
        int minutes = Integer.parseInt(second.substring(0, 2)) * 60 + Integer.parseInt(second.substring(3, 5))
                - Integer.parseInt(first.substring(0, 2)) * 60 - Integer.parseInt(first.substring(3, 5));
        assertEquals(30, minutes);
    }

    @Test
    public void changedIntervalClosesThePreview() {
        MainActivity main = login(USER, PASSWORD);
        PrintPreviewActivity preview = search(main, DEV);
        // The preview's bar action offers a dialog whose print settings entry opens
        // PrintConfigActivity.
        barAction(preview);
        dialogClick("打印设置");
        PrintConfigActivity screen = next(PrintConfigActivity.class);
        // The preview is stopped while the settings screen is in front, as it would be on a
        // device.
        controller(preview).pause().stop();
        choose(screen, R.id.printJGTv, "10分钟");
        save(screen);
        // On returning, the preview shows a dialog; confirming it finishes the preview.
        controller(preview).restart().resume();
        dialogClick("确定");
        assertTrue(preview.isFinishing());
    }
}
