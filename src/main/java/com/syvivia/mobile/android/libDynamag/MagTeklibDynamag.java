/*
 * Drives a USB card reader on Android. openDevice finds the reader by vendor and product ID,
 * registers mUsbReceiver and asks for permission. A permission-granted or attach broadcast then
 * calls setDevice, which claims the interface and starts run() on a thread. run() waits on
 * interrupt reads, packs each card report into a pipe-separated string with toDataString and posts
 * it to the caller's Handler. The caller hands that string back through setCardData, which splits
 * it for the getters. sendCommand exchanges HID reports with the reader under the instance lock,
 * while the receiver and reader thread share the connection fields and isConnected.
 */
package com.syvivia.mobile.android.libDynamag;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.util.EncodingUtils;

/**
 * Implements Runnable so this instance is the body of the reader thread started in setDevice;
 * run() uses mConnection and mEndpointIntr, so setDevice must set them before the thread starts.
 */
public class MagTeklibDynamag implements Runnable
{
    /**
     * Message.what value for a card read; obj carries the string built by toDataString.
     */
    public static final int DEVICE_MESSAGE_CARDDATA_CHANGE = 3;

    /**
     * Message.what for connection results, with one of the three values below in obj;
     * DEVICE_STATUS_DISCONNECTED is sent as what alone, obj left null, when the reader is
     * detached.
     */
    public static final int DEVICE_STATUS_CONNECTED = 4;
    public static final int DEVICE_STATUS_CONNECTED_FAIL = 1;
    public static final int DEVICE_STATUS_CONNECTED_PERMISSION_DENIED = 2;
    public static final int DEVICE_STATUS_CONNECTED_SUCCESS = 0;
    public static final int DEVICE_STATUS_DISCONNECTED = 5;

    public static final int STATUS_IDLE = 1;
    public static final int STATUS_PROCESSCARD = 2;

    /**
     * Indexes into aryCardData after setCardData splits on '|'; they follow the field order
     * written by toDataString, e.g. index 9 is the KSN, the tenth field.
     */
    public static final int CARDDATA_MASKEDTRACKS = 0;
    public static final int CARDDATA_DEVICE_ENCRYPTION_STATUS = 1;
    public static final int CARDDATA_ENCRYPTED_TRACK1 = 2;
    public static final int CARDDATA_ENCRYPTED_TRACK2 = 3;
    public static final int CARDDATA_ENCRYPTED_TRACK3 = 4;
    public static final int CARDDATA_MAGNEPRINT_STATUS = 5;
    public static final int CARDDATA_ENCRYPTED_MAGNEPRINT = 6;
    public static final int CARDDATA_DEVICE_SERIAL_NUMBER = 7;
    public static final int CARDDATA_ENCRYPTED_SESSIONID = 8;
    public static final int CARDDATA_DEVICE_KSN = 9;
    public static final int CARDDATA_CRC = 10;
    /**
     * Smallest split length the indexed getters accept; a string from toDataString always splits
     * into 13 fields, so it passes.
     */
    public static final int CARDDATA_MIN_FIELDCOUNT = 11;


    /**
     * Receives every status and card message; sendMessage is called both from the broadcast
     * receiver and from the reader thread.
     */
    private Handler mHandler;

    private Context mContext;

    private UsbDevice mUsbDevice;
    private UsbInterface mInterface;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mEndpointIntr;
    private UsbManager mUsbManager;

    private Thread mThread;
    /**
     * True while run() should keep looping; setDevice sets it before starting the thread, and
     * closeDevice and the detach branch clear it.
     */
    private boolean mThreadRunning = false;

    /**
     * Last string built by toDataString or passed to setCardData; getCardData returns it
     * unchanged.
     */
    String  m_strCardData;
    String  m_strMaskedTracks;

    /**
     * Filled only by setCardData; it starts null and clearCardData nulls it again, so the indexed
     * getters need setCardData to have run with non-empty data first.
     */
    String  aryCardData[];
    /**
     * Pieces of field 0 split on '?', searched by the masked track getters for their leading
     * character.
     */
    String  aryMaskedTracks[];

