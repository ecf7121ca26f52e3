/*
 * Robolectric tests of the app's start, login, logout, exit and reconnection, each against the
 * stub server through a fresh Host that start launches and stop closes. Most tests log in as alice
 * (account 1001) through logInAsAlice, then act on the screen, the service or the server and wait,
 * with a limit in milliseconds, for a condition. host.server.received("1001") lists, in order, the
 * commands the server got from alice's account, and host.server.push returns how many of her
 * sessions took a push.
 */
package cn.torribex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.view.MenuItem;

import cn.torribex.host.Host;
import cn.torribex.stub.XmsServer;
import cn.torribex.view.NewThreadsView;
import cn.torribex.view.SettingView;
import cn.torribex.view.TabMainFrame;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The start-and-login jobs, each run from the launcher screen against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private Host host;
	private TabMainFrame screen;

	@Before
	public void start() throws Exception {
		host = new Host();
		screen = host.launch();
	}

	@After
	public void stop() throws Exception {
		host.close();
	}

	/**
	 * The register button being found in the screen's views is taken as the login screen showing.
	 */
	private boolean loginScreenShows() {
		return screen.findViewById(R.id.button_register) != null;
	}

	private void logInAsAlice() throws Exception {
		assertTrue(host.waitFor(this::loginScreenShows, 10000));
		host.login("alice", "alice123");
		// Login counts as done when the current tab is the threads view and the screen reports
		// being online; 20 s are allowed for both.
		assertTrue(host.waitFor(() -> host.tab instanceof NewThreadsView && screen.isOnLine(), 20000));
	}

	private String toast() {
		// The latest toast's text as a String, or null when no toast was shown, so it can be
		// compared with getString results by equals.
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	@Test
	public void startShowsTheLoginScreen() throws Exception {
		assertTrue(host.waitFor(this::loginScreenShows, 10000));
		assertNotNull(host.service);
		assertFalse(screen.isOnLine());
	}

	@Test
	public void loginChecksItsFieldsAndPasswordThenGoesOnline() throws Exception {
		assertTrue(host.waitFor(this::loginScreenShows, 10000));
		// Empty name or password is refused at once with a toast, so those two are asserted
		// without waiting; the wrong password needs the server's answer and is waited for.
		host.login("", "alice123");
		assertEquals(screen.getString(R.string.nick_noempty), toast());
		host.login("alice", "");
		assertEquals(screen.getString(R.string.number_noempty), toast());
		host.login("alice", "wrong");
		assertTrue(host.waitFor(() -> screen.getString(R.string.toast_login_failed).equals(toast()), 10000));
		assertFalse(screen.isOnLine());

		logInAsAlice();
		assertEquals(0, screen.tab_host.getCurrentTab());
		List<Integer> sent = host.server.received("1001");
		// Any order of these commands passes; the list itself is the failure message.
		assertTrue(sent.toString(), sent.containsAll(List.of(7, 16, 4, 96, 12)));
		assertTrue(host.waitFor(() -> host.service.get().isFirstSyncDone(), 10000));
		// After the first sync with no messages, the main screen's unread badge stays invisible.
		assertEquals(android.view.View.INVISIBLE, screen.findViewById(R.id.tv_unread).getVisibility());
	}

	@Test
	public void aFriendOnlineBeforeTheLoginShowsOnline() throws Exception {
		// Before alice logs in, the server is told that bob acted with command 20; once she is on
		// the friends tab, a text with the count 1/2 must appear.
		host.server.act("bob", 20, XmsServer.body().u8(1).s16("").bytes());
		logInAsAlice();
		screen.tab_host.setCurrentTab(1);
		assertTrue(host.waitFor(() -> host.texts().contains("我的好友 (1/2)"), 10000));
	}

	@Test
	public void pollsRunAndDeliverPushes() throws Exception {
		logInAsAlice();
		byte[] body = XmsServer.body().s8("1002").s16("On a boat").bytes();
		// One session is logged in, so exactly one takes the push.
		assertEquals(1, host.server.push("1001", 64, body));
		assertTrue(host.waitFor(() -> "On a boat".equals(signatureOf("1002")), 10000));
		// The push is fetched by the app's polling: 1002's stored signature changes, and command 3
		// shows up after the 12 sent at login.
		assertTrue(host.waitFor(() -> host.server.received("1001").contains(3), 10000));
		List<Integer> sent = host.server.received("1001");
		assertTrue(sent.indexOf(12) < sent.indexOf(3));
	}

	private String signatureOf(String weiboId) {
		// The signature column of 1002's favourites row, or null when there is none; the cursor is
		// closed either way.
		Cursor c = host.service.get().getAllTables().weiFavsTable.query(new String[] { "signature" },
				"weiboid=?", new String[] { weiboId }, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void theServerHearsTheAppGoToTheBackAndComeToTheFront() throws Exception {
		logInAsAlice();
		// Counts the earlier 32 commands so that only those after destroying and relaunching the
		// screen are checked, one more each time.
		int sent = Collections.frequency(host.server.received("1001"), 32);
		host.main.pause().stop().destroy();
		assertTrue(host.waitFor(() -> Collections.frequency(host.server.received("1001"), 32) == sent + 1, 10000));
		screen = host.launch();
		assertTrue(host.waitFor(() -> Collections.frequency(host.server.received("1001"), 32) == sent + 2, 5000));
	}

	@Test
	public void removingTheMemoryCardIsShown() throws Exception {
		assertTrue(host.waitFor(this::loginScreenShows, 10000));
		// The eject broadcast names the external storage directory and is sent from the service's
		// context.
		host.service.get().sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(Environment.getExternalStorageDirectory())));
		assertTrue(host.waitFor(() -> screen.getString(R.string.sdcard_removed).equals(toast()), 5000));
	}

	@Test
	public void logoutFromSettingsShowsTheLoginScreen() throws Exception {
		logInAsAlice();
		screen.tab_host.setCurrentTab(2);
		assertTrue(host.waitFor(() -> host.tab instanceof SettingView, 5000));
		// The exit row asks for confirmation; its positive button logs out, which the server sees
		// as command 10.
		host.tab.findViewById(R.id.rl_exit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.waitFor(this::loginScreenShows, 15000));
		assertTrue(host.server.received("1001").contains(10));
		assertFalse(screen.isOnLine());
	}

	@Test
	public void laterStartsAndNetworkReturnLogInByThemselves() throws Exception {
		logInAsAlice();
		assertTrue(host.waitFor(() -> host.service.get().isFirstSyncDone(), 10000));
		// After a full sync the app is stopped and launched again without calling login; it must
		// reach the online threads tab by itself.
		host.stopApp();
		screen = host.launch();
		assertTrue(host.waitFor(() -> host.tab instanceof NewThreadsView && screen.isOnLine(), 20000));
		// The push goes to both sessions; only the new process takes it.
		assertEquals(2, host.server.push("1001", 64, XmsServer.body().s8("1002").s16("Back home").bytes()));
		assertTrue(host.waitFor(() -> "Back home".equals(signatureOf("1002")), 10000));

		// Cancelling the long poll's tasks takes the connection offline; a connectivity broadcast
		// with the current network info must bring it back within 20 s.
		host.service.get().getLongPoll().mobileCancelTasks();
		assertTrue(host.waitFor(() -> !host.service.get().getConnectionController().isOnLine(), 5000));
		Context app = host.service.get();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo()));
		assertTrue(host.waitFor(() -> host.service.get().getConnectionController().isOnLine(), 20000));
	}

	@Test
	public void forceExitShowsItsDialogAndReloginWorks() throws Exception {
		logInAsAlice();
		// Command 0x100D with an empty body takes the screen offline and shows a dialog titled
		// title_force_exit; its positive button logs in again.
		assertEquals(1, host.server.push("1001", 0x100D, new byte[0]));
		assertTrue(host.waitFor(() -> !screen.isOnLine() && ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.title_force_exit), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.waitFor(() -> screen.isOnLine(), 20000));
	}

	@Test
	public void exitFromTheMenuEndsTheApp() throws Exception {
		assertTrue(host.waitFor(this::loginScreenShows, 10000));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.item_exit));
		// The exit item must kill the app's own process, as Robolectric records it, and finish the
		// screen.
		assertTrue(host.waitFor(() -> ShadowProcess.wasKilled(Process.myPid()), 5000));
		assertTrue(screen.isFinishing());
	}
}
