/*
 * Drives the car, freezer-cabinet and cold-room list screens against the data that StubServer
 * serves, and checks what each screen shows. Each test reaches a list from a home tile, through
 * VehicleBase.open or its own login, and waits for asynchronous loads with waitFor. It then reads
 * rows through rows/row, which lay the list out tall enough that every row is bound. Some tests
 * first change StubServer.state(), so the app loads the changed data. The search, scan and shows
 * helpers carry the filtering checks that every list shares.
 */
package com.norravia.thd.vehicles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mylhyl.pagestate.PageState;
import com.norravia.thd.R;
import com.norravia.thd.activity.CarListActivity;
import com.norravia.thd.activity.FreezeCabinetListActivity;
import com.norravia.thd.activity.MainActivity;
import com.norravia.thd.activity.QrCodeScanActivity;
import com.norravia.thd.activity.RoomListActivity;
import com.norravia.thd.stub.StubServer;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import org.junit.Test;

import java.time.Duration;

public class AssetListTest extends VehicleBase {

    /**
     * Returns the i-th device sub-row inside a car or room row's itemList container.
     */
    static View device(View row, int i) {
        return ((ViewGroup) row.findViewById(R.id.itemList)).getChildAt(i);
    }

    /**
     * Returns View.VISIBLE or View.GONE, depending on whether that device's detail block is
     * expanded.
     */
    static int subLayout(View device) {
        return device.findViewById(R.id.subLayout).getVisibility();
    }

    @Test
    public void carListShowsCountsAndExpandsDeviceRows() {
        CarListActivity cars = open(R.id.twoMenu, CarListActivity.class);
        // The counts arrive from an asynchronous request, so this waits for them; the later devTv
        // and jkTv reads rely on them being filled by then.
        waitFor("counts", () -> "2".contentEquals(text(cars, R.id.carTv).getText()));
        assertEquals("3", text(cars, R.id.devTv).getText().toString());
        assertEquals("1", text(cars, R.id.jkTv).getText().toString());
        waitFor("rows", () -> rows(cars).getChildCount() == 2);
        View car = row(cars, 0);
        assertEquals("冷藏车01", str(car, R.id.nameTV));
        assertEquals("京A·C1234", str(car, R.id.numberTV));
        assertEquals("使用中", str(car, R.id.boxStatus));
        assertEquals("空闲", str(row(cars, 1), R.id.boxStatus));
        assertEquals(2, ((ViewGroup) car.findViewById(R.id.itemList)).getChildCount());
        assertEquals("10110008", str(device(car, 1), R.id.subName));
        // Only the format is fixed: an optional minus sign, digits and one decimal, such as
        // "-18.5".
        assertTrue(str(device(car, 0), R.id.wdTv).matches("-?\\d+\\.\\d"));
        // The first device starts expanded and the second starts collapsed.
        assertEquals(View.VISIBLE, subLayout(device(car, 0)));
        assertEquals(View.GONE, subLayout(device(car, 1)));
        device(car, 1).findViewById(R.id.subTitleLayout).performClick();
        // The row is fetched again through row(), which lays the list out anew, so the check sees
        // the view as it stands after the click.
        assertEquals(View.VISIBLE, subLayout(device(row(cars, 0), 1)));
    }

