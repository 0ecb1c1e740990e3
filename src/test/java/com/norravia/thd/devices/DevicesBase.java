package com.norravia.thd.devices;

import static org.junit.Assert.fail;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norravia.thd.AppBase;
import com.norravia.thd.R;
import com.norravia.thd.activity.DeviceStatusListActivity;
import com.norravia.thd.activity.MainActivity;
import com.norravia.thd.activity.RecorderDescActivity;
import com.norravia.thd.stub.StubServer;

import org.robolectric.shadows.ShadowDialog;

/** Ways into the device screens shared by this package's tests. */
abstract class DevicesBase extends AppBase {

    /** Clicks the home menu tile with this title. */
    static void menu(MainActivity main, String title) {
        RecyclerView menu = main.findViewById(R.id.menuList);
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            View tile = row(menu, i);
            if (withText(tile, title) != null) {
                tile.performClick();
                return;
            }
        }
        fail("no tile " + title);
    }

    /** Opens a device's detail the way a user does: the monitored-device list, searched by its number. */
    RecorderDescActivity detail(MainActivity main, String devNum) {
        menu(main, "监控设备");
        DeviceStatusListActivity devices = next(DeviceStatusListActivity.class);
        RecyclerView list = rows(devices.findViewById(R.id.list), 10);
        TextView search = devices.findViewById(R.id.devSearch);
        search.setText(devNum);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        rows(list, 1);
        row(list, 0).performClick();
        return next(RecorderDescActivity.class);
    }

    /** The device of that number in the server's state. */
    static JsonObject device(String devNum) {
        for (JsonElement d : StubServer.state().getAsJsonArray("devices")) {
            if (devNum.equals(d.getAsJsonObject().get("devNum").getAsString())) return d.getAsJsonObject();
        }
        throw new AssertionError(devNum);
    }

    /** Waits until a list that loads behind a progress dialog has loaded, then checks its row count. */
    static void loaded(View list, int n) {
        waitFor("loaded", () -> !ShadowDialog.getLatestDialog().isShowing());
        rows(list, n);
    }

    /** Waits until the list shows n rows. */
    static RecyclerView rows(View list, int n) {
        RecyclerView rv = (RecyclerView) list;
        try {
            waitFor(n + " rows", () -> rv.getAdapter().getItemCount() == n);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", shows " + rv.getAdapter().getItemCount());
        }
        return rv;
    }

    static String str(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The activity's fragment of that class. */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }
}
