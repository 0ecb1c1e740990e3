package com.norravia.thd.orders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.NumberPicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lcw.library.imagepicker.ImagePickerActivity;
import com.norravia.thd.AppBase;
import com.norravia.thd.R;
import com.norravia.thd.activity.SJSearchActivity;
import com.norravia.thd.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

/** What the order and delivery tests share: the recipient's search, pickers, photos and the server's records. */
abstract class OrderBase extends AppBase {

    /** Searches a number of the given kind (R.id.ddRB order, R.id.ydRB waybill) and brings up the screen it opens. */
    <T extends Activity> T search(SJSearchActivity sj, int kind, String no, Class<T> cls) {
        click(sj, kind);
        text(sj, R.id.sjEdit).setText(no);
        click(sj, R.id.searchBtn);
        return next(cls);
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Confirms the time picker shown last, its year moved by that many years. */
    static void pickTime(int years) {
        NumberPicker year = wheels().get(0);
        year.setValue(year.getValue() + years);
        dialogClick("确定");
    }

    /** Answers the image picker the app opened with photos written as files, as the picker returns them. */
    static void pickPhotos(Activity a, int count) throws IOException {
        Intent picker = nextIntent();
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            b.eraseColor(i == 0 ? Color.RED : Color.BLUE);
            File f = new File(a.getCacheDir(), "photo" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            paths.add(f.getPath());
        }
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selectItems", paths));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JsonArray records(String kind) {
        return StubServer.state().getAsJsonArray(kind);
    }

    static JsonObject record(String kind, int index) {
        return records(kind).get(index).getAsJsonObject();
    }
}
