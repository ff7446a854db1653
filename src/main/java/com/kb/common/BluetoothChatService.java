/*
 * Keeps one Bluetooth RFCOMM link using three worker threads: AcceptThread waits on a server
 * socket, ConnectThread dials a chosen device, and ConnectedThread reads and writes the open
 * socket. Either path ends in connected(), which keeps only the new ConnectedThread and stops
 * listening. mState and the thread fields are shared between these threads and the callers, and
 * every change to them happens under this object's monitor. Each state change, every block read,
 * every block written, the peer's name and each toast are posted to the Handler as messages.
 */
package com.kb.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * One RFCOMM link between two copies of the game: it listens for the peer, or connects out to it,
 * then moves bytes both ways. It reports to the session's Handler with the session's message codes.
 */
public class BluetoothChatService {
    private static final String TAG = "BluetoothChatService";

    // The service record both copies of the game use
    private static final String NAME = "BackgammonBluetooth";
    /**
     * Both sides must use this same value to listen and to connect, or they never meet.
     */
    private static final UUID MY_UUID = UUID.fromString("e2be0997-56ab-42d4-b0c4-7645a05300e1");

    // States, as the session reads them
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Read and written only under this object's monitor; setState is the only writer, so every
     * change is also posted.
     */
    private int mState;