    @Test
    public void carListPagesToItsEnd() {
        // Copies the second car nine times with ids 10 to 18, giving 2 + 9 = 11 cars, so the first
        // page of 10 leaves exactly one car for the second page.
        JsonArray cars = StubServer.state().getAsJsonArray("cars");
        for (int i = 10; i < 19; i++) {
            JsonObject car = cars.get(1).getAsJsonObject().deepCopy();
            car.addProperty("id", i);
            car.addProperty("name", "冷藏车" + i);
            cars.add(car);
        }
        CarListActivity list = open(R.id.twoMenu, CarListActivity.class);
        waitFor("page 1", () -> rows(list).getChildCount() == 10);
        ((RefreshLayout) list.findViewById(R.id.refreshLayout)).autoLoadMore();
        // Advances the main looper by one second of simulated time so the delayed tasks of the
        // load-more run.
        shadowOf(list.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("page 2", () -> rows(list).getAdapter().getItemCount() == 11);
        waitForEnd(list.getWindow().getDecorView());
        // Rows follow the array order: cars 10 to 18 sit at indices 2 to 10, so row 10 is 冷藏车18
        // and row 9 is 冷藏车17.
        assertEquals("冷藏车18", str(row(list, 10), R.id.nameTV));
        assertEquals("冷藏车17", str(row(list, 9), R.id.nameTV));
    }

    @Test
    public void cabinetListShowsLoadingRowsEmptyAndErrorStates() {
        MainActivity main = login(USER, PASSWORD);
        waitFor("home counts", () -> text(main, R.id.threeTv).length() > 0);
        click(main, R.id.threeMenu);
        FreezeCabinetListActivity cabinets;
        PageState state;
        // Holds StubServer's class monitor while the screen starts and its loading view is
        // checked; the rows are awaited only after the lock is released.
        synchronized (StubServer.class) {
            cabinets = next(FreezeCabinetListActivity.class);
            // The PageState container wraps the refresh layout, so it is reached as that layout's
            // parent.
            state = (PageState) cabinets.findViewById(R.id.refreshLayout).getParent();
            assertTrue(state.getLoadingMsgView().isShown());
        }
        // Copied into a local that is never reassigned, so the lambdas below can capture it.
        FreezeCabinetListActivity list = cabinets;
        waitFor("rows", () -> rows(list).getChildCount() == 2);
        assertTrue(list.findViewById(R.id.list).isShown());
        View a = row(list, 0), b = row(list, 1);
        assertEquals("冷冻柜A", str(a, R.id.nameTv));
        assertEquals("10110010", str(a, R.id.devNumberTv));
        assertEquals("86%", str(a, R.id.dlTv) + str(a, R.id.dw));
        assertEquals("LDG002", str(b, R.id.numberTv));
        // No cabinet has the number LDG009, so the answer is empty.
        search(list, R.id.devSearch, "LDG009");
        waitFor("empty state", () -> state.getEmptyView().isShown());
        StubServer.state().remove("cabinets"); // a server fault: the list query answers HTTP 500
        // Clicking the empty view repeats the query, which now fails and brings up the error view.
        state.getEmptyView().performClick();
        waitFor("error state", () -> state.getErrorView().isShown());
    }

    @Test
    public void cabinetListShowsASecondTemperatureWithoutASecondHumidity() {
        JsonArray devices = StubServer.state().getAsJsonArray("devices");
        for (JsonElement d : devices) { // cabinet A's probe reads a second temperature, no second humidity
            if ("10110010".equals(d.getAsJsonObject().get("devNum").getAsString())) d.getAsJsonObject().addProperty("currentTempdata1", "-17.5");
        }
        // cabinet B gets a second device with a current temperature and no humidity (no readings of its own)
        JsonObject probe = new JsonObject(), read = new JsonObject();
        // The added device carries a current temperature and no humidity.
        probe.addProperty("devNum", "10110015");
        probe.addProperty("currentTempdata", "-18.5");
        read.addProperty("every", 10);
        probe.add("read", read);
        devices.add(probe);
        // Attaches the new device to the second cabinet's devNums list.
        StubServer.state().getAsJsonArray("cabinets").get(1).getAsJsonObject().getAsJsonArray("devNums").add("10110015");
        FreezeCabinetListActivity list = open(R.id.threeMenu, FreezeCabinetListActivity.class);
        waitFor("rows", () -> rows(list).getChildCount() == 2);
        // Each temperature cell shows the first reading and the second one joined by a slash, for
        // example "-18.0/-17.5". The humidity cell stays a single value because no second humidity
        // exists.
        String a = str(row(list, 0), R.id.wdTv), b = str(row(list, 1), R.id.wdTv), rh = str(row(list, 1), R.id.sdTv);
        assertTrue(a, a.matches("-?\\d+\\.\\d/-17\\.5"));
        assertTrue(b, b.matches("-?\\d+\\.\\d/-18\\.5"));
        assertTrue(rh, rh.matches("\\d+\\.\\d"));
    }

    @Test
    public void cabinetListShowsOnlyTheLatestSearch() throws InterruptedException {
        FreezeCabinetListActivity list = open(R.id.threeMenu, FreezeCabinetListActivity.class);
        // The initial list must be in place first, so that each later change can only come from a
        // search.
        shows(list, R.id.nameTv, "冷冻柜A", "冷冻柜B");
        search(list, R.id.devSearch, "LDG002");
        search(list, R.id.devSearch, "LDG001");
        // Real time passes here because the answers come from other threads; the list must still
        // show the LDG001 result, not the earlier LDG002 one.
        Thread.sleep(500); // both answers are in before the list takes either
        shows(list, R.id.nameTv, "冷冻柜A");
    }

    @Test
    public void roomListShowsAndExpandsDeviceRows() {
        RoomListActivity rooms = open(R.id.fourMenu, RoomListActivity.class);
        waitFor("rows", () -> rows(rooms).getChildCount() == 2);
        View room = row(rooms, 0);
        assertEquals("1号冷库", str(room, R.id.nameTV));
        assertEquals("使用中", str(room, R.id.boxStatus));
        // A room's device title joins the device number and its location.
        assertEquals("10110012/1号冷库-东", str(device(room, 0), R.id.subName));
        assertEquals(View.GONE, subLayout(device(room, 1)));
        device(room, 0).findViewById(R.id.subTitleLayout).performClick();
        // Unlike in the car list, clicking the title leaves this device's block collapsed.
        assertEquals(View.GONE, subLayout(device(row(rooms, 0), 0)));
        assertEquals("2号冷库", str(row(rooms, 1), R.id.nameTV));
        // The second room has no devices, so its itemList has no children.
        assertEquals(0, ((ViewGroup) row(rooms, 1).findViewById(R.id.itemList)).getChildCount());
    }

    static void search(Activity list, int edit, String q) {
        text(list, edit).setText(q);
        // Fires the keyboard's search action on the same field, the route that starts the query.
        text(list, edit).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static void scan(Activity list, int button, String code) {
        click(list, button);
        // Clicking the scan button must start QrCodeScanActivity; its intent is taken and its
        // result is faked.
        Intent scan = nextIntent();
        assertEquals(QrCodeScanActivity.class.getName(), scan.getComponent().getClassName());
        // Returns RESULT_OK with the code in the "code" extra, as the scanner would.
        shadowOf(list).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("code", code));
        // The car list's scan button boxSM fills carSearchEdit; the other lists fill devSearch.
        assertEquals(code, text(list, button == R.id.boxSM ? R.id.carSearchEdit : R.id.devSearch).getText().toString());
    }

    static void shows(Activity list, int name, String... names) {
        waitFor(String.join(",", names), () -> {
            // Passes only when both the count and the order match, so rows left over from an
            // earlier result keep it waiting. For example, shows(cars, nameTV, "冷藏车02") needs
            // exactly one row with that name.
            if (rows(list).getChildCount() != names.length) return false;
            for (int i = 0; i < names.length; i++) {
                if (!names[i].equals(str(row(list, i), name))) return false;
            }
            return true;
        });
    }

    @Test
    public void typedOrScannedTextNarrowsEachList() {
        // A single login serves all three lists; main stays underneath and is clicked again to
        // open each one.
        MainActivity main = login(USER, PASSWORD);
        waitFor("home counts", () -> text(main, R.id.twoTv).length() > 0);
        click(main, R.id.twoMenu);
        CarListActivity cars = next(CarListActivity.class);
        shows(cars, R.id.nameTV, "冷藏车01", "冷藏车02");
        // C5678 matches only the second car's plate number; the first car's plate is 京A·C1234.
        search(cars, R.id.carSearchEdit, "C5678");
        shows(cars, R.id.nameTV, "冷藏车02");
        // Scanning device 10110008 narrows the list to the car that holds it, which is 冷藏车01.
        scan(cars, R.id.boxSM, "10110008");
        shows(cars, R.id.nameTV, "冷藏车01");

        click(main, R.id.threeMenu);
        FreezeCabinetListActivity cabinets = next(FreezeCabinetListActivity.class);
        shows(cabinets, R.id.nameTv, "冷冻柜A", "冷冻柜B");
        scan(cabinets, R.id.devSM, "10110011");
        shows(cabinets, R.id.nameTv, "冷冻柜B");
        // The name fragment matches both cabinets, so the search works on names as well as
        // numbers.
        search(cabinets, R.id.devSearch, "冷冻柜");
        shows(cabinets, R.id.nameTv, "冷冻柜A", "冷冻柜B");

        click(main, R.id.fourMenu);
        RoomListActivity rooms = next(RoomListActivity.class);
        shows(rooms, R.id.nameTV, "1号冷库", "2号冷库");
        search(rooms, R.id.devSearch, "LK002");
        shows(rooms, R.id.nameTV, "2号冷库");
        // Device 10110013 belongs to 1号冷库.
        scan(rooms, R.id.devSM, "10110013");
        shows(rooms, R.id.nameTV, "1号冷库");
    }
}
