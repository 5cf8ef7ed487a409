/*
 * Provides three steps that callers chain: getResponse fetches a URL's body as UTF-8 text,
 * getJsonData parses it, and getValueFromJson reads one key as a string. Failures carry through
 * the chain. A failed fetch returns "Error", which does not parse and gives null, and a null
 * object makes every key read null. Callers therefore only need to check the final value.
 */
package com.telnedor.helper;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonDataParse {

	//GET请求，失败返回"Error"
	public String getResponse(String url){
		try {
			HttpURLConnection conn=(HttpURLConnection)new URL(url).openConnection();
			// The 10 s connect and read timeouts bound how long a caller blocks when the host
			// can't be reached.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			BufferedReader reader=new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
			StringBuilder result=new StringBuilder();
			String line;
			while((line=reader.readLine())!=null){
				// readLine drops line breaks, so the lines are joined without them, which does not
				// change parsed JSON.
				result.append(line);
			}
			reader.close();
			return result.toString();
		} catch (IOException e) {
			Log.d("tag","请求失败："+url+"&"+e.toString());
			return "Error";
		}
	}

	public JSONObject getJsonData(String text){
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	public String getValueFromJson(JSONObject json,String key){
		if(json==null||!json.has(key))
			return null;
		// optString turns non-string values into their text; for example, the number 2 reads as
		// "2".
		return json.optString(key);
	}
}
