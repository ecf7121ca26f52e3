/*
 * Host stand-in: on a device a receiver that an Activity or a Service registers gets that
 * component as the context of onReceive (the app's receivers cast it so); Robolectric hands it
 * the sender's context instead. This shadow of ContextImpl, named in robolectric.properties,
 * registers such receivers through a wrapper that passes the registering component on. A
 * service shares the application's context under Robolectric, so Host names the running one.
 */
package cn.torribex.host;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ReceiverContextShadow extends ShadowContextImpl {
	/** The service that Host runs: receivers registered outside an Activity belong to it. */
	public static volatile Context service;

	private static final Map<BroadcastReceiver, BroadcastReceiver> WRAPPED = new IdentityHashMap<>();

	@RealObject
	private Context contextImpl;

	@Override
	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		return super.registerReceiver(wrap(receiver), filter);
	}

	@Override
	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
		return super.registerReceiver(wrap(receiver), filter, flags);
	}

	@Override
	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission,
			Handler scheduler) {
		return super.registerReceiver(wrap(receiver), filter, permission, scheduler);
	}

	@Override
	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission,
			Handler scheduler, int flags) {
		return super.registerReceiver(wrap(receiver), filter, permission, scheduler, flags);
	}

	@Override
	@Implementation
	protected void unregisterReceiver(BroadcastReceiver receiver) {
		BroadcastReceiver wrapper;
		synchronized (WRAPPED) {
			wrapper = WRAPPED.remove(receiver);
		}
		super.unregisterReceiver(wrapper == null ? receiver : wrapper);
	}

	private BroadcastReceiver wrap(final BroadcastReceiver receiver) {
		Context owner;
		try {
			Method m = contextImpl.getClass().getDeclaredMethod("getOuterContext");
			m.setAccessible(true);
			owner = (Context) m.invoke(contextImpl);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		final Context outer = owner instanceof Activity ? owner : service;
		if (receiver == null || outer == null) {
			return receiver;
		}
		// A receiver registered again with another filter stays one receiver, as on a device, so
		// one unregister ends all its filters.
		synchronized (WRAPPED) {
			if (WRAPPED.containsKey(receiver)) {
				return WRAPPED.get(receiver);
			}
		}
		BroadcastReceiver wrapper = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				receiver.onReceive(outer, intent);
			}
		};
		synchronized (WRAPPED) {
			WRAPPED.put(receiver, wrapper);
		}
		return wrapper;
	}
}
