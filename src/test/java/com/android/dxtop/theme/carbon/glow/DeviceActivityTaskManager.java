package com.android.dxtop.theme.carbon.glow;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.content.Intent;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's activity task manager. Robolectric's records nothing of what reaches it directly, as the intent of
 * Activity.startActivityIfNeeded() does: that one is started again through the app, so that it is seen with the
 * others. Only Instrumentation's own starts, which Robolectric has already recorded, pass on to Robolectric's.
 */
@Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
public class DeviceActivityTaskManager {

	@Implementation
	protected static IActivityTaskManager getService() {
		final IActivityTaskManager service = ReflectionHelpers.createDeepProxy(IActivityTaskManager.class);
		return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
				new Class<?>[] { IActivityTaskManager.class }, (proxy, method, args) -> {
					// startActivity(caller, package, feature, intent, type, resultTo, who, requestCode, flags, ...)
					if (method.getName().equals("startActivity")
							&& ((Integer) args[8] & ActivityManager.START_FLAG_ONLY_IF_NEEDED) != 0) {
						RuntimeEnvironment.getApplication().startActivity((Intent) args[3]);
						return ActivityManager.START_SUCCESS;
					}
					return method.invoke(service, args);
				});
	}
}
