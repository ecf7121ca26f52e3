package cn.torribex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import cn.torribex.builder.bodybuilder.ContactsSyncBuilder;
import cn.torribex.contacts.UnsyncContactNew;
import cn.torribex.host.Host;
import cn.torribex.receiver.UIActionReceiver;
import cn.torribex.stub.XmsServer;
import cn.torribex.table.TableCollection;
import cn.torribex.view.NewThreadsView;
import cn.torribex.view.TabMainFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The contacts and SMS sync jobs, each run from the launcher screen against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * Both are set anew before every test, so no test sees another test's Host or screen.
	 */
	private Host host;
	private TabMainFrame screen;

	@Before
	public void start() throws Exception {
		host = new Host();
		screen = host.launch();
	}

	@After
	public void stop() throws Exception {
		// Runs after every test, whether it passed or threw, so each host is closed before the
		// next one launches.
		host.close();
	}

	private void logInAsAlice() throws Exception {
		// Waits up to 10 s for the register button, so the login only starts once that screen is
		// showing.
		assertTrue(host.waitFor(() -> screen.findViewById(R.id.button_register) != null, 10000));
		host.login("alice", "alice123");
	}

	private void logInWithFirstSyncDone() throws Exception {
		logInAsAlice();
		// Both conditions must hold: the tabs show NewThreadsView and the service reports its
		// first sync as done.
		assertTrue(host.waitFor(() -> host.tab instanceof NewThreadsView && host.service.get().isFirstSyncDone(), 30000));
	}

	private boolean waitFor(BooleanSupplier condition) throws Exception {
		// The usual 20 s limit for the checks made after login.
		return host.waitFor(condition, 20000);
	}

	/** Lets the app run on for a while, for checking that nothing more happens. */
	private void settle() throws Exception {
		// The condition is never true, so this always waits the full two seconds, and its result
		// is ignored.
		host.waitFor(() -> false, 2000);
	}

	/**
	 * Runs the main looper one task at a time until the tabs show, noting the screen's texts after
	 * each task: the import screen may pass through its progress texts within one idle.
	 */
	private List<String> textsUntilTabsShow() throws Exception {
		List<String> seen = new ArrayList<>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The 30 s deadline ends the loop even if the tabs never show; the texts seen so far are
		// returned, and the caller's assertions then fail.
		long end = System.currentTimeMillis() + 30000;
		while (screen.findViewById(R.id.edit_item_tab_host) == null && System.currentTimeMillis() < end) {
			// Nothing is queued on the main looper yet, so sleep 5 ms and let other threads post
			// tasks rather than spin.
			if (looper.isIdle()) {
				Thread.sleep(5);
			} else {
				looper.runOneTask();
				// Texts are noted after every single task, so a progress text shown and replaced
				// within one idle still lands in the list; duplicates are kept.
				seen.addAll(host.texts());
			}
		}
		return seen;
	}

	private TableCollection tables() {
		// Read anew on each call, so conditions polled in lambdas see the service's current
		// tables.
		return host.service.get().getAllTables();
	}

	@Test
	public void firstSyncUploadsThePhonesContactsWithProgress() throws Exception {
		// Keeps the raw contact ids that addContact returns, for checking their global ids at the
		// end.
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < 7; i++) {
			ids.add(host.contacts.addContact("Friend " + i, "1380000000" + i));
		}
		logInAsAlice();
		// Collects the screen's texts from the login until the tabs appear, so the import screen's
		// progress texts can be checked.
		List<String> seen = textsUntilTabsShow();
		// The texts loop stops as soon as the tab host exists, which may be before the first sync
		// is done, so that is waited for as well.
		assertTrue(host.waitFor(() -> host.tab instanceof NewThreadsView && host.service.get().isFirstSyncDone(), 30000));
		// The seen texts are the failure message, to show what the screen passed through.
		assertTrue(seen.toString(), seen.stream().anyMatch(t -> t.startsWith("Importing contacts:")));
		assertEquals(7, host.server.contacts("1001").size());
		assertTrue(host.server.contacts("1001").containsValue("Friend 6"));
		List<Integer> sent = host.server.received("1001");
		// Counts frames by command number: exactly two with 27 for these seven contacts, and the
		// first 96 must come after the last 27.
		assertEquals(2, sent.stream().filter(c -> c == 27).count());
		assertTrue(sent.indexOf(96) > sent.lastIndexOf(27));
		// Every queued contact was uploaded, so the unsynced table is empty.
		assertEquals(0, tables().unSyncContactsTable.getRowCount());
		// Each local raw contact id must map to a global id that the server holds as a key.
		for (long id : ids) {
			assertTrue(host.server.contacts("1001").containsKey(tables().contactsIdMap.getGlobalId(id)));
		}
	}

	@Test
	public void laterChangesOnThePhoneReachTheServer() throws Exception {
		long ann = host.contacts.addContact("Ann", "111");
		long ben = host.contacts.addContact("Ben", "222");
		logInWithFirstSyncDone();
		assertEquals(2, host.server.contacts("1001").size());
		// Ann's global id is kept to check that a rename changes that same server entry rather
		// than adding another.
		long annGid = tables().contactsIdMap.getGlobalId(ann);

		// A contact added after the first sync must reach the server and get a global id of its
		// own; -1 means no mapping.
		long cat = host.contacts.addContact("Cat", "333");
		assertTrue(waitFor(() -> host.server.contacts("1001").containsValue("Cat")));
		assertTrue(waitFor(() -> tables().contactsIdMap.getGlobalId(cat) != -1));

		ContentResolver cr = host.service.get().getContentResolver();
		ContentValues name = new ContentValues();
		name.put(StructuredName.DISPLAY_NAME, "Anna");
		// Changes only Ann's name row, chosen by her raw contact id and the name mimetype.
		cr.update(Data.CONTENT_URI, name, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
				new String[] { Long.toString(ann), StructuredName.CONTENT_ITEM_TYPE });
		assertTrue(waitFor(() -> "Anna".equals(host.server.contacts("1001").get(annGid))));

		cr.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, ben), null, null);
		assertTrue(waitFor(() -> !host.server.contacts("1001").containsValue("Ben")));
		// Comparing as a list also checks the order: the renamed entry keeps Ann's place and Cat
		// follows it.
		assertEquals(List.of("Anna", "Cat"), new ArrayList<>(host.server.contacts("1001").values()));
		assertTrue(waitFor(() -> tables().unSyncContactsTable.getRowCount() == 0));
		assertTrue(waitFor(() -> tables().contactsIdMap.getGlobalId(ben) == -1));
		// One 27 from the first sync of two contacts and one for each of the three later changes:
		// the add, the rename and the delete.
		assertEquals(4, host.server.received("1001").stream().filter(c -> c == 27).count());
		// The contacts sync lock must be released once this work is done.
		assertTrue(waitFor(() -> !host.service.get().getShortPost().isSyncContactsLock()));
	}

	@Test
	public void aContactDeletedOnTheServerLeavesThePhone() throws Exception {
		long ann = host.contacts.addContact("Ann", "111");
		long ben = host.contacts.addContact("Ben", "222");
		logInWithFirstSyncDone();
		// Deleting Ben's global id on the server must drop his mapping and remove his raw contact
		// from the phone.
		long benGid = tables().contactsIdMap.getGlobalId(ben);
		host.server.deleteContact("1001", benGid);
		assertTrue(waitFor(() -> tables().contactsIdMap.getGlobalId(ben) == -1));
		ContentResolver cr = host.service.get().getContentResolver();
		// Only raw contacts not marked deleted are counted, so the query finds just Ann's.
		try (Cursor c = cr.query(RawContacts.CONTENT_URI, null, RawContacts.DELETED + "=0", null,
				RawContacts._ID)) {
			assertEquals(1, c.getCount());
			assertTrue(c.moveToFirst());
			assertEquals(ann, c.getLong(c.getColumnIndex(RawContacts._ID)));
		}
		assertEquals(List.of("Ann"), new ArrayList<>(host.server.contacts("1001").values()));
		// After letting the app run on, the server must still have only the first sync's 27:
		// removing Ben from the phone sends no further 27 frame.
		settle();
		assertEquals(1, host.server.received("1001").stream().filter(c -> c == 27).count());
		// Ann, untouched, keeps her mapping.
		assertTrue(tables().contactsIdMap.getGlobalId(ann) != -1);
	}

	/**
	 * Joins one raw contact's phone numbers with commas, in data row order; the result is an empty
	 * string when it has none.
	 */
	private String phoneOf(ContentResolver cr, long rawId) {
		try (Cursor c = cr.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=? AND "
				+ Data.MIMETYPE + "=?", new String[] { Long.toString(rawId), Phone.CONTENT_ITEM_TYPE }, Data._ID)) {
			List<String> numbers = new ArrayList<>();
			while (c.moveToNext()) {
				numbers.add(c.getString(c.getColumnIndex(Phone.NUMBER)));
			}
			return String.join(",", numbers);
		}
	}

	@Test
	public void contactsTheServerHoldsAreMergedIntoThePhone() throws Exception {
		// Before login the server holds Zoe and Ann, and the phone holds Ann, with the same
		// number, and Ben.
		long zoeGid = host.server.keepContact("1001", "Zoe", "555");
		long annGid = host.server.keepContact("1001", "Ann", "111");
		long ann = host.contacts.addContact("Ann", "111");
		long ben = host.contacts.addContact("Ben", "222");
		logInWithFirstSyncDone();
		// Waits for a frame with command 40 to reach the server; after it, Zoe must have a local
		// raw contact carrying her number.
		assertTrue(waitFor(() -> host.server.received("1001").contains(40)));
		long zoe = tables().contactsIdMap.getLocalId(zoeGid);
		assertTrue(zoe > 0);
		ContentResolver cr = host.service.get().getContentResolver();
		assertEquals("555", phoneOf(cr, zoe));
		// The server's Ann is matched to the phone's existing Ann instead of getting a second raw
		// contact.
		assertEquals(ann, tables().contactsIdMap.getLocalId(annGid));
		assertEquals("111", phoneOf(cr, ann));
		// Ben, known only to the phone, is uploaded, and the server lists its own two contacts
		// first, then Ben.
		assertTrue(waitFor(() -> host.server.contacts("1001").containsValue("Ben")));
		assertTrue(waitFor(() -> tables().unSyncContactsTable.getRowCount() == 0));
		assertEquals(List.of("Zoe", "Ann", "Ben"), new ArrayList<>(host.server.contacts("1001").values()));
		assertTrue(tables().contactsIdMap.getGlobalId(ben) != -1);
	}

	@Test
	public void theCheckDiffsThePhoneAgainstTheLastSyncedContacts() throws Exception {
		long ann = host.contacts.addContact("Ann", "111");
		long ben = host.contacts.addContact("Ben", "222");
		logInWithFirstSyncDone();
		// Cancelling the long poll's tasks takes the app offline, so the changes below stay in the
		// unsynced table for the check to compare.
		host.service.get().getLongPoll().mobileCancelTasks();
		assertTrue(host.waitFor(() -> !host.service.get().getConnectionController().isOnLine(), 5000));
		long cat = host.contacts.addContact("Cat", "333");
		ContentResolver cr = host.service.get().getContentResolver();
		ContentValues number = new ContentValues();
		number.put(Phone.NUMBER, "112");
		cr.update(Data.CONTENT_URI, number, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
				new String[] { Long.toString(ann), Phone.CONTENT_ITEM_TYPE });
		cr.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, ben), null, null);
		// Ann's changed number, Ben's deletion and the added Cat must leave flags 2, 4 and 1
		// against their raw contact ids.
		Map<Long, Integer> expected = Map.of(ann, 2, ben, 4, cat, 1);
		assertTrue(waitFor(() -> expected.equals(unsyncedFlags())));
		// While the changes wait, the last-synced table still holds the two contacts of the first
		// sync.
		assertEquals(2, tables().lastSyncContactsTable.getRowCount());
		// The changed contact's rows start the phone's data, and its new fields are kept for the next check.
		try (Cursor c = tables().fieldsTable.query(null, "raw_contact_id=? AND data1=?",
				new String[] { Long.toString(ann), "112" }, null)) {
			assertEquals(1, c.getCount());
		}
	}

	/**
	 * Maps each unsynced row's _id to its flag; a repeated _id would keep only its last flag.
	 */
	private Map<Long, Integer> unsyncedFlags() {
		Map<Long, Integer> flags = new HashMap<>();
		try (Cursor c = tables().unSyncContactsTable.query(null, null, null, null)) {
			while (c.moveToNext()) {
				flags.put(c.getLong(c.getColumnIndex("_id")), c.getInt(c.getColumnIndex("flag")));
			}
		}
		return flags;
	}

	@Test
	public void aNewContactPacksAsTheProtocolsItem() throws Exception {
		// Four other contacts are added first, so Al is not the only contact on the phone.
		for (int i = 0; i < 4; i++) {
			host.contacts.addContact("Other " + i, "9" + i);
		}
		long al = host.contacts.addContact("Al", "12");
		// Builds the _id and flag row that the constructor reads, with Al's id and flag 1;
		// moveToFirst puts the cursor on it.
		MatrixCursor row = new MatrixCursor(new String[] { "_id", "flag" });
		row.addRow(new Object[] { al, 1 });
		row.moveToFirst();
		UnsyncContactNew contact = new UnsyncContactNew(row, host.service.get());
		// Feeds Al's data rows in _id order, which is the name row and then the number row as
		// addContact inserts them; endInsert then finishes the contact.
		try (Cursor c = host.service.get().getContentResolver().query(Data.CONTENT_URI, null,
				Data.RAW_CONTACT_ID + "=?", new String[] { Long.toString(al) }, Data._ID)) {
			while (c.moveToNext()) {
				contact.insertField(c);
			}
		}
		contact.endInsert();
		// The packed item must match the expected bytes exactly, compared as hex text.
		byte[] item = new ContactsSyncBuilder().buildBodyArray(contact.content);
		assertEquals("01 05 00 00 00 04 00 41 00 6c 00 00 00 01 00 00 00 0c 00 4d 00 6f 00 62 00 69 00 6c 00 65 00 04 00"
				+ " 31 00 32 00 02 08 06", hex(item));
	}

	/**
	 * Writes each byte as two lowercase hex digits, separated by single spaces; the mask keeps
	 * negative bytes to two digits, so -1 gives "ff" rather than "ffffffff".
	 */
	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(s.length() == 0 ? "" : " ").append(String.format("%02x", x & 0xff));
		}
		return s.toString();
	}

	/**
	 * Reads one SMS's read column through its content URI, giving -1 when no row has that id.
	 */
	private int readOf(long smsId) {
		try (Cursor c = host.service.get().getContentResolver().query(
				Uri.parse("content://sms/" + smsId), new String[] { "read" }, null, null, null)) {
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}

	@Test
	public void thePhonesSmsAreBackedUpAfterLoginAndOnArrival() throws Exception {
		// Two messages stored before login must be uploaded by the sync that follows the login.
		long in = host.sms.addSms("13800000001", "hello", 1);
		long out = host.sms.addSms("13800000001", "hi back", 2);
		logInAsAlice();
		assertTrue(waitFor(() -> host.server.sms("1001").size() == 2));
		assertTrue(waitFor(() -> tables().unSyncSmsTable.getRowCount() == 0));
		assertTrue(host.server.sms("1001").containsKey(tables().smsIdMap.getGlobalId(in)));
		assertEquals("hi back", host.server.sms("1001").get(tables().smsIdMap.getGlobalId(out)));

		// A message arriving after login must also be uploaded and mapped, leaving no unsynced
		// rows.
		long later = host.sms.addSms("13800000002", "new one", 1);
		assertTrue(waitFor(() -> tables().smsIdMap.getGlobalId(later) != -1
				&& tables().unSyncSmsTable.getRowCount() == 0));
		assertEquals("new one", host.server.sms("1001").get(tables().smsIdMap.getGlobalId(later)));
		// All three messages are now last synced, and command 25 came twice: once for the two
		// messages at login and once for the later one.
		assertEquals(3, tables().lastSyncSmsTable.getRowCount());
		assertEquals(2, host.server.received("1001").stream().filter(c -> c == 25).count());
	}

	@Test
	public void anSmsDeletedFromThePhoneIsDeletedOnTheServer() throws Exception {
		long first = host.sms.addSms("13800000001", "keep me", 1);
		long second = host.sms.addSms("13800000001", "drop me", 1);
		logInAsAlice();
		assertTrue(waitFor(() -> host.server.sms("1001").size() == 2));
		assertTrue(waitFor(() -> tables().unSyncSmsTable.getRowCount() == 0));
		// Deleting the second message through the SMS provider must remove it from the server.
		host.service.get().getContentResolver().delete(Uri.parse("content://sms/" + second), null, null);
		assertTrue(waitFor(() -> !host.server.sms("1001").containsValue("drop me")));
		assertEquals(List.of("keep me"), new ArrayList<>(host.server.sms("1001").values()));
		assertTrue(waitFor(() -> tables().unSyncSmsTable.getRowCount() == 0));
		// Its mapping is gone, the kept message keeps its own, and only one message remains last
		// synced.
		assertEquals(-1, tables().smsIdMap.getGlobalId(second));
		assertTrue(tables().smsIdMap.getGlobalId(first) != -1);
		assertEquals(1, tables().lastSyncSmsTable.getRowCount());
	}

	@Test
	public void smsDeletedBeforeTheirUploadAreAllMarkedDeleted() throws Exception {
		logInWithFirstSyncDone();
		// Going offline keeps the two new messages in the unsynced table instead of uploading
		// them.
		host.service.get().getLongPoll().mobileCancelTasks();
		assertTrue(host.waitFor(() -> !host.service.get().getConnectionController().isOnLine(), 5000));
		long one = host.sms.addSms("13800000001", "one", 1);
		long two = host.sms.addSms("13800000001", "two", 1);
		assertTrue(waitFor(() -> tables().unSyncSmsTable.getRowCount() == 2));
		ContentResolver cr = host.service.get().getContentResolver();
		cr.delete(Uri.parse("content://sms/" + one), null, null);
		cr.delete(Uri.parse("content://sms/" + two), null, null);
		// Deleting both before any upload must set both rows' flags to 4 rather than drop the
		// rows.
		assertTrue(waitFor(() -> List.of(4, 4).equals(unsyncedSmsFlags())));
	}

	/**
	 * Flags of the unsynced SMS rows, in the cursor's order.
	 */
	private List<Integer> unsyncedSmsFlags() {
		List<Integer> flags = new ArrayList<>();
		try (Cursor c = tables().unSyncSmsTable.query(null, null, null, null)) {
			while (c.moveToNext()) {
				flags.add(c.getInt(c.getColumnIndex("flag")));
			}
		}
		return flags;
	}

	@Test
	public void aMarkReadFromTheServerReadsThePhonesSms() throws Exception {
		long a = host.sms.addSms("13800000001", "one", 1);
		long b = host.sms.addSms("13800000001", "two", 1);
		logInAsAlice();
		assertTrue(waitFor(() -> host.server.sms("1001").size() == 2));
		assertTrue(waitFor(() -> tables().unSyncSmsTable.getRowCount() == 0));
		NotificationManager nm = host.service.get().nm;
		// Posts notification 1 so the test can see the app cancel it when the server marks a
		// message read.
		nm.notify(1, new Notification());
		// Only a's global id is marked read: a's read column must become 1 and notification 1 must
		// go, while b stays 0.
		host.server.markSmsRead("1001", List.of(tables().smsIdMap.getGlobalId(a)));
		assertTrue(waitFor(() -> readOf(a) == 1 && shadowOf(nm).getNotification(1) == null));
		assertEquals(0, readOf(b));
		settle();
		// Marking a message read must not cause another upload: command 25 is still seen only
		// once.
		assertEquals(1, host.server.received("1001").stream().filter(c -> c == 25).count());
	}

	@Test
	public void theNextMergeDropsItsOwnContactThatAPhoneContactNowDuplicates() throws Exception {
		// The server holds Zoe and the phone holds Zoey with another number; after the first merge
		// the server holds both.
		host.server.keepContact("1001", "Zoe", "555");
		long zoey = host.contacts.addContact("Zoey", "777");
		logInWithFirstSyncDone();
		assertTrue(waitFor(() -> host.server.received("1001").contains(40)
				&& tables().unSyncContactsTable.getRowCount() == 0 && host.server.contacts("1001").size() == 2));
		ContentResolver cr = host.service.get().getContentResolver();
		ContentValues name = new ContentValues();
		name.put(StructuredName.DISPLAY_NAME, "Zoe");
		// Renaming Zoey to Zoe leaves the server holding two contacts named Zoe.
		cr.update(Data.CONTENT_URI, name, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
				new String[] { Long.toString(zoey), StructuredName.CONTENT_ITEM_TYPE });
		assertTrue(waitFor(() -> host.server.contacts("1001").values().stream().filter("Zoe"::equals).count() == 2));
		settle();
		// Sends the UI action broadcast with the favourites-refresh type, which must lead to a
		// second frame with command 40.
		host.service.get().sendBroadcast(new Intent("torribexUserLogInAndOut")
				.putExtra(UIActionReceiver.ACTION_TYPE, UIActionReceiver.TYPE_FAVS_REFRESH));
		assertTrue(waitFor(() -> host.server.received("1001").stream().filter(c -> c == 40).count() == 2));
		// After that merge only one raw contact is left undeleted, and Zoey's now holds both
		// numbers, her own first.
		try (Cursor c = cr.query(RawContacts.CONTENT_URI, null, RawContacts.DELETED + "=0", null, null)) {
			assertEquals(1, c.getCount());
		}
		assertEquals("777,555", phoneOf(cr, zoey));
	}

	@Test
	public void aMergePushedWhileTheTabsShowReturnsToTheTabs() throws Exception {
		logInWithFirstSyncDone();
		// Pushes a command 35 frame whose body is built field by field and carries a contact with
		// global id 7999; the push call must return 1.
		assertEquals(1, host.server.push("1001", 35, XmsServer.body().u16(1).u16(1).u8(1).u32(7999).s16("Zoe").s16("")
				.u16(1).u16(0).s16("Mobile").s16("555").u8(2).u8(8).u8(6).bytes()));
		// The app must answer with a 40 frame and map 7999 to a local raw contact.
		assertTrue(waitFor(() -> host.server.received("1001").contains(40) && tables().contactsIdMap.getLocalId(7999) > 0));
		// Afterwards the tabs show NewThreadsView again and the service's view state is back to 0.
		assertTrue(waitFor(() -> host.tab instanceof NewThreadsView && host.service.get().sm.getViewState() == 0));
	}
}