    String  mStrMaskedTrack1;
    String  mStrMaskedTrack2;
    String  mStrMaskedTrack3;
    String  mEncryptedStatus;
    String  mStrEncryptedTrack1;
    String  mStrEncryptedTrack2;
    String  mStrEncryptedTrack3;
    String  mKSN;
    String  mMagnePrint;
    String  mMagnePrintStatus;
    String  mDeviceSerial;
    String  mSessionID;

    /**
     * Set true only after setDevice succeeds in the receiver and cleared by closeDevice or detach;
     * it stops openDevice from registering twice and suppresses repeat success messages.
     */
    private boolean isConnected = false;

    /**
     * Used both for the permission PendingIntent and in the receiver's filter, so the permission
     * result is delivered back to mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.missilelauncher.USB_PERMISSION";

    private PendingIntent mPermissionIntent;

    /**
     * Only stores the context, used for system services and receiver registration, and the handler
     * for notifications; no USB work happens until openDevice.
     */
    public MagTeklibDynamag(Context context, Handler h)
    {
        mContext = context;
        mHandler = h;
    }

    //******************************************************************************
    // SyviViaDynamag Functions
    //*****************************************************************************
    public void openDevice ()
    {
        // If the reader is not plugged in, the receiver is still registered below, so a later
        // attach broadcast can connect it without another openDevice call.
        if (!isConnected)
        {
            mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

            mUsbDevice = GetDevice ();       // Find attached reader

            // Request code 0 and flags 0; the broadcast carries the device and the granted flag as
            // extras.
            mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(ACTION_USB_PERMISSION);
            // Registered before the permission request so the permission broadcast cannot arrive
            // before a receiver exists; closeDevice is the matching unregister.
            mContext.registerReceiver(mUsbReceiver, filter);

            if (mUsbDevice != null)
            {
                // The answer comes asynchronously as ACTION_USB_PERMISSION at mUsbReceiver, so
                // nothing is connected yet when openDevice returns.
                mUsbManager.requestPermission(mUsbDevice, mPermissionIntent);
            }
        }
    }

    public boolean isDeviceConnected()
    {
        return (isConnected);
    }

    public void closeDevice ()
    {
        // The field is final and assigned at construction, so this branch always runs; closeDevice
        // therefore expects openDevice to have registered the receiver.
        if (mUsbReceiver != null)
            mContext.unregisterReceiver(mUsbReceiver);

        if (mUsbDevice != null)
        {
            // Clearing the flag ends run() at its next loop check; interrupt also wakes the thread
            // early from its 100 ms pause. Copying to tempTd lets mThread be nulled before the
            // interrupt.
            mThreadRunning = false;
            if (mThread != null)
            {
                Thread tempTd = mThread;
                mThread = null;
                tempTd.interrupt();
            }

            // Releases the claimed interface before closing the connection, the reverse of
            // setDevice's open-then-claim order.
            if (mConnection != null)
            {
                if (mInterface != null)
                {
                    mConnection.releaseInterface(mInterface);
                    mInterface = null;
                }
                mConnection.close();

                mUsbDevice = null;
                mConnection = null;
            }
        }
        // Reset even when no device was recorded, so a later openDevice goes through discovery and
        // registration again.
        isConnected = false;
    }

