package com.norravia.thd.print;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norravia.thd.AppBase;
import com.norravia.thd.R;
import com.norravia.thd.activity.MainActivity;
import com.norravia.thd.activity.PrintPreviewActivity;
import com.norravia.thd.device.ReceiptPrinter;
import com.norravia.thd.fragment.PrintFragment;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;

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
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        pickTime(day.getTime());
        dialogClick("确定");
        tab.findViewById(R.id.searchBtn).performClick();
        PrintPreviewActivity preview = next(PrintPreviewActivity.class);
        waitFor("the records", () -> text(preview, R.id.devNumberTv).length() > 0 || preview.isFinishing());
        return preview;
    }

    /** Taps the title bar's right-hand action. */
    static void barAction(Activity activity) {
        ((CommonTitleBar) activity.findViewById(R.id.bar)).getRightTextView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
