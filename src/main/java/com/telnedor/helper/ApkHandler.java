/*
 * Handles an APK upload over the embedded HTTP server: SaveUploadFile writes the posted file under
 * webRoot, then CheckOrHandleAPK opens the system package installer on it. The status is always
 * 200, and the body says how it went: "1" once a file was saved and handed to the installer, "-1"
 * otherwise.
 */
package com.telnedor.helper;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/*
 * 上传APK并安装
 */
public class ApkHandler implements HttpRequestHandler {

	private String webRoot;

	public ApkHandler(String webRoot){
		this.webRoot=webRoot;
	}

	@Override
	public void handle(HttpRequest request,HttpResponse response,HttpContext context)
			throws HttpException,IOException {
		response.setStatusCode(HttpStatus.SC_OK);
		response.setHeader("Content-Type","text/html; charset=utf-8");
		// Stays "-1" unless both saving and starting the installer finish; any exception on the
		// way is logged and leaves it, as when a plain-text body is posted instead of a form.
		String result="-1";
		try {
			File file=new SaveUploadFile(request,new File(webRoot)).saveFile();
			if(file!=null){
				// The package name is null because installApk never reads it.
				new CheckOrHandleAPK(MainActivity.contextActivity,null).installApk(file);
				result="1";
			}
		} catch (Exception e) {
			Log.d("tag","上传失败："+e.toString());
		}
		response.setEntity(new StringEntity(result,"UTF-8"));
	}
}
