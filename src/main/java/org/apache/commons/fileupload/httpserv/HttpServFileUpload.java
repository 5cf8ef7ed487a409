/*
 * A Commons FileUpload parser for HttpCore requests; the factory given decides how parsed items
 * are stored, and it reads requests through HttpServRequestContext.
 */
package org.apache.commons.fileupload.httpserv;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUpload;

/*
 * HttpCore请求的文件上传
 */
public class HttpServFileUpload extends FileUpload {

	public HttpServFileUpload(FileItemFactory fileItemFactory){
		super(fileItemFactory);
	}
}
