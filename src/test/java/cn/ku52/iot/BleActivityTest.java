/*
 * Drives BleActivity and BleUtil under Robolectric with shadowed Bluetooth. It checks the start-up
 * refusals, the choice of a bonded device, the GATT connection, notification setup, command writes
 * to TX, and how BleUtil tracks its connections. setUp enables the BLE feature and the adapter
 * before each test. gattOf and connect fake the remote board: they take the newest shadow GATT for
 * an address, register a serial service on it, then announce the link so discovery can find that
 * service. gattOf sets the rx field and later assertions read it, so gattOf must run before
 * anything touches rx.
 */
package cn.ku52.iot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleActivityTest {

    private static final String ADDRESS = "FC:F5:C4:61:8E:EA";
    /**
     * The tests rely on the code under test finding a service with exactly this UUID;
     * bleUtilRefusesDeviceWithoutSerialService shows that a service under any other UUID is
     * rejected.
     */
    private static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID TX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID RX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * Descriptor attached to RX; the connect test reads its value back to see whether
     * notifications were switched on.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Replaced on every gattOf call, so it always belongs to the most recently faked service;
     * tests use it to check the descriptor or to feed in notification values.
     */
    private BluetoothGattCharacteristic rx;

    /**
     * Runs before each test so that start() passes both the BLE-feature check and the
     * adapter-enabled check; tests that want a refusal override these settings afterwards.
     */
    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static BleActivity start() {
        // setup() drives the activity through create, start and resume, so its start-up checks
        // have already run when this returns.
        return Robolectric.buildActivity(BleActivity.class).setup().get();
    }

    private static void click(BleActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The board at ADDRESS, which offers the serial service once its link is up. */
    private BluetoothGatt gattOf(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Takes the last GATT opened for the device, so after a reconnect it is the newest one;
        // with no GATT yet, get(-1) throws, so callers must press connect first.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service =
                new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        // The service is only registered here; the activity's GATT sees it once it runs discovery
        // after the connection is announced.
        shadowOf(gatt).addDiscoverableService(service);
        return gatt;
    }

    /** Chooses ADDRESS, presses connect and brings the link up. */
    private BluetoothGatt connect(BleActivity activity) {
        ((TextView) activity.findViewById(R.id.tv1)).setText(ADDRESS);
        click(activity, R.id.btnConn1);
        BluetoothGatt gatt = gattOf(ADDRESS);
        // Announcing the connection fires the registered callback, which in these tests leads to
        // discovery and to the notification descriptor being written.
        shadowOf(gatt).notifyConnection(ADDRESS);
        return gatt;
    }

    private static String written(BluetoothGatt gatt) {
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        // Returns null when nothing has been written yet, which lets
        // commandButtonsWriteTheirCommandToTx prove that a click before discovery is dropped.
        return bytes == null ? null : new String(bytes);
    }

    @Test
    public void startRefusesWithoutBleOrWithBluetoothOff() {
        // Turns the feature off only for the first start; it is restored before the second start,
        // so that run differs from the first only in the adapter being off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        start();
        assertEquals("设备不支持BLE", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        assertEquals("蓝牙不可用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chooseListsBondedDevicesAndPutsTappedAddressInTv1() {
        // LinkedHashSet keeps insertion order, so the dialog items can be compared by position;
        // item 1 is the device at ADDRESS.
        BluetoothDevice first = ShadowBluetoothDevice.newInstance("4C:11:AE:F5:02:32");
        shadowOf(first).setName("board1");
        BluetoothDevice second = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(second).setName("board2");
        shadowOf(BluetoothAdapter.getDefaultAdapter())
                .setBondedDevices(new LinkedHashSet<>(Arrays.asList(first, second)));
        BleActivity activity = start();

        click(activity, R.id.btnChoose);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[] {"board1", "board2"}, dialog.getItems());
        dialog.clickOnItem(1);

        assertEquals(ADDRESS, ((TextView) activity.findViewById(R.id.tv1)).getText().toString());
    }

    @Test
    public void connectDiscoversSerialServiceAndEnablesNotifications() {
        BleActivity activity = start();
        click(activity, R.id.btnConn1);   // nothing chosen: no connection, no crash

        BluetoothGatt gatt = connect(activity);

        assertTrue(shadowOf(gatt).isConnected());
        // This equals ENABLE_NOTIFICATION_VALUE only if the activity found RX during discovery and
        // wrote its descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, rx.getDescriptor(CCC).getValue());
    }

    @Test
    public void commandButtonsWriteTheirCommandToTx() {
        BleActivity activity = start();
        ((TextView) activity.findViewById(R.id.tv1)).setText(ADDRESS);
        click(activity, R.id.btnConn1);
        BluetoothGatt gatt = gattOf(ADDRESS);
        click(activity, R.id.btnOn1_1);   // before discovery nothing is written
        assertNull(written(gatt));

        // From here the link is up and the service has been discovered, so each button's write
        // reaches TX.
        shadowOf(gatt).notifyConnection(ADDRESS);
        // ids and commands are parallel arrays: button i must write commands[i], so both arrays
        // must change together.
        int[] ids = {R.id.btnOn1_1, R.id.btnOff1_1, R.id.btnOn1_2, R.id.btnOff1_2, R.id.btnOn1_3,
                R.id.btnOff1_3, R.id.btnToggle1, R.id.btnToggle2, R.id.btnToggle3, R.id.btnOta, R.id.btnReboot};
        String[] commands = {"ON1", "OFF1", "ON2", "OFF2", "ON3", "OFF3", "TOGGLE1", "TOGGLE2",
                "TOGGLE3", "OTA_START", "RESTART"};
        for (int i = 0; i < ids.length; i++) {
            click(activity, ids[i]);
            // written sees only the latest write, so checking after every click is what ties each
            // command to its own button.
            assertEquals(commands[i], written(gatt));
        }
    }

    @Test
    public void wifiWritesSsidThenPassword() {
        BleActivity activity = start();
        BluetoothGatt gatt = connect(activity);
        final List<String> writes = new ArrayList<>();
        // Records the value of every reported write in order, so the assertion sees both writes
        // rather than only the last one.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.add(new String(c.getValue()));
            }
        });
        ((TextView) activity.findViewById(R.id.tvWifiSSID)).setText("home");
        ((TextView) activity.findViewById(R.id.tvWifiPWD)).setText("secret");

        click(activity, R.id.btnWifi);

        assertEquals(Arrays.asList("WIFI_SSID_home", "WIFI_PWD_secret"), writes);
    }

    @Test
    public void bleUtilConnectsSendsAndLogsNotifications() {
        BleUtil bleUtil = new BleUtil(RuntimeEnvironment.getApplication());
        assertTrue(bleUtil.init());
        assertFalse(bleUtil.connect(""));
        // An empty address is refused, while ADDRESS is accepted even though the link is not up
        // yet; isConnected stays false until notifyConnection.
        assertTrue(bleUtil.connect(ADDRESS));
        assertFalse(bleUtil.isConnected(ADDRESS));
        BluetoothGatt gatt = gattOf(ADDRESS);
        shadowOf(gatt).notifyConnection(ADDRESS);

        assertTrue(bleUtil.isConnected(ADDRESS));
        // Sending to an address that was never connected must return false.
        assertFalse(bleUtil.send("4C:11:AE:F5:02:32", "ON1"));
        rx.setValue("ok");   // as the stack does before it hands on a notification
        // Calls the registered callback directly, as the stack would for a notification; the
        // BleUtil log must then contain the received value.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx, rx.getValue());
        assertTrue(ShadowLog.getLogsForTag("BleUtil").stream().anyMatch(l -> l.msg.equals("收到数据: ok")));
    }

    @Test
    public void bleUtilClosesReplacedAndDroppedConnections() {
        BleUtil bleUtil = new BleUtil(RuntimeEnvironment.getApplication());
        bleUtil.init();
        bleUtil.connect(ADDRESS);
        BluetoothGatt first = gattOf(ADDRESS);
        // Connecting the same address again must close the earlier GATT, so at most one open link
        // per address is kept.
        bleUtil.connect(ADDRESS);
        assertTrue(shadowOf(first).isClosed());

        // gattOf now returns the newer GATT, because it takes the last one in the shadow's list.
        BluetoothGatt second = gattOf(ADDRESS);
        shadowOf(second).notifyConnection(ADDRESS);
        assertTrue(bleUtil.isConnected(ADDRESS));
        // A disconnection must both close that GATT and clear the connected state.
        shadowOf(second).notifyDisconnection(ADDRESS);
        assertTrue(shadowOf(second).isClosed());
        assertFalse(bleUtil.isConnected(ADDRESS));
    }

    @Test
    public void bleUtilRefusesDeviceWithoutSerialService() {
        BleUtil bleUtil = new BleUtil(RuntimeEnvironment.getApplication());
        bleUtil.init();
        bleUtil.connect(ADDRESS);
        // Takes the first GATT directly instead of using gattOf, so no serial service is added;
        // only a service with another UUID is offered.
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS))
                .getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(
                UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).notifyConnection(ADDRESS);

        // Discovery that finds no SERVICE must be logged, and must leave the address neither
        // connected nor able to send.
        assertTrue(ShadowLog.getLogsForTag("BleUtil").stream()
                .anyMatch(l -> l.msg.equals("指定设备未提供Service: SERVICE_UUID")));
        assertFalse(bleUtil.isConnected(ADDRESS));
        assertFalse(bleUtil.send(ADDRESS, "ON1"));
    }
}
