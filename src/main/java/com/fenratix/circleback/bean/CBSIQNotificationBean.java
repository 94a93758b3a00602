/*
 * Describes a notification setting: its type, its channel and its frequency in days.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;

public class CBSIQNotificationBean implements Serializable{
	public String notificationType;
	public String notificationChannel;
	public Integer notificationFrequencyInDays;
	
}
