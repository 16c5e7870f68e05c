package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the push service's client (Google Cloud Messaging). There is no push service
 * here: register() hands out a registration id made on the device, a random UUID, the same one
 * for every call in the process, as the real service keeps one id per app install.
 */
public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private String registrationId;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging();
		return instance;
	}

	public synchronized String register(String... senderIds) throws IOException {
		if (registrationId == null)
			registrationId = UUID.randomUUID().toString();
		return registrationId;
	}
}
