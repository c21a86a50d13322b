/*
 * Hosts a WebView page served from bundled assets under a virtual https host, and gives it a
 * JavaScript bridge to scan for a Bluetooth LE board, connect to it, exchange packets and save CSV
 * text through the system document picker. Bridge calls and every Bluetooth callback are posted to
 * one main-thread handler, so all mutable fields are only read and written there. Each page
 * request carries a numeric id, and its outcome goes back through window.androidBleResult. The
 * required order is scan, then connect, then write. Connect opens GATT, discovers services and
 * subscribes to TX notifications, which then flow to window.androidBleNotify. Every error, timeout
 * or disconnect goes through closeLink, which also calls window.androidBleDisconnected.
 */
package tw.syvivan.racer;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String HOST = "local-app.example";
    /**
     * Service and characteristic ids the board must expose. TX is subscribed for notifications,
     * and RX is written with outgoing packets.
     */
    private static final UUID SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    private static final UUID TX = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    private static final UUID RX = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    /**
     * Descriptor on TX; writing ENABLE_NOTIFICATION_VALUE to it turns notifications on.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Runtime permissions checked before scanning, connecting and writing. Request code 1 is used
     * when asking for them.
     */
    private static final String[] PERMISSIONS = {
        "android.permission.BLUETOOTH_SCAN",
        "android.permission.BLUETOOTH_CONNECT"
    };

    /**
     * Main-looper handler. Every bridge call and Bluetooth callback is posted here, so the fields
     * below are only touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Scan hits keyed by device address. A repeated advertisement from one board replaces its
     * entry but keeps its place, so the list stays in order of first sighting.
     */
    private final LinkedHashMap<String, ScanResult> devices = new LinkedHashMap<>();

    private WebView web;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    /**
     * Identity of the live scan. Callbacks compare against it to ignore events from a scan that
     * was already stopped or replaced.
     */
    private ScanCallback scanCallback;
    private AlertDialog picker;
    /**
     * Device picked from the list. beginConnect requires it, and each new scan resets it.
     */
    private BluetoothDevice selected;
    /**
     * Non-null from connectGatt until closeLink. GATT callbacks carrying any other instance are
     * dropped.
     */
    private BluetoothGatt gatt;
    /**
     * RX characteristic found during service discovery. It is null before that and after
     * closeLink.
     */
    private BluetoothGattCharacteristic rx;
    /**
     * Ids of pending page requests, with 0 meaning none pending. result skips id 0, so a cleared
     * id reports nothing.
     */
    private int scanId;
    private int connectId;
    private int writeId;
    /**
     * Text waiting to be written once the document picker returns. While non-null, it also blocks
     * a second save until onActivityResult clears it.
     */
    private String csv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = getSystemService(BluetoothManager.class).getAdapter();
        web = new WebView(this);
        // JavaScript is needed for the bridge. File and content access are off because all content
        // comes through shouldInterceptRequest.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        // Exposes Bridge to the page as window.AndroidBle.
        web.addJavascriptInterface(new Bridge(), "AndroidBle");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true blocks every navigation, so the WebView stays on the loaded page.
                return true;
            }

            // Serves the bundled assets for the virtual host; anything else gets an empty response.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                String path = url.getPath();
                if ("https".equals(url.getScheme()) && HOST.equals(url.getHost()) && path != null) {
                    String contentType = null;
                    switch (path) {
                        case "/index.html":
                            contentType = "text/html";
                            break;
                        case "/style.css":
                            contentType = "text/css";
                            break;
                        case "/app.js":
                        case "/bluetooth.js":
                        case "/protocol.mjs":
                            contentType = "text/javascript";
                            break;
                        default:
                            break;
                    }
                    if (contentType != null) {
                        try {
                            // Dropping the leading slash gives the asset name. A missing asset
                            // throws IOException and falls through to the empty reply.
                            InputStream body = getAssets().open(path.substring(1));
                            return new WebResourceResponse(contentType, "UTF-8", body);
                        } catch (IOException ignored) {
                        }
                    }
                }
                return new WebResourceResponse(
                    "text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])
                );
            }
        });
        setContentView(web);
        web.loadUrl("https://" + HOST + "/index.html");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 matches the save intent from Bridge.saveCsv. A null csv means no save is
        // pending.
        if (requestCode != 2 || csv == null) {
            return;
        }
        try {
            // A cancelled picker returns without writing, and the finally block still clears csv
            // so a new save can start.
            if (resultCode != RESULT_OK || data == null || data.getData() == null) {
                return;
            }
            try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                if (out == null) {
                    // openOutputStream can return null; that case is treated as an I/O failure so
                    // the alert is shown.
                    throw new IOException();
                }
                out.write(csv.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException error) {
            new AlertDialog.Builder(this).setMessage("無法儲存 CSV")
                .setPositiveButton("確定", null).show();
        } finally {
            csv = null;
        }
    }

    /**
     * Runs script in the page. Once onDestroy has nulled web, late callbacks become no-ops.
     */
    private void emit(String script) {
        if (web != null) {
            web.evaluateJavascript(script, null);
        }
    }

    /**
     * JSONObject.quote turns the message into an escaped string literal. For example, result(5,
     * false, "x") runs window.androidBleResult(5,false,"x"), while id 0 produces no call.
     */
    private void result(int id, boolean ok, String message) {
        if (id != 0) {
            emit("window.androidBleResult(" + id + "," + ok + "," + JSONObject.quote(message) + ")");
        }
    }

    /**
     * True only when every entry in PERMISSIONS is granted.
     */
    private boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void beginScan(int id) {
        // A scan is refused while another scan is pending or a link is open, and the caller's id
        // fails at once.
        if (scanId != 0 || gatt != null) {
            result(id, false, "藍牙忙碌，請稍後重試");
            return;
        }
        // scanId is set before asking for permissions, so onRequestPermissionsResult can tell that
        // the answer belongs to a live scan.
        scanId = id;
        selected = null;
        if (hasPermissions()) {
            startScan();
        } else {
            requestPermissions(PERMISSIONS, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] results
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Ignores other request codes, and a scan that already ended, for example through onStop.
        if (requestCode != 1 || scanId == 0) {
            return;
        }
        if (hasPermissions()) {
            startScan();
        } else {
            finishScan("請允許存取附近裝置");
        }
    }

    private void startScan() {
        // The scanner is null when there is no adapter or Bluetooth is off; the scan then ends
        // with a prompt to turn Bluetooth on.
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            finishScan("請開啟手機藍牙後重試");
            return;
        }
        devices.clear();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int type, ScanResult result) {
                // Results arrive off the main thread. Posting first and then checking scanCallback
                // drops hits that land after the scan stopped.
                handler.post(() -> {
                    if (scanCallback != this || result.getScanRecord() == null) {
                        return;
                    }
                    String found = result.getScanRecord().getDeviceName();
                    // Only advertised names starting with "APP-M26" are kept, and records without
                    // a name are skipped. That is why showDevices can read each name without a
                    // null check.
                    if (found != null && found.startsWith("APP-M26")) {
                        devices.put(result.getDevice().getAddress(), result);
                    }
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                handler.post(() -> {
                    if (scanCallback == this) {
                        finishScan("藍牙掃描失敗，請重試");
                    }
                });
            }
        };
        // Stored before startScan so that callbacks posted right away already see it as current.
        scanCallback = callback;
        try {
            // With no filters every advertisement is reported, and the name check above does the
            // filtering. Low-latency mode suits the short scan window.
            scanner.startScan(
                null,
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                callback
            );
        } catch (RuntimeException error) {
            finishScan("無法掃描藍牙裝置");
            return;
        }
        // Progress dialog; cancelling by button or back press ends the scan as cancelled.
        picker = new AlertDialog.Builder(this)
            .setTitle("搜尋 APP-M26 裝置").setMessage("正在掃描附近的開發板…")
            .setNegativeButton("取消", (dialog, which) -> finishScan("已取消選取"))
            .setOnCancelListener(dialog -> finishScan("已取消選取"))
            .show();
        // After 4 seconds the collected devices are listed, unless this scan was stopped or
        // replaced in the meantime.
        handler.postDelayed(() -> {
            if (scanCallback == callback) {
                showDevices();
            }
        }, 4000);
    }

    /**
     * Stops the scanner and dismisses whichever dialog is up, but leaves scanId alone so each
     * caller decides how the request ends.
     */
    private void stopScan() {
        if (scanCallback != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (RuntimeException ignored) {
            }
            // Cleared so that queued results and the 4-second timer see the scan as over.
            scanCallback = null;
        }
        if (picker != null) {
            picker.dismiss();
        }
        picker = null;
    }

    private void finishScan(String message) {
        stopScan();
        // scanId is cleared before reporting, so a later scan call is not refused as busy.
        int id = scanId;
        scanId = 0;
        result(id, false, message);
    }

    private void showDevices() {
        // Closes the progress dialog and stops scanning; the collected devices stay in the map.
        stopScan();
        if (devices.isEmpty()) {
            finishScan("找不到 APP-M26 裝置，請確認開發板已開機且未被其他裝置連線");
            return;
        }
        List<ScanResult> found = new ArrayList<>(devices.values());
        CharSequence[] names = new CharSequence[found.size()];
        for (int i = 0; i < found.size(); i++) {
            names[i] = found.get(i).getScanRecord().getDeviceName();
        }
        picker = new AlertDialog.Builder(this).setTitle("選擇 APP-M26 裝置")
            .setItems(names, (dialog, which) -> {
                // Choosing an entry stores the device and resolves the scan with its name. picker
                // is only nulled here because the list dialog closes itself after an item click.
                selected = found.get(which).getDevice();
                int id = scanId;
                scanId = 0;
                picker = null;
                result(id, true, names[which].toString());
            })
            .setNegativeButton("取消", (dialog, which) -> finishScan("已取消選取"))
            .setOnCancelListener(dialog -> finishScan("已取消選取"))
            .show();
    }

    private void beginConnect(int id) {
        // Needs a device from a finished scan, no open link, and granted permissions.
        if (selected == null || gatt != null || !hasPermissions()) {
            result(id, false, "無法連接，請重新選取開發板");
            return;
        }
        connectId = id;
        try {
            // autoConnect false makes a direct connection attempt over LE transport. Progress
            // arrives in callbacks.
            gatt = selected.connectGatt(this, false, callbacks, BluetoothDevice.TRANSPORT_LE);
        } catch (RuntimeException error) {
            closeLink("無法連接開發板");
            return;
        }
        if (gatt == null) {
            closeLink("無法連接開發板");
        }
        // Ten-second limit covers connecting, discovery and subscribing. onDescriptorWrite clears
        // connectId on success, so for example connect(7) still unfinished after 10 s closes the
        // link and fails id 7.
        handler.postDelayed(() -> {
            if (connectId == id) {
                closeLink("藍牙連線逾時");
            }
        }, 10000);
    }

    private void writePacket(int id, String encoded) {
        // Only one write at a time, and only after setup finished (connectId 0) with RX found.
        if (gatt == null || rx == null || connectId != 0 || writeId != 0 || !hasPermissions()) {
            result(id, false, "藍牙目前無法寫入");
            return;
        }
        try {
            // Invalid Base64 throws IllegalArgumentException, which is caught below. Packets must
            // be 1 to 20 bytes: 28 Base64 characters decode to 20 bytes and pass, while 21 bytes
            // are rejected.
            byte[] packet = Base64.decode(encoded, Base64.DEFAULT);
            if (packet.length == 0 || packet.length > 20) {
                throw new IllegalArgumentException();
            }
            // Uses acknowledged writes when RX supports them, and write without response
            // otherwise.
            boolean withResponse =
                (rx.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
            rx.setWriteType(
                withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            );
            rx.setValue(packet);
            // Set before issuing the write so the completion callback, posted to this thread
            // later, finds it.
            writeId = id;
            if (!gatt.writeCharacteristic(rx)) {
                writeId = 0;
                result(id, false, "藍牙寫入失敗");
                return;
            }
            // If no completion arrives within two seconds, the whole link is torn down and the
            // write fails.
            handler.postDelayed(() -> {
                if (writeId == id) {
                    closeLink("藍牙寫入逾時");
                }
            }, 2000);
        } catch (RuntimeException error) {
            writeId = 0;
            result(id, false, "藍牙寫入失敗");
        }
    }

    private void closeLink(String message) {
        // gatt is nulled first so callbacks still queued for the old instance are ignored. Any
        // pending connect and write then fail with the message and are cleared, and the page is
        // told the link is down, even when no link was open.
        BluetoothGatt current = gatt;
        gatt = null;
        rx = null;
        if (current != null) {
            try {
                current.disconnect();
            } catch (RuntimeException ignored) {
            }
            try {
                current.close();
            } catch (RuntimeException ignored) {
            }
        }
        result(connectId, false, message);
        result(writeId, false, message);
        writeId = 0;
        connectId = 0;
        emit("window.androidBleDisconnected()");
    }

    /**
     * Callbacks arrive on a binder thread. Each posts to the handler and compares its instance
     * with gatt, so events from a closed connection do nothing.
     */
    private final BluetoothGattCallback callbacks = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt current, int status, int state) {
            handler.post(() -> {
                if (gatt != current) {
                    return;
                }
                // A failure status or disconnection ends the link. On connect, service discovery
                // starts and its result arrives in onServicesDiscovered.
                if (status != BluetoothGatt.GATT_SUCCESS
                    || state == BluetoothProfile.STATE_DISCONNECTED) {
                    closeLink("藍牙連線已中斷");
                } else if (state == BluetoothProfile.STATE_CONNECTED
                    && !current.discoverServices()) {
                    closeLink("無法探索藍牙服務");
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt current, int status) {
            handler.post(() -> {
                if (gatt != current) {
                    return;
                }
                // A failed status, a missing service, RX, TX or its descriptor, or a refused
                // notification setup all close the link.
                BluetoothGattService service = current.getService(SERVICE);
                BluetoothGattCharacteristic tx =
                    service == null ? null : service.getCharacteristic(TX);
                rx = service == null ? null : service.getCharacteristic(RX);
                BluetoothGattDescriptor descriptor =
                    tx == null ? null : tx.getDescriptor(CCCD);
                if (status != BluetoothGatt.GATT_SUCCESS || rx == null
                    || descriptor == null || !current.setCharacteristicNotification(tx, true)) {
                    closeLink("找不到開發板的藍牙服務");
                    return;
                }
                // Writing the descriptor subscribes to TX. Its completion in onDescriptorWrite is
                // what resolves the connect request.
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!current.writeDescriptor(descriptor)) {
                    closeLink("無法訂閱感測器資料");
                }
            });
        }

        @Override
        public void onDescriptorWrite(
            BluetoothGatt current, BluetoothGattDescriptor descriptor, int status
        ) {
            handler.post(() -> {
                // connectId 0 means no connect is pending, for example because the timeout already
                // fired.
                if (gatt != current || connectId == 0) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    closeLink("無法訂閱感測器資料");
                    return;
                }
                int id = connectId;
                connectId = 0;
                result(id, true, "");
            });
        }

        @Override
        public void onCharacteristicChanged(
            BluetoothGatt current, BluetoothGattCharacteristic characteristic
        ) {
            // One form reads the value from the characteristic and the other receives it directly;
            // both go to notifyValue.
            notifyValue(current, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(
            BluetoothGatt current, BluetoothGattCharacteristic characteristic, byte[] value
        ) {
            notifyValue(current, characteristic, value);
        }

        private void notifyValue(
            BluetoothGatt current, BluetoothGattCharacteristic characteristic, byte[] value
        ) {
            if (value == null) {
                return;
            }
            // Encoded before posting. The page receives Base64 through window.androidBleNotify,
            // but only for TX on the live connection.
            String encoded = Base64.encodeToString(value, Base64.NO_WRAP);
            handler.post(() -> {
                if (gatt == current && TX.equals(characteristic.getUuid())) {
                    emit("window.androidBleNotify(" + JSONObject.quote(encoded) + ")");
                }
            });
        }

        @Override
        public void onCharacteristicWrite(
            BluetoothGatt current, BluetoothGattCharacteristic characteristic, int status
        ) {
            handler.post(() -> {
                if (gatt != current || writeId == 0) {
                    return;
                }
                int id = writeId;
                writeId = 0;
                // The same message is passed on success; the page goes by the ok flag.
                result(id, status == BluetoothGatt.GATT_SUCCESS, "藍牙寫入失敗");
            });
        }
    };

    /**
     * Methods called from page JavaScript off the main thread. Each only posts to the handler, so
     * the work runs on the main thread in call order.
     */
    public final class Bridge {
        @JavascriptInterface
        public void scan(int id) {
            handler.post(() -> beginScan(id));
        }

        @JavascriptInterface
        public void connect(int id) {
            handler.post(() -> beginConnect(id));
        }

        @JavascriptInterface
        public void disconnect() {
            // Always accepted; with no link open, the page still receives androidBleDisconnected.
            handler.post(() -> closeLink("已中斷連線"));
        }

        @JavascriptInterface
        public void write(int id, String base64) {
            handler.post(() -> writePacket(id, base64));
        }

        @JavascriptInterface
        public void saveCsv(String data) {
            handler.post(() -> {
                // While a save is in progress, further calls are ignored without any reply.
                if (csv != null) {
                    return;
                }
                csv = data;
                // System picker for creating a CSV document. The chosen Uri comes back in
                // onActivityResult under code 2.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .setType("text/csv");
                intent.putExtra(Intent.EXTRA_TITLE, "masters26-temperature.csv");
                startActivityForResult(intent, 2);
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground aborts a pending scan and closes any link, failing their pending
        // ids.
        if (scanId != 0) {
            finishScan("已離開掃描畫面");
        }
        if (gatt != null) {
            closeLink("已離開控制畫面");
        }
    }

    @Override
    protected void onDestroy() {
        // web is nulled before destroy so that later emits are skipped.
        WebView current = web;
        web = null;
        if (current != null) {
            current.destroy();
        }
        super.onDestroy();
    }
}
