package com.mivorio.tiyarty09.dev786971.app893457;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plays Android's part for the app under Robolectric: launches the screen from the manifest's
 * launcher intent, hands every started or bound service intent to the real service, runs the
 * AsyncTasks and tells MediaPlayer's shadow how long each source plays.
 */
public final class AppHost {
	/** Duration that MediaPlayer's shadow reports for every data source. */
	public static final int TRACK_MILLIS = 3000;
	/** Services that the screen binds; their binders come from the real instances. */
	private static final Class<?>[] BOUND = {AudioService.class, AudioCacheService.class};

	private static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/** Workers of destroyed services, which may still finish the intent they were running. */
	private static final List<Looper> stopped = new ArrayList<>();
	private static PausedExecutorService backgroundTasks;
	private static int startId;

	private AppHost() {
	}

	/** Clears what the host made; launch calls it. */
	public static void reset() {
		services.clear();
		stopped.clear();
		// The support library's LocalBroadcastManager is a static that Robolectric does not reset:
		// each run gets a new one, so receivers of an earlier run hear nothing of this one.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		startId = 0;
		backgroundTasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
	}

	/** Starts the launcher activity with the given extras, as a user's tap on its icon would. */
	public static ActivityController<Audio465806> launch(Bundle extras) {
		reset();
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		// The player is the default binding; the cache is bound by its START intent.
		Service player = controller(AudioService.class, new Intent(app, AudioService.class)).get();
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(new Intent(app, AudioService.class)));
		Service cache = controller(AudioCacheService.class, new Intent(app, AudioCacheService.class)).get();
		Intent bindCache = new Intent("com.mivorio.tiyarty09.dev786971.app893457.AudioCache.action.START", null, app, AudioCacheService.class);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (extras != null)
			intent.putExtras(extras);
		ActivityController<Audio465806> controller = Robolectric.buildActivity(Audio465806.class, intent).setup();
		settle();
		return controller;
	}

	/** The real instance the host made for cls, or null. */
	public static <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> controller = services.get(cls);
		return controller == null ? null : cls.cast(controller.get());
	}

	/**
	 * Runs until nothing is left to do: each started service intent reaches its service, the
	 * IntentService workers and AsyncTasks finish, and the main looper runs what they posted.
	 * While a worker is busy the main thread goes on as on a device, delivering intents and
	 * running what is posted to it.
	 */
	public static void settle() {
		boolean busy = true;
		while (busy) {
			busy = runMain();
			for (ServiceController<? extends Service> controller : services.values().toArray(new ServiceController[0]))
				busy |= waitForWorker(workerLooper(controller.get()));
			for (Looper worker : stopped.toArray(new Looper[0])) {
				busy |= waitForWorker(worker);
				stopped.remove(worker);
			}
			if (backgroundTasks.runAll() > 0)
				busy = true;
			stopFinishedServices();
		}
	}

	/** Delivers the started intents and runs the main looper; true when there was anything. */
	private static boolean runMain() {
		boolean ran = false;
		Intent intent;
		Intent last = null;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			ran = true;
			// Robolectric records each bind as a started intent too: the screen binds with START or
			// a plain intent, or with the intent it has just started.
			String action = intent.getAction();
			boolean bindOnly = isBound(intent.getComponent().getClassName()) && (action == null || action.endsWith(".action.START"));
			if (intent != last && !bindOnly)
				deliver(intent);
			last = intent;
		}
		if (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).idle();
			ran = true;
		}
		return ran;
	}

	/**
	 * Waits until the worker has run everything posted to it so far (or, once quit, has ended its
	 * last intent), keeping the main thread going meanwhile; true when there was anything to wait for.
	 */
	private static boolean waitForWorker(Looper worker) {
		if (worker == null || workerIdle(worker))
			return false;
		AtomicBoolean reached = new AtomicBoolean();
		new Handler(worker).post(() -> reached.set(true));
		// A worker that quits meanwhile drops the marker, and then ends or idles.
		while (!reached.get() && !workerIdle(worker)) {
			runMain();
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return true;
	}

	private static boolean workerIdle(Looper worker) {
		Thread thread = worker.getThread();
		return !thread.isAlive() || shadowOf(worker).isIdle() && thread.getState() != Thread.State.RUNNABLE;
	}

	@SuppressWarnings("unchecked")
	private static void deliver(Intent intent) {
		Class<? extends Service> cls;
		try {
			cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		boolean fresh = !services.containsKey(cls);
		ServiceController<? extends Service> controller = controller(cls, intent);
		ShadowService shadow = shadowOf(controller.get());
		int stopSelfId = shadow.getStopSelfId();
		ReflectionHelpers.setField(shadow, "selfStopped", false);
		Looper worker = workerLooper(controller.get());
		boolean workerIdle = worker != null && (fresh || workerIdle(worker));
		controller.withIntent(intent).startCommand(0, ++startId);
		// As on a device, an idle worker takes the intent up before the main thread goes on.
		while (workerIdle && !worker.getQueue().isIdle() && worker.getThread().isAlive())
			Thread.yield();
		// A plain stopSelf() ends an unbound service at once, dropping what its worker has queued.
		if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopSelfId && !isBound(cls.getName()))
			destroy(cls);
	}

	private static ServiceController<? extends Service> controller(Class<? extends Service> cls, Intent intent) {
		ServiceController<? extends Service> controller = services.get(cls);
		if (controller == null) {
			controller = Robolectric.buildService(cls, intent).create();
			services.put(cls, controller);
		}
		return controller;
	}

	private static boolean isBound(String className) {
		for (Class<?> cls : BOUND)
			if (cls.getName().equals(className))
				return true;
		return false;
	}

	/** A service that stopped itself and is not bound goes away, as Android destroys it. */
	private static void stopFinishedServices() {
		for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : services.entrySet().toArray(new Map.Entry[0])) {
			Service service = entry.getValue().get();
			Looper worker = workerLooper(service);
			if (!isBound(entry.getKey().getName()) && shadowOf(service).isStoppedBySelf() && (worker == null || workerIdle(worker)))
				destroy(entry.getKey());
		}
	}

	/** Destroys the service; its worker, if still running, is waited for by settle. */
	private static void destroy(Class<?> cls) {
		ServiceController<? extends Service> controller = services.remove(cls);
		Looper worker = workerLooper(controller.get());
		controller.destroy();
		if (worker != null)
			stopped.add(worker);
	}

	static Looper workerLooper(Service service) {
		return service instanceof IntentService ? ReflectionHelpers.getField(service, "mServiceLooper") : null;
	}
}
