/*
 * Runs MainActivity under Robolectric with shadowed classic Bluetooth. At start-up the activity
 * turns the adapter on, logs bonded devices, asks for location permission and starts discovery.
 * Two connect buttons each open an RFCOMM socket to a fixed device, and their on/off buttons write
 * lines to it. Connecting happens off the UI thread and reports back through a toast, so tests
 * wait in toastAfter, which polls the toast count while idling the main looper. Socket behaviour
 * is rigged through nextSocket before the click that uses it.
 */
package cn.ku52.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The tag MainActivity logs under; logs() filters on it, so assertions only ever compare that
     * tag's messages.
     */
    private static final String TAG = "MainActivityBluetooth";

    private static List<String> logs() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static String read(InputStream in, int n) throws Exception {
        byte[] bytes = new byte[n];
        int got = 0;
        while (got < n) {
            // Loops because a single read may return fewer bytes than requested.
            got += in.read(bytes, got, n - got);
        }
        return new String(bytes, "US-ASCII");
    }

    /** Waits for the toast that a connecting thread sends back to the UI thread. */
    private static String toastAfter(int shown) throws InterruptedException {
        // Waits up to 500 rounds of 10 ms, about 5 s. Each round lets the connecting thread run,
        // then idles the main looper so a toast it posted gets shown. It stops as soon as the
        // count moves past shown; if none appears, it returns the latest toast anyway, so the
        // assertion fails instead of hanging.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == shown; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Presses a connect button and returns its toast. */
    private static String connect(MainActivity activity, int id) throws InterruptedException {
        // The count is taken before the click so that a toast from an earlier connect is not
        // mistaken for this one's.
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        return toastAfter(shown);
    }

    /** Robolectric hands every createRfcommSocketToServiceRecord call this socket until reset. */
    private static BluetoothSocket nextSocket() throws IOException {
        // The device is a throwaway: the returned socket is the shared one the activity will
        // receive, so configuring it configures the activity's next connection.
        return ShadowBluetoothDevice.newInstance("FC:F5:C4:61:8E:EA").createRfcommSocketToServiceRecord(null);
    }

    @Test
    public void startSwitchesAdapterOnLogsBondedDevicesAndAsksForLocation() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts off so the test can see the activity switch it on.
        shadowOf(adapter).setEnabled(false);
        BluetoothDevice relay = ShadowBluetoothDevice.newInstance("FC:F5:C4:61:8E:EA");
        shadowOf(relay).setName("relay");
        shadowOf(adapter).setBondedDevices(Collections.singleton(relay));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(adapter.isEnabled());
        assertTrue(logs().contains("BlueTooth已配对的设备:relay|FC:F5:C4:61:8E:EA"));
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void startWithoutBondedDevicesLogsNone() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(logs().contains("BlueTooth未匹配设备"));
    }

    @Test
    public void startWithoutAdapterLogsAndStops() {
        // Makes getDefaultAdapter report no adapter; the activity must then log this and stop
        // before requesting any permission.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(logs().contains("不支持蓝牙"));
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void device1ConnectsAndSendsOnOff() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnOn).performClick();   // not connected yet: nothing is sent

        assertEquals("连接成功", connect(activity, R.id.btnConn));
        assertEquals("FC:F5:C4:61:8E:EA", activity.btDev1.getAddress());
        assertTrue(activity.btSocket1.isConnected());

        activity.findViewById(R.id.btnOn).performClick();
        activity.findViewById(R.id.btnOff).performClick();
        InputStream sink = shadowOf(activity.btSocket1).getOutputStreamSink();
        // Seven bytes are ON, a newline, OFF and a newline; available() being zero then confirms
        // that the click before connecting wrote nothing.
        assertEquals("ON\nOFF\n", read(sink, 7));
        assertEquals(0, sink.available());
    }

    @Test
    public void connectLeavesTheScreenFreeWhileTheBoardAnswers() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BluetoothSocket socket = nextSocket();
        // Makes connect block until it is released, so the click can only return if connecting
        // runs on another thread.
        shadowOf(socket).blockConnect();
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            shadowOf(socket).unblockConnect();   // the board answers
        }).start();

        activity.findViewById(R.id.btnConn).performClick();
        assertEquals(0, ShadowToast.shownToastCount());   // the click returned before the answer
        // toastAfter(0) then waits for the success toast that follows once the helper thread
        // unblocks the socket.
        assertEquals("连接成功", toastAfter(0));
    }

    @Test
    public void failedConnectIsShownAndCanBeRetried() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BluetoothSocket socket = nextSocket();
        // The message of this exception is what the activity shows, as the first assertion
        // expects.
        shadowOf(socket).setConnectException(new IOException("board off"));
        socket.close();   // so the stack's connect fails

        assertEquals("board off", connect(activity, R.id.btnConn));
        ShadowBluetoothDevice.reset();   // Android hands each attempt a new socket
        assertEquals("连接成功", connect(activity, R.id.btnConn));
        // btSocket1 now refers to the fresh socket from the retry, not the failed one.
        assertTrue(activity.btSocket1.isConnected());
    }

    @Test
    public void device2ConnectsSendsOnOffAndClosesOnDestroy() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("连接成功", connect(activity, R.id.btnConn2));
        assertEquals("4C:11:AE:F5:02:32", activity.btDev2.getAddress());

        activity.findViewById(R.id.btnOn2).performClick();
        activity.findViewById(R.id.btnOff2).performClick();
        assertEquals("ON\nOFF\n", read(shadowOf(activity.btSocket2).getOutputStreamSink(), 7));

        // destroy() runs onDestroy, which must close device 2's socket.
        controller.destroy();
        assertFalse(activity.btSocket2.isConnected());
    }

    @Test
    public void startDiscoversAndLogsResults() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() alone must already have started discovery.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("4C:11:AE:F5:02:32");
        shadowOf(found).setName("board");

        // These broadcasts reach the receiver the activity registered; idling the main looper
        // delivers them before the logs are read.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(logs().contains("BlueTooth搜索到的设备:board|4C:11:AE:F5:02:32"));
        assertTrue(logs().contains("扫描完成"));
    }
}
