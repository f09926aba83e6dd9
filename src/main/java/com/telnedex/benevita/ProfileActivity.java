/*
 * Shows the user's profile from the default SharedPreferences together with a locally stored
 * photo, and opens other screens to change each field, the photo or the avatar. onResume rereads
 * every field, the avatar background and the unread badge, so edits made elsewhere appear on
 * return. A photo change runs through onActivityResult in two steps: first the chosen source, then
 * the picked or captured image. That image is written to my_photo_p.png under curDir and, when a
 * user ID is stored, uploaded by ServerTran on a worker thread while a spinner shows. A confirmed
 * back press broadcasts the quit action that closes every registered screen.
 */
package com.telnedex.benevita;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The launcher and tab 1: the profile (photo, name, ID, mail, course) with buttons to edit each
 * part and to make the avatar.
 */
public class ProfileActivity extends Activity {
	private static final boolean D = false;
	public static final String TAG = "benevita";
	/**
	 * Folder on external storage shared with MakeAvatarActivity, which reads the face image from
	 * my_photo_p.png here.
	 */
	public static final String curDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/benevita";
	Context pContext;
	SharedPreferences pref;
	BroadcastReceiver myRcv;
	BadgeView bd1;

	private LinearLayout mLayMain;
	private ImageButton mTab_1, mTab_2, mTab_3, mTab_4;
	private ImageView mBtn_photo;
	private TextView mBtn_11, mBtn_12, mBtn_13, mBtn_14, mBtn_15;

	/**
	 * Refreshed in each onResume; onActivityResult uses the value from the last resume to decide
	 * whether to upload.
	 */
	String infUserID = "";
	String mPhotoPath;
	ProgressDialog myProgressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pContext = this;

