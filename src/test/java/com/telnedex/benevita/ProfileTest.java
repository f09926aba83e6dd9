package com.telnedex.benevita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

/** The launcher's profile screen, its photo and the avatar. */
public class ProfileTest extends AppTest {
	// a 1x1 PNG
	static final byte[] PNG = { (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a, 0, 0, 0, 0x0d, 0x49, 0x48, 0x44, 0x52, 0, 0, 0, 1,
			0, 0, 0, 1, 8, 6, 0, 0, 0, 0x1f, 0x15, (byte) 0xc4, (byte) 0x89, 0, 0, 0, 0x0d, 0x49, 0x44, 0x41, 0x54, 0x78, (byte) 0x9c,
			0x63, (byte) 0xf8, (byte) 0xcf, (byte) 0xc0, (byte) 0xf0, 0x1f, 0, 0x05, 0, 0x01, (byte) 0xff, (byte) 0x89, (byte) 0x99,
			0x3d, 0x1d, 0, 0, 0, 0, 0x49, 0x45, 0x4e, 0x44, (byte) 0xae, 0x42, 0x60, (byte) 0x82 };

	static ProfileActivity profile() {
		return launch(ProfileActivity.class, new Intent());
	}

	@Test
	public void profileShowsThePrefsAndOpensEachScreen() {
		prefs().edit().putString("infUserName", "홍길동").putString("infUserID", "hong").putString("infUserMail", "h@mail.kr")
				.putString("infUserCrs", "90").putString("infUserStt", "2026-12-01").commit();
		ProfileActivity profile = profile();
		assertTrue(new File(ProfileActivity.curDir).isDirectory());
		assertEquals("이름  홍길동", text(profile, R.id.btn_11));
		assertEquals("ID  hong", text(profile, R.id.btn_12));
		assertEquals("메일  h@mail.kr", text(profile, R.id.btn_13));
		assertEquals("코스  90일 (2026-12-01 ~)", text(profile, R.id.btn_14));
		int[] buttons = { R.id.btn_11, R.id.btn_12, R.id.btn_13, R.id.btn_14, R.id.btn_15, R.id.tab_2, R.id.tab_3, R.id.tab_4 };
		Class<?>[] screens = { EditNameActivity.class, EditIDActivity.class, EditMailActivity.class, EditCourseActivity.class,
				AvatarActivity.class, AlarmActivity.class, ChatActivity.class, OptionActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			click(profile, buttons[i]);
			assertEquals(screens[i].getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void galleryPhotoIsSavedShownAndUploaded() {
		prefs().edit().putString("infUserID", "kim").commit();
		ProfileActivity profile = profile();
		click(profile, R.id.btn_photo);
		ChatSelMethodActivity method = next(profile, ChatSelMethodActivity.class);
		click(method, R.id.btn_gal);
		shadowOf(profile).receiveResult(new Intent(profile, ChatSelMethodActivity.class), Activity.RESULT_OK,
				shadowOf(method).getResultIntent());
		Intent pick = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

		Uri image = Uri.parse("content://media/external/images/media/7");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(image, new ByteArrayInputStream(PNG));
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		File photo = new File(ProfileActivity.curDir, "my_photo_p.png");
		assertTrue(photo.length() > 0);
		assertTrue(((ImageView) profile.findViewById(R.id.btn_photo)).getDrawable() != null);
		waitFor(() -> !profile.myProgressDialog.isShowing());
		assertEquals(photo.length(), server.photos.get("kim").length);
	}

	@Test
	public void avatarIsMadeFromThePhotoAndChosenBody() throws Exception {
		ProfileActivity profile = profile();
		FileOutputStream out = new FileOutputStream(new File(ProfileActivity.curDir, "my_photo_p.png"));
		out.write(PNG);
		out.close();
		click(profile, R.id.btn_15);
		AvatarActivity avatar = next(profile, AvatarActivity.class);
		assertEquals(View.VISIBLE, avatar.findViewById(R.id.screen_01).getVisibility());
		click(avatar, R.id.btn_11);
		SelModelActivity model = next(avatar, SelModelActivity.class);
		click(model, R.id.btn_12);
		click(model, R.id.btn_23);
		click(model, R.id.btn_02);
		MakeAvatarActivity make = next(model, MakeAvatarActivity.class);
		long now = SystemClock.uptimeMillis();
		make.mMyView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120, 200, 0));
		click(make, R.id.btn_up1);
		int size = make.SZ;
		click(make, R.id.btn_02);
		assertTrue(make.isFinishing());
		shadowOf(model).receiveResult(new Intent(model, MakeAvatarActivity.class), shadowOf(make).getResultCode(),
				shadowOf(make).getResultIntent());
		assertTrue(model.isFinishing());

		assertEquals(120, prefs().getInt("avataX", 0));
		assertEquals(200, prefs().getInt("avataY", 0));
		assertEquals(size, prefs().getInt("avataSZ", 0));
		assertEquals(3, prefs().getInt("avatarNum", 0));
		assertEquals(2, prefs().getInt("infUserSex", 0));
		assertTrue(new File(AvatarActivity.curDir, "my_photo.png").exists());
		resume(avatar);
		assertEquals(View.VISIBLE, avatar.findViewById(R.id.screen_02).getVisibility());
		assertEquals(View.GONE, avatar.findViewById(R.id.screen_01).getVisibility());
		avatar.mMyView.draw(new Canvas());
		assertEquals(new Rect(120 - size, 200 - size, 120 + size, 200 + size), avatar.mMyFace.getBounds());

		click(avatar, R.id.btn_modify);
		SelModelActivity again = next(avatar, SelModelActivity.class);
		assertEquals(R.drawable.avatar_bt_sexchoice_2on, shadowOf(again.findViewById(R.id.btn_12).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.avatar_body_ma_3on, shadowOf(again.findViewById(R.id.btn_23).getBackground()).getCreatedFromResId());
		assertNotEquals(R.drawable.avatar_body_ma_1on, shadowOf(again.findViewById(R.id.btn_21).getBackground()).getCreatedFromResId());
	}

	@Test
	public void avatarChooserRefusesWithoutAProfilePhoto() {
		ProfileActivity profile = profile();
		click(profile, R.id.btn_15);
		AvatarActivity avatar = next(profile, AvatarActivity.class);
		click(avatar, R.id.btn_11);
		assertEquals("프로필 사진을 먼저 작성후 아바타를 생성하세요.", dialogMessage());
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(avatar.isFinishing());
		assertEquals(null, shadowOf(avatar).getNextStartedActivity());
	}
}
