/*
 * Saves the files of a multipart HTTP upload. A .txt or .tv part is parsed as a channel list
 * through ParseData. Any other file part is written under saveDir with spaces turned into
 * underscores.
 */
package com.telnedor.helper;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.httpserv.HttpServFileUpload;
import org.apache.commons.fileupload.httpserv.HttpServRequestContext;
import org.apache.http.HttpRequest;

public class SaveUploadFile{
		
	private File saveDir;
	private HttpRequest request;
	
	public SaveUploadFile(HttpRequest request, File saveDir){
		this.request = request;
		this.saveDir = saveDir;
	}
	
	public File saveFile() throws Exception {
		return processFileUpload();
    } 
	
	private File processFileUpload() throws Exception{
		File saveFile=null;
		// Parts up to 1048576 bytes (1 MiB) stay in memory, and larger ones are spooled to
		// saveDir.
		FileItemFactory factory=new DiskFileItemFactory(1048576, saveDir);
		HttpServFileUpload fileUpload = new HttpServFileUpload(factory);
		List<?> fileItems = fileUpload.parseRequest(new HttpServRequestContext(
				request));
		Iterator<?> iter = fileItems.iterator();
		// saveFile ends as the result of the last file part, so a .txt or .tv last part makes it
		// null.
		while (iter.hasNext()) {
			FileItem item = (FileItem) iter.next();
			if (item.isFormField()) {
				processFormField(item);
			} else {
				saveFile=processUploadedFile(item);
			}
		}
		return saveFile;
	}
	
	private void processFormField(FileItem item) {
	}
	
	private File processUploadedFile(FileItem item) throws Exception{
		
		File uploadedFile=null;
		// 只保留文件名，去掉客户端传来的路径部分
		String itemName = new File(item.getName()).getName().replace(" ", "_");
		// The type includes the dot and starts at the last dot, so "my app.tar.gz" becomes
		// "my_app.tar.gz" with type ".gz". A name with no dot gets no type.
		String itemType=itemName.contains(".")?itemName.substring(itemName.lastIndexOf("."), itemName.length()):"";
		
		// The match is case-sensitive, so ".TXT" is saved as an ordinary file.
		if(".txt".equals(itemType)||".tv".equals(itemType)){
			ParseData tvInfo=new ParseData(item.getInputStream());
			tvInfo.getTvInfo();
		}else{
			uploadedFile = new File(saveDir, itemName);  
			item.write(uploadedFile);
		}
		return uploadedFile;
	}
	
	/**
	 * Inserts .hello before the extension until the name is unused in saveDir. If a.apk exists the
	 * result is a.hello.apk, then a.hello.hello.apk; an existing name is split at its last dot.
	 */
	public String judgeSameFileName(File saveDir,String filename){
		File file=new File(saveDir,filename);
		if(file.exists()){
			String name=file.getName().substring(0, file.getName().lastIndexOf("."));
			String itemType=file.getName().substring(file.getName().lastIndexOf("."), file.getName().length());
			String newFileName=name+".hello"+itemType;
			return judgeSameFileName(saveDir, newFileName);
		}else{
			return filename;
		}
	}
}
