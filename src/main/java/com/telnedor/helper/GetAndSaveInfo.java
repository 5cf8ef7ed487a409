package com.telnedor.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes strings in the private "info" SharedPreferences file; a missing key reads as
 * null. The tests keep the user id under "id".
 */
public class GetAndSaveInfo {

	private SharedPreferences preferences;

	public GetAndSaveInfo(Context context){
		preferences=context.getSharedPreferences("info",Context.MODE_PRIVATE);
	}

	public String getInfo(String key){
		return preferences.getString(key,null);
	}

	public void saveInfo(String value,String key){
		// commit writes before returning, so a read right after sees the value. The arguments come
		// value first, then key.
		preferences.edit().putString(key,value).commit();
	}
}
