/*
 * Lets the user pick other users from a server-supplied list and send them either as invitees to
 * an existing chat room or as members of a new room. onCreate shows a spinner and starts a
 * ServerTran thread with TranType 1. run builds a URL for the current TranType, reads the whole
 * response into TranOut and posts a message to handler. The handler dismisses the spinner and then
 * either parses the user list or returns RESULT_OK and finishes. TranType, strSearch and
 * invUserIDS are set on the UI thread just before each thread starts, and TranOut carries the
 * reply back.
 */
package com.telnedex.benevita;

import android.app.Activity;
import android.app.ListActivity;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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

public class ChatAddUserActivity extends ListActivity
{
	private final static boolean 	D = false;
	
	public static final String TAG = "benevita";
	
	Context pContext;
	BroadcastReceiver myRcv;
	/**
	 * myUserID comes from the "infUserID" preference, RoomID is read only in RUNMODE 1, and
	 * invUserIDS holds the comma-joined selection built by the Done button.
	 */
	String myUserID, RoomID, invUserIDS;

	private LinearLayout	mLayMain;
	
	// Tab Objects
	private ImageButton		mTab_1, mTab_2, mTab_3, mTab_4;

	// Button Objects
	private ImageButton		mBtn_search;
	
	// Body Objects
	private	EditText	mEdit_1;
	
	int alarmCnt = 0;
    /**
     * arrUserID, arrUserName and arrCheck share one index per listed user, with arrCheck holding 1
     * for selected and 0 otherwise; arrSelID and arrSelName stay aligned in the order users were
     * picked.
     */
    ArrayList<String> arrUserID = new ArrayList<String>();
    ArrayList<String> arrUserName = new ArrayList<String>();
    ArrayList<Integer> arrCheck = new ArrayList<Integer>();
    ArrayList<String> arrSelID = new ArrayList<String>();
    ArrayList<String> arrSelName = new ArrayList<String>();
    SharedPreferences pref;

    ProgressDialog myProgressDialog = null;
    String rsltSuccess = "";
    String strSearch = "";
    /**
     * TranOut is the raw response text; it stays empty when the request fails, and the handler
     * then does nothing beyond dismissing the spinner.
     */
    String TranOut = "";
    /**
     * 1 lists or searches users, 2 invites the selection into RoomID, 3 creates a new room with
     * the selection.
     */
    int TranType = 0;

    TextView mBtn_back, mBtn_done;
    ListView mListSel = null;
    /**
     * 1 means invite into an existing room; any other value means create a new room. When the
     * RUNMODE extra is absent, getIntExtra defaults it to 1.
     */
    int mode_run = 0;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		pContext = this;
		
