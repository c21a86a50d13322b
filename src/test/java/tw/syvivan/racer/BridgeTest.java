/*
 * Drives MainActivity's JavaScript bridge the way the page does, with Board devices answering
 * scans and links, and checks each outcome by the exact scripts the activity evaluates back into
 * the WebView. Setup grants the Bluetooth permissions, launches the activity, and pulls the bridge
 * and the recorded script list out of the WebView shadow. Bridge calls post work on the main
 * looper, so tests call run to flush it and after to move the clock past scan windows and timeouts
 * before asserting. Each call passes an id that comes back in its androidBleResult script, which
 * is how out-of-order results are told apart.
 */
package tw.syvivan.racer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Each bridge call as the page makes it through window.AndroidBle, against the board stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class BridgeTest {
    /**
     * Both runtime permissions the scan path checks; tests grant or deny them as a pair on the
     * application shadow.
     */
    private static final String[] PERMISSIONS = {
        "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"
    };

    private Board board;
    /**
     * Kept so lifecycle tests can pause, stop, restart and resume the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The object registered under the name AndroidBle, so calling it here is the same entry point
     * the page uses.
     */
    private MainActivity.Bridge bridge;
    private List<String> scripts;

    @Before
    public void launch() {
        // Granted before the activity is built so the happy-path tests never see the permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        board = new Board("APP-M26-01", "00:11:22:33:44:01");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        WebView web = (WebView) shadowOf(activity).getContentView();
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("AndroidBle");
        // The shadow's live list, not a copy, so every script the activity evaluates later shows
        // up here in order.
        scripts = ((RecordingWebView) Shadow.extract(web)).scripts;
    }

    @Test
    public void scanListsBoardsInOrderOfSightingAndPicksOne() {
        Board second = new Board("APP-M26-02", "00:11:22:33:44:02");
        Board other = new Board("Thermo", "00:11:22:33:44:03");
        // Scans only start once the posted work runs, so advertising before run would reach no
        // scan callback.
        bridge.scan(1);
        run();
        second.advertise();
        other.advertise();
        board.advertise();
        // A repeat sighting of the same device is not listed twice, and the Thermo name is left
        // out, leaving two items in first-seen order.
        second.advertise();
        after(4);
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[] {"APP-M26-02", "APP-M26-01"}, list.getItems());
        // Index 1 is APP-M26-01, and the result carries the picked name as its message.
        list.clickOnItem(1);
        assertEquals(List.of(result(1, true, "APP-M26-01")), scripts);
    }

    @Test
    public void scanFailsWhenDeniedOffEmptyCancelledOrBusy() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        bridge.scan(1);
        run();
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {
            PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // With the adapter off and background BLE scanning unavailable, scan 2 fails at once
        // instead of starting.
        adapter.setEnabled(false);
        adapter.setBleScanAlwaysAvailable(false);
        bridge.scan(2);
        run();
        adapter.setEnabled(true);
        bridge.scan(3);
        // Scan 4 starts while scan 3 is still running, so 4 fails as busy first and 3 only reports
        // "not found" when its 4-second window ends.
        bridge.scan(4);
        after(4);
        bridge.scan(5);
        run();
        board.advertise();
        after(4);
        // The negative button cancels the device list, giving scan 5 its cancelled result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run();
        assertEquals(List.of(
            result(1, false, "請允許存取附近裝置"), result(2, false, "請開啟手機藍牙後重試"),
            result(4, false, "藍牙忙碌，請稍後重試"),
            result(3, false, "找不到 APP-M26 裝置，請確認開發板已開機且未被其他裝置連線"),
            result(5, false, "已取消選取")
        ), scripts);
    }

    @Test
    public void connectResolvesOnceNotificationsAreOn() {
        pick(1);
        bridge.connect(2);
        run();
        // Connect resolves only after the notification descriptor write, so the last written bytes
        // must be the enable-notification value.
        assertEquals(result(2, true, ""), last());
        assertArrayEquals(
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(board.gatt).getLatestWrittenBytes()
        );
    }

    @Test
    public void connectFailsUnpickedWithoutServiceOrAnswer() {
        bridge.connect(1);
        run();
        pick(2);
        // Replaces the board's own accept with a link that offers one service under a random UUID,
        // so discovery finds no board service and connect 3 fails, followed by a disconnect
        // script.
        shadowOf(board.device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(
                new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            );
            shadowOf(gatt).notifyConnection(board.device.getAddress());
        });
        bridge.connect(3);
        run();
        // An interceptor that never reports a connection leaves connect 4 pending until its
        // timeout, which fires within the 10 seconds allowed.
        shadowOf(board.device).setGattConnectionInterceptor(gatt -> { });
        bridge.connect(4);
        after(10);
        assertEquals(List.of(
            result(1, false, "無法連接，請重新選取開發板"), result(2, true, "APP-M26-01"),
            result(3, false, "找不到開發板的藍牙服務"), "window.androidBleDisconnected()",
            result(4, false, "藍牙連線逾時"), "window.androidBleDisconnected()"
        ), scripts);
    }

    @Test
    public void writeSendsPacketToRx() {
        connect();
        // "AQID" is Base64 for the bytes 1, 2, 3, which the board must see written to RX with the
        // default write type.
        bridge.write(3, "AQID");
        run();
        assertEquals(result(3, true, "藍牙寫入失敗"), last());
        assertArrayEquals(new byte[] {1, 2, 3}, shadowOf(board.gatt).getLatestWrittenBytes());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, board.rx.getWriteType());
    }

    @Test
    public void writeFailsUnconnectedBadPacketOrUnanswered() {
        bridge.write(1, "AQID");
        run();
        connect();
        // Empty, 21-byte and non-Base64 packets all fail, while the 3-byte packet in write 3
        // succeeds.
        bridge.write(4, "");
        bridge.write(5, Base64.encodeToString(new byte[21], Base64.NO_WRAP));
        bridge.write(6, "@@@@");
        run();
        // The board stops answering, so the write never completes.
        shadowOf(board.gatt).setGattCallback(new BluetoothGattCallback() { });
        bridge.write(7, "AQID");
        // Two seconds is enough for the unanswered write to time out, after which the link is also
        // reported as dropped.
        after(2);
        assertEquals(List.of(
            result(1, false, "藍牙目前無法寫入"), result(2, true, "APP-M26-01"), result(3, true, ""),
            result(4, false, "藍牙寫入失敗"), result(5, false, "藍牙寫入失敗"),
            result(6, false, "藍牙寫入失敗"), result(7, false, "藍牙寫入逾時"),
            "window.androidBleDisconnected()"
        ), scripts);
    }

    @Test
    public void notificationReachesThePage() {
        connect();
        board.send(new byte[] {0x12, 0x34});
        run();
        // The notified bytes 0x12 0x34 reach the page as their Base64 text "EjQ=".
        assertEquals("window.androidBleNotify(\"EjQ=\")", last());
    }

    @Test
    public void disconnectClosesTheLink() {
        connect();
        bridge.disconnect();
        run();
        // Disconnect must both close the GATT link and tell the page through
        // androidBleDisconnected.
        assertTrue(shadowOf(board.gatt).isClosed());
        assertEquals("window.androidBleDisconnected()", last());
    }

    @Test
    public void saveCsvWritesTheChosenDocument() {
        String text = "時間,資料\r\n2026/12/16 18:00:00,12 34\r\n";
        Uri uri = Uri.parse("content://documents/racer.csv");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, file);
        bridge.saveCsv(text);
        run();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("text/csv", picker.intent.getType());
        assertEquals("masters26-temperature.csv", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        // Request code 2 is what the activity matches the picker's result against.
        assertEquals(2, picker.requestCode);
        // Only an OK result with a document URI makes the activity write the text, as UTF-8, into
        // that document.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(text, file.toString(StandardCharsets.UTF_8));
    }

    @Test
    public void saveCsvIgnoresRepeatsWritesNothingOnCancelAndReportsFailure() {
        Uri uri = Uri.parse("content://documents/racer.csv");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, file);
        bridge.saveCsv("a");
        // A second save while the first picker is still open is dropped, so only one picker intent
        // is started.
        bridge.saveCsv("b");
        run();
        Intent first = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity).receiveResult(first, Activity.RESULT_CANCELED, new Intent().setData(uri));
        // A cancelled picker writes nothing even though the returned intent carries a URI.
        assertEquals(0, file.size());
        Uri broken = Uri.parse("content://documents/broken.csv");
        shadowOf(activity.getContentResolver()).registerOutputStream(broken, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Every byte written to this stream fails, so saving to it must surface the error
                // dialog.
                throw new IOException();
            }
        });
        bridge.saveCsv("c");
        run();
        Intent second = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(second, Activity.RESULT_OK, new Intent().setData(broken));
        assertEquals("無法儲存 CSV", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void leavingTheAppEndsPendingScanAndLink() {
        bridge.scan(1);
        run();
        // Stopping the activity mid-scan fails scan 1; restarting and resuming afterwards leaves
        // the bridge usable for a new pick.
        controller.pause().stop();
        controller.restart().resume();
        pick(2);
        shadowOf(board.device).setGattConnectionInterceptor(gatt -> { });
        bridge.connect(3);
        run();
        controller.pause().stop();
        // The pending link from connect 3 is closed on stop and the page is told it disconnected.
        assertTrue(shadowOf(shadowOf(board.device).getBluetoothGatts().get(0)).isClosed());
        assertEquals(List.of(
            result(1, false, "已離開掃描畫面"), result(2, true, "APP-M26-01"),
            result(3, false, "已離開控制畫面"), "window.androidBleDisconnected()"
        ), scripts);
    }

    /**
     * Scans with the board advertising and picks it once the 4-second window ends.
     */
    private void pick(int id) {
        bridge.scan(id);
        run();
        board.advertise();
        after(4);
        // The board is the only device advertising, so it is item 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    private void connect() {
        // Uses ids 2 and 3, so tests calling this see those two results in the script list.
        pick(2);
        bridge.connect(3);
        run();
    }

    private static void run() {
        // Runs every task already posted to the main looper without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs what is already posted, then lets the given time pass.
     */
    private static void after(int seconds) {
        run();
        // Advancing the clock is what fires delayed work such as the end of a scan window or a
        // write timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String last() {
        // Throws if no script has been recorded yet.
        return scripts.get(scripts.size() - 1);
    }

    private static String result(int id, boolean ok, String message) {
        // Builds the exact script text, with the message quoted as is; for example result(2, true,
        // "") gives window.androidBleResult(2,true,"").
        return "window.androidBleResult(" + id + "," + ok + ",\"" + message + "\")";
    }
}
