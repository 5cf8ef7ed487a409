/*
 * Runs the app under Robolectric for a given number of real minutes and prints to the console,
 * whenever they change, the screen texts, any new dialog and every started activity. The main
 * looper is advanced by elapsed wall time, so timers fire as on a device. The cloud.dir property
 * picks the directory served.
 */
package com.telnedor.helper;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: the app under Robolectric against the cloud stand-in, its main looper
 * kept with the wall clock for -Dminutes (3 by default). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		BoxRunner.startCloud(new File(System.getProperty("cloud.dir","stubs/cloud")));
		MainActivity activity=BoxRunner.startActivity();
		BoxRunner.startService();
		// With the default of 3 minutes, end is now plus 180000 ms.
		long now=System.currentTimeMillis(),end=now+Long.getLong("minutes",3)*60000;
		String shown="";
		AlertDialog dialog=null;
		while(now<end){
			Thread.sleep(200);
			long last=now;
			now=System.currentTimeMillis();
			// Advancing by the real time since the last pass makes a ten-minute refresh fire after
			// ten real minutes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now-last));
			String screen="网页服务：http://127.0.0.1:"+Constants.Config.PORT+"/ | "+BoxRunner.text(activity,R.id.prompt_tv)+" | "+BoxRunner.text(activity,R.id.state_tv)
					+" | "+BoxRunner.text(activity,R.id.pw_tv)+" | "+BoxRunner.text(activity,R.id.open_tv)+" | "+BoxRunner.text(activity,R.id.version_tv);
			// Printing only on change keeps the output from repeating every 200 ms.
			if(!screen.equals(shown))
				System.out.println("屏幕："+(shown=screen));
			// Dialogs are compared by reference, so each new one prints once.
			if(ShadowAlertDialog.getLatestAlertDialog()!=dialog){
				dialog=ShadowAlertDialog.getLatestAlertDialog();
				System.out.println("对话框："+shadowOf(dialog).getTitle()+" | "+shadowOf(dialog).getMessage());
			}
			// getNextStartedActivity consumes the recorded intent, so each start prints once.
			Intent started=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if(started!=null)
				System.out.println("启动："+started.toUri(0));
		}
		WebService.stopService();
		BoxRunner.cloud.stop();
	}
}
