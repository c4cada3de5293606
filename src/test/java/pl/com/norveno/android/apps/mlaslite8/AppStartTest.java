package pl.com.norveno.android.apps.mlaslite8;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The README's start command: runs the app as its manifest names it (MLasLiteApplication, then the launcher
 * MLasLiteMainActivity) under Robolectric and writes what the screen shows to target/start/: screen.png and
 * screen.txt (the views and their texts). As long as a class of the start chain is not in the build, it runs as
 * far as the built classes allow and writes what stops it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MountedExternalStorage.class)
public class AppStartTest {

    static final String APPLICATION = "pl.com.norveno.android.apps.mlaslite8.MLasLiteApplication";
    static final String MAIN_ACTIVITY = "pl.com.norveno.android.apps.mlaslite8.activities.MLasLiteMainActivity";

    @Test
    public void startsTheAppAndWritesTheScreen() throws Exception {
        File dir = new File("target/start");
        dir.mkdirs();
        StringBuilder text = new StringBuilder();
        Application app = RuntimeEnvironment.getApplication();
        text.append("application: ").append(app.getClass().getName()).append('\n');
        if (!APPLICATION.equals(app.getClass().getName())) {
            text.append("the start stops here: ").append(APPLICATION)
                    .append(" is not in the build yet, so the manifest does not name it\n");
        }
        Activity activity = null;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(MAIN_ACTIVITY);
            activity = Robolectric.buildActivity(main).setup().get();
        } catch (Throwable e) {
            StringWriter w = new StringWriter();
            e.printStackTrace(new PrintWriter(w));
            text.append("the start stops here:\n").append(w);
        }
        if (activity != null) {
            text.append("activity: ").append(activity.getClass().getName()).append('\n');
            dump(activity.getWindow().getDecorView(), 1, text);
            Activity shown = activity;
            // a screen that the start opens on top (the licence screen, for one) is what a person sees
            Intent next = Shadows.shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> top = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    shown = Robolectric.buildActivity(top, next).setup().get();
                    text.append("opened on top: ").append(top.getName()).append('\n');
                    dump(shown.getWindow().getDecorView(), 1, text);
                } catch (Throwable e) {
                    text.append("opened on top, but could not start: ").append(next).append(": ").append(e).append('\n');
                }
            }
            View root = shown.getWindow().getDecorView();
            int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        Files.write(new File(dir, "screen.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println(text);
        assertTrue(new File(dir, "screen.txt").exists());
    }

    private static void dump(View v, int depth, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                out.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Exception ignored) {
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" \"").append(((TextView) v).getText()).append('"');
        }
        out.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, out);
        }
    }
}
