/*
 * Lets the user choose an image source and reports the choice to the caller through the activity
 * result. The gallery button returns RESULT_OK with SELMETHOD 1, the camera button returns
 * RESULT_OK with SELMETHOD 3, and the close button finishes without setting a result. Like the
 * other screens, it finishes on the quit broadcast; the receiver is registered in onCreate and
 * released in onDestroy.
 */
package com.telnedex.benevita;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

public class ChatSelMethodActivity extends Activity {
	
	String UserID;
	String myUserID;
	String rsltSuccess = "";
    String TranOut = "";
    int TranType = 0;
    
	SharedPreferences pref;
	ProgressDialog myProgressDialog = null;

	private ImageView mBtn_gal;
	private ImageView mBtn_cam;
	private ImageView mBtn_close;
	
	private static final boolean D = false;
	public static final String TAG = "benevita";
    Context pContext;    
    BroadcastReceiver myRcv;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		pContext = this;
		
		myRcv = new BroadcastReceiver() 
		{ 
		    @Override 
		    public void onReceive(Context context, Intent intent) 
		    { 
		    	finish();
		    } 
		}; 
		registerReceiver(myRcv, new IntentFilter("telnedex.benevita.quit"));
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chat_selmethod);

		mBtn_gal = (ImageView)findViewById(R.id.btn_gal);
		mBtn_cam = (ImageView)findViewById(R.id.btn_cam);
		mBtn_close = (ImageView)findViewById(R.id.btn_close);
		
		mBtn_gal.setOnClickListener(mBtnClickListener);
		mBtn_cam.setOnClickListener(mBtnClickListener);
		mBtn_close.setOnClickListener(mBtnClickListener);
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		Log.i(TAG, "CahtActivity onResume");
	}
	
	//**********************************************************************
	//* Callback Functions
	//**********************************************************************
    View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	int nBtnID = v.getId();
        	// Finishing without setResult leaves the default RESULT_CANCELED with no data, so the
        	// caller must handle a null extras intent.
        	if (nBtnID == mBtn_close.getId()) {
        		finish();
        	}
        	else if (nBtnID == mBtn_gal.getId()) {  //  Save Result
        		// The caller tells the choices apart only by SELMETHOD, 1 for gallery and 3 for
        		// camera. setResult must come before finish for the result to reach the caller.
        		Intent i = new Intent();
                i.putExtra("SELMETHOD", 1);
                setResult(RESULT_OK, i);
                finish();
        	}
        	else if (nBtnID == mBtn_cam.getId()) {  //  Save Result
        		Intent i = new Intent();
                i.putExtra("SELMETHOD", 3);
                setResult(RESULT_OK, i);
                finish();
        	}
        }
    };
	    

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	Log.i(TAG, "==onDestroy flag_go=0");
    	// Releases the quit receiver registered in onCreate.
    	unregisterReceiver(myRcv);
         
    }

}
