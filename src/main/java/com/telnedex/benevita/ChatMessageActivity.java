/*
 * Shows one room's messages and sends new ones, both through a single worker Runnable whose
 * request is chosen by TranType. startTran shows a spinner, records the type and starts
 * ServerTran. ServerTran builds the listMessage or sendMessage URL, stores the reply in TranOut
 * and messages handler. On the UI thread, handler dismisses the spinner and rebuilds the list for
 * a type 1 reply. After a type 2 reply it clears the input and starts a type 1 fetch, so a sent
 * message appears only once the list is reloaded.
 */
package com.telnedex.benevita;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
 * One chat room (ROOMID, ROOMNM): its messages, sending a message, inviting users, and a
 * sender's user card.
 */
public class ChatMessageActivity extends ListActivity {
	public static final String TAG = "benevita";
	private static final boolean D = false;

	Context pContext;
	SharedPreferences pref;
	BroadcastReceiver myRcv;

	private TextView mDisp_title;
	private EditText mEdit_txt;
	private TextView mBtn_send, mBtn_invite;

	/**
	 * RoomID and RoomNM come from the ChatActivity intent; RoomID keys both kinds of request.
	 */
	String RoomID, RoomNM, myUserID;
	/**
	 * Captured at click time and read by ServerTran for a type 2 request.
	 */
	String strMessage = "";
	/**
	 * Parallel lists, one entry per message; arrMessage backs the adapter and arrUserID serves row
	 * taps.
	 */
	ArrayList<String> arrUserID = new ArrayList<String>();
	ArrayList<String> arrUserName = new ArrayList<String>();
	ArrayList<String> arrMessage = new ArrayList<String>();
	ArrayList<String> arrSendTime = new ArrayList<String>();

