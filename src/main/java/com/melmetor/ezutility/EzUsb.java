/*
 * Drives a USB reader with vendor and product ID 0x111 from an Android activity: it asks for USB
 * permission, opens the device and sends commands as 8-byte HID SET_REPORT control transfers.
 * WriteUSB cuts a command into 8-byte chunks in a shared queue, sends only the first one, and
 * starts a thread that polls the interrupt IN endpoint. That thread sends each further chunk when
 * the device acknowledges or answers, gathers replies running from '{' to '}' and hands them to
 * the OnResponse callback. isTransmitting and conn are shared by caller and thread; while a
 * transfer runs they make WriteUSB only queue, and the thread resets the flag and closes the
 * connection when it stops.
 */
package com.melmetor.ezutility;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class EzUsb {
	private Activity activity;

	private static String TAG2 = "ezUtil";
	public static final String ACTION_USB_PERMISSION = "EZ.USB.OTG";
	/**
	 * Percentage of expected answers received so far, worked out in receiveMessageFromEndpoint
	 * from iAns and totalAns.
	 */
	public int readProgress = 0;
	/**
	 * Number of chunks still queued after the last one was sent.
	 */
	public int writeProgress = 0;
	private OnResponse mCallback;
	/**
	 * When set, a reply still missing its closing brace is passed to the callback as it stands and
	 * no further packet is requested.
	 */
	private boolean  isCancelIO = false; 
	private boolean isTransmitting=false;

	/**
	 * Holds 32 bytes, but each read fills only the first 8; the string built from it spans all 32.
	 */
	private byte[] recvBuffer = new byte[32];
	/**
	 * Number of answers announced by a "{M ALL" reply, used as the divisor for readProgress.
	 */
	private int totalAns = 1;
	private UsbReadThread usbReadThread = null;
	/**
	 * Queued 8-byte chunks, added by the caller and taken by the reader thread, so synchronized.
	 */
	private List<byte[]> inputs_bytes = Collections.synchronizedList(new ArrayList<byte[]>());
	/**
	 * Opened by WriteUSB and closed by the reader thread when its loop ends.
	 */
	private UsbDeviceConnection conn = null;  
	
	public interface OnResponse {
		void onResponse(byte[] data);
	}

	public EzUsb(Activity _activity) {
		isTransmitting =false;
		activity = _activity;
	}

	public void setOnResponse(OnResponse _onresponse){
		mCallback = _onresponse;
	}
	
	/**
	 * Returns true only if a matching device already has permission; otherwise it asks for
	 * permission for the first match and returns false, so the caller has to check again after the
	 * user grants it.
	 */
	public boolean isDeviceExist() {
		boolean result = false;
		UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		for (final UsbDevice usbDevice : deviceList.values()) {
			if (usbDevice.getVendorId() == 0x111 &&
				usbDevice.getProductId() == 0x111) {
				boolean hasPermission = usbManager.hasPermission(usbDevice);
				if (!hasPermission) {
					PendingIntent mPermissionIntent = PendingIntent.getBroadcast(activity, 0,
							new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_UPDATE_CURRENT);
					usbManager.requestPermission(usbDevice, mPermissionIntent);
					break;
				} else {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns 0 when the first chunk was sent or when chunks were only queued behind a running
	 * transfer, and -1 otherwise.
	 */
	public int WriteUSB(byte[] outbuffer)
	{
		byte buf[] = new byte[8];
		// Inputs shorter than 8 bytes queue nothing. Each chunk is padded with -1: a 10-byte input
		// gives bytes 0–7, then bytes 8–9 followed by six -1 bytes.
		if (outbuffer.length>= 8){
			Arrays.fill(buf, (byte) -1);  		
			ByteArrayInputStream input = new ByteArrayInputStream(outbuffer);
			while(true) {
				int length   = input.read(buf, 0, 8);
				if (length>0){
					inputs_bytes.add( Arrays.copyOf(buf, 8));
					Arrays.fill(buf, (byte) -1);
				}else{
					break;
				}
			}
			try {
				input.close();
			} catch (Exception e) {
			}  	
		}
 	    // A transfer is already running, so the reader thread will send the newly queued chunks as
 	    // answers arrive.
 	    if (isTransmitting ){
			if ( conn != null) {
 	    		return 0;
			}	
		}
		// Only the first chunk is sent here; every later chunk goes out from the reader thread.
		// With nothing queued there is nothing to send.
		if (inputs_bytes.isEmpty()) {
			return -1;
		}
		byte[] firstcmd = Arrays.copyOf(inputs_bytes.get(0), 8);
		inputs_bytes.remove(0);			    
		isTransmitting =true;
		UsbDevice readerDevice = null;
		UsbInterface readerInterface = null;
		isCancelIO = false;
		boolean sent = false;
		try {
			UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			for (final UsbDevice usbDevice : deviceList.values()) {
				// Only the reader that isDeviceExist looks for is opened.
				if (usbDevice.getVendorId() != 0x111 || usbDevice.getProductId() != 0x111) {
					continue;
				}
				readerDevice = usbDevice;
				boolean hasPermission = usbManager.hasPermission(usbDevice);
				if (!hasPermission) {
					PendingIntent mPermissionIntent = PendingIntent.getBroadcast(activity, 0,
							new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_UPDATE_CURRENT);
					usbManager.requestPermission(usbDevice, mPermissionIntent);
				} else {
					isTransmitting=true;
					conn = usbManager.openDevice(usbDevice);
					// Only the interface at index 1 is used; with fewer than two interfaces this
					// is null and the claim is skipped.
					readerInterface = USB_getInterface(usbDevice);
					if (readerInterface != null) {
						if (!conn.claimInterface(readerInterface, true)) {
							isTransmitting=false;
							return -1;
						}
					}
					// Throws if there is no interrupt IN endpoint; the catch below then returns
					// -1.
					USB_MapEndPoint2Thread(readerInterface, conn);
					byte[] reqBuffer = null;
					if (firstcmd.length>= 8) {
					  reqBuffer = Arrays.copyOf(firstcmd, firstcmd.length) ; 										
					}
					// HID class request to interface 1: SET_REPORT with report type 3 (feature), 8
					// bytes, no timeout.
					conn.controlTransfer(0x21, 9, 0x0300, 1, reqBuffer, 8, 0);
					sent = true;
				}
			}
			// No device with the expected IDs is attached.
			if (readerDevice == null) {
				isTransmitting=false;
				conn.close();
				return -1;
			}
			if (!sent) {
				// The reader has no permission yet: the chunk goes back to the head of the queue,
				// and the next call starts the transfer again.
				inputs_bytes.add(0, firstcmd);
				isTransmitting=false;
				return -1;
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			isTransmitting=false;
			return -1;
		}
	}

	/**
	 * The switch keeps only index 1, so the result is the second interface or null.
	 */
	private UsbInterface USB_getInterface(UsbDevice readerDevice) {
		UsbInterface readerInterface = null;
		if (readerDevice != null) {
			for (int i = 0; i < readerDevice.getInterfaceCount(); i++) {
				UsbInterface usbInterface = readerDevice.getInterface(i);
				switch (i) {
				case 1:
					readerInterface = usbInterface;
				}
			}
		}
		return readerInterface;
	}

	private UsbEndpoint USB_MapEndPoint2Thread(UsbInterface mInterface ,UsbDeviceConnection conn) {
		int gotControl = 0;
		int gotBulk = 0;
		int gotInt_out = 0;
		int gotInt_in = 0;
		UsbEndpoint epIntEndpointIn = null;
		
		// start a reader thread for each interrupt IN endpoint
		for (int epi = 0; epi < mInterface.getEndpointCount(); epi++) {
			UsbEndpoint endpoint = mInterface.getEndpoint(epi);
			switch (endpoint.getType()) {
			case UsbConstants.USB_ENDPOINT_XFER_INT:
				switch (endpoint.getDirection()) {
				case UsbConstants.USB_DIR_IN:
					epIntEndpointIn = endpoint;
					usbReadThread = new UsbReadThread(endpoint,conn);
					usbReadThread.start();
				}
				break;
			}
		}
		// The four counters never change, so this throws exactly when no interrupt IN endpoint was
		// found.
		if ((gotControl == 0) && (gotBulk == 0) && (gotInt_out == 0) && (gotInt_in == 0) && (epIntEndpointIn == null)) {
			throw new IllegalArgumentException("no endpoint!");
		}
		if (epIntEndpointIn == null) isTransmitting=false;
		
		return epIntEndpointIn;
	}

	private class UsbReadThread extends Thread {
		UsbEndpoint epIn = null;
		UsbReadThread(UsbEndpoint _epIn,UsbDeviceConnection conn_) {	
			epIn = _epIn;
			// Writes the outer conn field, which run then reads.
			conn = conn_;	
		}
		public void run() {
			receiveMessageFromEndpoint(epIn,EzUsb.this.conn);
		}
	}

	private void toast(String s) {
		Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
	}

	private boolean receiveMessageFromEndpoint(UsbEndpoint epIn, UsbDeviceConnection conn)  {
		// Packet of 6 followed by seven -1 bytes; it asks the device for the next part of an
		// answer and is also the acknowledgment pattern matched below.
		byte[] reqBuffer = { 6, -1, -1, -1, -1, -1, -1, -1 };	    
		// Counts consecutive failed reads. A data packet resets it to 0; an acknowledgment does
		// not.
		int k = 0;
		int i = 0;
		// Index of the current answer within a multi-answer reply, counted from 1.
		int iAns = 1; //first answer
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
		if (epIn != null) {
			while (true) {
			 	// Clearing the first two bytes stops a short read from being taken as an
			 	// acknowledgment left over from earlier data.
			 	recvBuffer[0]= 0;
			 	recvBuffer[1]= 0;	
				// Reads up to 8 bytes with a 50 ms timeout; a timeout gives a negative result.
				int ret = conn.bulkTransfer(epIn, recvBuffer, 8, 50);
 				String recvString = new String(recvBuffer);
   				if (ret >= 0) {
   					if (( recvBuffer[0] == (byte) 6) && (recvBuffer[1] == (byte) -1)) {
   						// acknowledge from device: send the next queued command
	   					if (inputs_bytes.size() >0) {
	    					byte[] input_bytes =inputs_bytes.get(0);
	    					inputs_bytes.remove(0);
	    					writeProgress = inputs_bytes.size();
			    			if (input_bytes.length>= 8) {
								byte[] nextChunk = Arrays.copyOf(input_bytes, 8);
			    				conn.controlTransfer(0x21, 9, 0x0300, 1, nextChunk, 8, 0);  	
	    					}    					
	   					}
   					} else { 		
	   					// receive 8 bytes of data from serial port 		
	   					i++;
	   					// i never resets, so this applies only to the first data packet this
	   					// thread receives: data before it is dropped unless the packet starts with
	   					// '{'.
	   					if (i == 1) {
		   					if (recvBuffer[0] != 123) 
		   						buffer.reset();
	   					}
	   					k = 0;
   					
	   					int bracket = recvString.indexOf(125);
	   					if (bracket >= 0) {
	   						// answer data Has bracket .. incoming packet ends
   							buffer.write(recvBuffer, 0, bracket + 1/*for}*/);
	   						String result = new String(buffer.toByteArray());
							if (result.startsWith("{M ALL")){
								try {
									// Reads the three characters after "{M ALL " as the count of
									// answers; a short or non-numeric reply leaves totalAns
									// unchanged.
									String countText = result.substring(7, 10);
			   						totalAns = Integer.parseInt(countText);	
			   						iAns =1;
								} catch (Exception e) {
								}
							}
							if (totalAns >1){
								// For example, totalAns 4 and iAns 2 give 50.
								readProgress=	(iAns*100)/totalAns;
							} else { 
								readProgress=100;
							}
    						if (mCallback != null) {
	    						mCallback.onResponse(buffer.toByteArray());
	    						int ll = result.indexOf("WOK") ;
	    						// A reply containing WOK or WN after its first character lets the
	    						// next queued chunk go out.
	    						if ((ll  >0 ) || (result.indexOf("WN")>0) ){
									if (inputs_bytes.size() > 0 ){
										// EOF and ask send next serialData	   					
										byte[] input_bytes =inputs_bytes.get(0);
										inputs_bytes.remove(0);
										writeProgress = inputs_bytes.size();
										if (input_bytes.length>= 8) {
											byte[] nextChunk = Arrays.copyOf(input_bytes, 8);
											conn.controlTransfer(0x21, 9, 0x0300, 1, nextChunk, 8, 0);
										}
									}
	    						}
    						}
						
	    					buffer.reset();
	    					iAns++;
	   						// idle mode get next packet
	   						conn.controlTransfer(0x21, 9, 0x0300, 1, reqBuffer, 8, 0);  	
						} else {
	   						// no closing bracket yet: keep the data and request more
	   						buffer.write(recvBuffer, 0, 8);
	   						if (isCancelIO) {
	    						mCallback.onResponse(buffer.toByteArray());
	   						} else
	   						conn.controlTransfer(0x21, 9, 0x0300, 1, reqBuffer, 8, 0);  	
	   					} 		
	   				}
   				}else { 
   					// error read more than 3 times
   					if (iAns<2)
   						totalAns = 1;

   					if (iAns>=totalAns) 
   						totalAns = 1;
   					
   					// Failed reads send the next queued chunk if there is one. With the queue
   					// empty, the loop ends on the fourth consecutive failure: k is 0, 1 and 2 on
   					// the first three, and 3 passes the test on the fourth.
   					if (k > 2 || inputs_bytes.size() >0) {   					
	   					if (inputs_bytes.size() > 0  ) {
	    					byte[] input_bytes =inputs_bytes.get(0);
	    					inputs_bytes.remove(0);
	    					writeProgress = inputs_bytes.size();
	    					if (input_bytes.length>= 8) {	    					    			
	    						conn.controlTransfer(0x21, 9, 0x0300, 1, input_bytes, 8, 0);
	   						}
	   					}else 
	   						break;
   					}
   					k++;
   				}
 			} // while
		}
		// Lets the next WriteUSB open the device again.
		isTransmitting = false;
		if (conn != null){
			conn.close();		
		}
		return false;
	}
	
}
