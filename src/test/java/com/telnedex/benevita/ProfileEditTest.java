package com.telnedex.benevita;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/** Name, ID, mail and course, from the profile's buttons, against the server. */
public class ProfileEditTest extends AppTest {

	static ProfileActivity profile() {
		return launch(ProfileActivity.class, new Intent());
	}

	static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void nameIsSavedAndSentOnceAnIdExists() {
		ProfileActivity profile = profile();
		click(profile, R.id.btn_11);
		EditNameActivity name = next(profile, EditNameActivity.class);
		type(name, R.id.edit_1, "홍길동");
		click(name, R.id.btn_reg);
		assertTrue(name.isFinishing());
		assertEquals("홍길동", prefs().getString("infUserName", ""));
		assertTrue(server.users.isEmpty());
		resume(profile);
		assertEquals("이름  홍길동", text(profile, R.id.btn_11));

		prefs().edit().putString("infUserID", "kim").commit();
		click(profile, R.id.btn_11);
		EditNameActivity again = next(profile, EditNameActivity.class);
		type(again, R.id.edit_1, "김철수");
		click(again, R.id.btn_reg);
		waitFor(again::isFinishing);
		assertEquals("김철수", server.users.get("kim").get("UserNM"));
	}

	@Test
	public void freeIdIsRegisteredAndLockedTakenIdIsRefused() throws Exception {
		call("updProfile.php?UserID=lee&UserNM=lee");
		prefs().edit().putString("infUserName", "홍길동").commit();
		ProfileActivity profile = profile();
		click(profile, R.id.btn_12);
		EditIDActivity id = next(profile, EditIDActivity.class);
		type(id, R.id.edit_1, "lee");
		click(id, R.id.btn_reg);
		waitFor(() -> dialogMessage().equals("이미 존재하는  ID입니다."));
		assertEquals("", prefs().getString("infUserID", ""));

		type(id, R.id.edit_1, "hong");
		click(id, R.id.btn_check);
		waitFor(() -> dialogMessage().equals("ID 등록 가능합니다."));
		click(id, R.id.btn_reg);
		waitFor(id::isFinishing);
		assertEquals("hong", prefs().getString("infUserID", ""));
		assertEquals("홍길동", server.users.get("hong").get("UserNM"));

		click(profile, R.id.btn_12);
		EditIDActivity locked = next(profile, EditIDActivity.class);
		assertEquals("hong", text(locked, R.id.edit_1));
		assertFalse(locked.findViewById(R.id.edit_1).isEnabled());
		assertFalse(locked.findViewById(R.id.btn_reg).isEnabled());
	}

	@Test
	public void mailIsCheckedBeforeItIsRegistered() throws Exception {
		call("updProfile.php?UserID=lee&UserMail=lee%40mail.kr");
		ProfileActivity profile = profile();
		click(profile, R.id.btn_13);
		EditMailActivity mail = next(profile, EditMailActivity.class);
		type(mail, R.id.edit_1, "nomail");
		click(mail, R.id.btn_check);
		assertEquals("잘못된 메일주소입니다.", dialogMessage());

		type(mail, R.id.edit_1, "hong@mail.kr");
		click(mail, R.id.btn_reg);
		assertEquals("중복확인을 먼저 하시기 바랍니다.", dialogMessage());
		type(mail, R.id.edit_1, "lee@mail.kr");
		click(mail, R.id.btn_check);
		waitFor(() -> dialogMessage().equals("이미 존재하는 메일주소입니다."));
		click(mail, R.id.btn_reg);
		assertEquals("중복된 메일주소는 등록할 수 없습니다.", dialogMessage());

		type(mail, R.id.edit_1, "hong@mail.kr");
		click(mail, R.id.btn_check);
		waitFor(() -> dialogMessage().equals("이메일 등록가능합니다."));
		click(mail, R.id.btn_reg);
		assertEquals("ID를  먼저 등록한 후에 메일주소를 등록하시기 바랍니다.", dialogMessage());

		prefs().edit().putString("infUserID", "hong").commit();
		click(profile, R.id.btn_13);
		mail = next(profile, EditMailActivity.class);
		type(mail, R.id.edit_1, "hong@mail.kr");
		click(mail, R.id.btn_check);
		waitFor(() -> dialogMessage().equals("이메일 등록가능합니다."));
		type(mail, R.id.edit_1, "lee@mail.kr");
		click(mail, R.id.btn_reg);
		assertEquals("중복확인을 먼저 하시기 바랍니다.", dialogMessage());
		type(mail, R.id.edit_1, "hong@mail.kr");
		click(mail, R.id.btn_reg);
		waitFor(mail::isFinishing);
		assertEquals("hong@mail.kr", prefs().getString("infUserMail", ""));
		assertEquals("hong@mail.kr", server.users.get("hong").get("UserMail"));
	}

