/*
 * Stand-in for the Zephyr HxM SDK's ZephyrPacketArgs (see BTClient in this folder): one whole
 * packet as it came over the link, STX and ETX included, so that the data starts at index 3.
 */
package zephyr.android.HxMBT;

public class ZephyrPacketArgs {
    private final int msgId;
    private final byte[] bytes;

    ZephyrPacketArgs(int msgId, byte[] bytes) {
        this.msgId = msgId;
        this.bytes = bytes;
    }

    public int getMsgID() {
        return msgId;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
