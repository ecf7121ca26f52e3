/*
 * Drives the whole app under Robolectric to check the settings tab, the own-profile page, avatar
 * change, feedback and update checks against the XmsServer test server. Each test begins in
 * start(), which launches through Host, logs in and opens the third tab, and ends in stop().
 * Actions are view clicks followed by host.idle() or a polled waitFor, because replies and
 * background work arrive asynchronously. Outgoing traffic is checked by counting command codes the
 * server received from user 1001, and incoming traffic is injected with host.server.push.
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
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.torribex.host.Host;
import cn.torribex.net.connect.PollParameters;
import cn.torribex.stub.XmsServer;
import cn.torribex.utils.DateUtil;
import cn.torribex.utils.UIUtil;
import cn.torribex.view.NewFavoritesView;
import cn.torribex.view.NewThreadsView;
import cn.torribex.view.SecondarySettingView;
import cn.torribex.view.SettingView;
import cn.torribex.view.TabMainFrame;
import cn.torribex.view.UserStatusView;
import cn.torribex.view.cropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The settings, own profile, avatar and update jobs, each run from the app's start as alice. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Harness that owns the launched app, its service and the test server; rebuilt for every test
	 * in start().
	 */
	private Host host;
	/**
	 * Main tab activity returned by host.launch(); used for tab switching, online state and
	 * activities started for a result.
	 */
	private TabMainFrame screen;
	/**
	 * Settings tab activity; reassigned whenever a test leaves and returns to the tab, because the
	 * old reference would point at whatever host.tab held before.
	 */
	private SettingView settings;

	/**
	 * Order matters: the register button must exist before login, the threads tab and online state
	 * confirm login, and the first sync must finish so the profile fields hold server values
	 * before any test reads them.
	 */
	@Before
	public void start() throws Exception {
		host = new Host();
		screen = host.launch();
		assertTrue(host.waitFor(() -> screen.findViewById(R.id.button_register) != null, 10000));
		host.login("alice", "alice123");
		assertTrue(host.waitFor(() -> host.tab instanceof NewThreadsView && screen.isOnLine(), 20000));
		// Without this wait, tests reading the nickname or signature could see empty or default
		// values.
		assertTrue(host.waitFor(() -> host.service.get().isFirstSyncDone(), 10000));
		// Tab index 2 is the one expected to be the settings page, as the next wait checks.
		screen.tab_host.setCurrentTab(2);
		assertTrue(host.waitFor(() -> host.tab instanceof SettingView, 5000));
		settings = (SettingView) host.tab;
	}

	/**
	 * Releases the harness after each test so no connection or service carries over into the next
	 * one.
	 */
	@After
	public void stop() throws Exception {
		host.close();
	}

	/**
	 * Polls for up to 10 seconds and fails the test on timeout rather than returning false.
	 */
	private void waitFor(BooleanSupplier condition) throws Exception {
		assertTrue(host.waitFor(condition, 10000));
	}

	/**
	 * Throws a ClassCastException if the id names a view that is not a TextView, and a
	 * NullPointerException if the current layout lacks it.
	 */
	private String text(int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	/**
	 * Returns null until some toast has been shown in the test, otherwise the text of the newest
	 * one, so a stale toast from an earlier step can still match.
	 */
	private String toast() {
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	/**
	 * Counts the entries equal to cmd in everything the server received from user 1001; cmd is
	 * boxed to Integer for the equals check.
	 */
	private int count(int cmd) {
		return Collections.frequency(host.server.received("1001"), cmd);
	}

	/**
	 * Runs pending main-looper work after the click, then returns the newest AlertDialog, which is
	 * an older one if the click opened none.
	 */
	private AlertDialog click(int id) {
		settings.findViewById(id).performClick();
		host.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void settingsShowTheProfileAndVersion() throws Exception {
		// The nickname is polled first because profile values may still be landing after the first
		// sync.
		waitFor(() -> "Alice".equals(text(R.id.tv_nick_name2)));
		assertEquals("Hello from Alice", text(R.id.tv_signature_value));
		assertEquals(R.drawable.profile_girl, shadowOf(((ImageView) settings.findViewById(R.id.iv_gender)).getDrawable())
				.getCreatedFromResId());
		assertNotNull(((ImageView) settings.findViewById(R.id.image_avatar)).getDrawable());
		// The version label is the string resource followed by " 1.0.1 beta".
		assertEquals(settings.getString(R.string.version) + " 1.0.1 beta", text(R.id.tv_version_value));
	}

	/**
	 * Confirming the unchanged signature sends nothing, each real change sends command 64 once and
	 * shows the new text, and an offline attempt only shows the network-failure toast.
	 */
	@Test
	public void signatureGoesOutOnlyWhenChangedAndShows() throws Exception {
		waitFor(() -> "Hello from Alice".equals(text(R.id.tv_signature_value)));
		AlertDialog dialog = click(R.id.rl_signature);
		EditText field = (EditText) shadowOf(dialog).getView();
		assertEquals("Hello from Alice", field.getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		// Count stays 0 because the text was left as it was.
		assertEquals(0, count(64));

		dialog = click(R.id.rl_signature);
		field = (EditText) shadowOf(dialog).getView();
		field.setText("Gone fishing");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// One send for one change; the count reaches 1 together with the new label.
		waitFor(() -> "Gone fishing".equals(text(R.id.tv_signature_value)) && count(64) == 1);

		// A visit to a sub-page rebuilds the main page; the dialog still shows and reads its text.
		settings.findViewById(R.id.rl_display).performClick();
		settings.findViewById(R.id.bt_left).performClick();
		// After the rebuild, the dialog must be prefilled with the value set just before, not the
		// original one.
		dialog = click(R.id.rl_signature);
		field = (EditText) shadowOf(dialog).getView();
		assertEquals("Gone fishing", field.getText().toString());
		field.setText("Back home");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Back home".equals(text(R.id.tv_signature_value)) && count(64) == 2);

		// Cancelling the long-poll tasks takes the app offline without logging out.
		host.service.get().getLongPoll().mobileCancelTasks();
		waitFor(() -> !screen.isOnLine());
		dialog = click(R.id.rl_signature);
		((EditText) shadowOf(dialog).getView()).setText("Offline");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> settings.getString(R.string.toast_network_fails).equals(toast()));
		// Still 2: the offline attempt must not reach the server.
		assertEquals(2, count(64));
	}
	/**
	 * Pushes one incoming text message from user 1002; each call takes the next id, so ids, the
	 * 900000+id value and the "m"+id string never repeat within a test, and the test server must
	 * report 1 for the push.
	 */
	private void receiveMessage(String text) {
		long id = ++messages;
		assertEquals(1, host.server.push("1001", 2, XmsServer.body().u32(id).s16("1002").s16(text)
				.u32(System.currentTimeMillis() / 1000).u64(900000 + id).s8("m" + id).bytes()));
	}

	/**
	 * Starts at 0 per test because JUnit builds a new instance for each test method, so the first
	 * message gets id 1.
	 */
	private long messages;

	/**
	 * Counts rows in the message table matching the where clause, with null counting every row;
	 * the cursor is closed even when getCount throws.
	 */
	private int rows(String where) {
		Cursor c = host.service.get().getAllTables().weiSmsTable.query(new String[] { "body" }, where, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/**
	 * Checks that vibrate toggles from unchecked to checked, that each sound mode stores its time
	 * and label, and that incoming messages then vibrate or play the notification sound to match.
	 */
	@Test
	public void notificationsSetVibrateAndSoundThatMessagesFollow() throws Exception {
		Vibrator vibrator = (Vibrator) settings.getSystemService(Context.VIBRATOR_SERVICE);
		Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		settings.findViewById(R.id.rl_notification).performClick();
		ImageView check = (ImageView) settings.findViewById(R.id.iv_vibrate);
		assertEquals(R.drawable.checkbox_1, shadowOf(check.getDrawable()).getCreatedFromResId());
		settings.findViewById(R.id.rl_vibrate).performClick();
		assertEquals(R.drawable.checkbox_2, shadowOf(check.getDrawable()).getCreatedFromResId());
		// Turning vibrate on also vibrates once, so it is cancelled before later checks read the
		// vibrator.
		assertTrue(shadowOf(vibrator).isVibrating());
		vibrator.cancel();

		// Index 1 is null because that mode's label is a formatted countdown checked separately.
		String[] labels = { settings.getString(R.string.sound_forever), null,
				settings.getString(R.string.sound_close_until_8am), settings.getString(R.string.sound_close) };
		// Modes are list positions; the order ends on 3 so sound is off when the first message
		// arrives below.
		for (int mode : new int[] { 1, 2, 0, 3 }) {
			AlertDialog dialog = click(R.id.rl_sound);
			shadowOf(dialog).clickOnItem(mode);
			String shown = text(R.id.tv_sound_value);
			long until = settings.getSharedPreferences("PerfStatus", 0).getLong("SoundOpenTime", 0);
			// Expected stored values by mode: 0 stores 0, 2 stores the next 8 am, 3 stores -1, and
			// 1 compares with itself here so it is checked on its own below.
			assertEquals(new long[] { 0, until, DateUtil.getNext8am(), -1 }[mode], until);
			if (mode == 1) {
				// Mode 1 stores now plus 3,600,000 ms, one hour, allowing 5 seconds of drift.
				assertEquals(System.currentTimeMillis() + 3600000L, until, 5000);
			}
			if (mode == 1) {
				// The shown minutes may be 59 or 60 depending on how much of the hour has passed
				// when the label is built.
				assertTrue(shown, shown.equals(String.format(settings.getString(R.string.sound_delay_time), 59))
						|| shown.equals(String.format(settings.getString(R.string.sound_delay_time), 60)));
			} else {
				assertEquals(labels[mode], shown);
			}
		}
		// Sound off, vibrate on: a message vibrates and plays nothing.
		receiveMessage("buzz");
		// Vibrate is on and the last mode chosen was 3, so the message must vibrate and leave
		// UIUtil's player unset.
		waitFor(() -> shadowOf(vibrator).isVibrating());
		assertNull(player());
		vibrator.cancel();

		// Vibrate off, sound always: a message plays the notification sound.
		settings.findViewById(R.id.rl_vibrate).performClick();
		assertEquals(R.drawable.checkbox_1, shadowOf(check.getDrawable()).getCreatedFromResId());
		// Item 0 makes sound always on.
		shadowOf(click(R.id.rl_sound)).clickOnItem(0);
		receiveMessage("ring");
		// playing() substitutes a fresh player while the field is still null, so shadowOf never
		// gets null and the wait keeps polling until the real player reaches one of these states.
		waitFor(() -> EnumSet.of(ShadowMediaPlayer.State.PREPARED, ShadowMediaPlayer.State.STARTED,
				ShadowMediaPlayer.State.PLAYBACK_COMPLETED).contains(shadowOf(playing()).getState()));
		// The played source must be the device's default notification tone.
		assertEquals(DataSource.toDataSource(settings, tone), shadowOf(player()).getDataSource());
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	/**
	 * Reads UIUtil's static mediaPlayer by reflection; null until a notification has been played.
	 */
	private static MediaPlayer player() throws Exception {
		return (MediaPlayer) playerField().get(null);
	}

	/**
	 * Wraps the checked reflection exceptions so the call can sit inside a BooleanSupplier lambda.
	 */
	private static MediaPlayer playing() {
		try {
			return player() == null ? new MediaPlayer() : player();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** UIUtil's one notification player, kept in a static field. */
	private static Field playerField() throws Exception {
		// Fails with NoSuchFieldException if UIUtil has no field of this name; setAccessible lets
		// the test read it whatever its access modifier.
		Field f = UIUtil.class.getDeclaredField("mediaPlayer");
		f.setAccessible(true);
		return f;
	}

	/**
	 * Grouping starts on, so the favourites tab first uses an ExpandableListView; turning it off
	 * removes that view and turning it on again brings it back.
	 */
	@Test
	public void displaySwitchSetsTheFavouritesGrouping() throws Exception {
		settings.findViewById(R.id.rl_display).performClick();
		ImageView check = (ImageView) settings.findViewById(R.id.iv_group_view);
		assertEquals(R.drawable.checkbox_2, shadowOf(check.getDrawable()).getCreatedFromResId());
		settings.findViewById(R.id.rl_group_view).performClick();
		assertEquals(R.drawable.checkbox_1, shadowOf(check.getDrawable()).getCreatedFromResId());
		screen.tab_host.setCurrentTab(1);
		waitFor(() -> host.tab instanceof NewFavoritesView);
		assertFalse(has(host.tab.getWindow().getDecorView(), ExpandableListView.class));

		screen.tab_host.setCurrentTab(2);
		waitFor(() -> host.tab instanceof SettingView);
		// Coming back to the tab, the current host.tab is read again rather than reusing the
		// earlier reference.
		settings = (SettingView) host.tab;
		settings.findViewById(R.id.rl_display).performClick();
		settings.findViewById(R.id.rl_group_view).performClick();
		screen.tab_host.setCurrentTab(1);
		waitFor(() -> host.tab instanceof NewFavoritesView);
		assertTrue(has(host.tab.getWindow().getDecorView(), ExpandableListView.class));
	}

	/**
	 * Depth-first search of the view tree, root included; stops at the first view that is an
	 * instance of type.
	 */
	private static boolean has(View v, Class<?> type) {
		if (type.isInstance(v)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (has(((ViewGroup) v).getChildAt(i), type)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * After one text message and one picture arrive, confirming the clear must empty the message
	 * and thread tables and delete the stored picture file without logging out.
	 */
	@Test
	public void clearHistoryRemovesThreadsMessagesAndFiles() throws Exception {
		receiveMessage("hello");
		byte[] picture = "a small picture".getBytes(StandardCharsets.UTF_8);
		// Pushes a picture message of code 34 whose payload is the small byte array above.
		host.server.push("1001", 34, XmsServer.body().u32(77).s16("1002").u8(1).s16("").s8("p.jpg").u32(picture.length)
				.u16(0).raw(new byte[16]).u32(0).u32(picture.length).u16(picture.length).raw(picture)
				.u32(System.currentTimeMillis() / 1000).bytes());
		// protocol 0 is the text row and protocol 1 the picture row, one of each.
		waitFor(() -> rows("protocol=0") == 1 && rows("protocol=1") == 1);
		Cursor c = host.service.get().getAllTables().weiSmsTable.query(new String[] { "body" }, "protocol=1", null, null);
		c.moveToFirst();
		// The body column of the picture row holds the saved file's path.
		File file = new File(c.getString(0));
		c.close();
		assertTrue(file.exists());

		AlertDialog dialog = click(R.id.rl_clear);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The connection drops while the clearing dialog shows, which is no logout.
		while (dialog.isShowing()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		host.service.get().getLongPoll().mobileCancelTasks();
		waitFor(() -> rows(null) == 0 && !file.exists());
		host.idle();
		// Robolectric's removeDialog forgets a managed dialog without dismissing it.
		assertNull(shadowOf(settings).getDialogById(4));
		// No register button means the login screen did not come back after the drop.
		assertNull(screen.findViewById(R.id.button_register));
		Cursor threads = host.service.get().getAllTables().weiThreadsTable.query(null, null, null, null);
		assertEquals(0, threads.getCount());
		threads.close();
	}

	/**
	 * Opens the About sub-page; Robolectric only records started activities, so the test builds
	 * SecondarySettingView from the recorded intent after checking its Title extra.
	 */
	private SecondarySettingView about() {
		settings.findViewById(R.id.rl_about).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(R.string.setting_about, intent.getIntExtra("Title", 0));
		SecondarySettingView about = Robolectric.buildActivity(SecondarySettingView.class, intent).setup().get();
		host.idle();
		return about;
	}

	/**
	 * An empty submission gives the no-empty toast; text is then sent and the server records it
	 * with the sender's id.
	 */
	@Test
	public void feedbackRejectsEmptyTextAndSendsText() throws Exception {
		SecondarySettingView about = about();
		about.findViewById(R.id.rl_feedback).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		assertEquals(about.getString(R.string.toast_no_empty), toast());
		about.findViewById(R.id.rl_feedback).performClick();
		((EditText) dialog.findViewById(R.id.et_feedback)).setText("Nice app");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> screen.getString(R.string.toast_feedback_success).equals(toast()));
		assertEquals(List.of("1001: Nice app"), host.server.feedback());
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		// The options-menu About shows a dialog whose text starts with a space before the
		// formatted version.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.item_about));
		host.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(" " + String.format(screen.getString(R.string.menu_about_text), "1.0.1 beta"),
				((TextView) dialog.findViewById(R.id.aboutTV)).getText().toString());
		assertEquals("1.0.1 beta", ((TextView) about().findViewById(R.id.tv_version)).getText().toString());
	}
	/**
	 * Remembers the newest dialog before the click so the wait needs a different, showing dialog,
	 * and also waits for checkUpdateDialog to be cleared.
	 */
	private AlertDialog checkUpdate(SecondarySettingView about) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		about.findViewById(R.id.rl_check_update).performClick();
		waitFor(() -> about.checkUpdateDialog == null && ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Drains the application's started-activity queue and returns the first ACTION_VIEW intent;
	 * intents read before it are lost, and null means none was queued.
	 */
	private Intent installer() {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (Intent.ACTION_VIEW.equals(i.getAction())) {
				return i;
			}
		}
		return null;
	}

	/**
	 * An offer equal to the app's 1.0.1 reports no update; 1.1.0 downloads, fills the progress bar
	 * and opens the installer on the saved file; an unreachable URL fails; a pushed update notice
	 * sets the minor version.
	 */
	@Test
	public void checkForUpdatesDownloadsChecksAndOpensTheInstaller() throws Exception {
		SecondarySettingView about = about();
		host.server.offerUpdate(1, 0, 1, new byte[0], null);
		AlertDialog dialog = checkUpdate(about);
		assertEquals(about.getString(R.string.check_no_update), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		byte[] apk = new byte[5000];
		// Seed 1 makes the 5000 bytes the same in every run.
		new Random(1).nextBytes(apk);
		host.server.offerUpdate(1, 1, 0, apk, null);
		dialog = checkUpdate(about);
		assertEquals(about.getString(R.string.download_update), shadowOf(dialog).getTitle().toString());
		// The message is built from the offered 1.1.0, a size of 5 for the 5000 bytes, and the
		// app's own 1.0.1.
		assertEquals(String.format(about.getString(R.string.update_to), 1, 1, 0, 5L, 1, 0, 1),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		ProgressDialog progress = about.mHoriDialog;
		assertTrue(progress.isShowing());
		Intent[] install = new Intent[1];
		// The array keeps the installer intent once found, because installer() consumes the queue
		// and a later poll would not see it again.
		waitFor(() -> (install[0] != null || (install[0] = installer()) != null)
				&& shadowOf(about).getDialogById(SecondarySettingView.DOWNLOAD_DIALOG) == null);
		// Max and progress are both 5, the same unit as the size in the message.
		assertEquals(5, progress.getMax());
		assertEquals(5, progress.getProgress());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The file the installer points at must hold exactly the offered bytes.
		assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));

		host.server.offerUpdate(1, 2, 0, apk, "http://127.0.0.1:1/file/1");
		checkUpdate(about).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> about.getString(R.string.download_fails).equals(toast()));
		// After the failure the view drops its progress dialog reference.
		assertNull(about.mHoriDialog);

		byte[] md5 = MessageDigest.getInstance("MD5").digest(apk);
		// Pushes command 0x1008 carrying the package's MD5 and a 3 in its body.
		host.server.push("1001", 0x1008, XmsServer.body().u8(1).s16("http://127.0.0.1:1/x").u8(16).raw(md5).u8(1).u8(3)
				.u16(0).u32(apk.length).bytes());
		NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
		// Either notification 2 or a dialog owned by the main screen counts as the app having
		// reacted.
		waitFor(() -> shadowOf(nm).getNotification(2) != null || ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getOwnerActivity() == screen);
		// The 3 written into the pushed body must end up as the latest minor version.
		assertEquals(3, PollParameters.sLatestMinorVersion);
	}
	/**
	 * The offer is built from the byte {1} while the file stored and served holds {2}, so the
	 * download must fail and no installer may open.
	 */
	@Test
	public void anUpdateWithAWrongMd5SaysTheDownloadFailed() throws Exception {
		SecondarySettingView about = about();
		host.server.offerUpdate(1, 1, 0, new byte[] { 1 }, "/file/" + host.server.putFile(new byte[] { 2 }));
		checkUpdate(about).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> about.getString(R.string.download_fails).equals(toast()));
		assertNull(installer());
	}

	/**
	 * Checks the edit-info page, then edits nickname, signature and status on UserStatusView and
	 * confirms that a later profile sync from the server brings back the edited values.
	 */
	@Test
	public void ownProfileShowsAndItsEditsAreKeptByTheServer() throws Exception {
		waitFor(() -> "Alice".equals(text(R.id.tv_nick_name2)));
		settings.findViewById(R.id.bt_edit_info).performClick();
		assertEquals("Alice", text(R.id.tv_nick_value));
		assertEquals(settings.getString(R.string.gender_female), text(R.id.tv_gender_value));
		settings.findViewById(R.id.bt_left).performClick();
		assertEquals("Alice", text(R.id.tv_nick_name2));

		UserStatusView status = Robolectric.buildActivity(UserStatusView.class).setup().get();
		TextView nick = (TextView) status.findViewById(R.id.tv_nick_value);
		assertEquals("Alice", nick.getText().toString());
		status.findViewById(R.id.rl_nick).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText field = (EditText) shadowOf(dialog).getView();
		field.setText("Alice in Wonderland 2");
		// The field keeps only 16 characters: "Alice in Wonderland 2" becomes "Alice in Wonderl".
		assertEquals("Alice in Wonderl", field.getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Nickname and signature edits each send command 48 once, so the count goes 1 then 2.
		waitFor(() -> "Alice in Wonderl".equals(nick.getText().toString()) && count(48) == 1);

		status.findViewById(R.id.rl_signature).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Down the hole");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextView signature = (TextView) status.findViewById(R.id.tv_signature_value);
		waitFor(() -> "Down the hole".equals(signature.getText().toString()) && count(48) == 2);

		status.findViewById(R.id.rl_status).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) dialog.findViewById(R.id.lv_status);
		// List position 1 is expected to be the busy status, which sends command 20 once.
		shadowOf(list).performItemClick(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextView statusText = (TextView) status.findViewById(R.id.tv_status_value);
		waitFor(() -> status.getString(R.string.status_busy).equals(statusText.getText().toString()) && count(20) == 1);

		// What the server keeps comes back with the next profile sync.
		host.service.get().mUserInfo.edit().clear().commit();
		// Code 258 with body 1 asks the app to sync its profile.
		host.server.push("1001", 258, XmsServer.body().u8(1).bytes());
		waitFor(() -> "Alice in Wonderl".equals(text(R.id.tv_nick_name2)));
		assertEquals("Down the hole", text(R.id.tv_signature_value));
		assertEquals(status.getString(R.string.status_busy), host.service.get().mUserInfo.getString("UserStatusText", ""));
	}

	/**
	 * Stale local values are shown after a sub-page round trip; a server-requested sync must send
	 * command 65 once more and restore the server's values.
	 */
	@Test
	public void profileSyncAskedByTheServerUpdatesTheProfile() throws Exception {
		waitFor(() -> "Alice".equals(text(R.id.tv_nick_name2)));
		host.service.get().mUserInfo.edit().putString("UserNick", "Stale").putString("UserSignature", "old").commit();
		settings.findViewById(R.id.rl_display).performClick();
		settings.findViewById(R.id.bt_left).performClick();
		assertEquals("Stale", text(R.id.tv_nick_name2));
		// Baseline, because earlier syncs already sent 65.
		int syncs = count(65);
		assertEquals(1, host.server.push("1001", 258, XmsServer.body().u8(1).bytes()));
		waitFor(() -> "Alice".equals(text(R.id.tv_nick_name2)) && count(65) == syncs + 1);
		assertEquals("Hello from Alice", text(R.id.tv_signature_value));
	}

	/**
	 * Picking an image the gallery cannot open shows a toast and starts no crop; a real gallery
	 * image goes through CropImage to a square AVATAR_WIDTH thumbnail that is uploaded, stored and
	 * shown.
	 */
	@Test
	public void changedAvatarIsCroppedUploadedAndShown() throws Exception {
		UserStatusView status = Robolectric.buildActivity(UserStatusView.class).setup().get();
		status.findViewById(R.id.image_avatar).performClick();
		host.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.change_avatar), shadowOf(dialog).getTitle().toString());
		shadowOf(dialog).clickOnItem(0);
		host.idle();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A picture gone from the gallery cannot be opened.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "999")));
		host.idle();
		assertEquals(screen.getString(R.string.open_image_failed), toast());
		// No crop activity may be queued after the failed open.
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		File photo = new File(settings.getCacheDir(), "photo.jpg");
		// A 300x200 red JPEG is written to the cache and registered in MediaStore so the pick
		// result points at a readable image.
		Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ContentValues inGallery = new ContentValues();
		inGallery.put(MediaStore.Images.Media.DATA, photo.getAbsolutePath());
		Uri picked = settings.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inGallery);
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		host.idle();

		Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		cropper.findViewById(R.id.save).performClick();
		assertTrue(cropper.isFinishing());
		// Saving the crop writes UIUtil's thumb file as an AVATAR_WIDTH square.
		Bitmap square = BitmapFactory.decodeFile(UIUtil.getThumbFile().getAbsolutePath());
		assertEquals(UIUtil.AVATAR_WIDTH, square.getWidth());
		assertEquals(UIUtil.AVATAR_WIDTH, square.getHeight());
		shadowOf(screen).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

		// The avatar id leaves "0" once the upload has been accepted.
		waitFor(() -> !"0".equals(host.service.get().mUserInfo.getString("UserAvatarId", "0")));
		String path = host.service.get().mUserInfo.getString("UserAvatarPath", "");
		waitFor(() -> ((ImageView) settings.findViewById(R.id.image_avatar)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) settings.findViewById(R.id.image_avatar)).getDrawable()).getBitmap()
						.getWidth() == UIUtil.AVATAR_WIDTH);
		assertTrue(new File(path).exists());
	}

	/**
	 * Writes the thumb file directly and feeds an OK result for request code 4, so the upload runs
	 * without the crop screen; the uploading dialog must exist during upload and be gone when the
	 * success toast shows.
	 */
	@Test
	public void theAvatarUploadClosesItsDialogWithItsToast() throws Exception {
		Bitmap.createBitmap(UIUtil.AVATAR_WIDTH, UIUtil.AVATAR_WIDTH, Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(UIUtil.getThumbFile()));
		Intent crop = new Intent(screen, CropImage.class);
		screen.startActivityForResult(crop, 4);
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertNotNull(shadowOf(screen).getDialogById(TabMainFrame.UPLOADING_DIALOG));
		waitFor(() -> screen.getString(R.string.toast_uploadsuccess).equals(toast()));
		assertNull(shadowOf(screen).getDialogById(TabMainFrame.UPLOADING_DIALOG));
	}

	/**
	 * getNext8am lands on 8:00 within the next 24 hours, and XmsServer.newer compares versions
	 * part by part: 1.1.0 and 1.0.2 beat 1.0.1, while 1.0.1 itself and 0.9.9 do not.
	 */
	@Test
	public void rulesTheJobsRestOn() {
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(DateUtil.getNext8am());
		assertEquals(8, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, next.get(Calendar.MINUTE));
		long left = next.getTimeInMillis() - System.currentTimeMillis();
		assertTrue(left > 0 && left <= 24 * 3600000L);

		assertTrue(XmsServer.newer(new int[] { 1, 1, 0 }, new int[] { 1, 0, 1 }));
		assertTrue(XmsServer.newer(new int[] { 1, 0, 2 }, new int[] { 1, 0, 1 }));
		assertFalse(XmsServer.newer(new int[] { 1, 0, 1 }, new int[] { 1, 0, 1 }));
		assertFalse(XmsServer.newer(new int[] { 0, 9, 9 }, new int[] { 1, 0, 1 }));
	}
}