	@Test
	public void findIdByMailRestoresTheProfileAndPhoto() throws Exception {
		call("updProfile.php?UserID=park&UserNM=%EB%B0%95&UserMail=park%40mail.kr&CoursePeriod=60&CourseStart=2026-11-01");
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		server.photos.put("park", png);
		ProfileActivity profile = profile();
		click(profile, R.id.btn_13);
		EditMailActivity mail = next(profile, EditMailActivity.class);
		type(mail, R.id.edit_1, "nobody@mail.kr");
		click(mail, R.id.btn_find);
		waitFor(() -> dialogMessage().equals("메일주소를 찾을 수 없습니다."));

		type(mail, R.id.edit_1, "park@mail.kr");
		click(mail, R.id.btn_find);
		waitFor(() -> dialogMessage().equals("ID park, 이름  박 맞습니까?"));
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(mail::isFinishing);
		assertEquals("park", prefs().getString("infUserID", ""));
		assertEquals("박", prefs().getString("infUserName", ""));
		assertEquals("park@mail.kr", prefs().getString("infUserMail", ""));
		assertEquals("60", prefs().getString("infUserCrs", ""));
		assertEquals("2026-11-01", prefs().getString("infUserStt", ""));
		assertEquals("A", server.users.get("park").get("PhoneType"));
		assertArrayEquals(png, Files.readAllBytes(new File(EditMailActivity.curDir, "my_photo_p.png").toPath()));
	}

	@Test
	public void failedRequestsDismissTheDialogAndRegisterNoId() {
		ProfileActivity profile = profile();
		server.http.stop(0);
		click(profile, R.id.btn_12);
		EditIDActivity id = next(profile, EditIDActivity.class);
		type(id, R.id.edit_1, "hong");
		click(id, R.id.btn_reg);
		waitFor(() -> !id.myProgressDialog.isShowing());
		assertEquals("", prefs().getString("infUserID", ""));

		prefs().edit().putString("infUserID", "kim").commit();
		click(profile, R.id.btn_13);
		EditMailActivity mail = next(profile, EditMailActivity.class);
		type(mail, R.id.edit_1, "kim@mail.kr");
		click(mail, R.id.btn_check);
		waitFor(() -> !mail.myProgressDialog.isShowing());
		click(profile, R.id.btn_11);
		EditNameActivity name = next(profile, EditNameActivity.class);
		type(name, R.id.edit_1, "김철수");
		click(name, R.id.btn_reg);
		waitFor(name::isFinishing);
		click(profile, R.id.btn_14);
		EditCourseActivity course = next(profile, EditCourseActivity.class);
		click(course, R.id.btn_done);
		waitFor(course::isFinishing);
	}

	@Test
	public void courseShowsItsEndDateAndIsSavedAndSent() {
		prefs().edit().putString("infUserID", "kim").putString("infUserCrs", "30").putString("infUserStt", "2026-01-01").commit();
		ProfileActivity profile = profile();
		click(profile, R.id.btn_14);
		EditCourseActivity course = next(profile, EditCourseActivity.class);
		assertEquals("2026년 01월 30일(금)", text(course, R.id.disp_4));
		click(course, R.id.btn_next);
		shadowOf(dialog()).clickOnItem(2);
		assertEquals("90", text(course, R.id.edit_1));
		assertEquals("2026년 03월 31일(화)", text(course, R.id.disp_4));
		click(course, R.id.btn_down2);
		assertEquals("12월", text(course, R.id.disp_2));
		type(course, R.id.edit_1, "10");
		assertEquals("2026년 12월 10일(목)", text(course, R.id.disp_4));

		click(course, R.id.btn_done);
		waitFor(course::isFinishing);
		assertEquals("10", prefs().getString("infUserCrs", ""));
		assertEquals("2026-12-01", prefs().getString("infUserStt", ""));
		assertEquals("10", server.users.get("kim").get("CoursePeriod"));
		assertEquals("2026-12-01", server.users.get("kim").get("CourseStart"));
	}
}
