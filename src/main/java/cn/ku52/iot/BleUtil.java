/*
 * Keeps one Bluetooth adapter and any number of BLE GATT connections, each keyed by the exact MAC
 * address string the caller passes in. Callers are expected to run available and then init, which
 * sets the adapter that getBluetoothDevices and connect use. connect opens a GATT client and
 * stores it at once. Its callback starts discovery when the link comes up, then stores the
 * service's write and notify characteristics and turns on notifications. send needs both the
 * client and the write characteristic for an address. A disconnect closes and removes only the
 * client entry, so isConnected and send fail for that address until connect is called again.
 */
package cn.ku52.iot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BleUtil {

    private final String TAG = "BleUtil";
    Context context;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * A device can be sent to only after both this map (filled at connect) and
     * WriteCharacteristicList (filled after discovery) hold its address. The GATT callbacks fill
     * them on a binder thread while the UI reads them, so they are synchronized.
     */
    Map<String, BluetoothGatt> bluetoothGattList = Collections.synchronizedMap(new HashMap<>());
    Map<String, BluetoothGattCharacteristic> WriteCharacteristicList = Collections.synchronizedMap(new HashMap<>());
    Map<String, BluetoothGattCharacteristic> notifyCharacteristicList = Collections.synchronizedMap(new HashMap<>());

    /**
     * Service and characteristic UUIDs: TX is the characteristic written by send, and RX is the
     * one subscribed for notifications.
     */
    private final String SERVICE_UUID = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";
    private final String CHARACTERISTIC_UUID_RX = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E";
    private final String CHARACTERISTIC_UUID_TX = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E";

    public BleUtil(Context context){
        this.context = context;
    }

    /**
     * Returns true only when an adapter exists and is enabled. A false result still leaves
     * bluetoothAdapter set whenever the manager returned one.
     */
    public boolean init(){

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        return !(bluetoothAdapter == null || !bluetoothAdapter.isEnabled());
    }

    /**
     * Returns the paired devices known to the adapter, not scan results.
     */
    public Set<BluetoothDevice> getBluetoothDevices(){
        return bluetoothAdapter.getBondedDevices();
    }

    /**
     * Checks only the BLE feature flag, not whether Bluetooth is switched on.
     */
    public boolean available(){
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }else{
            return true;
        }
    }

    /**
     * Returns false only when getRemoteDevice throws, as it does for a malformed address string.
     * true means the attempt was started, not that the link is up.
     */
    public boolean connect(String address){

        BluetoothDevice device;
        try{
            device = bluetoothAdapter.getRemoteDevice(address);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        // autoConnect is false, so this is one direct attempt. Connecting the same address again
        // closes the client held for it and replaces its entry in bluetoothGattList.
        BluetoothGatt previous = bluetoothGattList.get(address);
        if(previous != null) previous.close();
        // The callback captures address, so everything it stores is keyed by the string the caller
        // passed, not by the address the device reports.
        final BluetoothGatt bluetoothGatt = device.connectGatt(context,false, new BluetoothGattCallback() {
            // 连接状态改变
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if(newState == BluetoothProfile.STATE_CONNECTED) {

                    Log.d(TAG, "蓝牙已连接:"+gatt.getDevice().getAddress());
                    gatt.discoverServices();
                } else if(newState == BluetoothProfile.STATE_DISCONNECTED){
                    Log.d(TAG, "蓝牙已断开连接:"+gatt.getDevice().getAddress());
                    // The dropped client is closed and forgotten; connect() opens a new one.
                    gatt.close();
                    // The identity check leaves the map alone when it already holds a newer client
                    // for the same address.
                    if(bluetoothGattList.get(address) == gatt) bluetoothGattList.remove(address);
                }
            }

            // 收到新服务
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // On a failed discovery nothing is stored, so send keeps returning false for this
                // address.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "发现GATT服务");
                    BluetoothGattService service = gatt.getService(UUID.fromString(SERVICE_UUID));
                    if(service == null){
                        Log.d(TAG,"指定设备未提供Service: SERVICE_UUID");
                        return;
                    }

                    // Each missing piece logs and returns. The write characteristic is stored
                    // before RX is looked up, so a device without RX can still be sent to but
                    // delivers no notifications.
                    BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(UUID.fromString(CHARACTERISTIC_UUID_TX));
                    if(writeCharacteristic == null){
                        Log.d(TAG,"指定设备未提供Characteristic: UUID_TX");
                        return;
                    }
                    WriteCharacteristicList.put(address,writeCharacteristic);

                    BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(UUID.fromString(CHARACTERISTIC_UUID_RX));
                    if(notifyCharacteristic == null){
                        Log.d(TAG,"指定设备未提供Characteristic: UUID_RX");
                        return;
                    }
                    notifyCharacteristicList.put(address,notifyCharacteristic);

                    // As in the descriptor step elsewhere, the local subscription and the 0x2902
                    // descriptor write are both needed for the peripheral to push changes.
                    gatt.setCharacteristicNotification(notifyCharacteristic, true);
                    UUID UUID_DESC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                    BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(UUID_DESC);
                    if(descriptor != null) {
                        int properties = notifyCharacteristic.getProperties();
                        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        } else if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        }
                        gatt.writeDescriptor(descriptor);
                    }
                }
            }

            // 通知更新
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                try {
                    // Incoming notifications are only decoded as UTF-8 and logged here.
                    String res = new String(characteristic.getValue(), "UTF-8");
                    Log.d(TAG, "收到数据: "+res);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        // Stored as soon as connectGatt returns, before any callback runs. Because the key is the
        // raw string, "aa:bb…" and "AA:BB…" would be separate entries.
        bluetoothGattList.put(address, bluetoothGatt);

        return true;
    }

    /**
     * "Connected" here means discovery succeeded once and the link has not dropped since: the
     * disconnect callback removes the address from bluetoothGattList.
     */
    public boolean isConnected(String address){

        // Both maps must hold the address and both values must be non-null.
        if(bluetoothGattList.containsKey(address) && WriteCharacteristicList.containsKey(address)){

            BluetoothGatt bluetoothGatt = bluetoothGattList.get(address);
            BluetoothGattCharacteristic characteristic = WriteCharacteristicList.get(address);
            return (bluetoothGatt!= null && characteristic != null);
        }
        return false;
    }
    /**
     * Returns true only when both entries exist, setValue accepts msg and writeCharacteristic
     * accepts the request. true means the write was queued, not that it was delivered.
     */
    public boolean send(String address,String msg){
        if(bluetoothGattList.containsKey(address) && WriteCharacteristicList.containsKey(address)){
            BluetoothGatt bluetoothGatt = bluetoothGattList.get(address);
            BluetoothGattCharacteristic characteristic = WriteCharacteristicList.get(address);

            if(bluetoothGatt != null && characteristic != null){
                if(characteristic.setValue(msg)){
                    return bluetoothGatt.writeCharacteristic(characteristic);
                }else{
                    return false;
                }
            }else{
                Log.d(TAG, "服务不可用");
                return false;
            }
        }else{
            Log.d(TAG, "服务不可用");
            return false;
        }
    }

}
