/*
 * Stand-in for the APP-M26 board, a Bluetooth LE device, on top of Robolectric's Bluetooth
 * shadows. It advertises its name to the running scans, and when connected it accepts the link
 * and exposes the board's service: TX sends notifications and RX takes written packets.
 */
package tw.syvivan.racer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class Board {
    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(
        UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3"),
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE
    );
    private final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(
        UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616"),
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0
    );
    private final BluetoothGattService service = new BluetoothGattService(
        UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455"),
        BluetoothGattService.SERVICE_TYPE_PRIMARY
    );
    private final String name;
    /**
     * The link the app opened, set once it connects.
     */
    public BluetoothGatt gatt;

    public Board(String name, String address) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        tx.addDescriptor(new BluetoothGattDescriptor(
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            BluetoothGattDescriptor.PERMISSION_WRITE
        ));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * Sends one advertisement to every running scan. Its record holds a single field, the complete
     * local name (type 0x09), after its length byte.
     */
    public void advertise() {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[text.length + 2];
        record[0] = (byte) (text.length + 1);
        record[1] = 0x09;
        System.arraycopy(text, 0, record, 2, text.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0);
        for (ScanCallback callback : shadowOf(
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Sends value as a TX notification on the open link.
     */
    public void send(byte[] value) {
        tx.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, value);
    }

    private void accept(BluetoothGatt link) {
        gatt = link;
        ShadowBluetoothGatt board = shadowOf(link);
        board.addDiscoverableService(service);
        board.allowCharacteristicNotification(tx);
        board.notifyConnection(device.getAddress());
    }
}
