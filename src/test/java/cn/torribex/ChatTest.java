/*
 * Robolectric tests of chatting as alice (account 1001) with bob (1002) and other accounts, each
 * run from a fresh app start: start launches, logs alice in, waits for her first sync and only
 * then logs bob in through Peer. Peer speaks the stub server's protocol itself, one HTTP/1.0 POST
 * per request, and gets pushes only by polling with pollFor. The tests drive the app's views and
 * activities, then check the account's message rows through sms and smsHas, the chat and thread
 * rows found by content description, and the packets a peer receives. Files travel in 4096-byte
 * pieces whose offsets bobReceivesPieces checks and bobSendsPiece builds.
 */
package cn.torribex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.torribex.host.Host;
import cn.torribex.net.connect.XmsConn;
import cn.torribex.stub.Codec;
import cn.torribex.stub.XmsServer;
import cn.torribex.utils.StringUtil;
import cn.torribex.utils.UIUtil;
import cn.torribex.view.NewChatsBox;
import cn.torribex.view.NewFavoritesView;
import cn.torribex.view.NewThreadsView;
import cn.torribex.view.SettingView;
import cn.torribex.view.TabMainFrame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The chat jobs, run from the app's start as alice while bob, a plain client of the stub server, sends and answers. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private Host host;
	private TabMainFrame screen;
	/**
	 * Created in start only after alice is online and synced.
	 */
	private Peer bob;

	@Before
	public void start() throws Exception {
		host = new Host();
		screen = host.launch();
		assertTrue(host.waitFor(() -> screen.findViewById(R.id.button_register) != null, 10000));
		// Each wait needs the one before it: the login screen must show before the credentials go
		// in, and the threads tab must be online before the first sync is awaited.
		host.login("alice", "alice123");
		assertTrue(host.waitFor(() -> host.tab instanceof NewThreadsView && screen.isOnLine(), 20000));
		assertTrue(host.waitFor(() -> host.service.get().isFirstSyncDone(), 10000));
		bob = new Peer("bob", "bob123");
	}

	@After
	public void stop() throws Exception {
		host.close();
	}

	/** The intent that the threads and favourites rows start the chat with. */
	private Intent chatIntent(String name, String weiboId) {
		// FavoritesId is the address parsed as a long, so the address must be all digits; IsOnLine
		// is always true here.
		return new Intent(host.service.get(), NewChatsBox.class).putExtra("name", name).putExtra("phoneno", weiboId)
				.putExtra("FavoritesId", Long.parseLong(weiboId)).putExtra("IsOnLine", true);
	}

	private NewChatsBox openChat(String name, String weiboId) {
		// setup() takes the chat through create, start and resume; the host is then idled before
		// any view is read, as after other steps that post work.
		NewChatsBox chat = Robolectric.buildActivity(NewChatsBox.class, chatIntent(name, weiboId)).setup().get();
		host.idle();
		return chat;
	}

	/** The first of the account's stored messages that match, as column → value. */
	private ContentValues sms(String where, String... args) {
		// All columns, ordered by _id, so the earliest stored match is returned; null when nothing
		// matches.
		Cursor c = host.service.get().getAllTables().weiSmsTable.query(null, where, args, "_id");
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			ContentValues cv = new ContentValues();
			for (int i = 0; i < c.getColumnCount(); i++) {
				// Blob columns are passed over because getString is not defined for them; every
				// other value is kept as a string, so smsHas compares numbers as text, such as
				// type "8".
				if (c.getType(i) != Cursor.FIELD_TYPE_BLOB) {
					cv.put(c.getColumnName(i), c.getString(i));
				}
			}
			return cv;
		} finally {
			c.close();
		}
	}

	private boolean smsHas(String column, String value, String where, String... args) {
		ContentValues cv = sms(where, args);
		// False both when no row matches and when the column holds another value.
		return cv != null && value.equals(cv.getAsString(column));
	}

	@Test
	public void sendTextIsSentDeliveredGetsItsGlobalIdAndIsRead() throws Exception {
		NewChatsBox chat = openChat("Bob", "1002");
		long timers = timerThreads();
		((EditText) chat.findViewById(R.id.et_send)).setText("Hello Bob");
		chat.findViewById(R.id.bt_send).performClick();
		host.idle();
		// The sent status hides on the chat's one timer; a text starts no thread of its own.
		assertTrue(timerThreads() <= timers);
		// The outgoing text is stored as it is sent; its _id is the local id its bubble carries.
		ContentValues row = sms("address=? AND body=?", "1002", "Hello Bob");
		assertNotNull(row);
		String id = row.getAsString("_id");

		Pdu msg = bob.pollFor(2, 10000);
		// The fields are read in the order they were written: an id, the sender 1001, then the
		// text.
		long rawId = msg.body.u32();
		assertEquals("1001", msg.body.s16());
		assertEquals("Hello Bob", msg.body.s16());
		assertTrue(host.waitFor(() -> smsHas("type", "8", "_id=?", id), 10000));
		// The id bob received becomes the row's global_id.
		assertTrue(host.waitFor(() -> smsHas("global_id", Long.toString(rawId), "_id=?", id), 10000));
		assertTrue(host.server.received("1001").contains(2));

		// Bob's report to 1001: progress 3, a count of 1 and the id he got; the app marks the text
		// read and shows the read icon.
		bob.send(80, XmsServer.body().s8("1001").u8(3).u16(1).u32(rawId).bytes());
		assertTrue(host.waitFor(() -> smsHas("read", "1", "_id=?", id), 10000));
		assertTrue(host.waitFor(() -> statusIcon(chat, id) == R.drawable.q_read_l, 5000));

		// A read receipt that also names a text deleted here still marks the other one read.
		((EditText) chat.findViewById(R.id.et_send)).setText("Again");
		chat.findViewById(R.id.bt_send).performClick();
		host.idle();
		// A second text, first allowed to reach type 8 like the first.
		String again = sms("address=? AND body=?", "1002", "Again").getAsString("_id");
		assertTrue(host.waitFor(() -> smsHas("type", "8", "_id=?", again), 10000));
		host.service.get().getAllTables().deleteOneSms(Long.parseLong(id), "1002");
		// The receipt pushed to alice lists two ids, the deleted one first; the one logged-in
		// session takes it.
		assertEquals(1, host.server.push("1001", 80, XmsServer.body().s8("1002").u8(3).u16(2).u32(Long.parseLong(id))
				.u32(Long.parseLong(again)).bytes()));
		assertTrue(host.waitFor(() -> smsHas("read", "1", "_id=?", again), 10000));
	}

	private static long timerThreads() {
		// Counts live threads of the JDK's java.util.Timer class, taken before and after a send.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.isAlive() && t.getClass().getName().equals("java.util.TimerThread")).count();
	}

	private static int statusIcon(NewChatsBox chat, String id) {
		View row = bubble(chat, id);
		// 0 while the bubble is not among the list's laid-out rows.
		return row == null ? 0 : drawable(row, R.id.img_sms_status);
	}

	/** The drawable resource that an ImageView of the row shows. */
	private static int drawable(View row, int id) {
		ImageView iv = (ImageView) row.findViewById(id);
		// The resource id Robolectric recorded when the drawable was made, or 0 with no drawable.
		return iv.getDrawable() == null ? 0 : shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aTextOfSpacesIsNotSent() throws Exception {
		NewChatsBox chat = openChat("Bob", "1002");
		((EditText) chat.findViewById(R.id.et_send)).setText("   ");
		// The text of spaces goes first; bob's first text push must still be the second text.
		chat.findViewById(R.id.bt_send).performClick();
		((EditText) chat.findViewById(R.id.et_send)).setText("After spaces");
		chat.findViewById(R.id.bt_send).performClick();
		Pdu msg = bob.pollFor(2, 10000);
		msg.body.u32();
		msg.body.s16();
		assertEquals("After spaces", msg.body.s16());
		// Nor is the spaces text stored in trimmed, empty form.
		assertEquals(null, sms("address=? AND body=?", "1002", ""));
	}

	@Test
	public void aTextFromTheFeedbackRowReachesTheTeam() throws Exception {
		// The team account logs in before the feedback row is tapped, so it can poll for the text.
		Peer team = new Peer("team", "team123");
		screen.tab_host.setCurrentTab(2);
		assertTrue(host.waitFor(() -> host.tab instanceof SettingView, 5000));
		host.tab.findViewById(R.id.rl_feedback).performClick();
		// The feedback row only starts an activity; the test builds the chat from the intent it
		// started.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		NewChatsBox chat = Robolectric.buildActivity(NewChatsBox.class, started).setup().get();
		host.idle();
		((EditText) chat.findViewById(R.id.et_send)).setText("Nice app");
		chat.findViewById(R.id.bt_send).performClick();
		Pdu msg = team.pollFor(2, 10000);
		msg.body.u32();
		assertEquals("1001", msg.body.s16());
		assertEquals("Nice app", msg.body.s16());
	}

	@Test
	public void sendingOfflineMarksTheTextFailed() throws Exception {
		NewChatsBox chat = openChat("Bob", "1002");
		// Cancelling the long poll's tasks takes the connection offline before the send.
		host.service.get().getLongPoll().mobileCancelTasks();
		assertTrue(host.waitFor(() -> !host.service.get().getConnectionController().isOnLine(), 5000));
		((EditText) chat.findViewById(R.id.et_send)).setText("Anyone?");
		chat.findViewById(R.id.bt_send).performClick();
		// An offline send is still stored, and its type becomes 5.
		assertTrue(host.waitFor(() -> smsHas("type", "5", "address=? AND body=?", "1002", "Anyone?"), 5000));
	}

	/** The bubble (message row) of the chat that shows the local message id. */
	private static View bubble(NewChatsBox chat, String id) {
		ListView list = (ListView) chat.findViewById(R.id.lv_message);
		// Only rows the list has laid out are searched, so a bubble scrolled out of view gives
		// null, as does an unknown id.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.getContentDescription() != null && id.equals(row.getContentDescription().toString())) {
				return row;
			}
		}
		return null;
	}

	/** The threads list's row of the address. */
	private View threadRow(String weiboId) {
		// Rows carry their address as content description; the list is the current tab's.
		ListView list = (ListView) host.tab.findViewById(R.id.lv_content);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.getContentDescription() != null && weiboId.equals(row.getContentDescription().toString())) {
				return row;
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void bobSends(long localId, String text) throws IOException {
		// Bob's text to 1001: his local id, the receiver and the text; the server's answer must
		// have cmd 0x100C.
		assertEquals(0x100C, bob.send(2, XmsServer.body().u32(localId).s16("1001").s16(text).bytes()).cmd);
	}

	/** Bob's local id that the next read receipt (push 80, progress 3) names; delivery reports are passed. */
	private long bobGetsReadReceipt() throws IOException {
		// Each pollFor wait is limited to 10 s; pushes 80 with any other progress value are read
		// and dropped.
		while (true) {
			Pdu status = bob.pollFor(80, 10000);
			// The report must name alice's account as its source; its progress byte then decides.
			assertEquals("1001", status.body.s8());
			if (status.body.u8() == 3) {
				assertEquals(1, status.body.u16());
				return status.body.u32();
			}
		}
	}

	@Test
	public void receivedTextIsStoredListedCountedAndReadWhenTheChatOpens() throws Exception {
		// Before any text the threads tab shows its empty tip.
		assertTrue(host.texts().contains(screen.getString(R.string.nothreadtip)));
		bobSends(7, "Hi Alice");
		// Stored with type 1 and read 0 before the chat is ever opened.
		assertTrue(host.waitFor(() -> smsHas("read", "0", "address=? AND body=? AND type=1", "1002", "Hi Alice"), 10000));
		assertTrue(host.waitFor(() -> threadRow("1002") != null, 10000));
		View row = threadRow("1002");
		assertEquals("Bob", text(row, R.id.tv_name));
		assertEquals("Hi Alice", text(row, R.id.tv_summary));
		assertEquals("1", text(row, R.id.tv_unread));
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_unread).getVisibility());
		assertTrue(text(row, R.id.tv_date).length() > 0);
		assertEquals(R.drawable.q_2me_s, drawable(row, R.id.tv_type));
		assertFalse(host.texts().contains(screen.getString(R.string.nothreadtip)));
		// The main screen's unread badge shows too, not only the row's.
		assertTrue(host.waitFor(() -> screen.findViewById(R.id.tv_unread).getVisibility() == View.VISIBLE, 5000));

		ListView list = (ListView) host.tab.findViewById(R.id.lv_content);
		// The click position is the adapter position: first visible position plus the row's index
		// among the list's children.
		list.performItemClick(row, list.indexOfChild(row) + list.getFirstVisiblePosition(), 0);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NewChatsBox.class.getName(), started.getComponent().getClassName());
		assertEquals("1002", started.getStringExtra("phoneno"));
		NewChatsBox chat = Robolectric.buildActivity(NewChatsBox.class, started).setup().get();
		host.idle();
		assertEquals("Bob", ((TextView) chat.findViewById(R.id.tv_header)).getText().toString());
		String id = sms("address=? AND body=?", "1002", "Hi Alice").getAsString("_id");
		assertEquals("Hi Alice", text(bubble(chat, id), R.id.tv_smstext));
		// Opening the chat marks the text read and sends bob a receipt naming his own local id, 7
		// here.
		assertEquals(7, bobGetsReadReceipt());
		assertTrue(smsHas("read", "1", "_id=?", id));
	}

	@Test
	public void theLatestConversationComesFirst() throws Exception {
		Peer carol = new Peer("carol", "carol123");
		// Carol's text lists 1003; bob's then puts 1002 on top while 1003 stays listed.
		carol.send(2, XmsServer.body().u32(1).s16("1001").s16("From Carol").bytes());
		assertTrue(host.waitFor(() -> threadRow("1003") != null, 10000));
		bobSends(2, "From Bob");
		assertTrue(host.waitFor(() -> "1002".equals(firstThread()) && threadRow("1003") != null, 10000));
		carol.send(2, XmsServer.body().u32(3).s16("1001").s16("Carol again").bytes());
		// Carol's second text moves 1003 back on top, with the later summary and 2 unread.
		assertTrue(host.waitFor(() -> "1003".equals(firstThread()), 10000));
		assertEquals("Carol again", text(threadRow("1003"), R.id.tv_summary));
		assertEquals("2", text(threadRow("1003"), R.id.tv_unread));
	}

	private static boolean broadcastSent(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The list is locked while streamed so that a broadcast from another thread is not added
		// during the scan.
		synchronized (sent) {
			return sent.stream().anyMatch(i -> action.equals(i.getAction()));
		}
	}

	private String firstThread() {
		ListView list = (ListView) host.tab.findViewById(R.id.lv_content);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Children with no content description are passed over; the first with one is the top
			// thread.
			if (list.getChildAt(i).getContentDescription() != null) {
				return list.getChildAt(i).getContentDescription().toString();
			}
		}
		return null;
	}

	@Test
	public void textToAnOpenChatShowsAtOnceAndIsReadBack() throws Exception {
		NewChatsBox chat = openChat("Bob", "1002");
		// The chat fetches its history as it opens; a text already in it would come in as read, with no receipt.
		assertTrue(host.waitFor(() -> broadcastSent("torribexActionLoadMoreConversation"), 10000));
		// Bob texts while the chat is open: the bubble appears without reopening, and the receipt
		// names his id 9.
		bobSends(9, "Are you there?");
		assertTrue(host.waitFor(() -> sms("address=? AND body=?", "1002", "Are you there?") != null, 10000));
		String id = sms("address=? AND body=?", "1002", "Are you there?").getAsString("_id");
		assertTrue(host.waitFor(() -> bubble(chat, id) != null, 5000));
		assertEquals("Are you there?", text(bubble(chat, id), R.id.tv_smstext));
		assertEquals(9, bobGetsReadReceipt());
	}

	@Test
	public void textWhileTheAppIsInTheBackgroundIsNotified() throws Exception {
		// The launcher screen is paused and stopped, so the app is in the background when bob
		// texts.
		host.main.pause().stop();
		host.idle();
		bobSends(11, "Call me");
		NotificationManager nm = (NotificationManager) host.service.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 must appear, and its content intent must open the chat.
		assertTrue(host.waitFor(() -> shadowOf(nm).getNotification(1) != null, 10000));
		assertEquals(NewChatsBox.class.getName(),
				shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/** Long-presses a list row: the list's long-click listener picks the item, then a context menu item is chosen. */
	private static void longPressAndChoose(Activity screen, int listId, View row, int itemId) {
		ListView list = (ListView) screen.findViewById(listId);
		// The row's adapter position, as the list's listener expects it.
		int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
		// The listener is called directly and the item then handed to the activity, so no context
		// menu is shown; a list without a long-click listener fails here.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		screen.onContextItemSelected(new RoboMenuItem(itemId));
	}

	private static void confirm() {
		// Presses the positive button of the dialog shown last.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private boolean threadStored(String weiboId) {
		Cursor c = host.service.get().getAllTables().weiThreadsTable.query(null, "phoneno=?", new String[] { weiboId }, null);
		try {
			// True when any thread row for the address is stored; the cursor is closed either way.
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	@Test
	public void copyAMessageDeleteAMessageAndDeleteTheThread() throws Exception {
		bobSends(21, "Copy me");
		bobSends(22, "Drop me");
		// Waits for the later text; bob sent the other one first.
		assertTrue(host.waitFor(() -> sms("body=?", "Drop me") != null, 10000));
		String keep = sms("body=?", "Copy me").getAsString("_id");
		String drop = sms("body=?", "Drop me").getAsString("_id");
		// The controller is kept so the chat can be destroyed before its thread is removed.
		ActivityController<NewChatsBox> controller = Robolectric.buildActivity(NewChatsBox.class, chatIntent("Bob", "1002")).setup();
		NewChatsBox chat = controller.get();
		host.idle();

		longPressAndChoose(chat, R.id.lv_message, bubble(chat, keep), R.id.item_copy);
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		longPressAndChoose(chat, R.id.lv_message, bubble(chat, drop), R.id.item_remove_sms);
		confirm();
		// The dropped text must leave both the table and the open chat, while the kept one stays
		// stored.
		assertTrue(host.waitFor(() -> sms("_id=?", drop) == null && bubble(chat, drop) == null, 5000));
		assertNotNull(sms("_id=?", keep));
		controller.pause().stop().destroy();

		removeTheThread("1002");
		// Removing the thread also removes every stored message of the address.
		assertEquals(null, sms("address=?", "1002"));
	}

	@Test
	public void forwardAMessageToAFavourite() throws Exception {
		Peer carol = new Peer("carol", "carol123");
		bobSends(31, "Pass it on");
		assertTrue(host.waitFor(() -> sms("body=?", "Pass it on") != null, 10000));
		NewChatsBox chat = openChat("Bob", "1002");
		longPressAndChoose(chat, R.id.lv_message, bubble(chat, sms("body=?", "Pass it on").getAsString("_id")), R.id.item_forward);
		// Forwarding opens the favourites view as a picker; the test builds it from the started
		// intent.
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NewFavoritesView.class.getName(), pick.getComponent().getClassName());
		NewFavoritesView favourites = Robolectric.buildActivity(NewFavoritesView.class, pick).setup().get();
		host.idle();
		ExpandableListView groups = find(favourites.getWindow().getDecorView(), ExpandableListView.class);
		// Every group is expanded and the host idled so that child rows are laid out and can be
		// found.
		for (int i = 0; i < groups.getExpandableListAdapter().getGroupCount(); i++) {
			groups.expandGroup(i);
		}
		host.idle();
		View row = descendant(groups, "1003");
		// The row's parent is the list itself, which takes the click.
		ListView list = (ListView) row.getParent();
		list.performItemClick(row, list.indexOfChild(row) + list.getFirstVisiblePosition(), 0);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("1003", started.getStringExtra("phoneno"));
		NewChatsBox toCarol = Robolectric.buildActivity(NewChatsBox.class, started).setup().get();
		host.idle();
		// The chat for 1003 opens with the forwarded text already in its input; a send delivers it
		// to carol.
		assertEquals("Pass it on", ((EditText) toCarol.findViewById(R.id.et_send)).getText().toString());
		toCarol.findViewById(R.id.bt_send).performClick();
		Pdu msg = carol.pollFor(2, 10000);
		msg.body.u32();
		assertEquals("1001", msg.body.s16());
		assertEquals("Pass it on", msg.body.s16());
	}

	private static <T extends View> T find(View v, Class<T> type) {
		// Depth first, the view itself before its children; null when no view of the type is
		// found.
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first view under the group (not the group itself) whose content description is the text. */
	private static View descendant(View v, String description) {
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View c = ((ViewGroup) v).getChildAt(i);
				// Each child is checked, then searched, before its next sibling; null when none
				// matches.
				if (c.getContentDescription() != null && description.equals(c.getContentDescription().toString())) {
					return c;
				}
				View d = descendant(c, description);
				if (d != null) {
					return d;
				}
			}
		}
		return null;
	}

	@Test
	public void resendAFailedTextAndKeepTheDraftPerChat() throws Exception {
		NewChatsBox chat = openChat("Bob", "1002");
		// The notice that opening the chat posts is answered first: cut off, it would fail late and cancel the reconnection.
		assertTrue(host.waitFor(() -> host.server.received("1001").contains(32) && host.service.get().getPQueuePacketCount() == 0, 5000));
		host.service.get().getLongPoll().mobileCancelTasks();
		assertTrue(host.waitFor(() -> !host.service.get().getConnectionController().isOnLine(), 5000));
		((EditText) chat.findViewById(R.id.et_send)).setText("Retry me");
		chat.findViewById(R.id.bt_send).performClick();
		// Offline, the text is stored with type 5 and its bubble shows the failure icon.
		assertTrue(host.waitFor(() -> smsHas("type", "5", "body=?", "Retry me"), 5000));
		String id = sms("body=?", "Retry me").getAsString("_id");
		assertTrue(host.waitFor(() -> statusIcon(chat, id) == R.drawable.q_fail_l, 5000));

		Context app = host.service.get();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The connectivity broadcast with the current network info brings the connection back;
		// tapping the failed status then resends the text to bob.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo()));
		assertTrue(host.waitFor(() -> host.service.get().getConnectionController().isOnLine(), 20000));
		bubble(chat, id).findViewById(R.id.img_sms_status).performClick();
		Pdu msg = bob.pollFor(2, 10000);
		msg.body.u32();
		msg.body.s16();
		assertEquals("Retry me", msg.body.s16());
		// After the resend the row's type is no longer 5.
		assertTrue(host.waitFor(() -> !smsHas("type", "5", "_id=?", id), 5000));

		// A draft typed into a chat that is then destroyed stays with 1002 only: 1003's chat opens
		// empty and 1002's reopens with the text.
		ActivityController<NewChatsBox> controller = Robolectric.buildActivity(NewChatsBox.class, chatIntent("Bob", "1002")).setup();
		((EditText) controller.get().findViewById(R.id.et_send)).setText("Half a thought");
		controller.pause().stop().destroy();
		NewChatsBox toCarol = openChat("陈静", "1003");
		assertEquals("", ((EditText) toCarol.findViewById(R.id.et_send)).getText().toString());
		NewChatsBox again = openChat("Bob", "1002");
		assertEquals("Half a thought", ((EditText) again.findViewById(R.id.et_send)).getText().toString());
	}

	/** A photo of noise, so that its JPEG takes several 4096-byte pieces. */
	private static void writePhoto(File file, int w, int h) throws IOException {
		// Parent directories are made first, so a path under a new directory can be written.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			writePhoto(out, w, h);
		}
	}

	private static void writePhoto(OutputStream out, int w, int h) {
		Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Seeded, so the same size always gives the same pixels; random colours keep the JPEG
		// large, and 300 x 200 at quality 90 is asserted to exceed 8192 bytes.
		java.util.Random random = new java.util.Random(7);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				photo.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
			}
		}
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
	}

	/** Reads push 34 pieces for bob until the message's last one; returns the joined bytes, the fields of the first and the last's duration. */
	private byte[] bobReceivesPieces(ContentValues first) throws IOException {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		while (true) {
			// Each piece has the layout bobSendsPiece writes: an id, the sender, protocol,
			// subject, file name, total size, duration, a 16-byte digest, first and last offsets,
			// then the piece's length and bytes.
			Codec.In in = bob.pollFor(34, 10000).body;
			in.u32();
			String from = in.s16();
			int protocol = in.u8();
			String subject = in.s16();
			in.s8();
			long size = in.u32();
			int duration = in.u16();
			in.raw(16);
			long offsetFirst = in.u32();
			long offsetLast = in.u32();
			// Pieces must come in order and join without gaps: the first offset equals the bytes
			// joined so far and the last equals them after appending.
			assertEquals(file.size(), offsetFirst);
			file.writeBytes(in.raw(in.u16()));
			assertEquals(offsetLast, file.size());
			if (offsetFirst == 0) {
				first.put("from", from);
				first.put("protocol", protocol);
				first.put("subject", subject);
			}
			// The piece that ends at the total size ends the loop; 8193 bytes come as 0–4096,
			// 4096–8192 and 8192–8193.
			if (offsetLast == size) {
				first.put("duration", duration);
				return file.toByteArray();
			}
		}
	}

	/** Opens the chat's photo menu and picks the item; returns the activity that it starts, checked by its action. */
	private static Intent choosePhoto(NewChatsBox chat, int item, String action) {
		// The upload button, then the photo row, then a dialog item: these tests use item 0 for
		// the album's pick and item 1 for the camera.
		chat.findViewById(R.id.image_upload).performClick();
		chat.findViewById(R.id.rl_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// The intent the chat started for a result, which the test later answers with
		// receiveResult.
		Intent started = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(action, started.getAction());
		return started;
	}

	@Test
	public void sendAPictureFromTheCameraInPieces() throws Exception {
		NewChatsBox chat = openChat("Bob", "1002");
		Intent camera = choosePhoto(chat, 1, MediaStore.ACTION_IMAGE_CAPTURE);
		// The test plays the camera, writing a photo to the output Uri the chat asked for, then
		// answers RESULT_OK with an empty intent.
		try (OutputStream out = chat.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			writePhoto(out, 300, 200);
		}
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());
		EditText input = (EditText) chat.findViewById(R.id.et_send);
		// The picked picture shows as the input's left drawable until sent.
		assertNotNull(input.getCompoundDrawables()[0]);
		input.setText("Our boat");
		chat.findViewById(R.id.bt_send).performClick();
		host.idle();
		ContentValues row = sms("address=? AND protocol=1", "1002");
		assertEquals("Our boat", row.getAsString("subject"));
		// The row's body is the stored picture's path; the noise JPEG needs more than two pieces.
		byte[] sent = Files.readAllBytes(new File(row.getAsString("body")).toPath());
		assertTrue(sent.length > 2 * 4096);
		String id = row.getAsString("_id");
		long end = System.currentTimeMillis() + 10000;
		// Waits without idling the main looper, so the progress reports are still queued for the
		// loop below.
		while (!smsHas("status", Integer.toString(sent.length), "_id=?", id) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// The progress reports wait on the main looper; run them one by one and watch the bubble's tip.
		Set<String> tips = new LinkedHashSet<>();
		while (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			View bubble = bubble(chat, id);
			if (bubble != null && bubble.findViewById(R.id.rl_right).findViewById(R.id.tv_tip).getVisibility() == View.VISIBLE) {
				tips.add(text(bubble.findViewById(R.id.rl_right), R.id.tv_tip));
			}
		}
		assertFalse(tips.isEmpty());
		for (String tip : tips) {
			// Every tip seen reads the uploading text and a one- or two-digit percentage.
			assertTrue(tip, tip.matches(chat.getString(R.string.uploading) + " \\(\\d{1,2}%\\)"));
		}

		ContentValues first = new ContentValues();
		// Bob gets exactly the stored bytes, with sender 1001, protocol 1 and the typed subject in
		// the first piece.
		assertArrayEquals(sent, bobReceivesPieces(first));
		assertEquals("1001", first.getAsString("from"));
		assertEquals(1, (int) first.getAsInteger("protocol"));
		assertEquals("Our boat", first.getAsString("subject"));
		assertTrue(host.waitFor(() -> smsHas("status", Integer.toString(sent.length), "_id=?", id)
				&& smsHas("type", "8", "_id=?", id), 10000));
		// At the end the status is the file length, the type 8, and the bubble shows the delivery
		// icon.
		assertTrue(host.waitFor(() -> statusIcon(chat, id) == R.drawable.q_delivery_l, 5000));
	}

	/** Bob sends a file as cmd 34 pieces of 4096 bytes, each answered 0x100C. */
	private void bobSendsPieces(long localId, int protocol, String subject, byte[] file, int duration) throws Exception {
		// Starts a piece every 4096 bytes; 9000 bytes give pieces at 0, 4096 and 8192, the last of
		// 808 bytes.
		for (int first = 0; first < file.length; first += 4096) {
			bobSendsPiece(localId, protocol, subject, file, first, duration);
		}
	}

	/** The piece of the file from first on; the last one carries the voice's duration. */
	private void bobSendsPiece(long localId, int protocol, String subject, byte[] file, int first, int duration) throws Exception {
		// The digest covers the whole file and every piece carries it; the name is its hex form
		// without leading zeros, plus .amr for protocol 2 or .jpg otherwise.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(file);
		String name = new java.math.BigInteger(1, md5).toString(16) + (protocol == 2 ? ".amr" : ".jpg");
		int last = Math.min(first + 4096, file.length);
		byte[] piece = Arrays.copyOfRange(file, first, last);
		// Duration is 0 on every piece but the one that reaches the file's end.
		Pdu ack = bob.send(34, XmsServer.body().u32(localId).s16("1001").u8(protocol).s16(subject).s8(name).u32(file.length)
				.u16(last == file.length ? duration : 0).raw(md5).u32(first).u32(last).u16(piece.length).raw(piece).bytes());
		assertEquals(0x100C, ack.cmd);
		// The answer's first body byte must be 0 as well.
		assertEquals(0, ack.body.u8());
	}

	@Test
	public void aPieceOutOfOrderIsDroppedAndTheFileStillJoinsWhole() throws Exception {
		byte[] file = new byte[3 * 4096];
		new java.util.Random(9).nextBytes(file);
		// 3 x 4096 bytes: the first piece brings status to 4096.
		bobSendsPiece(95, 1, "", file, 0, 0);
		assertTrue(host.waitFor(() -> smsHas("status", "4096", "address=? AND protocol=1", "1002"), 10000));
		// The third piece comes before the second; only the second moves status to 8192, and flag
		// is still 16.
		bobSendsPiece(95, 1, "", file, 8192, 0);
		bobSendsPiece(95, 1, "", file, 4096, 0);
		assertTrue(host.waitFor(() -> smsHas("status", "8192", "address=? AND protocol=1", "1002"), 10000));
		assertTrue(smsHas("flag", "16", "address=? AND protocol=1", "1002"));
		// Resending the third piece completes the file: flag becomes 0 and the stored bytes equal
		// bob's.
		bobSendsPiece(95, 1, "", file, 8192, 0);
		assertTrue(host.waitFor(() -> smsHas("flag", "0", "address=? AND protocol=1", "1002"), 10000));
		assertArrayEquals(file, Files.readAllBytes(new File(sms("address=? AND protocol=1", "1002").getAsString("body")).toPath()));
	}

	@Test
	public void receiveAPictureInPiecesAndOpenIt() throws Exception {
		File photo = new File(host.service.get().getCacheDir(), "sunset.jpg");
		writePhoto(photo, 200, 150);
		byte[] file = Files.readAllBytes(photo.toPath());
		assertTrue(file.length > 2 * 4096);
		// Bob's local id 41 comes back in the read receipt once the chat is opened.
		bobSendsPieces(41, 1, "Sunset", file, 0);
		assertTrue(host.waitFor(() -> smsHas("status", Integer.toString(file.length), "address=? AND protocol=1", "1002")
				&& smsHas("flag", "0", "address=? AND protocol=1", "1002"), 10000));
		ContentValues row = sms("address=? AND protocol=1", "1002");
		assertArrayEquals(file, Files.readAllBytes(new File(row.getAsString("body")).toPath()));
		assertEquals("Sunset", row.getAsString("subject"));
		assertTrue(host.waitFor(() -> threadRow("1002") != null, 5000));
		// A picture's thread summary is the attachment_image text, not its subject.
		assertEquals(screen.getString(R.string.attachment_image), text(threadRow("1002"), R.id.tv_summary));

		NewChatsBox chat = openChat("Bob", "1002");
		View bubble = bubble(chat, row.getAsString("_id"));
		// A received picture shows on the bubble's left side; a tap opens it with ACTION_VIEW on
		// the stored file's path.
		assertNotNull(((ImageView) bubble.findViewById(R.id.rl_left).findViewById(R.id.iv_piccontent)).getDrawable());
		ListView list = (ListView) chat.findViewById(R.id.lv_message);
		list.performItemClick(bubble, list.getFirstVisiblePosition() + list.indexOfChild(bubble), 0);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(row.getAsString("body"), view.getData().getPath());
		assertEquals(41, bobGetsReadReceipt());
	}

	@Test
	public void aFileOfWholePiecesPlusOneByteIsSentWhole() throws Exception {
		NewChatsBox chat = openChat("Bob", "1002");
		// 8193 bytes: two full pieces and a last one of a single byte.
		byte[] file = new byte[2 * 4096 + 1];
		new java.util.Random(3).nextBytes(file);
		File saved = new File(Environment.getExternalStorageDirectory(), "torribex/torribex image/odd.jpg");
		saved.getParentFile().mkdirs();
		Files.write(saved.toPath(), file);
		// Called directly with the path, the subject and protocol 1, without the photo menu.
		chat.saveAndUploadAttachment(saved.getPath(), "Odd", 1);
		host.idle();
		assertArrayEquals(file, bobReceivesPieces(new ContentValues()));
		// All 8193 bytes reach bob, status reaches 8193, and the row's type is not 4.
		assertTrue(host.waitFor(() -> smsHas("status", Integer.toString(file.length), "body=?", saved.getPath())
				&& !smsHas("type", "4", "body=?", saved.getPath()), 10000));
	}

	@Test
	public void anEmptyPictureFileIsSentAndTheChatGoesOn() throws Exception {
		NewChatsBox chat = openChat("Bob", "1002");
		File empty = new File(Environment.getExternalStorageDirectory(), "torribex/torribex image/empty.jpg");
		empty.getParentFile().mkdirs();
		Files.write(empty.toPath(), new byte[0]);
		chat.saveAndUploadAttachment(empty.getPath(), "Empty", 1);
		// A zero-byte file is still stored and reaches type 2.
		assertTrue(host.waitFor(() -> smsHas("type", "2", "body=?", empty.getPath()), 10000));
		// Its progress report, of size 0, reaches the open chat.
		host.idle();
	}

	@Test
	public void aVoiceOfOnePieceIsSentWithItsDuration() throws Exception {
		NewChatsBox chat = openChat("Bob", "1002");
		// 2000 bytes fit in one piece, so that piece also carries the duration.
		byte[] voice = voice(2000);
		File saved = new File(Environment.getExternalStorageDirectory(), "torribex/short.amr");
		saved.getParentFile().mkdirs();
		Files.write(saved.toPath(), voice);
		chat.saveAndUploadAttachment(saved.getPath(), "", 2);
		host.idle();
		ContentValues last = new ContentValues();
		assertArrayEquals(voice, bobReceivesPieces(last));
		// (2000 - 6) / 32 = 62 frames, 62 x 20 = 1240 ms, / 1000 = 1, + 1 = 2 seconds.
		assertEquals((voice.length - 6) / 32 * 20 / 1000 + 1, (int) last.getAsInteger("duration"));
	}

	/** A photo put in the phone's gallery; returns its Uri, as the album's pick answers it. */
	private Uri albumPhoto() throws IOException {
		// The file goes in the public DCIM directory and a media row with its path is inserted;
		// the tests give that row's Uri back as the picked item.
		File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "lake.jpg");
		writePhoto(photo, 200, 150);
		ContentValues inGallery = new ContentValues();
		inGallery.put(MediaStore.Images.Media.DATA, photo.getPath());
		return host.service.get().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inGallery);
	}

	@Test
	public void sendAPictureFromTheAlbum() throws Exception {
		Uri picked = albumPhoto();
		NewChatsBox chat = openChat("Bob", "1002");
		// An album whose provider answers no row: the picture cannot be opened, and the chat stays.
		Intent pick = choosePhoto(chat, 0, Intent.ACTION_PICK);
		// A Uri from a provider that answers no row: the chat toasts open_image_failed and stays
		// open for the next pick.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://an.album/photos/7")));
		assertEquals(chat.getString(R.string.open_image_failed), ShadowToast.getTextOfLatestToast());
		pick = choosePhoto(chat, 0, Intent.ACTION_PICK);
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		chat.findViewById(R.id.bt_send).performClick();
		host.idle();
		// With no text typed the picture is still sent; bob receives exactly the stored file.
		byte[] sent = Files.readAllBytes(new File(sms("address=? AND protocol=1", "1002").getAsString("body")).toPath());
		assertArrayEquals(sent, bobReceivesPieces(new ContentValues()));
	}

	@Test
	public void aPictureDraftStaysWithItsChatWhenAnotherChatComesIn() throws Exception {
		Uri picked = albumPhoto();
		ActivityController<NewChatsBox> controller = Robolectric.buildActivity(NewChatsBox.class, chatIntent("Bob", "1002")).setup();
		NewChatsBox chat = controller.get();
		host.idle();
		Intent pick = choosePhoto(chat, 0, Intent.ACTION_PICK);
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		((EditText) chat.findViewById(R.id.et_send)).setText("The lake");
		// The same chat activity gets 1003's intent while holding 1002's picture and text: the
		// input drops the picture.
		controller.newIntent(chatIntent("陈静", "1003"));
		host.idle();
		assertEquals(null, ((EditText) chat.findViewById(R.id.et_send)).getCompoundDrawables()[0]);
		controller.pause().stop().destroy();
		// After that chat is destroyed, 1003 opens with no picture, and 1002 reopens with both
		// picture and text.
		assertEquals(null, ((EditText) openChat("陈静", "1003").findViewById(R.id.et_send)).getCompoundDrawables()[0]);
		EditText toBob = (EditText) openChat("Bob", "1002").findViewById(R.id.et_send);
		assertNotNull(toBob.getCompoundDrawables()[0]);
		assertEquals("The lake", toBob.getText().toString());
	}

	/** The drawable resources of the emoticon faces that a text view shows. */
	private static List<Integer> faces(TextView tv) {
		// One resource id per ImageSpan; text without spans gives an empty list.
		List<Integer> ids = new ArrayList<>();
		CharSequence text = tv.getText();
		if (text instanceof Spanned) {
			for (ImageSpan span : ((Spanned) text).getSpans(0, text.length(), ImageSpan.class)) {
				ids.add(shadowOf(span.getDrawable()).getCreatedFromResId());
			}
		}
		return ids;
	}

	@Test
	public void anEmoticonFromTheGridTravelsAsItsCodeAndShowsAsTheSameFace() throws Exception {
		// Emoticon code 24 plus plain text: the thread summary and bob's bubble must show face 24
		// as an image.
		String haha = StringUtil.EMOTICON_TEXT[24] + " back";
		bobSends(51, haha);
		assertTrue(host.waitFor(() -> threadRow("1002") != null, 10000));
		assertEquals(List.of(StringUtil.EMOTICON_DRAW[24]), faces((TextView) threadRow("1002").findViewById(R.id.tv_summary)));
		NewChatsBox chat = openChat("Bob", "1002");
		String theirs = sms("body=?", haha).getAsString("_id");
		assertEquals(List.of(StringUtil.EMOTICON_DRAW[24]), faces((TextView) bubble(chat, theirs).findViewById(R.id.rl_left).findViewById(R.id.tv_smstext)));

		chat.findViewById(R.id.image_upload).performClick();
		chat.findViewById(R.id.rl_emoticon).performClick();
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gv_facial);
		// The grid has one cell per face drawable.
		assertEquals(StringUtil.EMOTICON_DRAW.length, grid.getAdapter().getCount());
		// Cell 22 is clicked with its own view, position and id, and its face appears in the
		// input.
		grid.performItemClick(grid.getAdapter().getView(22, null, grid), 22, 22);
		EditText input = (EditText) chat.findViewById(R.id.et_send);
		assertEquals(List.of(StringUtil.EMOTICON_DRAW[22]), faces(input));
		input.getText().insert(0, "Nice ");
		chat.findViewById(R.id.bt_send).performClick();
		Pdu msg = bob.pollFor(2, 10000);
		msg.body.u32();
		msg.body.s16();
		// The face travels as its code EMOTICON_TEXT[22] after the typed text, and the right-hand
		// bubble shows the same face.
		assertEquals("Nice " + StringUtil.EMOTICON_TEXT[22], msg.body.s16());
		String mine = sms("body=?", "Nice " + StringUtil.EMOTICON_TEXT[22]).getAsString("_id");
		assertTrue(host.waitFor(() -> bubble(chat, mine) != null, 5000));
		assertEquals(List.of(StringUtil.EMOTICON_DRAW[22]), faces((TextView) bubble(chat, mine).findViewById(R.id.rl_right).findViewById(R.id.tv_smstext)));
	}

	/** Switches the chat to voice input and presses the talk button. */
	private View startTalking(NewChatsBox chat) throws Exception {
		chat.findViewById(R.id.image_upload).performClick();
		chat.findViewById(R.id.rl_mic_text).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.rl_audio_input).getVisibility());
		View mic = chat.findViewById(R.id.bt_audio);
		// Pressed at (-50, -50); the tests that send let go at the same point, while letting go on
		// the recorder's centre cancels.
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -50, -50, 0));
		// The recorder's output goes out every two seconds; wait until its first piece reached the server.
		assertTrue(host.waitFor(() -> host.server.received("1001").contains(34), 5000));
		return mic;
	}

	private static byte[] voice(int length) {
		byte[] voice = new byte[length];
		// Seeded, so a given length always gives the same bytes; the first six are replaced by the
		// AMR header.
		new java.util.Random(5).nextBytes(voice);
		System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, voice, 0, 6);
		return voice;
	}

	@Test
	public void holdTheTalkButtonToSendAVoiceMessage() throws Exception {
		NewChatsBox chat = openChat("Bob", "1002");
		View mic = startTalking(chat);
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -50, -50, 0));
		host.idle();
		ContentValues first = new ContentValues();
		byte[] voice = bobReceivesPieces(first);
		assertEquals(2, (int) first.getAsInteger("protocol"));
		// About two seconds of 20 ms frames of 32 bytes, measured in whole seconds plus one.
		String seconds = Integer.toString((voice.length - 6) / 32 * 20 / 1000 + 1);
		// More than 50 frames of 32 bytes after the header, which at 20 ms each is over one
		// second.
		assertTrue(voice.length > 6 + 50 * 32);
		// The stored row's size and duration must match the bytes bob got, and its type must not
		// be 4.
		assertTrue(host.waitFor(() -> smsHas("size", Integer.toString(voice.length), "address=? AND protocol=2", "1002")
				&& smsHas("duration", seconds, "address=? AND protocol=2", "1002") && !smsHas("type", "4", "address=? AND protocol=2", "1002"), 10000));
		assertArrayEquals(voice, Files.readAllBytes(new File(sms("address=? AND protocol=2", "1002").getAsString("body")).toPath()));
	}

	@Test
	public void aTapTooShortToRecordSendsNothingAndFreesTheTalkButton() throws Exception {
		NewChatsBox chat = openChat("Bob", "1002");
		chat.findViewById(R.id.image_upload).performClick();
		chat.findViewById(R.id.rl_mic_text).performClick();
		View mic = chat.findViewById(R.id.bt_audio);
		// Let go at once: the microphone has written no frame yet, so its recorder fails to stop.
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -50, -50, 0));
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -50, -50, 0));
		// Right after the quick release the button's label is back to press_to_talk.
		assertEquals(chat.getString(R.string.press_to_talk), text(chat.getWindow().getDecorView(), R.id.tv_mic_text));
		// Waits past the two-second send interval, so a late piece would be stored by now.
		Thread.sleep(2500);
		host.idle();
		assertEquals(null, sms("address=? AND protocol=2", "1002"));
	}

	@Test
	public void releasingOnTheRecorderCancelsTheVoiceMessage() throws Exception {
		NewChatsBox chat = openChat("Bob", "1002");
		View mic = startTalking(chat);
		View recorder = chat.findViewById(R.id.rl_audio_recorder);
		// The recorder's centre, from its bounds, is the release point, which cancels the
		// recording.
		float x = (recorder.getLeft() + recorder.getRight()) / 2f;
		float y = (recorder.getTop() + recorder.getBottom()) / 2f;
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// The voice row leaves the table.
		assertTrue(host.waitFor(() -> sms("address=? AND protocol=2", "1002") == null, 5000));
		while (true) {
			Codec.In in = bob.pollFor(34, 10000).body;
			in.u32();
			in.s16();
			in.u8();
			in.s16();
			in.s8();
			long size = in.u32();
			// Pieces are read until the one with duration 65535, which must carry size 0.
			if (in.u16() == 65535) {
				assertEquals(0, size);
				break;
			}
		}
	}

	@Test
	public void aVoiceMessageFromBobPlaysWhenItsBubbleIsTapped() throws Exception {
		byte[] voice = voice(6000);
		// 6000 bytes: pieces of 4096 and 1904, the second carrying duration 3.
		bobSendsPieces(61, 2, "", voice, 3);
		assertTrue(host.waitFor(() -> smsHas("flag", "0", "address=? AND protocol=2", "1002"), 10000));
		ContentValues row = sms("address=? AND protocol=2", "1002");
		assertEquals("3", row.getAsString("duration"));
		assertArrayEquals(voice, Files.readAllBytes(new File(row.getAsString("body")).toPath()));
		NewChatsBox chat = openChat("Bob", "1002");
		View bubble = bubble(chat, row.getAsString("_id"));
		// The bubble shows the duration in seconds followed by a double quote.
		assertEquals("3\"", text(bubble.findViewById(R.id.rl_left), R.id.tv_duration));
		ListView list = (ListView) chat.findViewById(R.id.lv_message);
		list.performItemClick(bubble, list.getFirstVisiblePosition() + list.indexOfChild(bubble), 0);
		host.idle();
		// Tapping plays the voice and the bubble shows the stop icon; the receipt names bob's id
		// 61.
		assertEquals(R.drawable.mic_stop_btn, drawable(bubble(chat, row.getAsString("_id")).findViewById(R.id.rl_left), R.id.iv_audio));
		assertEquals(61, bobGetsReadReceipt());
	}

	/** Pulls the threads list down past its bar and lets go, as a finger would. */
	private void pullDownTheThreads() {
		View pull = host.tab.findViewById(R.id.pd_blog_list);
		// Press at y 10, drag through 200 to 1000 and let go at 1000, all at x 100.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 200 },
				{ MotionEvent.ACTION_MOVE, 1000 }, { MotionEvent.ACTION_UP, 1000 } }) {
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
		}
	}

	private void removeTheThread(String weiboId) throws InterruptedException {
		assertTrue(host.waitFor(() -> threadRow(weiboId) != null, 10000));
		longPressAndChoose(host.tab, R.id.lv_content, threadRow(weiboId), R.id.item_remove_thread);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		confirm();
		// Once the dialog has answered, a tap on the row before the list drops it opens nothing.
		while (dialog.isShowing()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		ListView list = (ListView) host.tab.findViewById(R.id.lv_content);
		list.performItemClick(threadRow(weiboId), list.getFirstVisiblePosition() + list.indexOfChild(threadRow(weiboId)), 0);
		// The tap on the removed row must start no activity.
		assertNull(shadowOf(host.tab).getNextStartedActivity());
		// Then both the stored thread and its row are gone.
		assertTrue(host.waitFor(() -> !threadStored(weiboId) && threadRow(weiboId) == null, 5000));
	}

	@Test
	public void pullingTheThreadsDownBringsBackRecentChats() throws Exception {
		bobSends(81, "Old news");
		// 1.1 s apart, so the two texts' times differ by more than a second.
		Thread.sleep(1100);
		bobSends(82, "Still there?");
		assertTrue(host.waitFor(() -> sms("body=?", "Still there?") != null, 10000));
		removeTheThread("1002");
		assertEquals(null, sms("address=?", "1002"));
		// After the removal nothing of 1002 is stored; the pull brings the thread back with the
		// later text as summary and the earlier one stored read.
		pullDownTheThreads();
		assertTrue(host.waitFor(() -> threadRow("1002") != null, 10000));
		assertEquals("Still there?", text(threadRow("1002"), R.id.tv_summary));
		assertTrue(smsHas("read", "1", "body=? AND type=1", "Old news"));
	}

	@Test
	public void earlierMessagesLoadFromTheServer() throws Exception {
		for (int i = 1; i <= 25; i++) {
			// Bob's local ids 101 to 125, texts m1 to m25.
			bobSends(100 + i, "m" + i);
		}
		assertTrue(host.waitFor(() -> sms("body=?", "m25") != null, 20000));
		// The first message is gone from the phone, but not from the server.
		host.service.get().sendBroadcast(new Intent("torribexUserLogInAndOut").putExtra("ActionType", 22)
				.putExtra("email", Long.parseLong(sms("body=?", "m1").getAsString("_id"))).putExtra("password", "1002"));
		// The broadcast carries ActionType 22, m1's row id under email and the address under
		// password; m1 must then leave the table.
		assertTrue(host.waitFor(() -> sms("body=?", "m1") == null, 5000));

		NewChatsBox chat = openChat("Bob", "1002");
		ListView list = (ListView) chat.findViewById(R.id.lv_message);
		// Child 0 of the message list is the row that loads more; the list holds it plus the 20
		// latest texts.
		View more = list.getChildAt(0);
		assertTrue(host.waitFor(() -> more.getVisibility() == View.VISIBLE, 10000));
		assertEquals(1 + 20, list.getAdapter().getCount());
		// Tapping it loads the rest from the server, m1 included: 1 + 25 items.
		list.performItemClick(more, 0, 0);
		assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 1 + 25, 10000));
		assertNotNull(sms("body=?", "m1"));
	}

	@Test
	public void aPictureFromRecentChatsShowsItsThumbnailAndDownloadsOnATap() throws Exception {
		File photo = new File(host.service.get().getCacheDir(), "harbour.jpg");
		writePhoto(photo, 160, 120);
		byte[] file = Files.readAllBytes(photo.toPath());
		bobSendsPieces(91, 1, "Harbour", file, 0);
		// Waits until the picture is complete and has a global id.
		assertTrue(host.waitFor(() -> smsHas("flag", "0", "address=? AND protocol=1", "1002")
				&& !smsHas("global_id", "0", "address=? AND protocol=1", "1002"), 10000));
		removeTheThread("1002");
		pullDownTheThreads();
		// After removing and pulling back the thread, the thumbnail column holds a path, and that
		// file has the whole photo's bytes.
		assertTrue(host.waitFor(() -> sms("address=? AND protocol=1 AND thumbnail LIKE '/%'", "1002") != null, 10000));
		ContentValues row = sms("address=? AND protocol=1", "1002");
		assertEquals("Harbour", row.getAsString("subject"));
		assertArrayEquals(file, Files.readAllBytes(new File(row.getAsString("thumbnail")).toPath()));

		NewChatsBox chat = openChat("Bob", "1002");
		String id = row.getAsString("_id");
		View left = bubble(chat, id).findViewById(R.id.rl_left);
		assertNotNull(((ImageView) left.findViewById(R.id.iv_piccontent)).getDrawable());
		// The bubble shows the thumbnail and the download_big_image tip; a tap downloads the full
		// picture, status reaches its length and a download_success toast follows.
		assertEquals(chat.getString(R.string.download_big_image), text(left, R.id.tv_tip));
		ListView list = (ListView) chat.findViewById(R.id.lv_message);
		list.performItemClick(bubble(chat, id), list.getFirstVisiblePosition() + list.indexOfChild(bubble(chat, id)), 0);
		assertTrue(host.waitFor(() -> smsHas("status", Integer.toString(file.length), "_id=?", id), 10000));
		assertArrayEquals(file, Files.readAllBytes(new File(sms("_id=?", id).getAsString("body")).toPath()));
		assertTrue(host.waitFor(() -> chat.getString(R.string.download_success).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000));
	}

	/** One packet the server answered: its cmd and a reader over its body. */
	static final class Pdu {
		final int cmd;
		/**
		 * The reply's trans id, which pollFor sends back as its ack.
		 */
		final long transId;
		final Codec.In body;

		Pdu(int cmd, long transId, Codec.In body) {
			this.cmd = cmd;
			this.transId = transId;
			this.body = body;
		}
	}

	/** The second account: a plain client of the stub server's protocol, one socket per request. */
	final class Peer {
		private String session = new String(new byte[36], StandardCharsets.US_ASCII);
		/**
		 * Counts up with every request, so bob's first request carries 1.
		 */
		private long transId;
		/**
		 * The trans id of the latest poll reply, sent with the next poll.
		 */
		private long ack;

		Peer(String account, String password) throws IOException {
			// Command 7 with 1, the client name peer, the account and the password; the answer's
			// first byte must be 0, and its next string becomes the session.
			Pdu r = send(7, XmsServer.body().u8(1).s16("peer").s16(account).s16(password).bytes());
			assertEquals(0, r.body.u8());
			session = r.body.s16();
		}

		Pdu send(int cmd, byte[] body) throws IOException {
			// The request header is the command, the session's ASCII bytes, the next trans id and
			// the body length; the body follows.
			byte[] packet = new Codec.Out().u16(cmd).raw(session.getBytes(StandardCharsets.US_ASCII)).u32(++transId)
					.u32(body.length).raw(body).bytes();
			// A new socket per request, closed once the reply is read.
			try (Socket s = new Socket(XmsConn.XMS_HOST, XmsConn.XMS_PORT)) {
				OutputStream out = s.getOutputStream();
				out.write(("POST / HTTP/1.0\r\nContent-Length: " + packet.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(packet);
				out.flush();
				InputStream in = s.getInputStream();
				int length = 0;
				String line;
				// Header lines are read up to the blank line or the end of the stream; only
				// Content-Length, matched in any case, is kept.
				while (!(line = line(in)).isEmpty()) {
					if (line.toLowerCase().startsWith("content-length:")) {
						// 15 is the length of "content-length:".
						length = Integer.parseInt(line.substring(15).trim());
					}
				}
				// The reply header is the command, the trans id and a further 32-bit field that is
				// skipped; unlike the request, it has no session.
				Codec.In pdu = new Codec.In(in.readNBytes(length), 0);
				int cmdIn = pdu.u16();
				long trans = pdu.u32();
				pdu.u32();
				return new Pdu(cmdIn, trans, pdu);
			}
		}

		private String line(InputStream in) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int c;
			// Reads one byte at a time up to a newline or the end of the stream, dropping carriage
			// returns.
			while ((c = in.read()) >= 0 && c != '\n') {
				if (c != '\r') {
					b.write(c);
				}
			}
			return b.toString(StandardCharsets.US_ASCII);
		}

		/** Polls (holding one second each) until the server pushes the command. */
		Pdu pollFor(int cmd, long millis) throws IOException {
			long end = System.currentTimeMillis() + millis;
			while (System.currentTimeMillis() < end) {
				// The host is idled before each poll, as the tests do between their own steps.
				host.idle();
				// Each reply's trans id becomes the next ack, whatever its command; replies with
				// another command are dropped.
				Pdu p = send(3, XmsServer.body().u32(ack).u32(0).u16(20000).u8(100).u8(100).u16(1).bytes());
				ack = p.transId;
				if (p.cmd == cmd) {
					return p;
				}
			}
			// After the limit the error lists alice's commands and whether her connection is
			// online.
			throw new AssertionError("no push " + cmd + "; alice sent " + host.server.received("1001") + ", app online "
					+ host.service.get().getConnectionController().isOnLine());
		}
	}
}
