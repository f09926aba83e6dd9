/*
 * Lists the chat rooms the user has joined, fetched from the server's joinedChatRoom interface
 * each time the screen resumes. onResume shows a spinner and starts ServerTran on a worker thread.
 * ServerTran leaves the raw reply in TranOut and messages handler. On the UI thread, handler
 * dismisses the spinner and, for a non-empty reply, calls getRoomData to refill four parallel
 * lists and rebind the adapter. A row tap opens that room, the tab and button listeners move to
 * other screens, and a quit broadcast finishes this activity along with the other screens that
 * register for it.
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
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab 3: the chat rooms the user has joined. Seeing them clears the unread flag.
 */
public class ChatActivity extends ListActivity {
	public static final String TAG = "benevita";
	private static final boolean D = false;

	Context pContext;
	SharedPreferences pref;
	BroadcastReceiver myRcv;
	BadgeView bd1;

	private LinearLayout mLayMain;
	private ImageButton mTab_1, mTab_2, mTab_3, mTab_4;
	private TextView mBtn_02, mBtn_03, mBtn_new;

	/**
	 * Read once in onCreate from infUserID; it is empty when nothing is stored, and is then sent
	 * to the server as an empty UserID.
	 */
	String myUserID;
	/**
	 * Four lists filled in step by getRoomData, one entry per room. IconicAdapter and
	 * onListItemClick read them by the same position, and arrRoomID also backs the adapter, so its
	 * size is the row count.
	 */
	ArrayList<String> arrRoomID = new ArrayList<String>();
	ArrayList<String> arrRoomMem = new ArrayList<String>();
	ArrayList<String> arrUserCount = new ArrayList<String>();
	ArrayList<String> arrProfileImg = new ArrayList<String>();

	/**
	 * Created anew on every onResume; handler dismisses whichever instance is current.
	 */
	ProgressDialog myProgressDialog = null;
	String rsltSuccess = "";
	/**
	 * Raw server reply, written by ServerTran on the worker thread and read by handler on the UI
	 * thread. It is reset to empty at the start of each fetch, so an empty value afterwards means
	 * the fetch threw.
	 */
	String TranOut = "";