    /**
     * Handles the three actions registered in openDevice. The permission and attach branches both
     * lead into setDevice, and the detach branch repeats closeDevice's teardown and also notifies
     * the handler.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action))
            {
                // Locks the receiver object, not the outer instance, so it does not exclude
                // sendCommand, which locks the outer instance.
                synchronized (this)
                {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // Broadcasts for any other vendor or product ID are ignored without a message.
                    if (device.getVendorId() == 0x0801 && device.getProductId() == 0x0011)
                    {
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                        {
                            if (device != null)
                            {
                                if (setDevice (device))
                                {
                                    // A second success for the same reader, such as a permission
                                    // grant followed by an attach, posts no extra success message
                                    // because isConnected is already true.
                                    if (!isConnected)
                                    {
                                        Message msg = new Message();
                                        msg.what = DEVICE_STATUS_CONNECTED;
                                        msg.obj = DEVICE_STATUS_CONNECTED_SUCCESS;
                                        mHandler.sendMessage(msg);
                                    }
                                    isConnected = true;
                                }
                                else
                                {
                                    // setDevice returns false when it throws or the reader could not
                                    // be opened and claimed, so this failure message reflects either.
                                    Message msg = new Message();
                                    msg.what = DEVICE_STATUS_CONNECTED;
                                    msg.obj = DEVICE_STATUS_CONNECTED_FAIL;
                                    mHandler.sendMessage(msg);
                                }
                            }
                        }
                        else
                        {
                            Message msg = new Message();
                            msg.what = DEVICE_STATUS_CONNECTED;
                            msg.obj = DEVICE_STATUS_CONNECTED_PERMISSION_DENIED;
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            }

            // A separate if rather than else-if, but the actions differ, so only one branch runs
            // per broadcast; attach connects directly without asking for permission again.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
            {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device.getVendorId() == 0x0801 && device.getProductId() == 0x0011)
                {
                    if (device != null)
                    {
                        if (setDevice (device))
                        {
                            if (!isConnected)
                            {
                                Message msg = new Message();
                                msg.what = DEVICE_STATUS_CONNECTED;
                                msg.obj = DEVICE_STATUS_CONNECTED_SUCCESS;
                                mHandler.sendMessage(msg);
                            }
                            isConnected = true;
                        }
                        else
                        {
                            Message msg = new Message();
                            msg.what = DEVICE_STATUS_CONNECTED;
                            msg.obj = DEVICE_STATUS_CONNECTED_FAIL;
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device.getVendorId() == 0x0801 && device.getProductId() == 0x0011)
                {
                    // Only acts when a reader was recorded, so a detach without a prior connection
                    // sends no message.
                    if (mUsbDevice != null)
                    {
                        mThreadRunning = false;
                        if (mThread != null)
                        {
                            Thread tempTd = mThread;
                            mThread = null;
                            tempTd.interrupt();
                        }

                        if (mConnection != null)
                        {
                            if (mInterface != null)
                            {
                                mConnection.releaseInterface(mInterface);
                                mInterface = null;
                            }
                            mConnection.close();

                            mUsbDevice = null;
                            mConnection = null;
                        }

                        // Sent after teardown, so a handler reacting to it sees mConnection
                        // already null.
                        Message msg = new Message();
                        msg.what = DEVICE_STATUS_DISCONNECTED;
                        mHandler.sendMessage(msg);

                        isConnected = false;
                    }
                }
            }
        }
    };

    /**
     * Claims interface 0, keeps its endpoint 0 for interrupt reads, opens a connection and starts
     * the reader thread. It returns true only when a connection is open, and false when opening or
     * claiming fails or an exception is thrown.
     */
    private boolean setDevice (UsbDevice device)
    {
        boolean ret = false;
        try
        {
            // Select device interface
            UsbInterface intf = device.getInterface(0);
            mInterface = intf;

            // Select device endpoint
            mEndpointIntr = intf.getEndpoint(0);       // For interrupt read

            // Opens only when no connection exists, so a repeat attach or permission event keeps
            // the running thread instead of starting a second one.
            if (device != null && mConnection == null)
            {
                UsbDeviceConnection connection = mUsbManager.openDevice(device);
                // Passing true forces the claim even if another driver holds the interface.
                if (connection != null && connection.claimInterface(intf, true))      // True : Force Claim  // False: No Force Claim
                {
                    mConnection = connection;
                    mUsbDevice = device;

                    mThread = new Thread(this);
                    // Set before start() so run() enters its loop on the first check.
                    mThreadRunning = true;
                    mThread.start();
                }
                else
                {
                    mConnection = null;
                }
            }
            ret = mConnection != null;
        }
        catch (Exception ex)
        {
            ret = false;
        }
        return ret;
    }

    /**
     * Scans UsbManager's current device list and returns the first match, or null; run() also
     * calls it after each read to notice removal.
     */
    private UsbDevice GetDevice()
    {
        UsbDevice ret = null;
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice temp;
        while (deviceIterator.hasNext())
        {
            temp = deviceIterator.next();
            if (IsDeviceAttached(temp))
            {
                ret = temp;
                break;
            }
        }
        return ret;
    }

    private boolean IsDeviceAttached(UsbDevice device)
    {
        return device.getVendorId() == 0x0801 && device.getProductId() == 0x0011;
    }

