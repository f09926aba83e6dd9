/*
 * Lets the user pick an ID, ask the server whether it is taken, and register it together with the
 * saved user name and the GCM push registration ID. Check runs ServerTran with runMode 0, and
 * handler reports whether the ID is free or taken. Register runs the same check with runMode 1; if
 * the ID is free, handler starts ServerTran2 to update the profile, and handler2 saves the ID and
 * closes the screen when the server reports success. The worker threads and handlers share
 * newUserID and the result strings through fields. Once an ID is saved, onResume locks the input
 * and both buttons.
 */
package com.telnedex.benevita;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class EditIDActivity extends Activity {

	public static final String TAG = "benevita";
	private static final boolean D = false;

  SharedPreferences pref;

  private TextView mBtn_back;
  private ImageButton mBtnReg;
  private ImageButton mBtnCheck;
  private LinearLayout mInfo_1;
  private LinearLayout mInfo_2;
  private EditText mEdit_1;

  Context pContext;

  String infUserID = "";
  String infUserName = "";
  /**
   * Taken from the field on each click and read later by both worker threads, so it holds the ID
   * the request was made for.
   */
  String newUserID = "";
  ProgressDialog myProgressDialog = null;
  /**
   * Written by the worker threads before they post their message, and read by the handlers on the
   * main thread.
   */
  String rsltSuccess = "";
  String rsltDuplicated = "";
  boolean flagCheck = false;
  boolean flagDupl = false;
  String regIdGCM = "";
  /**
   * Tells handler what to do after a successful check: 0 only reports the result, 1 continues to
   * registration.
   */
  int runMode = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pContext = this;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 타이틀바 없애기
		setContentView(R.layout.activity_edit_id);

    mBtn_back = (TextView)findViewById(R.id.btn_back);
    mBtn_back.setOnClickListener(mBtnClickListener);
    mBtnReg = (ImageButton)findViewById(R.id.btn_reg);
    mBtnReg.setOnClickListener(mBtnClickListener);
    mBtnCheck = (ImageButton)findViewById(R.id.btn_check);
    mBtnCheck.setOnClickListener(mBtnClickListener);
    mEdit_1 = (EditText)findViewById(R.id.edit_1);
    mInfo_1 = (LinearLayout)findViewById(R.id.info_1);
    mInfo_2 = (LinearLayout)findViewById(R.id.info_2);
    
    // Read once here and sent later as PushID by ServerTran2.
    regIdGCM = GCMRegistrar.getRegistrationId(this);
    if(regIdGCM.equals("") || regIdGCM==null) {
    }

  }

  @Override
  protected void onResume() {
    super.onResume();

    // Reloading on each resume means a saved ID locks the screen whenever it is shown again.
    pref = PreferenceManager.getDefaultSharedPreferences(this);
    infUserID = pref.getString("infUserID", "");
    infUserName = pref.getString("infUserName", "");
    mEdit_1.setText(infUserID);
    if(!infUserID.isEmpty()) {  // 아이디 설정 완료 안내
      mEdit_1.setEnabled(false);
      mBtnReg.setEnabled(false);
      mBtnCheck.setEnabled(false);
      mInfo_1.setVisibility(View.GONE);
      mInfo_2.setVisibility(View.GONE);
    }
  }

  View.OnClickListener mBtnClickListener = new View.OnClickListener() {

    public void onClick(View v) {
      int nBtnID = v.getId();

      if(nBtnID == mBtn_back.getId()) {  // 뒤로가기
        finish();  //액티비티 종료

      } else if(nBtnID == mBtnReg.getId()) {
        newUserID = mEdit_1.getText().toString();

        // An empty field starts no request.
        if(!newUserID.isEmpty()) {
          myProgressDialog = new ProgressDialog(pContext);
          myProgressDialog.setIndeterminate(true);
          myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          myProgressDialog.setMessage("잠시만 기다려 주세요...");
          myProgressDialog.show();
          runMode = 1;
          Thread cThread = new Thread(new ServerTran());  // 아이디 중복 검색
          cThread.start();
        }
      } else if(nBtnID == mBtnCheck.getId()) {
        newUserID = mEdit_1.getText().toString();
        if(newUserID.isEmpty()) return;
        myProgressDialog = new ProgressDialog(pContext);
        myProgressDialog.setIndeterminate(true);
        myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        myProgressDialog.setMessage("잠시만 기다려 주세요...");
        myProgressDialog.show();
        runMode = 0;
        Thread cThread = new Thread(new ServerTran());  // 아이디 중복 검색
        cThread.start();
      }
    }
  };

  /**
   * what is 1 only when ServerTran failed to connect or parse, and then only the dialog is closed.
   * Otherwise a duplicated value starting with "Y" means the ID is taken; any other value counts
   * as free.
   */
  final Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      myProgressDialog.dismiss();
      if(msg.what == 1) return;  // 서버 연결 실패
      flagCheck = true;
      if(rsltDuplicated.startsWith("Y")!=true) {
        if(runMode==0) {
          flagDupl = false;
          AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
          dlg.setTitle(pContext.getResources().getString(R.string.app_name))
          .setMessage("ID 등록 가능합니다.")
          .setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
          }).show();
        } else if(runMode==1) {
          // The first dialog was dismissed above, so a new one covers the second request.
          myProgressDialog = new ProgressDialog(pContext);
          myProgressDialog.setIndeterminate(true);
          myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          myProgressDialog.setMessage("잠시만 기다려 주세요...");
          myProgressDialog.show();

          Thread cThread = new Thread(new ServerTran2()); // 서버 연동 쓰레드 구동
          cThread.start();
        }
      } else {
        flagDupl = true;
        AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
        dlg.setTitle(pContext.getResources().getString(R.string.app_name))
        .setMessage("이미 존재하는  ID입니다.")
        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
          }
        }).show();
      }
    }
  };

  public class ServerTran implements Runnable
  {
    public void run() {
      URL url;
      // A fresh message has what 0, which handler treats as a completed check.
      Message msg = handler.obtainMessage();

      if(newUserID.isEmpty()==true) {
        handler.sendMessage(msg);
      } else {
        try {
          Resources res = pContext.getResources();
          String hostName = res.getString(R.string.host_url);
          url = new URL(String.format("%s/interface/checkID.php?UserID=%s", hostName, URLEncoder.encode(newUserID, "UTF-8")));

          HttpURLConnection http = (HttpURLConnection)url.openConnection();
          BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream()));
          StringBuffer buffer = new StringBuffer();

          while(true) {
            int c = in.read();
            if(c == -1) break;
            buffer.append((char)c);
          }
          in.close();
          String strOut = buffer.toString();
          JSONObject json = new JSONObject(strOut);
          // A missing key makes getString throw, so the reply is handled as a failure with what
          // set to 1.
          rsltSuccess = json.getString("isSuccess");
          rsltDuplicated = json.getString("duplicated");

          handler.sendMessage(msg);

        } catch(Exception e) {
          e.printStackTrace();
          msg.what = 1;
          handler.sendMessage(msg);
        }

      }
    }
  }

  final Handler handler2 = new Handler() {
    public void handleMessage(Message msg) {
      myProgressDialog.dismiss();
      // Only an isSuccess value starting with "1" saves the ID and closes the screen; otherwise
      // the screen stays open with the field unchanged.
      if(!rsltSuccess.startsWith("1")) return;  // 등록 실패

      // saving User ID
      SharedPreferences.Editor editor = pref.edit();
      editor.putString("infUserID", newUserID);
      editor.commit();

      finish();
    }
  };

  public class ServerTran2 implements Runnable
  {
    public void run() {
      URL url;
      String infUserNameEnc = "";
      Message msg = handler2.obtainMessage();

      if(newUserID.isEmpty()==true) {
        handler2.sendMessage(msg);
      } else {
        try {
          // If encoding fails, the name is sent as an empty string and the request still goes
          // ahead.
          infUserNameEnc = URLEncoder.encode(infUserName, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
          e1.printStackTrace();
        }
        try {
          Resources res = pContext.getResources();
          String hostName = res.getString(R.string.host_url);
          // The phone type is always sent as "A", and the push ID is appended as it was read.
          String strPara = String.format("UserID=%s&UserNM=%s&PhoneType=A&PushID=%s", URLEncoder.encode(newUserID, "UTF-8"), infUserNameEnc, regIdGCM);
          url = new URL(String.format("%s/interface/updProfile.php?%s", hostName, strPara));

          HttpURLConnection http = (HttpURLConnection)url.openConnection();
          BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream()));
          StringBuffer buffer = new StringBuffer();

          while(true) {
            int c = in.read();
            if(c == -1) break;
            buffer.append((char)c);
          }
          in.close();
          String strOut = buffer.toString();
          JSONObject json = new JSONObject(strOut);
          rsltSuccess = json.getString("isSuccess");

          handler2.sendMessage(msg);

        } catch(Exception e) {
          e.printStackTrace();
          // Forcing "0" makes handler2 skip the save after any failure.
          rsltSuccess = "0";
          handler2.sendMessage(msg);
        }

      }
    }
  }

	/**
	 * Closes the screen directly.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
}
