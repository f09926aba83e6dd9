/*
 * Shows each scheduled intake for the day held in tmDay: its time, its product and whether it was
 * taken, as returned by the server's listResult interface. dispDay writes the day into the header,
 * shows a spinner and starts ServerTran. ServerTran queries by user ID and the day formatted as
 * yyyyMMdd, and leaves the reply in TranOut. handler then dismisses the spinner and, for a
 * non-empty reply, calls getResultData to refill three parallel lists and rebind the adapter.
 * tmDay is set to the current day in onCreate and keeps its value across resumes, so returning to
 * the screen reloads the day last viewed.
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
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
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
 * The intake results of one day (섭취 or 미섭취 per alarm), today first; the arrows step a day.
 */
public class IngestActivity extends ListActivity {
	public static final String TAG = "benevita";
	private static final boolean D = false;

	Context pContext;
	SharedPreferences pref;
	BroadcastReceiver myRcv;

	private ImageButton mBtn_pre, mBtn_next;
	private TextView mDisp_month;

	String myUserID;
	/**
	 * The day on screen; only its date part is used, since both the header and the request format
	 * just year, month and day.
	 */
	Time tmDay = new Time();
	ArrayList<String> arrTakeTime = new ArrayList<String>();
	ArrayList<String> arrTakeProduct = new ArrayList<String>();
	ArrayList<String> arrTakeYN = new ArrayList<String>();

	ProgressDialog myProgressDialog = null;
	String rsltSuccess = "";
	String TranOut = "";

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
		setContentView(R.layout.activity_ingest);

		mBtn_pre = (ImageButton) findViewById(R.id.btn_pre);
		mBtn_pre.setOnClickListener(mBtnClickListener);
		mBtn_next = (ImageButton) findViewById(R.id.btn_next);
		mBtn_next.setOnClickListener(mBtnClickListener);
		mDisp_month = (TextView) findViewById(R.id.disp_month);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		myUserID = pref.getString("infUserID", "");
		tmDay.setToNow();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetches on every resume so that results recorded in the meantime show up.
		dispDay();
	}

	//선택한 날짜 표시 후 그날의 섭취 기록 가져오기
	private void dispDay() {
		mDisp_month.setText(tmDay.format("%Y년 %m월 %d일"));

		myProgressDialog = new ProgressDialog(pContext);
		myProgressDialog.setIndeterminate(true);
		myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		myProgressDialog.setMessage("잠시만 기다려 주세요...");
		myProgressDialog.show();
		Thread cThread = new Thread(new ServerTran());
		cThread.start();
	}

	View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int nBtnID = v.getId();
			if (nBtnID == mBtn_pre.getId()) {
				// monthDay can leave its range here, for example 0 on the first of a month or 32
				// after the 31st; normalize below rolls that into the neighbouring month or year.
				tmDay.monthDay--;
			} else if (nBtnID == mBtn_next.getId()) {
				tmDay.monthDay++;
			}
			// normalize(true) ignores the daylight-saving flag while it recomputes the fields.
			tmDay.normalize(true);
			dispDay();
		}
	};

	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (myProgressDialog != null) myProgressDialog.dismiss();
			// An empty reply means the fetch failed, so the previous day's rows stay on screen
			// while the header already shows the new day.
			if (!TranOut.isEmpty()) {
				getResultData();
			}
		}
	};

	public void getResultData() {
		// Cleared first so each day's results replace the previous list.
		arrTakeTime.clear();
		arrTakeProduct.clear();
		arrTakeYN.clear();
		try {
			JSONObject json = new JSONObject(TranOut);
			rsltSuccess = json.getString("isSuccess");
			JSONArray arrList = json.getJSONArray("ResultList");
			for (int i = 0; i < arrList.length(); i++) {
				JSONObject objTmp = arrList.getJSONObject(i);
				// TakeTime is yyyyMMddHHmm; the list shows HH:mm.
				String strTime = objTmp.getString("TakeTime");
				// TakeTime needs at least 12 characters; a value ending in 0830 becomes 08:30.
				arrTakeTime.add(String.format("%s:%s", strTime.substring(8, 10), strTime.substring(10, 12)));
				arrTakeProduct.add(objTmp.getString("TakeProduct"));
				arrTakeYN.add(objTmp.getString("TakeYN"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setListAdapter(new IconicAdapter(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myRcv);
	}

	class IconicAdapter extends ArrayAdapter {
		Activity context;

		IconicAdapter(Activity context) {
			// arrTakeTime backs the adapter, so the row count equals the number of results.
			super(context, R.layout.row_ingest, arrTakeTime);
			this.context = context;
		}

		public View getView(int position, View ConvertView, ViewGroup parent) {
			View row = context.getLayoutInflater().inflate(R.layout.row_ingest, null);
			TextView dspTime = (TextView) row.findViewById(R.id.dsp_time);
			TextView dspProduct = (TextView) row.findViewById(R.id.dsp_product);
			TextView dspResult = (TextView) row.findViewById(R.id.dsp_result);
			dspTime.setText(arrTakeTime.get(position));
			dspProduct.setText(arrTakeProduct.get(position));
			// Any TakeYN beginning with Y counts as taken; everything else, including an empty
			// string, counts as not taken.
			dspResult.setText(arrTakeYN.get(position).startsWith("Y") ? "섭취" : "미섭취");
			return (row);
		}
	}

	public class ServerTran implements Runnable {
		public void run() {
			Message msg = handler.obtainMessage();
			TranOut = "";
			try {
				String hostName = pContext.getResources().getString(R.string.host_url);
				// The day is formatted as yyyyMMdd and sent unencoded because it holds only
				// digits; the user ID is URL-encoded as UTF-8.
				URL url = new URL(String.format("%s/interface/listResult.php?UserID=%s&TakeDate=%s", hostName,
						URLEncoder.encode(myUserID, "UTF-8"), tmDay.format("%Y%m%d")));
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
				// A failure still reaches handler so the spinner is dismissed, while TranOut stays
				// empty.
				handler.sendMessage(msg);
			}
		}
	}
}
