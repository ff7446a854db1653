/*
 * Plays Bluetooth matches through NativeManager, BluetoothProcessor and its session's
 * BluetoothChatService, with Robolectric's adapter, device and socket shadows acting as the radio
 * and the peer. start first checks that an adapter exists and asks for it to be enabled when it is
 * off. It then opens DeviceListActivity to pick a peer. A picked or incoming peer starts
 * BluetoothNewGame, packets flow both ways, and a lost link reports FinishGame. After each test,
 * stop runs and the test waits for the session to end, so no live session carries over into the
 * next test.
 */
package com.kb.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import com.kb.mob.R;
import com.kb.stubs.ShadowNative;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Collections;

/** Bluetooth play, with Robolectric's Bluetooth shadows as the device. */
public class BluetoothPlayTest extends ShellTestCase {

    private static final String PEER = "00:11:22:33:44:55";

    private BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** Waits for the next screen the game opens for a result. */
    private ShadowActivity.IntentForResult nextForResult() throws InterruptedException {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // The one-element array carries the intent out of the lambda. Each poll takes the next
        // started screen, so the screen found here is consumed.
        waitUntil("a screen for a result", () -> (next[0] = shadowOf(app).getNextStartedActivityForResult()) != null);
        return next[0];
    }

    private ShadowActivity.IntentForResult startWithAPairedPeer() throws Exception {
        BluetoothDevice peer = adapter().getRemoteDevice(PEER);
        shadowOf(peer).setName("Peer");
        shadowOf(adapter()).setEnabled(true);
        // The peer is paired before start, so the picker lists it first.
        shadowOf(adapter()).setBondedDevices(Collections.singleton(peer));
        NativeManager.Instance.start();
        ShadowActivity.IntentForResult list = nextForResult();
        assertEquals(DeviceListActivity.class.getName(), list.intent.getComponent().getClassName());
        return list;
    }

    private BluetoothChatService chatService() {
        // The chat service is a private field of the session, so it is read by reflection to check
        // its state.
        return ReflectionHelpers.getField(BluetoothProcessor.Instance.GetSession(), "mChatService");
    }

    @After
    public void stopBluetooth() throws Exception {
        NativeManager.Instance.stop();
        // Waiting here keeps one test's session from running into the next.
        waitUntil("the session to end", () -> !BluetoothProcessor.Instance.isAvailable());
    }

    @Test
    public void withoutAnAdapterStartSaysSoAndLeavesNoSession() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        NativeManager.Instance.start();
        idleMain();
        assertEquals(app.getString(R.string.unsupported_bluetooth), ShadowToast.getTextOfLatestToast());
        assertFalse(BluetoothProcessor.Instance.isAvailable());
    }

    @Test
    public void withBluetoothOffStartAsksToEnableItAndARefusalClosesTheGame() throws Exception {
        shadowOf(adapter()).setEnabled(false);
        NativeManager.Instance.start();
        ShadowActivity.IntentForResult enable = nextForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Refusing to enable Bluetooth must close the game.
        shadowOf(app).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        await("CloseGame");
    }

    @Test
    public void pickingAPeerConnectsStartsTheMatchAndCarriesPacketsBothWaysUntilLost() throws Exception {
        ShadowActivity.IntentForResult list = startWithAPairedPeer();
        DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class, list.intent).setup().get();
        ListView devices = picker.findViewById(R.id.devices);
        // Each entry reads as the name, a newline, then the address; paired devices come before
        // found ones.
        assertEquals("Peer\n" + PEER, devices.getAdapter().getItem(0));
        picker.findViewById(R.id.button_scan).performClick();
        // Scan starts discovery, and an ACTION_FOUND broadcast appends the found device after the
        // paired one.
        assertTrue(adapter().isDiscovering());
        BluetoothDevice found = adapter().getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("Found");
        picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        idleMain();
        assertEquals("Found\n66:77:88:99:AA:BB", devices.getAdapter().getItem(1));
        shadowOf(devices).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Picking a row finishes the picker with that row's address as EXTRA_DEVICE_ADDRESS.
        assertEquals(PEER, shadowOf(picker).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

        shadowOf(app).receiveResult(list.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idleMain();
        // The connecting dialog names the chosen peer.
        assertEquals(app.getString(R.string.connecting, "Peer"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowNative.Call newGame = await("BluetoothNewGame");
        assertEquals(3, chatService().getState());

        // Robolectric keeps the socket opened by its device shadow in a static field. Writing to
        // that socket's feeder plays the peer's side.
        BluetoothSocket socket = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{1, 2, 3});
        waitUntil("the peer's packet", () -> count("BluetoothReceivePacket") == 1);
        ShadowNative.Call packet = ShadowNative.calls("BluetoothReceivePacket").get(0);
        // Every received packet carries the same first argument that BluetoothNewGame was called
        // with.
        assertEquals(newGame.args[0], packet.args[0]);
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) packet.args[1]);

        NativeManager.Instance.sendBluetoothPacket(new byte[]{9, 8});
        // Idling the main looper lets the send reach the socket, whose sink then yields the bytes
        // in order.
        idleMain();
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        assertEquals(9, sink.read());
        assertEquals(8, sink.read());

        // Closing the feeder ends the peer's input, and this must count as a loss: exactly one
        // FinishGame, then the session ends.
        shadowOf(socket).getInputStreamFeeder().close();
        waitUntil("the loss", () -> count("FinishGame") == 1);
        waitUntil("the session to end", () -> !BluetoothProcessor.Instance.isAvailable());
    }

    @Test
    public void anIncomingConnectionWhileListeningStartsTheMatch() throws Exception {
        startWithAPairedPeer();
        BluetoothChatService service = chatService();
        assertEquals(1, service.getState());
        // While the service listens, its accept thread's server socket is handed a connection from
        // the paired peer.
        shadowOf(service.mAcceptThread.mmServerSocket).deviceConnected(adapter().getRemoteDevice(PEER));
        await("BluetoothNewGame");
        assertEquals(3, service.getState());

        // A local stop is not a loss: the state falls back to 0 and no FinishGame is reported.
        NativeManager.Instance.stop();
        waitUntil("the session to end", () -> !BluetoothProcessor.Instance.isAvailable());
        assertEquals(0, service.getState());
        assertEquals(0, count("FinishGame"));
    }

    @Test
    public void cancellingThePickerClosesTheGame() throws Exception {
        ShadowActivity.IntentForResult list = startWithAPairedPeer();
        shadowOf(app).receiveResult(list.intent, Activity.RESULT_CANCELED, null);
        await("CloseGame");
        assertFalse(count("BluetoothNewGame") > 0);
        // Cancelling the picker closes the game, but the session stays available until the After
        // hook stops it.
        assertTrue(BluetoothProcessor.Instance.isAvailable());
    }
}
