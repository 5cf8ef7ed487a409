/*
 * Fetches the version JSON from the update host, compares its helper_ver with this app's
 * versionCode and, when the remote number is larger, posts to the UI thread the dialog that offers
 * helperurl. check() does network I/O, so it must run off the UI thread; only the dialog goes back
 * through runOnUiThread.
 */
package com.telnedor.helper;

import android.app.Activity;
import android.content.pm.PackageManager;

import org.json.JSONObject;

/*
 * 检查助手是否有新版本
 */
public class CheckUpload {

	private Activity activity;

	public CheckUpload(Activity activity){
		this.activity=activity;
	}

	public void check(){
		JsonDataParse jsonHandle=new JsonDataParse();
		JSONObject json=jsonHandle.getJsonData(jsonHandle.getResponse("http://dl.boxhelper.example/apk/helper_ver.json"));
		String helperVer=jsonHandle.getValueFromJson(json,"helper_ver");
		final String helperUrl=jsonHandle.getValueFromJson(json,"helperurl");
		try {
			int versionCode=activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionCode;
			// helperVer is null when the fetch or parse failed or the key is absent, and then
			// nothing is shown. "2" against versionCode 1 offers the update, while an equal "1"
			// does not.
			if(helperVer!=null&&Integer.parseInt(helperVer)>versionCode){
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						new CheckOrHandleAPK(activity,activity.getPackageName()).handleApk("小鹰助手新版本",helperUrl);
					}
				});
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
