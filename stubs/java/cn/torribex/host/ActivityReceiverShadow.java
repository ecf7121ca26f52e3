/*
 * Host stand-in: on a device a receiver that an Activity registers gets that Activity as the
 * context of onReceive (the screens' receivers cast it so); Robolectric hands it the sender's
 * context instead. This shadow of ContextImpl, named in robolectric.properties, registers such
 * receivers through a wrapper that passes the registering Activity on.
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
public class ActivityReceiverShadow extends ShadowContextImpl {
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
		final Context outer;
		try {
			Method m = contextImpl.getClass().getDeclaredMethod("getOuterContext");
			m.setAccessible(true);
			outer = (Context) m.invoke(contextImpl);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		if (receiver == null || !(outer instanceof Activity)) {
			return receiver;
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
