/*
 * Shows the list of saved alarms, read from the tbl_alarm table, and links it to the other screens
 * through a bottom tab bar. readAlarmData fills seven parallel lists in one pass over a query
 * cursor, and IconicAdapter and onListItemClick both read those lists by list position. onCreate
 * and onResume each reload the data and switch between an empty-state layout and the list. A
 * broadcast receiver registered in onCreate and removed in onDestroy finishes the activity when
 * the quit action is broadcast. onResume also picks the avatar background and the chat badge from
 * shared preferences.
 */
package com.telnedex.benevita;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;

public class AlarmActivity extends ListActivity {
	private static final boolean D = false;		//DEBUG MODE
    public static final String TAG = "benevita";
	static final String TABLE_L = "tbl_alarm";
	private SQLiteDatabase mDb;    
    BadgeView bd1;
    BroadcastReceiver myRcv;
    Context pContext;								//전역변수 this 값
    SharedPreferences pref;							//환경설정 변수
    
	int alarmCnt = 0;
	/**
	 * These lists are parallel: index i in every list describes the same table row, because
	 * readAlarmData adds to all seven in the same loop step. Adding or removing an entry in only
	 * one list would shift the adapter and the click handler onto the wrong alarm.
	 */
	ArrayList<Integer> arrID = new ArrayList<Integer>();
	ArrayList<Integer> arrHH = new ArrayList<Integer>();
	ArrayList<Integer> arrMM = new ArrayList<Integer>();
	ArrayList<String> arrProduct  = new ArrayList<String>();
	ArrayList<String> arrRepeat  = new ArrayList<String>();
	ArrayList<String> arrAmPm  = new ArrayList<String>();
	ArrayList<String> arrDisp  = new ArrayList<String>();

	private ImageButton mTab_1;
	private ImageButton mTab_2;
	private ImageButton mTab_3;
	private ImageButton mTab_4;
	//화면 항목중 새로 추가 버튼
	private TextView mBtn_new;
	private TextView mBtn_01;
	private TextView mBtn_02;
	//전체 배경 LAYOUT
	private LinearLayout mLayMain;

	//위젯 ViewOnClickLIstener
	View.OnClickListener mTabClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int nBtnID = v.getId();	
			
