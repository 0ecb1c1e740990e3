package com.norravia.thd.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.norravia.thd.AppBase;
import com.norravia.thd.R;
import com.norravia.thd.activity.MainActivity;
import com.norravia.thd.activity.QrCodeScanActivity;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Test;

import java.time.Duration;

public class OrderTest extends AppBase {

    /** Logs in and opens the orders tab. */
    MainActivity ordersTab() {
        MainActivity main = login(USER, PASSWORD);
        click(main, R.id.tabOrder);
        waitFor("the first page", () -> rows(main) == 10);
        return main;
    }

    static int rows(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.list)).getAdapter().getItemCount();
    }

    /** The text of a view in the list's row at that position. */
    static String row(Activity a, int position, int id) {
        RecyclerView rv = a.findViewById(R.id.list);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 20000);
        return text(rv.findViewHolderForAdapterPosition(position).itemView, id);
    }

    static String text(android.view.View v, int id) {
        return ((android.widget.TextView) v.findViewById(id)).getText().toString();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void o1_listsTenAtATimeAndSearches() {
        MainActivity main = ordersTab();
        assertEquals("订单号：LL240010", row(main, 0, R.id.name));
        SmartRefreshLayout refresh = main.findViewById(R.id.refreshLayout);
        refresh.autoLoadMore();
        idleFor(2000);
        waitFor("the last page", () -> rows(main) == 12);
        assertEquals("订单号：LL240001", row(main, 11, R.id.name));

        EditText search = main.findViewById(R.id.orderSearchEdit);
        search.setText(" LL24 ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the search", () -> rows(main) == 10);
        refresh.autoLoadMore();
        idleFor(2000);
        waitFor("the search's second page", () -> rows(main) == 12);

        click(main, R.id.orderSM);
        Intent scan = nextIntent();
        assertEquals(QrCodeScanActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("code", "LL240001"));
        waitFor("the scanned order", () -> rows(main) == 3);
        assertEquals("LL240001", search.getText().toString());
        assertEquals("干线", row(main, 0, R.id.statusTv));
    }
}
