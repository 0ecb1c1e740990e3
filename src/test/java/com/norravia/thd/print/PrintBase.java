package com.norravia.thd.print;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ReflectUtils;
import com.norravia.thd.AppBase;
import com.norravia.thd.R;
import com.norravia.thd.activity.DeviceStatusListActivity;
import com.norravia.thd.activity.LoginActivity;
import com.norravia.thd.activity.MainActivity;
import com.norravia.thd.activity.PrintPreviewActivity;
import com.norravia.thd.activity.RecorderDescActivity;
import com.norravia.thd.activity.SJSearchActivity;
import com.norravia.thd.device.ReceiptPrinter;
import com.norravia.thd.fragment.PrintFragment;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Ways into the print screens shared by the print tests. */
public abstract class PrintBase extends AppBase {
    static final String DEV = "10110001";

    /** The print tab's view (the other tabs use the same ids). */
    static View printTab(MainActivity main) {
        click(main, R.id.tabPrint);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PrintFragment) return f.getView();
        }
        throw new AssertionError("no print tab");
    }

    /** A search on the print tab from yesterday 00:00 to now, up to the preview showing what the server found. */
    PrintPreviewActivity search(MainActivity main, String dev) {
        View tab = printTab(main);
        ((TextView) tab.findViewById(R.id.devNumEdit)).setText(dev);
        tab.findViewById(R.id.startTimeSM).performClick();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        List<NumberPicker> wheels = wheels();
        int[] values = {day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), 0, 0};
        for (int i = 0; i < values.length; i++) wheels.get(i).setValue(values[i]);
        dialogClick("确定");
        dialogClick("确定");
        tab.findViewById(R.id.searchBtn).performClick();
        PrintPreviewActivity preview = next(PrintPreviewActivity.class);
        waitFor("the records", () -> text(preview, R.id.devNumberTv).length() > 0 || preview.isFinishing());
        return preview;
    }

    /** A device's detail reached as a user does: the home tile "监控设备", the list searched by number, its row. */
    RecorderDescActivity detail(MainActivity main, String dev) {
        RecyclerView menu = main.findViewById(R.id.menuList);
        int i = 0;
        while (withText(row(menu, i), "监控设备") == null) i++;
        row(menu, i).performClick();
        DeviceStatusListActivity devices = next(DeviceStatusListActivity.class);
        RecyclerView list = devices.findViewById(R.id.list);
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 10);
        TextView search = devices.findViewById(R.id.devSearch);
        search.setText(dev);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the device's row", () -> list.getAdapter().getItemCount() == 1);
        row(list, 0).performClick();
        return next(RecorderDescActivity.class);
    }

    /** The recipient's search hub, opened from the login screen without logging in. */
    SJSearchActivity hub() {
        LoginActivity login = launch(LoginActivity.class, null);
        CheckBox agree = login.findViewById(R.id.agreeCheckBox);
        if (!agree.isChecked()) agree.performClick();
        click(login, R.id.sjbBtn);
        return next(SJSearchActivity.class);
    }

    /** Taps a suggestion in the box's drop-down. */
    static void pick(AutoCompleteTextView box, int position) {
        box.showDropDown();
        ListView list = ((ListPopupWindow) ReflectUtils.reflect(box).field("mPopup").get()).getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the title bar's right-hand action. */
    static void barAction(Activity activity) {
        ((CommonTitleBar) activity.findViewById(R.id.bar)).getRightTextView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The number wheels of the time picker on top: year, month, day, hour, minute. */
    static List<NumberPicker> wheels() {
        List<NumberPicker> out = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<NumberPicker> out) {
        if (v instanceof NumberPicker) out.add((NumberPicker) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Pairs the printer, connects to it from the screen's status line, prints and returns what came out. */
    static List<String> print(Activity screen, int printButton) {
        ReceiptPrinter printer = ReceiptPrinter.pair();
        click(screen, R.id.printStatusTv);
        waitFor("the printer link", () -> text(screen, R.id.printStatusTv).getText().toString().equals("已连接打印机：anquan365"));
        click(screen, printButton);
        dialogClick("确定");
        waitFor("the receipt", () -> printer.lines().contains("打印完成"));
        return printer.lines();
    }
}