    //******************************************************************************
    // Helper Functions
    //*****************************************************************************
    private String getHexString(byte[] b, int length) {
        // Each byte becomes two lowercase hex digits. Adding 0x100 forces three digits and
        // substring(1) drops the leading 1, e.g. 0x0A gives 0x10A, then "10a", then "0a". Only the
        // first length bytes are read.
        String result = "";
        for (int i = 0; i < length; i++) {
            result +=
                    Integer.toString( ( b[i] & 0xFF ) + 0x100, 16).substring( 1 );
        }
        return result;
    }

    /**
     * Always returns a zero-filled 256-byte array; the slice is copied in only when offset+len
     * fits inside the input, otherwise the result stays all zeros.
     */
    private byte[] getSubArray(byte[] bytearray, int offset, int len) {
        byte[] temp = new byte[256];
        Arrays.fill(temp, (byte) 0x00);
        if (bytearray.length >= (offset + len)) {
            System.arraycopy(bytearray, offset, temp, 0, len);
        }
        return temp;
    }

    //******************************************************************************
    // Encrypted Track Operations
    //*****************************************************************************

    private void toDataString(byte[] bytearray) {
        // Reads the raw report at fixed byte offsets, turns each field into ASCII or hex, and
        // replaces m_strCardData with the joined result.
        m_strCardData = "";

        // Each masked track is a 112-byte ASCII area; trim strips padding, so an empty track
        // becomes "".
        String strMaskedTrack1 = EncodingUtils.getAsciiString(bytearray, 508, 112).trim();
        String strMaskedTrack2 = EncodingUtils.getAsciiString(bytearray, 620, 112).trim();
        String strMaskedTrack3 = EncodingUtils.getAsciiString(bytearray, 732, 112).trim();

        // The two status bytes are written in the order 494 then 493, e.g. 0x01 at 493 and 0x02 at
        // 494 give "0201".
        String encryptedStatus =
                getHexString(getSubArray(bytearray, 494, 1), 1) + getHexString(getSubArray(bytearray, 493, 1), 1);

        //Encrypted Track Data
        String strEncryptedTrack1 =
                getHexString(getSubArray(bytearray, 7, bytearray[3]), bytearray[3]).toUpperCase();
        // The length byte at index 4 gives how many bytes to take from offset 119, e.g. length 3
        // yields 6 uppercase hex digits; length 0 yields "". Tracks 1 and 3 use bytes 3 and 5 the
        // same way.
        String strEncryptedTrack2 =
                getHexString(getSubArray(bytearray, 119, bytearray[4]), bytearray[4]).toUpperCase();
        String strEncryptedTrack3 =
                getHexString(getSubArray(bytearray, 231, bytearray[5]), bytearray[5]).toUpperCase();

        //MagnePrint
        String strMagnePrintStatus = getHexString(getSubArray(bytearray, 344, 4), 4);
        // Starts at 349, after the four status bytes and the unsigned byte count at index 348.
        String strMagnePrint =
                getHexString(getSubArray(bytearray, 349, bytearray[348] & 0xFF), bytearray[348] & 0xFF).trim().toUpperCase();

        //Device Serial
        String strDeviceSerial = EncodingUtils.getAsciiString(bytearray, 477, 16).trim();

        //SessionID.
        String strSessionID = getHexString(getSubArray(bytearray, 844, 8), 8).toUpperCase();

        //KSN
        String strKSN = getHexString(getSubArray(bytearray, 495, 10), 10).toUpperCase();

        // Field order matches the CARDDATA_ indices after splitting on '|'. Track 2 follows track
        // 1 directly and "+" is put before track 3, so getTrack3Masked can find it after the split
        // on '?'. The TLV and user fields are always empty, and the last field is always "0000".
        m_strCardData = strMaskedTrack1 + strMaskedTrack2 + "+" + strMaskedTrack3 + "|" // Track Data
                + encryptedStatus + "|" // Encryption Status
                + strEncryptedTrack1 + "|" // Encrypted Track1
                + strEncryptedTrack2 + "|" // Encrypted Track2
                + strEncryptedTrack3 + "|" // Encrypted Track3
                + strMagnePrintStatus + "|" // MagnePrint Status
                + strMagnePrint + "|" // MagnePrint Data
                + strDeviceSerial + "|" // Device Serial
                + strSessionID + "|" // Session ID
                + strKSN + "|" // KSN
                + "" + "|" // TLV Data
                + "" + "|" // User Data
                + "0000";
    }

