/*
 * Stand-in for the phone's home screen and finger. Robolectric plays Android here and runs code
 * only inside its JUnit runner, so main runs this class through JUnitCore. It installs the device
 * key store stand-in, starts GateActivity as the launcher would, keeps the app's clock on the real
 * one (the booth runs on the real clock), and takes lines from standard input: a button's label
 * taps it, "wait N" lets N seconds pass, "network off|on", "pause", "resume", and "quit". After each
 * line it prints the screen.
 */
package cn.sydador.parking.agate.cloudlab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        DeviceKeyStore.install();
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        ActivityController<GateActivity> controller = Robolectric.buildActivity(GateActivity.class).setup();
        GateActivity activity = controller.get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean paused = false;
        settle(activity, paused);
        System.out.println(screen(activity));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String command = line.trim();
            String[] words = command.split("\\s+");
            if (words[0].equals("wait")) Thread.sleep(Long.parseLong(words[1]) * 1000);
            else if (words[0].equals("network")) {
                shadowOf(activity.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(words[1].equals("on"));
            } else if (words[0].equals("pause") || words[0].equals("resume")) {
                paused = words[0].equals("pause");
                if (paused) controller.pause(); else controller.resume();
            } else {
                Button button = button(activity, command);
                if (button == null) System.out.println("屏幕上没有按钮：" + command);
                else button.performClick();
            }
            settle(activity, paused);
            System.out.println(screen(activity));
        }
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Brings the app's clock up to the real one and runs what is due, until the background request
     * has finished (刷新 is enabled again) or about 20 s have passed.
     */
    static void settle(GateActivity activity, boolean paused) throws InterruptedException {
        Button retry = button(activity, "刷新");
        for (int i = 0; i < 400; i++) {
            SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
            shadowOf(Looper.getMainLooper()).idle();
            if (retry.isEnabled() || paused) break;
            Thread.sleep(50);
        }
    }

    /** Every shown text, buttons in brackets and marked when disabled. */
    static String screen(GateActivity activity) {
        StringBuilder screen = new StringBuilder("──────────");
        for (View view : views(activity)) {
            String text = ((TextView) view).getText().toString();
            if (view instanceof Button) screen.append("\n[").append(text).append(']').append(view.isEnabled() ? "" : " (停用)");
            else if (!text.isEmpty()) screen.append('\n').append(text);
        }
        return screen.toString();
    }

    static Button button(GateActivity activity, String label) {
        for (View view : views(activity)) {
            if (view instanceof Button button && button.getText().toString().equals(label)) return button;
        }
        return null;
    }

    /** The shown texts of the screen, then of a showing dialog, in layout order. */
    private static List<View> views(GateActivity activity) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), views);
        return views;
    }

    private static void collect(View view, List<View> views) {
        if (!view.isShown()) return;
        if (view instanceof TextView) views.add(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), views);
        }
    }
}
