/*
 * Renders text as a QR code bitmap with ZXing: it encodes into a BitMatrix, then copies each
 * module into an ARGB_8888 bitmap as a black or white pixel.
 */
package com.telnedor.helper;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class TwoDimensionCode {

	//生成二维码，边长为屏高的一半
	public Bitmap create2DCode(String text,int screenHeight) throws WriterException{
		// A screen height of 1080 asks for 540 by 540; the real size is then read back from the
		// matrix rather than assumed.
		int size=screenHeight/2;
		BitMatrix matrix=new MultiFormatWriter().encode(text,BarcodeFormat.QR_CODE,size,size);
		int width=matrix.getWidth();
		int height=matrix.getHeight();
		int[] pixels=new int[width*height];
		for(int y=0;y<height;y++){
			for(int x=0;x<width;x++){
				// The row-major index y*width+x matches the stride of width given to setPixels.
				pixels[y*width+x]=matrix.get(x,y)?Color.BLACK:Color.WHITE;
			}
		}
		Bitmap bitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels,0,width,0,0,width,height);
		return bitmap;
	}
}
