/*
 * Lists the device's phone contact entries as name and dashed number, optionally filtered by a
 * name search, and hands the tapped number to a messaging app with a prefilled invitation and
 * link. onCreate registers the quit receiver, wires the tab and button listeners and runs the
 * first query. The search button copies the typed text into strSearch and rebuilds the list from a
 * new query. onResume repaints the avatar background and the unread badge from default shared
 * preferences. The back key asks first, then broadcasts the quit action so that activities
 * registered for it finish as well.
 */
package com.telnedex.benevita;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

/**
 * Contact picker that lists phone entries and sends an SMS invitation to the tapped number. Closes
 * itself when the "telnedex.benevita.quit" broadcast arrives.
 */
public class ChatInviteActivity extends ListActivity {
	
	/**
	 * Column order matters: the view binder and onListItemClick both read the number by index 3,
	 * so inserting or reordering entries here changes which column they read.
	 */
	private static final String[] PHONE_PROJECTION = { 
	    ContactsContract.CommonDataKinds.Phone._ID, 
	    ContactsContract.CommonDataKinds.Phone.TYPE, 
	    ContactsContract.CommonDataKinds.Phone.LABEL, 
	    ContactsContract.CommonDataKinds.Phone.NUMBER, 
	    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
	  }; 

	int alarmCnt = 0;
	/**
	 * Name filter read by dispPhoneList, where empty means no filter; only the search button sets
	 * it.
	 */
	String strSearch = "";
	
	private LinearLayout mLayMain;
	//*********초기화면'
	private ImageButton mTab_1;
	private ImageButton mTab_2;
	private ImageButton mTab_3;
	private ImageButton mTab_4;

	BadgeView bd1;
	private TextView mBtn_01;
	private TextView mBtn_02;
	private EditText mEdit_1;
	private ImageButton mBtn_search;
	String myUserNM = "";
	//**********************
	SharedPreferences pref;
	Cursor csr, csr2;
	
	ProgressDialog myProgressDialog = null;
	
	private static final boolean D = false;
	public static final String TAG = "benevita";
    Context pContext;    

    BroadcastReceiver myRcv;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		pContext = this;

