/*
 * The start command (scripts/start), not a test of the suite: starts the stub server, launches the app in
 * Robolectric from its launcher (App -> WelcomeActivity -> LoginActivity), agrees to the first-run consent as a
 * user does, and prints the screen it reaches with its texts; where native graphics load it also draws that
 * screen to target/screens/start.png.
 */
package com.norravia.thd.stub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norravia.thd.AppBase;
import com.norravia.thd.R;
import com.norravia.thd.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

@RunWith(AppStart.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppBase {

    /** Robolectric, with native graphics (real drawing) where this platform's native runtime is on the class path. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> test) throws InitializationError {
            super(nativeGraphics(test));
        }

        private static Class<?> nativeGraphics(Class<?> test) {
            String os = System.getProperty("os.name").toLowerCase(Locale.ROOT), arch = System.getProperty("os.arch");
            String dir = "native/" + (os.contains("mac") ? "mac" : os.contains("win") ? "windows" : "linux") + "/"
                    + (arch.equals("amd64") || arch.equals("x86_64") ? "x86_64" : "aarch64") + "/";
            for (String lib : new String[]{"librobolectric-nativeruntime.so", "librobolectric-nativeruntime.dylib", "robolectric-nativeruntime.dll"}) {
                if (Runner.class.getClassLoader().getResource(dir + lib) != null) {
                    System.setProperty("robolectric.graphicsMode", "NATIVE");
                }
            }
            return test;
        }
    }

    @Test
    public void start() throws Exception {
        StringBuilder out = new StringBuilder("\n== stub server on http://127.0.0.1:" + StubServer.server.getAddress().getPort() + "/\n");
        launch(WelcomeActivity.class, null);
        out.append("== WelcomeActivity: first-run consent shown; agreeing\n");
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        Intent next = nextIntent();
        Activity screen = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        out.append("== on screen: ").append(screen.getClass().getName()).append('\n');
        texts(screen.getWindow().getDecorView(), out);
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            View root = screen.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screens/start.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream file = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
            out.append("== picture: ").append(png.getAbsolutePath()).append('\n');
        } else {
            out.append("== native graphics do not load on ").append(System.getProperty("os.name")).append('/')
                    .append(System.getProperty("os.arch")).append(": no picture\n");
        }
        System.out.println(out);
    }

    /** The shown texts (and the hints of empty fields) under view, in layout order. */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            boolean hint = t instanceof EditText && t.length() == 0;
            CharSequence s = hint ? t.getHint() : t.getText();
            if (s != null && s.length() > 0) {
                out.append("   ").append(view.getClass().getSimpleName()).append(hint ? " (hint)" : "").append(": ").append(s).append('\n');
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