		// Any "telnedex.benevita.quit" broadcast closes this screen; the receiver is registered
		// here and unregistered in onDestroy.
		myRcv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};

		IntentFilter filter = new IntentFilter("telnedex.benevita.quit");
		registerReceiver(myRcv, filter);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chat_adduser);
		
		// Main Layout
		mLayMain = (LinearLayout)findViewById(R.id.layMain);
		
		// Tab Buttons First
		mTab_1 = (ImageButton)findViewById(R.id.tab_1);
		mTab_1.setOnClickListener(mTabClickListener);
		mTab_2 = (ImageButton)findViewById(R.id.tab_2);
		mTab_2.setOnClickListener(mTabClickListener);
		mTab_3 = (ImageButton)findViewById(R.id.tab_3);
		mTab_4 = (ImageButton)findViewById(R.id.tab_4);
		mTab_4.setOnClickListener(mTabClickListener);
		
		// Search Button
		mEdit_1 = (EditText)findViewById(R.id.edit_1);
		mBtn_search = (ImageButton)findViewById(R.id.btn_search);
		mBtn_search.setOnClickListener(mBtnClickListener);

		// Back Button
		mBtn_back = (TextView)findViewById(R.id.btn_back);
		mBtn_back.setOnClickListener(mBtnClickListener);

		// Done Button
		mBtn_done = (TextView)findViewById(R.id.btn_done);
		mBtn_done.setOnClickListener(mBtnClickListener);

		// Select Listview
		mListSel = (ListView)findViewById(R.id.list_select);
		
        pref = PreferenceManager.getDefaultSharedPreferences(this);
		myUserID = pref.getString("infUserID", "");
		mode_run = getIntent().getIntExtra("RUNMODE", 1);
		if (mode_run == 1)
		{
			RoomID = getIntent().getStringExtra("ROOMID");
		}
		
		arrSelID.clear();
		arrSelName.clear();
		
		myProgressDialog = new ProgressDialog(pContext);
		myProgressDialog.setIndeterminate(true);
		myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		myProgressDialog.setMessage("잠시만 기다려 주세요...");
		myProgressDialog.show();
		
		Thread cThread = new Thread(new ServerTran());

		// strSearch is still empty at this point, so the first request asks listUser.php with an
		// empty search string.
		TranType = 1;
		cThread.start();
	}
	
    public class ServerTran implements Runnable 
    {
		public void run()
		{
			// The message is obtained up front so both the success path and the exception path
			// post it, which guarantees the spinner is dismissed either way.
			Message msg = handler.obtainMessage();

			// Resetting TranOut first means a failed request cannot leave the previous response
			// behind for the handler to act on.
			TranOut = "";
			
			try
			{
				URL url = null;
				String hostName = pContext.getResources().getString(R.string.host_url);
				
				if (TranType == 1)
				{
					// strSearch was already URL-encoded by the search button, so it is inserted
					// into the query as is.
					url = new URL(String.format("%s/interface/listUser.php?SearchStr=%s", hostName, strSearch));
				}
				else if (TranType == 2)
				{
					url = new URL(String.format("%s/interface/inviteChatRoom.php?UserID=%s&RoomNum=%s&ChatUsers=%s", 
							hostName, myUserID, RoomID, invUserIDS));
				}
				else if (TranType == 3)
				{
					url = new URL(String.format("%s/interface/makeChatRoom.php?UserID=%s&ChatUsers=%s", 
							hostName, myUserID, invUserIDS));
				}
				
				HttpURLConnection http = (HttpURLConnection)url.openConnection();
				BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream()));
				
				StringBuffer   buffer = new StringBuffer();
				
				// The response is read one char at a time until -1 (end of stream), so the whole
				// body ends up in buffer before it is handed back.
				while(true) 
				{
					int c = in.read();
					if (c == -1) break;
					buffer.append((char)c);
				}
				in.close();
				
				TranOut = buffer.toString();
				
				handler.sendMessage(msg);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				handler.sendMessage(msg);
			}
		}
    };
    
	/**
	 * The no-argument Handler binds to the looper of the thread running this field initializer,
	 * which is the activity's main thread, so handleMessage may touch views.
	 */
	final Handler handler = new Handler()
	{
        @Override
        public void handleMessage(Message msg)
        {
        	if (myProgressDialog != null)
        		myProgressDialog.dismiss();
        	
        	// For types 2 and 3 the body is not parsed; any non-empty reply is taken as success.
        	if (!TranOut.isEmpty())
        	{
        		if (TranType == 1)
        		{
        			// List User
        			getUserData();
        		}
        		else if (TranType == 2)
        		{
        			// Invite
    				Intent i = new Intent();
    				// An empty result intent with RESULT_OK tells the calling activity the invite
    				// or create step finished.
    				setResult(RESULT_OK, i);
    				finish();        			
        		}
        		else if (TranType == 3)
        		{
        			// Create
    				Intent i = new Intent();
    				setResult(RESULT_OK, i);
    				finish();        			
        		}
        	}
        }
	};

	/**
	 * Rebuilds the three parallel lists from the JSON in TranOut and then attaches a fresh
	 * IconicAdapter. If parsing throws part way, the entries added so far are kept and still
	 * shown.
	 */
	public void getUserData()
	{
		arrUserID.clear();
		arrUserName.clear();
		arrCheck.clear();

		try
		{
    		JSONObject json = new JSONObject(TranOut);
    		
    		rsltSuccess = json.getString("isSuccess");
    		
    	    JSONArray arrUserList = json.getJSONArray("UserList");

    	    for (int i = 0; i < arrUserList.length(); i++)
    	    {
    	    	JSONObject objTmp = arrUserList.getJSONObject(i);
    	    	String tmpID = objTmp.getString("UserID"); 
    	    	// The current user is left out of the list so they cannot select themselves.
    	    	if (tmpID.compareTo(myUserID) != 0)
    	    	{
    	    		arrUserID.add(objTmp.getString("UserID")); 
    	    		// optString gives "" when UserName is missing, whereas a missing UserID makes
    	    		// getString throw and ends the loop.
    	    		arrUserName.add(objTmp.optString("UserName")); 
    	    		arrCheck.add(0); 
    	    	}
    	    }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        setListAdapter(new IconicAdapter(this));
	}

	
	@Override
	protected void onResume() 
	{
		super.onResume();

		IconicAdapter  aa = new IconicAdapter(this);
		ListView  lv = getListView();
		lv.setAdapter(aa);
		// The check marks are drawn from arrCheck, not from the ListView's own checked-item state.
		lv.setChoiceMode (ListView.CHOICE_MODE_MULTIPLE); 
		lv.invalidateViews();

        pref = PreferenceManager.getDefaultSharedPreferences(this);

        int avatarNum = pref.getInt("avatarNum", 0);
        int posX = pref.getInt("avataX", 0);
        int UserSex = pref.getInt("infUserSex", 1);
        // The avatar background is applied only when the stored avataX is non-zero. infUserSex 1
        // picks the wo set and any other value picks the ma set. avatarNum 1 to 3 map directly and
        // anything else uses set 4; for example, sex 2 with avatarNum 5 gives avatar_body_ma_4bg.
        if (posX != 0)
        {
            if (UserSex == 1)
            {
                if (avatarNum == 1)
                    mLayMain.setBackgroundResource(R.drawable.avatar_body_wo_1bg);
                else if (avatarNum == 2)
                    mLayMain.setBackgroundResource(R.drawable.avatar_body_wo_2bg);
                else if (avatarNum == 3)
                    mLayMain.setBackgroundResource(R.drawable.avatar_body_wo_3bg);
                else
                    mLayMain.setBackgroundResource(R.drawable.avatar_body_wo_4bg);
            }
            else
            {
                if (avatarNum == 1)
                    mLayMain.setBackgroundResource(R.drawable.avatar_body_ma_1bg);
                else if (avatarNum == 2)
                    mLayMain.setBackgroundResource(R.drawable.avatar_body_ma_2bg);
                else if (avatarNum == 3)
                    mLayMain.setBackgroundResource(R.drawable.avatar_body_ma_3bg);
                else
                    mLayMain.setBackgroundResource(R.drawable.avatar_body_ma_4bg);
            }
        }

	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);

		// Tapping a row toggles it. If arrCheck is 1, the flag drops to 0 and the user's ID is
		// removed from the selection lists; otherwise the flag becomes 1 and the ID and name are
		// appended.
		if (arrCheck.get(position) == 1)
		{
			arrCheck.set(position, 0);
			
			String chkID = arrUserID.get(position);
			for (int i = 0; i < arrSelID.size(); i++)
			{
				if (arrSelID.get(i).compareTo(chkID) == 0)
				{
					// IDs and names are removed at the same index so arrSelID and arrSelName stay
					// aligned.
					arrSelID.remove(i);
					arrSelName.remove(i);
				}
			}
		}
		else
		{
			arrCheck.set(position, 1);
			arrSelID.add(arrUserID.get(position));
			arrSelName.add(arrUserName.get(position));
		}
		
		// The selection list gets a new adapter, and the main list is redrawn so the changed check
		// icon shows.
		mListSel.setAdapter(new SelAdapter(this));
		l.invalidateViews();
	}

	View.OnClickListener mTabClickListener = new View.OnClickListener() 
    {  
	    public void onClick(View v) 
	    {
	    	int nBtnID = v.getId();
	    	
	    	if (nBtnID == mTab_1.getId())
			{
				Intent m1 = new Intent(pContext, ProfileActivity.class);
				// REORDER_TO_FRONT brings an existing instance of the target activity forward
				// instead of stacking a new one.
				m1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(m1);
			}
			else if (nBtnID == mTab_2.getId())
			{
				Intent m2 = new Intent(pContext, AlarmActivity.class);
				m2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(m2);
			}
			else if (nBtnID == mTab_3.getId())
			{
				Intent m3 = new Intent(pContext, ChatActivity.class);
				m3.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
			else if (nBtnID == mTab_4.getId())
			{
				Intent m4 = new Intent(pContext, OptionActivity.class);
				m4.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(m4);
			}
	    }
	};
	
	View.OnClickListener mBtnClickListener = new View.OnClickListener() 
    {  
	    public void onClick(View v) 
	    {  
	    	int nBtnID = v.getId();

	    	// Search Button
	        if (nBtnID == mBtn_search.getId()) 
	        {
	        	try 
	        	{
					// The typed text is UTF-8 URL-encoded before it goes into the query, so "kim
					// lee" becomes "kim+lee".
					strSearch = URLEncoder.encode(mEdit_1.getText().toString(), "UTF-8");

					myProgressDialog = new ProgressDialog(pContext);
					myProgressDialog.setIndeterminate(true);
					myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					myProgressDialog.setMessage("잠시만 기다려 주세요...");
					myProgressDialog.show();
					
					TranType = 1;

					Thread cThread = new Thread(new ServerTran());
					cThread.start();
				} 
	        	catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
				}
	        }
			else if (nBtnID == mBtn_back.getId())
			{
				finish();
			}
			else if (nBtnID == mBtn_done.getId())
			{
				// Joins the selected IDs with commas in selection order; for example,
				// ["u1","u2","u3"] becomes "u1,u2,u3". An empty selection leaves "".
				invUserIDS = "";
				for (int i = 0; i < arrSelID.size(); i++)
				{
					if (i == 0)
					{
						invUserIDS = arrSelID.get(i);
					}
					else
					{
						invUserIDS = String.format("%s,%s", invUserIDS, arrSelID.get(i));
					}
				}			

				myProgressDialog = new ProgressDialog(pContext);
				myProgressDialog.setIndeterminate(true);
				myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				myProgressDialog.setMessage("잠시만 기다려 주세요...");
				myProgressDialog.show();
				
				// The same Done button either invites into the room or creates a new one,
				// depending on the mode read at startup.
				if (mode_run == 1)
					TranType = 2;
				else
					TranType = 3;

				Thread cThread = new Thread(new ServerTran());
				cThread.start();
			}
	    } 
	};

	class IconicAdapter extends ArrayAdapter  
	{
		Activity context;
		
		IconicAdapter(Activity context) 
		{
			// Backed directly by arrUserID, so the row count follows that list, while getView
			// reads arrCheck and arrUserName at the same position.
			super(context, R.layout.row_chat_users, arrUserID);
			
			this.context=context;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			 // A new row is inflated on every call and convertView is not reused.
			 View  row=context.getLayoutInflater().inflate(R.layout.row_chat_users, null);
			 
			 TextView 	dspUserName	= (TextView)row.findViewById(R.id.dsp_name);
			 TextView 	dspUserID = (TextView)row.findViewById(R.id.dsp_id);
			 ImageView    dspCheck = (ImageView)row.findViewById(R.id.dsp_check);
			 
			 if (arrCheck.get(position) == 1)
			 {
				 dspCheck.setBackgroundResource(R.drawable.alarm_bt_check); 
			 }
			 else
			 {
				 dspCheck.setBackgroundResource(R.drawable.alarm_bt_check_n); 
			 }
			 dspUserName.setText(arrUserName.get(position));
			 dspUserID.setText(arrUserID.get(position));
			 
			ImageView btnSelect = (ImageView)row.findViewById(R.id.btn_select);
			// Making the inner image non-focusable keeps row taps reaching onListItemClick while
			// the image handles its own clicks.
			btnSelect.setFocusable(false);
			btnSelect.setOnClickListener(new OnItemClick(position));
			 
			return(row);
		}
	}
	
	 /**
	  * Remembers the row position it was created for and, when clicked, opens ChatUserInfoActivity
	  * with that row's ID as the USERID extra.
	  */
	 private class OnItemClick implements View.OnClickListener 
	    {
	    	private int mPosition;
	    	
	    	OnItemClick( int position)
	    	{
	    		mPosition = position;
	    	}
	    	
			public void onClick(View v) 
			{
				Bundle bundle = new Bundle();
				bundle.putString("USERID", arrUserID.get(mPosition));
				Intent mIntent = new Intent(getApplicationContext(), ChatUserInfoActivity.class);
				mIntent.putExtras(bundle);
				startActivity(mIntent);
			} 
	    };
	    

	    class SelAdapter extends ArrayAdapter  
		{
			Activity context;
			
			SelAdapter(Activity context) 
			{
				// Backed by arrSelID, so it shows exactly the current selection, with names read
				// from arrSelName at the same index.
				super(context, R.layout.row_chat_usersel, arrSelID);
				
				this.context=context;
			}
			
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				 View  row=context.getLayoutInflater().inflate(R.layout.row_chat_usersel, null);
				 
				 TextView 	dspUserName	= (TextView)row.findViewById(R.id.dsp_name);
				 TextView 	dspUserID = (TextView)row.findViewById(R.id.dsp_id);
				 
				 dspUserName.setText(arrSelName.get(position));
				 dspUserID.setText(arrSelID.get(position));

				 return(row);
			}
		}
	    
        @Override
        protected void onDestroy() 
        {
            super.onDestroy();

            // Pairs with the registerReceiver call in onCreate so the receiver is not left
            // registered after the activity is gone.
            unregisterReceiver(myRcv);
        }
	
}
