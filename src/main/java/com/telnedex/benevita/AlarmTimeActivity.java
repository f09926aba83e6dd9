/*
 * Lets the user pick an alarm time on a 12-hour dial and hands it back to the caller as an
 * activity result. onCreate seeds the hour, minute and AM/PM fields from the "AAMPM" and "ATIME"
 * extras, or from the current clock when "AAMPM" is empty. onResume and every button press redraw
 * them through dispData. Pressing done returns the label and a zero-padded "HH:MM" string under
 * the same extra keys, the same form onCreate reads back.
 */
package com.telnedex.benevita;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlarmTimeActivity extends Activity {
	private static final boolean D = false;
	public static final String TAG = "benevita";
	private Button mBtnAM_PM;
	private ImageButton mBtnUp_1;
	private ImageButton mBtnUp_2;
	private ImageButton mBtnDn_1;
	private ImageButton mBtnDn_2;
	private TextView mBtn_back, mBtn_done;
	private TextView mDisp_1;
	private TextView mDisp_2;
	private LinearLayout mLayMain;
	/**
	 * Hour is kept in 1–12 and minute in 0–59, and numAMPM is 1 for "오전" and 2 for "오후"; the click
	 * handler wraps each value at its ends.
	 */
	int numHH = 1, numMM = 4, numAMPM = 1;

	String strAmPm, strTime;
	
	Context pContext;
	SharedPreferences pref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alarm_time);

		mBtn_back = (TextView) findViewById(R.id.btn_back);
		mBtn_back.setOnClickListener(mBtnClickListener);
		mBtn_done = (TextView) findViewById(R.id.btn_done);
		mBtn_done.setOnClickListener(mBtnClickListener);
		
		mBtnAM_PM = (Button) findViewById(R.id.btn_am_pm);
		mBtnAM_PM.setOnClickListener(mBtnClickListener);
		mBtnUp_1 = (ImageButton) findViewById(R.id.btn_up1);
		mBtnUp_1.setOnClickListener(mBtnClickListener);
		mBtnUp_2 = (ImageButton) findViewById(R.id.btn_up2);
		mBtnUp_2.setOnClickListener(mBtnClickListener);
		mBtnDn_1 = (ImageButton) findViewById(R.id.btn_down1);
		mBtnDn_1.setOnClickListener(mBtnClickListener);
		mBtnDn_2 = (ImageButton) findViewById(R.id.btn_down2);
		mBtnDn_2.setOnClickListener(mBtnClickListener);

		mDisp_1 = (TextView) findViewById(R.id.disp_1);
		mDisp_2 = (TextView) findViewById(R.id.disp_2);

		strAmPm = getIntent().getStringExtra("AAMPM");
		strTime = getIntent().getStringExtra("ATIME");
		if (strAmPm.isEmpty() == true) {
			// 1.Default Setting
			numAMPM = 1;
			Time tmCur = new Time();
			tmCur.setToNow();
			numHH = tmCur.hour;
			// Example: at 13:05 the clock hour 13 is above 11, so "오후" is chosen and 13 becomes 1
			// below; at 12:xx "오후" is chosen and 12 is kept as is.
			if (numHH > 11) {
				numAMPM = 2;
				strAmPm = "오후";
			} else {
				numAMPM = 1;
				strAmPm = "오전";
			}
			if (numHH > 12) {
				numHH = numHH - 12;
			}
			// midnight is shown as 12 on the 12-hour dial
			if (numHH == 0) {
				numHH = 12;
			}
			numMM = tmCur.minute;
		} else {
			// 2.Old Setting
			if (strAmPm.endsWith("오전")) {
				numAMPM = 1;
			} else {
				numAMPM = 2;
			}
			// ATIME is read in the "HH:MM" form that done writes, e.g. "07:30" gives hour 7 from
			// characters 0–1 and minute 30 from characters 3–4.
			numHH = Integer.parseInt(strTime.substring(0, 2));
			numMM = Integer.parseInt(strTime.substring(3, 5));
		}
	}	
	
    @Override
	protected void onResume() {
		super.onResume();
		
		dispData();
	}
    
    private void dispData() {
		mDisp_1.setText(String.format("%d", numHH));
		mDisp_2.setText(String.format("%02d", numMM));
		// strAmPm is rebuilt from numAMPM on each redraw, and done returns this string, so it
		// matches the last AM/PM toggle.
		if (numAMPM == 1) { strAmPm = "오전"; } else { strAmPm = "오후"; }
		mBtnAM_PM.setText(strAmPm);
	}
    
	View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			int nBtnID = v.getId();

			if (nBtnID == mBtn_back.getId()) {
				finish();
			} else if (nBtnID == mBtn_done.getId()) {
				// 변경한 시간 Save하고 끝내기
				Intent i = new Intent();
				i.putExtra("AAMPM", strAmPm);
				// Both parts are zero-padded to two digits, e.g. hour 7 and minute 5 give "07:05",
				// which the fixed substring positions in onCreate rely on.
				strTime = String.format("%02d:%02d", numHH, numMM);
				i.putExtra("ATIME", strTime);

				setResult(Activity.RESULT_OK, i);
				finish();
			} else if (nBtnID == mBtnUp_1.getId()) {
				// Steps wrap around: 12 up goes to 1, 1 down to 12, 59 up to 0 and 0 down to 59;
				// AM/PM is not changed when the hour wraps.
				numHH++;
				if (numHH > 12) {
					numHH = 1;
				}
			} else if (nBtnID == mBtnUp_2.getId()) {
				numMM++;
				if (numMM > 59) {
					numMM = 0;
				}
			} else if (nBtnID == mBtnDn_1.getId()) {
				numHH--;
				if (numHH < 1) {
					numHH = 12;
				}
			} else if (nBtnID == mBtnDn_2.getId()) {
				numMM--;
				if (numMM < 0) {
					numMM = 59;
				}
			} else if (nBtnID == mBtnAM_PM.getId()) {
				if (numAMPM == 1) { 
					numAMPM = 2; } else { numAMPM = 1; }
			}

			// Runs after every press so the displays follow the fields; finish() does not return,
			// so back and done reach it too.
			dispData();
		}
	};

}
