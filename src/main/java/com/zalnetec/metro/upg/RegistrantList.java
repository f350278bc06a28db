package com.zalnetec.metro.upg;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Handlers that want to hear of an event. Each is registered with the message code and object it
 * receives; notifyRegistrants sends that message to every handler still registered.
 */
public class RegistrantList {

	private static class Registrant {
		final Handler handler;
		final int what;
		final Object obj;

		Registrant(Handler handler, int what, Object obj) {
			this.handler = handler;
			this.what = what;
			this.obj = obj;
		}
	}

	private final ArrayList<Registrant> registrants = new ArrayList<Registrant>();

	/**
	 * Registers the handler, replacing an earlier registration of the same handler.
	 */
	public synchronized void addUnique(Handler h, int what, Object obj) {
		remove(h);
		registrants.add(new Registrant(h, what, obj));
	}

	public synchronized void remove(Handler h) {
		for (int i = registrants.size() - 1; i >= 0; i--) {
			if (registrants.get(i).handler == h) {
				registrants.remove(i);
			}
		}
	}

	public synchronized void notifyRegistrants() {
		for (Registrant r : registrants) {
			Message.obtain(r.handler, r.what, r.obj).sendToTarget();
		}
	}
}
