/*
 * Supplies WorkManager with its configuration and runs startup hooks. attachBaseContext lets the
 * superclass attach the context before BaseContextInstaller receives it, and onCreate then passes
 * the application to CM_App.shouldLaunchOmtpComboApp.
 */
package com.lanrerex.app.application;

import android.content.Context;

import androidx.work.Configuration;

import app.logging.DebugLog;

import startup.BaseContextInstaller;

import com.lanrerex.integration.app.CM_App;
import com.lanrerex.integration.app.EnableMultiDexApplication;

import java.util.concurrent.Executors;

public class FlavorApplication extends EnableMultiDexApplication implements Configuration.Provider
{
	@Override
	public Configuration getWorkManagerConfiguration()
	{
		// A single-thread executor makes queued work run one job at a time, and the logging level
		// is taken from DebugLog's mapping.
		return new Configuration.Builder().setMinimumLoggingLevel(DebugLog.getMappedLogLevel())
		    .setExecutor(Executors.newSingleThreadExecutor())
		    .build();
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		BaseContextInstaller.install(base);
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		CM_App.shouldLaunchOmtpComboApp(this);

	}

}
