package com.elvalio.kit.sensors.device;

/**
 * Reads the HxM heart rate, speed and distance packet (message 0x26). The array is the whole
 * packet: STX, message id and data length come first, so the data starts at index 3. In the data
 * the heart rate is the byte at offset 9, and the instantaneous speed is an unsigned 16-bit
 * little-endian value at offsets 49-50 in steps of 1/256 m/s.
 */
public class HRSpeedDistPacketInfo {

	private static final int DATA_OFFSET = 3;
	private static final int HEART_RATE_OFFSET = DATA_OFFSET + 9;
	private static final int INSTANT_SPEED_OFFSET = DATA_OFFSET + 49;

	/**
	 * The raw byte; callers mask it with 0xFF to read it unsigned.
	 */
	public byte GetHeartRate(byte[] packet) {
		return packet[HEART_RATE_OFFSET];
	}

	/**
	 * Speed in metres per second; for example 0x0300 (768) is 3.0 m/s.
	 */
	public double GetInstantSpeed(byte[] packet) {
		int raw = (packet[INSTANT_SPEED_OFFSET] & 0xFF) | ((packet[INSTANT_SPEED_OFFSET + 1] & 0xFF) << 8);
		return raw / 256.0;
	}
}
