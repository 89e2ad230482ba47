/*
 * Android screen that lets the user pick a bonded Bluetooth device, connect to it through BleUtil
 * and send it fixed text commands. The chosen MAC address lives in the TextView tv1, and every
 * button reads it through getAddress at click time. Connect must be pressed, and service discovery
 * must finish, before any send reaches the device; until then BleUtil.send logs and returns false,
 * and this screen does not check that result. The class also holds a second GATT path of its own
 * (run, leScanCallback, gattCallback) that keeps the client and its write and notify
 * characteristics in fields instead of in BleUtil's maps.
 */
package cn.ku52.iot;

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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BleActivity extends AppCompatActivity {

    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    private static final int STATE_CONNECTED = BluetoothProfile.STATE_CONNECTED;
    private static final int STATE_CONNECTING = BluetoothProfile.STATE_CONNECTING;
    private static final int STATE_DISCONNECTED = BluetoothProfile.STATE_DISCONNECTED;

    private BluetoothAdapter bluetoothAdapter;
    private boolean mScanning;
    private Handler handler;
    BluetoothGatt bluetoothGatt;
    BluetoothGattCharacteristic mNotifyCharacteristic;
    BluetoothGattCharacteristic mWriteCharacteristic;

    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Delay in milliseconds that scanLeDevice passes to handler.postDelayed before it stops the LE
     * scan.
     */
    private static final long SCAN_PERIOD = 10000;  // 10s
    /**
     * Holds the picker most recently built by showSingleAlertDialog, so that picker's item
     * listener can dismiss it.
     */
    AlertDialog alertDialog;

    static final String TAG = "BleActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble);

        // One BleUtil is created per onCreate and captured by every listener below, so all buttons
        // share the same GATT and characteristic maps.
        final BleUtil bleUtil = new BleUtil(getApplicationContext());

        // available checks only the BLE system feature, and init also needs an adapter that is
        // switched on. On either failure the method returns before any listener is attached, so
        // the buttons then do nothing.
        if (!bleUtil.available()) {
            Toast.makeText(this, "设备不支持BLE", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!bleUtil.init()) {
            Toast.makeText(this, "蓝牙不可用", Toast.LENGTH_SHORT).show();
            return;
        }



        //选择蓝牙
        findViewById(R.id.btnChoose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // names and values are parallel lists: index i in both refers to the same bonded
                // device, which is how the dialog maps a tapped name back to its address. Only
                // paired devices are listed; nothing is scanned here.
                List<String> names = new ArrayList<String>();
                List<String> values = new ArrayList<String>();
                Set<BluetoothDevice> bluetoothDevices = bleUtil.getBluetoothDevices();
                for(BluetoothDevice device : bluetoothDevices){
                    names.add(device.getName());
                    values.add(device.getAddress());
                }
                showSingleAlertDialog(names,values);
            }
        });

        findViewById(R.id.btnConn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connects to whatever address tv1 holds at this moment. The later sends work only
                // after this connection has discovered the service and stored its write
                // characteristic.
                bleUtil.connect(getAddress());
            }
        });

        findViewById(R.id.btnOn1_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each command is a plain string that BleUtil.send writes to the device's write
                // characteristic. If tv1's address has not reached that point, send logs and
                // returns false.
                bleUtil.send(getAddress(),"ON1");
            }
        });
        findViewById(R.id.btnOff1_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bleUtil.send(getAddress(),"OFF1");
            }
        });
        findViewById(R.id.btnOn1_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bleUtil.send(getAddress(),"ON2");
            }
        });
        findViewById(R.id.btnOff1_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bleUtil.send(getAddress(),"OFF2");
            }
        });

        findViewById(R.id.btnOn1_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bleUtil.send(getAddress(),"ON3");
            }
        });
        findViewById(R.id.btnOff1_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bleUtil.send(getAddress(),"OFF3");
            }
        });

        findViewById(R.id.btnToggle1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bleUtil.send(getAddress(),"TOGGLE1");
            }
        });
        findViewById(R.id.btnToggle2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bleUtil.send(getAddress(),"TOGGLE2");
            }
        });
        findViewById(R.id.btnToggle3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bleUtil.send(getAddress(),"TOGGLE3");
            }
        });

        //wifi
        findViewById(R.id.btnWifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SSID and password go out as two separate writes with prefixes; for example, SSID
                // home and password abc are sent as WIFI_SSID_home and then WIFI_PWD_abc.
                String ssid = ((TextView) findViewById(R.id.tvWifiSSID)).getText().toString();
                String pwd = ((TextView) findViewById(R.id.tvWifiPWD)).getText().toString();
                bleUtil.send(getAddress(),"WIFI_SSID_"+ssid);
                try {
                    // The 500 ms pause runs on the UI thread and spaces the two writes. Android
                    // accepts one outstanding GATT write per client, so a second
                    // writeCharacteristic issued before the first completes can be rejected.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                bleUtil.send(getAddress(),"WIFI_PWD_"+pwd);
            }
        });

        findViewById(R.id.btnOta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bleUtil.send(getAddress(),"OTA_START");
            }
        });
        findViewById(R.id.btnReboot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bleUtil.send(getAddress(),"RESTART");
            }
        });

    }

    /**
     * Reads tv1 again on every call instead of caching it, so picking another device in the dialog
     * redirects every later button.
     */
    private String getAddress(){
        TextView tv1 = findViewById(R.id.tv1);
        return tv1.getText().toString();
    }


    private void run(){

        // 构造蓝牙适配器
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // When the adapter is missing or off, a system enable request is started with
        // REQUEST_ENABLE_BT. The code carries on without waiting for the user's answer.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // scanLeDevice posts its delayed stop through this handler, so the handler has to be set
        // before any scan starts. The handler itself only logs the messages it receives.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "handleMessage: " + msg.toString());
            }
        };


        // Without an adapter there is nothing to connect with.
        if (bluetoothAdapter == null) return;
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice("FC:F5:C4:61:8E:EA");
        // autoConnect is false, so this is one direct attempt. Events arrive in gattCallback,
        // whose handlers work through the bluetoothGatt field set here.
        bluetoothGatt = device.connectGatt(this,false,gattCallback);


    }

    /**
     * Filled by leScanCallback, with each device kept once.
     */
    public ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<BluetoothDevice>();

    /**
     * true starts a scan and schedules a stop after SCAN_PERIOD; false stops the scan at once.
     * mScanning follows both paths.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "scanLeDevice: Stop");
                    mScanning = false;
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            }, SCAN_PERIOD);

            Log.d(TAG, "scanLeDevice: start");
            mScanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            mScanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {

            // The scan callback fires again for every advertisement, so duplicates are dropped.
            // contains relies on BluetoothDevice.equals, which compares addresses.
            if(!bluetoothDevices.contains(bluetoothDevice)){
                bluetoothDevices.add(bluetoothDevice);
                Log.d(TAG, "扫描 "+bluetoothDevice.getAddress()+ " "+  bluetoothDevice.getName());

            }

        }

    };

    final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // 连接状态改变
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "bleCallback");
            // Service discovery is requested only after the link is up, and its result arrives in
            // onServicesDiscovered.
            if(newState == BluetoothProfile.STATE_CONNECTED) {
                            bluetoothGatt.discoverServices();
                Log.d(TAG, "蓝牙已连接:"+gatt.getDevice().getAddress());
            } else if(newState == BluetoothProfile.STATE_DISCONNECTED){
                Log.d(TAG, "蓝牙已断开连接:"+gatt.getDevice().getAddress());
            }
        }

        // 收到新服务
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "发现GATT服务");
                UUID SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
                BluetoothGattService service = gatt.getService(SERVICE_UUID);
                UUID UUID_TX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
                mWriteCharacteristic = service.getCharacteristic(UUID_TX);
                UUID UUID_RX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
                mNotifyCharacteristic = service.getCharacteristic(UUID_RX);
                // Notifications need two steps: setCharacteristicNotification makes the local
                // stack deliver changes, and writing the client characteristic configuration
                // descriptor (0x2902) asks the peripheral to send them.
                gatt.setCharacteristicNotification(mNotifyCharacteristic, true);
                UUID UUID_DESC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                BluetoothGattDescriptor descriptor = mNotifyCharacteristic.getDescriptor(UUID_DESC);
                if(descriptor != null) {
                    int properties = mNotifyCharacteristic.getProperties();
                    // NOTIFY is preferred when the characteristic offers both NOTIFY and INDICATE.
                    // If it offers neither, the descriptor is written with whatever value it
                    // already held.
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    }
                    gatt.writeDescriptor(descriptor);
                }
            }
        }

        // 读取返回数据
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        // 通知更新
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            try {
                // Each notification is decoded as UTF-8 text, logged, and answered by writing
                // "hello" to the write characteristic.
                String res = new String(characteristic.getValue(), "UTF-8");
                Log.d(TAG, "收到数据"+res);

                mWriteCharacteristic.setValue("hello");
                bluetoothGatt.writeCharacteristic(mWriteCharacteristic);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };

    public void showSingleAlertDialog(List<String> names,List<String> values) {
        // Converted to arrays because setItems takes an array. The address array is captured by
        // the item listener below.
        String[] items = names.toArray(new String[0]);
        String[] address = values.toArray(new String[0]);

        AlertDialog.Builder alertBuilder=new AlertDialog.Builder(this);

        alertBuilder.setTitle("请选择蓝牙设备：");
        // i is the index of the tapped row, and the same index into address, so tv1 receives the
        // MAC of the name the user tapped.
        alertBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                TextView tv1 = BleActivity.this.findViewById(R.id.tv1);
                tv1.setText(address[i]);
                alertDialog.dismiss();
            }
        });

        // Stored in the field before show, so the item listener can reach it to dismiss it.
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

}