	/**
	 * One downloader serves every row; each download call starts its own thread.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pContext = this;

		// Each screen registers this same quit action, so one broadcast from onBackPressed closes
		// all of them.
		myRcv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		IntentFilter filter = new IntentFilter("telnedex.benevita.quit");
		// Registered here and released in onDestroy; the two calls must stay paired so the
		// receiver does not outlive the activity.
		registerReceiver(myRcv, filter);

		// requestWindowFeature has to run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chat);

		mLayMain = (LinearLayout) findViewById(R.id.layMain);

		mTab_1 = (ImageButton) findViewById(R.id.tab_1);
		mTab_1.setOnClickListener(mTabClickListener);
		mTab_2 = (ImageButton) findViewById(R.id.tab_2);
		mTab_2.setOnClickListener(mTabClickListener);
		// Tab 3 is the current screen, so it gets no click listener.
		mTab_3 = (ImageButton) findViewById(R.id.tab_3);
		mTab_4 = (ImageButton) findViewById(R.id.tab_4);
		mTab_4.setOnClickListener(mTabClickListener);

		// The badge sits on the chat tab and is shown or hidden from the MsgUnread preference in
		// onResume and getRoomData.
		bd1 = new BadgeView(pContext, mTab_3);
		bd1.setBackgroundResource(R.drawable.chat_rednumbg);
		bd1.setText("N");
		bd1.setTextColor(Color.WHITE);
		bd1.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);

		mBtn_02 = (TextView) findViewById(R.id.btn_02);
		mBtn_02.setOnClickListener(mBtnClickListener);
		mBtn_03 = (TextView) findViewById(R.id.btn_03);
		mBtn_03.setOnClickListener(mBtnClickListener);
		mBtn_new = (TextView) findViewById(R.id.btn_new);
		mBtn_new.setOnClickListener(mBtnClickListener);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		myUserID = pref.getString("infUserID", "");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 대화방 목록 다시 읽기
		myProgressDialog = new ProgressDialog(pContext);
		myProgressDialog.setIndeterminate(true);
		myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		myProgressDialog.setMessage("잠시만 기다려 주세요...");
		// The spinner stays up until handler runs, which ServerTran triggers on success and on
		// failure alike.
		myProgressDialog.show();
		Thread cThread = new Thread(new ServerTran());
		cThread.start();

		// Preferences are reread so that an avatar saved in MakeAvatarActivity shows up when
		// returning to this tab.
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		int avatarNum = pref.getInt("avatarNum", 0);
		int posX = pref.getInt("avataX", 0);
		int UserSex = pref.getInt("infUserSex", 1);
		// avataX 0 means no avatar has been saved, so the layout keeps its default background.
		// UserSex 1 picks the first body set and any other value the second. avatarNum 1 to 3 pick
		// those bodies, and any other number, such as the default 0, picks the fourth.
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

		// Any MsgUnread value starting with Y shows the badge; anything else, including the empty
		// default, hides it.
		if (pref.getString("MsgUnread", "").startsWith("Y")) {
			bd1.show();
		} else {
			bd1.hide();
		}
	}

	/**
	 * Built on the UI thread along with the activity, so handleMessage runs there and may touch
	 * views even though ServerTran sends from a worker thread.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (myProgressDialog != null) myProgressDialog.dismiss();
			// An empty TranOut means the fetch threw, so the previous rows stay on screen.
			if (!TranOut.isEmpty()) {
				getRoomData();
			}
		}
	};

	/**
	 * Rebuilds the room lists from TranOut. The rooms are now seen, so the unread flag is cleared.
	 */
	public void getRoomData() {
		// Clearing first stops the lists from growing on each resume. If the reply fails to parse,
		// the screen shows the rows added before the failure.
		arrRoomID.clear();
		arrRoomMem.clear();
		arrUserCount.clear();
		arrProfileImg.clear();
		try {
			JSONObject json = new JSONObject(TranOut);
			rsltSuccess = json.getString("isSuccess");
			JSONArray arrRoomList = json.getJSONArray("ChatRoomList");
			for (int i = 0; i < arrRoomList.length(); i++) {
				JSONObject objTmp = arrRoomList.getJSONObject(i);
				arrRoomID.add(objTmp.getString("RoomID"));
				arrRoomMem.add(objTmp.getString("RoomMem"));
				arrUserCount.add(objTmp.getString("UserCount"));
				arrProfileImg.add(objTmp.getString("ProfileImg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A new adapter per fetch binds the list to the refilled arrays.
		setListAdapter(new IconicAdapter(this));

		// Runs even when parsing failed, so any non-empty reply marks the messages as read; commit
		// writes the value to storage before returning.
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("MsgUnread", "N");
		editor.commit();
		bd1.hide();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// ROOMNM carries the member text shown on the row, which ChatMessageActivity uses as its
		// title; ROOMID selects the messages it loads.
		Intent mIntent = new Intent(pContext, ChatMessageActivity.class);
		mIntent.putExtra("ROOMID", arrRoomID.get(position));
		mIntent.putExtra("ROOMNM", arrRoomMem.get(position));
		startActivity(mIntent);
	}

	View.OnClickListener mTabClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int nBtnID = v.getId();
			if (nBtnID == mTab_1.getId()) {
				Intent m1 = new Intent(pContext, ProfileActivity.class);
				// REORDER_TO_FRONT brings an existing instance of the tab forward instead of
				// stacking a new copy, so each tab keeps its state.
				m1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(m1);
			} else if (nBtnID == mTab_2.getId()) {
				Intent m2 = new Intent(pContext, AlarmActivity.class);
				m2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(m2);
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
			if (nBtnID == mBtn_02.getId()) {
				Intent m1 = new Intent(pContext, ChatUsersActivity.class);
				m1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(m1);
			} else if (nBtnID == mBtn_03.getId()) {
				Intent m1 = new Intent(pContext, ChatInviteActivity.class);
				m1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(m1);
			} else if (nBtnID == mBtn_new.getId()) {
				// 새 대화방 만들기
				Intent m1 = new Intent(pContext, ChatAddUserActivity.class);
				// RUNMODE 2 creates a new room. ChatMessageActivity opens the same screen with
				// RUNMODE 1 and a ROOMID to invite users into an existing room.
				m1.putExtra("RUNMODE", 2);
				startActivity(m1);
			}
		}
	};

	@Override
	public void onBackPressed() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
		dlg.setTitle(pContext.getResources().getString(R.string.app_name))
			.setMessage("종료하시겠습니까?")
			.setPositiveButton("종료", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Sends the quit action that each screen registers for, closing them all; this
					// activity also finishes directly.
					Intent mInt = new Intent("telnedex.benevita.quit");
					sendBroadcast(mInt);
					finish();
				}
			})
			.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				// Leaves the app running; the dialog just closes.
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myRcv);
	}

	/**
	 * Backed by arrRoomID for its count; getView reads the other three lists at the same position.
	 */
	class IconicAdapter extends ArrayAdapter {
		Activity context;

		IconicAdapter(Activity context) {
			super(context, R.layout.row_chat, arrRoomID);
			this.context = context;
		}

		public View getView(int position, View ConvertView, ViewGroup parent) {
			// A new row is inflated on every call and ConvertView is not reused, so each visible
			// row costs one inflation.
			View row = context.getLayoutInflater().inflate(R.layout.row_chat, null);
			TextView dspName = (TextView) row.findViewById(R.id.dsp_name);
			TextView dspCount = (TextView) row.findViewById(R.id.dsp_count);
			ImageView dspFace = (ImageView) row.findViewById(R.id.dsp_face);

			dspName.setText(arrRoomMem.get(position));
			// UserCount is shown as given; a value of 3 becomes (3명).
			dspCount.setText(String.format("(%s명)", arrUserCount.get(position)));
			String strProfile = arrProfileImg.get(position);
			// An empty ProfileImg gets the default face. Otherwise host_url, a slash and the
			// stored path form the download URL, and the image is set later on the UI thread.
			if (strProfile.isEmpty() == false) {
				String hostName = pContext.getResources().getString(R.string.host_url);
				imageDownloader.download(String.format("%s/%s", hostName, strProfile), dspFace);
			} else {
				dspFace.setBackgroundResource(R.drawable.pr_bt_01);
			}
			return (row);
		}
	}

	public class ServerTran implements Runnable {
		public void run() {
			// Obtained up front so the same message is sent on both the success path and the
			// failure path.
			Message msg = handler.obtainMessage();
			// Cleared first so handler can tell a failed fetch from an earlier reply.
			TranOut = "";
			try {
				String hostName = pContext.getResources().getString(R.string.host_url);
				// The user ID is URL-encoded as UTF-8, so characters such as spaces or & are
				// escaped in the query string.
				URL url = new URL(String.format("%s/interface/joinedChatRoom.php?UserID=%s", hostName, URLEncoder.encode(myUserID, "UTF-8")));
				HttpURLConnection http = (HttpURLConnection) url.openConnection();
				// InputStreamReader uses the platform default charset, and the reply is read one
				// char at a time into the buffer.
				BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream()));
				StringBuffer buffer = new StringBuffer();
				int c;
				while ((c = in.read()) != -1) buffer.append((char) c);
				in.close();
				TranOut = buffer.toString();
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				// A failure still messages handler so the spinner is dismissed, while TranOut
				// stays empty.
				handler.sendMessage(msg);
			}
		}
	}
}
