package com.dorderia;

import android.graphics.Bitmap;

import b.c.f;

public class DorderiaConfig {

	public static class Notification {

		/**
		 * -1 means no small icon has been set. The setter ignores negative ids, so once set, the
		 * id cannot return to -1.
		 */
		private int notificationSmallIcon = -1;
		private Bitmap notificationLargeIcon;

		/**
		 * Sets a large icon for push notifications.
		 * 
		 * @param notificationLargeIcon
		 *            the icon bitmap
		 */
		public void setNotificationLargeIcon(Bitmap notificationLargeIcon) {
			// A null bitmap is logged and ignored, so any previously set icon stays.
			if (notificationLargeIcon != null) {
				this.notificationLargeIcon = notificationLargeIcon;
			} else {
				f.c("Invalid notification icon");
			}
		}

		/**
		 * Returns the large icon set for push
		 * notifications.See {@link #setNotificationLargeIcon(Bitmap) }
		 *
		 * @return the icon bitmap
		 */
		public Bitmap getNotificationLargeIcon() {
			return notificationLargeIcon;
		}

		/**
		 * Sets a small icon for push notifications.
		 *
		 * @param notificationSmallIcon
		 *            the icon resource id
		 */
		public void setNotificationSmallIcon(int notificationSmallIcon) {
			if (notificationSmallIcon > -1) {
				this.notificationSmallIcon = notificationSmallIcon;
			}
		}

		/**
		 * Returns the resource id of the small icon set for push notifications.
		 * See {@link #setNotificationSmallIcon(int) }
		 *
		 * @return the resource id, default value is -1
		 */
		public int getNotificationSmallIcon() {
			return notificationSmallIcon;
		}
	}

}
