package com.briradex.songs.miido;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for services under Robolectric: a started service is created, or a running
 * one gets the Intent as a further start; one that stopped itself after its last start is
 * destroyed; the main looper is idled, so local broadcasts arrive.
 */
final class Host {
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private final Map<String, Integer> lastStartIds = new HashMap<>();
	private int startId;

	/** Records the local broadcasts of these actions, in order. */
	static List<Intent> record(String... actions) {
		List<Intent> received = new ArrayList<>();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter(actions));
		return received;
	}

	/** Matches the app's local broadcasts of these actions. */
	static IntentFilter filter(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/** The last of these broadcasts with the action, or null. */
	static Intent last(List<Intent> received, String action) {
		Intent found = null;
		for (Intent intent : received)
			if (action.equals(intent.getAction()))
				found = intent;
		return found;
	}

	/** True when every service that the app started has stopped. */
	boolean stopped() {
		return running.isEmpty() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null;
	}

	/** Runs the services that the app starts until done answers true, for 10 s at the most. */
	void runUntil(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Application app = RuntimeEnvironment.getApplication();
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
				start(intent);
			for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> i = running.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry<String, ServiceController<? extends Service>> entry = i.next();
				if (shadowOf(entry.getValue().get()).isStoppedBySelf()
						&& shadowOf(entry.getValue().get()).getStopSelfId() == lastStartIds.get(entry.getKey())) {
					entry.getValue().destroy();
					i.remove();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** Hands the Intent to its running service, creating that first when there is none. */
	@SuppressWarnings("unchecked")
	private void start(Intent intent) throws ClassNotFoundException {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = running.get(name);
		if (controller == null) {
			controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			running.put(name, controller);
		}
		lastStartIds.put(name, ++startId);
		controller.get().onStartCommand(intent, 0, startId);
	}
}