	ProgressDialog myProgressDialog = null;
	String rsltSuccess = "";
	String TranOut = "";
	int TranType = 0;  // 1:메시지 목록, 2:메시지 전송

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
		registerReceiver(myRcv, filter);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chat_message);

		mDisp_title = (TextView) findViewById(R.id.dsp_title);
		mEdit_txt = (EditText) findViewById(R.id.edit_txt);
		mBtn_send = (TextView) findViewById(R.id.btn_send);
		mBtn_send.setOnClickListener(mBtnClickListener);
		mBtn_invite = (TextView) findViewById(R.id.btn_invite);
		mBtn_invite.setOnClickListener(mBtnClickListener);

		RoomID = getIntent().getStringExtra("ROOMID");
		RoomNM = getIntent().getStringExtra("ROOMNM");
		mDisp_title.setText(RoomNM);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		myUserID = pref.getString("infUserID", "");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, so members invited meanwhile and new messages show up.
		startTran(1);
	}

	private void startTran(int type) {
		myProgressDialog = new ProgressDialog(pContext);
		myProgressDialog.setIndeterminate(true);
		myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		myProgressDialog.setMessage("잠시만 기다려 주세요...");
		myProgressDialog.show();
		// Set before the thread starts so ServerTran builds the matching URL; handler reads it
		// again when the reply arrives.
		TranType = type;
		Thread cThread = new Thread(new ServerTran());
		cThread.start();
	}

	View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int nBtnID = v.getId();
			if (nBtnID == mBtn_send.getId()) {
				strMessage = mEdit_txt.getText().toString();
				// An empty box sends nothing; text made only of spaces is still sent.
				if (!strMessage.isEmpty()) startTran(2);
			} else if (nBtnID == mBtn_invite.getId()) {
				// 대화상대 초대
				Intent mIntent = new Intent(pContext, ChatAddUserActivity.class);
				// RUNMODE 1 together with ROOMID makes ChatAddUserActivity invite users into this
				// room rather than create a new one.
				mIntent.putExtra("RUNMODE", 1);
				mIntent.putExtra("ROOMID", RoomID);
				startActivity(mIntent);
			}
		}
	};

	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (myProgressDialog != null) myProgressDialog.dismiss();
			// After a failed request TranOut is empty, so nothing changes: the list stays as it
			// was and, for a send, the typed text remains in the box.
			if (!TranOut.isEmpty()) {
				if (TranType == 1) {
					getMessageData();
				} else if (TranType == 2) {
					// The input is cleared only after the server answers, and the list is then
					// refetched to show the new message.
					mEdit_txt.setText("");
					startTran(1);
				}
			}
		}
	};

	public void getMessageData() {
		// Cleared first so each reload replaces the list; the four lists are then filled together,
		// one entry per message.
		arrUserID.clear();
		arrUserName.clear();
		arrMessage.clear();
		arrSendTime.clear();
		try {
			JSONObject json = new JSONObject(TranOut);
			rsltSuccess = json.getString("isSuccess");
			JSONArray arrList = json.getJSONArray("MessageList");
			for (int i = 0; i < arrList.length(); i++) {
				JSONObject objTmp = arrList.getJSONObject(i);
				arrUserID.add(objTmp.getString("UserID"));
				arrUserName.add(objTmp.getString("UserName"));
				arrMessage.add(objTmp.getString("Message"));
				arrSendTime.add(objTmp.getString("SendTime"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setListAdapter(new IconicAdapter(this));
	}

	//메시지 보낸 사람의 정보
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent mIntent = new Intent(pContext, ChatUserOneActivity.class);
		// arrUserID shares the row's position because both come from the same MessageList entry.
		mIntent.putExtra("USERID", arrUserID.get(position));
		startActivity(mIntent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myRcv);
	}

	class IconicAdapter extends ArrayAdapter {
		Activity context;

		IconicAdapter(Activity context) {
			// Backed by arrMessage, so the row count equals the message count.
			super(context, R.layout.row_chat_message, arrMessage);
			this.context = context;
		}

		public View getView(int position, View ConvertView, ViewGroup parent) {
			// ConvertView is ignored; each call inflates a fresh row.
			View row = context.getLayoutInflater().inflate(R.layout.row_chat_message, null);
			TextView dspSendNM = (TextView) row.findViewById(R.id.dsp_sendnm);
			TextView dspMessage = (TextView) row.findViewById(R.id.dsp_message);
			TextView dspDate = (TextView) row.findViewById(R.id.dsp_date);
			dspSendNM.setText(arrUserName.get(position));
			dspMessage.setText(arrMessage.get(position));
			dspDate.setText(arrSendTime.get(position));
			return (row);
		}
	}

	public class ServerTran implements Runnable {
		public void run() {
			Message msg = handler.obtainMessage();
			TranOut = "";
			try {
				String hostName = pContext.getResources().getString(R.string.host_url);
				URL url = null;
				// A TranType other than 1 or 2 leaves url null, so openConnection throws and the
				// catch reports an empty reply.
				if (TranType == 1) {
					url = new URL(String.format("%s/interface/listMessage.php?RoomNum=%s", hostName, URLEncoder.encode(RoomID, "UTF-8")));
				} else if (TranType == 2) {
					// Each parameter is URL-encoded as UTF-8, so the message text may contain
					// spaces, & or non-ASCII characters.
					url = new URL(String.format("%s/interface/sendMessage.php?UserID=%s&RoomNum=%s&Message=%s", hostName,
							URLEncoder.encode(myUserID, "UTF-8"), URLEncoder.encode(RoomID, "UTF-8"), URLEncoder.encode(strMessage, "UTF-8")));
				}
				HttpURLConnection http = (HttpURLConnection) url.openConnection();
				BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream()));
				StringBuffer buffer = new StringBuffer();
				int c;
				while ((c = in.read()) != -1) buffer.append((char) c);
				in.close();
				TranOut = buffer.toString();
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				// A failure still reaches handler so the spinner is dismissed.
				handler.sendMessage(msg);
			}
		}
	}
}