    public BluetoothChatService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
    }

    private synchronized void setState(int state) {
        Log.d(TAG, "setState " + mState + " -> " + state);
        mState = state;
        // arg1 carries the new state; arg2 is unused and set to -1.
        mHandler.obtainMessage(BluetoothProcessor.BluetoothSession.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Listens for an incoming connection, dropping any link being made or held.
     */
    public synchronized void start() {
        cancelConnecting();
        cancelConnected();
        // A running accept thread is kept, so calling start() while already listening does not
        // open a second server socket; connected() and stop() clear the field so that a later
        // start() makes a new one.
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    public synchronized void connect(final BluetoothDevice device) {
        cancelConnecting();
        cancelConnected();
        // The accept thread keeps running while this dials out, and the first link to complete
        // wins: AcceptThread also accepts in STATE_CONNECTING.
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);

        // Runs on the UI thread, not inside this synchronized method.
        Utils.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BluetoothProcessor.Instance.showConnecting(device);
            }
        });
    }

    /**
     * A link is made, either way: only this one is kept, and the match begins.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // The connect thread has done its work; its socket now belongs to the link
        mConnectThread = null;
        // Every caller already holds the monitor, so the thread swap and the state change happen
        // as one step.
        cancelConnected();
        if (mAcceptThread != null) {
            // Closing the server socket makes a blocked accept() throw, which ends AcceptThread's
            // loop.
            mAcceptThread.cancel();
            mAcceptThread = null;
        }

        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        Message msg = mHandler.obtainMessage(BluetoothProcessor.BluetoothSession.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(BluetoothProcessor.BluetoothSession.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        // The reader starts before this state is set, and write() drops data until then, so
        // nothing is sent before the link is announced.
        setState(STATE_CONNECTED);
        BluetoothProcessor.Instance.onConnected();
    }

    /**
     * Closes every socket and thread.
     */
    public synchronized void stop() {
        // Both sockets are closed before the state becomes NONE, so write() cannot reach a thread
        // that is being torn down.
        cancelConnecting();
        cancelConnected();
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        setState(STATE_NONE);
    }

    private void cancelConnecting() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    private void cancelConnected() {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * Written only while connected; otherwise dropped.
     */
    public void write(byte[] out) {
        // The thread is copied under the lock, but the write runs outside it, so a slow socket
        // never blocks state changes. Under the monitor, STATE_CONNECTED is only ever set together
        // with a non-null mConnectedThread.
        ConnectedThread thread;
        synchronized (this) {
            if (mState != STATE_CONNECTED)
                return;
            thread = mConnectedThread;
        }
        thread.write(out);
    }

    private void toast(String text) {
        Message msg = mHandler.obtainMessage(BluetoothProcessor.BluetoothSession.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(BluetoothProcessor.BluetoothSession.TOAST, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private void connectionFailed() {
        // Called from ConnectThread without the lock held; start() takes the lock itself.
        toast("Unable to connect device");
        // Listen again, so the peer may still connect to us
        start();
    }

    private void connectionLost(ConnectedThread thread) {
        synchronized (this) {
            // A link that stop() or a newer link ended is not a loss
            if (thread != mConnectedThread)
                return;
            mConnectedThread = null;
            // After a loss the service sits idle in STATE_NONE and does not listen again on its
            // own.
            setState(STATE_NONE);
        }
        toast("Device connection was lost");
    }

    class AcceptThread extends Thread {
        final BluetoothServerSocket mmServerSocket;

        AcceptThread() {
            BluetoothServerSocket tmp = null;
            try {
                // If listening cannot start, mmServerSocket stays null: run() returns at once, and
                // cancel() catches the NullPointerException.
                tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
            } catch (IOException e) {
                Log.e(TAG, "listen() failed", e);
            }
            mmServerSocket = tmp;
        }

        @Override
        public void run() {
            if (mmServerSocket == null)
                return;
            while (true) {
                BluetoothSocket socket;
                try {
                    // accept() blocks until a peer arrives or the server socket is closed; closing
                    // it through cancel() ends the loop.
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    Log.i(TAG, "accept() ended", e);
                    return;
                }
                if (socket == null)
                    continue;
                synchronized (BluetoothChatService.this) {
                    // A socket is kept only if this is still the current accept thread and no link
                    // is held yet. Example: if stop() ran while accept() was blocked,
                    // mAcceptThread is null, so the socket is closed.
                    if (mAcceptThread == this && (mState == STATE_LISTEN || mState == STATE_CONNECTING)) {
                        connected(socket, socket.getRemoteDevice());
                        return;
                    }
                }
                // Not listening, or already linked: this peer is turned away
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e(TAG, "Could not close unwanted socket", e);
                }
            }
        }

        void cancel() {
            try {
                mmServerSocket.close();
            } catch (IOException | NullPointerException e) {
                Log.e(TAG, "close() of server failed", e);
            }
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            BluetoothSocket tmp = null;
            try {
                tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e) {
                Log.e(TAG, "create() failed", e);
            }
            mmSocket = tmp;
        }

        @Override
        public void run() {
            // Discovery slows a connection down
            mAdapter.cancelDiscovery();
            try {
                // connect() blocks; if create failed, mmSocket is null and the
                // NullPointerException is handled like a refused connection.
                mmSocket.connect();
            } catch (IOException | NullPointerException e) {
                Log.e(TAG, "connect() failed", e);
                // A superseded attempt closes its socket quietly: only the current one toasts and
                // listens again.
                cancel();
                synchronized (BluetoothChatService.this) {
                    if (mConnectThread != this)
                        return;
                }
                connectionFailed();
                return;
            }
            // The check and connected() run under one lock, so a stop() or a new connect() cannot
            // fall between them. If an accepted link has already won, this socket is closed.
            synchronized (BluetoothChatService.this) {
                if (mConnectThread != this) {
                    cancel();
                    return;
                }
                connected(mmSocket, mmDevice);
            }
        }

        void cancel() {
            try {
                if (mmSocket != null)
                    mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            try {
                mmInStream = socket.getInputStream();
                mmOutStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }
        }

        @Override
        public void run() {
            // Each read hands on whatever arrived, up to 1024 bytes, so one message from the peer
            // may arrive in pieces or run together with the next.
            byte[] buffer = new byte[1024];
            while (true) {
                int bytes;
                try {
                    bytes = mmInStream.read(buffer);
                } catch (IOException | NullPointerException e) {
                    Log.e(TAG, "disconnected", e);
                    // An exception counts like end of stream, so both paths report the loss once
                    // through connectionLost.
                    bytes = -1;
                }
                if (bytes < 0) {
                    connectionLost(this);
                    return;
                }
                // Exactly the bytes read: the session hands them to the core as they are
                mHandler.obtainMessage(BluetoothProcessor.BluetoothSession.MESSAGE_READ, bytes, -1,
                        Arrays.copyOf(buffer, bytes)).sendToTarget();
            }
        }

        void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                mmOutStream.flush();
                // The same array is posted back as MESSAGE_WRITE, but only after a successful
                // write and flush.
                mHandler.obtainMessage(BluetoothProcessor.BluetoothSession.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            }
        }

        void cancel() {
            try {
                // Closing the socket makes the blocked read throw; connectionLost then ignores it,
                // because this thread is no longer mConnectedThread.
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connected socket failed", e);
            }
        }
    }
}
