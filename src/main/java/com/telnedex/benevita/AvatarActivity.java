/*
 * Shows the user's avatar: a body picture chosen by the stored avatar number and sex, with the
 * photo from external storage drawn at the saved position and size, or a chooser screen when no
 * position is stored. onResume reloads the photo and every preference value each time the screen
 * comes back, so values changed while it was hidden are shown, and MyView paints from these
 * fields. Bottom tabs open the alarm, chat and option screens, with an unread badge on the chat
 * tab. Confirming the back-key dialog broadcasts "telnedex.benevita.quit", whose receiver also
 * finishes this screen.
 */
package com.telnedex.benevita;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;

/**
 * Shows the saved avatar body with the user's photo behind it, or shows the avatar chooser when
 * none is saved. It closes whenever the "telnedex.benevita.quit" broadcast arrives.
 */
public class AvatarActivity extends Activity {
	private static final boolean D = false;
	public static final String TAG = "benevita";
	/**
	 * Folder on external storage holding my_photo.png, the face drawn on the avatar, and
	 * my_photo_p.png, which must exist before an avatar can be made.
	 */
	public static final String curDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/benevita";
	Context pContext;
	SharedPreferences pref;
	private TextView mBtn_01, mBtn_02, mBtn_modify;
	private ImageButton mBtn_11;
	private TextView mBtn_dummy;
	private ImageButton mTab_1, mTab_2, mTab_3, mTab_4;
	BadgeView bd1; 

	LinearLayout layout_1, layout_2;

	int avatarNum;
	int UserSex;
	BroadcastReceiver myRcv;

	/**
	 * 1 when my_photo.png exists; MyView draws mMyFace only then.
	 */
	int findMyPic = 0;
	String mPhotoPath;

	Drawable mMyFace;
	View mMyView;
	Drawable mBackImg;

	/**
	 * posX, posY and SZ are the saved face centre and half-size, read in onResume; divWidth and
	 * divHeight are the display size in pixels, read once in onCreate.
	 */
	int posX, posY, SZ, divWidth, divHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pContext = this;

