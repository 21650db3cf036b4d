/*
 * Static helpers that fetch a system service through a ulookHttpServer and build a
 * NotificationChannel from an id, name and importance.
 */
package com.mellelin.player;

import android.app.NotificationChannel;

final class ApiHelper {
	private ApiHelper() {
	}

	//* mellelin 适用于O SDK(26)
	public static Object getSystemService(ulookHttpServer server, Class classGet) {
		return server.getSystemService(classGet);
	}

	public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
		return new NotificationChannel(id, name, importance);
	}
}
