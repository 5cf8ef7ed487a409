/*
 * Turns an uploaded channel-list text into a JSON file and hands it to the live package. getTvInfo
 * detects the encoding, decodes the whole stream and reformats it with JSONPacket. If that
 * succeeds, it writes jsonData.txt and starts the live app with the file's path.
 */
package com.telnedor.helper;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.apache.http.util.EncodingUtils;

/*
 * 解析电视文件数据
 */
public class ParseData {
	
	private InputStream fin;
	
	public ParseData(InputStream fin) throws IOException{
		// BufferedInputStream supports mark and reset, which the note on this line relies on.
		this.fin=new BufferedInputStream(fin);	//Judge读完后须回到原处
	}
	public int getTvInfo() throws IOException {
		String encodeFormat=new Judge().getEncode(fin);	//判断.txt文本编码格式
		Log.d("tag","编码格式为："+encodeFormat);
        String tvInfo = "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf=new byte[4096];
        int len=0;
        // Reads to end of stream in 4096-byte chunks.
        while((len=fin.read(buf))>=0){
        	out.write(buf, 0, len);
        }
        byte[] buffer = out.toByteArray();
        if("GBK".equals(encodeFormat)){
        	tvInfo = EncodingUtils.getString(buffer, "GBK");
        }else if("UTF-8".equals(encodeFormat)){
        	tvInfo = EncodingUtils.getString(buffer, "UTF-8");
        }else if("ASCII".equals(encodeFormat)){
        	tvInfo = EncodingUtils.getString(buffer, "GB2312");
        }
		String handleInfo= JSONPacket.getJSON(tvInfo);	//txt文件格式整理
		// Returns 1 after launching and -1 when JSONPacket rejects the text.
		if(handleInfo!=null){	//文件标准,开启对应的apk+json格式
			String FILE_NAME = "jsonData.txt";
			FileOutputStream fout = MainActivity.contextActivity
					.openFileOutput(FILE_NAME, Context.MODE_WORLD_READABLE);	//返回FileOutputStream对象
			OutputStreamWriter writer = new OutputStreamWriter(fout, "UTF-8");	//构建OutputStreamWriter对象,参数可以指定编码,默认为操作系统默认编码,windows上是gbk
			writer.write(handleInfo);
			writer.flush();
			writer.close();//记得关闭
			CheckOrHandleAPK liveApk=new CheckOrHandleAPK(MainActivity.contextActivity,Constants.Config.TELNEDOR_LIVE_PN);
			liveApk.startApk(Constants.Config.DATA_PATH+"/"+FILE_NAME,Constants.Config.TELNEDOR_LIVE_CN);
			return 1;
		}else{
        	return -1;
		}
	}
}
