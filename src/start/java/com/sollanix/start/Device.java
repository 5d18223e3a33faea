package com.sollanix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;

import com.sollanix.core.util.GPSUtil;
import com.sollanix.phonetaxi.service.XMPPService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * What the phone does around the app under Robolectric, which only records the intents an app
 * sends: it builds the activities and services the app starts, binds XMPPService for real, keeps
 * the main looper running in step with the clock, reports a GPS fix, tells who is on top, and
 * saves a PNG of each screen and dialog it shows. Used by the start and by the tests.
 */
public class Device {
	public interface Condition {
		boolean holds();
	}

	public final Application app = RuntimeEnvironment.getApplication();
	private final java.util.Set<Thread> threadsBefore = new java.util.HashSet<Thread>(Thread.getAllStackTraces().keySet());
	private final ShadowApplication shadowApp = shadowOf(app);
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	/** The start id of each service's latest start: stopSelf(startId) ends a service only for its latest start. */
	private final Map<Class<?>, Integer> lastStartIds = new HashMap<Class<?>, Integer>();
	private int startIds;
	/**
	 * The app's AsyncTasks run one at a time on this phone's own thread: one left hanging by an
	 * earlier phone holds none of this phone's up. The tasks queued as the phone ends still run.
	 */
	private final ExecutorService tasks = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AsyncTask");
			t.setDaemon(true);
			return t;
		}
	});
	/** Every sound the speaker started, in order: a file path or "android.resource://<package>/<id>". */
	public final List<String> played = Collections.synchronizedList(new ArrayList<String>());
	/** Every MediaPlayer the app made, released or not. */
	private final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<MediaPlayer>());
	/** Every activity the device opened, in order. */
	public final List<Activity> opened = new ArrayList<Activity>();
	private final Map<Activity, Boolean> shotWithContent = new HashMap<Activity, Boolean>();
	/** An activity started for result, and the activity its result goes back to when it finishes. */
	private final Map<Activity, Activity> callers = new HashMap<Activity, Activity>();
	private final File screens;
	private Dialog lastDialog;
	private int shots;
	private long lastStep = System.currentTimeMillis();
	private volatile boolean ended;
	private volatile double[] position;
	private Thread gps;
	private long discoveryStart;
	/** The phone's own Bluetooth address. */
	public static final String BLUETOOTH_MAC = "A0:B1:C2:D3:E4:F5";
	/** How long a Bluetooth discovery runs (a real inquiry scan takes about 12 s). */
	public static final long DISCOVERY_MS = 3000;

	/** screens: the folder for screenshots, or null for none. */
	public Device(File screens) {
		this.screens = screens;
		ShadowProcess.clearKilledProcesses();
		AsyncTask.setDefaultExecutor(tasks);
		if (screens != null)
			screens.mkdirs();
		useNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(BLUETOOTH_MAC);
		// The speaker plays the app's sounds and any file (for as long as its bytes last at
		// 32 kbit/s); a missing file cannot be opened.
		final Map<MediaPlayer, Long> starts = new HashMap<MediaPlayer, Long>();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				final String name = ReflectionHelpers.getField(source, "dataSource");
				File file = new File(name);
				if (!name.startsWith("android.resource:") && !file.isFile())
					return null;
				ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(
						file.isFile() ? (int) Math.max(200, file.length() / 4) : 500, 0);
				info.scheduleEventAtOffset(1, new ShadowMediaPlayer.MediaEvent() {
					@Override
					public void run(MediaPlayer mp, ShadowMediaPlayer smp) {
						// the event comes again while the clock stands still: one note a start
						Long start = ReflectionHelpers.getField(smp, "startTime");
						if (!start.equals(starts.put(mp, start)))
							played.add(name);
					}
				});
				return info;
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		// A bind with BIND_AUTO_CREATE creates the service: the device hands over its binder.
		ServiceController<XMPPService> xmpp = serviceController(XMPPService.class, new Intent(app, XMPPService.class));
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class),
				xmpp.get().onBind(new Intent(app, XMPPService.class)));
	}

	/** The phone's connection: e.g. ConnectivityManager.TYPE_MOBILE, "MOBILE" (its start) or TYPE_WIFI, "WIFI". */
	public void useNetwork(int type, String typeName) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.setNetworkInfo(type, info);
		cm.setActiveNetworkInfo(info);
	}

	/**
	 * The GPS receiver is at this position from now on. Like a real receiver it reports a fix every
	 * second on its own thread, so a main thread that waits for a fix gets one.
	 */
	public synchronized void setLocation(double lat, double lng) {
		position = new double[] { lat, lng };
		if (gps != null)
			return;
		gps = new Thread(new Runnable() {
			@Override
			public void run() {
				LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
				shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
				while (!ended) {
					Location l = new Location(LocationManager.GPS_PROVIDER);
					l.setLatitude(position[0]);
					l.setLongitude(position[1]);
					l.setAccuracy(5);
					l.setTime(System.currentTimeMillis());
					l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
					shadowOf(lm).simulateLocation(l);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "gps");
		gps.setDaemon(true);
		gps.start();
	}

	/** Opens the manifest's launcher activity, as tapping the app's icon does. */
	public Activity launch() {
		Intent it = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return open(it);
	}

	public Activity open(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
				int at = -1;
				for (int i = 0; i < stack.size(); i++)
					if (stack.get(i).get().getClass() == cls)
						at = i;
				// The cleared activities finish without coming back on top on the way.
				for (int i = stack.size() - 1; at >= 0 && i >= at; i--) {
					ActivityController<? extends Activity> c = stack.remove(i);
					if (c == top)
						c.pause();
					c.stop().destroy();
				}
				if (at > 0)
					stack.get(at - 1).restart().resume();
			}
			ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			if (below != null)
				below.pause();
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			ShadowActivity.IntentForResult r = below == null ? null : shadowOf(below.get()).peekNextStartedActivityForResult();
			if (r != null && r.intent == intent && shadowOf(below.get()).getNextStartedActivityForResult().requestCode >= 0)
				callers.put(c.get(), below.get());
			stack.add(c);
			opened.add(c.get());
			c.setup();
			if (below != null && stack.contains(below))
				below.stop();
			tellTop();
			shoot(c.get().getWindow().getDecorView(), cls.getSimpleName());
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void close(int i) {
		ActivityController<? extends Activity> c = stack.remove(i);
		if (i == stack.size())
			c.pause();
		c.stop().destroy();
		Activity caller = callers.remove(c.get());
		if (caller != null && !caller.isDestroyed())
			shadowOf(caller).receiveResult(c.get().getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
		if (i == stack.size() && !stack.isEmpty())
			stack.get(stack.size() - 1).restart().resume();
		tellTop();
	}

	/** ActivityManager.getRunningTasks reports the activity on top. */
	private void tellTop() {
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		if (!stack.isEmpty()) {
			ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
			Activity top = stack.get(stack.size() - 1).get();
			t.topActivity = new ComponentName(app, top.getClass());
			t.baseActivity = new ComponentName(app, stack.get(0).get().getClass());
			t.numActivities = stack.size();
			tasks.add(t);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls);
		return c == null ? null : (T) c.get();
	}

	@SuppressWarnings("unchecked")
	private <T extends Service> ServiceController<T> serviceController(Class<T> cls, Intent intent) {
		ServiceController<T> c = (ServiceController<T>) services.get(cls);
		if (c == null) {
			c = Robolectric.buildService(cls, intent).create();
			services.put(cls, c);
		}
		return c;
	}

	/** How many of the app's MediaPlayers hold a native player still: those not released. */
	public int playersHeld() {
		int n = 0;
		synchronized (players) {
			for (MediaPlayer p : players)
				if (shadowOf(p).getState() != ShadowMediaPlayer.State.END)
					n++;
		}
		return n;
	}

	/** Switches the phone off: the activities and services end and the GPS stops. */
	public void shutdown() {
		ended = true;
		while (!stack.isEmpty())
			close(stack.size() - 1);
		for (ServiceController<? extends Service> c : services.values())
			c.destroy();
		services.clear();
		if (gps != null)
			gps.interrupt();
		// The app's process ends with the phone: its GPS scan and its threads go with it.
		GPSUtil.stopScan(null);
		List<Thread> started = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!threadsBefore.contains(t) && t != Thread.currentThread()) {
				t.interrupt();
				started.add(t);
			}
		long end = System.currentTimeMillis() + 3000;
		for (Thread t : started)
			try {
				t.join(Math.max(1, Math.min(200, end - System.currentTimeMillis())));
			} catch (InterruptedException e) {
				return;
			}
	}

	/** True once the app has ended its own process. */
	public boolean ended() {
		return ended;
	}

	/** One turn of the device: runs what is due on the main looper and answers what the app asked for. */
	public void step() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastStep)));
		lastStep = now;
		Intent it;
		while ((it = shadowApp.getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = Class.forName(it.getComponent().getClassName()).asSubclass(Service.class);
				serviceController(cls, it).withIntent(it).startCommand(0, ++startIds);
				lastStartIds.put(cls, startIds);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		while ((it = shadowApp.getNextStoppedService()) != null) {
			for (Class<?> cls : new ArrayList<Class<?>>(services.keySet()))
				if (it.getComponent() != null && cls.getName().equals(it.getComponent().getClassName()))
					services.remove(cls).destroy();
		}
		for (Class<?> cls : new ArrayList<Class<?>>(services.keySet())) {
			ShadowService s = shadowOf(services.get(cls).get());
			int stopId = s.getStopSelfId();
			if (s.isStoppedBySelf() && (stopId == 0 || lastStartIds.get(cls) == null || stopId == lastStartIds.get(cls))
					&& cls != XMPPService.class)
				services.remove(cls).destroy();
		}
		// Another app's screen (the gallery, the camera) is left to the test, which plays that app:
		// shadowOf(activity).getNextStartedActivityForResult(), then receiveResult.
		while ((it = shadowApp.getNextStartedActivity()) != null)
			if (it.getComponent() != null)
				open(it);
		for (int i = stack.size() - 1; i >= 0; i--)
			if (stack.get(i).get().isFinishing())
				close(i);
		if (ShadowProcess.wasKilled(Process.myPid())) {
			while (!stack.isEmpty())
				close(stack.size() - 1);
			ended = true;
		}
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		if (!bt.isDiscovering()) {
			discoveryStart = 0;
		} else if (discoveryStart == 0) {
			discoveryStart = now;
			app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		} else if (now - discoveryStart > DISCOVERY_MS) {
			// The scan ends after DISCOVERY_MS; devices in range answer meanwhile.
			bt.cancelDiscovery();
			app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		}
		Activity top = top();
		if (top != null && shotWithContent.get(top) == null
				&& ((android.view.ViewGroup) top.findViewById(android.R.id.content)).getChildCount() > 0) {
			shotWithContent.put(top, true);
			shoot(top.getWindow().getDecorView(), top.getClass().getSimpleName());
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d != lastDialog && d.isShowing()) {
			lastDialog = d;
			shoot(d.getWindow().getDecorView(), "dialog");
		}
	}

	/** Runs the device until the condition holds or the time is up; returns whether it holds. */
	public boolean runUntil(long millis, Condition c) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			step();
			if (c != null && c.holds())
				return true;
			if (ended || System.currentTimeMillis() > end)
				return c == null;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Saves what the view shows as a PNG under the screens folder. */
	public void shoot(View v, String name) {
		if (screens == null || v.getWidth() == 0 && v.getRootView() == null)
			return;
		try {
			int w = app.getResources().getDisplayMetrics().widthPixels;
			int h = app.getResources().getDisplayMetrics().heightPixels;
			if (v.getWidth() == 0) {
				v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
				v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
			}
			if (v.getWidth() == 0 || v.getHeight() == 0)
				return;
			Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(b));
			FileOutputStream out = new FileOutputStream(new File(screens, String.format("%02d-%s.png", ++shots, name)));
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
