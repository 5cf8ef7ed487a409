/*
 * Decides whether a stream is ASCII, UTF-8 or GBK: a UTF-8 BOM settles it at once, otherwise every
 * byte is scanned. The stream must support mark and reset, and it is reset to the mark so the
 * caller reads from the start.
 */
package com.telnedor.helper;

import java.io.IOException;
import java.io.InputStream;

/*
 * 判断文本编码：ASCII、UTF-8或GBK，读完后流回到原处
 */
public class Judge {

	public String getEncode(InputStream in) throws IOException{
		in.mark(Integer.MAX_VALUE);
		byte[] head=new byte[3];
		boolean bom=in.read(head)==3&&(head[0]&0xFF)==0xEF&&(head[1]&0xFF)==0xBB&&(head[2]&0xFF)==0xBF;
		in.reset();
		String encode=bom?"UTF-8":scan(in);
		in.reset();
		return encode;
	}

	private String scan(InputStream in) throws IOException{
		String encode="ASCII";
		int follow=0,b;
		while((b=in.read())>=0){
			if(follow>0){	//UTF-8后续字节须为10xxxxxx
				if((b&0xC0)!=0x80)
					return "GBK";
				follow--;
			}else if(b>=0xC2&&b<=0xF4){
				// Lead bytes C2–DF, E0–EF and F0–F4 expect 1, 2 and 3 continuation bytes. For 'a',
				// E5, A4: E5 sets follow to 2, A4 uses one, and the stream ends with follow 1, so
				// the result is GBK.
				follow=b>=0xF0?3:(b>=0xE0?2:1);
				encode="UTF-8";
			}else if(b>0x7F){
				return "GBK";
			}
		}
		return follow>0?"GBK":encode;
	}
}
