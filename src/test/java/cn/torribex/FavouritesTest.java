/*
 * Robolectric tests drive the favourites tab of the main screen against a stub server that already
 * holds alice's friends Bob and 陈静. Before each test the screen is launched, alice logs in and the
 * first sync finishes. Each test then switches tabs, types into search boxes, clicks rows or makes
 * other stub accounts act, and checks visible texts, toasts, started intents and rows of the
 * favourites table. Outcomes that depend on server traffic or list reloads are checked through
 * host.waitFor with a limit in milliseconds rather than asserted at once. The helpers share the
 * host and screen fields, which start() sets fresh for every test.
 */
package cn.torribex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.torribex.host.Host;
import cn.torribex.stub.XmsServer;
import cn.torribex.table.TableCollection;
import cn.torribex.view.NewChatsBox;
import cn.torribex.view.NewFavoritesView;
import cn.torribex.view.NewThreadsView;
import cn.torribex.view.SearchFavsView;
import cn.torribex.view.SettingView;
import cn.torribex.view.TabMainFrame;
import cn.torribex.view.UserInfoView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The favourites jobs, each run from the launcher screen, logged in as alice on the stub server. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
	/**
	 * Set anew in start() before each test and released in stop(), so no state carries between
	 * tests except what the stub server itself holds.
	 */
	private Host host;
	private TabMainFrame screen;

	@Before
	public void start() throws Exception {
		host = new Host();
		screen = host.launch();
		assertTrue(host.waitFor(() -> screen.findViewById(R.id.button_register) != null, 10000));
		host.login("alice", "alice123");
		assertTrue(host.waitFor(() -> host.tab instanceof NewThreadsView && screen.isOnLine(), 20000));
		assertTrue(host.waitFor(() -> host.service.get().isFirstSyncDone(), 10000));
	}

	@After
	public void stop() throws Exception {
		host.close();
	}

	/**
	 * Tab index 1 is the favourites tab; host.tab follows the current tab, so the cast is made
	 * only after the wait has seen a NewFavoritesView.
	 */
	private NewFavoritesView favourites() throws Exception {
		screen.tab_host.setCurrentTab(1);
		assertTrue(host.waitFor(() -> host.tab instanceof NewFavoritesView, 5000));
		return (NewFavoritesView) host.tab;
	}

	/**
	 * The list is the first child of ll_content: an ExpandableListView in grouped mode or a plain
	 * ListView in alphabetical mode, so callers cast for the mode they expect.
	 */
	private static ListView list(NewFavoritesView favs) {
		return (ListView) ((ViewGroup) favs.findViewById(R.id.ll_content)).getChildAt(0);
	}

	/**
	 * True only when every given text is visible on the current tab; order and repeats are not
	 * checked.
	 */
	private boolean shows(String... texts) {
		return textsOf(host.tab).containsAll(List.of(texts));
	}

	/**
	 * Null until some toast has appeared; otherwise the latest toast's text, so an older toast
	 * still matches until a newer one replaces it.
	 */
	private String toast() {
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	/**
	 * Checks that the next activity started from the given one is of the expected class, then
	 * builds that class from the same intent so its extras reach it, and idles the host so its
	 * start-up work runs.
	 */
	private <T extends Activity> T open(Activity from, Class<T> screen) {
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		T opened = Robolectric.buildActivity(screen, started).setup().get();
		host.idle();
		return opened;
	}

	private static List<String> textsOf(Activity a) {
		List<String> out = new ArrayList<>();
		collect(a.getWindow().getDecorView(), out);
		return out;
	}

	/**
	 * Walks the view tree depth first and collects texts in layout order; Buttons and EditTexts
	 * count because they are TextViews. Only a view's own visibility is checked, not its parents'.
	 */
	private static void collect(View v, List<String> out) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/**
	 * Reads one column of the favourites row with the given weiboid, or null when no such row
	 * exists; the finally block closes the cursor even when reading fails.
	 */
	private String column(String weiboId, String column) {
		Cursor c = host.service.get().getAllTables().weiFavsTable.query(new String[] { column }, "weiboid=?",
				new String[] { weiboId }, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** The row now bound to the friend: a refresh may rebind a held row view to another friend. */
	private static View row(ListView list, String weiboId) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (weiboId.equals(list.getChildAt(i).getContentDescription())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row shows " + weiboId);
	}

	/**
	 * Reads column index 5 of each row in cursor order and closes the cursor, so each call needs a
	 * fresh cursor.
	 */
	private static List<String> nicks(Cursor c) {
		List<String> out = new ArrayList<>();
		while (c.moveToNext()) {
			out.add(c.getString(5));
		}
		c.close();
		return out;
	}

	/**
	 * Group 1 is the friends group, shown as "我的好友 (0/2)": none of alice's two friends online.
	 */
	@Test
	public void listsFriendsGroupedOrAlphabetical() throws Exception {
		NewFavoritesView favs = favourites();
		assertTrue(host.waitFor(() -> shows("我的好友 (0/2)"), 5000));
		ExpandableListView groups = (ExpandableListView) list(favs);
		groups.expandGroup(1);
		assertTrue(host.waitFor(() -> shows("Bob", "陈静", "Out fishing", "安静的一天"), 5000));

		screen.tab_host.setCurrentTab(2);
		assertTrue(host.waitFor(() -> host.tab instanceof SettingView, 5000));
		// Two clicks in the settings tab switch the favourites display from grouped to
		// alphabetical, so the favourites tab built afterwards holds a plain ListView.
		host.tab.findViewById(R.id.rl_display).performClick();
		host.tab.findViewById(R.id.rl_group_view).performClick();
		favs = favourites();
		ListView list = list(favs);
		assertFalse(list instanceof ExpandableListView);
		assertTrue(host.waitFor(() -> shows("B", "Bob", "C", "陈静"), 5000));
		// The plain list wraps its adapter in a HeaderViewListAdapter; the wrapped adapter is the
		// section indexer, and section 3 must start at adapter position 1.
		SectionIndexer index = (SectionIndexer) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(1, index.getPositionForSection(3));
		// Bob is filed under B and 陈静 under C, so Bob comes first in the visible texts.
		assertTrue(textsOf(host.tab).indexOf("Bob") < textsOf(host.tab).indexOf("陈静"));
	}

	@Test
	public void searchBoxFiltersByPinyin() throws Exception {
		NewFavoritesView favs = favourites();
		assertTrue(host.waitFor(() -> shows("我的好友 (0/2)"), 5000));
		((EditText) favs.findViewById(R.id.et_search)).setText("chenj");
		assertTrue(host.waitFor(() -> shows("陈静", "搜索结果 (0/1)"), 5000));
		assertFalse(textsOf(host.tab).contains("Bob"));
		((EditText) favs.findViewById(R.id.et_search)).setText("BO");
		assertTrue(host.waitFor(() -> shows("Bob") && !textsOf(host.tab).contains("陈静"), 5000));
		// The results cursor is taken before the box is cleared, because clearing the search must
		// close it once the full list returns.
		Cursor results = ((CursorTreeAdapter) ((ExpandableListView) list(favs)).getExpandableListAdapter()).getCursor();
		((EditText) favs.findViewById(R.id.et_search)).setText("");
		assertTrue(host.waitFor(() -> shows("我的好友 (0/2)"), 5000));
		assertTrue(results.isClosed());

		// Search text from the saved state is put back once, at the first clearing; then it clears.
		Bundle state = new Bundle();
		state.putString("Input", "chenj");
		// The activity is rebuilt from the same intent with a saved state holding "chenj" under
		// the key "Input".
		NewFavoritesView again = Robolectric.buildActivity(NewFavoritesView.class, favs.getIntent()).setup(state).get();
		EditText box = (EditText) again.findViewById(R.id.et_search);
		box.setText("bo");
		box.setText("");
		assertEquals("chenj", box.getText().toString());
		box.setText("");
		assertEquals("", box.getText().toString());
	}

	@Test
	public void aPushedAndARenamedFavouriteAreFoundAndSortedByName() throws Exception {
		NewFavoritesView favs = favourites();
		host.server.act("dave", 51, XmsServer.body().u32(1001).bytes());
		host.server.act("bob", 48, XmsServer.body().s16("").s16("Robert").s16("Out fishing").u8(2).u16(0).s8("")
				.s16("").u32(0).bytes());
		assertTrue(host.waitFor(() -> column("1004", "weiboid") != null && "Robert".equals(column("1002", "name")), 10000));
		((EditText) favs.findViewById(R.id.et_search)).setText("dav");
		assertTrue(host.waitFor(() -> shows("Dave"), 5000));
		((EditText) favs.findViewById(R.id.et_search)).setText("rob");
		assertTrue(host.waitFor(() -> shows("Robert"), 5000));
		// Sorted by name: 陈静 (chen) before Dave before Robert, and Bob no longer appears because
		// that row was renamed.
		assertEquals(List.of("陈静", "Dave", "Robert"), nicks(host.service.get().getAllTables().getAlphabetFavoritesList(0)));
	}

	@Test
	public void pinyinColumnFindsChineseNamesInOrder() throws Exception {
		favourites();
		TableCollection tables = host.service.get().getAllTables();
		assertEquals(List.of("陈静"), nicks(tables.getFavoritesList("%c%j%")));
		assertEquals(List.of(), nicks(tables.getFavoritesList("%j%c%")));
		assertEquals(List.of("Bob", "陈静"), nicks(tables.getAlphabetFavoritesList(0)));
	}

	@Test
	public void searchByNumberAndAdd() throws Exception {
		Menu threads = new RoboMenu(screen);
		host.tab.onCreateOptionsMenu(threads);
		assertNotNull(threads.findItem(R.id.item_new_thread));
		NewFavoritesView favs = favourites();
		Menu menu = new RoboMenu(favs);
		favs.onCreateOptionsMenu(menu);
		assertTrue(favs.onOptionsItemSelected(menu.findItem(R.id.item_add_fav)));
		SearchFavsView search = open(favs, SearchFavsView.class);
		EditText number = (EditText) search.findViewById(R.id.et_search);

		// A typed letter is stripped, leaving "10", and a toast explains that only digits are
		// allowed.
		number.setText("10a");
		assertEquals("10", number.getText().toString());
		assertEquals(search.getString(R.string.onlynumber_limit), toast());

		number.setText("9999");
		search.findViewById(R.id.bt_search).performClick();
		assertTrue(host.waitFor(() -> search.getString(R.string.favid_invalid).equals(toast()), 10000));

		number.setText("1004");
		search.findViewById(R.id.bt_search).performClick();
		assertTrue(host.waitFor(() -> textsOf(search).contains("Dave"), 10000));
		assertTrue(textsOf(search).contains("1004"));
		Button add = (Button) search.findViewById(R.id.bt_right);
		assertTrue(add.isEnabled());
		add.performClick();
		// After a successful add, the toast names the nick, the search screen finishes, and the
		// server gets a type 51 message from alice's account 1001.
		assertTrue(host.waitFor(() -> String.format(search.getString(R.string.toast_add_fav_success), "Dave").equals(toast()), 10000));
		assertTrue(search.isFinishing());
		assertTrue(host.waitFor(() -> host.server.received("1001").contains(51), 10000));

		// Resuming the favourites tab reloads it, so the friends group grows from two to three
		// with Dave.
		new Instrumentation().callActivityOnResume(favs);
		((ExpandableListView) list(favs)).expandGroup(1);
		assertTrue(host.waitFor(() -> shows("我的好友 (0/3)", "Dave"), 5000));

		favs.onOptionsItemSelected(menu.findItem(R.id.item_add_fav));
		SearchFavsView again = open(favs, SearchFavsView.class);
		((EditText) again.findViewById(R.id.et_search)).setText("1002");
		again.findViewById(R.id.bt_search).performClick();
		assertTrue(host.waitFor(() -> textsOf(again).contains("Bob"), 10000));
		// 1002 is already a favourite, so the add button is disabled and relabelled; a broadcast
		// of type 21 for 1002 produces the favs_exist toast.
		Button already = (Button) again.findViewById(R.id.bt_right);
		assertFalse(already.isEnabled());
		assertEquals(again.getString(R.string.bt_already_fav), already.getText().toString());
		again.sendBroadcast(new Intent("torribexUserLogInAndOut").putExtra("ActionType", 21).putExtra("UserWeiboId", "1002")
				.putExtra("FavoritesId", 1002L));
		assertTrue(host.waitFor(() -> again.getString(R.string.favs_exist).equals(toast()), 10000));
	}

	@Test
	public void whatOtherAccountsDoReachesTheList() throws Exception {
		NewFavoritesView favs = favourites();
		ExpandableListView groups = (ExpandableListView) list(favs);
		groups.expandGroup(1);
		assertTrue(host.waitFor(() -> shows("我的好友 (0/2)", "Bob"), 5000));

		// Bob's type 20 message with flag 1 and a new status raises the online count from 0/2 to
		// 1/2.
		host.server.act("bob", 20, XmsServer.body().u8(1).s16("Gone fishing").bytes());
		assertTrue(host.waitFor(() -> shows("我的好友 (1/2)", "Gone fishing"), 10000));

		host.server.act("carol", 64, XmsServer.body().s16("下雨了").bytes());
		assertTrue(host.waitFor(() -> shows("下雨了"), 10000));

		byte[] picture = "bob's new face".getBytes();
		String file = host.server.putFile(picture);
		// The type 48 message names a stored file; the app must fetch it and save it locally with
		// the same bytes as the file put on the server.
		host.server.act("bob", 48, XmsServer.body().s16("").s16("Bobby").s16("Out fishing").u8(2).u16(0).s8("")
				.s16("").u32(Long.parseLong(file)).bytes());
		assertTrue(host.waitFor(() -> shows("Bobby"), 10000));
		assertTrue(host.waitFor(() -> column("1002", "avatarlocalfile") != null, 10000));
		assertArrayEquals(picture, Files.readAllBytes(Paths.get(column("1002", "avatarlocalfile"))));

		host.server.act("dave", 51, XmsServer.body().u32(1001).bytes());
		// The toast text ends with a space after the nick, and Dave is stored with friend value
		// "0".
		assertTrue(host.waitFor(() -> (favs.getString(R.string.find_new_fav) + "Dave ").equals(toast()), 10000));
		assertEquals("0", column("1004", "friend"));

		// push returns 1 here; after the type 54 push naming 1003, that row gets friend value "3"
		// and is shown in the stranger group 陌生人 (1/1).
		assertEquals(1, host.server.push("1001", 54, XmsServer.body().s8("1003").u8(0).u8(0).bytes()));
		assertTrue(host.waitFor(() -> shows("我的好友 (1/2)", "Bobby", "Dave", "陌生人 (1/1)"), 10000));
		assertEquals("3", column("1003", "friend"));

		byte[] own = "alice's new face".getBytes();
		host.server.act("alice", 48, XmsServer.body().s16("").s16("Alice").s16("Hello from Alice").u8(1).u16(0).s8("")
				.s16("").u32(Long.parseLong(host.server.putFile(own))).bytes());
		// Alice's own type 48 update followed by a type 20 broadcast for 1001 must save her new
		// picture as a file ending in 1001.jpg, recorded in the service's mUserInfo preferences.
		favs.sendBroadcast(new Intent("torribexUserLogInAndOut").putExtra("ActionType", 20).putExtra("UserWeiboId", "1001"));
		SharedPreferences me = host.service.get().mUserInfo;
		assertTrue(host.waitFor(() -> me.getString("UserAvatarPath", "").endsWith("1001.jpg"), 10000));
		assertArrayEquals(own, Files.readAllBytes(Paths.get(me.getString("UserAvatarPath", ""))));
	}

	@Test
	public void rowOpensChatAndAvatarOpensProfile() throws Exception {
		host.server.act("bob", 48, XmsServer.body().s16("").s16("Bob").s16("Out fishing").u8(2).u16(0).s8("Hangzhou")
				.s16("Likes fish").u32(0).bytes());
		NewFavoritesView favs = favourites();
		ExpandableListView groups = (ExpandableListView) list(favs);
		groups.expandGroup(1);
		assertTrue(host.waitFor(() -> shows("我的好友 (1/2)", "Bob"), 10000));
		// The fourth visible child is bound to 1002; position 3 is therefore what the clicks below
		// pass.
		assertEquals("1002", groups.getChildAt(3).getContentDescription());

		// A row click opens a chat with name and phoneno extras, and the chat screen must stay
		// open when built from that intent.
		groups.performItemClick(row(groups, "1002"), 3, 0);
		Intent chat = shadowOf(favs).getNextStartedActivity();
		assertEquals(NewChatsBox.class.getName(), chat.getComponent().getClassName());
		assertEquals("Bob", chat.getStringExtra("name"));
		assertEquals("1002", chat.getStringExtra("phoneno"));
		assertFalse(Robolectric.buildActivity(NewChatsBox.class, chat).setup().get().isFinishing());

		row(groups, "1002").findViewById(R.id.image_icon).performClick();
		UserInfoView info = open(favs, UserInfoView.class);
		assertEquals("Bob", ((TextView) info.findViewById(R.id.tv_nick_name2)).getText().toString());
		assertEquals("Out fishing", ((TextView) info.findViewById(R.id.tv_signature_value)).getText().toString());
		assertTrue(host.waitFor(() -> "Likes fish".equals(((TextView) info.findViewById(R.id.tv_introduction_value)).getText().toString()), 10000));
		// The address column is read with trim(), so padding around the stored value does not
		// matter.
		assertEquals("Hangzhou", column("1002", "address").trim());
		// The mic button opens a chat with SmsProtocol 2 and closes the profile; the text button
		// used further down gives SmsProtocol 0.
		info.findViewById(R.id.bt_mic).performClick();
		chat = shadowOf(info).getNextStartedActivity();
		assertEquals(NewChatsBox.class.getName(), chat.getComponent().getClassName());
		assertEquals(2, chat.getIntExtra("SmsProtocol", -1));
		assertTrue(info.isFinishing());

		// A long click followed by the context menu's info item also opens the profile.
		groups.getOnItemLongClickListener().onItemLongClick(groups, row(groups, "1002"), 3, 0);
		assertTrue(favs.onContextItemSelected(new RoboMenuItem(R.id.item_info)));
		UserInfoView again = open(favs, UserInfoView.class);
		again.findViewById(R.id.bt_txt).performClick();
		chat = shadowOf(again).getNextStartedActivity();
		assertEquals("1002", chat.getStringExtra("phoneno"));
		assertEquals(0, chat.getIntExtra("SmsProtocol", -1));
	}

	@Test
	public void insertFavKeysOnWeiboIdAndRefusesAFriendTwice() throws Exception {
		TableCollection tables = host.service.get().getAllTables();
		ContentValues stranger = new ContentValues();
		stranger.put("weiboid", "1004");
		stranger.put("nick", "Dave");
		stranger.put("friend", 3);
		tables.weiFavsTable.insert(stranger);
		Intent add = new Intent().putExtra("UserWeiboId", "1004").putExtra("UserNick", "Dave").putExtra("FavoritesId", 1004L);
		tables.insertFav(add);
		tables.insertFav(add);
		Cursor c = tables.weiFavsTable.query(new String[] { "weiboid", "friend" }, "weiboid IS NULL OR weiboid=?",
				new String[] { "1004" }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(0, c.getInt(1));
		c.close();
		List<Integer> types = new ArrayList<>();
		for (Intent i : shadowOf(host.service.get().getApplication()).getBroadcastIntents()) {
			if ("torribexActionSearchResultsShow".equals(i.getAction())) {
				types.add(i.getIntExtra("TYPE", -1));
			}
		}
		// The search-result broadcasts carry TYPE 1 for the first insertFav and 0 for the repeated
		// one, and alice's account then sends the server a type 51 message.
		assertEquals(List.of(1, 0), types);
		assertTrue(host.waitFor(() -> host.server.received("1001").contains(51), 10000));
	}
}
