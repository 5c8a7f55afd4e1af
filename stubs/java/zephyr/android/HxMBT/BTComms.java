/*
 * Stand-in for the Zephyr HxM SDK's serial link (see BTClient in this folder). It cuts the byte
 * stream into HxM packets - STX 0x02, message id, data length n, n data bytes, CRC-8 of the data
 * (polynomial 0x8C, least significant bit first), ETX 0x03 - and hands each whole packet to the
 * protocols that listen to it. Bytes that don't form a valid packet are skipped.
 */
package zephyr.android.HxMBT;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BTComms {
    private static final int STX = 0x02;
    private static final int ETX = 0x03;

    final List<ZephyrProtocol> protocols = new CopyOnWriteArrayList<>();
    private final DataInputStream in;

    BTComms(InputStream in) {
        this.in = new DataInputStream(in);
    }

    /** Returns when the link closes. */
    void receivePackets() {
        try {
            while (true) {
                if (in.readUnsignedByte() != STX) {
                    continue;
                }
                int msgId = in.readUnsignedByte();
                int length = in.readUnsignedByte();
                byte[] packet = new byte[length + 5];
                packet[0] = STX;
                packet[1] = (byte) msgId;
                packet[2] = (byte) length;
                in.readFully(packet, 3, length + 2);
                if (packet[length + 4] == ETX && crc8(packet, 3, length) == (packet[length + 3] & 0xFF)) {
                    for (ZephyrProtocol protocol : protocols) {
                        protocol.received(msgId, packet);
                    }
                }
            }
        } catch (IOException e) {
            // the link closed
        }
    }

    private static int crc8(byte[] bytes, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8C : crc >> 1;
            }
        }
        return crc;
    }
}