 	    // Registered here and unregistered in onDestroy, so each instance holds one registration.
 	    // Any quit broadcast finishes this activity, including the one it sends itself from the
 	    // back dialog.
 	    myRcv = new BroadcastReceiver() 
 	    {
 	    	@Override 
 	        public void onReceive(Context context, Intent intent) 
 	    	{
 	    		finish(); 
 	    	}
        };
 	    IntentFilter filter =  new IntentFilter("telnedex.benevita.quit"); 
 	    registerReceiver(myRcv, filter); 
        
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_chat_invite);

		mLayMain = (LinearLayout) findViewById(R.id.layMain);
    	mTab_1 = (ImageButton)findViewById(R.id.tab_1);
    	mTab_1.setOnClickListener(mTabClickListener);
    	mTab_2 = (ImageButton)findViewById(R.id.tab_2);
    	mTab_2.setOnClickListener(mTabClickListener);
    	mTab_3 = (ImageButton)findViewById(R.id.tab_3);
       	mTab_4 = (ImageButton)findViewById(R.id.tab_4);
    	mTab_4.setOnClickListener(mTabClickListener);

       	// Attached to the third tab; whether it is shown is decided in onResume from the MsgUnread
       	// preference.
       	bd1 = new BadgeView(pContext, mTab_3);
    	bd1.setBackgroundResource(R.drawable.chat_rednumbg); // 붉은원 
    	bd1.setText("N");
    	bd1.setTextColor(Color.WHITE); // 숫자 색상
    	bd1.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
       	
        
        //*********************************************************
        mBtn_01 = (TextView)findViewById(R.id.btn_01);
         	mBtn_01.setOnClickListener(mBtnClickListener);
        mBtn_02 = (TextView)findViewById(R.id.btn_02);
        	mBtn_02.setOnClickListener(mBtnClickListener);
        mEdit_1 = (EditText)findViewById(R.id.edit_1);
        mBtn_search = (ImageButton)findViewById(R.id.btn_search);
        	mBtn_search.setOnClickListener(mBtnClickListener);		//  Search

    	pref = PreferenceManager.getDefaultSharedPreferences(ChatInviteActivity.this);
		myUserNM  = pref.getString("infUserName", "");
        
	    myProgressDialog = new ProgressDialog(pContext);
	    myProgressDialog.setIndeterminate(true);
	    myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    myProgressDialog.setMessage("잠시만 기다려 주세요...");

		dispPhoneList();
	}

	/**
	 * Builds a new cursor and adapter and replaces the list's adapter; it runs once from onCreate
	 * and again on every search. With an empty strSearch, every row whose number column (data1) is
	 * set is listed. Otherwise the name must also contain the text anywhere, so "kim" is bound as
	 * "%kim%"; a typed '%' or '_' still acts as a LIKE wildcard. Rows are sorted by display name
	 * using localized collation.
	 */
	private void dispPhoneList() {
		String sortOrder, selection;
		String[] selectionArgs = null;
		
		if (strSearch.isEmpty()) 
		{
			selection = "data1 NOT NULL";
		}
		else
		{
			// search text is bound as an argument, not pasted into the query
			selection = "data1 NOT NULL and display_name like ?";
			selectionArgs = new String[] { "%" + strSearch + "%" };
		}
		
		sortOrder = "display_name COLLATE LOCALIZED ASC";
		
	    Cursor c = getContentResolver().query( 
	      ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
	      PHONE_PROJECTION, 
	      selection, 
	      selectionArgs, 
	      sortOrder 
	    ); 
	 // Lets the Activity manage the cursor through its lifecycle
	    startManagingCursor(c);
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter( 
			      pContext, 
			      android.R.layout.simple_list_item_2, 
			      c,
			      // the Cursor containing the Phone recs. 
			      // desired Columns to map
			      new String[] { 
			        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
			        ContactsContract.CommonDataKinds.Phone.NUMBER 
			      }, 
			      // View IDs to put information in
			      new int[] { 
			        android.R.id.text1, 
			        android.R.id.text2 
			      } 
			    );
			// Forces white text on both columns. For cursor column 3 (NUMBER in PHONE_PROJECTION)
			// it shows ConvForm2Tel's dashed form and returns true. Returning false for the name
			// column lets the adapter set that text itself after the color is applied.
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			    @Override
			    public boolean setViewValue(View view, Cursor cursor,
			            int columnIndex) {
			    	((TextView) view).setTextColor(Color.WHITE);
			        if (columnIndex == 3) {
			        	String label = cursor.getString(3);
			        	String strOut = ConvForm2Tel(label);
			        	((TextView) view).setText(strOut);
			            return true;	
			        }
			        return false;
			    }
			});

	    setListAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
    	// This local shadows the pref field; both read the same default preferences.
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		int avatarNum = pref.getInt("avatarNum",  0);
		int posX    = pref.getInt("avataX", 0);
		int UserSex = pref.getInt("infUserSex", 1);
		// The avatar background is applied only once avataX is nonzero. A sex value of 1 picks the
		// "wo" images and any other value the "ma" images. Any avatarNum outside 1–3, including
		// the default 0, falls through to the fourth image.
		if (posX != 0) {
	        if (UserSex == 1) {  
	    		if (avatarNum == 1) mLayMain.setBackgroundResource(R.drawable.avatar_body_wo_1bg);
	    		else if (avatarNum == 2) mLayMain.setBackgroundResource(R.drawable.avatar_body_wo_2bg);
	    		else if (avatarNum == 3) mLayMain.setBackgroundResource(R.drawable.avatar_body_wo_3bg);
	    		else  mLayMain.setBackgroundResource(R.drawable.avatar_body_wo_4bg);    	
	        }   else {  
	    		if (avatarNum == 1) mLayMain.setBackgroundResource(R.drawable.avatar_body_ma_1bg);
	    		else if (avatarNum == 2) mLayMain.setBackgroundResource(R.drawable.avatar_body_ma_2bg);
	    		else if (avatarNum == 3) mLayMain.setBackgroundResource(R.drawable.avatar_body_ma_3bg);
	    		else  mLayMain.setBackgroundResource(R.drawable.avatar_body_ma_4bg);    	
	        }
		}
        // A missing key reads as "", so the badge is hidden unless the stored value begins with
        // "Y".
        String chatMsg = pref.getString("MsgUnread", "");
  		if (chatMsg.startsWith("Y")) {
  			bd1.show();
		}
		else
		{
	  		bd1.hide();
		}
	}
	
	/**
	 * Strips dashes, then regroups the digits with new dashes; null returns "". Only '-' is
	 * removed, so spaces or other separators count toward the length and stay in the output.
	 */
	private String ConvForm2Tel (String strIn) {
		String retStr = "";
		String tmpStr = "";
		int posLast4 = 0;
		int numLen = 0;
		
		if (strIn != null) {
			tmpStr = strIn.replace("-", "");
//-------------			
			numLen = tmpStr.length();
			// Fewer than 5 characters after stripping are returned without dashes, e.g. "1234"
			// stays "1234".
			if (numLen >= 5) {
				// 5 to 8 digits: a dash before the last four, e.g. "5234123" (7) gives posLast4=3
				// and "523-4123".
				if (numLen < 9) {  // 5234123
					posLast4 = numLen - 4;
					retStr = tmpStr.substring(0, posLast4);
					retStr = retStr + "-";
					retStr = retStr + tmpStr.substring(posLast4);
				}	else {
					// At 9 digits the middle group shrinks to three: "021234567" gives posLast4=5
					// and "02-123-4567".
					posLast4 = numLen - 4;
					// From 9 digits up, a '2' in second place gives a 2-digit prefix:
					// "0212345678" gives "02-1234-5678".
					if (tmpStr.charAt(1) == '2' ) { //  02 Pattern
						retStr = tmpStr.substring(0, 2);
						retStr = retStr + "-";
						retStr = retStr + tmpStr.substring(2, posLast4);
						retStr = retStr + "-";
						retStr = retStr + tmpStr.substring(posLast4);
					} else { // 010,011,016.017.018Pattern
						// Otherwise a 3-digit prefix: "01012345678" gives posLast4=7 and
						// "010-1234-5678".
						retStr = tmpStr.substring(0, 3);
						retStr = retStr + "-";
						retStr = retStr + tmpStr.substring(3, posLast4);
						retStr = retStr + "-";
						retStr = retStr + tmpStr.substring(posLast4);
					}
				}
			} else {
				retStr = tmpStr;
			}

		}
		return retStr;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		//현재 Position에 해당   Cursor Moving
		
		String phone = ((Cursor)l.getItemAtPosition(position)).getString(3);
		// Uses the raw number from column 3 of the clicked row's cursor, not the dashed form shown
		// in the list.
		String sendTo = String.format("sms:%s", phone);
		String LinkURL = String.format("\nhttp://www.product-site.example/app/page_05.html");
		String sendTxt = String.format("멋진 체형으로의 변화를 원하십니까?\n개인목표 이미지를 설정하시고 친구들과 함께 재미있게 도전해보세요!\n아래의 URL을 클릭하세요.%s", LinkURL);

		// ACTION_SENDTO with an sms: URI opens a messaging app addressed to that number; messaging
		// apps read the "sms_body" extra as the draft text.
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO,
				 				   Uri.parse(sendTo));
		
		intent.putExtra("sms_body", sendTxt);
		startActivity(intent);
		
	}
	   
    //*******************************************************************************************************
    // Callback Functions
    //*******************************************************************************************************
	//  메뉴버튼 Listener
    View.OnClickListener mTabClickListener = new View.OnClickListener() {
        // Each target screen is started with FLAG_ACTIVITY_REORDER_TO_FRONT, so an instance
        // already in the task is brought forward rather than stacked again.
        public void onClick(View v) {      
        	int nBtnID = v.getId();
        	if (nBtnID == mTab_1.getId()) {
    			Intent m1 = new Intent(pContext, ProfileActivity.class);
    			m1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			startActivity(m1);
    		}
        	else if (nBtnID == mTab_2.getId()) {  //  Alarm Activity
    			Intent m2 = new Intent(ChatInviteActivity.this, AlarmActivity.class);
    			m2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			startActivity(m2);
    		}
    		else if (nBtnID==mTab_3.getId()) {
    			Intent m3 = new Intent(ChatInviteActivity.this, ChatActivity.class);
    			m3.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    		}
        	else if (nBtnID == mTab_4.getId()) {
    			Intent m4 = new Intent(ChatInviteActivity.this, OptionActivity.class);
    			m4.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			startActivity(m4);
    		}
        }
    };

	//  메뉴버튼 Listener
    View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {      
        	int nBtnID = v.getId();
        	if (nBtnID == mBtn_search.getId()) {
        		// The box is read only when search is pressed; an empty box clears the filter on
        		// the next query.
        		strSearch = mEdit_1.getText().toString();
        		dispPhoneList();
    		}
        	else if (nBtnID == mBtn_01.getId()) {  //  Chat Activity
    			Intent m1 = new Intent(pContext, ChatActivity.class);
    			m1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			startActivity(m1);
    		}
        	else if (nBtnID == mBtn_02.getId()) {  //  Chat User Activity
    			Intent m1 = new Intent(pContext, ChatUsersActivity.class);
    			m1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			startActivity(m1);
    		}
        }
    };	
		
	@Override
	public void onBackPressed() {
		
		// The back key always shows this dialog rather than popping the screen. Confirming
		// broadcasts quit and then finishes; cancel only closes the dialog.
		AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
		dlg.setTitle(pContext.getResources().getString(R.string.app_name))
		.setMessage("종료하시겠습니까?")
		.setPositiveButton("종료", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
		    	Intent mInt = new Intent("telnedex.benevita.quit"); 
		    	ChatInviteActivity.this.sendBroadcast(mInt); 
		    	ChatInviteActivity.this.finish();
			}
		})
		.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{

			}
		}).show();	
	}
			
    @Override
    protected void onDestroy() {
    	super.onDestroy();

    	// Pairs with the registerReceiver call in onCreate; without it the registered receiver
    	// would outlive the activity.
    	unregisterReceiver(myRcv);
    }

}
