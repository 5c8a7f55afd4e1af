package com.elvalio.kit.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Worker thread that owns one classic RFCOMM link to a heart rate sensor. It connects, reads
 * framed packets, reports them through the handler, and reconnects after a loss until cancel() is
 * called.
 */
public class BluetoothConnection extends Thread {

	private static final String TAG = "BluetoothConnection";
	/**
	 * Standard Serial Port Profile UUID, used for the service-record socket path in connect().
	 */
	private final UUID RFCOMM_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter mBta = null;
	private BluetoothSocket mSocket = null;
	private BluetoothDevice mBtDev;
	private Handler mHandler;
	private BufferedInputStream mmBufferedStream;
	private Context context;
	private volatile boolean cancelled = false;
	/**
	 * Volatile because this thread writes it and getLastBPMReading() reads it from other threads.
	 * It holds 0..255 for a heart rate and -1 while contact is lost.
	 */
	private volatile int lastReading;

	// Connection States
	private int mState;
	/**
	 * These values are written only through setConnectionState() and read through
	 * getConnectionState(), which are both synchronized.
	 */
	public static final int 
	STATE_NONE						= 0,
	STATE_CONNECTING				= 1,
	STATE_CONNECTED					= 2,
	STATE_CONNECTION_FAILED 		= 3, 	// notify user failed to connect
	STATE_CONNECTION_LOST 			= 4; 	// notify user connection is lost
	
	// Battery States
	public static final int 
	BATTERY_LVL_DEAD				= 0,
	BATTERY_LVL_WEAK				= 1,
	BATTERY_LVL_NORMAL				= 2,
	BATTERY_LVL_FULL 				= 3;

	// Messages to the Heart Rate Fragment
	public static final int
	CONNECTED						= 4,
	DISCONNECTED					= 5,	// user should reconnect
	RECEIVED_READING				= 6; 	
	
	// Main buffer
	private byte[] buffer = new byte[16];
	
	// Working vars to process a packet
	private int start, stabin;
	private int check, ilen, ilen_compl, hrbin;
	private int good_packet = 0;
	private int bincounter = 0;
	/**
	 * Counts consecutive packets without the contact bit. It goes back to 0 on the first packet
	 * that has contact.
	 */
	private int badctr = 0;

	/*
	 * Constructor:
	 * -----------------------------------------------------
	 * @params Handler: Handler given by the Fragment that receives data from the
	 *                  heart rate sensor.
	 *
	 * @params BluetoothDevice: Paired Device so we can get data about enabling
	 *                          socket connection.
	 * -----------------------------------------------------
	 */
	public BluetoothConnection(Context context, BluetoothDevice btDevice, Handler handler) {

		// The application context is kept so this long-lived thread does not hold on to the
		// caller's context.
		this.context = context.getApplicationContext();
		BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);

