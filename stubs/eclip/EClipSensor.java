// Stand-in for the e-Clip sensor, a Bluetooth LE device: it plays the sensor on Robolectric's
// Bluetooth shadows for the start and the tests.
package eclip;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.sydadex.elepho.ble.ble.GattAttributes;

import java.util.Arrays;
import java.util.UUID;

/**
 * Answers the app's LE scan as "e-Clip", offers the sensor's service when the app connects GATT,
 * and sends the readings and RSSI values that its caller gives it. Bluetooth must be on first.
 */
public class EClipSensor {

    public static final String ADDRESS = "00:11:22:33:44:55";

    private final BluetoothGattCharacteristic readings = new BluetoothGattCharacteristic(
            UUID.fromString(GattAttributes.NOTIFY_CHARACTERISTIC),
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private int rssi = -60;

    /** Puts the sensor in range of the phone's default adapter. */
    public EClipSensor() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("e-Clip");
        final BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(GattAttributes.SENSOR_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        readings.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(readings);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(GattAttributes.AUX_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).allowCharacteristicNotification(readings);
            shadowOf(newGatt).setRssi(rssi);
            // A real link comes up a moment after the request.
            handler.post(() -> shadowOf(newGatt).notifyConnection(ADDRESS));
        });
        final ScanResult advertisement = new ScanResult(device, null, rssi, 0);
        final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Advertises ten times a second: each running LE scan hears it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                }
                handler.postDelayed(this, 100);
            }
        });
    }

    /** Notifies a reading, the temperature in °C and the battery percent, once the app asked for them. */
    public void send(int celsius, int batteryPercent) {
        byte[] value = {(byte) celsius, (byte) batteryPercent};
        readings.setValue(value);
        BluetoothGattDescriptor config =
                readings.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (gatt != null && Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, readings, value);
        }
    }

    /** The signal strength that the app's next RSSI reads get. */
    public void setRssi(int rssi) {
        this.rssi = rssi;
        if (gatt != null) {
            shadowOf(gatt).setRssi(rssi);
        }
    }

    /** Drops the link, as when the sensor goes out of range or off. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }
}
