/*
 * Robolectric tests of the print-search flows. The logged-in print tab takes a device number by
 * typing with suggestions, by a scan or by a hand-over from a device detail, and then opens a
 * print preview. The search hub, used without logging in, searches by device, order or delivery
 * number and keeps the numbers it has saved. Each test drives real views through helpers inherited
 * from PrintBase. It checks the toasts, intents, extras and list contents the screens produce
 * against the stub data. The hub test depends on saved numbers surviving into a freshly opened
 * hub, so its steps must stay in this order.
 */
package com.norravia.thd.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norravia.thd.R;
import com.norravia.thd.activity.MainActivity;
import com.norravia.thd.activity.MedicineExpressOrderActivity;
import com.norravia.thd.activity.OrderDescActivity;
import com.norravia.thd.activity.PrintPreviewActivity;
import com.norravia.thd.activity.QrCodeScanActivity;
import com.norravia.thd.activity.RecorderDescActivity;
import com.norravia.thd.activity.SJDevPrintSearchActivity;
import com.norravia.thd.activity.SJSearchActivity;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

public class PrintSearchTest extends PrintBase {

    /**
     * Typing a partial number fills the box's suggestion adapter with slash-joined entries whose
     * first part is the device number. Picking the third entry (index 2) must leave only that
     * first part, 10110003, in the box.
     */
    @Test
    public void printTabOpensThePreviewOfTheChosenWindow() {
        MainActivity main = login(USER, PASSWORD);
        View tab = printTab(main);
        AutoCompleteTextView box = tab.findViewById(R.id.devNumEdit);
        box.setText("1011000");
        // The adapter is read only once it is non-null, so the count is taken after the
        // suggestions have arrived.
        waitFor("the suggestions", () -> box.getAdapter() != null);
        assertEquals(9, box.getAdapter().getCount());
        assertEquals("10110003/861100000000003/3号保温箱探头", box.getAdapter().getItem(2));
        pick(box, 2);
        assertEquals("10110003", box.getText().toString());

        PrintPreviewActivity preview = search(main, "10110003");
        // The expected start is midnight of the previous day in yyyy-MM-dd HH:mm:ss. Calendar.add
        // rolls the month and year back when the test runs on the first of a month.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        String start = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()) + " 00:00:00";
        assertEquals(start, text(tab, R.id.startTimeEdit));
        // The preview's "st" extra must carry the same start the tab shows, so the displayed
        // window and the requested one agree.
        assertEquals(start, preview.getIntent().getStringExtra("st"));
        assertEquals("3号保温箱探头", text(preview, R.id.devNameTv).getText().toString());
        // The stub answer for this device and window holds two records.
        assertEquals(2, ((RecyclerView) preview.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    /**
     * Covers three ways a number reaches the tab: a whitespace-only search is refused, a scan
     * result fills the box, and the device detail's print action hands its device over.
     */
    @Test
    public void printTabTakesAScanOrAHandOver() {
        MainActivity main = login(USER, PASSWORD);
        View tab = printTab(main);
        AutoCompleteTextView box = tab.findViewById(R.id.devNumEdit);
        // Two spaces get the same refusal as an empty box, so whitespace alone does not count as a
        // number.
        box.setText("  ");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("监控仪编号不能为空！", toast());
        tab.findViewById(R.id.devNumSM).performClick();
        Intent scan = nextIntent();
        assertEquals(QrCodeScanActivity.class.getName(), scan.getComponent().getClassName());
        // receiveResult delivers the scanner's reply as if QrCodeScanActivity had returned a
        // "code" extra. Idling the main looper lets posted UI work run before the box is read.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("code", "10110002"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10110002", box.getText().toString());

        // the device detail's "打印" hands its device over to this tab, which opens the preview for the chosen window
        click(main, R.id.tabHome);
        barAction(detail(main, DEV));
        Intent back = nextIntent();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The intent pointing back to MainActivity is fed to the running activity as a new intent,
        // so the hand-over lands on the existing print tab.
        newIntent(main, back);
        assertTrue(((RadioButton) main.findViewById(R.id.tabPrint)).isChecked());
        assertEquals(DEV, box.getText().toString());
        // The back arrow appears only after a hand-over.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.backIv).getVisibility());
        PrintPreviewActivity preview = search(main, DEV);
        assertEquals(text(tab, R.id.startTimeEdit), preview.getIntent().getStringExtra("st"));
        assertEquals("1号保温箱探头", text(preview, R.id.devNameTv).getText().toString());
        // Going back reopens the device detail with its devNum and form_print set to true, and the
        // arrow hides again.
        click(main, R.id.backIv);
        Intent again = nextIntent();
        assertEquals(RecorderDescActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(DEV, again.getStringExtra("devNum"));
        assertTrue(again.getBooleanExtra("form_print", false));
        assertEquals(View.GONE, tab.findViewById(R.id.backIv).getVisibility());
    }

    /**
     * The start-time field keeps its old value through every refused pick.
     */
    @Test
    public void pickersRefuseAWrongWindow() {
        View tab = printTab(login(USER, PASSWORD));
        String start = text(tab, R.id.startTimeEdit);
        // The start field already shows a default, yet confirming the end picker before a start
        // has been picked is still refused.
        tab.findViewById(R.id.endTimeSM).performClick();
        dialogClick("确定");
        assertEquals("请先选择开始时间", toast());
        int year = Calendar.getInstance().get(Calendar.YEAR);
        tab.findViewById(R.id.startTimeSM).performClick();
        // Setting the first wheel to next year's value makes the start lie in the future, which is
        // refused.
        wheels().get(0).setValue(year + 1);
        dialogClick("确定");
        assertEquals("不能选择未来时间", toast());
        // With the current year the start is accepted and the end picker follows. Setting its
        // fourth and fifth wheels to 0 puts the end before the start, which is refused.
        tab.findViewById(R.id.startTimeSM).performClick();
        wheels().get(0).setValue(year);
        dialogClick("确定");
        wheels().get(3).setValue(0);
        wheels().get(4).setValue(0);
        dialogClick("确定");
        assertEquals("结束时间不能小于开始时间", toast());
        assertEquals(start, text(tab, R.id.startTimeEdit));
    }

    /**
     * The hub's device search carries a number into SJDevPrintSearchActivity, where a scan
     * replaces it before the preview opens.
     */
    @Test
    public void recipientFindsADevicesRecordsWithoutLogin() {
        SJSearchActivity hub = hub();
        click(hub, R.id.sbRB);
        text(hub, R.id.sjEdit).setText("10110001");
        click(hub, R.id.searchBtn);
        SJDevPrintSearchActivity search = next(SJDevPrintSearchActivity.class);
        // The number typed on the hub arrives pre-filled in the device search screen.
        assertEquals("10110001", text(search, R.id.devNumEdit).getText().toString());
        click(search, R.id.devNumSM);
        // The scan result 20220001 overwrites the carried-over 10110001, so the preview is for the
        // scanned device.
        shadowOf(search).receiveResult(nextIntent(), Activity.RESULT_OK, new Intent().putExtra("code", "20220001"));
        click(search, R.id.searchBtn);
        PrintPreviewActivity preview = next(PrintPreviewActivity.class);
        // A preview opened from this route carries isDriver set to true.
        assertTrue(preview.getIntent().getBooleanExtra("isDriver", false));
        // The number field stays empty until the records are in, so the check waits for it to be
        // filled.
        waitFor("the records", () -> text(preview, R.id.devNumberTv).length() > 0);
        assertEquals("20220001", text(preview, R.id.devNumberTv).getText().toString());
        assertEquals("南岸1号箱探头", text(preview, R.id.devNameTv).getText().toString());
    }

    /**
     * Saving, duplicate refusal, order and delivery searches, and the saved tags in a new hub run
     * in one sequence that builds on itself.
     */
    @Test
    public void hubSearchesKeepsNumbersAndOpensTheMatchingScreen() {
        SJSearchActivity hub = hub();
        // Saving with an empty field is refused.
        click(hub, R.id.saveBtn);
        assertEquals("内容不能为空！", toast());
        click(hub, R.id.ddRB);
        text(hub, R.id.sjEdit).setText("LL240001");
        // The second save of the same number is refused as a duplicate, leaving a single saved
        // LL240001.
        click(hub, R.id.saveBtn);
        click(hub, R.id.saveBtn);
        assertEquals("设备或订单已存在！", toast());
        click(hub, R.id.searchBtn);
        OrderDescActivity order = next(OrderDescActivity.class);
        ExpandableListView stages = order.findViewById(R.id.expandListView);
        // The stub order has three stages, and the first group's header shows the order number.
        waitFor("the order", () -> stages.getExpandableListAdapter().getGroupCount() == 3);
        assertEquals("订单号：LL240001", text(stages.getExpandableListAdapter().getGroupView(0, false, null, stages), R.id.name));
        click(hub, R.id.ydRB);
        // The delivery number comes from a scan rather than typing, and is then saved and
        // searched.
        click(hub, R.id.sjSM);
        shadowOf(hub).receiveResult(nextIntent(), Activity.RESULT_OK, new Intent().putExtra("code", "PS240001"));
        click(hub, R.id.saveBtn);
        click(hub, R.id.searchBtn);
        MedicineExpressOrderActivity waybill = next(MedicineExpressOrderActivity.class);
        // The name view ends with the delivery number once the delivery order has loaded.
        waitFor("the delivery order", () -> text(waybill, R.id.name).getText().toString().endsWith("PS240001"));
        assertEquals("设备号：10110007", text(waybill, R.id.devNumberTv).getText().toString());

        // the numbers and the last type come back, newest first; a number opens its screen or goes away
        SJSearchActivity again = hub();
        // Advancing the main looper's clock by 300 ms lets delayed posts run before the restored
        // radio and tags are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(((RadioButton) again.findViewById(R.id.ydRB)).isChecked());
        LinearLayout tags = again.findViewById(R.id.tagList);
        // Two tags remain, with the newest (PS240001) first, because the duplicate LL240001 save
        // was refused.
        assertEquals(2, tags.getChildCount());
        assertEquals("PS240001", text(tags.getChildAt(0), R.id.numberTv));
        // Tapping the older tag switches the type back to the order radio and starts a search with
        // its number in the "no" extra.
        tags.getChildAt(1).findViewById(R.id.numberTv).performClick();
        assertTrue(((RadioButton) again.findViewById(R.id.ddRB)).isChecked());
        assertEquals("LL240001", nextIntent().getStringExtra("no"));
        // Closing a tag removes it at once, and a freshly opened hub shows one tag, so the removal
        // is saved too.
        tags.getChildAt(0).findViewById(R.id.closeBtn).performClick();
        assertEquals(1, tags.getChildCount());
        assertEquals(1, hub().<LinearLayout>findViewById(R.id.tagList).getChildCount());
    }

    /**
     * Reads a TextView's text under parent. It throws if the id is missing or names a view that is
     * not a TextView.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
