/*
 * Stand-in for the Android system's part in running the app: Robolectric is the host here, and
 * this class does what a device would do and Robolectric does not. It starts the stub Xms server
 * on this machine and points the app at it, gives the phone its memory card, contacts, SMS and
 * media stores, a notification sound at a volume that is heard and a media decoder (an AMR file
 * lasts 20 ms per 32-byte frame), launches the launcher activity, builds the service when a screen
 * starts it, builds the current tab's activity from its TabSpec intent, runs the main looper with
 * its clock keeping the time that has passed, ends the app's threads and static state as the end
 * of its process does, and can draw the screen to a PNG and list the texts it shows.
 */
package cn.torribex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.torribex.R;
import cn.torribex.net.connect.HttpConn;
import cn.torribex.net.connect.UploadConn;
import cn.torribex.net.connect.XmsConn;
import cn.torribex.service.TorribexService;
import cn.torribex.service.WorkEngine;
import cn.torribex.stub.XmsServer;
import cn.torribex.view.TabMainFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class Host {
	/** The app keeps each account's database under this fixed path (TableCollection). */
	public static final File APP_DATA = new File("/data/data/cn.torribex");

	public final XmsServer server;
	public ActivityController<TabMainFrame> main;
	public ServiceController<TorribexService> service;
	public Activity tab;
	public final ContactsStandIn contacts;
	public final SmsStandIn sms;
	public final MediaStandIn media;
	private final int port;
	private Intent tabIntent;
	/** The time up to which the main looper's clock has been moved. */
	private long clock = System.currentTimeMillis();
	/** The threads that ran before the app: the rest that are the app's end with its process. */
	private final Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
	/** The app's static fields as a new process has them, taken once from its compiled classes. */
	private static Map<Field, Object> freshStatics;

	/** Starts the stub server on 127.0.0.1 with the accounts of stubs/accounts.txt. */
	public Host() throws Exception {
		if (Boolean.getBoolean("log")) {
			ShadowLog.stream = System.out;
		}
		deleteTree(APP_DATA);
		resetStatics();
		// Each activity gets a context of its own, as on a device (see ReceiverContextShadow).
		System.setProperty("robolectric.createActivityContexts", "true");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		contacts = ContactsStandIn.register();
		sms = SmsStandIn.register();
		media = MediaStandIn.register();
		setUpSound();
		server = new XmsServer(Paths.get("stubs/accounts.txt"));
		port = server.start(0);
		pointAtServer();
	}

	private void pointAtServer() {
		XmsConn.XMS_HOST = "127.0.0.1";
		XmsConn.XMS_PORT = port;
		XmsConn.PROXY_XMS_URL = "http://127.0.0.1:" + port;
	}

	/**
	 * The phone's notification sound (a second of AMR on its card, set as the default) at volume 5,
	 * and its media decoder, which reads an AMR file's length from its size.
	 */
	private static void setUpSound() throws IOException {
		Context app = RuntimeEnvironment.getApplication();
		File tone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone.amr");
		tone.getParentFile().mkdirs();
		Files.write(tone.toPath(), MicrophoneShadow.amr(50));
		Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, Uri.fromFile(tone).toString());
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		ShadowMediaPlayer.setMediaInfoProvider(Host::decode);
	}

	private static ShadowMediaPlayer.MediaInfo decode(DataSource source) {
		String name = ReflectionHelpers.getField(source, "dataSource");
		if (name.equals(Settings.System.DEFAULT_NOTIFICATION_URI.toString())) {
			name = Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.NOTIFICATION_SOUND);
		}
		File file = new File(Uri.parse(name).getPath());
		return file.isFile() ? new ShadowMediaPlayer.MediaInfo((int) (file.length() - 6) / 32 * 20, 0) : null;
	}

	/** Types the account and password into the login screen and presses its button. */
	public void login(String account, String password) {
		TabMainFrame screen = main.get();
		((EditText) screen.findViewById(R.id.edittext_nick)).setText(account);
		((EditText) screen.findViewById(R.id.edittext_reg)).setText(password);
		screen.findViewById(R.id.button_register).performClick();
		idle();
	}

	public TabMainFrame launch() {
		showTask("cn.torribex", TabMainFrame.class.getName());
		main = Robolectric.buildActivity(TabMainFrame.class).setup();
		idle();
		return main.get();
	}

	/**
	 * Runs what the main looper has, its clock moved on by the time that has passed, and builds
	 * services and tab screens that were asked for.
	 */
	public void idle() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
		clock = now;
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(TorribexService.class, started);
				ReceiverContextShadow.service = service.get();
				service.create();
			}
			service.withIntent(started).startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		TabHost tabs = main == null ? null : (TabHost) main.get().findViewById(R.id.edit_item_tab_host);
		if (tabs != null && tabs.getCurrentTab() >= 0) {
			showIndicators(tabs);
			Intent intent = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
			if (intent != tabIntent) {
				tabIntent = intent;
				tab = Robolectric.buildActivity(classOf(intent), intent).setup().get();
				shadowOf(Looper.getMainLooper()).idle();
			}
		} else {
			tabIntent = null;
			tab = null;
		}
	}

	/**
	 * Robolectric's TabHost puts each TabSpec's indicator on itself, under the content; as the
	 * real one does, this moves them into the TabWidget, where they show and can be tapped.
	 */
	@SuppressWarnings("unchecked")
	private static void showIndicators(TabHost tabs) {
		try {
			Field field = ShadowTabHost.class.getDeclaredField("tabSpecs");
			field.setAccessible(true);
			List<TabHost.TabSpec> specs = (List<TabHost.TabSpec>) field.get(shadowOf(tabs));
			TabWidget widget = tabs.getTabWidget();
			for (int i = widget.getTabCount(); i < specs.size(); i++) {
				View indicator = shadowOf(specs.get(i)).getIndicatorAsView();
				tabs.removeView(indicator);
				indicator.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
				widget.addView(indicator);
			}
			widget.setCurrentTab(tabs.getCurrentTab());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Puts the named activity's task in front, as the device's task list would show it. */
	private static void showTask(String pkg, String activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, activity);
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Idles the main looper while the app's threads work, until the condition holds. */
	public boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		idle();
		return condition.getAsBoolean();
	}

	/** The texts of the visible TextViews of the front screen: the tab's when tabs show. */
	public List<String> texts() {
		List<String> out = new ArrayList<>();
		collect(main.get().getWindow().getDecorView(), out);
		if (tab != null) {
			collect(tab.getWindow().getDecorView(), out);
		}
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Draws the front screen (the tab's content over the tab bar) into a PNG file. */
	public void screenshot(File png) throws Exception {
		View root = main.get().getWindow().getDecorView();
		Bitmap bitmap = draw(root, 480, 800);
		if (tab != null) {
			View content = main.get().findViewById(android.R.id.tabcontent);
			int[] at = new int[2];
			content.getLocationInWindow(at);
			Bitmap inner = draw(tab.getWindow().getDecorView(), content.getWidth(), content.getHeight());
			new Canvas(bitmap).drawBitmap(inner, at[0], at[1], null);
		}
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static Bitmap draw(View v, int w, int h) {
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Ends the app as a device would: its screen is destroyed, its service stopped, and its process
	 * ends: the app's threads stop and its static fields start again as they were.
	 */
	public void stopApp() throws Exception {
		showTask("com.android.launcher", "com.android.launcher.Launcher");
		if (main != null) {
			main.pause().stop().destroy();
			main = null;
			tab = null;
			tabIntent = null;
		}
		if (service != null) {
			service.get().getLongPoll().closeSocket();
			service.destroy();
			ReceiverContextShadow.service = null;
			service = null;
		}
		endThreads();
		resetStatics();
		pointAtServer();
	}

	/**
	 * Ends the app's threads that began after the Host. Its connection threads (post and upload)
	 * have no end: they are let finish the packet in hand, and then wait on queues that nothing
	 * fills any more. Its timers and its worker are stopped.
	 */
	@SuppressWarnings("removal")
	private void endThreads() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (before.contains(t)) {
				continue;
			}
			if (t instanceof HttpConn || t instanceof UploadConn) {
				while (t.getState() != Thread.State.WAITING && t.isAlive() && System.currentTimeMillis() < end) {
					Thread.sleep(20);
				}
			} else if (t.getClass().getName().equals("java.util.TimerThread") || t instanceof WorkEngine) {
				for (int i = 0; i < 100 && t.isAlive(); i++) {
					t.stop();
					t.join(20);
				}
			}
		}
	}

	/** Sets the app's static fields to what a new process has; the first call takes them. */
	private static void resetStatics() throws Exception {
		if (freshStatics == null) {
			freshStatics = new HashMap<>();
			Path classes = Paths.get(Host.class.getClassLoader().getResource("cn/torribex/R.class").toURI()).getParent().getParent().getParent();
			try (Stream<Path> files = Files.walk(classes)) {
				for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
					String name = classes.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
					for (Field f : Class.forName(name, true, Host.class.getClassLoader()).getDeclaredFields()) {
						if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
							f.setAccessible(true);
							freshStatics.put(f, copy(f.get(null)));
						}
					}
				}
			}
		}
		for (Map.Entry<Field, Object> e : freshStatics.entrySet()) {
			e.getKey().set(null, copy(e.getValue()));
		}
	}

	private static Object copy(Object value) {
		return value instanceof ArrayList ? new ArrayList<>((ArrayList<?>) value) : value;
	}

	/** Stops the app and the stub server. */
	public void close() throws Exception {
		stopApp();
		server.stop();
	}

	public static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}
}
