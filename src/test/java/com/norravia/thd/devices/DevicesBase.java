package com.norravia.thd.devices;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norravia.thd.AppBase;
import com.norravia.thd.stub.StubServer;

import org.robolectric.shadows.ShadowDialog;

/** Ways into the device screens shared by this package's tests. */
abstract class DevicesBase extends AppBase {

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

    /** The activity's fragment of that class. */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }
}
