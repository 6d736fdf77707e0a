/*
 * Sets up process-wide state when the app starts. It applies PRNGFixes, registers two notification
 * channels on Android 8.0 and later, and creates a StatusListener that the application keeps in a
 * field.
 */
package com.beldanix.haionvietnam.core;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.beldanix.haionvietnam.R;

public class HaionVietnamApplication extends Application 
{
	private String deviceName = "";
	private StatusListener mStatus;

	@Override
	public void onCreate() {
		super.onCreate();
		PRNGFixes.apply();

		// NotificationChannel exists only from API 26, so older releases skip channel setup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			createNotificationChannels();

		// Receives the application context, so the listener is not tied to any single activity.
		mStatus=new StatusListener();
		mStatus.init(getApplicationContext());
	}
	@TargetApi(Build.VERSION_CODES.O)
	private void createNotificationChannels() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		CharSequence name = getString(R.string.channel_name_background);
		// The background channel has minimum importance and its lights turned off, while the
		// status channel below uses default importance with a blue light.
		NotificationChannel mChannel = new NotificationChannel("openvpn_bg",
				name, NotificationManager.IMPORTANCE_MIN);

		mChannel.setDescription(getString(R.string.channel_description_background));
		mChannel.enableLights(false);
		mChannel.setLightColor(Color.DKGRAY);
		// Creating a channel whose id already exists adds no second channel, so running this on
		// every start still leaves one channel per id.
		mNotificationManager.createNotificationChannel(mChannel);

		name = getString(R.string.channel_name_status);
		mChannel = new NotificationChannel("openvpn_newstat", name, NotificationManager.IMPORTANCE_DEFAULT);

		mChannel.setDescription(getString(R.string.channel_description_status));
		mChannel.enableLights(true);
		mChannel.setLightColor(Color.BLUE);
		mNotificationManager.createNotificationChannel(mChannel);
	}

}