		// Registered before the layout is built and unregistered in onDestroy, so the quit
		// broadcast can close this screen for its whole life.
		myRcv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};

		IntentFilter filter = new IntentFilter("telnedex.benevita.quit");
		registerReceiver(myRcv, filter);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_avatar);

		mTab_1 = (ImageButton) findViewById(R.id.tab_1);
		mTab_2 = (ImageButton) findViewById(R.id.tab_2);
		mTab_2.setOnClickListener(mTabClickListener);
		mTab_3 = (ImageButton) findViewById(R.id.tab_3);
		mTab_3.setOnClickListener(mTabClickListener);
		mTab_4 = (ImageButton) findViewById(R.id.tab_4);
		mTab_4.setOnClickListener(mTabClickListener);
		// The badge hangs on the chat tab and is shown or hidden in onResume from the MsgUnread
		// preference.
		bd1 = new BadgeView(pContext, mTab_3);
		bd1.setBackgroundResource(R.drawable.chat_rednumbg);
		bd1.setText("N");
		bd1.setTextColor(Color.WHITE);
		bd1.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);

		mBtn_01 = (TextView) findViewById(R.id.btn_01);
		mBtn_01.setOnClickListener(mBtnClickListener);
		mBtn_02 = (TextView) findViewById(R.id.btn_02);
		mBtn_11 = (ImageButton) findViewById(R.id.btn_11);
		mBtn_11.setOnClickListener(mBtnClickListener);
		mBtn_dummy = (TextView) findViewById(R.id.btn_dummy);
		mBtn_modify = (TextView) findViewById(R.id.btn_modify);
		mBtn_modify.setOnClickListener(mBtnClickListener);

		layout_1 = (LinearLayout) findViewById(R.id.screen_01);
		layout_2 = (LinearLayout) findViewById(R.id.screen_02);
		
		// The display size sets the bounds MyView gives the body picture.
		Display display = getWindowManager().getDefaultDisplay();
		Rect rect = new Rect();
		display.getRectSize(rect);
		divHeight = rect.height();
		divWidth = rect.width();
		
		mPhotoPath = String.format("%s/my_photo.png", curDir);
		File tmpFile = new File(mPhotoPath);
		// findMyPic is set here and again in onResume, so a photo saved later is drawn too.
		if (tmpFile.exists()) {
			findMyPic = 1;
			mMyFace = Drawable.createFromPath(mPhotoPath);
		} else {
			findMyPic = 0;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloaded on each resume so a photo written while this screen was hidden is picked up;
		// findMyPic is set from the file again so onDraw draws a face only when the file is there.
		mMyFace = Drawable.createFromPath(mPhotoPath);
		findMyPic = new File(mPhotoPath).exists() ? 1 : 0;

		// Get "Avatar" Data from Shared Pref
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		avatarNum = pref.getInt("avatarNum", 0);
		posX = pref.getInt("avataX", 0);
		posY = pref.getInt("avataY", 0);
		SZ = pref.getInt("avataSZ", 0);

		UserSex = pref.getInt("infUserSex", 1);

		// A posX of 0, the default when nothing is stored, is taken as no avatar yet, so the
		// chooser screen is shown instead of MyView.
		if (posX == 0) {
			// Choice Avatar
			mBtn_dummy.setVisibility(View.GONE);
			mBtn_modify.setVisibility(View.GONE);
			layout_1.setVisibility(View.VISIBLE);
			layout_2.setVisibility(View.GONE);
		} else {
			// Avatar Already
			mBtn_dummy.setVisibility(View.VISIBLE);
			mBtn_modify.setVisibility(View.VISIBLE);
			layout_1.setVisibility(View.GONE);
			layout_2.setVisibility(View.VISIBLE);
			
			// MyView is added to layout_2 once and reused; later resumes only swap mBackImg and
			// invalidate it.
			if (mMyView == null) {
				mMyView = new MyView(this);
				layout_2.addView(mMyView);
			}

			// UserSex 1, also the default, picks the wo set and any other value the ma set;
			// avatarNum 1–3 picks that body and any other value, 0 included, falls to body 4.
			if (UserSex == 1) {
				if (avatarNum == 1) {
					mBackImg = this.getResources().getDrawable(R.drawable.avatar_body_wo_1avatar);
				} else if (avatarNum == 2) {
					mBackImg = this.getResources().getDrawable(R.drawable.avatar_body_wo_2avatar);
				} else if (avatarNum == 3) {
					mBackImg = this.getResources().getDrawable(R.drawable.avatar_body_wo_3avatar);
				} else {
					mBackImg = this.getResources().getDrawable(R.drawable.avatar_body_wo_4avatar);
				}
			} else {
				if (avatarNum == 1) {
					mBackImg = this.getResources().getDrawable(R.drawable.avatar_body_ma_1avatar);
				} else if (avatarNum == 2) {
					mBackImg = this.getResources().getDrawable(R.drawable.avatar_body_ma_2avatar);
				} else if (avatarNum == 3) {
					mBackImg = this.getResources().getDrawable(R.drawable.avatar_body_ma_3avatar);
				} else {
					mBackImg = this.getResources().getDrawable(R.drawable.avatar_body_ma_4avatar);
				}
			}
			mMyView.invalidate();
		}

		// 안읽은 메시지가 있으면 표시하기
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Only a value starting with "Y" shows the badge; a missing key reads as "" and hides it.
		if (pref.getString("MsgUnread", "").startsWith("Y")) {
			bd1.show();
		} else {
			bd1.hide();
		}
	}

	View.OnClickListener mTabClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int nBtnID = v.getId();
			if (nBtnID == mTab_1.getId()) {
				Intent m1 = new Intent(pContext, ProfileActivity.class);
				m1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			} else if (nBtnID == mTab_2.getId()) {
				Intent m2 = new Intent(pContext, AlarmActivity.class);
				m2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(m2);
			} else if (nBtnID == mTab_3.getId()) {
				Intent m3 = new Intent(pContext, ChatActivity.class);
				m3.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(m3);
			} else if (nBtnID == mTab_4.getId()) {
				Intent m4 = new Intent(pContext, OptionActivity.class);
				m4.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(m4);
			}
		}
	};

	View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int nBtnID = v.getId();
			// Making an avatar needs my_photo_p.png; without it, the alert's confirm button closes
			// this whole screen, not only the dialog.
			if (nBtnID == mBtn_11.getId()) {
				// 프로필 사진이 없으면 > 경고 Dialog & 종료
				String mPhotoPath_p = String.format("%s/my_photo_p.png", curDir);
				File tmpFile = new File(mPhotoPath_p);
				if (tmpFile.exists()) {
					Intent m1 = new Intent(pContext, SelModelActivity.class);
					startActivity(m1);
				} else {
					AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
					dlg.setTitle(pContext.getResources().getString(R.string.app_name))
							.setMessage("프로필 사진을 먼저 작성후 아바타를 생성하세요.").setPositiveButton("확인", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).show();
				}
			} else if (nBtnID == mBtn_modify.getId()) {
				// 다시 선택하러 가기
				Intent m1 = new Intent(pContext, SelModelActivity.class);
				startActivity(m1);
			} else if (nBtnID == mBtn_01.getId()) {
				finish();
			}
		}
	};

	@Override
	public void onBackPressed() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
		dlg.setTitle(pContext.getResources().getString(R.string.app_name))
				.setMessage("종료하시겠습니까?").setPositiveButton("종료", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Sent before finish() so every receiver registered for the quit action,
						// this screen's own included, is told to close.
						Intent mInt = new Intent("telnedex.benevita.quit");
						sendBroadcast(mInt);
						finish();
					}
				}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				}).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate so the receiver does not outlive the activity.
		unregisterReceiver(myRcv);
	}

	public class MyView extends View {

		public MyView(Context c) {
			super(c);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			
			// The body is drawn a quarter of the screen height higher: on a 1280-pixel-high
			// display intUp is 320 and the body spans y -320 to 960 across the full width.
			int intUp = divHeight / 4;
			if (findMyPic == 1) {
				// The face is a square 2*SZ wide centred on (posX, posY), e.g. posX 300, posY 400,
				// SZ 50 gives 250,350 to 350,450; it is drawn before the body, so the body picture
				// covers it wherever the body is not transparent.
				mMyFace.setBounds(posX - SZ, posY - SZ, posX + SZ, posY + SZ);
				mMyFace.draw(canvas);
			}
			
			mBackImg.setBounds(0, 0 - intUp, divWidth, divHeight - intUp);
			mBackImg.draw(canvas);
		}
	}
}
