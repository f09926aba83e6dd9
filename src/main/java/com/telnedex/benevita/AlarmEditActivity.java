/*
 * Lets the user create or edit one daily alarm record, made of a product picked from a string
 * array, a time returned by AlarmTimeActivity, and a set of repeat weekdays. When an ALARMID extra
 * is given, onCreate loads that row from tbl_alarm; otherwise it starts with blank fields and
 * hides the delete button. The weekday choice is held both as the seven-entry arrFlag and as the
 * T/F string strYoil that is stored, and ArrFlag2Str keeps the two in step. Pressing done checks
 * the fields, turns the 12-hour text into a 24-hour hour and minute, saves the row, then schedules
 * a daily RTC_WAKEUP broadcast to RepeatingAlarm keyed by the row id. Delete cancels that
 * broadcast and removes the row.
 */
package com.telnedex.benevita;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlarmEditActivity extends Activity {
	public static final String TAG = "benevita";
	private static final boolean D = false;
	
	private LinearLayout mLayMain;
	
	private TextView mBtn_back;
	private ImageButton mBtn_del;
	private TextView mBtn_done;
	
	Context pContext;

    private LinearLayout mBtn_21;
    private LinearLayout mBtn_22;
    private LinearLayout mBtn_23;
    private TextView mDisp_21;
    private TextView mDisp_22;
    private TextView mDisp_23;
    SharedPreferences pref;
    
    String strProduct;
    String strTime;	
    String strAmPm;
    String strDispYoil = "";
    /**
     * 24-hour time, set only when done passes validation; it is written to al_hh and al_mm and
     * read by RegisterAlarm.
     */
    int mMin,mHour;
	
    /**
     * Index 0 is Sunday through index 6 Saturday, matching the labels in ArrFlag2Str; the
     * multi-choice dialog gets this same array, so its checks change it directly.
     */
    boolean[] arrFlag = new boolean[7];
    String[] arrYoil;
	/**
	 * Seven T/F tokens joined by "/", for example "F/T/F/T/F/F/F" for Monday and Wednesday.
	 */
	String strYoil;
    
    /**
     * -1 marks a new record; otherwise it is the row _id and also the PendingIntent request code
     * that tells alarms apart.
     */
    int AlarmID = 0;
    
	ArrayList<String> arrProduct = new ArrayList<String>();
	ArrayList<String> arrAmPm = new ArrayList<String>();
	ArrayList<String> arrTime = new ArrayList<String>();
	ArrayList<String> arrRepeat = new ArrayList<String>();
	
	private SQLiteDatabase mDb;
	static final String TABLE_L = "tbl_alarm";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pContext = this;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alarm_edit);

		mBtn_back = (TextView) findViewById(R.id.btn_back);
		mBtn_back.setOnClickListener(mBtnClickListener);

		mBtn_done = (TextView) findViewById(R.id.btn_done);
		mBtn_done.setOnClickListener(mBtnClickListener);
		
		mBtn_21 = (LinearLayout) findViewById(R.id.btn_21);
		mBtn_21.setOnClickListener(mBtnClickListener);
		mBtn_22 = (LinearLayout) findViewById(R.id.btn_22);
		mBtn_22.setOnClickListener(mBtnClickListener);
		mBtn_23 = (LinearLayout) findViewById(R.id.btn_23);
		mBtn_23.setOnClickListener(mBtnClickListener);
		
		mDisp_21 = (TextView) findViewById(R.id.disp_21);
		mDisp_22 = (TextView) findViewById(R.id.disp_22);
		mDisp_23 = (TextView) findViewById(R.id.disp_23);
		
		mBtn_del = (ImageButton) findViewById(R.id.btn_del);
		mBtn_del.setOnClickListener(mBtnClickListener);
		
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		AlarmID = getIntent().getIntExtra("ALARMID", -1);
		if(AlarmID == -1) {
			strProduct = "";
			strAmPm = "";
			strTime = "";
			strYoil = "F/F/F/F/F/F/F";
			mBtn_del.setVisibility(View.GONE);
		} else {
			readAlarmData();
		}
		// Any token not starting with "F" counts as checked.
		arrYoil = strYoil.split("/");
		for (int i=0;i<arrYoil.length;i++) {
			if (arrYoil[i].startsWith("F")) arrFlag[i] = false;
			else arrFlag[i] = true;
		}
	    // 제품 및 시간 초기화
	    mDisp_21.setText(strProduct);
	    String dispTM = String.format("%s %s",strAmPm,strTime);
	    mDisp_22.setText(dispTM);
	    // Rebuilds strYoil and the shown day list; done checks strDispYoil, so an alarm with no
	    // days checked cannot be saved.
	    ArrFlag2Str();
	}

	/**
	 * Needs mHour, mMin and a real AlarmID, so for a new alarm UpdateDB must run first. The repeat
	 * interval is one day, and arrFlag is not read here.
	 */
	void RegisterAlarm(){
		AlarmManager am;  
		PendingIntent pIntent;
		Intent mIntent;
		Calendar cal;
		long currentTime, alarmTime;
		
		am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);  
		mIntent = new Intent(getApplicationContext(), RepeatingAlarm.class);
		Bundle bundle = new Bundle(); 
		bundle.putInt("ALARMID",AlarmID);
		mIntent.putExtras(bundle);
		// RemoveAlarm builds an equal intent with the same request code, so both methods refer to
		// the same registered alarm; extras do not count when intents are matched.
		pIntent = PendingIntent.getBroadcast(this, AlarmID, mIntent, 0);
		// Cancel any alarm already registered for this id before setting it again.
		am.cancel(pIntent);

		// Create a new calendar set to the current date and time 
		cal = new GregorianCalendar();  
		cal.setTimeInMillis(System.currentTimeMillis());  
		currentTime = cal.getTimeInMillis();
		// Set the alarm to the chosen time of day
	    cal.set(Calendar.HOUR_OF_DAY, mHour);  
	    cal.set(Calendar.MINUTE, mMin);  
	    cal.set(Calendar.SECOND, 0);
	    cal.set(Calendar.MILLISECOND, 0);
	    alarmTime = cal.getTimeInMillis();
	    // Example: at 21:00, a choice of 07:30 gives today 07:30, which has passed, so the first
	    // trigger moves to tomorrow 07:30. A time equal to now is not moved.
	    if (alarmTime < currentTime) {
	    	alarmTime += AlarmManager.INTERVAL_DAY; // 시간이 지나면 다음날 실행한다.
	    }
	    am.setRepeating(AlarmManager.RTC_WAKEUP, 
				       alarmTime, 
				       AlarmManager.INTERVAL_DAY, 
				       pIntent);
	}
	/**
	 * Rebuilds the exact PendingIntent used by RegisterAlarm so that cancel matches it.
	 */
	void RemoveAlarm(){
		AlarmManager am;  
		PendingIntent pIntent;
		Intent mIntent;
		
		am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);  
		mIntent = new Intent(getApplicationContext(), RepeatingAlarm.class);
		Bundle bundle = new Bundle(); 
		bundle.putInt("ALARMID",AlarmID);
		mIntent.putExtras(bundle);
		pIntent = PendingIntent.getBroadcast(this, AlarmID, mIntent, 0);
		// Cancel the alarm registered for this id.
		am.cancel(pIntent);
	}
	/**
	 * Loads one row by _id into the text fields, using column indexes 3 to 6 from the projection.
	 * al_hh and al_mm are not read back; done derives mHour and mMin again from the al_disp text.
	 * If no row matches, the fields keep their previous values.
	 */
	protected void readAlarmData(){
		MySQLiteOpen h = new MySQLiteOpen(getApplicationContext());
		try {
            mDb = h.getReadableDatabase();
        }
        catch ( SQLiteException e ) {
        }
        String strQuery1 = String.format("_id = %d ", AlarmID);
		Cursor csr = mDb.query(TABLE_L, new String[] {"_id", "al_hh", "al_mm", "al_product", "al_repeat", "al_ampm", "al_disp"},
				   strQuery1, null, null, null, "al_hh,al_mm");
		if(csr.getCount() > 0){
			csr.moveToFirst();
			strProduct = csr.getString(3);
			strYoil = csr.getString(4);
			strAmPm = csr.getString(5);
			strTime = csr.getString(6);
		}
		csr.close();
		mDb.close();
	}
	
	/**
	 * Writes every field as one row. For a new alarm it inserts and then adopts the highest _id as
	 * AlarmID, which RegisterAlarm then uses as its request code; for an existing alarm it updates
	 * that row in place.
	 */
	protected void UpdateDB(){
		MySQLiteOpen h = new MySQLiteOpen(getApplicationContext());
		try {
            mDb = h.getWritableDatabase();
        }
        catch ( SQLiteException e ) {
            Log.e(TAG, e.toString() );
        }
		
		ContentValues values = new ContentValues();
		values.put("al_hh",mHour);
		values.put("al_mm",mMin);
		values.put("al_product",strProduct);
		values.put("al_repeat",strYoil);
		values.put("al_ampm",strAmPm);
		values.put("al_disp",strTime);
		if(AlarmID == -1){
			mDb.insert(TABLE_L, null, values);
			// The filter matches every row, and with "_id desc" the first row has the largest id,
			// which is taken to be the row just inserted.
			String strQuery1 = String.format("_id > -1 ");
			Cursor csr = mDb.query(TABLE_L, new String[]{"_id"}, strQuery1, null, null, null, "_id desc");
			if(csr.getCount() > 0){
				csr.moveToFirst();
				AlarmID = csr.getInt(0); // 최상단에 위치한 것을 읽는다.
			}
			csr.close();
		} else {
			String strWhere = String.format("_id = %d ", AlarmID);
			mDb.update(TABLE_L, values,strWhere, null);
		}
		mDb.close();
	}
	/**
	 * Removes the row for AlarmID; called only after RemoveAlarm has cancelled its broadcast.
	 */
	protected void DeleteDB(){
		MySQLiteOpen h = new MySQLiteOpen(getApplicationContext());
		try {
            mDb = h.getWritableDatabase();
        }
        catch ( SQLiteException e ) {
            Log.e(TAG, e.toString() );
        }
		String strWhere = String.format("_id = %d ", AlarmID);
		mDb.delete(TABLE_L, strWhere, null);
		mDb.close();
	}
	/**
	 * Walks arrYoil, which holds seven entries after onCreate, and rebuilds both strings together.
	 * Example: Monday and Friday checked gives strDispYoil "월,금" and strYoil "F/T/F/F/F/T/F". With
	 * nothing checked, strDispYoil is empty.
	 */
	public void ArrFlag2Str(){
		strDispYoil = "";
		boolean fFirst = false;
		String charYoil = "";
		strYoil = "";
		for (int i=0;i<arrYoil.length;i++){
			if (i==0) charYoil = "일";
			else if (i==1) charYoil = "월";
			else if (i==2) charYoil = "화";
			else if (i==3) charYoil = "수";
			else if (i==4) charYoil = "목";
			else if (i==5) charYoil = "금";
			else if (i==6) charYoil = "토";
			if (i>0) strYoil +="/"; // 첫 번째가 아닌경우 /를 붙임.
			if(arrFlag[i]){
				if (!fFirst){
					strDispYoil +=charYoil;
					fFirst = true;
				} else {
					strDispYoil +=(","+charYoil);
				}
				strYoil +="T";
			}
			else strYoil +="F";
		}
	    mDisp_23.setText(strDispYoil);
	}
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent resultData) {
		// Request code 1 comes from the time button. Any other result, including a cancelled one,
		// leaves strAmPm and strTime unchanged.
		if (requestCode == 1) {	
			if (resultCode == RESULT_OK) {
				if (resultData != null) {
					strAmPm = resultData.getExtras().getString("AAMPM");
					strTime = resultData.getExtras().getString("ATIME");
				    String dispTM = String.format("%s %s",strAmPm,strTime);
				    mDisp_22.setText(dispTM);
				}
			}
		}
	}
	
	/**
	 * One listener serves every button and branches on the clicked view's id.
	 */
	View.OnClickListener mBtnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			int nBtnID = v.getId();
			if(nBtnID == mBtn_back.getId()){
				finish();
			}
			else if(nBtnID == mBtn_done.getId()){
				// Checks run in order product, time, days; the first empty one shows a dialog and
				// nothing is saved.
				if (strProduct.isEmpty()){
					AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
					dlg.setTitle(pContext.getResources().getString(R.string.app_name)).setMessage("제품을 선택하세요.")
					.setPositiveButton("확인",new android.content.DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dlg, int which) {
						}
					}).show();
				} else if (strTime.isEmpty()){
					AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
					dlg.setTitle(pContext.getResources().getString(R.string.app_name)).setMessage("알림시간을  선택하세요")
					.setPositiveButton("확인",new android.content.DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dlg, int which) {
						}
					}).show();
				} else if (strDispYoil.isEmpty()){
					AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
					dlg.setTitle(pContext.getResources().getString(R.string.app_name)).setMessage("반복 요일을  선택하세요")
					.setPositiveButton("확인",new android.content.DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dlg, int which) {
						}
					}).show();
				} else {
					// strTime is read as fixed positions "HH:MM", so it needs at least five
					// characters with two-digit parts. For example, "07:30" with 오후 gives mHour 19
					// and mMin 30. 오후 "12:xx" stays 12 (noon) and 오전 "12:xx" is hour 0 (midnight).
					mMin = Integer.parseInt(strTime.substring(3, 5));
					mHour = Integer.parseInt(strTime.substring(0, 2));
					 if (strAmPm.startsWith("오후") && mHour < 12) {
						mHour += 12;
					} else if (strAmPm.startsWith("오전") && mHour == 12) {
						mHour = 0;
					}
					// Must run before RegisterAlarm so that a new alarm gets its row id before the
					// PendingIntent is built.
					UpdateDB();
					RegisterAlarm();
			        finish();
				}
			}
			else if(nBtnID == mBtn_del.getId()){
				// The delete button is visible only for an existing record, so AlarmID is a real
				// row id here.
				RemoveAlarm();  
				DeleteDB();
				finish();
			}
			else if(nBtnID == mBtn_21.getId()){
	            new AlertDialog.Builder(AlarmEditActivity.this)
	            .setTitle("제품 선택")  //타이틀
	            .setItems(R.array.select_product, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	//string.xml에 저장되어 있는 arrays 객체를 가져와서 String 배열에 넣는다.
	                	String[] values = getResources().getStringArray(R.array.select_product);
	                	// which indexes the same array resource the dialog lists, so the chosen
	                	// text is the label the user tapped.
	                	strProduct = values[which];
	    			    mDisp_21.setText(strProduct);
	                }
	            })
	            .show();
			}
			else if(nBtnID == mBtn_22.getId()){
				// Passes the current values so the time screen can show them; the picked time
				// comes back in onActivityResult under the same keys.
				Bundle bundle = new Bundle(); 
			    bundle.putString("AAMPM",strAmPm);
			    bundle.putString("ATIME",strTime);
		        Intent timeIntent = new Intent(pContext, AlarmTimeActivity.class);
		        timeIntent.putExtras(bundle);
		        startActivityForResult(timeIntent,1);
			}
			else if(nBtnID == mBtn_23.getId()){
				new AlertDialog.Builder(AlarmEditActivity.this)
                .setTitle("요일 선택")
                .setMultiChoiceItems(R.array.select_yoil, arrFlag,
                    new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int whichButton, boolean isChecked) {
                    	// The change goes straight into arrFlag. strYoil and the shown text are
                    	// rebuilt only on 확인, and checks made before 취소 stay in arrFlag.
                    	arrFlag[whichButton] = isChecked;
                    }
                })
                .setPositiveButton("확인",
                    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Rebuild the repeat-day text from the checked days
                    	ArrFlag2Str();
                    }
                })
                .setNegativeButton("취소",
                    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
