/*
 * Stand-in for Google Cloud Messaging's client library (GCMRegistrar), which no package registry
 * serves and whose push service cannot be reached here. No device is registered for push, so the
 * registration id is always empty, as the real call answers before registration.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
	private GCMRegistrar() {
	}

	public static String getRegistrationId(Context context) {
		return "";
	}
}
