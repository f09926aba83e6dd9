/*
 * Lets the user pick one of two sexes and one of four body shapes for an avatar, starting from the
 * values saved under infUserSex and avatarNum. Each choice click updates selSex or selNum and then
 * calls dispScreen, so the buttons show the current pair after every click. The next button stores
 * the pair and opens MakeAvatarActivity. This screen closes itself after that only when the
 * activity reports success with result data.
 */
package com.telnedex.benevita;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

public class SelModelActivity extends Activity {

	private TextView mBtn_01;
	private TextView mBtn_02; 
	private ImageButton mBtn_11;
	private ImageButton mBtn_12;
	private ImageButton mBtn_21;
	private ImageButton mBtn_22;
	private ImageButton mBtn_23;
	private ImageButton mBtn_24;
	private static final boolean D = false;
	public static final String TAG = "benevita";
	Context	pContext;

	SharedPreferences pref;
	/**
	 * Sex choice. A value of 1 shows the first image set, and any other value, such as 2, shows
	 * the second.
	 */
	int selSex=1;
	/**
	 * Body shape choice, from 1 to 4. A value outside that range leaves every body button without
	 * a highlight.
	 */
	int selNum=1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sel_model);
		
		// 閉じるボタン
		mBtn_01 = (TextView) findViewById(R.id.btn_01);
		mBtn_01.setOnClickListener (mBtnClickListener);
		// 続へボタン
		mBtn_02 = (TextView) findViewById(R.id.btn_02);
		mBtn_02.setOnClickListener (mBtnClickListener);
		// 性別ボタン１
		mBtn_11 = (ImageButton) findViewById(R.id.btn_11);
		mBtn_11.setOnClickListener (mBtnClickListener);
		// 性別ボタン２
		mBtn_12 = (ImageButton) findViewById(R.id.btn_12);
		mBtn_12.setOnClickListener (mBtnClickListener);
		// 体形ボタン１
		mBtn_21 = (ImageButton) findViewById(R.id.btn_21);
		mBtn_21.setOnClickListener (mBtnClickListener);
		// 体形ボタン２
		mBtn_22 = (ImageButton) findViewById(R.id.btn_22);
		mBtn_22.setOnClickListener (mBtnClickListener);
		// 体形ボタン３
		mBtn_23 = (ImageButton) findViewById(R.id.btn_23);
		mBtn_23.setOnClickListener (mBtnClickListener);
		// 体形ボタン４
		mBtn_24 = (ImageButton) findViewById(R.id.btn_24);
		mBtn_24.setOnClickListener (mBtnClickListener);
		
		// 保存されている内容を表示
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		selSex = pref.getInt("infUserSex",1);
		selNum = pref.getInt("avatarNum",1);
		dispScreen() ;	
	}  
	
	/**
	 * Redraws all six choice buttons from selSex and selNum. It only reads those fields and never
	 * saves anything.
	 */
	private void dispScreen() {
		if (selSex == 1) {
			mBtn_11.setBackgroundResource(R.drawable.avatar_bt_sexchoice_1on);
			mBtn_12.setBackgroundResource(R.drawable.avatar_bt_sexchoice_2off);
			// All four body buttons are reset to their plain image first, so a shape that was
			// highlighted before loses its highlight. Only the selected button is then swapped to
			// its on image.
			mBtn_21.setBackgroundResource(R.drawable.avatar_body_wo_1);
			mBtn_22.setBackgroundResource(R.drawable.avatar_body_wo_2);
			mBtn_23.setBackgroundResource(R.drawable.avatar_body_wo_3);
			mBtn_24.setBackgroundResource(R.drawable.avatar_body_wo_4);
			if (selNum == 1) {
				mBtn_21.setBackgroundResource(R.drawable.avatar_body_wo_1on);
			} else if (selNum == 2) {
				mBtn_22.setBackgroundResource(R.drawable.avatar_body_wo_2on);
			} else if (selNum == 3) {
				mBtn_23.setBackgroundResource(R.drawable.avatar_body_wo_3on);
			} else if (selNum == 4) {
				mBtn_24.setBackgroundResource(R.drawable.avatar_body_wo_4on);
			}
		} else {
			// Example: selSex 2 and selNum 3 give the second sex button its on image and btn_23
			// the avatar_body_ma_3on image.
			mBtn_11.setBackgroundResource(R.drawable.avatar_bt_sexchoice_1off);
			mBtn_12.setBackgroundResource(R.drawable.avatar_bt_sexchoice_2on);
			mBtn_21.setBackgroundResource(R.drawable.avatar_body_ma_1);
			mBtn_22.setBackgroundResource(R.drawable.avatar_body_ma_2);
			mBtn_23.setBackgroundResource(R.drawable.avatar_body_ma_3);
			mBtn_24.setBackgroundResource(R.drawable.avatar_body_ma_4);
			if (selNum == 1) {
				mBtn_21.setBackgroundResource(R.drawable.avatar_body_ma_1on);
			} else if (selNum == 2) {
				mBtn_22.setBackgroundResource(R.drawable.avatar_body_ma_2on);
			} else if (selNum == 3) {
				mBtn_23.setBackgroundResource(R.drawable.avatar_body_ma_3on);
			} else if (selNum == 4) {
				mBtn_24.setBackgroundResource(R.drawable.avatar_body_ma_4on);
			}
		}
	}
	
	View.OnClickListener mBtnClickListener = new View.OnClickListener() { 
		@Override 
		public void onClick(View v) { 
			// Finds the button by comparing the clicked view's id with each button's id. Selection
			// clicks change only the in-memory fields, and nothing is written to preferences until
			// the next button is pressed.
			int nBtnID = v.getId();
			if (nBtnID == mBtn_01.getId()) {
				finish();
			} else if (nBtnID == mBtn_02.getId()) {
				// The choice goes to tempSex/tempNum, not to the infUserSex/avatarNum keys read in
				// onCreate. commit() writes synchronously, so MakeAvatarActivity sees the values
				// when it starts.
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("tempSex", selSex);
				editor.putInt("tempNum", selNum);
				editor.commit();
				Intent m1 = new Intent(pContext, MakeAvatarActivity.class);
				// Request code 8 must match the check in onActivityResult.
				startActivityForResult(m1, 8);
			} else if (nBtnID == mBtn_11.getId()) {
				selSex = 1;
				dispScreen();
			} else if (nBtnID == mBtn_12.getId()) {
				selSex = 2;
				dispScreen();
			} else if (nBtnID == mBtn_21.getId()) {
				selNum = 1;
				dispScreen();
			} else if (nBtnID == mBtn_22.getId()) {
				selNum = 2;
				dispScreen();
			} else if (nBtnID == mBtn_23.getId()) {
				selNum = 3;
				dispScreen();
			} else if (nBtnID == mBtn_24.getId()) {
				selNum = 4;
				dispScreen();
			}
		} 
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
	                             Intent resultData) {
	    // The screen closes only when all three conditions hold. If MakeAvatarActivity is
	    // cancelled or returns no data, this screen stays open with its current selections.
	    if (requestCode == 8) {
	        if (resultCode == Activity.RESULT_OK) {
		        if (resultData != null) {
		        	finish();
	            }
	        }
	    }
	}

}
