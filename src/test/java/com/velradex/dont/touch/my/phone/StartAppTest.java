/*
 * A single Robolectric test starts the app from its launch intent and checks that the launched
 * activity is MainActivity. It then prints a text outline of the visible view tree and asserts the
 * outline contains "Next". describe() walks the decor view depth first, and safeName() turns view
 * ids into resource entry names for that outline.
 */
package com.velradex.dont.touch.my.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.velradex.dont.touch.my.phone.application.LockApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app the way the launcher does (the manifest's MAIN/LAUNCHER activity
 * inside the manifest's Application class), prints what the home screen shows and writes a
 * screenshot to target/screenshots/home.png. README: mvn -q test -Dtest=StartAppTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherStartShowsHomeScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric builds the Application class named in the manifest, so this checks that
        // LockApplication is the one declared.
        assertTrue(app instanceof LockApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // If the launch target is not an Activity, asSubclass throws ClassCastException, so a
        // wrong manifest entry fails here.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work posted on the main looper during start-up, so the outline reflects it.
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class, home.getClass());

        View root = home.getWindow().getDecorView();
        StringBuilder shown = new StringBuilder();
        describe(root, shown, "");
        System.out.println("Home screen shows:\n" + shown);
        assertTrue(shown.toString().contains("Next"));

        // Drawing needs a size, so the decor view is measured and laid out by hand at exactly
        // 1080×1920 px to match the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/home.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void describe(View view, StringBuilder out, String indent) {
        // A view that is not VISIBLE is skipped with its whole subtree, so children of a hidden
        // view never appear.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only positive ids are looked up, since View.NO_ID is -1.
        String id = view.getId() > 0 ? safeName(view) : "";
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        // A line is written only for a view with a resolvable id or non-empty text; each level of
        // nesting adds two spaces of indent.
        if (!id.isEmpty() || (text != null && text.length() > 0)) {
            out.append(indent).append(view.getClass().getSimpleName());
            if (!id.isEmpty()) out.append(" #").append(id);
            if (text != null && text.length() > 0) out.append(" \"").append(text).append('"');
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out, indent + "  ");
            }
        }
    }

    /**
     * getResourceEntryName throws for an id with no resource entry, such as one from
     * View.generateViewId(). Such a view is then outlined as if it had no id.
     */
    private static String safeName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
