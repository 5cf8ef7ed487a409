/*
 * Turns a text channel list into {"list":[{"genre","name","url"}…]}, or returns null when the text
 * isn't such a list.
 */
package com.telnedor.helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 电视列表整理为JSON：每行"名称,地址"，"分组,#genre#"开始一个分组
 */
public class JSONPacket {

	//不是列表返回null
	public static String getJSON(String tvInfo){
		try {
			JSONArray list=new JSONArray();
			String genre="";
			// The BOM is removed, lines are split on \n, and trim drops the \r left by CRLF
			// endings.
			for(String line:tvInfo.replace("\uFEFF","").split("\n")){
				line=line.trim();
				if(line.length()==0)
					continue;
				// The limit of 2 keeps commas in the address: "n,u,v" gives name n and url "u,v".
				// One line without a comma rejects the whole text.
				String[] item=line.split(",",2);
				if(item.length<2)
					return null;
				// A genre line sets the genre for the channels after it; channels before any genre
				// line get "".
				if("#genre#".equals(item[1].trim())){
					genre=item[0].trim();
					continue;
				}
				JSONObject channel=new JSONObject();
				channel.put("genre",genre);
				channel.put("name",item[0].trim());
				channel.put("url",item[1].trim());
				list.put(channel);
			}
			// Text holding only blank or genre lines has no channels and also yields null.
			if(list.length()==0)
				return null;
			return new JSONObject().put("list",list).toString();
		} catch (JSONException e) {
			return null;
		}
	}
}
