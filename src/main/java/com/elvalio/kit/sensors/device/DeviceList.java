/*
 * Builds the fixed set of sensor sources and lets callers walk them with one shared cursor.
 * Devices are added in a set order, with BLEDevice last and only when standard LE support is
 * detected; getFirstDevice resets the cursor and getNextDevice advances it.
 */
package com.elvalio.kit.sensors.device;

import android.content.Context;

import com.elvalio.kit.bluetooth.BluetoothLeService;

import java.util.ArrayList;

public class DeviceList {
	
	private ArrayList<ElvalioDeviceInterface> devices = new ArrayList<ElvalioDeviceInterface>();

	public DeviceList( Context context ){
        generateDeviceList(context);
	}

    /**
     * Calling this again appends a second set, since the list is not cleared.
     */
    public void generateDeviceList(Context context){
        addDevice( new AndroidDevice(context) );
        addDevice( new BTDevice(context) );
	    addDevice( new ZephyrDevice(context) );
		if( BluetoothLeService.checkStandardLeSupport(context) ){
			addDevice( new BLEDevice(context) );
		}
    }

	public void addDevice( ElvalioDeviceInterface dev ){
		devices.add(dev);
	}
	
	private int iterator = 0;

	public ElvalioDeviceInterface getFirstDevice(){
	    iterator = 0;
		if(	!devices.isEmpty() ){
		    return devices.get(0);
        }
        return null;
	}

	/**
	 * With four devices, getFirstDevice returns index 0, three calls return 1 to 3, and the next
	 * sets the cursor to 4 and returns null; without getFirstDevice the first call returns index
	 * 1.
	 */
	public ElvalioDeviceInterface getNextDevice(){
        iterator++;
        if( devices.size() >= (iterator+1) ){
            return devices.get(iterator);
        }
        return null;
	}
}
