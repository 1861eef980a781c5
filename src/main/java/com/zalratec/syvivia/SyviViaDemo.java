/*
 * Drives a magnetic stripe card reader from one screen. The MagTeklibDynamag instance reports card
 * swipes and connection changes as messages to mReaderDataHandler. A card-data message is stored,
 * handed back to the library, and checked on a worker thread whose result is posted back to
 * refresh the screen and the status bar. The reader is opened in onResume when not connected and
 * closed in onStop and onDestroy. The send button passes the command field to the library and
 * shows the response bytes as hex.
 */
package com.zalratec.syvivia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syvivia.mobile.android.libDynamag.MagTeklibDynamag;

public class SyviViaDemo extends Activity {

	private TextView mAppStatusTextView;
	private TextView mCommandEditText;
	private ImageButton mSendImageButton;
	private EditText mCardDataEditText;
	private ImageButton mClearImageButton;
    private MagTeklibDynamag mMagTeklibDynamag;
	/**
	 * Outcome of ProcessCardData, written on the worker thread and read by
	 * mUIUpdateProcessCardResults after the post; "OK" means the card passed the check, and
	 * anything else is an error text.
	 */
	private String mStringProcessCardResult;
	/**
	 * Raw card data string last delivered by the reader; it is emptied once the library has
	 * accepted it.
	 */
	private String mStringCardDataBuffer;

    final Handler mUIProcessCardHandler = new Handler();

    /**
     * Receives the reader's messages, since the library is given this handler in onCreate;
     * MtHandlerCallback decodes them.
     */
    private Handler mReaderDataHandler = new Handler(new MtHandlerCallback());

    /**
     * Values carried in msg.obj of a DEVICE_STATUS_CONNECTED message.
     */
    public static final int DEVICE_STATUS_CONNECTED_SUCCESS=0;
    public static final int DEVICE_STATUS_CONNECTED_FAIL=1;
    public static final int DEVICE_STATUS_CONNECTED_PERMISSION_DENIED=2;

    /**
     * Message what codes the reader sends to mReaderDataHandler.
     */
    public static final int DEVICE_MESSAGE_CARDDATA_CHANGE=3;
    public static final int DEVICE_STATUS_CONNECTED=4;
    public static final int DEVICE_STATUS_DISCONNECTED=5;

    public static final int STATUS_IDLE = 1;
    public static final int STATUS_PROCESSCARD = 2;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		mAppStatusTextView = (TextView)this.findViewById(R.id.textview_app_status);

		mCommandEditText = (EditText)this.findViewById(R.id.edittext_command);
		mSendImageButton = (ImageButton)this.findViewById(R.id.imagebutton_sendcommand);

		mCardDataEditText = (EditText)this.findViewById(R.id.edittext_carddata);
		mClearImageButton = (ImageButton)this.findViewById(R.id.imagebutton_clear);

		// Must follow the view lookups and precede InitializeData, which clears the library's card
		// data.
		mMagTeklibDynamag = new MagTeklibDynamag(this, mReaderDataHandler);

    SetStatus(R.string.status_initializing, Color.YELLOW);

    InitializeData();

    mSendImageButton.setOnClickListener(new View.OnClickListener(){
		    public void onClick(View v){
		        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			  imm.hideSoftInputFromWindow(mCommandEditText.getWindowToken(), 0);
			  sendCommand();
			}
		});

