/*
 * Adapts an HttpCore request to Commons FileUpload's RequestContext, answering its questions from
 * the Content-Type header and the request entity's length and stream.
 */
package org.apache.commons.fileupload.httpserv;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.RequestContext;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;

/*
 * HttpCore请求的RequestContext：Content-Type头，实体的长度和内容
 */
public class HttpServRequestContext implements RequestContext {

	private HttpRequest request;

	public HttpServRequestContext(HttpRequest request){
		this.request=request;
	}

	private HttpEntity getEntity(){
		// The cast holds only for requests that carry a body; a request without one throws
		// ClassCastException here.
		return ((HttpEntityEnclosingRequest)request).getEntity();
	}

	@Override
	public String getCharacterEncoding(){
		return null;
	}

	@Override
	public String getContentType(){
		Header header=request.getFirstHeader("Content-Type");
		return header==null?null:header.getValue();
	}

	@Override
	public int getContentLength(){
		// The entity's long length is narrowed to int; an unknown length of -1 stays -1.
		return (int)getEntity().getContentLength();
	}

	@Override
	public InputStream getInputStream() throws IOException{
		return getEntity().getContent();
	}
}