		myRcv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		IntentFilter filter = new IntentFilter("telnedex.benevita.quit");
		// Released in onDestroy; the register and unregister calls must stay paired.
		registerReceiver(myRcv, filter);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_profile);

		mLayMain = (LinearLayout) findViewById(R.id.layMain);

		// Tab 1 is the current screen, so it gets no click listener.
		mTab_1 = (ImageButton) findViewById(R.id.tab_1);
		mTab_2 = (ImageButton) findViewById(R.id.tab_2);
		mTab_2.setOnClickListener(mTabClickListener);
		mTab_3 = (ImageButton) findViewById(R.id.tab_3);
		mTab_3.setOnClickListener(mTabClickListener);
		mTab_4 = (ImageButton) findViewById(R.id.tab_4);
		mTab_4.setOnClickListener(mTabClickListener);
		// The badge on the chat tab mirrors MsgUnread, which ChatActivity sets to N once the rooms
		// have been seen.
		bd1 = new BadgeView(pContext, mTab_3);
		bd1.setBackgroundResource(R.drawable.chat_rednumbg);
		bd1.setText("N");
		bd1.setTextColor(Color.WHITE);
		bd1.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);

		mBtn_photo = (ImageView) findViewById(R.id.btn_photo);
		mBtn_photo.setOnClickListener(mBtnClickListener);
		mBtn_11 = (TextView) findViewById(R.id.btn_11);
		mBtn_11.setOnClickListener(mBtnClickListener);
		mBtn_12 = (TextView) findViewById(R.id.btn_12);
		mBtn_12.setOnClickListener(mBtnClickListener);
		mBtn_13 = (TextView) findViewById(R.id.btn_13);
		mBtn_13.setOnClickListener(mBtnClickListener);
		mBtn_14 = (TextView) findViewById(R.id.btn_14);
		mBtn_14.setOnClickListener(mBtnClickListener);
		mBtn_15 = (TextView) findViewById(R.id.btn_15);
		mBtn_15.setOnClickListener(mBtnClickListener);

		// 사진, 아바타 저장 폴더 생성
		new File(curDir).mkdirs();
		// Set after mkdirs so the folder exists before onActivityResult writes the photo;
		// MakeAvatarActivity decodes the same file as the face.
		mPhotoPath = String.format("%s/my_photo_p.png", curDir);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reread on every resume so values saved by the edit screens and by MakeAvatarActivity
		// appear when returning.
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		infUserID = pref.getString("infUserID", "");
		mBtn_11.setText(String.format("이름  %s", pref.getString("infUserName", "")));
		mBtn_12.setText(String.format("ID  %s", infUserID));
		mBtn_13.setText(String.format("메일  %s", pref.getString("infUserMail", "")));
		String infUserCrs = pref.getString("infUserCrs", "");
		// An empty infUserCrs shows only the course label. A value of 30 shows 30 days, followed
		// in parentheses by the infUserStt start value and a tilde.
		mBtn_14.setText(infUserCrs.isEmpty() ? "코스" : String.format("코스  %s일 (%s ~)", infUserCrs, pref.getString("infUserStt", "")));
		dispPhoto();

		int avatarNum = pref.getInt("avatarNum", 0);
		int posX = pref.getInt("avataX", 0);
		int UserSex = pref.getInt("infUserSex", 1);
		// Same rule as in ChatActivity: avataX 0 means no avatar has been saved. UserSex 1 picks
		// the first body set, and an avatarNum outside 1 to 3 picks the fourth body.
		if (posX != 0) {
			if (UserSex == 1) {
				if (avatarNum == 1) mLayMain.setBackgroundResource(R.drawable.avatar_body_wo_1bg);
				else if (avatarNum == 2) mLayMain.setBackgroundResource(R.drawable.avatar_body_wo_2bg);
				else if (avatarNum == 3) mLayMain.setBackgroundResource(R.drawable.avatar_body_wo_3bg);
				else mLayMain.setBackgroundResource(R.drawable.avatar_body_wo_4bg);
			} else {
				if (avatarNum == 1) mLayMain.setBackgroundResource(R.drawable.avatar_body_ma_1bg);
				else if (avatarNum == 2) mLayMain.setBackgroundResource(R.drawable.avatar_body_ma_2bg);
				else if (avatarNum == 3) mLayMain.setBackgroundResource(R.drawable.avatar_body_ma_3bg);
				else mLayMain.setBackgroundResource(R.drawable.avatar_body_ma_4bg);
			}
		}

		// Any value starting with Y shows the badge; the empty default hides it.
		if (pref.getString("MsgUnread", "").startsWith("Y")) {
			bd1.show();
		} else {
			bd1.hide();
		}
	}

	//프로필 사진 표시 (없으면 기본 이미지)
	private void dispPhoto() {
		// The file is decoded afresh on each call, so a photo just written in onActivityResult is
		// shown at once.
		if (new File(mPhotoPath).exists()) {
			mBtn_photo.setImageDrawable(Drawable.createFromPath(mPhotoPath));
		} else {
			mBtn_photo.setImageResource(R.drawable.pr_bt_01);
		}
	}

	View.OnClickListener mTabClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int nBtnID = v.getId();
			// REORDER_TO_FRONT brings an existing tab instance forward instead of creating another
			// one.
			if (nBtnID == mTab_2.getId()) {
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
			if (nBtnID == mBtn_photo.getId()) {
				// 사진 선택 방법 (앨범, 카메라)
				startActivityForResult(new Intent(pContext, ChatSelMethodActivity.class), 1);
			} else if (nBtnID == mBtn_11.getId()) {
				startActivity(new Intent(pContext, EditNameActivity.class));
			} else if (nBtnID == mBtn_12.getId()) {
				startActivity(new Intent(pContext, EditIDActivity.class));
			} else if (nBtnID == mBtn_13.getId()) {
				startActivity(new Intent(pContext, EditMailActivity.class));
			} else if (nBtnID == mBtn_14.getId()) {
				startActivity(new Intent(pContext, EditCourseActivity.class));
			} else if (nBtnID == mBtn_15.getId()) {
				startActivity(new Intent(pContext, AvatarActivity.class));
			}
		}
	};

	/**
	 * Request 1 is the source chosen in ChatSelMethodActivity (SELMETHOD 1 gallery, 3 camera);
	 * requests 2 and 3 bring the picked or taken image, which is saved as the profile photo.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// A cancelled picker or a missing result intent ends the flow here, at either step.
		if (resultCode != RESULT_OK || resultData == null) return;
		if (requestCode == 1) {
			// Any SELMETHOD other than 1 or 3, including the default 0, starts nothing.
			if (resultData.getIntExtra("SELMETHOD", 0) == 1) {
				Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, 2);
			} else if (resultData.getIntExtra("SELMETHOD", 0) == 3) {
				// Without an output URI the camera app returns only a small bitmap in the data
				// extra, which the request 3 branch reads below.
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 3);
			}
		} else if (requestCode == 2 || requestCode == 3) {
			Bitmap bitmap = null;
			try {
				if (requestCode == 2) {
					// The gallery returns a content URI, which is read through the ContentResolver
					// and decoded in full.
					InputStream in = getContentResolver().openInputStream(resultData.getData());
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} else {
					bitmap = (Bitmap) resultData.getExtras().get("data");
				}
				// An image that fails to decode leaves the old photo file untouched and skips the
				// upload.
				if (bitmap == null) return;
				// Overwrites the previous photo as a PNG at full quality. An exception here
				// returns before dispPhoto and the upload.
				OutputStream out = new FileOutputStream(mPhotoPath);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// Shown before the upload starts, so the new photo appears even if the upload later
			// fails.
			dispPhoto();

			// Without a stored user ID the photo is kept only on the device.
			if (!infUserID.isEmpty()) {
				myProgressDialog = new ProgressDialog(pContext);
				myProgressDialog.setIndeterminate(true);
				myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				myProgressDialog.setMessage("잠시만 기다려 주세요...");
				myProgressDialog.show();
				Thread cThread = new Thread(new ServerTran());
				cThread.start();
			}
		}
	}

	/**
	 * Only dismisses the spinner; the upload result is not shown to the user.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (myProgressDialog != null) myProgressDialog.dismiss();
		}
	};

	//프로필 사진 서버 전송
	public class ServerTran implements Runnable {
		public void run() {
			Message msg = handler.obtainMessage();
			try {
				String hostName = pContext.getResources().getString(R.string.host_url);
				URL url = new URL(String.format("%s/interface/uploadImg.php?UserID=%s", hostName, URLEncoder.encode(infUserID, "UTF-8")));
				HttpURLConnection http = (HttpURLConnection) url.openConnection();
				// The file's bytes are sent as the raw POST body in 4096-byte chunks, with the
				// user ID in the query string.
				http.setDoOutput(true);
				http.setRequestMethod("POST");
				OutputStream out = http.getOutputStream();
				InputStream fin = new FileInputStream(mPhotoPath);
				byte[] buf = new byte[4096];
				int n;
				while ((n = fin.read(buf)) != -1) out.write(buf, 0, n);
				fin.close();
				out.close();
				// Reading the response code makes HttpURLConnection complete the request and wait
				// for the server's answer.
				http.getResponseCode();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sent outside the try so the spinner is dismissed whether the upload succeeded or
			// threw.
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
		dlg.setTitle(pContext.getResources().getString(R.string.app_name))
			.setMessage("종료하시겠습니까?")
			.setPositiveButton("종료", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Each screen that registered this action finishes, so the whole app closes.
					Intent mInt = new Intent("telnedex.benevita.quit");
					sendBroadcast(mInt);
					finish();
				}
			})
			.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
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
}
