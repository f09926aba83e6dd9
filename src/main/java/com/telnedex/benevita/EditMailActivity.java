/*
 * Lets the user set the stored e-mail address, check it against the server, save it to the
 * profile, or look up an existing account by address. Each button copies the text into
 * newUserMail, sets TranType and starts a ServerTran thread. That thread fetches a URL chosen by
 * TranType into TranOut and posts to handler, which runs on the main thread, dismisses the spinner
 * and acts on TranType. A check sets flagCheck, checkedMail and flagDupl, and registration
 * requires them to match the current text. A confirmed lookup writes the profile to default
 * preferences, then sends the push ID (type 5) and downloads the profile image through DownFile
 * before closing.
 */
package com.telnedex.benevita;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class EditMailActivity extends Activity {
    public static final String TAG = "benevita";
    /**
     * Folder under the external storage root where the photo files are read and written; computed
     * once when the class loads.
     */
    public static final String curDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/benevita";
    private static final boolean D = false;

    Context pContext;
    private ImageButton mBtnReg;
    private ImageButton mBtnCheck;
    private ImageButton mBtnFind;
    private EditText mEdit_1;

    String tmpSelProduct;
    SharedPreferences pref;

    String infUserMail = "";
    String infUserID = "";

    String tmpUserID;
    String tmpUserNM;
    String tmpUserSex;
    String tmpCoursePeriod;
    String tmpCourseStart;
    String tmpOneWord;

    String newUserMail = "";
    ProgressDialog myProgressDialog = null;
    String rsltSuccess = "";
    String rsltDuplicated = "";
    /**
     * flagCheck, checkedMail and flagDupl hold the last successful duplicate check. Registration
     * goes ahead only when flagCheck is true, checkedMail equals the current text and flagDupl is
     * false, so editing the text after a check forces a new check.
     */
    boolean flagCheck = false;
    String checkedMail = "";
    boolean flagDupl = false;
    int intUserSex;
    /**
     * Raw reply body written by the ServerTran thread and read by handler. It is reset to empty at
     * the start of each request, so empty means the request was skipped or failed.
     */
    String TranOut = "";
    int TranType = 0; //1=check, 2=reg, 3=find, 5=push ID update

    /**
     * GCM registration ID, sent to the server as PushID after a confirmed account lookup.
     */
    String regIdGCM = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        pContext = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);	 // 액션바 감추기
		setContentView(R.layout.activity_edit_mail);
		
		mBtnReg = (ImageButton)findViewById(R.id.btn_reg);
		mBtnReg.setOnClickListener(mBtnClickListener);	
		mBtnCheck = (ImageButton)findViewById(R.id.btn_check);
		mBtnCheck.setOnClickListener(mBtnClickListener);
        mBtnFind = (ImageButton)findViewById(R.id.btn_find);
        mBtnFind.setOnClickListener(mBtnClickListener);
		mEdit_1 = (EditText)findViewById(R.id.edit_1);

        // preference
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty infUserID means no account is stored yet, which blocks registering a mail
        // address below.
        infUserMail = pref.getString("infUserMail", "");
        infUserID = pref.getString("infUserID", "");

        mEdit_1.setText(infUserMail);

        // GCM Reg
        regIdGCM = GCMRegistrar.getRegistrationId(this);
        if (regIdGCM.equals("") || regIdGCM == null) {
            Log.e(TAG, "EditMailActivity NO GCM ID");
        }
    }

    /**
     * Every branch first copies the edit text into newUserMail, so the worker thread sends
     * whatever was typed at the moment of the click.
     */
    View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int nBtnID = v.getId();

            if (nBtnID == mBtnReg.getId()) {
                // 등록
                newUserMail = mEdit_1.getText().toString();

                // Empty text returns silently, without an alert.
                if (newUserMail.isEmpty())
                    return;

                // The tests run in order: contains '@', a check was done for this exact text, the
                // check found no duplicate, and a user ID is stored. The first test that fails
                // shows an alert and nothing is sent. For example, after checking a@b, editing the
                // text to a@c fails the second test because checkedMail is still a@b.
                if (!newUserMail.contains("@")) {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
                    dlg.setTitle(pContext.getResources().getString(R.string.app_name))
                            .setMessage("잘못된 메일주소입니다.")
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else if (!flagCheck || !newUserMail.equals(checkedMail)) {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
                    dlg.setTitle(pContext.getResources().getString(R.string.app_name))
                            .setMessage("중복확인을 먼저 하시기 바랍니다.")
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else if (flagDupl) {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
                    dlg.setTitle(pContext.getResources().getString(R.string.app_name))
                            .setMessage("중복된 메일주소는 등록할 수 없습니다.")
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else if (infUserID.isEmpty()) {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
                    dlg.setTitle(pContext.getResources().getString(R.string.app_name))
                            .setMessage("ID를  먼저 등록한 후에 메일주소를 등록하시기 바랍니다.")
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else {
                    // The spinner is shown before the thread starts and is dismissed by handler
                    // when ServerTran posts its message.
                    myProgressDialog = new ProgressDialog(pContext);
                    myProgressDialog.setIndeterminate(true);
                    myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    myProgressDialog.setMessage("잠시만 기다려 주세요...");
                    myProgressDialog.show();

                    Thread cThread = new Thread(new ServerTran());
                    // TranType is set before start(), so run() sees 2 when it builds the URL.
                    // handler reads it again later to decide what to do with the reply.
                    TranType = 2;
                    cThread.start();
                }
            } else if (nBtnID == mBtnCheck.getId()) {
                // 중복확인
                newUserMail = mEdit_1.getText().toString();

                // Only the '@' test applies here; empty text also fails it, since it contains no
                // '@'.
                if (!newUserMail.contains("@")) {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
                    dlg.setTitle(pContext.getResources().getString(R.string.app_name))
                            .setMessage("잘못된 메일주소입니다.")
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else {
                    myProgressDialog = new ProgressDialog(pContext);
                    myProgressDialog.setIndeterminate(true);
                    myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    myProgressDialog.setMessage("잠시만 기다려 주세요...");
                    myProgressDialog.show();

                    Thread cThread = new Thread(new ServerTran());
                    TranType = 1;
                    cThread.start();
                }
            } else if (nBtnID == mBtnFind.getId()) {
                // ID 찾기
                newUserMail = mEdit_1.getText().toString();

                // Find does no validation. With empty text, ServerTran posts at once with TranOut
                // empty, so handler only closes the spinner.
                myProgressDialog = new ProgressDialog(pContext);
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                myProgressDialog.setMessage("잠시만 기다려 주세요...");
                myProgressDialog.show();

                Thread cThread = new Thread(new ServerTran());
                TranType = 3;
                cThread.start();
            }
        }
    };

    /**
     * Created during construction on the main thread, so handleMessage runs on the UI thread and
     * can show dialogs. For type 2, any non-empty reply is taken as success: the new mail is
     * committed and the screen closes without parsing the reply.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (myProgressDialog != null)
                myProgressDialog.dismiss();

            // A skipped request, a network error or an exception all leave TranOut empty, and this
            // line stops after closing the spinner.
            if (TranOut.isEmpty())
                return;

            if (TranType == 1)
                procCheckID();
            else if (TranType == 2) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("infUserMail", newUserMail);
                editor.commit();

                finish();
            } else if (TranType == 3)
                procFindID();
            else if (TranType == 5) {
                // The reply to the push-ID update is not inspected; its arrival only starts the
                // image download, whose own handler closes the activity.
                Thread cThreadDown = new Thread(new DownFile());
                cThreadDown.start();
            }
        }
    };

    /**
     * DownFile posts here after either success or a caught exception, so the screen closes once
     * the image step ends.
     */
    final Handler handlerDown = new Handler() {
        public void handleMessage(Message msg) {
            finish();
        }
    };

    /**
     * Both isSuccess and duplicated must be present; otherwise getString throws and the catch
     * leaves flagCheck, checkedMail and flagDupl unchanged. A duplicated value starting with "Y"
     * marks the address as taken, and any other value marks it free.
     */
    private void procCheckID() {
        try {
            JSONObject json = new JSONObject(TranOut);

            rsltSuccess = json.getString("isSuccess");
            rsltDuplicated = json.getString("duplicated");

            flagCheck = true;
            // Records which text was checked, so the register button can tell whether the field
            // changed since.
            checkedMail = newUserMail;
            if (rsltDuplicated.startsWith("Y")) {
                flagDupl = true;
                AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
                dlg.setTitle(pContext.getResources().getString(R.string.app_name))
                        .setMessage("이미 존재하는 메일주소입니다.")
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            } else {
                flagDupl = false;
                AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
                dlg.setTitle(pContext.getResources().getString(R.string.app_name))
                        .setMessage("이메일 등록가능합니다.")
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An isSuccess value starting with "0" means no account exists for the address. Otherwise all
     * six profile fields are required, and a missing one throws before any dialog is shown.
     */
    public void procFindID() {
        try {
            JSONObject json = new JSONObject(TranOut);

            rsltSuccess = json.getString("isSuccess");

            if (rsltSuccess.startsWith("0"))  {
                // 해당 이메일 없음
                AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
                dlg.setTitle(pContext.getResources().getString(R.string.app_name))
                        .setMessage("메일주소를 찾을 수 없습니다.")
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            } else {
                tmpUserID = json.getString("UserID");
                tmpUserNM = json.getString("UserNM");
                tmpUserSex = json.getString("UserSex");
                tmpOneWord = json.getString("OneWord");
                tmpCoursePeriod = json.getString("CoursePeriod");
                tmpCourseStart = json.getString("CourseStart");

                String strMsg = String.format("ID %s, 이름  %s 맞습니까?", tmpUserID, tmpUserNM);

                // 확인하여 등록, 이미지 다운로드
                AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
                dlg.setTitle(pContext.getResources().getString(R.string.app_name))
                        .setMessage(strMsg)
                        .setPositiveButton("예", new DialogInterface.OnClickListener() {
                            // A "Yes" answer replaces the stored profile with the server's values.
                            // A UserSex value starting with "M" is stored as 2, and anything else
                            // as 1.
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = pref.edit();

                                editor.putString("infUserID", tmpUserID);
                                editor.putString("infUserName", tmpUserNM);
                                editor.putString("infUserMail", newUserMail);
                                editor.putString("infUserWord", tmpOneWord);
                                editor.putString("infUserCrs", tmpCoursePeriod);
                                editor.putString("infUserStt", tmpCourseStart);
                                if (tmpUserSex.startsWith("M"))
                                    editor.putInt("infUserSex", 2);
                                else
                                    editor.putInt("infUserSex", 1);
                                editor.commit();

                                // ServerTran skips the request when newUserMail is empty; here it
                                // still holds the looked-up address, so the push-ID update is sent
                                // using tmpUserID and regIdGCM.
                                Thread cThread = new Thread(new ServerTran());
                                TranType = 5;
                                cThread.start();
                            }
                        })
                        .setNegativeButton("아니요", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // 취소
                            }
                        })
                        .show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void procUserProc() {
        try {
            JSONObject json = new JSONObject(TranOut);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 이미지 다운로드
    public class DownFile implements Runnable {
        URL url = null;
        String[] bufferArray = null;

        /**
         * Downloads img_<tmpUserID>.png from the host's dat folder into curDir/my_photo_p.png,
         * copying one byte at a time. Any exception is printed and swallowed, and handlerDown is
         * still posted afterwards.
         */
        public void run() {
            try {
                String hostName = pContext.getResources().getString(R.string.host_url);
                String DownloadURL = String.format("%s/dat/img_%s.png", hostName, tmpUserID);
                String fileName = String.format("%s/my_photo_p.png", curDir);

                InputStream inputStream = new URL(DownloadURL).openStream();
                File file = new File(fileName);
                // FileOutputStream replaces any existing my_photo_p.png. It throws if curDir does
                // not exist, which sends control to the catch below.
                OutputStream out = new FileOutputStream(file);

                int c;
                while ((c = inputStream.read()) != -1) {
                    out.write(c);
                }
                //InputStream과 OutputStream닫아주기.
                out.flush();
                out.close();
                inputStream.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = handlerDown.obtainMessage();
            handlerDown.sendMessage(msg);
        }
    }

    public class ServerTran implements Runnable {
        /**
         * A single message is obtained up front and sent once on each path (skipped, success,
         * exception), so handler runs exactly once per request.
         */
        public void run() {
            Message msg = handler.obtainMessage();
            // Clearing the field first means handler sees a failed request as empty rather than as
            // the previous reply.
            TranOut = "";
            URL url = null;

            if (newUserMail.isEmpty())
                handler.sendMessage(msg);
            else {
                try {
                    String hostName = pContext.getResources().getString(R.string.host_url);
                    if (TranType == 1)
                        url = new URL(String.format("%s/interface/checkID.php?UserMail=%s", hostName, URLEncoder.encode(newUserMail, "UTF-8")));
                    else if (TranType == 2)
                        url = new URL(String.format("%s/interface/updProfile.php?UserID=%s&UserMail=%s", hostName, infUserID, URLEncoder.encode(newUserMail, "UTF-8")));
                    else if (TranType == 3)
                        url = new URL(String.format("%s/interface/findID.php?UserMail=%s", hostName, URLEncoder.encode(newUserMail, "UTF-8")));
                    else if (TranType == 5)
                        url = new URL(String.format("%s/interface/updProfile.php?UserID=%s&PushID=%s&PhoneType=A", hostName, tmpUserID, regIdGCM));

                    HttpURLConnection http = (HttpURLConnection) url.openConnection();

                    // Reads the whole body one character at a time using the platform default
                    // charset. TranOut is assigned before sendMessage, so handler sees the full
                    // reply.
                    BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream()));
                    StringBuffer buffer = new StringBuffer();

                    int c;
                    while ((c = in.read()) != -1)
                        buffer.append((char) c);
                    in.close();

                    TranOut = buffer.toString();

                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendMessage(msg);
                }
            }
        }
    }

    // 이미지 복사
    private void filecopy() {
        // Copies curDir/my_photo.png to my_photo_c.png with one read into a buffer sized by
        // available(); an IOException is only logged.
        String fileIN = String.format("%s/my_photo.png", curDir);
        String fileOUT = String.format("%s/my_photo_c.png", curDir);

        File file_i = new File(fileIN);
        File file_o = new File(fileOUT);

        try{
            if(!file_o.exists()){
                Log.i(TAG, "file create=" + file_o);
                file_o.createNewFile();
            }

            InputStream is = new FileInputStream(file_i);
            OutputStream os = new FileOutputStream(file_o);

            byte[] data = new byte[is.available()];
            is.read(data);
            os.write(data);
            is.close();
            os.close();
        }catch(IOException e){
            Log.i(TAG, "Error writing ==" + e);
        }
    }
}
