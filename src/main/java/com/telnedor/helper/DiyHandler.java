/*
 * Handles the upload of a TV channel list file: SaveUploadFile saves the multipart file under
 * webRoot, and the reply is 200 with "1", or "-1" when saving throws.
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
 * 上传电视列表(.txt/.tv)
 */
public class DiyHandler implements HttpRequestHandler {

	private String webRoot;

	public DiyHandler(String webRoot){
		this.webRoot=webRoot;
	}

	@Override
	public void handle(HttpRequest request,HttpResponse response,HttpContext context)
			throws HttpException,IOException {
		response.setStatusCode(HttpStatus.SC_OK);
		response.setHeader("Content-Type","text/html; charset=utf-8");
		// Starts at "1", unlike ApkHandler, so a null return from saveFile still counts as
		// success; only an exception turns it into "-1".
		String result="1";
		try {
			new SaveUploadFile(request,new File(webRoot)).saveFile();
		} catch (Exception e) {
			Log.d("tag","上传失败："+e.toString());
			result="-1";
		}
		response.setEntity(new StringEntity(result,"UTF-8"));
	}
}