    //******************************************************************************
    // Card data reader thread
    //*****************************************************************************
    @Override
    public void run()
    {
        // One 1024-byte buffer is reused for every read, and each queue asks for 856 bytes; the
        // request is bound once to the connection and endpoint that setDevice set.
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        UsbRequest request = new UsbRequest();
        request.initialize(mConnection, mEndpointIntr);

        while (mThreadRunning)
        {
            // If queueing fails, the loop retries at once without waiting.
            boolean ret = request.queue(buffer, 856);

            // Read once, as closeDevice or a detach may null the field meanwhile.
            UsbDeviceConnection connection = mConnection;
            if (connection == null || !ret)
                continue;

            // requestWait blocks until a request completes; any other result than this request
            // ends the thread.
            if (connection.requestWait() != request)
                break;

            // After each completed read the device list is checked again; if the reader is gone,
            // the request is cancelled and closed and the thread exits.
            UsbDevice usbDevice = GetDevice ();
            if (usbDevice == null)
            {
                request.cancel ();
                break;
            }

            // flip sets the limit to the bytes received and the position to 0, so limit is the
            // report length.
            buffer.flip();

            byte[] bytearray = new byte[buffer.limit()];
            // A report shorter than 508 bytes cannot reach the masked track area and is dropped.
            if (buffer.limit() < 508)
            {
                buffer.clear();
                continue;
            }

            // A '%' at offset 508, the first byte of masked track 1, marks a report to deliver.
            if (buffer.get(508) == '%')
            {
                // Copies the whole report, so toDataString's offsets index the report directly.
                buffer.get(bytearray);

                toDataString(bytearray);

                if (mConnection != null)
                {
                    Message msg = new Message();
                    msg.what = DEVICE_MESSAGE_CARDDATA_CHANGE;
                    msg.obj = m_strCardData;
                    mHandler.sendMessage(msg);

                    // clear resets position and limit so the next queue fills the buffer from the
                    // start.
                    buffer.clear();

                    try
                    {
                        // An interrupt from closeDevice or detach ends this pause early; the loop
                        // then checks mThreadRunning.
                        Thread.sleep(100);
                    }
                    catch ( InterruptedException ex)
                    {
                    }
                }
            }
        }
        // Every way out of the loop comes here, so the request is closed once, here.
        request.close();
    }

    //******************************************************************************
    // SyviViaDynamag Send Command
    //*****************************************************************************
    private byte[] hexStringToByteArray(String s)
    {
        // Insert the payload length byte after the command byte
        String s1 = s.substring(0,2) + String.format("%2s", Integer.toHexString((s.length() / 2) - 1)).replace(' ', '0') + s.substring(2);
        // Inserts a length byte after the command byte, counting the bytes after the command, e.g.
        // "0301AB" (3 bytes) gets length 2 and becomes "030201AB".
        int len = s1.length();
        // Always 48 bytes with zeros past the command, since the whole array is sent as one
        // report.
        byte[] data = new byte[48];
        for (int i = 0; i < len; i += 2)
        {
            data[i / 2] = (byte) ((Character.digit(s1.charAt(i), 16) << 4)
                    + Character.digit(s1.charAt(i + 1), 16));
        }
        return data;
    }

