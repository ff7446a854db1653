/*
 * Runs a two-player Bluetooth match for native game code through one shared instance. start()
 * builds a BluetoothSession on the UI thread, which asks for Bluetooth to be turned on if needed
 * and then opens the device picker; ActivityResult(), given the picker's result, makes the chat
 * service connect. onConnected() turns the session's start timestamp into elapsed milliseconds
 * and, half a second later, starts a native game with that number, and each received packet goes
 * to the GL thread tagged with the same number. mGameStarted, mSession and two request-hidden
 * flags are shared by the outer class and its inner session, and stop() or a lost connection tears
 * everything down through doStop().
 */
package com.kb.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.kb.mob.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothProcessor {

    private static final String TAG = "BluetoothProcessor";
    private AlertDialog connectingAlert = null;
    private BluetoothSession mSession = null;

    /**
     * Single shared instance that every caller goes through, so mSession and the flags below are
     * process-wide state.
     */
    public static BluetoothProcessor Instance = new BluetoothProcessor();

    /**
     * True from a successful onStart() until doStop() runs on the UI thread; also false on a
     * device with no Bluetooth adapter, because onStart() discards that session.
     */
    public boolean isAvailable() {
        return mSession != null;
    }

    public BluetoothSession GetSession() {
        return mSession;
    }

    /**
     * mGameStarted is cleared at once on the calling thread, so a stop() right after start() takes
     * the immediate path; the session itself is built later on the UI thread.
     */
    public void start() {
        mGameStarted = false;

        Utils.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onStart();
            }
        });
    }

    /**
     * Any dialog or Bluetooth activity left from an earlier attempt is dismissed first. When
     * Bluetooth is off, session.start() returns false, and resume() is left to ActivityResult()
     * once the enable request returns.
     */
    private void onStart() {
        hideAlerts();

        // The constructor reports a missing adapter through onError(), which calls doStop(). This
        // runs on the UI thread, so that stop runs at once, before mSession is assigned; a session
        // without an adapter is therefore dropped here.
        mSession = new BluetoothSession();
        if (mSession.mBluetoothAdapter == null)
            mSession = null;
        if (mSession == null)
            return;

        if (mSession.start()) {
            mSession.resume();
        }
    }

    /**
     * While a game is running, the teardown runs 500 ms later on a Timer thread; otherwise
     * doStop() runs at once. In both cases the session is dropped later, on the UI thread.
     */
    public void stop() {
        if (mGameStarted) {
            new Timer().schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            doStop();
                        }
                    },
                    500
            );
        } else {
            doStop();
        }
    }

    /**
     * mGameStarted is cleared first, so a STATE_NONE message arriving afterwards does not call
     * onDisconnected() again. A repeated call finds mSession null and only hides alerts.
     */
    private void doStop() {
        mGameStarted = false;
        Utils.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stop the Bluetooth chat services
                hideAlerts();
                if (mSession == null)
                    return;
                mSession.stop();
                mSession = null;
            }
        });
    }

    /**
     * Packets are dropped without error while there is no session. buffer must not be null,
     * because its length is logged before anything else.
     */
    public void sendNetworkPacket(byte[] buffer) {
        if (mSession != null) {
            Log.i(TAG, "sendNetworkPacket length " + buffer.length);
            mSession.sendData(buffer);
        }
    }

    /**
     * Replaces any earlier connecting dialog. Back cannot dismiss it, so it closes only through
     * its cancel button, which runs onCanceled(), or through hideAlerts().
     */
    public void showConnecting(BluetoothDevice device) {
        if (connectingAlert != null)
            connectingAlert.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(Utils.context);
        builder.setMessage(Utils.context.getString(R.string.connecting,
                device.getName()));
        builder.setCancelable(false);
        builder.setNegativeButton(
                Utils.context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onCanceled();
                    }
                }
        );
        connectingAlert = builder.create();
        connectingAlert.show();
    }

    /**
     * Only the dialog cleanup is posted to the UI thread; the rest runs on the calling thread.
     */
    public void onConnected() {
        Utils.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideAlerts();
                Utils.context.closeOptionsMenu();
            }
        });
        if (mSession == null)
            return;
        Log.e(TAG, "Match START session: " + mSession.gameSessionStart);
        // The field changes from a timestamp to a duration. For example, a start at 1,000,000 ms
        // and a connection at 1,004,500 ms leaves 4500.
        mSession.gameSessionStart = Calendar.getInstance().getTimeInMillis() - mSession.gameSessionStart;
        mGameStarted = true;

        // The native game starts 500 ms later on a Timer thread, not on the GL thread that
        // received packets use.
        new Timer().schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        doMatch();
                    }
                },
                500
        );
    }

    private void doMatch() {
        // Read once: doStop() on the UI thread may clear mSession meanwhile.
        BluetoothSession session = mSession;
        if (session == null)
            return;
        Log.e(TAG, "gameSessionStart " + (int)session.gameSessionStart);
        // The elapsed milliseconds, cast to int, identify this match to the native side, and
        // MESSAGE_READ passes the same value with each packet.
        Native.BluetoothNewGame(NativeManager.Instance, (int)session.gameSessionStart);
    }

    /**
     * Ends the native game on the GL thread but does not stop Bluetooth here. Nothing happens when
     * the GL view is absent.
     */
    public void onCanceled() {
        Log.e(TAG, "ON CANCELED");
        if (Backgammon.mGLView != null)
            Backgammon.mGLView.queueEvent(new Runnable() { public void run() {
                Native.CloseGame(NativeManager.Instance);
            }});
    }

    /**
     * Called from the session constructor when there is no adapter. The toast is posted to the UI
     * thread, while doStop() runs at once.
     */
    private void onError(final String error) {
        Log.e(TAG, error);
        Utils.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Utils.context, error, Toast.LENGTH_LONG).show();
            }
        });
        doStop();
    }

    /**
     * Acts only while a session exists. The native game is finished on the GL thread, and the
     * session is torn down without the delay that stop() uses during a game.
     */
    public void onDisconnected() {
        if (mSession == null)
            return;
        if (Backgammon.mGLView != null)
            Backgammon.mGLView.queueEvent(new Runnable() { public void run() {
                Native.FinishGame(NativeManager.Instance);
            }});
        doStop();
    }

    /**
     * Set by onConnected() and cleared by start() and doStop(). Read by stop() and by the
     * handler's disconnect check.
     */
    private boolean mGameStarted = false;

    /**
     * Marking both requests hidden makes ActivityResult() ignore whatever result the finished
     * activities return, so closing them here is not taken as a user cancel.
     */
    private void hideAlerts() {
        if (connectingAlert != null) {
            connectingAlert.dismiss();
            connectingAlert = null;
        }
        mRequestBTHidden = true;
        mRequestConnectHidden = true;
        Utils.context.finishActivity(BluetoothSession.REQUEST_ENABLE_BT);
        Utils.context.finishActivity(BluetoothSession.REQUEST_CONNECT_DEVICE);
    }

    /**
     * The hidden flag is cleared before launching, so the picker's result reaches the
     * REQUEST_CONNECT_DEVICE branch of ActivityResult().
     */
    public void showDeviceList() {
        // Launch the DeviceListActivity to see devices and do scan
        mRequestConnectHidden = false;
        Intent serverIntent = new Intent(Utils.context, DeviceListActivity.class);
        Utils.context.startActivityForResult(serverIntent,
                BluetoothSession.REQUEST_CONNECT_DEVICE);
    }

    /**
     * True means a result for that request code is ignored. Each flag is cleared when its request
     * is launched and set again once that result is handled or hidden.
     */
    private boolean mRequestBTHidden = true;
    private boolean mRequestConnectHidden = true;

    /**
     * A non-static inner class, so it reads and writes the outer mGameStarted and request flags
     * and calls the outer callbacks directly.
     */
    public class BluetoothSession {
        // Intent request codes
        public static final int REQUEST_CONNECT_DEVICE = 201;
        public static final int REQUEST_ENABLE_BT = 202;
        // Message types sent from the BluetoothChatService Handler
        public static final int MESSAGE_STATE_CHANGE = 1;
        public static final int MESSAGE_READ = 2;
        public static final int MESSAGE_WRITE = 3;
        public static final int MESSAGE_DEVICE_NAME = 4;
        public static final int MESSAGE_TOAST = 5;
        public static final String DEVICE_NAME = "device_name";
        public static final String TOAST = "toast";
        private BluetoothAdapter mBluetoothAdapter = null;
        private BluetoothChatService mChatService = null;
        // Name of the connected device
        private String mConnectedDeviceName = null;
        // Session start time, later the elapsed time until connection, in milliseconds
        private long gameSessionStart = 0;
        // The Handler that gets information back from the BluetoothChatService
        private final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The Handler is created with the session, which onStart() builds on the UI
                // thread, so this no-argument Handler delivers messages there. MESSAGE_WRITE and
                // any unknown type fall through with no action.
                switch (msg.what) {
                    case MESSAGE_STATE_CHANGE:
                        // A drop to STATE_NONE counts as a disconnect only during a game, so the
                        // idle state before a connection is ignored.
                        if (msg.arg1 == BluetoothChatService.STATE_NONE && mGameStarted) {
                            onDisconnected();
                        }
                        break;
                    case MESSAGE_READ:
                        // The array is handed to the GL thread as is, and gameSessionStart is read
                        // there when the event runs.
                        final byte[] buffer = (byte[])msg.obj;
                        if (Backgammon.mGLView != null)
                            Backgammon.mGLView.queueEvent(new Runnable() { public void run() {
                                Native.BluetoothReceivePacket(NativeManager.Instance, (int)gameSessionStart, buffer);
                            }});
                        break;
                    case MESSAGE_DEVICE_NAME:
                        // save the connected device's name
                        mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                        Toast.makeText(Utils.context,
                                Utils.context.getString(R.string.connected,
                                        mConnectedDeviceName),
                                Toast.LENGTH_SHORT).show();
                        break;
                    case MESSAGE_TOAST:
                        Toast.makeText(Utils.context, msg.getData().getString(TOAST),
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        /**
         * mBluetoothAdapter stays null on devices without Bluetooth, and start(), resume() and
         * stop() then return early.
         */
        public BluetoothSession() {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                onError(Utils.context.getString(R.string.unsupported_bluetooth));
            }
        }

        /**
         * Returns true only when Bluetooth is already on. The chat service is created once and
         * kept across calls. The timestamp is taken on every call, including the one from
         * ActivityResult() after Bluetooth is enabled, so onConnected() measures from the last
         * call.
         */
        public boolean start() {
            if (mBluetoothAdapter == null)
                return false;

            // Note starting session moment
            gameSessionStart = Calendar.getInstance().getTimeInMillis();

            // If BT is not on, request that it be enabled.
            // start() will then be called again from ActivityResult
            if (!mBluetoothAdapter.isEnabled()) {
                mRequestBTHidden = false;
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                Utils.context.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                return false;
            } else if (mChatService == null) {
                // Initialize the BluetoothChatService to perform bluetooth connections
                mChatService = new BluetoothChatService(Utils.context, mHandler);
            }

            return true;
        }

        /**
         * After 500 ms on a Timer thread, opens the device picker on the UI thread and starts the
         * chat service if it is idle.
         */
        public void resume() {
            if (mBluetoothAdapter == null)
                return;
            // Start the Bluetooth chat services
            new Timer().schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            Utils.context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showDeviceList();
                                    if (mChatService != null) {
                                        if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
                                            mChatService.start();
                                        }
                                    }
                                }
                            });
                        }
                    },
                    500
            );
        }

        /**
         * Drops the chat service so a later start() builds a fresh one.
         */
        public void stop() {
            if (mBluetoothAdapter == null)
                return;
            if (mChatService != null) {
                mChatService.stop();
                mChatService = null;
            }
        }

        /**
         * Requests 300 seconds of discoverability, but only when the adapter is not already
         * connectable and discoverable.
         */
        public void ensureDiscoverable() {
            if (mBluetoothAdapter.getScanMode() !=
                    BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                Utils.context.startActivity(discoverableIntent);
            }
        }

        /**
         * Writes are posted to the UI thread and silently dropped unless the service is connected.
         * Packets sent before a connection, or after one is lost, are discarded.
         */
        public void sendData(final byte[] buffer) {
            // The array reference is captured, not copied, so any change the caller makes before
            // this runs on the UI thread is what gets written.
            Utils.context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Check that we're actually connected before trying anything
                    if (mChatService != null) {
                        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
                            return;
                        }

                        // Send the packet
                        mChatService.write(buffer);
                    }
                }
            });
        }

        /**
         * Each branch runs only if the request that launched it cleared its hidden flag, and it
         * sets the flag again, so one result is handled at most once.
         */
        public void ActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case REQUEST_ENABLE_BT:
                    if (mRequestBTHidden)
                        break;
                    mRequestBTHidden = true;
                    // When the request to enable Bluetooth returns
                    if (resultCode == Activity.RESULT_OK) {
                        // Bluetooth is now enabled, so set up a chat session
                        if (start()) {
                            resume();
                        }
                    } else {
                        // User did not enable Bluetooth or an error occurred
                        onCanceled();
                    }
                    break;
                case REQUEST_CONNECT_DEVICE:
                    if (mRequestConnectHidden)
                        break;
                    mRequestConnectHidden = true;
                    // Without a chat service there is nothing to connect with, so the picked
                    // device is ignored.
                    if (mChatService == null)
                        break;
                    // When DeviceListActivity returns with a device to connect
                    if (resultCode == Activity.RESULT_OK) {
                        // Get the device MAC address
                        String address = data.getExtras()
                                .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                        // Get the BluetoothDevice object
                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                        // Attempt to connect to the device
                        mChatService.connect(device);
                    } else {
                        // User canceled Connecting
                        onCanceled();
                    }
                    break;
            }
        }
    }

}
