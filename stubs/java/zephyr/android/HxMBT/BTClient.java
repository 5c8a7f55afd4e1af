/*
 * Stand-in for the Zephyr HxM heart-rate strap SDK's BTClient (zephyr.android.HxMBT), a vendor jar
 * with no Maven coordinates. It opens the strap's Bluetooth serial-port (RFCOMM) link through the
 * Android Bluetooth API when it is made, and once started tells its listeners that it connected
 * and then reads the strap's packets through its BTComms until the link closes.
 */
package zephyr.android.HxMBT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BTClient extends Thread {
    private static final UUID SERIAL_PORT_SERVICE = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private final List<ConnectListenerImpl> connectedListeners = new CopyOnWriteArrayList<>();
    private final BluetoothDevice device;
    private BluetoothSocket socket;
    private BTComms comms;

    public BTClient(BluetoothAdapter adapter, String address) {
        setDaemon(true);
        device = adapter.getRemoteDevice(address);
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_SERVICE);
            socket.connect();
            comms = new BTComms(socket.getInputStream());
        } catch (IOException e) {
            Close();
        }
    }

    public boolean IsConnected() {
        return comms != null;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BTComms getComms() {
        return comms;
    }

    public void addConnectedEventListener(ConnectListenerImpl listener) {
        connectedListeners.add(listener);
    }

    public void removeConnectedEventListener(ConnectListenerImpl listener) {
        connectedListeners.remove(listener);
    }

    @Override
    public void run() {
        for (ConnectListenerImpl listener : connectedListeners) {
            listener.Connected(new ConnectedEvent<>(this));
        }
        comms.receivePackets();
    }

    public void Close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        socket = null;
    }
}