    mClearImageButton.setOnClickListener(new View.OnClickListener(){
		    public void onClick(View v){
			  clearAll();
			}
		});
	}

    @Override
    public void onStart(){
		super.onStart();
	}

    @Override
    public synchronized void onResume(){
		super.onResume();
		// Opens only when disconnected; the outcome arrives later as a DEVICE_STATUS_CONNECTED
		// message rather than from this call.
		if(!mMagTeklibDynamag.isDeviceConnected()){
		    mMagTeklibDynamag.openDevice();
		}
	}

    @Override
    public synchronized void onPause(){
		super.onPause();
	}

    @Override
    public void onStop(){
		super.onStop();
		// Closing on stop pairs with the open in onResume, so the reader is reopened each time the
		// screen returns.
		if(mMagTeklibDynamag.isDeviceConnected()){
		    mMagTeklibDynamag.closeDevice();
	    }
	}

    @Override
    public void onDestroy(){
		super.onDestroy();
		if(mMagTeklibDynamag.isDeviceConnected()){
		    mMagTeklibDynamag.closeDevice();
		}
	}

	private void ClearMessageBuffer(){
		mStringCardDataBuffer = ""; //Clear Message Buffer
	}

	
	private void ClearCardDataBuffer(){
		mMagTeklibDynamag.clearCardData();
	}
	
	private void ClearData(){
	    mStringProcessCardResult = "";
	}

	private void ClearScreen(){
		 //Clear Command
		 mCommandEditText.setText("");	
	    //Clear CardData
		 mCardDataEditText.setText("");
	}

    /**
     * The dialog cannot be cancelled and closes only through its OK button, which has no listener.
     */
    private void DisplayMessage(String lpstrTitle, String lpstrMessage){
		AlertDialog.Builder pAlertDialog = new AlertDialog.Builder(this);
		pAlertDialog.setTitle(lpstrTitle);
		pAlertDialog.setCancelable(false);
		pAlertDialog.setMessage(lpstrMessage);
		pAlertDialog.setPositiveButton("OK", null);
		pAlertDialog.show();
	}

	/**
	 * Both values travel as the what field of empty messages: lpiStatus is a string resource id
	 * and lpiColor an ARGB color, so the view changes through the handlers' looper instead of in
	 * this call.
	 */
	private void SetStatus(int lpiStatus, int lpiColor){
	    StatusTextUpdateHandler.sendEmptyMessage(lpiStatus);
	    StatusColorUpdateHandler.sendEmptyMessage(lpiColor);
	}


    /**
     * Both branches set the text from the string resource id held in msg.what.
     */
    private Handler StatusTextUpdateHandler = new Handler(){
    		public void handleMessage(Message msg){
    		switch (msg.what){
    		case R.string.status_default:
    		mAppStatusTextView.setText(msg.what);
    		break;
    		default:
    		mAppStatusTextView.setText(msg.what);
    		break;
    		}
    		}
    };
    
	private Handler StatusColorUpdateHandler = new Handler(){
        public void handleMessage(Message msg){
            mAppStatusTextView.setBackgroundColor(msg.what);
        }
    };

	/**
	 * Returns "OK" or the exception text; the buffer is cleared only after setCardData succeeds,
	 * and an exception there skips evCardDataReceived.
	 */
	private String ProcessMessage(){
		String strResult = "OK";
		try {
			mMagTeklibDynamag.setCardData(mStringCardDataBuffer);
			ClearMessageBuffer();			
			evCardDataReceived();
		} catch (Exception ex) {
			strResult = "Error: " + ex.getMessage();
		}
		return strResult;	
	}

	private String getHexString(byte[] b){
	   String result = "";
  	   for (int i=0; i < b.length; i++) {
  	     // Adding 0x100 forces three hex digits so substring(1) keeps two with a leading zero:
  	     // byte 0x0A gives 266, then "10a", then "0A ".
  	     result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 ).toUpperCase( )+" ";
  	   }
  	   return result;
	}

	private void DisplayCommandResult(byte[] result){
	    String strDisplay = "";
	    // A one-digit code is left-padded: 5 gives "5", then " 5", then "05".
	    strDisplay += "Result.Code: (Hex)\n" + String.format("%2s",Integer.toHexString(result[0] & 0xFF)).replace(' ', '0').substring(0, 2).toUpperCase() + "\n\n";
	    // Expects a length byte at index 1 followed by that many data bytes; a length of zero, or
	    // above 127 (negative as a byte), skips the data block, and a response shorter than 2 +
	    // length makes arraycopy throw.
	    if(result.length > 1 && result[1] > 0){
	        strDisplay += "Data.Length: (Hex)\n" + String.format("%2s",Integer.toHexString(result[1])).replace(' ', '0') + "\n\n";
	        byte[] data = new byte[result[1]];
	        System.arraycopy(result, 2, data, 0, data.length);
	        strDisplay += "Data: (Hex)\n" + getHexString(data) + "\n\n";
	    }
	    //Show Command Result
	    mCardDataEditText.setText(strDisplay);
	}

	private void DisplayCardData(){
	    
	    String strDisplay = "";
	    // Every field is read from the card data the library parsed in setCardData.
	    strDisplay += "Encrypt.Status:\n" + mMagTeklibDynamag.getEncryptionStatus() + "\n\n";
	    strDisplay += "Encrypted.Track1:\n" + mMagTeklibDynamag.getTrack1() + "\n\n";
	    strDisplay += "Encrypted.Track2:\n" + mMagTeklibDynamag.getTrack2() + "\n\n";
	    strDisplay += "Masked.Track1:\n" + mMagTeklibDynamag.getTrack1Masked() + "\n\n";
	    strDisplay += "Masked.Track2:\n" + mMagTeklibDynamag.getTrack2Masked() + "\n\n";
	    strDisplay += "Device.Serial:\n" + mMagTeklibDynamag.getDeviceSerial() + "\n\n";
	    strDisplay += "Key.Serial (KSN):\n" + mMagTeklibDynamag.getKSN() + "\n\n";
	    strDisplay += "MagnePrint.Status:\n" + mMagTeklibDynamag.getMagnePrintStatus() + "\n\n";
	    strDisplay += "MagnePrint.Data:\n" + mMagTeklibDynamag.getMagnePrint() + "\n\n";
	    
	    //Show Card Decoded Data
	    mCardDataEditText.setText(strDisplay);
	}

	private String ProcessCardData(){
		String strResult;
        try {
        	// Accepts only a non-empty masked track 2 that is not exactly ";E" ignoring case, a failed
        	// read ";E?" with its '?' split off; any exception from the library becomes the error text.
        	if (    mMagTeklibDynamag.getTrack2Masked().length() > 0 &&
        			!mMagTeklibDynamag.getTrack2Masked().equalsIgnoreCase(";E")) {
        		strResult = "OK";
			}
        	else {
        		strResult = "Error: " + "Card Read Failed, masked track2 starts with ;E? ";
			}
        } catch (Exception ex) {
        	strResult = "Error: " + ex.getMessage();
        }
    	return strResult;
	}

    private void evCardDataReceived(){
		// Runs on the UI thread: the status, result and screen are reset before the check starts
		// on a new thread.
		SetStatus(R.string.status_processing_card, Color.YELLOW);
	    //Call Process Card Data
        ClearData();
        ClearScreen();
        Thread tProcessCardData = new Thread(){
            public void run(){
            	mStringProcessCardResult = ProcessCardData();
            	//Update UI after getting results
            	mUIProcessCardHandler.post(mUIUpdateProcessCardResults);
            }
        };
        tProcessCardData.start();
	}

    final Runnable mUIUpdateProcessCardResults = new Runnable(){
        public void run(){
			try {
				// On failure the library's card data, the screen and the result are all cleared,
				// so a later swipe starts from empty; any exception in this block is swallowed.
				if(!mStringProcessCardResult.equalsIgnoreCase("OK")){
					SetStatus(R.string.status_card_read_failed, Color.RED);
				    DisplayMessage("Card Read Error", mStringProcessCardResult);
				    ClearCardDataBuffer();
				    ClearScreen();
				    ClearData();
				}else{
					//Show Decoded Card Data
					DisplayCardData();
					SetStatus(R.string.status_default, Color.GREEN);
				}
			} catch (Exception ex) {
			}
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.option_menu, menu);
      return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            // The scan item is consumed with no action.
            case R.id.scan:
               return true;
            case R.id.exit:
                setResult(RESULT_OK);
                finish();
                return true;
         }
         return false;
    }

	/**
	 * Called from onCreate so both strings are non-null before any reader message arrives;
	 * mUIUpdateProcessCardResults calls equalsIgnoreCase on the result.
	 */
	private void InitializeData(){
	    //Clear Card Decoded Data Buffer
		mMagTeklibDynamag.clearCardData();
	    //Clear Data members
	    mStringProcessCardResult = "";
	    mStringCardDataBuffer = "";
	}

    private void sendCommand(){
    	// The command field's text goes to the library as is; DisplayCommandResult needs the
    	// returned array to hold at least the result code byte, and with no reader connected the
    	// library returns null, which leaves the screen as it is.
    	byte[] response = mMagTeklibDynamag.sendCommandWithLength(mCommandEditText.getText());
    	if (response != null)
    	    DisplayCommandResult(response);
    }

	/**
	 * Clears every copy of card data: the local buffer, the library's state, the result string and
	 * both text fields.
	 */
	private void clearAll(){
	    ClearMessageBuffer();
	    ClearCardDataBuffer();
	    ClearData();
	    ClearScreen();	    
	}

    private class MtHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            boolean ret = false;

            switch (msg.what) {
                case DEVICE_MESSAGE_CARDDATA_CHANGE:
                    // msg.obj carries the raw card string here; ProcessMessage then hands it to
                    // the library and starts processing.
                    mStringCardDataBuffer = (String)msg.obj;
                    ProcessMessage();
                    ret = true;
                    break;
                case DEVICE_STATUS_CONNECTED:
                    // msg.obj holds one of the DEVICE_STATUS_CONNECTED_* codes; any other value
                    // leaves the status unchanged.
                    if(((Number)msg.obj).intValue() == DEVICE_STATUS_CONNECTED_SUCCESS) {
                        SetStatus(R.string.status_device_connected, Color.GREEN);
                    } else  if(((Number)msg.obj).intValue() == DEVICE_STATUS_CONNECTED_FAIL){
                        SetStatus(R.string.status_device_connected_fail, Color.RED);
                    } else  if(((Number)msg.obj).intValue() == DEVICE_STATUS_CONNECTED_PERMISSION_DENIED){
                        SetStatus(R.string.status_device_connected_permission_denied, Color.RED);
                    }
                    break;
                case DEVICE_STATUS_DISCONNECTED:
                    SetStatus(R.string.status_device_disconnected, Color.RED);
                    break;
                default:
                    break;
            }
            // Returning false for all but card data lets the Handler fall through to its own
            // handleMessage.
            return ret;
        }
    }
}
