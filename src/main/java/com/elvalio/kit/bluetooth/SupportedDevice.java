/*
 * Value holder that pairs a BluetoothDevice with an LE flag and a sensor type, created only
 * through the static factory and never changed afterwards.
 */
package com.elvalio.kit.bluetooth;

import android.bluetooth.BluetoothDevice;

public class SupportedDevice {

	private BluetoothDevice device;
	private boolean isLeDevice = false;
	private int sensorType;

	private SupportedDevice() {
		super();
	}

	public static SupportedDevice createSupportedDevice(BluetoothDevice device, boolean isLeDevice, int sensorType) {
		
		SupportedDevice svc = new SupportedDevice();
		
		svc.device = device;
		svc.isLeDevice = isLeDevice;
		svc.sensorType = sensorType;
		
		return svc;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public boolean isLeDevice() {
		return isLeDevice;
	}	

	public int getSensorType() {
		return sensorType;
	}

	/**
	 * This getter and the two below read the wrapped device each time, so they throw
	 * NullPointerException if it was created with a null device.
	 */
	public String getAddress() {
		return device.getAddress();
	}

	public String getName() {
		return device.getName();
	}
	
	public boolean isPaired() {
		return device.getBondState() == BluetoothDevice.BOND_BONDED;
	}

}
