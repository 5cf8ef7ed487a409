/*
 * Wraps a Context and an optional package name to check whether that package is installed, ask the
 * user whether to fetch an APK, download it over HTTP, hand it to the system installer and start
 * one of the package's activities. handleApk chains the rest: the dialog's confirm button starts a
 * background thread that downloads into external storage and, if a file came back, installs it.
 * checkApkExist and startApk need the package name; downloadApk and installApk do not, so callers
 * that only install pass null.
 */
package com.telnedor.helper;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * 检查应用是否安装，下载、安装、启动应用
 */
public class CheckOrHandleAPK {

	private Context context;
	private String packageName;

	public CheckOrHandleAPK(Context context,String packageName){
		this.context=context;
		this.packageName=packageName;
	}

	/**
	 * Any package info returned means installed; NameNotFoundException is the "not installed"
	 * answer.
	 */
	public boolean checkApkExist(){
		try {
			context.getPackageManager().getPackageInfo(packageName,0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	//询问是否下载安装，须在UI线程调用
	public void handleApk(String appName,final String url){
		new AlertDialog.Builder(context)
			.setTitle("提示")
			.setMessage("是否下载安装"+appName+"？")
			.setPositiveButton("确定",new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int which){
					// Dialog clicks arrive on the UI thread, where network I/O must not run, so
					// the download and install go to a new thread.
					new Thread(){
						public void run(){
							File file=downloadApk(url,Environment.getExternalStorageDirectory());
							if(file!=null)
								installApk(file);
						}
					}.start();
				}
			})
			.setNegativeButton("取消",null)
			.show();
	}

	//下载到saveDir，失败返回null
	public File downloadApk(String url,File saveDir){
		// The name is whatever follows the last slash: "a/b.apk" saves as b.apk, and "a/b.apk?x=1"
		// as "b.apk?x=1". With no slash, lastIndexOf gives -1 and the whole url becomes the name.
		// An existing file of that name is overwritten.
		File file=new File(saveDir,url.substring(url.lastIndexOf("/")+1));
		try {
			HttpURLConnection conn=(HttpURLConnection)new URL(url).openConnection();
			InputStream in=conn.getInputStream();
			FileOutputStream out=new FileOutputStream(file);
			byte[] buf=new byte[4096];
			int len;
			// read returns -1 only at end of stream, so this copies every byte.
			while((len=in.read(buf))>=0){
				out.write(buf,0,len);
			}
			out.close();
			in.close();
			return file;
		} catch (IOException e) {
			Log.d("tag","下载失败："+url+"&"+e.toString());
			return null;
		}
	}

	public void installApk(File file){
		Intent intent=new Intent(Intent.ACTION_VIEW);
		// A file URI typed as a package archive is what opens the installer; the tests check both
		// data and type.
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		// Needed because the context may not be an Activity, and startActivity from any other
		// context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	//启动应用的className，data为文件路径或视频地址
	public void startApk(String data,String className){
		Intent intent=new Intent();
		// An explicit component inside packageName; data is parsed as a URI, such as the stored
		// channel list path or a video address.
		intent.setComponent(new ComponentName(packageName,className));
		intent.setData(Uri.parse(data));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
