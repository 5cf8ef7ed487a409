/*
 * Drives the app under Robolectric the way the system would. It starts a CloudServer and points
 * the JVM's HTTP proxy at it, builds MainActivity through its lifecycle, and turns the service
 * intent the activity started into a running WebService. Robolectric runs the main looper only
 * when told to, so idleUntil alternates idling it with short real sleeps until results posted by
 * background threads have landed.
 */
package com.telnedor.helper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cloud.CloudServer;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the app under Robolectric as Android would, against the cloud stand-in. */
public class BoxRunner {

	public static CloudServer cloud;

	/** starts the cloud stand-in on dir and points the code's hosts at it */
	public static void startCloud(File dir) throws IOException {
		cloud=new CloudServer(dir);
		// These standard properties send plain-http HttpURLConnection requests through the server,
		// so fixed host names in the code reach it without DNS.
		System.setProperty("http.proxyHost","127.0.0.1");
		System.setProperty("http.proxyPort",String.valueOf(cloud.port()));
	}

	public static MainActivity startActivity(){
		// setup takes the activity through create, start and resume, so its start-up requests
		// begin here.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Android's part: builds the service that the activity started */
	public static void startService(){
		// Robolectric only records the activity's startService call; this takes that intent and
		// builds the service, running onCreate and then onStartCommand.
		Intent intent=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(WebService.class,intent).create().startCommand(0,1);
	}

	/** the whole start, until the screen shows the registration */
	public static MainActivity start(File cloudDir) throws Exception {
		startCloud(cloudDir);
		MainActivity activity=startActivity();
		startService();
		// A non-empty version text is the sign that registration finished.
		if(!idleUntil(()->text(activity,R.id.version_tv).length()>0))
			throw new AssertionError("未注册");
		return activity;
	}

	/** runs the main looper until done holds, 20 s at most */
	public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		// 400 tries of 50 ms each give at most 20 s of sleep, plus the idling time.
		return idleUntil(done,400);
	}

	/** the same, for at most tries times 50 ms */
	public static boolean idleUntil(BooleanSupplier done,int tries) throws InterruptedException {
		// The condition is checked after each idle, so one that already holds returns without
		// sleeping.
		for(int i=0;i<tries;i++){
			shadowOf(Looper.getMainLooper()).idle();
			if(done.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	public static String text(MainActivity activity,int id){
		return ((TextView)activity.findViewById(id)).getText().toString();
	}
}
