/*
 * Edits the stored user name. The text is committed to default preferences first; if a user ID is
 * stored, ServerTran2 then sends the name with that ID to the profile-update endpoint on a worker
 * thread, and handler2 closes the screen when it finishes. Without a stored ID, the name is saved
 * only locally and the screen closes at once.
 */
package com.telnedex.benevita;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class EditNameActivity extends Activity {
    public static final String TAG = "benevita";

	private static final boolean D = false;
	
	Context pContext;
	
	private ImageButton mBtnReg;
	private EditText mEdit_1;
	
	SharedPreferences pref;

    String infUserName = "";
    String infUserID = "";

    ProgressDialog myProgressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        pContext = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);	 // 액션바 감추기
		setContentView(R.layout.activity_edit_name);
		
		mBtnReg = (ImageButton)findViewById(R.id.btn_reg);
		mBtnReg.setOnClickListener(mBtnClickListener);	
		mEdit_1 = (EditText)findViewById(R.id.edit_1);

        // preference
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        infUserName = pref.getString("infUserName", "");
        // infUserID is read only here, so the register button's choice between a server update and
        // closing at once depends on the value present when the screen opened.
        infUserID = pref.getString("infUserID", "");

        mEdit_1.setText(infUserName);
	}

    View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int nBtnID = v.getId();

            if (nBtnID == mBtnReg.getId()) {
                infUserName = mEdit_1.getText().toString();

                // The name is committed before any network call, so it stays saved locally even if
                // the server update fails.
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("infUserName", infUserName);
                editor.commit();

                if (!infUserID.isEmpty()) {
                    myProgressDialog = new ProgressDialog(pContext);
                    myProgressDialog.setIndeterminate(true);
                    myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    myProgressDialog.setMessage("잠시만 기다려 주세요...");
                    myProgressDialog.show();

                    Thread cThread = new Thread(new ServerTran2());
                    cThread.start();
                } else
                    finish();
            }
        }
    };

    /**
     * Created on the main thread, so it can dismiss the dialog. ServerTran2 posts on every path,
     * so the activity finishes whether or not the update worked. myProgressDialog is assigned
     * before the thread starts, so it is set by the time this runs.
     */
    final Handler handler2 = new Handler() {
        public void handleMessage(Message msg) {
            myProgressDialog.dismiss();
            finish();
        }
    };

    public class ServerTran2 implements Runnable {
        public void run() {
            String strOut;
            String infUserNameEnc = "";
            Message msg = handler2.obtainMessage();

            // An empty name sends no request, but the empty name has already been saved locally.
            if (infUserName.isEmpty())
                handler2.sendMessage(msg);
            else {
                try {
                    // URLEncoder turns spaces into '+', so "A B" is sent as "A+B". If encoding
                    // throws, infUserNameEnc stays empty and the request is still sent.
                    infUserNameEnc = URLEncoder.encode(infUserName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    String hostName = pContext.getResources().getString(R.string.host_url);
                    String strPara = String.format("UserID=%s&UserNM=%s", infUserID, infUserNameEnc);
                    URL url = new URL(String.format("%s/interface/updProfile.php?%s",hostName, strPara));

                    HttpURLConnection http = (HttpURLConnection) url.openConnection();

                    BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream()));
                    StringBuffer buffer = new StringBuffer();

                    int c;
                    while ((c = in.read()) != -1)
                        buffer.append((char) c);
                    in.close();

                    strOut = buffer.toString();
                    // The reply is parsed but its fields are never read; a reply that is not valid
                    // JSON throws, and the catch still posts to handler2.
                    JSONObject json = new JSONObject(strOut);

                    handler2.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler2.sendMessage(msg);
                }
            }
        }
    }
}
