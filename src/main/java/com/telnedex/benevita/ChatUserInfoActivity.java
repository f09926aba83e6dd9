/*
 * Shows another user's profile for the ID in the USERID extra and lets the current user open a
 * chat room with them. Each server call runs on a new ServerTran thread, which reads the whole
 * HTTP response into the shared TranOut field and signals handler. On the UI thread, handler
 * dismisses the progress dialog and calls getUserData or madeChatRoom according to TranType.
 * TranType must be set before the thread starts, because both the URL choice and the result
 * handling read it. A quit broadcast finishes the activity, and a self-reposting runnable pulses
 * the start image while flag_go is 1.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatUserInfoActivity extends Activity {
	public static final String TAG = "benevita";
	private static final boolean D = false;
    Context pContext;
    
    private ImageView mImg_profile;
    private TextView mDisp_12;
	private TextView mDisp_21;
	private TextView mDisp_22;
	private TextView mDisp_23;
	private TextView mDisp_31;
	private TextView mDisp_32;
	private ImageView mImg_start;
	
	private ImageButton mBtn_back;
	private LinearLayout mBtn_start;
		
	String UserID;
	String myUserID;
	
	private LinearLayout mLay_Ach;
	
	private Handler mHandler;
	private Runnable r;
	/**
	 * Current alpha of the start image and the step added to it on each tick; tmInter is the tick
	 * period in milliseconds.
	 */
	float alphaImg = 1.0f;
	float alphaDel = 0.1f;
	int tmInter = 50;
	/**
	 * Set to 1 in onCreate and 0 in onDestroy; aniImage reposts itself only while this is 1, so
	 * clearing it ends the pulse loop.
	 */
	int flag_go = 0;	
	
	SharedPreferences pref;
	ProgressDialog myProgressDialog=null;
	
	String rsltSuccess = "";
	/**
	 * Raw response body of the latest request, written by the ServerTran thread and read on the UI
	 * thread in handleMessage; reset to empty at the start of each request, so a failed request
	 * shows up as empty.
	 */
	String TranOut = "";
	int TranType = 0;	// 1=get user data, 2=make chat room
	
	BroadcastReceiver myRcv;
	
	/**
	 * Created on the UI thread, so handleMessage runs there and may touch views. A failed request
	 * sends its message with TranOut empty, which only dismisses the dialog.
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
     * Lets a profile image load be handed to runOnUiThread; getUserData wraps it in a Thread that
     * is never started, so only its run method is called, and that forwards to this run.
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
	    
	    // Any broadcast with the quit action closes this screen; the receiver is unregistered in
	    // onDestroy, so this registration and that removal must stay paired.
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
	    
		// Window features such as the hidden title bar must be requested before this call, so the
		// order of these two steps is fixed.
		setContentView(R.layout.activity_chat_userinfo);
		
		mImg_profile = (ImageView)findViewById(R.id.dsp_11);
		mDisp_12 = (TextView)findViewById(R.id.dsp_12);
		mDisp_21 = (TextView)findViewById(R.id.dsp_21);
		mDisp_22 = (TextView)findViewById(R.id.dsp_22);
		mDisp_23 = (TextView)findViewById(R.id.dsp_23);
		mDisp_31 = (TextView)findViewById(R.id.dsp_31);
		mDisp_32 = (TextView)findViewById(R.id.dsp_32);
		mLay_Ach = (LinearLayout)findViewById(R.id.layout_ach);
		
		mBtn_start = (LinearLayout)findViewById(R.id.btn_start);
		mBtn_start.setOnClickListener(mBtnClickListener);
		mImg_start = (ImageView)findViewById(R.id.img_start);
	    mImg_start.setAlpha(alphaImg);
	    mHandler = new Handler();
	    r = new Runnable() {
	        @Override
	        public void run() {
	        	aniImage();
	        }
	    };
	    flag_go = 1;
    	// Starts the pulse: aniImage first runs after tmInter ms and keeps reposting r until
    	// flag_go becomes 0.
    	mHandler.postDelayed(r, tmInter);
    	
    	mBtn_back = (ImageButton)findViewById(R.id.btn_back);
    	mBtn_back.setOnClickListener(mBtnClickListener);
		
		Intent mIntent = getIntent();
		// The viewed user's ID; it is shown at once and later URL-encoded into both requests,
		// while myUserID below is empty if infUserID was never stored.
		UserID = mIntent.getStringExtra("USERID");	

	    mDisp_21.setText(UserID);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		myUserID = pref.getString("infUserID", "");
		    
	    // The dialog stays up until handler dismisses it, whether the request succeeds or fails.
	    myProgressDialog = new ProgressDialog(pContext); 
        myProgressDialog.setIndeterminate(true);
        myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        myProgressDialog.setMessage("잠시만 기다려 주세요...");
        myProgressDialog.show();
        Thread cThread = new Thread(new ServerTran());
        // Assigned after the thread is created but before start(), so run() sees 1 and requests
        // the profile.
        TranType = 1;
        cThread.start();

	}
	
	/**
	 * Shared by the back and start controls, which are told apart by view ID; start repeats the
	 * onCreate request pattern with a fresh dialog and TranType 2.
	 */
	View.OnClickListener mBtnClickListener = new View.OnClickListener() {		

		@Override
		public void onClick(View v) {
			int nBtnID = v.getId();
			
			if (nBtnID == mBtn_back.getId()) {
				finish();
			}
			else if (nBtnID  == mBtn_start.getId()){
                myProgressDialog = new ProgressDialog(pContext); 
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                myProgressDialog.setMessage("잠시만 기다려 주세요...");
                myProgressDialog.show();
                Thread cThread = new Thread(new ServerTran());
                TranType = 2;
                cThread.start();
			}
		}
		
	};
	
	/**
	 * Called every tmInter ms. The step flips to -0.1 once alpha reaches 1.0 and to +0.1 once it
	 * reaches 0.0, so alpha walks 1.0, 0.9 ... down to about 0 and back up; a full fade out and in
	 * takes roughly 20 ticks, about one second.
	 */
	public void aniImage() {
		if (alphaImg >= 1.0f) alphaDel = -0.1f;
		if (alphaImg <= 0.0f) alphaDel = 0.1f;
		
		alphaImg = alphaImg + alphaDel;
		mImg_start.setAlpha(alphaImg);
		
		if (flag_go==1) mHandler.postDelayed(r, tmInter);
	}
	
    /**
     * Parses the profile JSON in TranOut and fills the views; a missing key throws JSONException
     * and leaves the remaining views unchanged.
     */
    public void getUserData() { 
		JSONObject json;
		try {
			json = new JSONObject(TranOut);
			rsltSuccess = json.getString("isSuccess");
			
			final String strUserNM = json.getString("UserName");
			final String strOneWord = json.getString("OneWord");
			final String strCoursePeriod = json.getString("CoursePeriod");
			final String strCourseStart = json.getString("CourseStart");
			String strProfileImg = json.getString("ProfileImg");
			
			//Profile Face Image Load
			if(!strProfileImg.isEmpty()) {
		        String hostName = pContext.getResources().getString(R.string.host_url);
		        String  imageURL = String.format("%s/%s",hostName,strProfileImg); 
				Thread cThread = new Thread(new ProfFileDownTran(imageURL, mImg_profile));
				// getUserData runs on the UI thread, so runOnUiThread calls the wrapper's run
				// immediately; the Thread serves only as a Runnable.
				runOnUiThread(cThread);
			}
			else {
				mImg_profile.setBackgroundResource(R.drawable.pr_bt_01_80);
			}
			
			mDisp_12.setText(strUserNM);
			mDisp_22.setText(strOneWord);
			
			int intTotal=0;
			int intCur=0;
			int perOK=0;
			// An empty start date, or one beginning with 0000, counts as not started and leaves
			// the elapsed day count at 0.
			if (!strCourseStart.isEmpty() && !strCourseStart.startsWith("0000")) {
				Time tmStt = new Time();
				tmStt.parse3339(strCourseStart);
				Time tmCur = new Time();
				tmCur.setToNow();				
				// Whole days elapsed, truncated: the millisecond difference divided by 86,400,000;
				// a future start gives a negative count, which is clamped to 0.
				intCur = (int) ((tmCur.toMillis(true) - tmStt.toMillis(true))/(1000*60*60*24));
				if (intCur<0) intCur=0;
			}
			if (!strCoursePeriod.isEmpty()) {
				// Example: CoursePeriod "60" with 45 elapsed days shows 60 here and 45/60 plus a
				// unit suffix below.
				intTotal = Integer.parseInt(strCoursePeriod);
				mDisp_23.setText(strCoursePeriod);
				mDisp_31.setText(String.format("%d/%s일", intCur, strCoursePeriod));
			}else {
				mDisp_23.setText("??");
				mDisp_31.setText(" ");
			}					
			// Percent of the course elapsed by integer division, e.g. 45*100/60 = 75; a zero or
			// missing period leaves it at 0, and values past the period are capped at 100.
			if (intTotal>0) perOK= (intCur*100)/intTotal;
			if (perOK > 100) perOK = 100;
			if (perOK < 0) mDisp_32.setText(" ");
			else mDisp_32.setText(String.format("%d", perOK));
			// Background tiers are 90 and up, 70 to 89, 40 to 69 and below 40; the example's 75
			// selects the 70 drawable.
			if (perOK>=90) {
				mLay_Ach.setBackgroundResource(R.drawable.pr_bt_05_90);
			}else if (perOK>=70) {
				mLay_Ach.setBackgroundResource(R.drawable.pr_bt_05_70);
			}else if (perOK>=40) {
				mLay_Ach.setBackgroundResource(R.drawable.pr_bt_05_40);
			}else {
				mLay_Ach.setBackgroundResource(R.drawable.pr_bt_05);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }			

    /**
     * Reads the new room number from the response and opens the message screen with it, passing
     * the other user's ID as the room name; if ChatRoomNum is absent, nothing is started.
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
     * Background request whose URL depends on TranType: 1 fetches the viewed user's profile, 2
     * creates a room between myUserID and UserID. The body is read one character at a time until
     * the end of the stream.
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
                // Any failure, including a null url when TranType is neither 1 nor 2, still sends
                // the message so the dialog is dismissed; TranOut stays empty from the reset
                // above.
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
		
		Log.i(TAG, "==onDestroy flag_go=0");		
		// After this, an aniImage run that was already posted still executes once but does not
		// repost.
		flag_go = 0;
		unregisterReceiver(myRcv);			
	}
}
