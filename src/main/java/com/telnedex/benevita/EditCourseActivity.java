/*
 * Lets the user set a course length in days and a start date, shows the resulting end date with
 * its weekday, and saves both to the default shared preferences. onCreate loads the saved length
 * and the saved "YYYY-MM-DD" start date, or today's date when none is saved. The text watcher, the
 * course picker dialog and the up/down buttons each change numUserCrs, numYY, numMM or numDD and
 * then call dispData to refresh the four labels. Done stores the values; if a user ID is saved, a
 * ServerTran2 thread sends them to the server's profile update page, and handler2 closes the
 * screen on the main thread once that request ends.
 */
package com.telnedex.benevita;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class EditCourseActivity extends Activity {

	public static final String TAG = "benevita";
	private static final boolean D = false;

  SharedPreferences pref;

  private TextView mBtn_back;
  private TextView mBtn_done;
  private ImageButton mBtnNext;
  private ImageButton mBtnUp_1;
  private ImageButton mBtnUp_2;
  private ImageButton mBtnUp_3;
  private ImageButton mBtnDn_1;
  private ImageButton mBtnDn_2;
  private ImageButton mBtnDn_3;
  private EditText mEdit_1;
  private TextView mDisp_1;
  private TextView mDisp_2;
  private TextView mDisp_3;
  private TextView mDisp_4;

  Context pContext;

  String infUserCrs = "";
  String infUserStt = "";
  String infUserID = "";
  ProgressDialog myProgressDialog = null;

  /**
   * numMM is zero-based (0 is January), as Time.month is, so it gets one added for display and
   * storage; all four defaults are replaced in onCreate.
   */
  int numUserCrs = 120;
  int numYY = 2014;
  int numMM = 1;
  int numDD = 4;
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pContext = this;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 타이틀바 없애기
		setContentView(R.layout.activity_edit_course);

    mBtn_back = (TextView)findViewById(R.id.btn_back);
    mBtn_back.setOnClickListener(mBtnClickListener);
    mBtn_done = (TextView)findViewById(R.id.btn_done);
    mBtn_done.setOnClickListener(mBtnClickListener);
    mBtnNext = (ImageButton)findViewById(R.id.btn_next);
    mBtnNext.setOnClickListener(mBtnClickListener);
    mBtnUp_1 = (ImageButton)findViewById(R.id.btn_up1);
    mBtnUp_1.setOnClickListener(mBtnClickListener);
    mBtnUp_2 = (ImageButton)findViewById(R.id.btn_up2);
    mBtnUp_2.setOnClickListener(mBtnClickListener);
    mBtnUp_3 = (ImageButton)findViewById(R.id.btn_up3);
    mBtnUp_3.setOnClickListener(mBtnClickListener);
    mBtnDn_1 = (ImageButton)findViewById(R.id.btn_down1);
    mBtnDn_1.setOnClickListener(mBtnClickListener);
    mBtnDn_2 = (ImageButton)findViewById(R.id.btn_down2);
    mBtnDn_2.setOnClickListener(mBtnClickListener);
    mBtnDn_3 = (ImageButton)findViewById(R.id.btn_down3);
    mBtnDn_3.setOnClickListener(mBtnClickListener);
    mEdit_1 = (EditText)findViewById(R.id.edit_1);
    mEdit_1.addTextChangedListener(new TextWatcher() {
    
      public void onTextChanged(CharSequence s, int start, int lengthBefore, int lengthAfter) {}
    
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    
      // Runs after every edit, including the programmatic setText calls, so the typed text is the
      // single source of numUserCrs; an empty field counts as 0 days.
      public void afterTextChanged(android.text.Editable s) {
        String strTmp = s.toString();
        if(!strTmp.isEmpty()) {
          numUserCrs = Integer.parseInt(strTmp);
        } else {
          numUserCrs = 0;
        }
        dispData();
      }
    });
    mDisp_1 = (TextView)findViewById(R.id.disp_1);
    mDisp_2 = (TextView)findViewById(R.id.disp_2);
    mDisp_3 = (TextView)findViewById(R.id.disp_3);
    mDisp_4 = (TextView)findViewById(R.id.disp_4);

    pref = PreferenceManager.getDefaultSharedPreferences(this);
    infUserCrs = pref.getString("infUserCrs", "");
    infUserStt = pref.getString("infUserStt", "");
    infUserID = pref.getString("infUserID", "");
    Log.w(TAG, "EditCourse init infUserCrs=" + infUserCrs);
    Log.w(TAG, "EditCourse init infUserStt=" + infUserStt);

    // With no saved length the course defaults to 90 days.
    if(infUserCrs.isEmpty()) {
      numUserCrs = 90;
    } else {
      numUserCrs = Integer.parseInt(infUserCrs);
    }
    // The saved start uses fixed positions: year at 0-4, month at 5-7 and day at 8-10, with one
    // subtracted from the month to make it zero-based, so a month part "03" gives numMM 2.
    if(infUserStt.isEmpty() || infUserStt.startsWith("0000")) {
      Time tmCur = new Time();
      tmCur.setToNow();
      numYY = tmCur.year;
      numMM = tmCur.month;
      numDD = tmCur.monthDay;
    } else {
      Log.w(TAG, "EditCourse yy=" + infUserStt.substring(0, 4));
      Log.w(TAG, "EditCourse mm=" + infUserStt.substring(5, 7));
      Log.w(TAG, "EditCourse dd=" + infUserStt.substring(8, 10));
      numYY = Integer.parseInt(infUserStt.substring(0, 4));
      numMM = Integer.parseInt(infUserStt.substring(5, 7)) - 1;
      numDD = Integer.parseInt(infUserStt.substring(8, 10));
    }
    // setText fires the watcher above, which parses the value back into numUserCrs and calls
    // dispData.
    mEdit_1.setText(String.format("%s", numUserCrs));
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.w(TAG, "EditCourse resume");
    dispData();
  }
  
  /**
   * The end date counts the start day as day 1, so it adds numUserCrs minus one days; a 90-day
   * course adds 89 days, and 0 days lands on the day before the start.
   */
  private void dispData() {
    mDisp_1.setText(String.format("%s년", numYY));
    mDisp_2.setText(String.format("%s월", numMM + 1));
    mDisp_3.setText(String.format("%s일", numDD));

    Time tmEnd = new Time();
    // Time.set takes day, month, year in that order, and the month is zero-based here.
    tmEnd.set(numDD, numMM, numYY);

    // 시작일에 코스기간 만큼 추가하여 종료일 계산
    long longEnd = tmEnd.toMillis(true) + ((((long)numUserCrs - 1L) * 24L * 3600L * 1000L));
    tmEnd.set(longEnd);
    // weekDay runs from 0 for Sunday to 6 for Saturday; the chain maps each value to its Korean
    // day name, and the final else covers 6.
    int yoil = tmEnd.weekDay;
    String strYoil;
    if(yoil == 0) {
      strYoil = "일";
    } else if(yoil == 1) {
      strYoil = "월";
    } else if(yoil == 2) {
      strYoil = "화";
    } else if(yoil == 3) {
      strYoil = "수";
    } else if(yoil == 4) {
      strYoil = "목";
    } else if(yoil == 5) {
      strYoil = "금";
    } else {
      strYoil = "토";
    }
    String dateEnd = tmEnd.format("%Y년 %m월 %d일");
    Log.i(TAG, "dispData numUserCrs=" + numUserCrs + ",dateEnd=" + dateEnd);
    mDisp_4.setText(String.format("%s(%s)", dateEnd, strYoil));
  }

  View.OnClickListener mBtnClickListener = new View.OnClickListener() {

    public void onClick(View v) {
      int nBtnID = v.getId();

      // Nothing has been written to preferences yet, so leaving here discards the edits.
      if(nBtnID == mBtn_back.getId()) {  // 편집 취소
        finish();  //액티비티 종료

      } else if(nBtnID == mBtn_done.getId()) {  // 편집 완료
        SharedPreferences.Editor editor = pref.edit();

        // The month is stored one-based and zero-padded, which is the layout onCreate parses back
        // with its fixed substrings.
        infUserCrs = String.format("%d", numUserCrs);
        editor.putString("infUserCrs", infUserCrs);
        infUserStt = String.format("%d-%02d-%02d", numYY, numMM + 1, numDD);
        editor.putString("infUserStt", infUserStt);
        editor.commit();
        
        // Only a user with a saved ID is synced to the server; otherwise the screen closes at once
        // after the local save.
        if(!infUserID.isEmpty()) {
          myProgressDialog = new ProgressDialog(pContext);
          myProgressDialog.setIndeterminate(true);
          myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          myProgressDialog.setMessage("잠시만 기다려 주세요...");
          myProgressDialog.show();
  
          // The request runs off the main thread; the progress dialog stays up until handler2
          // dismisses it.
          Thread cThread = new Thread(new ServerTran2()); // 서버 연동 쓰레드 구동
          cThread.start();
        } else {
          finish();  //액티비티 종료
        }

      } else if(nBtnID == mBtnNext.getId()) {
        new AlertDialog.Builder(EditCourseActivity.this)
        .setTitle("코스선택")
        .setItems(R.array.select_course, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // value_course is read in parallel with select_course, so the chosen list index picks
            // the day count at the same position.
            int[] values = getResources().getIntArray(R.array.value_course);
            numUserCrs = values[which];
            // Setting the text also goes through the watcher, which updates numUserCrs and
            // redraws.
            mEdit_1.setText(String.format("%s", numUserCrs));
            dispData();
          }
        }).show();
        
      } else {               // 컨트롤 버튼들
        // The month wraps between 0 and 11 and the day between 1 and 31, while the year has no
        // bound.
        if(nBtnID == mBtnUp_1.getId()) {
          numYY++;
        } else if(nBtnID == mBtnUp_2.getId()) {
          numMM++;
          if(numMM > 11) {
            numMM = 0;
          }
        } else if(nBtnID == mBtnUp_3.getId()) {
          numDD++;
          if(numDD > 31) {
            numDD = 1;
          }
        } else if(nBtnID == mBtnDn_1.getId()) {
          numYY--;
        } else if(nBtnID == mBtnDn_2.getId()) {
          numMM--;
          if(numMM < 0) {
            numMM = 11;
          }
        } else if(nBtnID == mBtnDn_3.getId()) {
          numDD--;
          if(numDD < 1) {
            numDD = 31;
          }
        }
        // 그 달에 없는 날짜는 버튼 방향에 따라 1일 또는 말일로
        Time tmMon = new Time();
        // After any change, the day is checked against the real length of the selected month.
        // Pressing day-up past the month end wraps to 1. Any other button clamps the day to the
        // last day: on the 31st, moving the month to a 30-day month gives 30, and day-down from 1
        // wraps to 31 and then clamps to 30.
        tmMon.set(1, numMM, numYY);
        int maxDD = tmMon.getActualMaximum(Time.MONTH_DAY);
        if(numDD > maxDD) numDD = (nBtnID == mBtnUp_3.getId()) ? 1 : maxDD;
      }
      dispData();
    }
  };

  /**
   * The handler is created with the activity on the main thread, so this runs there. It dismisses
   * the dialog and finishes whether or not the request succeeded.
   */
  final Handler handler2 = new Handler() {
    public void handleMessage(Message msg) {
      myProgressDialog.dismiss();

      finish();
    }
  };

  /**
   * Reads infUserID, infUserCrs and infUserStt, which the Done click sets before starting the
   * thread. It sends them as a GET query, reads the reply one character at a time and parses it as
   * JSON. Any exception, including a failed connection or a reply that is not JSON, still posts
   * the message so the dialog closes.
   */
  public class ServerTran2 implements Runnable
  {
    public void run() {
      URL url;
      Message msg = handler2.obtainMessage();

      if(infUserCrs.isEmpty()==true) {
        handler2.sendMessage(msg);
      } else {
        try {
          Resources res = pContext.getResources();
          String hostName = res.getString(R.string.host_url);
          // Only the user ID is URL-encoded; the length and date are digits and dashes.
          String strPara = String.format("UserID=%s&CoursePeriod=%s&CourseStart=%s", URLEncoder.encode(infUserID, "UTF-8"), infUserCrs, infUserStt);
          url = new URL(String.format("%s/interface/updProfile.php?%s", hostName, strPara));

          HttpURLConnection http = (HttpURLConnection)url.openConnection();
          BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream()));
          StringBuffer buffer = new StringBuffer();

          while(true) {
            int c = in.read();
            if(c == -1) break;
            buffer.append((char)c);
          }
          in.close();
          String strOut = buffer.toString();
          JSONObject json = new JSONObject(strOut);

          handler2.sendMessage(msg);

        } catch(Exception e) {
          e.printStackTrace();
          handler2.sendMessage(msg);
        }

      }
    }
  }

	/**
	 * Defers to the default behaviour, which finishes the activity without saving.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
