/*
 * Drives GateActivity under Robolectric against a fresh Booth on the loopback port, tapping
 * buttons by their label and asserting on the text that Launcher.screen collects from the window
 * and any showing dialog. Each test starts with the key store provider installed and the app clock
 * on real time. The approve helper launches, reads the device tail from the registration card, has
 * the booth approve it, then idles 20 s for the next status request. Every tap or poll ends in
 * Launcher.settle, so each assertion reads the screen after the background request has finished.
 */
package cn.sydador.parking.agate.cloudlab;

import static cn.sydador.parking.agate.cloudlab.Launcher.button;
import static cn.sydador.parking.agate.cloudlab.Launcher.screen;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each job as a user runs it: GateActivity, the real GateClient and the booth stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GateActivityTest {
    /**
     * A new booth per test keeps registrations and receipts from leaking between tests; stop
     * closes it so the next start can bind the same UDP port again.
     */
    private Booth booth;
    /**
     * Stays null in a test that never launches, which is why stop checks it before tearing down
     * the lifecycle.
     */
    private ActivityController<GateActivity> controller;
    private GateActivity activity;

    @Before public void start() throws Exception {
        DeviceKeyStore.install();
        // Keeps the app clock in step with the booth, which rejects a request once its real clock
        // reaches the request's expires field.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        booth = new Booth();
    }

    @After public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        booth.close();
    }

    private void launch() throws Exception {
        // setup() takes the activity through create, start and resume; settle then waits for the
        // first background request to end.
        controller = Robolectric.buildActivity(GateActivity.class).setup();
        activity = controller.get();
        Launcher.settle(activity, false);
    }

    private void tap(String label) throws Exception {
        button(activity, label).performClick();
        Launcher.settle(activity, false);
    }

    private void poll() throws Exception {
        // Runs main-looper work scheduled up to 20 s ahead, the delay the offline test relies on
        // for a retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Launcher.settle(activity, false);
    }

    /** The device id's last 12 characters, as the registration card shows them. */
    private String tail() throws Exception {
        tap("手机登记");
        // Twelve lowercase hex digits after the full-width space match Booth.tail, the TAIL that
        // the approve and disable commands take.
        Matcher tail = Pattern.compile("设备末位　([0-9a-f]{12})").matcher(screen(activity));
        assertTrue(tail.find());
        return tail.group(1);
    }

    /** Launches, has the booth approve the phone and waits for the next poll. */
    private String approve(String lanes) throws Exception {
        launch();
        assertThat(screen(activity), containsString("登记申请已提交，等待管理员审批"));
        String tail = tail();
        // lanes is one or more of entry and exit, separated by spaces, which the booth stores as
        // the phone's open lanes.
        booth.command("approve " + tail + " " + lanes);
        poll();
        assertThat(screen(activity), containsString("岗亭已连接 · QUIC/UDP"));
        return tail;
    }

    @Test public void registrationWaitsForApprovalThenEnablesAllowedLanesUntilDisabled() throws Exception {
        String tail = approve("entry");
        assertTrue(button(activity, "入口开闸").isEnabled());
        assertFalse(button(activity, "出口开闸").isEnabled());
        // The booth disables the phone at once, but the screen only shows it after the refresh tap
        // sends a new request.
        booth.command("disable " + tail);
        tap("刷新");
        assertThat(screen(activity), containsString("本机授权已停用"));
        assertFalse(button(activity, "入口开闸").isEnabled());
    }

    @Test public void openShowsTheBoothReceiptAndADenialEndsTheRequest() throws Exception {
        String tail = approve("entry exit");
        tap("入口开闸");
        tap("确认开闸");
        assertThat(screen(activity), containsString("PMS 已受理，杆位以现场为准"));
        // Re-approving with entry alone takes exit away on the booth, so the exit open that
        // follows is denied with the lane named in the message.
        booth.command("approve " + tail + " entry");
        tap("出口开闸");
        tap("确认开闸");
        assertThat(screen(activity), containsString("岗亭未向本机开放此车道（exit）"));
        // A definite denial leaves nothing pending, so no lookup button is offered.
        assertNull(button(activity, "查询原回执"));
    }

    @Test public void lookupFindsTheReceiptOfAnOpenWhoseReplyWasLost() throws Exception {
        approve("entry");
        // The booth still stores the open as accepted but sends no reply, so the app cannot know
        // the outcome.
        booth.command("drop");
        tap("入口开闸");
        tap("确认开闸");
        assertThat(screen(activity), containsString("结果待核对"));
        // While the outcome is unknown, opening the same lane again is blocked.
        assertFalse(button(activity, "入口开闸").isEnabled());
        // The lookup finds the receipt the booth stored under this device and the lost request's
        // id.
        tap("查询原回执");
        assertThat(screen(activity), containsString("PMS 已受理，杆位以现场为准"));
        assertNull(button(activity, "查询原回执"));
    }

    @Test public void lookupClearsAnExpiredRequestThatTheBoothNeverSaw() throws Exception {
        // Seeds a pending exit request whose expiry, 1000, is long past whether read as seconds or
        // milliseconds; the booth never saw this id, so it answers not_found.
        RuntimeEnvironment.getApplication().getSharedPreferences("agate.cloud.operations", Context.MODE_PRIVATE).edit()
                .putString("pending.exit", GateClient.newId()).putLong("expires.exit", 1000).commit();
        launch();
        tap("查询原回执");
        assertThat(screen(activity), containsString("原请求已过期，岗亭未记录提交"));
        assertNull(button(activity, "查询原回执"));
    }

    @Test public void withoutNetworkStatusIsRetriedAfterTwentySeconds() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The shadow reports no active default network before the first request is made.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        launch();
        assertThat(screen(activity), containsString("网络未连接"));
        shadowOf(connectivity).setDefaultNetworkActive(true);
        // No tap follows, so only the 20 s idle can bring the registration request once the
        // network is back.
        poll();
        assertThat(screen(activity), containsString("登记申请已提交，等待管理员审批"));
    }

    @Test public void resumeDropsTheOlderStatusAndAsksAgain() throws Exception {
        launch();
        String tail = tail();
        // Clicks without settle, so the status request is still in flight when the activity
        // pauses.
        button(activity, "刷新").performClick();
        controller.pause();
        Thread.sleep(500);
        // With paused true, settle idles the looper once and stops, so the screen still shows the
        // connecting text.
        Launcher.settle(activity, true);
        assertThat(screen(activity), containsString("正在连接岗亭…"));
        // The approval comes after the older status was answered, so the exit button can only be
        // enabled by a status request sent on resume.
        booth.command("approve " + tail + " exit");
        controller.resume();
        Launcher.settle(activity, false);
        assertThat(screen(activity), containsString("岗亭已连接 · QUIC/UDP"));
        assertTrue(button(activity, "出口开闸").isEnabled());
    }
}
