package com.beldetia.purecam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldetia.storage.MenuParameter;
import com.qualarix.sectormenu.SectorMenu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as its host does: the launcher LogoActivity, then the activity it opens.
 */
final class AppHost {
    private AppHost() {}

    /** Idles the main looper for a while of real time, as background threads post to it. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<MainActivity> start() {
        ActivityController<LogoActivity> logo = Robolectric.buildActivity(LogoActivity.class).setup();
        Intent next = null;
        long end = System.currentTimeMillis() + 8000;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(logo.get()).getNextStartedActivity();
            if (next == null) sleep(50);
        }
        if (next == null) throw new AssertionError("LogoActivity opened nothing");
        if (!MainActivity.class.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("LogoActivity opened " + next.getComponent());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // MenuFragment runs its starting entry 500 ms after its view is made.
        settle(1500);
        return main;
    }

    /** Starts the app and chooses tier-1 entry position, which opens on its tier-2 entry child. */
    static ActivityController<MainActivity> start(int position, int child) {
        new MenuParameter(RuntimeEnvironment.getApplication()).setArchedMenuChild(position, child);
        ActivityController<MainActivity> main = start();
        choose(main.get(), position);
        return main;
    }

    /** Idles the app until condition holds, failing after timeoutMillis. */
    static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            settle(100);
        }
    }

    /** A tier-1 choice on the arched menu, as its touch handler makes it. */
    static void choose(MainActivity main, int position) {
        find(fragment(main, R.id.flMenu).getView(), SectorMenu.class).getArchedMask().setSelectedPosition(position);
        settle(1500);
    }

    /**
     * A tap after the clock has run past the time the screens ignore a tap after the one before
     * (800 ms); then time for its answers, and the clock runs on over what the screen posts for later.
     */
    static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.performClick();
        settle(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static Fragment fragment(MainActivity main, int container) {
        return main.getSupportFragmentManager().findFragmentById(container);
    }

    static DialogFragment dialog(MainActivity main, String tag) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog == null) throw new AssertionError(tag + " not shown");
        return dialog;
    }

    /** The cell at position of a list, laid out on a landscape screen. */
    static View cell(MainActivity main, int list, int position) {
        RecyclerView view = main.findViewById(list);
        view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1280, 720);
        View cell = view.getLayoutManager().findViewByPosition(position);
        if (cell == null) throw new AssertionError("no cell " + position);
        return cell;
    }

    /** The name My DVR shows in slot position. */
    static String name(MainActivity main, int position) {
        return text(cell(main, R.id.rvPureCam, position).findViewById(R.id.tvAka));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The texts that the screens sent to the toast strip. */
    static List<String> toasts(Context context) {
        List<String> texts = new ArrayList<>();
        for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
            if ("com.beldetia.purecam.action.sidestatus.toast".equals(intent.getAction()))
                texts.add(intent.getStringExtra("bundle_toast"));
        }
        return texts;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The button in view that shows text. */
    static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Writes a PNG of what the activity shows. */
    static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
