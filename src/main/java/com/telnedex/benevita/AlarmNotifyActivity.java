/*
 * Shows the medicine-intake alarm screen for the alarm row whose id arrives in the intent, but
 * only when the intake alarm option is on and the alarm's repeat days include today. It plays a
 * sound or vibrates as the preferences ask, then shows a dialog holding the product message and
 * the user's avatar drawn by MyView. The dialog answer is stored in mTakeYN and starts
 * chatRoomTran: with push-to-all on, the result is sent at once; otherwise the joined chat-room
 * list is fetched first so the user can tick rooms and send from one of the tabs. Network work
 * runs on a ServerTran thread that fills TranOut, and the handler then acts on TranType and
 * proc_after on the UI thread.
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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmNotifyActivity extends ListActivity {
	public static final String TAG = "benevita";
	private static final boolean D = false;
	static final String TABLE_L = "tbl_alarm";
	/**
	 * Folder on external storage where my_photo.png, the user's own face picture, is looked for.
	 */
	public static final String curDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/benevita";
	Context pContext;
	SharedPreferences pref;
	private SQLiteDatabase mDb;
	String myUserID;
	Boolean optTakeAlarm, optPushAll, optSound, optVib, optChatPush;
	String mTakeTime, mPushRoom;
	LinearLayout layout_m;
	View mMyView;

	Drawable mMyFace;
	Drawable mBackImg;
	Drawable mImgProduct;
	int vwWidth, vwHeight, vwScale;
	int posX, posY, SZ;
	int UserSex, avatarNum;
	int findMyPic = 0;

	BroadcastReceiver myRcv;   //수신 시 종료

	int AlarmID;
	String strProduct, strYoil, strAmPm, strTime;
	ArrayList<String> arrRoomID = new ArrayList<String>();
	ArrayList<String> arrRoomMem = new ArrayList<String>();
	ArrayList<String> arrUserCount = new ArrayList<String>();
	ArrayList<String> arrIDProfile = new ArrayList<String>();
	ArrayList<String> arrProfileImg = new ArrayList<String>();
	/**
	 * One 0/1 flag per room, index-aligned with arrRoomID and the other room lists; 1 means the
	 * room is ticked for sending.
	 */
	ArrayList<Integer> arrCheck = new ArrayList<Integer>();

	ProgressDialog myProgressDialog = null;
	String rsltSuccess = "";
	int TranType = 0;  // 1:대화방정보, 2:취식여부 전송
	/**
	 * Chooses where the handler goes after a successful result send: 1 opens IngestActivity, 2
	 * opens the first ticked chat room.
	 */
	int proc_after = 1;
	/**
	 * Raw server response, written by the ServerTran thread and read by the handler; an empty
	 * value means no response was received.
	 */
	String TranOut = "";

	private final ImageDownloader imageDownloader = new ImageDownloader();

	String mTakeYN = "";
	String mTakeProduct;
	String selRoomID="";
	String selRoomMem="";
	private MediaPlayer mPlayNoti = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		myRcv = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {   
				finish();
			}
		};
		// The receiver is registered before the early finish() returns below, so the unregister in
		// onDestroy always has a matching registration.
		registerReceiver(myRcv, new IntentFilter("telnedex.benevita.quit"));

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		myUserID = pref.getString("infUserID", "");

		optTakeAlarm = pref.getBoolean("optTakeAlarm", true);
		optPushAll = pref.getBoolean("optPushAll", true);
		optSound = pref.getBoolean("optSound", true);
		optVib = pref.getBoolean("optVib", false);

		// With the intake alarm turned off nothing rings or opens.
		if (optTakeAlarm==false) {
			finish();
			return;
		}

		// Row id of the alarm to show; 0 when the intent carries no ALARMID extra.
		AlarmID = getIntent().getIntExtra("ALARMID", 0);

		readAlarmData();

		Time tmCur = new Time();
		tmCur.setToNow();	

		int curYoil = tmCur.weekDay;		
		// Repeat days are stored as "/"-separated entries indexed by Time.weekDay (0 is Sunday).
		// For "F/T/T/T/T/T/F" on a Monday, weekDay 1 picks "T" and the alarm goes on; on a Sunday
		// index 0 is "F" and the screen closes silently.
		String[] arrYoil = strYoil.split("/");

		if (!arrYoil[curYoil].startsWith("T")) {
			finish();
			return;
		}

		// When the photo file exists, findMyPic is set to 1 so MyView draws the face; otherwise
		// only the body image is drawn.
		String mPhotoPath = String.format("%s/my_photo.png", curDir);	//개인 사진 처리
		File fPhoto = new File(mPhotoPath);
		if ( fPhoto.exists() ) {
			findMyPic = 1;
			mMyFace = Drawable.createFromPath(mPhotoPath);
		}

		if (optSound==true) {
			mPlayNoti = MediaPlayer.create(AlarmNotifyActivity.this, R.raw.fx_l); 
			mPlayNoti.start();
		}
		
		if (optVib==true) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(1000);
		}

		String strDisp = String.format("'%s'\n섭취시간입니다.", mTakeProduct);

		LayoutInflater factory = LayoutInflater.from(this);
		View notiView = factory.inflate(R.layout.dialog_alarm_notify, null); 
		TextView dispMsg = (TextView) notiView.findViewById(R.id.dsp_msg);					
		LinearLayout layout_2 = (LinearLayout) notiView.findViewById(R.id.screen_02);
		mMyView = new MyView(this);   //꾸미 이미지 표시하기 위한....
		layout_2.addView(mMyView);
		dispMsg.setText(strDisp);

	    Display display = getWindowManager().getDefaultDisplay();
	    Rect rect = new Rect();
	    display.getRectSize(rect);	    
	    int divHeight = rect.height();
	    int divWidth = rect.width();
	    vwScale = 90;  //quating 90%
	    // Both sizes are 90% of the screen, e.g. a 1080x1920 display gives vwWidth 972 and
	    // vwHeight 1728.
	    vwHeight = divHeight * vwScale / 100; 
	    vwWidth = divWidth * vwScale / 100;

		avatarNum = pref.getInt("avatarNum", 0);
		// Saved avatar position and face half-size are scaled by the same 90% so the face stays on
		// the shrunken body, e.g. a stored avataX of 200 becomes posX 180.
		posX = pref.getInt("avataX", 0) * vwScale / 100; 
		posY = pref.getInt("avataY", 0) * vwScale / 100;
		SZ = pref.getInt("avataSZ", 0) * vwScale / 100;
	    UserSex = pref.getInt("infUserSex", 1); //1:여, 0:남
	    // Avatar numbers 1 to 3 pick a matching body image; any other value, including the default
	    // 0, falls back to the fourth.
	    if (UserSex==1) {    //여
			if (avatarNum==1) mBackImg = getResources().getDrawable(R.drawable.avatar_body_wo_1avatar);
	    	else if (avatarNum==2) mBackImg = getResources().getDrawable(R.drawable.avatar_body_wo_2avatar);
			else if (avatarNum==3) mBackImg = getResources().getDrawable(R.drawable.avatar_body_wo_3avatar);
			else mBackImg = getResources().getDrawable(R.drawable.avatar_body_wo_4avatar);
	    } else {    //남
	    	if (avatarNum==1) mBackImg = getResources().getDrawable(R.drawable.avatar_body_ma_1avatar);
	    	else if (avatarNum==2) mBackImg = getResources().getDrawable(R.drawable.avatar_body_ma_2avatar);
	    	else if (avatarNum==3) mBackImg = getResources().getDrawable(R.drawable.avatar_body_ma_3avatar);
	    	else mBackImg = getResources().getDrawable(R.drawable.avatar_body_ma_4avatar);
	    }			
				
		mMyView.invalidate();		

		// The dialog is shown before setContentView, yet its listeners use layout_m, which is
		// assigned below; by the time a button can be tapped onCreate has finished, so layout_m is
		// set.
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle("")
		.setView(notiView)
		.setPositiveButton("섭취 확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if ((mPlayNoti != null) && (mPlayNoti.isPlaying())) mPlayNoti.stop();
				mTakeYN = "Y";
				// Reveals the room list that was hidden behind the dialog.
				layout_m.setAlpha(1.0f);   //리스트 항목 보임
				chatRoomTran();
			}
		})
		.setNegativeButton("나중에 알림", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if ((mPlayNoti != null) && (mPlayNoti.isPlaying())) mPlayNoti.stop();
				mTakeYN = "N";
				layout_m.setAlpha(1.0f);   //리스트 항목 보임
				chatRoomTran();
			}
		})
		.show();	

		setContentView(R.layout.activity_alarm_notify);

		layout_m = (LinearLayout) findViewById(R.id.layout_m);
		// The list stays invisible until the dialog is answered.
		layout_m.setAlpha(0.0f);   //리스트 항목 가림

		mTab_1 =(Button)findViewById(R.id.tab_1);
		mTab_1.setOnClickListener(mTabClickListener);
		mTab_2 =(Button)findViewById(R.id.tab_2);
		mTab_2.setOnClickListener(mTabClickListener);

		mBtn_all = (TextView)findViewById(R.id.btn_selall);
		mBtn_all.setOnClickListener(mBtnClickListener);		

	}

	@Override
	protected void onResume() {
		super.onResume();
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myRcv);
		if (mPlayNoti != null) mPlayNoti.release();
	}

	protected void readAlarmData() {  //알람 데이터 가져옴
		MySQLiteOpen h = new MySQLiteOpen(getApplicationContext());
		try {
			mDb = h.getReadableDatabase();
		} catch (SQLiteException e) {
		}

		String strQuery1 = String.format("_id = %d ", AlarmID);
		Cursor csr = mDb.query(TABLE_L, new String[] {"_id", "al_hh", "al_mm", "al_product", "al_repeat", "al_ampm", "al_disp" }, strQuery1, null, null, null, "al_hh,al_mm");

		// Only the first matching row is read; columns 3 to 6 are product, repeat days, am/pm and
		// display time.
		if (csr.getCount()>0) {
			csr.moveToFirst();
			mTakeProduct = csr.getString(3);
			strYoil = csr.getString(4);
			strAmPm = csr.getString(5);
			strTime = csr.getString(6);
		}
		csr.close();
		mDb.close();
	}
	

	public void chatRoomTran() {   //대화방 정보 가져오기
		// Push-to-all skips room selection and sends the result straight away; otherwise the room
		// list is requested first (TranType 1).
		if (optPushAll==true)  TranSendResult();
		else {
			myProgressDialog = new ProgressDialog(pContext); 
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
			myProgressDialog.setMessage("잠시만 기다려 주세요..."); 
			myProgressDialog.show();
			TranType = 1;		
			Thread cThread = new Thread(new ServerTran());
			cThread.start();   //핸들러 실행시키기 위함.
		}
	}

	//대화방 정보 가져오기
	public void getRoomData() {
		// All six lists are cleared together so they stay index-aligned with each other and with
		// the adapter.
		arrRoomID.clear();
		arrRoomMem.clear();
		arrUserCount.clear();
		arrIDProfile.clear();
		arrProfileImg.clear();
		arrCheck.clear();

		try {
			JSONObject json = new JSONObject(TranOut);
			rsltSuccess = json.getString("isSuccess");
			JSONArray arrRoomList = json.getJSONArray("ChatRoomList");
			for(int i = 0; i < arrRoomList.length(); i++) {
				JSONObject objTmp = arrRoomList.getJSONObject(i);
				String RoomName = objTmp.getString("RoomMem");
				// Long member names are cut to 17 characters plus "...", so a 25-character name
				// becomes exactly 20 characters.
				if (RoomName.length()>20) RoomName = RoomName.substring(0,17) + "...";
				arrRoomID.add(objTmp.getString("RoomID"));
				arrRoomMem.add(RoomName);
				arrUserCount.add(objTmp.getString("UserCount"));
				arrIDProfile.add(objTmp.getString("IDProfile"));
				arrProfileImg.add(objTmp.getString("ProfileImg"));
				arrCheck.add(0);
			}		    	

		} catch (JSONException e) {
			e.printStackTrace();
		}
		setListAdapter(new IconicAdapter(this));
	}

	//화면 새로고침
	public void refreshList() {
		setListAdapter(new IconicAdapter(this));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Toggles the row's flag; invalidateViews redraws the rows so getView shows the new check
		// image.
		if (arrCheck.get(position)==1) arrCheck.set(position, 0);
		else arrCheck.set(position, 1);
		l.invalidateViews();
	}

	private void TranSendResult() {  //전송실행

		myProgressDialog = new ProgressDialog(pContext); 
		myProgressDialog.setIndeterminate(true);
		myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		myProgressDialog.setMessage("잠시만 기다려 주세요..."); 
		myProgressDialog.show();

		// Push-to-all sends a fixed room value instead of a room list.
		if (optPushAll==true) mPushRoom = "999999";  //전체 전송 케이스
		else {
			mPushRoom = "";
			// Ticked room ids are joined with commas, and the first ticked room is kept as the
			// room to open afterwards. With ids 12, 34, 56 and rows 0 and 2 ticked, mPushRoom
			// becomes "12,56" and selRoomID "12".
			for(int i=0;i<arrCheck.size();i++) {
				if (arrCheck.get(i)==1) {
					if (mPushRoom=="") {
						mPushRoom = arrRoomID.get(i);
						selRoomID = arrRoomID.get(i);
						selRoomMem = arrRoomMem.get(i);
					}
					else mPushRoom = mPushRoom + "," + arrRoomID.get(i);
				}
			}	
		}

		Time tmCur = new Time();    //현재
		tmCur.setToNow();
		// Twelve digits: year, month, day, hour and minute of the moment of sending.
		mTakeTime = tmCur.format("%Y%m%d%H%M");    //취식예정시간,
		
		// TranType must be set before the thread starts, since ServerTran reads it to choose the
		// URL.
		TranType = 2;
		Thread cThread = new Thread(new ServerTran());
		cThread.start();   //핸들러 실행시키기 위함.
	}


	//Data Transfer
	public class ServerTran implements Runnable {
		public void run() {
			// The message is obtained up front and sent on every path, including failure and an
			// empty user id, so the handler always dismisses the progress dialog.
			Message msg = handler.obtainMessage();
			URL url = null;
			// Cleared first so a failed request leaves it empty and the handler does nothing
			// further.
			TranOut = "";
			if (myUserID.isEmpty()==false) {
				try {
					String hostName = pContext.getResources().getString(R.string.host_url);
					String encUserID = URLEncoder.encode(myUserID, "UTF-8");
					if (TranType==1) {   //대화방 목록
						url = new URL(String.format("%s/interface/joinedChatRoom.php?UserID=%s", hostName,encUserID));  //대화방 목록
					} else if (TranType==2) {   //취식상태 전송
						url = new URL(String.format("%s/interface/sendResult.php?UserID=%s&TakeTime=%s&TakeProduct=%s&TakeYN=%s&PushRoom=%s", 
								hostName,encUserID,mTakeTime,URLEncoder.encode(String.valueOf(mTakeProduct), "UTF-8"),mTakeYN,mPushRoom));  //대화방으로 전송
					}
					HttpURLConnection http = (HttpURLConnection)url.openConnection();
					BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream()));
					StringBuffer buffer = new StringBuffer();
					//읽어들인 값을 buffer에 저장
					while(true) {
						int c = in.read();
						if(c != -1) { 
							buffer.append( (char) c );
						} else {
							break; 
						}
					}
					in.close();
					TranOut = buffer.toString();				
					handler.sendMessage(msg);				

				} catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(msg);
				} 
			} else handler.sendMessage(msg);
		}
	}

	/**
	 * Created in a field initializer while the activity is built on the UI thread, so
	 * handleMessage runs there and may touch views and start activities.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (myProgressDialog!=null) myProgressDialog.dismiss();	    			
			// With no response the screen simply stays open, so the user can try again from a tab.
			if (!TranOut.isEmpty()) {
				if (TranType==1) {  //대화방 목록 수신
					getRoomData();
				} else if (TranType==2) {  //취식여부 전송

					// Tab 1 (and the push-to-all path, where proc_after keeps its default 1) goes
					// on to IngestActivity and closes this screen.
					if (proc_after==1) {
						Intent m1 = new Intent(pContext, IngestActivity.class);    //취식 자동분석
						m1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(m1);					
						finish();  //화면 닫기
					}
					else if (proc_after==2) {   //대화방 입장(중복 전송일때, 첫번째 방에 입장)
						// Tab 2 with no room ticked behaves like tab 1.
						if (selRoomID.isEmpty()) {  //방선택이 없으면...
							Intent m1 = new Intent(pContext, IngestActivity.class);    //다시 자동분석으로
							m1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(m1);					
							finish();  //화면 닫기
						} else {
							Intent m1 = new Intent(pContext, ChatMessageActivity.class);    //대화방 내용 가져오기
							m1.putExtra("ROOMID", selRoomID);
							m1.putExtra("ROOMNM", selRoomMem);
							m1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(m1);

							finish();  //화면 닫기
						}
					}
				}
			}
		}
	};

	//Tab 이벤트 구현
	private Button mTab_1;      //1-1.돌아가기
	private Button mTab_2;      //1-2.전송
	/**
	 * Both tabs send the result; they differ only in the proc_after value the handler uses
	 * afterwards.
	 */
	View.OnClickListener mTabClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int nBtnID = v.getId();
			if (nBtnID == mTab_1.getId()) {   //돌아가기
				proc_after = 1;  
				TranSendResult();
			} else if (nBtnID == mTab_2.getId()) {   //전송 후 대화방 입장
				proc_after = 2; 
				TranSendResult();
			}
		}
	};	

	private TextView mBtn_all;    //2-3.전체선택
	//Button Click Event Set
	View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int nBtnID = v.getId();

			// Sets every room's flag to 1 and rebuilds the adapter so all rows show as ticked.
			if (nBtnID == mBtn_all.getId()) {     //1-3.전체선택
				for (int i=0;i<arrCheck.size();i++) {
					arrCheck.set(i, 1);
				}
				refreshList();

			} else if (nBtnID == mBtn_all.getId()) {
				for (int i=0;i<arrCheck.size();i++) {
					arrCheck.set(i, 1);
				}
				refreshList();
			}
		}		
	};

	/**
	 * Backed by arrRoomID, so the row count equals the number of rooms; each row reads the other
	 * lists at the same position.
	 */
	class IconicAdapter extends ArrayAdapter {
		Activity context;

		IconicAdapter(Activity context) {
			super(context, R.layout.row_alarm_selroom, arrRoomID);
			this.context=context;
		}

		public View getView(int position, View ConvertView, ViewGroup parent) {
			// A new row view is inflated on each call; ConvertView is not reused.
			View row=context.getLayoutInflater().inflate(R.layout.row_alarm_selroom, null);

			TextView dspRoomName=(TextView)row.findViewById(R.id.dsp_name);
			TextView dspCount=(TextView)row.findViewById(R.id.dsp_count);
			ImageView dspFace=(ImageView)row.findViewById(R.id.dsp_face);
			ImageView dspCheck=(ImageView)row.findViewById(R.id.dsp_check);

			if (arrCheck.get(position)==1) dspCheck.setBackgroundResource(R.drawable.alarm_bt_check);
			else dspCheck.setBackgroundResource(R.drawable.bg_black75);

			dspRoomName.setText(arrRoomMem.get(position));
			dspCount.setText(String.format("(%s명)", arrUserCount.get(position)));
			
			//이미지 처리..
			String strProfile = arrProfileImg.get(position);
			if (strProfile.isEmpty()==false) {
				String hostName = pContext.getResources().getString(R.string.host_url);
				String imageURL = String.format("%s/%s",hostName,strProfile);
				Thread cThread = new Thread(new FileDownTran(imageURL, dspFace));
				// The Thread object serves only as a Runnable here; runOnUiThread runs it on the
				// UI thread, and since getView already runs there it runs immediately.
				runOnUiThread(cThread);
			}  else {   //기본 이미지로
				dspFace.setBackgroundResource(R.drawable.pr_bt_01);
			}

			return(row);
		}
	}	
	
	/**
	 * Wraps one image URL and its target view so the download can be handed over as a Runnable.
	 */
	public class FileDownTran implements Runnable {
		String mURL;
		ImageView mIV;
		public FileDownTran(String strURL, ImageView iv) {
			mURL = strURL;
			mIV = iv;
		}
		public void run() {
			imageDownloader.download(mURL, mIV);
		}
	}

	//select page layout
	public class MyView extends View{
		public MyView(Context c) {
			super(c);
		}

		protected void onDraw(Canvas canvas) {
			//위로 사이즈 축소하느라, 약간 올려준다....
			int intUp = vwHeight /4;
			Log.d(TAG, "=on Draw =vwHeight=" + vwHeight + ",intUp=" + intUp);
			if (findMyPic==1) {
				// The face is a square centred on posX, posY with half-size SZ; for posX 180 and
				// SZ 90 it spans x 90 to 270.
				mMyFace.setBounds(posX-SZ, posY-SZ, posX+SZ, posY+SZ);
				mMyFace.draw(canvas);
			}
			// The body is drawn after the face, so it covers the face wherever the two overlap.
			mBackImg.setBounds(0, -intUp, vwWidth, vwHeight-intUp);
			mBackImg.draw(canvas);
		}
	}	
}
