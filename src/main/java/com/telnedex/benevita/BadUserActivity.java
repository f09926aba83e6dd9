/*
 * Lets the user report another user, named by the "BADID" and "BADNM" extras, with a reason picked
 * from a list and free text. Pressing send checks the text, shows a spinner and runs ServerTran2
 * on a worker thread, which sends the report to the server's reportBad.php and posts to handler2.
 * handler2, running on the UI thread, removes the spinner and closes the screen on success or
 * leaves it open on failure.
 */
package com.telnedex.benevita;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class BadUserActivity extends Activity {
	private static final boolean D = false;
	public static final String TAG = "benevita";
	private TextView mBtnReg, mBtnSel;
	private TextView mDisp_name;
	private EditText mEdit_2;

	Context pContext;
	SharedPreferences pref;
	String infUserName = "";
	String infUserID = "";

	String badUserName = "";
	String badUserID = "";

	/**
	 * Created on each send press before the worker starts, so it is set by the time handler2
	 * dismisses it.
	 */
	ProgressDialog myProgressDialog = null;

	/**
	 * strReason keeps this label until a list choice replaces it; strCont is copied from the text
	 * box on send, just before the worker reads it.
	 */
	String strReason = "부적절한 홍보", strCont = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bad_user);

		badUserID = getIntent().getStringExtra("BADID");
		badUserName = getIntent().getStringExtra("BADNM");

		mBtnReg = (TextView) findViewById(R.id.btn_reg);
		mBtnReg.setOnClickListener(mBtnClickListener);
		mBtnSel = (TextView) findViewById(R.id.btn_sel);
		mBtnSel.setOnClickListener(mBtnClickListener);
		mBtnSel.setText(strReason);

		mDisp_name = (TextView) findViewById(R.id.disp_name);
		mDisp_name.setText(badUserName);
		mEdit_2 = (EditText) findViewById(R.id.edit_2);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		infUserName = pref.getString("infUserName", "");
		infUserID = pref.getString("infUserID", "");
	}

	View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int nBtnID = v.getId();
			if (nBtnID == mBtnReg.getId()) {
				// 부적절한 정보 신고 - 서버 저장 후 창 닫기
				strCont = mEdit_2.getText().toString();
				// Empty text only brings up a notice whose button does nothing, so nothing is sent
				// and the screen stays.
				if (strCont.isEmpty()) {
					AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
					dlg.setTitle(pContext.getResources().getString(R.string.app_name))
							.setMessage("신고내용을 입력해 주세요.")
							.setPositiveButton("확인", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				} else {
					myProgressDialog = new ProgressDialog(pContext);
					myProgressDialog.setIndeterminate(true);
					myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					myProgressDialog.setMessage("잠시만 기다려 주세요...");
					myProgressDialog.show();

					Thread cThread = new Thread(new ServerTran2());
					cThread.start();
				}
			} else if (nBtnID == mBtnSel.getId()) {
				// 신고사유 선택
				new AlertDialog.Builder(BadUserActivity.this).setTitle("신고사유 선택")
						.setItems(R.array.select_reason, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// which indexes the same array the list was built from, so the
								// stored text is the item the user tapped.
								final String[] values = getResources().getStringArray(R.array.select_reason);
								strReason = values[which];
								mBtnSel.setText(strReason);
							}
						}).show();
			}
		}
	};

	public class ServerTran2 implements Runnable {
		public void run() {

			// Taken up front so the success and failure paths send the same message, with the
			// default what of 0 meaning success.
			Message msg = handler2.obtainMessage();
			String strOut;
			String strReasonEnc = String.format("");
			String strContEnc = String.format("");

			// 한글 URL Encoding 하여 서버에 넘겨줌
			try {
				// Reason and text may hold Korean, so both are UTF-8 URL-encoded before going into
				// the query; if encoding fails the empty string set above is sent.
				strReasonEnc = URLEncoder.encode(strReason, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			try {
				strContEnc = URLEncoder.encode(strCont, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				String hostName = pContext.getResources().getString(R.string.host_url);
				String strPara;
				// Example: reason "a b" and content "x&y" go out as reportType=a+b and
				// reportCont=x%26y, so they cannot split the query.
				strPara = String.format("UserID=%s&reportID=%s&reportType=%s&reportCont=%s", infUserID, badUserID, strReasonEnc, strContEnc);
				URL url = new URL(String.format("%s/interface/reportBad.php?%s", hostName, strPara));
				HttpURLConnection http = (HttpURLConnection) url.openConnection();
				BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream()));
				StringBuffer buffer = new StringBuffer();
				int c = 0;
				// Reads one char at a time until end of stream; a network, HTTP or JSON failure
				// jumps to the catch.
				while ((c = in.read()) != -1) {
					buffer.append((char) c);
				}
				in.close();
				strOut = buffer.toString();
				// parse only to make sure the server answered with JSON
				new JSONObject(strOut);

				// handler2 closes the screen once the whole response has been read and parsed as
				// JSON; a failure reaches it with what 1 and leaves the report on the screen.
				handler2.sendMessage(msg);

			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 1;
				handler2.sendMessage(msg);
			}
		}
	}

	/**
	 * Built with the no-argument constructor while the activity is created on the main thread, so
	 * handleMessage runs there and may touch the dialog and call finish().
	 */
	final Handler handler2 = new Handler() {
		public void handleMessage(Message msg) {
			myProgressDialog.dismiss();
			// On failure only the spinner goes away; the typed report stays so the user can press
			// send again.
			if (msg.what == 1) return;
			finish();
		}
	};

}