		mState = STATE_NONE;
        mBta = bluetoothManager.getAdapter();
        mBtDev = btDevice;  // paired Device
        mHandler = handler;
	}

	/*
	 * getLastBPMReading():
	 * -----------------------------------------------------
	 * Utility method that returns the most recent reading received from the heart rate sensor.
	 *
	 * @return - 0 to 255 for possible heart rate bpm readings. -1 reading for bit contact lost
	 *           errors or unknown heart rate readings from the sensor.
	 * -----------------------------------------------------
	 */
	public int getLastBPMReading() {
		DebugLog.i(TAG, "getLastBPMReading() called");
		return lastReading;
	}
	
	/*
	 * connect();
	 * ----------------------------------------------------
	 * Creates an RFCOMM socket to the device and blocks while connecting to it.
	 * On failure the connection is shut down and the state is set to failed.
	 * ----------------------------------------------------
	 */
	void connect() {
		DebugLog.i(TAG, "connect()");
		
		if (mBtDev != null) {
			BluetoothSocket tmp = null;
			// Device configuration picks between two calls. One is the hidden
			// createRfcommSocket(int) on channel 1, called by reflection. The other is the public
			// insecure service-record lookup.
			boolean isPolarWearlinkReflection = DeviceConfig.getInstance(context).usePolarWearlinkReflectionConnectCall();
			
			if(isPolarWearlinkReflection) {
				try {
					DebugLog.i(TAG, "createRfcommSocket using Reflection API()");
					Method m = mBtDev.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
					// Any exception from the reflective call leaves tmp null, which run() treats
					// as "not connected yet".
					tmp = (BluetoothSocket) m.invoke(mBtDev, 1);
				} catch (Exception e) {
					DebugLog.e(TAG, "reflection exception: " + e);	
				}
			} else {
				try {
					DebugLog.i(TAG, "createInsecureRfcommSocketToServiceRecord()");
					tmp = mBtDev.createInsecureRfcommSocketToServiceRecord(RFCOMM_UUID);
				} catch (IOException e) {
					DebugLog.e(TAG, "IOException: createRfcommSocket");
				}
			}
			
            // A null socket here keeps run()'s connect loop retrying.
            mSocket = tmp;
			
            // a connection was called while we were discovering, stop discovering
            mBta.cancelDiscovery();

            // connect to the device through the socket
            // blocking function!
            try {
            	// A missing socket takes the same cleanup and failed-state path as a failed
            	// connect.
            	if (mSocket == null) {
            		throw new IOException();
            	}
            	DebugLog.i(TAG, "connect(): blocking call");
                mSocket.connect();
            } catch (IOException connectException) {

                // unable to connect, close the socket and get out
            	DebugLog.e(TAG, "connectException: " + connectException);
            	// shutdownConnection() sets mSocket to null, so run() tries again after its 2 s
            	// pause.
            	shutdownConnection();
            	if (!cancelled) {
            		setConnectionState(BluetoothConnection.STATE_CONNECTION_FAILED);
            	}
            	
            }
		}

	}

	/*
	 * run():
	 * -----------------------------------------------
	 * Main thread that deals with socket connections. Deals with receiving data
	 * from the socket. Only breaks out of loop once a situation is caught that can't be
	 * fixed and thus must close out the connection. Loop starts over after 3
	 * seconds to retry the connection. Loop can be broken out of if cancel() is called.
	 * 
	 * ABOUT CANCELLED: This bit is to tell the thread it is requested to shut down.
	 * -----------------------------------------------
	 */
	public void run() {
		DebugLog.i(TAG, "run()");
		this.setName(TAG);
		// Cleared so the inner loop always makes a fresh connection.
		mSocket = null;
		setConnectionState(STATE_CONNECTING);




		// Each pass is one session: connect, read until an error, shut down, then pause 3 s.
		while (!cancelled && !Thread.interrupted()) {
		    // Keep trying until we connect!
			while(!cancelled && (mSocket == null)){
				// connect() blocks until it connects or fails, and the attempts are 2 s apart. An
				// interrupt during the sleep is ignored, so only the cancelled flag ends this
				// loop.
				connect();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {}
			}

			// A cancel() that arrives while connecting ends the thread here, before CONNECTED is
			// reported.
			if(cancelled){
				DebugLog.i(TAG, "THREAD ENDING");
				return;
			}


			setConnectionState(STATE_CONNECTED);

			DebugLog.i(TAG, "Connected");
			mHandler.obtainMessage(CONNECTED).sendToTarget();

			InputStream tempIn = null;

			try {
				tempIn = mSocket.getInputStream();
			} catch (IOException | NullPointerException e) {
				DebugLog.e(TAG, "IOException on getInputStream: " + e);
			}

			// synchronized so field isn't no longer accessible in shutdownConnection() while accessing stream
			synchronized (this) {
				// If getInputStream() failed, tempIn is null and the first read throws
				// IOException. The session then ends through the connection-lost path. The lock
				// pairs with shutdownConnection(), which nulls this field.
				this.mmBufferedStream = new BufferedInputStream(tempIn);
			}



			// This loop ends only on an IOException or an interrupt. cancel() both interrupts and
			// closes the stream, so a blocked read also ends.
			while (!Thread.interrupted()) {
				try {
					parseData();
				} catch (IOException e) {
					DebugLog.e(TAG, "Connection Lost: " + e);
					if (!cancelled) {
						setConnectionState(STATE_CONNECTION_LOST);
						mHandler.obtainMessage(DISCONNECTED).sendToTarget();
					}
					break;
				}
			}

			// Orderly shutdown...
			shutdownConnection();



			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
		}

		DebugLog.i(TAG, "THREAD ENDING");
	}

	/*
	 * shutdownConnection():
	 * -----------------------------------------------------------
	 * Performs an orderly shutdown of the socket.
	 */
	private synchronized void shutdownConnection(){
		// The buffered stream is closed first, then the output stream, then the socket. An
		// IOException stops the remaining steps.
		try {
			if(mmBufferedStream!=null){
				mmBufferedStream.close();
				mmBufferedStream = null;
			}

			if (mSocket != null && mSocket.getOutputStream() != null) {
				mSocket.getOutputStream().close();
			}

			if(mSocket!=null){
				mSocket.close();
				mSocket = null;
			}

		} catch (IOException e) {
			DebugLog.e(TAG, "Shutdown: IOException: " + e);
		}
	}

	/**
	 * Reads exactly len bytes into b, throwing IOException if the stream ends first.
	 */
	private void readFully(byte[] b, int len) throws IOException {
		int off = 0;
		while (off < len) {
			int n = mmBufferedStream.read(b, off, len - off);
			if (n < 0) {
				throw new IOException("End of stream");
			}
			off += n;
		}
	}

	/**
	 * Packet layout: 0xFE, then a length byte and its complement (the two sum to 255), then
	 * length-3 body bytes holding a counter, a status byte and a heart rate. Example: length 8 has
	 * complement 247 (0xF7) and a 5-byte body.
	 */
	private void parseData() throws IOException{
		// see if this is the start of a packet
		// read a byte
		DebugLog.i(TAG, "reading first byte");
		try {
			// read() returns -1 at end of stream, which never equals 0xFE. A NullPointerException
			// from a stream already nulled by shutdownConnection() is turned into an IOException,
			// so run() treats it as a lost connection.
			start = mmBufferedStream.read();
		}catch(NullPointerException e){
			DebugLog.e(TAG, "Error Reading Buffered Stream: " + e);
			throw new IOException("Null Stream");
		}

		DebugLog.i(TAG, "byte read");

		if (start < 0) {
			throw new IOException("End of stream");
		}


		// if it's 0xFE then we got a start
		if (start == 0xfe) {
			
			DebugLog.i(TAG, "Good Start to packet");

			// get the length bytes
			try {
				readFully(buffer, 2);
			}catch(NullPointerException e){
				DebugLog.e(TAG, "Error Reading Buffered Stream: " + e);
				throw new IOException("Null Stream");
			}

			// The byte is signed, so lengths above 127 come out negative and fail the range check
			// below.
			ilen = buffer[0];
			ilen_compl = buffer[1] & 255; // 255 converts to unsigned 0-255 FF
			// make sure len and its complement are correct
			check = 255 - ilen;
			// Accepting only 8..16 keeps the body read (length-3, at most 13 bytes) inside the
			// 16-byte buffer.
			if ((ilen > 7) && (ilen < 17) && (ilen_compl == check)) {
				// good packet
				good_packet = 1;
			
				DebugLog.i(TAG, "good packet");
				
			} else {
				good_packet = 0;
			
				DebugLog.i(TAG, "not good packet");				
								
			}
		}

		// good_packet comes only from the header read in this call. A call whose first byte is
		// not 0xFE reads no body.
		if (start != 0xfe) {
			good_packet = 0;
		}
		if (good_packet == 1) {
			// read ilen-3 bytes
			try {
				readFully(buffer, ilen - 3);
			}catch(NullPointerException e){
				DebugLog.e(TAG, "Error Reading Buffered Stream: " + e);
				throw new IOException("Null Stream");
			}

			

			// get the stability bits
			bincounter = buffer[0];
			// Status bits: 0x10 means skin contact and 0x60 holds the battery level.
			stabin = buffer[1];
			hrbin = buffer[2];

			
			// if no contact bit 0x10
			if ((stabin & 0x10) == 0) {
				badctr += 1;

				DebugLog.i(TAG, "contact lost detected!");
				
			} else {
				badctr = 0;
			}

			// On the fifth consecutive packet without contact (badctr 5), the thrown IOException
			// ends the session. run() then closes the socket and reconnects after 3 s.
			if (badctr > 4) {
				// drop the connection on the fifth consecutive lost contact signal
				
				DebugLog.i(TAG, "5th contact lost bit detected!, (badctr > 4)");
				
				DebugLog.i(TAG, "Shutting Down Connection");
				
				throw new IOException("5th contact lost bit detected!");
			}
			
			// A battery message is sent for every good packet. Its codes 0..3 do not clash with
			// the handler messages 4..6.
			if ((stabin & 0x60) == 0x60) {
				DebugLog.i(TAG, "full battery");
				mHandler.obtainMessage(BATTERY_LVL_FULL).sendToTarget();
			}

			if ((stabin & 0x60) == 0x40) {
				DebugLog.i(TAG, "normal battery 2.78-2.9 V");
				mHandler.obtainMessage(BATTERY_LVL_NORMAL).sendToTarget();
			}

			if ((stabin & 0x60) == 0x20) {
				DebugLog.i(TAG, "weak battery 2.7-2.78 V");
				mHandler.obtainMessage(BATTERY_LVL_WEAK).sendToTarget();
			}

			if ((stabin & 0x60) == 0x00) {
				DebugLog.i(TAG, "battery dead!");
				mHandler.obtainMessage(BATTERY_LVL_DEAD).sendToTarget();
			}

			DebugLog.i(TAG, "# Packets Read: " + bincounter);
			
			if (badctr > 0) {
				// no updates to the heart rate, lost contact, update with -1
				DebugLog.i(TAG, "BAD HEART RATE READING");
				// No RECEIVED_READING is sent while contact is lost, so readers see -1 only
				// through getLastBPMReading().
				lastReading = -1;
			} else {
				DebugLog.i(TAG, "HEART RATE = " + (hrbin & 0xff));
				// notify the handler of the new heart rate value
				lastReading = (hrbin & 0xff);
				mHandler.obtainMessage(RECEIVED_READING).sendToTarget();
			}
		}
	
	}
	
	/*
	 * cancel():
	 * --------------------------------------------------
	 * Tell thread it is desired to cancel execution. Once it is desired
	 * to cancel thread, it shuts down all open streams and sockets completely
	 * and interrupts all activity in thread.
	 * --------------------------------------------------
	 */
	public void cancel(){
		DebugLog.i(TAG, "Cancel()");
		// The flag is set first so both loops see it. The interrupt wakes the sleeps, and closing
		// the socket makes a blocked read or connect fail.
		cancelled = true;
		interrupt();
		setConnectionState(STATE_NONE);
		shutdownConnection();
	}


	/*
	 * Utility method to update the connection's state.
	 */
	private synchronized void setConnectionState(int state) {
		this.mState = state;
	}
	/*
	 * Utility method that returns the current state of the connection.
	 */
	public synchronized int getConnectionState() {
		return mState;
	}
}
