/*
 * Shows a compact profile popup for the user in the USERID extra, with actions to start a chat,
 * report the user or close. Requests run on a ServerTran thread that stores the response body in
 * the shared TranOut field and signals handler. On the UI thread, handler dismisses the progress
 * dialog and dispatches on TranType to getUserData or madeChatRoom, so TranType has to be assigned
 * before each thread starts. A quit broadcast finishes the screen, and its receiver is released in
 * onDestroy.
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
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatUserOneActivity extends Activity {
	public static final String TAG = "benevita";
	private static final boolean D = false;
    Context pContext;
    
	BroadcastReceiver myRcv;    
    private ImageView mImg_profile;
    private TextView mDisp_name;
	private TextView mDisp_id;
	private TextView mDisp_prog;
	private TextView mDisp_word;
	private TextView mBtn_chat;
	private TextView mBtn_bad;
	private ImageView mBtn_close;
		
	String UserID;
	/**
	 * Filled from the profile response in getUserData and passed on by the report action; it is
	 * null until that response has been parsed.
	 */
	String UserNM;
	String myUserID;
	
	SharedPreferences pref;
	ProgressDialog myProgressDialog=null;
	
	String rsltSuccess = "";
	/**
	 * Body of the latest response, written on the worker thread and read in handleMessage; reset
	 * to empty at the start of each request, so failures arrive as empty.
	 */
	String TranOut = "";
	int TranType = 0;	// 1=get user data, 2=make chat room
	
	/**
	 * Created on the UI thread, so handleMessage runs there. A failed request sends its message
	 * with TranOut empty, which only dismisses the dialog.
	 */
	final Handler handler = new Handler(){
        public void handleMessage(Message msg) {
    		if(myProgressDialog != null) myProgressDialog.dismiss();
        	if (!TranOut.isEmpty()) {
        		if (TranType==1) getUserData();
        		else if (TranType==2) madeChatRoom();
            }
        }
    };
    
    /**
     * Adapter that lets the image download be passed to runOnUiThread inside a Thread object that
     * is never started.
     */
    public class ProfFileDownTran implements Runnable {
    	String mURL;
    	ImageView mIV;
        public ProfFileDownTran(String strURL, ImageView iv) {    
        	mURL = strURL;
        	mIV = iv;
        }
 
        public void run() { //this runs in the UI thread
        	profImageDownloader.download(mURL, mIV);
        }
        
    }
    
    private final ProfImageDownloader profImageDownloader = new ProfImageDownloader();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    pContext = this;

		// Finishes on any quit broadcast; this registration pairs with unregisterReceiver in
		// onDestroy.
		myRcv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		IntentFilter filter = new IntentFilter ("telnedex.benevita.quit");
		registerReceiver(myRcv, filter);   
		
	    /** Hiding Title bar of this activity screen */
	    requestWindowFeature(Window.FEATURE_NO_TITLE);	    
	    
		// The title bar request above has to come before this call for the window feature to take
		// effect.
		setContentView(R.layout.activity_chat_userone);
		
		mImg_profile = (ImageView)findViewById(R.id.dsp_face);
		mDisp_name = (TextView)findViewById(R.id.dsp_name);
		mDisp_id = (TextView)findViewById(R.id.dsp_id);
		mDisp_prog = (TextView)findViewById(R.id.dsp_prog);
		mDisp_word = (TextView)findViewById(R.id.dsp_word);
		
		mBtn_chat = (TextView)findViewById(R.id.btn_chat);
		mBtn_bad = (TextView)findViewById(R.id.btn_bad);
		mBtn_close = (ImageView)findViewById(R.id.btn_close);
		
		mBtn_chat.setOnClickListener(mBtnClickListener);
		mBtn_bad.setOnClickListener(mBtnClickListener);
		mBtn_close.setOnClickListener(mBtnClickListener);
		
		Intent mIntent = getIntent();
		UserID = mIntent.getStringExtra("USERID");	

	    // The ID is shown in parentheses at once, before the profile request returns.
	    mDisp_id.setText(String.format("(%s)",UserID));

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		myUserID = pref.getString("infUserID", "");
		    
	    myProgressDialog = new ProgressDialog(pContext); 
        myProgressDialog.setIndeterminate(true);
        myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        myProgressDialog.setMessage("잠시만 기다려 주세요...");
        myProgressDialog.show();
        Thread cThread = new Thread(new ServerTran());
        // Set before start() so that run() builds the profile URL.
        TranType = 1;
        cThread.start();

	}
    
	/**
	 * Close finishes the screen; chat creates a room through a second request with TranType 2;
	 * report opens BadUserActivity with the ID and whatever name has loaded so far.
	 */
	View.OnClickListener mBtnClickListener = new View.OnClickListener() {		

		@Override
		public void onClick(View v) {
			int nBtnID = v.getId();
			
			if (nBtnID == mBtn_close.getId()) {
				finish();
			}
			else if (nBtnID  == mBtn_chat.getId()){
                myProgressDialog = new ProgressDialog(pContext); 
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                myProgressDialog.setMessage("잠시만 기다려 주세요...");
                myProgressDialog.show();
                Thread cThread = new Thread(new ServerTran());
                TranType = 2;
                cThread.start();
			}		
			else if (nBtnID  == mBtn_bad.getId()){
            	Bundle bundle = new Bundle();
                bundle.putString("BADID", UserID);
                bundle.putString("BADNM", UserNM);
            	Intent mIntent = new Intent(getApplicationContext(), BadUserActivity.class);
            	mIntent.putExtras(bundle);
            	startActivity(mIntent);	
			}
		}
		
	};
    
    /**
     * Parses the profile response but shows only the name, the one-word text and a percentage; a
     * JSONException stops filling at the failing key.
     */
    public void getUserData() { 
		JSONObject json;
		try {
			json = new JSONObject(TranOut);
			rsltSuccess = json.getString("isSuccess");
			
			UserNM = json.getString("UserName");
			final String strOneWord = json.getString("OneWord");
			final String strCoursePeriod = json.getString("CoursePeriod");
			final String strCourseStart = json.getString("CourseStart");
			String strProfileImg = json.getString("ProfileImg");
			
			//Profile Face Image Load
			if(!strProfileImg.isEmpty()) {
		        String hostName = pContext.getResources().getString(R.string.host_url);
		        String  imageURL = String.format("%s/%s",hostName,strProfileImg); 
				Thread cThread = new Thread(new ProfFileDownTran(imageURL, mImg_profile));
				runOnUiThread(cThread);
			}
			else {
				mImg_profile.setBackgroundResource(R.drawable.pr_bt_01_80);
			}
			
			mDisp_name.setText(UserNM);
			mDisp_word.setText(strOneWord);
			
			int intTotal=0;
			int intCur=0;
			int perOK=0;
			// A blank start, or one beginning with 0000, leaves the elapsed days at 0.
			if (!strCourseStart.isEmpty() && !strCourseStart.startsWith("0000")) {
				Time tmStt = new Time();
				tmStt.parse3339(strCourseStart);
				Time tmCur = new Time();
				tmCur.setToNow();				
				// Elapsed whole days since the start, clamped to 0 when the start lies in the
				// future.
				intCur = (int) ((tmCur.toMillis(true) - tmStt.toMillis(true))/(1000*60*60*24));
				if (intCur<0) intCur=0;
			}
			if (!strCoursePeriod.isEmpty()) {
				intTotal = Integer.parseInt(strCoursePeriod);
			}					
			// Example: 30 days into a 120-day course gives 30*100/120 = 25, printed after the
			// label with the doubled percent sign producing a literal %; a zero or missing period
			// leaves 0.
			if (intTotal>0) perOK= (intCur*100)/intTotal;
			if (perOK > 100) perOK = 100;
			if (perOK < 0) mDisp_prog.setText(" ");
			else mDisp_prog.setText(String.format("진도율:%d%%", perOK));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }			

    /**
     * Opens the message screen for the room number the server returns, using the other user's ID
     * as the room name; a missing ChatRoomNum key aborts without navigating.
     */
    public void madeChatRoom() {
    	JSONObject json;
		try {
			json = new JSONObject(TranOut);
			rsltSuccess = json.getString("isSuccess");
			final String ChatRoomID = json.getString("ChatRoomNum");
			
			Bundle bundle = new Bundle();
            bundle.putString("ROOMID", ChatRoomID);
            bundle.putString("ROOMNM", UserID);
        	Intent mIntent = new Intent(getApplicationContext(), ChatMessageActivity.class);
        	mIntent.putExtras(bundle);
        	startActivity(mIntent);	
	        
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }				
	
    /**
     * Worker for both requests: TranType 1 fetches the profile, and 2 asks the server for a room
     * between myUserID and UserID. The whole body is read character by character.
     */
    public class ServerTran implements Runnable {
    	public void run() {
    	    Message msg = handler.obtainMessage();
     	    TranOut="";
    	    try {
            	URL url=null;
    	        String hostName = pContext.getResources().getString(R.string.host_url);
    	        if (TranType==1) //get user data
    	        	url = new URL(String.format("%s/interface/userInfo.php?UserID=%s",hostName,URLEncoder.encode(UserID, "UTF-8")));
    	        else if (TranType==2) //make chat room
    	        	url = new URL(String.format("%s/interface/makeChatRoom.php?UserID=%s&ChatUsers=%s",hostName, URLEncoder.encode(myUserID, "UTF-8"), URLEncoder.encode(UserID, "UTF-8")));
                HttpURLConnection http = (HttpURLConnection) url.openConnection();
                        
    			BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream()));
    			StringBuffer buffer = new StringBuffer();
    			for(;;) {
    				int c = in.read();
    				if( c == -1 ) break;
    				buffer.append((char)c);
    			}
    			in.close();
                TranOut = buffer.toString();
     	        handler.sendMessage(msg);
    		}
            catch (Exception e) {
                e.printStackTrace();
                // Sent on failure too, so the dialog is dismissed; TranOut is still empty and
                // handleMessage does nothing more.
                handler.sendMessage(msg);
            }
        }
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		
        Log.i(TAG, "CahtActivity onResume");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// With no animation in this screen, releasing the quit receiver is the only cleanup.
		unregisterReceiver(myRcv);			
	}
}
