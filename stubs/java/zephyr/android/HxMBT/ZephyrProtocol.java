/*
 * Stand-in for the Zephyr HxM SDK's ZephyrProtocol (see BTClient in this folder): tells its
 * listeners of every packet that arrives on the link it was made for.
 */
package zephyr.android.HxMBT;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZephyrProtocol {
    private final List<ZephyrPacketListener> listeners = new CopyOnWriteArrayList<>();

    public ZephyrProtocol(BTComms comms) {
        comms.protocols.add(this);
    }

    public void addZephyrPacketEventListener(ZephyrPacketListener listener) {
        listeners.add(listener);
    }

    void received(int msgId, byte[] packet) {
        ZephyrPacketEvent event = new ZephyrPacketEvent(new ZephyrPacketArgs(msgId, packet));
        for (ZephyrPacketListener listener : listeners) {
            listener.ReceivedPacket(event);
        }
    }
}
