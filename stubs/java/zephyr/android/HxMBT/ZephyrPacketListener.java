/*
 * Stand-in for the Zephyr HxM SDK's ZephyrPacketListener (see BTClient in this folder).
 */
package zephyr.android.HxMBT;

public interface ZephyrPacketListener {
    void ReceivedPacket(ZephyrPacketEvent eventArgs);
}
