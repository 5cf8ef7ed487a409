/*
 * Handles a GET carrying a url query parameter: it downloads the APK at that address into webRoot
 * and opens the installer on it. It replies 200 with "1" on success, and with "-1" when the
 * parameter is missing or empty or the download returned null.
 */
package com.telnedor.helper;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/*
 * 按网址下载APK并安装
 */
public class ApkUrlHandler implements HttpRequestHandler {

	private String webRoot;

	public ApkUrlHandler(String webRoot){
		this.webRoot=webRoot;
	}

	@Override
	public void handle(HttpRequest request,HttpResponse response,HttpContext context)
			throws HttpException,IOException {
		response.setStatusCode(HttpStatus.SC_OK);
		response.setHeader("Content-Type","text/html; charset=utf-8");
		String result="-1";
		Map<String,String> params=new HttpGetParser().parse(request);
		// HttpGetParser leaves values percent-encoded, so the address is decoded here before use;
		// for example "%2F" turns back into "/".
		if(params.get("url")!=null&&params.get("url").length()>0){
			// One instance serves both steps; the null package name is never read by downloadApk
			// or installApk.
			CheckOrHandleAPK handler=new CheckOrHandleAPK(MainActivity.contextActivity,null);
			File file=handler.downloadApk(URLDecoder.decode(params.get("url"),"utf-8"),new File(webRoot));
			if(file!=null){
				handler.installApk(file);
				result="1";
			}
		}
		response.setEntity(new StringEntity(result,"UTF-8"));
	}
}
