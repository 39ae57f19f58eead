package com.mivorio.tiyarty09.dev786971.app893457;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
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

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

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
	private static PausedExecutorService backgroundTasks;
	private static int startId;

	private AppHost() {
	}

	/** Clears what the host made; launch calls it. */
	public static void reset() {
		services.clear();
		// The support library's LocalBroadcastManager is a static that Robolectric does not reset:
		// each run gets a new one, so receivers of an earlier run hear nothing of this one.
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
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
		// The player is the default binding; the cache is bound by its own intents.
		Service player = controller(AudioService.class, new Intent(app, AudioService.class)).get();
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(new Intent(app, AudioService.class)));
		Service cache = controller(AudioCacheService.class, new Intent(app, AudioCacheService.class)).get();
		for (String action : new String[]{null, "com.mivorio.tiyarty09.dev786971.app893457.AudioCache.action.START"}) {
			Intent intent = new Intent(action, null, app, AudioCacheService.class);
			shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), cache.onBind(intent));
		}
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
	 */
	public static void settle() {
		Application app = RuntimeEnvironment.getApplication();
		boolean busy = true;
		while (busy) {
			busy = false;
			Intent intent;
			Intent last = null;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				busy = true;
				// Robolectric records each bind as a started intent too: the screen binds with
				// START or a plain intent, or with the intent it has just started.
				String action = intent.getAction();
				boolean bindOnly = isBound(intent) && (action == null || action.endsWith(".action.START"));
				if (intent != last && !bindOnly)
					deliver(intent);
				last = intent;
			}
			for (ServiceController<? extends Service> controller : services.values().toArray(new ServiceController[0])) {
				Looper worker = workerLooper(controller.get());
				if (worker != null && !shadowOf(worker).isIdle()) {
					shadowOf(worker).idle();
					busy = true;
				}
			}
			if (backgroundTasks.runAll() > 0)
				busy = true;
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				busy = true;
			}
			stopFinishedServices();
		}
	}

	@SuppressWarnings("unchecked")
	private static void deliver(Intent intent) {
		Class<? extends Service> cls;
		try {
			cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		controller(cls, intent).withIntent(intent).startCommand(0, ++startId);
	}

	private static ServiceController<? extends Service> controller(Class<? extends Service> cls, Intent intent) {
		ServiceController<? extends Service> controller = services.get(cls);
		if (controller == null) {
			controller = Robolectric.buildService(cls, intent).create();
			services.put(cls, controller);
		}
		return controller;
	}

	private static boolean isBound(Intent intent) {
		for (Class<?> cls : BOUND)
			if (cls.getName().equals(intent.getComponent().getClassName()))
				return true;
		return false;
	}

	/** A service that stopped itself and is not bound goes away, as Android destroys it. */
	private static void stopFinishedServices() {
		for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : services.entrySet().toArray(new Map.Entry[0])) {
			Service service = entry.getValue().get();
			Looper worker = workerLooper(service);
			if (!isBound(new Intent(service, entry.getKey())) && shadowOf(service).isStoppedBySelf() && (worker == null || shadowOf(worker).isIdle())) {
				services.remove(entry.getKey());
				entry.getValue().destroy();
			}
		}
	}

	private static Looper workerLooper(Service service) {
		if (!(service instanceof IntentService))
			return null;
		try {
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
