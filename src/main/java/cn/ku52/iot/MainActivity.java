/*
 * Drives two Bluetooth serial devices from one screen. Each of two connect buttons opens an RFCOMM
 * socket to a fixed remote device on a background thread, and the matching On and Off buttons
 * write a newline-terminated text command to that socket's output stream, so a connect must
 * succeed before its On and Off presses can send anything. The two socket fields are the state
 * shared between the UI-thread click handlers and the connect threads. onCreate also gets the
 * default adapter, turns it on if it is off, logs the bonded devices, asks for coarse location on
 * newer Android versions, registers a receiver for discovery broadcasts and starts a scan.
 * onDestroy undoes the registration and closes any open sockets.
 */
package cn.ku52.iot;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    /**
     * btSocket1 serves the buttons without a suffix and btSocket2 the "2" buttons; each stays null
     * until its connect button creates it, and is closed and cleared again when that connect fails.
     */
    volatile BluetoothSocket btSocket1,btSocket2;
    BluetoothGatt mBluetoothGatt;
    public ArrayList<String> arrayList = new ArrayList<String>();
    public ArrayList<String> deviceName = new ArrayList<String>();
    /**
     * Tag for every log line written by this activity and its receiver.
     */
    private static String TAG = "MainActivityBluetooth";
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 12345;
    /**
     * Request code passed to requestPermissions in onCreate and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 123456;
    /**
     * Set in onCreate from getDefaultAdapter; it stays null on a device without Bluetooth, which
     * the connect handlers and onDestroy check before using it.
     */
    BluetoothAdapter blueadapter;
    /**
     * Each is set by its connect button just before the connect thread starts, and that thread
     * reads it to create the socket.
     */
    BluetoothDevice btDev1,btDev2;

    /**
     * 蓝牙搜索广播接收器
     */
    public final BroadcastReceiver searchDevices = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String str = device.getName() + '|' + device.getAddress();
                Log.d(TAG, "BlueTooth搜索到的设备:"+str);

                List<String> s = new ArrayList<String>();
                if(s.indexOf(str)==-1)s.add(str); //防止重复添加
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                Log.d(TAG, "正在扫描");
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                Log.d(TAG, "扫描完成");
            } else {
                Log.d(TAG, action);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Connect handler for the first device; the socket it opens is the one used by btnOn and
        // btnOff.
        findViewById(R.id.btnConn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a socket exists (connecting or connected), later presses return here; a
                // failed connect clears it so that the next press tries again.
                if(btSocket1!=null || blueadapter==null) return;

                //Get BT device by address
                btDev1 = blueadapter.getRemoteDevice("FC:F5:C4:61:8E:EA"); //填入蓝牙目标设备的mac地址
                //Standard SerialPortService ID (此为蓝牙串口服务的UUID)
                final UUID myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                // A new thread is started for each accepted press, and the outcome is reported
                // only through a toast.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // The field is assigned before connect() runs, so a press made while
                            // connecting already finds it non-null and returns early.
                            btSocket1 = btDev1.createRfcommSocketToServiceRecord(myUUID);//创建套接字
                            // connect() blocks the calling thread until the link opens or throws,
                            // so it runs on a thread of its own and the toasts go back to the UI
                            // thread.
                            btSocket1.connect();//连接
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this,"连接成功",Toast.LENGTH_SHORT).show();
                                }
                            });
                        }catch (final Exception e){
                            e.printStackTrace();
                            try {
                                // Closing releases whatever the half-built socket holds before the
                                // field is cleared; an IOException from close is dropped, so the
                                // toast reports the connect error instead.
                                if(btSocket1!=null) btSocket1.close();
                            } catch (IOException ignored) {
                            }
                            btSocket1 = null;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        });
        // Sends ON to the first device; for this ASCII text getBytes yields the three bytes 'O',
        // 'N' and a newline under any default charset.
        findViewById(R.id.btnOn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //用于接收和发送数据的流
                try {

                    // If the connect button has not been pressed, btSocket1 is null; the exception
                    // is caught below and shown.
                    OutputStream mmOutStream = btSocket1.getOutputStream();
                    //需要发送的信息
                    String sendmsg = "ON\n";
                    // The write runs on the UI thread, straight to the socket's output stream,
                    // with no buffering in between.
                    mmOutStream.write(sendmsg.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Same as btnOn but sends OFF, four bytes with the newline; it too needs a connected
        // btSocket1.
        findViewById(R.id.btnOff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //用于接收和发送数据的流
                try {

                    OutputStream mmOutStream = btSocket1.getOutputStream();
                    //需要发送的信息
                    String sendmsg = "OFF\n";
                    mmOutStream.write(sendmsg.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Mirrors the first connect handler for the second device, with its own device and socket
        // fields, so the two connections are opened, failed and retried independently.
        findViewById(R.id.btnConn2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(btSocket2!=null || blueadapter==null) return;

                //Get BT device by address
                btDev2 = blueadapter.getRemoteDevice("4C:11:AE:F5:02:32"); //填入蓝牙目标设备的mac地址
                //Standard SerialPortService ID (此为蓝牙串口服务的UUID)
                final UUID myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // As with btSocket1, assigning the field before connect() makes a
                            // repeat press return while this connect is in progress.
                            btSocket2 = btDev2.createRfcommSocketToServiceRecord(myUUID);//创建套接字
                            btSocket2.connect();//连接
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this,"连接成功",Toast.LENGTH_SHORT).show();
                                }
                            });
                        }catch (final Exception e){
                            e.printStackTrace();
                            try {
                                // The failed socket is closed and the field cleared below, so the
                                // next press of btnConn2 starts a fresh attempt.
                                if(btSocket2!=null) btSocket2.close();
                            } catch (IOException ignored) {
                            }
                            btSocket2 = null;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        });
        // Sends "ON\n" over the second device's socket.
        findViewById(R.id.btnOn2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //用于接收和发送数据的流
                try {

                    // As with btSocket1, a null btSocket2 ends in a caught, shown exception.
                    OutputStream mmOutStream = btSocket2.getOutputStream();
                    //需要发送的信息
                    String sendmsg = "ON\n";
                    mmOutStream.write(sendmsg.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Sends "OFF\n" over the second device's socket.
        findViewById(R.id.btnOff2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //用于接收和发送数据的流
                try {

                    OutputStream mmOutStream = btSocket2.getOutputStream();
                    //需要发送的信息
                    String sendmsg = "OFF\n";
                    mmOutStream.write(sendmsg.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                }
            }
        });


        //Get on board BT adapter
        blueadapter = BluetoothAdapter.getDefaultAdapter();

        // Without an adapter onCreate stops here: the button listeners are already set, but no
        // receiver is registered and no scan starts.
        if (blueadapter == null) {
            Log.i(TAG, "不支持蓝牙");
            return;
        }
        if (!blueadapter.isEnabled())
        {
            // enable() only starts switching the adapter on and returns at once, so the steps
            // below can run before the adapter is actually on.
            blueadapter.enable();   //如果蓝牙未开启就打开
        }
        Set<BluetoothDevice> pairedDevices = blueadapter.getBondedDevices();
        // An empty bonded set logs a single line instead of one line per device.
        if (pairedDevices.size() > 0) {
            // 将已配对设备的名字和地址输出到日志
            for (BluetoothDevice device : pairedDevices) {
                String str = device.getName() + '|' + device.getAddress();
                Log.d(TAG, "BlueTooth已配对的设备:"+str);
            }
        } else {
            Log.d(TAG, "BlueTooth未匹配设备");
        }

        // From API 23 location is a runtime permission, and discovery results need it; on older
        // versions the manifest grant is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 尚未获得定位权限时申请该权限
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSION_REQUEST_COARSE_LOCATION);
        }

        //注册蓝牙搜索广播
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered once per action; the single unregisterReceiver call in
        // onDestroy removes all three filters.
        registerReceiver(searchDevices, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        registerReceiver(searchDevices, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(searchDevices, filter);
        // Called only after the receiver is registered, so the scan-started broadcast and every
        // found device reach it.
        doDiscovery();
    }
    /**
     * Toggles scanning: a running scan is cancelled, otherwise one is started; from onCreate, with
     * no scan running, this normally starts a scan.
     */
    public void doDiscovery() {
        if (blueadapter.isDiscovering()) {
            blueadapter.cancelDiscovery();
        } else {
            blueadapter.startDiscovery();
        }
    }

    /**
     * Matches only the coarse location request; grantResults[0] holds the answer for the single
     * permission that was asked for.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 用户已经允许该权限
                } else {
                    // 用户拒绝申请该权限
                }
                break;
        }
    }

    /**
     * Closing a socket ends its link; a connect() still blocked on a connect thread is aborted by
     * close and throws there, which sends that thread into its catch block.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is registered only when there is an adapter.
        if (blueadapter != null) unregisterReceiver(searchDevices);
        try {
            if (btSocket1 != null) btSocket1.close();
            if (btSocket2 != null) btSocket2.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void test(){
    }
}