			if (nBtnID == mTab_1.getId()) {			//프로필 버튼
				Intent m1 = new Intent(pContext, ProfileActivity.class);
				// REORDER_TO_FRONT brings an existing instance of the target activity to the top
				// of the task instead of stacking a second copy, so moving between tabs does not
				// grow the back stack.
				m1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(m1);
			} else if (nBtnID == mTab_2.getId()) {	//알람 버튼
				//현재 활성화 메뉴이므로 이벤트 처리 없슴
				Intent m2 = new Intent(pContext, AlarmActivity.class);
				m2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			} else if (nBtnID == mTab_3.getId()) {	//채팅 버튼
				Intent m3 = new Intent(pContext, ChatActivity.class);
				m3.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(m3);
			} else if (nBtnID == mTab_4.getId()) {	//옵션 버튼
				Intent m4 = new Intent(pContext, OptionActivity.class);
				m4.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(m4);
			}
		}
	};

	//위젯 ViewOnClickLIstener
	View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int nBtnID = v.getId();	
			
			// An ALARMID of -1 tells AlarmEditActivity to create a new alarm; list clicks pass a
			// real row _id instead.
			if (nBtnID == mBtn_new.getId()) {
				//새로 추가 버튼 => 알람설정화면으로 이동
				Bundle bundle = new Bundle();
				bundle.putInt("ALARMID", -1);	//새로입력모드는 -1
				
				Intent	mIntent = new Intent(getApplicationContext(), AlarmEditActivity.class);
				mIntent.putExtras(bundle);
				
		        startActivity(mIntent);		
			} else if (nBtnID == mBtn_02.getId()) {
				//흡양영영양제 목록 버튼 => 영양제 목록화면으로 이동
				Intent	mIntent = new Intent(getApplicationContext(), IngestActivity.class);
		        startActivity(mIntent);		
			}
		}
	};
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	pContext = this;
    	
    	//다른 액티비티  종료를 명령하는 브로드케스트 Intent 수신등록
    	myRcv = new BroadcastReceiver() {           
            @Override
            public void onReceive(Context context, Intent intent) {     
                //현재 액티비티 종료
                finish();
            }       
        };

      //Intent Filter 생성후 리시버 등록
        IntentFilter filter = new IntentFilter("telnedex.benevita.quit");
        // The receiver stays registered for the whole life of the activity and is unregistered in
        // onDestroy; those two calls must stay paired.
        registerReceiver(myRcv, filter);

        //타이틀바 제거
        requestWindowFeature(Window.FEATURE_NO_TITLE);	
        // requestWindowFeature has to come before setContentView, or Android throws an exception.
        setContentView(R.layout.activity_alarm);
        
        mLayMain = (LinearLayout) findViewById(R.id.layMain);
        
        mTab_1 = (ImageButton) findViewById(R.id.tab_1);
        mTab_1.setOnClickListener(mTabClickListener);        
        mTab_2 = (ImageButton) findViewById(R.id.tab_2);
        mTab_3 = (ImageButton) findViewById(R.id.tab_3);
        mTab_3.setOnClickListener(mTabClickListener);
        mTab_4 = (ImageButton) findViewById(R.id.tab_4);
        mTab_4.setOnClickListener(mTabClickListener);
        
        // The badge is attached to the chat tab. onResume decides whether it is shown.
        bd1 = new BadgeView(pContext, mTab_3);
     	bd1.setBackgroundResource(R.drawable.chat_rednumbg);
     	bd1.setText("N");
        bd1.setTextColor(Color.WHITE);
     	bd1.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
     	
        
        mBtn_new = (TextView) findViewById(R.id.btn_new);
        mBtn_new.setOnClickListener(mBtnClickListener);
        mBtn_02 = (TextView) findViewById(R.id.btn_02);
        mBtn_02.setOnClickListener(mBtnClickListener);
        
        LinearLayout layout_1 = (LinearLayout) findViewById(R.id.screen_01);
        LinearLayout layout_2 = (LinearLayout) findViewById(R.id.screen_02);
    	
    	pref = PreferenceManager.getDefaultSharedPreferences(this);
    	readAlarmData();
    	// An empty product list shows screen_01 (the empty state). Otherwise screen_02 is shown
    	// and bound to a new adapter over the freshly loaded lists.
    	if (arrProduct.size() == 0) {
    		layout_1.setVisibility(View.VISIBLE);
    		layout_2.setVisibility(View.GONE);
    	} else {
	        layout_1.setVisibility(View.GONE);
	        layout_2.setVisibility(View.VISIBLE);
	        setListAdapter(new IconicAdapter(this));
    	}
    }
    
  //알람 정보 로드
    private void readAlarmData() {
    	//메인DB 오픈 
    	MySQLiteOpen h = new MySQLiteOpen(getApplicationContext());    	
    	try {
    		// Falls back to a read-only handle if a writable one cannot be opened. The method only
    		// queries, so either handle works.
    		mDb = h.getWritableDatabase();
    	} catch (SQLiteException e) {
    		mDb = h.getReadableDatabase();
    	}

    	//기 등록된 정보를 Array에 저장
    	arrID.clear();
    	// Clearing first keeps repeated calls from onCreate and onResume from appending
    	// duplicates.
    	arrProduct.clear();
    	arrHH.clear();
    	arrMM.clear();
    	arrRepeat.clear();
    	arrAmPm.clear();
    	arrDisp.clear();

        // Matches every row with a non-negative _id.
        String strQuery1 = String.format("_id > -1 ");
        
        // Rows are ordered by hour and then minute, so the list and every parallel list follow
        // time-of-day order.
        Cursor csr = mDb.query(TABLE_L,new String[] {"_id", "al_hh", "al_mm", "al_product", "al_repeat", 
        		   "al_ampm", "al_disp"},strQuery1,null,null,null,"al_hh,al_mm");
        
        int cntList = csr.getCount();
        // The moveToFirst/do-while loop only runs when the cursor has at least one row. Without
        // this check, the first getInt would run on an empty cursor.
        if (cntList > 0) {
        	csr.moveToFirst();
        	do {
	        	arrID.add(csr.getInt(0));
	        	arrHH.add(csr.getInt(1));
	        	arrMM.add(csr.getInt(2));
	        	arrProduct.add(csr.getString(3));
	        	arrRepeat.add(csr.getString(4));
        		arrAmPm.add(csr.getString(5));
        		arrDisp.add(csr.getString(6));
        	} while (csr.moveToNext());
        }
        csr.close();
        // The database is closed here, so the lists are the only copy of the data until the next
        // reload.
        mDb.close();
    }
    
    /**
     * Turns a slash-separated repeat string into a comma-joined list of day names, with index 0 as
     * Sunday. For example, "T/F/T/F/F/F/T" splits into seven parts; parts 0, 2 and 6 start with
     * "T", which gives "일,화,토". An empty input splits to one non-"T" part and returns "". A null
     * input throws a NullPointerException at split.
     */
    public String Arr2Str(String strArr) {
    	String strDispYoil = "";
    	int fFirst = 0;
    	String charYoil = "";

    	//반복 데이타 (String[]) 변환
    	String[] arrYoil = strArr.split("/");
    	for (int i = 0; i < arrYoil.length; i++) {
    		if (i == 0) {
    			charYoil = "일";
    		} else if (i == 1) {
    			charYoil = "월";
    		} else if (i == 2) {
    			charYoil = "화";
    		} else if (i == 3) {
    			charYoil = "수";
    		} else if (i == 4) {
    			charYoil = "목";
    		} else if (i == 5) {
    			charYoil = "금";
    		} else if (i == 6) {
    			charYoil = "토";
    		}
    		
    		// Only the first character is checked, so any part that begins with "T" counts as
    		// selected. fFirst stops a comma from being placed before the first day.
    		if (arrYoil[i].startsWith("T")) {
    			if (fFirst == 0) {
    				strDispYoil += charYoil;
    				fFirst = 1;
    			} else {
    				strDispYoil += ("," + charYoil);
    			}
    		}
    	}
    	return strDispYoil;
    }
    
    //리스트 선택시 수정화면으로 이동
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	
    	Bundle bundle = new Bundle();
		// position works as an index into arrID because the adapter is built over arrProduct,
		// which was filled in the same order.
		bundle.putInt("ALARMID", arrID.get(position));
    	
		Intent	mIntent = new Intent(getApplicationContext(), AlarmEditActivity.class);
		mIntent.putExtras(bundle);           
        startActivity(mIntent);	
    }
    
    @Override
    protected void onResume() {
          super.onResume();
          LinearLayout layout_1 = (LinearLayout) findViewById(R.id.screen_01);
          LinearLayout layout_2 = (LinearLayout) findViewById(R.id.screen_02);

          // Reloading on every resume makes edits saved in AlarmEditActivity show up when the user
          // returns. The adapter is rebuilt, not refreshed.
          readAlarmData();
          if (arrProduct.size() == 0) {
        	  layout_1.setVisibility(View.VISIBLE);
        	  layout_2.setVisibility(View.GONE);
          } else {
        	  layout_1.setVisibility(View.GONE);
        	  layout_2.setVisibility(View.VISIBLE);
        	  setListAdapter(new IconicAdapter(this));
          }
  		
          //아바타 정보에 따라 배경 설정
      	  pref = PreferenceManager.getDefaultSharedPreferences(this);
      	  int avatarNum = pref.getInt("avatarNum", 0);
    	  int posX = pref.getInt("avataX", 0);
    	  int UserSex = pref.getInt("infUserSex", 1);
    	  
    	  // The background is replaced only when the stored avataX is non-zero. With the default
    	  // value of 0, the layout keeps its own background.
    	  if (posX != 0) {  
    		  //아바타 정보를 위치이동한 이력이 있는경우
    	      if (UserSex == 1) {
    	    	  if (avatarNum == 1) {  
    	    		  mLayMain.setBackgroundResource(R.drawable.avatar_body_wo_1bg);
    	    	  } else if (avatarNum == 2) {  
    	    		  mLayMain.setBackgroundResource(R.drawable.avatar_body_wo_2bg);
    	    	  } else if (avatarNum == 3) {  
    	    		  mLayMain.setBackgroundResource(R.drawable.avatar_body_wo_3bg);
    	    	  } else {  
    	    		  mLayMain.setBackgroundResource(R.drawable.avatar_body_wo_4bg);
    	    	  } 
    	      } else {
    	    	  if (avatarNum == 1) {  
    	    		  mLayMain.setBackgroundResource(R.drawable.avatar_body_ma_1bg);
    	    	  } else if (avatarNum == 2) {  
    	    		  mLayMain.setBackgroundResource(R.drawable.avatar_body_ma_2bg);
    	    	  } else if (avatarNum == 3) {  
    	    		  mLayMain.setBackgroundResource(R.drawable.avatar_body_ma_3bg);
    	    	  } else {  
    	    		  mLayMain.setBackgroundResource(R.drawable.avatar_body_ma_4bg);
    	    	  } 
    	      }
    	  }

    	  //새로운 채팅 메시지 여부를 확인 Main View갱신
    	  pref = PreferenceManager.getDefaultSharedPreferences(this);	//환경설정 변수
          // The badge shows only when MsgUnread starts with "Y". A missing key reads as "" and
          // hides it.
          if (pref.getString("MsgUnread", "").startsWith("Y")) {
          	bd1.show();
          } else {
          	bd1.hide();
          }
          
    }

	@Override
	public void onBackPressed() {
		//종료 확인 Dialog Build하기
		AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
		dlg.setTitle(pContext.getResources().getString(R.string.app_name))
			.setMessage("종료하시겠습니까?")
			.setPositiveButton("종료", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
 	        		//브로트케스트 전송 Main, AlarmActivity화면 종료
					Intent mInt = new Intent("telnedex.benevita.quit");
	                // Every activity that registered for this action, this one included, finishes
	                // when it gets the broadcast. The finish() call that follows covers this
	                // activity directly.
	                sendBroadcast(mInt);
	                
	                finish();
				}
			})
			.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			})
			.show();		
		}

    @Override
    protected void onDestroy() {
      super.onDestroy();
      // Pairs with the registerReceiver call in onCreate.
      unregisterReceiver(myRcv); 
    } 
    
    
    /**
     * Backed by arrProduct for its item count. getView reads the other parallel lists at the same
     * position.
     */
    class IconicAdapter extends ArrayAdapter {
           Activity context;       // 편리하게 쓰기 위해 Activity 변수 선언.

           IconicAdapter(Activity context) {
                  super(context, R.layout.row_alarm, arrProduct);        // 생성자 : Activity, Layout, Array.
                  this.context = context;         // 전달받은 Activity 변수에 대입함.
           }
            
           @Override        // 리스트뷰가 각 셀마다 출력하려 할 때 호출되는 메소드.
          public View getView(int position, View ConvertView, ViewGroup parent) {
        	  // A new row is inflated on every call rather than reusing ConvertView, so each row
        	  // is built fully from the lists.
        	  View row =context.getLayoutInflater().inflate(R.layout.row_alarm, null);        // 리스트셀의 프레임 XML을 메모리에 뛰어준다.
        	   TextView dspProduct = (TextView)row.findViewById(R.id.dsp_product);         // 프레임에 있는 문자열 출력용 TextView
        	   TextView dspAmPm = (TextView)row.findViewById(R.id.dsp_ampm);         // 프레임에 있는 문자열 출력용 TextView
        	   TextView dspTime = (TextView)row.findViewById(R.id.dsp_time);         // 프레임에 있는 문자열 출력용 TextView
        	   TextView dspRepeat = (TextView)row.findViewById(R.id.dsp_repeat);         // 프레임에 있는 문자열 출력용 TextView
        	   
          
        	   dspProduct.setText(arrProduct.get(position));
        	   dspAmPm.setText(arrAmPm.get(position));
        	   dspTime.setText(arrDisp.get(position));
        	   // The stored repeat string is turned into day names by Arr2Str before it is shown.
        	   dspRepeat.setText(Arr2Str(arrRepeat.get(position)));
        		
        	   return (row);
           }
    }
}
