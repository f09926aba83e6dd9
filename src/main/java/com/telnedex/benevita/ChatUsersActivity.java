/*
 * Shows a searchable list of other users loaded from the server as JSON, with tab and button
 * navigation to the app's other screens. On each resume, and on each search tap, a progress dialog
 * is shown and a ServerTran thread downloads the list into TranOut. The main-thread handler then
 * dismisses the dialog and, if a body arrived, getUserData parses it into two parallel lists that
 * back IconicAdapter. Tapping a row opens the user-info screen with that user's ID. The shared
 * quit broadcast closes this screen, and the back-press dialog sends that broadcast.
 */
package com.telnedex.benevita;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatUsersActivity extends ListActivity {
	
	public static final String TAG = "benevita";
	private static final boolean D = false;
	
	Context pContext;
	SharedPreferences pref;
	
	private LinearLayout mLayMain;
	private ImageButton mTab_1;
	private ImageButton mTab_2;
	private ImageButton mTab_3;
	private ImageButton mTab_4;
	private EditText mEdit_1;
	private ImageButton mBtn_search;
	private TextView mBtn_01;
	private TextView mBtn_02;
	private TextView mBtn_03;
	BroadcastReceiver myRcv;
	BadgeView bd1;
	
	String myUserID;

	int alarmCnt = 0;

	/**
	 * Parallel lists: index i in both belongs to the same user. getUserData fills them together,
	 * and the adapter and onListItemClick read them by the same list position.
	 */
	ArrayList<String> arrUserID = new ArrayList<String>();
	ArrayList<String> arrUserName = new ArrayList<String>();

	ProgressDialog myProgressDialog = null;

	/**
	 * Holds the isSuccess string from the last parsed response.
	 */
	String rsltSuccess = "";
	
	/**
	 * URL-encoded search text sent as SearchStr; onResume resets it to empty before reloading the
	 * list.
	 */
	String strSearch = "";
	
	/**
	 * Raw response body, written by the worker thread and read on the main thread after the
	 * handler message arrives; empty means the request failed or returned nothing.
	 */
	String TranOut = "";

	/**
	 * Built as a field of the activity, so it is bound to the main thread's looper and
	 * handleMessage can touch views and the dialog.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			myProgressDialog.dismiss();
			if (!TranOut.isEmpty()){
				getUserData();
			}
		};
	};

	/**
	 * Each tab opens its screen with REORDER_TO_FRONT, so an existing instance of that activity is
	 * brought forward instead of a new one being stacked.
	 */
	View.OnClickListener mTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			int nBtnID = v.getId();
			
			if (nBtnID == mTab_1.getId()){
				Intent m1 = new Intent(pContext, ProfileActivity.class);
				m1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(m1);
			} else if (nBtnID == mTab_2.getId()){
				Intent m2 = new Intent(pContext, AlarmActivity.class);
				m2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(m2);
			} else if (nBtnID == mTab_3.getId()){
				Intent m3 = new Intent(pContext, ChatActivity.class);
				m3.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			} else if (nBtnID == mTab_4.getId()){
				Intent m4 = new Intent(pContext, OptionActivity.class);
				m4.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(m4);
			}
			
		}
	};
	
	View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			int nBtnID = v.getId();
			
			if (nBtnID == mBtn_search.getId()){
				try {
					// UTF-8 URL encoding makes spaces and non-ASCII text safe in the query, e.g.
					// "kim lee" becomes "kim+lee".
					strSearch = URLEncoder.encode(mEdit_1.getText().toString(), "UTF-8");
					
					myProgressDialog = new ProgressDialog(pContext);
					myProgressDialog.setIndeterminate(true);
					myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					myProgressDialog.setMessage("잠시만 기다려 주세요...");
					myProgressDialog.show();
	
					// The request runs off the main thread because Android refuses network access
					// on the UI thread.
					Thread cThread = new Thread(new ServerTran());
					cThread.start();
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
			} else if (nBtnID == mBtn_01.getId()){
				Intent m1 = new Intent(pContext, ChatActivity.class);
				m1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(m1);
			} else if (nBtnID == mBtn_03.getId()){
				Intent m1 = new Intent(pContext, ChatInviteActivity.class);
				m1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(m1);
			}
						
		}
	};
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		pContext = this;
		
		// closes this screen when the app-wide quit broadcast arrives
		myRcv = new BroadcastReceiver() { 			
			@Override
            public void onReceive(Context context, Intent intent) {
	            finish();
            }
		};
		
		// Same action string that onBackPressed broadcasts, so every screen registered for it
		// closes together.
		IntentFilter filter = new IntentFilter("telnedex.benevita.quit");
		registerReceiver(myRcv, filter);

		// Must come before setContentView; Android throws if a window feature is requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_chat_users);

    	mLayMain = (LinearLayout)findViewById(R.id.layMain);
		    	
		mTab_1 = (ImageButton)findViewById(R.id.tab_1);
		mTab_1.setOnClickListener(mTabClickListener);
		mTab_2 = (ImageButton)findViewById(R.id.tab_2);
		mTab_2.setOnClickListener(mTabClickListener);
		mTab_3 = (ImageButton)findViewById(R.id.tab_3);
		mTab_4 = (ImageButton)findViewById(R.id.tab_4);
		mTab_4.setOnClickListener(mTabClickListener);
		
		// Badge on the chat tab; onResume shows or hides it from the MsgUnread preference.
		bd1 = new BadgeView(pContext, mTab_3);
		bd1.setBackgroundResource(R.drawable.chat_rednumbg);
		bd1.setText("N");
		bd1.setTextColor(Color.WHITE);
		bd1.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		
		mBtn_01 = (TextView)findViewById(R.id.btn_01);
		mBtn_01.setOnClickListener(mBtnClickListener);
		mBtn_03 = (TextView)findViewById(R.id.btn_03);
		mBtn_03.setOnClickListener(mBtnClickListener);
		
		mEdit_1 = (EditText)findViewById(R.id.edit_1);
		mBtn_search = (ImageButton)findViewById(R.id.btn_search);
		mBtn_search.setOnClickListener(mBtnClickListener);
	    
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once here and used to leave the signed-in user out of the list.
        myUserID = pref.getString("infUserID", "");
        
	}

	/**
	 * Rebuilds both lists from TranOut. A JSONException, such as a missing isSuccess, UserList or
	 * UserID, stops the loop but keeps the entries already added, and the adapter is still set.
	 * Example: with myUserID "me", a UserList of [{"UserID":"a"},{"UserID":"me"}] leaves one row
	 * "a" with an empty name.
	 */
	public void getUserData() {
    	arrUserID.clear();
    	arrUserName.clear();

		try {
			JSONObject json = new JSONObject(TranOut);
			
			rsltSuccess = json.getString("isSuccess");

       		JSONArray arrUserList = json.getJSONArray("UserList");
       		
       		for (int i=0; i<arrUserList.length(); i++){
       			JSONObject objTmp = arrUserList.getJSONObject(i);
       			String tmpID = objTmp.getString("UserID");
       			// Case-sensitive string inequality, so only an exact match of the stored ID is
       			// skipped.
       			if (tmpID.compareTo(myUserID) != 0){
       				arrUserID.add(objTmp.getString("UserID"));
       				// optString yields "" when UserName is absent, which keeps both lists the same
       				// length.
       				arrUserName.add(objTmp.optString("UserName"));
       			}
       		}
       		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		setListAdapter(new IconicAdapter(this));
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Clearing the box and strSearch means every return to this screen reloads the unfiltered
		// list.
		mEdit_1.setText("");
		
		myProgressDialog = new ProgressDialog(pContext);
		myProgressDialog.setIndeterminate(true);
		myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		myProgressDialog.setMessage("잠시만 기다려 주세요...");
		myProgressDialog.show();

		strSearch = "";
		Thread cThread = new Thread(new ServerTran());
		cThread.start();

 		pref = PreferenceManager.getDefaultSharedPreferences(this);
        int avatarNum = pref.getInt("avatarNum", 0);
        int posX = pref.getInt("avataX", 0);
        int UserSex = pref.getInt("infUserSex", 1);
        
        // The background changes only when avataX is nonzero. infUserSex 1, which is also the
        // default, picks the wo set and any other value picks ma; avatarNum 1 to 3 pick their own
        // image, and any other value, including the default 0, picks image 4.
        if (posX != 0){
	        if (UserSex == 1){
	        	if (avatarNum == 1){
	        		mLayMain.setBackgroundResource(R.drawable.avatar_body_wo_1bg);
	        	} else if (avatarNum == 2){
	        		mLayMain.setBackgroundResource(R.drawable.avatar_body_wo_2bg);
	        	} else if (avatarNum == 3){
	        		mLayMain.setBackgroundResource(R.drawable.avatar_body_wo_3bg);
	        	} else {
	        		mLayMain.setBackgroundResource(R.drawable.avatar_body_wo_4bg);
	        	}
	        
	        } else {
	        	if (avatarNum == 1){
	        		mLayMain.setBackgroundResource(R.drawable.avatar_body_ma_1bg);
	        	} else if (avatarNum == 2){
	        		mLayMain.setBackgroundResource(R.drawable.avatar_body_ma_2bg);
	        	} else if (avatarNum == 3){
	        		mLayMain.setBackgroundResource(R.drawable.avatar_body_ma_3bg);
	        	} else {
	        		mLayMain.setBackgroundResource(R.drawable.avatar_body_ma_4bg);
	        	}	    		
	        }
        }
        
        // Any value beginning with "Y" shows the badge; a missing key reads as "" and hides it.
        if (pref.getString("MsgUnread", "").startsWith("Y")){
        	bd1.show();
        } else {
        	bd1.hide();
        }
		
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
                
        Log.i(TAG, " sel_user clicked pos=" + position);

    	Bundle bundle = new Bundle();
		// position indexes arrUserID directly because the adapter is built over that same list.
		bundle.putString("USERID", arrUserID.get(position));
		
		Intent mIntent = new Intent(getApplicationContext(), ChatUserInfoActivity.class);
		mIntent.putExtras(bundle);   		
		startActivity(mIntent);
               
    }
	
    @Override
	public void onBackPressed() {

		AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
			
		dlg.setTitle(pContext.getResources().getString(R.string.app_name))
			.setMessage("종료하시겠습니까?")
			.setPositiveButton("종료", new DialogInterface.OnClickListener() {
		
				@Override
				public void onClick(DialogInterface dialog, int which) {
		     		// This activity's own receiver also gets the broadcast; finish() is called
		     		// directly as well.
		     		Intent mInt = new Intent("telnedex.benevita.quit");
		    		sendBroadcast(mInt);
		    		
		    		finish();
				}
				
			})
			.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.show();		
		
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(myRcv);		
	}
	
	/**
	 * Row count comes from arrUserID, passed to the superclass; getView reads name and ID from
	 * both lists at the same position.
	 */
	class IconicAdapter extends ArrayAdapter {
		
		Activity context;
		
		IconicAdapter(Activity context) {
			super(context, R.layout.row_chat_users, arrUserID);
			
			this.context = context;
		}
		
		@Override
		public View getView(int position, View ConvertView, ViewGroup parent) {
			View row = context.getLayoutInflater().inflate(R.layout.row_chat_users, null);
			
			TextView dspUserName = (TextView)row.findViewById(R.id.dsp_name);
			TextView dspUserID = (TextView)row.findViewById(R.id.dsp_id);
			
			dspUserName.setText(arrUserName.get(position));
			dspUserID.setText(arrUserID.get(position));
			
			return(row);
		}
	}
	
	public class ServerTran implements Runnable {

		@Override
		public void run() {

			String hostName;    
	        URL url;
	        
			// Only the arrival of the message matters; the handler ignores its contents.
			Message msg = handler.obtainMessage();

			// Reset before the request, so a failure leaves it empty and the handler skips
			// parsing.
			TranOut = ""; 
			
			try {
				
		        hostName = pContext.getResources().getString(R.string.host_url);
		        // strSearch is already encoded, so it is placed straight into the query string.
		        url = new URL(String.format("%s/interface/listUser.php?SearchStr=%s", hostName, strSearch));        
		        
		        HttpURLConnection http = (HttpURLConnection) url.openConnection();
	
		        BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream()));
		        StringBuffer buffer = new StringBuffer();
	
		        // Reads one char at a time until read() returns -1 at end of stream;
		        // InputStreamReader decodes with the platform default charset.
		        while(true) {
		            int c = in.read();
		            if(c == -1) break;
		            buffer.append((char)c);
		        }
		        in.close();
		        TranOut = buffer.toString();
				
	        	// Sent once the body is read; when an exception is thrown, it is sent from the catch
	        	// with TranOut still empty, so the dialog is dismissed.
	        	handler.sendMessage(msg);
	        	
			} catch (Exception e){
				e.printStackTrace();
				handler.sendMessage(msg);
			}				
						
		}
		
	}	
	
}
