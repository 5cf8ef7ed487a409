/*
 * Serves the upload pages. Every request gets status 200 and a UTF-8 HTML body: an asset chosen by
 * the decoded request path, or the text hello for any other path.
 */
package com.telnedor.helper;

import java.io.IOException;
import java.net.URLDecoder;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class TestHandler implements HttpRequestHandler{
	private String webRoot;
	
	public TestHandler(String webRoot){
		this.webRoot=webRoot;
	}
	
	@Override
    public void handle(
            final HttpRequest request,
            final HttpResponse response,
            final HttpContext context) throws HttpException, IOException {
		
		response.setStatusCode(HttpStatus.SC_OK);
		response.setHeader("Content-Type", "text/html; charset=utf-8");
		// The whole URI is compared, so a query string such as /uploadApk?x=1 falls through to
		// hello.
		String path=URLDecoder.decode(request.getRequestLine().getUri(), "UTF-8");
		StringEntity entity=null;
		if("/uploadDiy".equals(path)){
			// Assets are read through the activity's static reference, so contextActivity must
			// already be set.
			entity = new StringEntity(MainActivity.contextActivity.getFromAssets("diy.html"),"UTF-8");
		}else if("/uploadApk".equals(path)){
			entity =new StringEntity(MainActivity.contextActivity.getFromAssets("apk.html"),"UTF-8");
		}else if("/uploadVod".equals(path)){
			entity =new StringEntity(MainActivity.contextActivity.getFromAssets("push.html"),"UTF-8");
		}else{
			entity = new StringEntity("hello","UTF-8");
		}
		response.setEntity(entity);
    }
}
