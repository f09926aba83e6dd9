package com.telnedex.benevita;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Places the profile photo as the face behind the body chosen in SelModelActivity (tempSex,
 * tempNum). A touch moves the face, two buttons size it, and Done saves the avatar.
 */
public class MakeAvatarActivity extends Activity {
	private static final boolean D = false;
	public static final String TAG = "benevita";
	public static final String curDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/benevita";
	Context pContext;
	SharedPreferences pref;
	private TextView mBtn_01, mBtn_02;
	private ImageButton mBtnUp_1, mBtnDn_1;

	Bitmap mFace;
	Drawable mMyFace;
	Drawable mBackImg;
	View mMyView;
	int selSex, selNum;
	int posX, posY, SZ, divWidth, divHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_make_avatar);

		mBtn_01 = (TextView) findViewById(R.id.btn_01);
		mBtn_01.setOnClickListener(mBtnClickListener);
		mBtn_02 = (TextView) findViewById(R.id.btn_02);
		mBtn_02.setOnClickListener(mBtnClickListener);
		mBtnUp_1 = (ImageButton) findViewById(R.id.btn_up1);
		mBtnUp_1.setOnClickListener(mBtnClickListener);
		mBtnDn_1 = (ImageButton) findViewById(R.id.btn_down1);
		mBtnDn_1.setOnClickListener(mBtnClickListener);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		selSex = pref.getInt("tempSex", 1);
		selNum = pref.getInt("tempNum", 1);

		Display display = getWindowManager().getDefaultDisplay();
		Rect rect = new Rect();
		display.getRectSize(rect);
		divHeight = rect.height();
		divWidth = rect.width();
		// 얼굴 시작 위치: 화면 가운데 위쪽
		posX = divWidth / 2;
		posY = divHeight / 4;
		SZ = divWidth / 6;

		mFace = BitmapFactory.decodeFile(String.format("%s/my_photo_p.png", curDir));
		if (mFace != null) mMyFace = new BitmapDrawable(getResources(), mFace);

		// The body images are picked as in AvatarActivity: 1 to 3, anything else the fourth.
		if (selSex == 1) {
			if (selNum == 1) mBackImg = getResources().getDrawable(R.drawable.avatar_body_wo_1avatar);
			else if (selNum == 2) mBackImg = getResources().getDrawable(R.drawable.avatar_body_wo_2avatar);
			else if (selNum == 3) mBackImg = getResources().getDrawable(R.drawable.avatar_body_wo_3avatar);
			else mBackImg = getResources().getDrawable(R.drawable.avatar_body_wo_4avatar);
		} else {
			if (selNum == 1) mBackImg = getResources().getDrawable(R.drawable.avatar_body_ma_1avatar);
			else if (selNum == 2) mBackImg = getResources().getDrawable(R.drawable.avatar_body_ma_2avatar);
			else if (selNum == 3) mBackImg = getResources().getDrawable(R.drawable.avatar_body_ma_3avatar);
			else mBackImg = getResources().getDrawable(R.drawable.avatar_body_ma_4avatar);
		}

		mMyView = new MyView(this);
		LinearLayout layout_2 = (LinearLayout) findViewById(R.id.screen_02);
		layout_2.addView(mMyView);
	}

	View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int nBtnID = v.getId();
			if (nBtnID == mBtn_01.getId()) {
				finish();
			} else if (nBtnID == mBtn_02.getId()) {
				saveAvatar();
			} else if (nBtnID == mBtnUp_1.getId()) {
				SZ += 5;
			} else if (nBtnID == mBtnDn_1.getId()) {
				if (SZ > 10) SZ -= 5;
			}
			mMyView.invalidate();
		}
	};

	/**
	 * Saves the choice and the face position, writes the face as my_photo.png and answers
	 * SelModelActivity. avataX 0 means "no avatar", so a face at the very left edge is kept at 1.
	 */
	private void saveAvatar() {
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("infUserSex", selSex);
		editor.putInt("avatarNum", selNum);
		editor.putInt("avataX", posX == 0 ? 1 : posX);
		editor.putInt("avataY", posY);
		editor.putInt("avataSZ", SZ);
		editor.commit();

		if (mFace != null) {
			try {
				OutputStream out = new FileOutputStream(String.format("%s/my_photo.png", curDir));
				mFace.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		setResult(RESULT_OK, new Intent());
		finish();
	}

	public class MyView extends View {
		public MyView(Context c) {
			super(c);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			posX = (int) event.getX();
			posY = (int) event.getY();
			invalidate();
			return true;
		}

		// Drawn as AvatarActivity.MyView draws the saved avatar: the face square first, then the
		// body over the display, shifted up by a quarter of its height.
		@Override
		protected void onDraw(Canvas canvas) {
			int intUp = divHeight / 4;
			if (mMyFace != null) {
				mMyFace.setBounds(posX - SZ, posY - SZ, posX + SZ, posY + SZ);
				mMyFace.draw(canvas);
			}
			mBackImg.setBounds(0, 0 - intUp, divWidth, divHeight - intUp);
			mBackImg.draw(canvas);
		}
	}
}