    private byte[] hexStringToByteArrayWithLength(String s)
    {
        // Same conversion without inserting a length byte, so the caller's hex string must already
        // contain it.
        int len = s.length();
        byte[] data = new byte[48];
        for (int i = 0; i < len; i += 2)
        {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }


    /**
     * Takes a hex string without a length byte; the lock on this instance keeps two commands from
     * interleaving their write and read.
     */
    public byte[] sendCommand(CharSequence cscmd)
    {
        synchronized (this)
        {
            byte[] response = null;
            try
            {
                String cmd = cscmd.toString();
                // An empty or odd-length string is rejected and reported as the single byte 0xFF;
                // with no connection, null is returned and nothing is sent.
                if ((cmd.length()%2) !=0 || cmd.length() == 0)
                {
                    throw new Exception();
                }
                byte[] buffer = hexStringToByteArray(cmd);

                if (null != mConnection)
                {
                    // Bits 0x21 mean a class request to the interface from the host; value 0x0300
                    // puts report type 3 (feature) in the high byte with report ID 0, and timeout
                    // 0 waits indefinitely.
                    if (mConnection.controlTransfer(0x21,     //requestType
                            0x09,       //SET_REPORT; //request
                            0x0300,     //value
                            0x0000,     //index
                            buffer,    //byte[] buffer
                            buffer.length,    //length
                            0) < 0)    //timeout
                        throw new Exception();

                    // GET_REPORT reads the reply into the same 48-byte buffer, overwriting the
                    // command.
                    if (mConnection.controlTransfer(0xA1,    //requestType
                            0x01,      //GET_REPORT; //request
                            0x0300,    //value
                            0x0000,    //index
                            buffer,    //byte[] buffer
                            buffer.length,    //length
                            0) < 0)    //timeout
                        throw new Exception();
                    // Byte 0 is taken as the result code and byte 1 as a data length: zero returns
                    // only the code, otherwise the code, length and data, e.g. 00 02 AA BB gives a
                    // 4-byte response.
                    if (0 == buffer[1])
                    {
                        response = new byte[] { buffer[0] };
                    }
                    else
                    {
                        response = new byte[2 + buffer[1]];
                        System.arraycopy(buffer, 0, response, 0, response.length);
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure, bad input or a negative transfer result, becomes the single byte
                // 0xFF.
                response = new byte[] { (byte) 0xFF };
            }
            return response;
        }
    }

    /**
     * Same exchange and reply handling as sendCommand; only the encoding differs, since no length
     * byte is inserted.
     */
    public byte[] sendCommandWithLength(CharSequence cscmd)
    {
        synchronized (this)
        {
            byte[] response = null;
            try
            {
                String cmd = cscmd.toString();
                if ((cmd.length()%2) !=0 || cmd.length() == 0)
                {
                    throw new Exception();
                }
                byte[] buffer = hexStringToByteArrayWithLength(cmd);

                if (null != mConnection)
                {
                    if (mConnection.controlTransfer(0x21,     //requestType
                            0x09,       //SET_REPORT; //request
                            0x0300,     //value
                            0x0000,     //index
                            buffer,    //byte[] buffer
                            buffer.length,    //length
                            0) < 0)    //timeout
                        throw new Exception();

                    if (mConnection.controlTransfer(0xA1,    //requestType
                            0x01,      //GET_REPORT; //request
                            0x0300,    //value
                            0x0000,    //index
                            buffer,    //byte[] buffer
                            buffer.length,    //length
                            0) < 0)    //timeout
                        throw new Exception();

                    if (0 == buffer[1])
                    {
                        response = new byte[] { buffer[0] };
                    }
                    else
                    {
                        response = new byte[2 + buffer[1]];
                        System.arraycopy(buffer, 0, response, 0, response.length);
                    }
                }
            }
            catch (Exception e)
            {
                response = new byte[] { (byte) 0xFF };
            }
            return response;
        }
    }

    //******************************************************************************
    // Get Properties
    //*****************************************************************************
    public String getCardData ()
    {
        // Null until a card is read or setCardData runs, and "" after clearCardData.
        return m_strCardData;
    }

    /**
     * After this the indexed getters dereference null arrays, so setCardData must run before they
     * are called again.
     */
    public void clearCardData()
    {
        m_strCardData = "";
        m_strMaskedTracks = "";
        aryCardData = null;
        aryMaskedTracks = null;
    }


    /**
     * Like the getters below, returns "" when the split gave fewer than 11 fields, otherwise the
     * field at its CARDDATA_ index.
     */
    public String getEncryptionStatus()
    {
        String strResult = "";

        if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
            strResult  = aryCardData[CARDDATA_DEVICE_ENCRYPTION_STATUS];

        return strResult;
    }

    /**
     * Field 2 is the encrypted track as hex, not the masked text; getTrack1Masked returns that
     * instead.
     */
    public String getTrack1 ()
    {
        String strResult  = "";

        if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
            strResult  = aryCardData[CARDDATA_ENCRYPTED_TRACK1];

        return(strResult);
    }

    public String getTrack2 ()
    {
        String strResult  = "";

        if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
            strResult  = aryCardData[CARDDATA_ENCRYPTED_TRACK2];

        return(strResult);
    }

    public String getTrack3 ()
    {
        String strResult  = "";

        if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
            strResult  = aryCardData[CARDDATA_ENCRYPTED_TRACK3];

        return(strResult);
    }

    /**
     * Returns the first '?'-separated piece of field 0 that starts with '%', or "", e.g.
     * "%AB?;CD?+EF" gives "%AB".
     */
    public String getTrack1Masked ()
    {
        String strResult  = "";
        String strTemp = "";
        for(int i=0;i <  aryMaskedTracks.length;i++)
        {
            strTemp = aryMaskedTracks[i];

            if (strTemp.startsWith("%"))
            {
                strResult  = strTemp;
                break;
            }
        }
        return(strResult);
    }

    /**
     * Same search for ';', e.g. "%AB?;CD?+EF" gives ";CD".
     */
    public String getTrack2Masked ()
    {
        String strResult  = "";
        String strTemp = "";
        for(int i=0;i <  aryMaskedTracks.length;i++)
        {
            strTemp = aryMaskedTracks[i];

            if (strTemp.startsWith(";"))
            {
                strResult  = strTemp;
                break;
            }
        }
        return(strResult);
    }

    /**
     * Drops the '+' that toDataString adds before track 3, e.g. "+EF" gives "EF".
     */
    public String getTrack3Masked ()
    {
        String strResult  = "";
        String strTemp = "";
        for(int i=0;i <  aryMaskedTracks.length;i++)
        {
            strTemp = aryMaskedTracks[i];

            if (strTemp.startsWith("+"))
            {
                strResult  = strTemp.substring(1);
                break;
            }
        }
        return(strResult);
    }

    /**
     * Field 0 unsplit, all masked tracks with their '?' separators.
     */
    public String getMaskedTracks ()
    {
        String strResult  = "";

        if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
            strResult  = aryCardData[CARDDATA_MASKEDTRACKS];

        return(strResult);
    }

    /**
     * Field 6, the MagnePrint hex string.
     */
    public String getMagnePrint()
    {
        String strResult  = "";

        if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
            strResult  = aryCardData[CARDDATA_ENCRYPTED_MAGNEPRINT];

        return strResult;
    }
    /**
     * Field 5, eight hex digits from four bytes at offset 344.
     */
    public String getMagnePrintStatus()
    {
        String strResult  = "";

        if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
            strResult  = aryCardData[CARDDATA_MAGNEPRINT_STATUS];

        return(strResult);
    }

    /**
     * Field 9, twenty hex digits from ten bytes at offset 495.
     */
    public String getKSN()
    {
        String strResult  = "";

        if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
            strResult  = aryCardData[CARDDATA_DEVICE_KSN];

        return(strResult);
    }

    /**
     * Field 7, the trimmed 16-byte ASCII serial.
     */
    public String getDeviceSerial()
    {
        String strResult  = "";

        if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
            strResult  = aryCardData[CARDDATA_DEVICE_SERIAL_NUMBER];

        return(strResult);
    }

    /**
     * Field 8, sixteen hex digits from eight bytes at offset 844.
     */
    public String getSessionID()
    {
        String strResult  = "";

        if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
            strResult  = aryCardData[CARDDATA_ENCRYPTED_SESSIONID];

        return(strResult);
    }

    //******************************************************************************
    // Set Properties
    //*****************************************************************************

    public void setCardData (String lpCardData)
    {
        // Null or empty input leaves all previous card state unchanged.
        if (null != lpCardData && lpCardData.length() > 0)
        {
            m_strCardData = lpCardData;

            // split drops only trailing empty strings; the format ends in "0000", so the empty TLV
            // and user fields stay as interior fields.
            aryCardData = m_strCardData.split("\\|");      // CardData Fields

            if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
            {
                m_strMaskedTracks = aryCardData[CARDDATA_MASKEDTRACKS];

                // When field 0 is empty, aryMaskedTracks keeps its previous value, which may be
                // null.
                if (m_strMaskedTracks.length() > 0)
                    aryMaskedTracks = m_strMaskedTracks.split("\\?");       // Masked Cardholder Data Fields
            }
        }
    }
}
