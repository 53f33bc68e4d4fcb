/*
 * Maintains one Bluetooth RFCOMM client link, plus the device discovery and pairing around it.
 * connectToDevice creates the socket and connects on a worker thread, which then sets the input
 * and output streams that the read and write helpers use. InviaCmd is the request path: it drains
 * stale input, sends a one-byte command and waits for a framed reply, which Ricevi stores in RxBuf
 * and NByte. StartCattura launches a receive thread that signals onByte while data is waiting and
 * capture is not paused. Scanning and pairing register broadcast receivers on the activity, and
 * each receiver unregisters itself when its outcome arrives.
 */
package eu.albetec.viewsensor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class Blt {
    /**
     * Fixed service UUID passed to createRfcommSocketToServiceRecord; the remote device must offer
     * a service under this UUID for connect to succeed.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    /**
     * Payload of the last good reply; its 128 chars match the largest length byte that Ricevi
     * accepts.
     */
    char[] RxBuf;
    /**
     * Payload length of the last reply; each Ricevi sets it to 0 first, so it stays 0 after any
     * failed read.
     */
    int NByte;

    private final BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private InputStream input;
    private OutputStream out;

    /**
     * Set once the receive thread has been started; InitVar clears it so that StartCattura starts
     * another thread.
     */
    private boolean Inizializzato;
    /**
     * Set by a successful connect, and cleared by InitVar and by any stream read or write failure.
     */
    private boolean connected;

    private CommunicationCallback communicationCallback;
    private DiscoveryCallback discoveryCallback;

    /**
     * Set by StopCattura and read by the receive thread; while it is true, waiting data no longer
     * triggers onByte.
     */
    private boolean PauseCattura;

    /**
     * Device of the pending pair call, reported back through onPair or onUnpair when the bond
     * state changes.
     */
    private BluetoothDevice devicePair;

    private final Activity activity;

    /**
     * Called before a new session: with Inizializzato false, the next StartCattura spawns a fresh
     * ReceiveThread.
     */
    public void InitVar(){
        Inizializzato = false;
        connected = false;
    }

    Blt(Activity act) {
        communicationCallback = null;
        discoveryCallback = null;
        Inizializzato = false;
        connected = false;
        RxBuf = new char[128];
        activity = act;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Returns at once; success or failure arrives later through onConnect, onConnectError or
     * onError.
     */
    void connectToDevice(BluetoothDevice device) {
        new ConnectThread(device).start();
    }

    void enableBluetooth() {
        if (bluetoothAdapter != null)
            if (!bluetoothAdapter.isEnabled())
                bluetoothAdapter.enable();
    }

    /**
     * Pauses capture before the socket closes so onByte is not raised during the close, then waits
     * 100 ms before returning.
     */
    public void disconnect() {
        StopCattura();
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {}
        SystemClock.sleep(100);
    }

    /**
     * The receive thread is started only once after InitVar; later calls just clear the pause flag.
     */
    void StartCattura(){
        if (!Inizializzato) {
            Inizializzato = true;
            new ReceiveThread().start();
        }
        PauseCattura = false;
    }

    void StopCattura(){ PauseCattura = true; }

    /**
     * Discards everything already buffered, one byte per skip, so an old reply cannot be read as
     * the answer to the next command.
     */
    void ClearInBuffer(){
        try {
            while(input != null && input.available() > 0){
                input.skip(1);
            }
        } catch (IOException ignored) {}
    }

    /**
     * Returns false when there is no stream yet or when available fails.
     */
    boolean DataAvailable() {
        int  av = 0;
        try {
            if (input != null)
                av = input.available();
        } catch (IOException ignored) {}
        return av > 0;
    }

    /**
     * Each attempt sends the command and waits for one framed reply through Ricevi; for example,
     * if the second reply arrives intact, the method returns true after two sends. When nothing
     * arrives, each failed attempt takes about 900 ms, and false comes after three attempts plus
     * the 400 ms lead-in.
     */
    boolean InviaCmd(byte Cmd) {
        SystemClock.sleep(300);
        // The input is drained between two pauses so that bytes still arriving from earlier
        // traffic are dropped before the command goes out.
        ClearInBuffer();
        SystemClock.sleep(100);
        for(int n=0;n<3;n++) {
            Invia(Cmd);
            SystemClock.sleep(100);
            if (Ricevi()) return true;
            SystemClock.sleep(300);
        }
        return false;
    }

    /**
     * Does nothing before a connection exists; a write failure only clears connected.
     */
    void Invia(byte data)  {
        try{
            if (out != null)
                out.write (data);
        } catch(IOException e) { connected = false; }
    }

    /**
     * Expects a frame of STX, then a length byte from 1 to 128, then that many payload bytes, each
     * byte allowed 500 ms. For example, 2, 3, 10, 20, 30 leaves NByte 3 and RxBuf holding 10, 20,
     * 30. Any other first byte, a length of 0 or over 128, or a timeout returns false with NByte
     * 0.
     */
    boolean Ricevi(){
        NByte = 0;
        int b;

        if ((b = ReadByte(500)) != Constants.STX) return false;
        b = ReadByte(500);
        if ( (b<1) || (b>128)) return false;
        if (!ReadBytes(b)) return false;
        NByte = b;
        return true;
    }

    /**
     * Polls the stream until one byte arrives or tout ms pass, returning the byte as 0 to 255, or
     * -1 on timeout or link loss.
     */
    public int ReadByte(int tout) {
        long endTime = SystemClock.uptimeMillis() + tout;
        int b = -1;
        while (SystemClock.uptimeMillis() < endTime && b == -1)
            try {
                if (input.available() == 0) continue;
                b = input.read();

            } catch (IOException e) {
                connected = false;
                if (communicationCallback != null)
                    communicationCallback.onDisconnect(device, e.getMessage());
                // A lost link is reported once, and the read ends at once.
                break;
            }
        return b;
    }

    /**
     * Skips bytes until one equals bh and then returns true; returns false as soon as a single
     * read times out. Each byte restarts the timeout, so a steady flow of other bytes keeps it
     * waiting.
     */
    public boolean ReadByteX(int tout, int bh){
        int b;

        do
            b = ReadByte(tout);
        while(b != -1 && b != bh);

        return (b == bh);
    }

    /**
     * Fills RxBuf from index 0; on a timeout the bytes already stored stay in RxBuf, but the call
     * returns false.
     */
    private boolean ReadBytes(int NBytes){
        int b, n;

        for (n=0; n<NBytes; n++) {
            b = ReadByte(500);
            if ( b==-1) return false;
            RxBuf[n]=(char)b;
        }

        return true;
    }

    /**
     * Returns a new list copied from the bonded devices on each call.
     */
    List<BluetoothDevice> getPairedDevices() {
        return new ArrayList<>(bluetoothAdapter.getBondedDevices());
    }

    /**
     * Results arrive through mReceiverScan, which unregisters itself when discovery finishes.
     */
    void scanDevices() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        activity.registerReceiver(mReceiverScan, filter);
        bluetoothAdapter.startDiscovery();
    }

    /**
     * The receiver is registered before the bond is requested, so the first bond state change is
     * caught.
     */
    void pair(BluetoothDevice device) {
        activity.registerReceiver(mPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        devicePair = device;
        try {
            // createBond is looked up and invoked by reflection; any failure, including a missing
            // method, goes to onError, and the bond receiver stays registered.
            Method method = device.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
        } catch (Exception e) {
            if (discoveryCallback != null)
                discoveryCallback.onError(e.getMessage());
        }
    }

    void setCommunicationCallback(CommunicationCallback communicationCallback) {
        this.communicationCallback = communicationCallback;
    }

    void setDiscoveryCallback(DiscoveryCallback discoveryCallback) {
        this.discoveryCallback = discoveryCallback;
    }

    public interface CommunicationCallback {
        void onConnect(BluetoothDevice device);
        void onDisconnect(BluetoothDevice device, String message);
        void onConnectError(BluetoothDevice device, String message);
        void onError(String message);
        void onByte();
    }

    public interface DiscoveryCallback {
        void onDevice(BluetoothDevice device);
        void onPair(BluetoothDevice device);
        void onUnpair(BluetoothDevice device);
        void onError(String message);
        void onFinish();
    }

    /**
     * Stores the device and socket in the outer Blt fields, replacing the previous ones, so
     * disconnect and the stream helpers act on the newest link.
     */
    private class ConnectThread extends Thread {
        /**
         * The socket is created on the caller's thread; only connect runs on the new thread. When no
         * socket could be made (for example Bluetooth is off), onError has said so and run does
         * nothing.
         */
        ConnectThread(BluetoothDevice device) {
            Blt.this.device = device;
            try {
                // create a socket
                Blt.this.socket = device.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e) {
                if (communicationCallback != null)
                    communicationCallback.onError(e.getMessage());
            }
        }

        @Override
        public void run() {
            // Discovery is cancelled before connecting, even when no socket exists.
            bluetoothAdapter.cancelDiscovery();
            if (Blt.this.socket == null) return;
            try {
                // try to establish connection
                Blt.this.socket.connect();
                // Streams are assigned only after connect succeeds, so Invia, ClearInBuffer and
                // DataAvailable do nothing until then.
                out = socket.getOutputStream();
                input = socket.getInputStream();
                connected = true;

                if (communicationCallback != null)
                    communicationCallback.onConnect(device);
            } catch (IOException e) {
                // The failed socket is closed but stays in the socket field; a close error is
                // reported separately through onError.
                if (communicationCallback != null)
                    communicationCallback.onConnectError(Blt.this.device, e.getMessage());
                try {
                    Blt.this.socket.close();
                } catch (IOException e2) {
                    if (communicationCallback != null)
                        communicationCallback.onError(e2.getMessage());
                }
            }
        }
    }

    /**
     * Loops on available until the stream throws; it never reads, so onByte keeps firing while
     * bytes remain unread and capture is not paused.
     */
    private class ReceiveThread extends Thread {
        @Override
        public void run() {
            try {
                while (true) {
                    if (input.available() != 0)
                        if (!PauseCattura) // Mette in pausa
                        if (communicationCallback != null)
                            communicationCallback.onByte();
                }
            } catch (IOException e) {
                connected = false;
                if (communicationCallback != null)
                  communicationCallback.onDisconnect(device, e.getMessage());
            }
        }
    }

    /**
     * Handles discovery results. Each found device goes to onDevice. The end of discovery
     * unregisters this receiver and calls onFinish. Bluetooth switching off is reported as an
     * error without ending the scan.
     */
    private final BroadcastReceiver mReceiverScan = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (discoveryCallback != null)
                        discoveryCallback.onDevice(device);
                    break;

                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    context.unregisterReceiver(mReceiverScan);
                    if (discoveryCallback != null)
                        discoveryCallback.onFinish();
                    break;

                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Other adapter states, such as turning on or turning off, are ignored.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) ;
                    if(state == BluetoothAdapter.STATE_OFF)
                    if (discoveryCallback != null)
                        discoveryCallback.onError("Bluetooth turned off");
                    break;
            }
        }
    };

    /**
     * Watches bond changes after pair; an intent without an action is ignored.
     */
    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                final int preBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                // The transitions bonding to bonded, bonded to none and bonding to none (the pairing
                // was cancelled or failed) unregister the receiver; other bond changes keep it
                // listening.
                if (bondState == BluetoothDevice.BOND_BONDED && preBondState == BluetoothDevice.BOND_BONDING) {
                    context.unregisterReceiver(mPairReceiver);
                    if (discoveryCallback != null)
                        discoveryCallback.onPair(devicePair);
                } else if (bondState == BluetoothDevice.BOND_NONE && preBondState == BluetoothDevice.BOND_BONDED) {
                    context.unregisterReceiver(mPairReceiver);
                    if (discoveryCallback != null)
                        discoveryCallback.onUnpair(devicePair);
                } else if (bondState == BluetoothDevice.BOND_NONE && preBondState == BluetoothDevice.BOND_BONDING) {
                    context.unregisterReceiver(mPairReceiver);
                    if (discoveryCallback != null)
                        discoveryCallback.onError("Pairing failed");
                }
            }
        }
    };
}
