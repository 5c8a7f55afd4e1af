/*
 * Stand-in for the Zephyr HxM SDK's ZephyrPacketEvent (see BTClient in this folder).
 */
package zephyr.android.HxMBT;

public class ZephyrPacketEvent {
    private final ZephyrPacketArgs packet;

    ZephyrPacketEvent(ZephyrPacketArgs packet) {
        this.packet = packet;
    }

    public ZephyrPacketArgs getPacket() {
        return packet;
    }
}
