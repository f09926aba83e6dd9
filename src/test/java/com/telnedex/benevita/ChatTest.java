package com.telnedex.benevita;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.format.Time;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Users, rooms, messages, invitations, reports and the unread badge. */
public class ChatTest extends AppTest {

	@Before
	public void users() throws Exception {
		prefs().edit().putString("infUserID", "me").commit();
		call("updProfile.php?UserID=me&UserNM=%EB%82%98");
		call("updProfile.php?UserID=b&UserNM=%EB%B0%95%EB%AF%BC%EC%88%98");
		call("updProfile.php?UserID=c&UserNM=%EC%B5%9C%EC%A7%80%EC%9B%90");
	}

	static ChatActivity chatTab() {
		ProfileActivity profile = launch(ProfileActivity.class, new Intent());
		click(profile, R.id.tab_3);
		return next(profile, ChatActivity.class);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static int rows(Activity a) {
		ListView lv = list(a);
		return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
	}

	@Test
	public void userListSearchesLeavesYouOutAndOpensUserInfo() {
		ChatActivity chat = chatTab();
		click(chat, R.id.btn_02);
		ChatUsersActivity users = next(chat, ChatUsersActivity.class);
		waitFor(() -> rows(users) == 2);
		assertEquals("박민수|b|정보|", row(users, 0));
		assertEquals("최지원|c|정보|", row(users, 1));

		type(users, R.id.edit_1, "최");
		click(users, R.id.btn_search);
		waitFor(() -> rows(users) == 1);
		tapRow(users, 0);
		Intent info = shadowOf(users).getNextStartedActivity();
		assertEquals(ChatUserInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("c", info.getStringExtra("USERID"));
	}

	@Test
	public void userInfoShowsTheCourseBandAndStartsAChat() throws Exception {
		Time start = new Time();
		start.setToNow();
		start.monthDay -= 9;
		start.normalize(true);
		call("updProfile.php?UserID=c&CoursePeriod=10&CourseStart=" + start.format("%Y-%m-%d"));
		ChatUserInfoActivity info = launch(ChatUserInfoActivity.class,
				new Intent().putExtra("USERID", "c"));
		waitFor(() -> text(info, R.id.dsp_12).equals("최지원"));
		assertEquals("9/10일", text(info, R.id.dsp_31));
		assertEquals("90", text(info, R.id.dsp_32));
		assertEquals(R.drawable.pr_bt_05_90, shadowOf(info.findViewById(R.id.layout_ach).getBackground()).getCreatedFromResId());

		click(info, R.id.btn_start);
		waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
		Intent room = shadowOf(info).getNextStartedActivity();
		assertEquals(ChatMessageActivity.class.getName(), room.getComponent().getClassName());
		assertEquals(Arrays.asList("me", "c"), server.rooms.get(Integer.parseInt(room.getStringExtra("ROOMID"))));
	}

	@Test
	public void pickedUsersMakeANewRoomThatIsListed() {
		ChatActivity chat = chatTab();
		waitFor(() -> rows(chat) == 0);
		click(chat, R.id.btn_new);
		ChatAddUserActivity add = next(chat, ChatAddUserActivity.class);
		waitFor(() -> rows(add) == 2);
		tapRow(add, 0);
		tapRow(add, 1);
		ListView selected = (ListView) add.findViewById(R.id.list_select);
		assertEquals(2, selected.getAdapter().getCount());
		tapRow(add, 0);
		assertEquals(1, selected.getAdapter().getCount());
		assertEquals("최지원|c|", texts(selected.getAdapter().getView(0, null, selected)));

		click(add, R.id.btn_done);
		waitFor(add::isFinishing);
		assertEquals(Arrays.asList("me", "c"), server.rooms.get(1));
		resume(chat);
		waitFor(() -> rows(chat) == 1);
		assertEquals("최지원|(2명)|", row(chat, 0));
	}

	@Test
	public void roomSendsMessagesButNotEmptyOnesAndInvitesAMember() throws Exception {
		call("makeChatRoom.php?UserID=me&ChatUsers=c");
		ChatActivity chat = chatTab();
		waitFor(() -> rows(chat) == 1);
		tapRow(chat, 0);
		ChatMessageActivity room = next(chat, ChatMessageActivity.class);
		assertEquals("최지원", text(room, R.id.dsp_title));
		waitFor(() -> rows(room) == 0);

		click(room, R.id.btn_send);
		type(room, R.id.edit_txt, "안녕하세요");
		click(room, R.id.btn_send);
		waitFor(() -> rows(room) == 1);
		assertTrue(row(room, 0).startsWith("나|안녕하세요|"));
		assertEquals(1, server.messages.get(1).size());
		assertEquals("", text(room, R.id.edit_txt));

		click(room, R.id.btn_invite);
		ChatAddUserActivity add = next(room, ChatAddUserActivity.class);
		waitFor(() -> rows(add) == 2);
		tapRow(add, 0);
		click(add, R.id.btn_done);
		waitFor(add::isFinishing);
		assertEquals(Arrays.asList("me", "c", "b"), server.rooms.get(1));
	}

	@Test
	public void sendersCardOpensAChatAndReportsReachTheServer() throws Exception {
		call("makeChatRoom.php?UserID=me&ChatUsers=c");
		call("sendMessage.php?UserID=c&RoomNum=1&Message=hi");
		ChatMessageActivity room = launch(ChatMessageActivity.class,
				new Intent().putExtra("ROOMID", "1").putExtra("ROOMNM", "최지원"));
		waitFor(() -> rows(room) == 1);
		tapRow(room, 0);
		ChatUserOneActivity card = next(room, ChatUserOneActivity.class);
		waitFor(() -> text(card, R.id.dsp_name).equals("최지원"));
		assertEquals("(c)", text(card, R.id.dsp_id));
		assertEquals("진도율:0%", text(card, R.id.dsp_prog));

		click(card, R.id.btn_chat);
		waitFor(() -> shadowOf(card).peekNextStartedActivity() != null);
		assertEquals("2", shadowOf(card).getNextStartedActivity().getStringExtra("ROOMID"));

		click(card, R.id.btn_bad);
		BadUserActivity bad = next(card, BadUserActivity.class);
		assertEquals("최지원", text(bad, R.id.disp_name));
		click(bad, R.id.btn_reg);
		assertEquals("신고내용을 입력해 주세요.", dialogMessage());
		click(bad, R.id.btn_sel);
		shadowOf(dialog()).clickOnItem(1);
		type(bad, R.id.edit_2, "광고 메시지");
		click(bad, R.id.btn_reg);
		waitFor(bad::isFinishing);
		assertArrayEquals(new String[] { "me", "c", "욕설/비방", "광고 메시지" }, server.reports.get(0));
	}

	@Test
	public void failedRequestsDismissTheDialogAndKeepTheReport() {
		ChatActivity chat = chatTab();
		waitFor(() -> rows(chat) == 0);
		server.http.stop(0);
		resume(chat);
		waitFor(() -> !chat.myProgressDialog.isShowing());
		click(chat, R.id.btn_02);
		ChatUsersActivity users = next(chat, ChatUsersActivity.class);
		waitFor(() -> !users.myProgressDialog.isShowing());
		click(chat, R.id.btn_new);
		ChatAddUserActivity add = next(chat, ChatAddUserActivity.class);
		waitFor(() -> !add.myProgressDialog.isShowing());
		ChatUserInfoActivity info = launch(ChatUserInfoActivity.class, new Intent().putExtra("USERID", "c"));
		waitFor(() -> !info.myProgressDialog.isShowing());
		ChatUserOneActivity card = launch(ChatUserOneActivity.class, new Intent().putExtra("USERID", "c"));
		waitFor(() -> !card.myProgressDialog.isShowing());

		BadUserActivity bad = launch(BadUserActivity.class, new Intent().putExtra("BADID", "c").putExtra("BADNM", "최지원"));
		type(bad, R.id.edit_2, "광고 메시지");
		click(bad, R.id.btn_reg);
		waitFor(() -> !bad.myProgressDialog.isShowing());
		assertFalse(bad.isFinishing());
	}

	/** The phone's contacts, as the contacts provider answers ChatInviteActivity's query. */
	public static class Contacts extends ContentProvider {
		static final Object[][] ROWS = { { 1L, 2, "", "0212345678", "김회사" }, { 2L, 2, "", "01012345678", "이친구" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor c = new MatrixCursor(projection);
			for (Object[] r : ROWS) {
				if (args == null || ((String) r[4]).contains(args[0].replace("%", ""))) c.addRow(r);
			}
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void invitationListsContactsWithFormattedNumbersAndOpensSms() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ChatActivity chat = chatTab();
		click(chat, R.id.btn_03);
		ChatInviteActivity invite = next(chat, ChatInviteActivity.class);
		assertEquals(2, rows(invite));
		assertEquals("김회사|02-1234-5678|", row(invite, 0));
		assertEquals("이친구|010-1234-5678|", row(invite, 1));

		type(invite, R.id.edit_1, "친구");
		click(invite, R.id.btn_search);
		assertEquals(1, rows(invite));
		ListView lv = list(invite);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 2);
		Intent sms = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms:01012345678", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").startsWith("멋진 체형으로의 변화를 원하십니까?"));
	}

	@Test
	public void photoSourceAnswersGalleryOrCamera() {
		ProfileActivity profile = launch(ProfileActivity.class, new Intent());
		click(profile, R.id.btn_photo);
		ChatSelMethodActivity gallery = next(profile, ChatSelMethodActivity.class);
		click(gallery, R.id.btn_gal);
		assertEquals(1, shadowOf(gallery).getResultIntent().getIntExtra("SELMETHOD", 0));
		click(profile, R.id.btn_photo);
		ChatSelMethodActivity camera = next(profile, ChatSelMethodActivity.class);
		click(camera, R.id.btn_cam);
		assertEquals(3, shadowOf(camera).getResultIntent().getIntExtra("SELMETHOD", 0));
		click(profile, R.id.btn_photo);
		ChatSelMethodActivity close = next(profile, ChatSelMethodActivity.class);
		click(close, R.id.btn_close);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(close).getResultCode());
	}

	@Test
	public void pushMessageShowsTheBadgeUntilTheRoomsAreSeen() {
		ProfileActivity profile = launch(ProfileActivity.class, new Intent());
		assertEquals(View.GONE, profile.bd1.getVisibility());
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(pkg).setPackage(pkg));
		shadowOf(Looper.getMainLooper()).idle();
		resume(profile);
		assertEquals(View.VISIBLE, profile.bd1.getVisibility());

		click(profile, R.id.tab_3);
		ChatActivity chat = next(profile, ChatActivity.class);
		waitFor(() -> chat.bd1.getVisibility() == View.GONE);
		assertEquals("N", prefs().getString("MsgUnread", ""));
		resume(profile);
		assertFalse(profile.bd1.getVisibility() == View.VISIBLE);
	}
}
