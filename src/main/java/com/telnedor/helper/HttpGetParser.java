/*
 * Splits the query string of a request URI into a name-to-value map and leaves values
 * percent-encoded for the caller to decode.
 */
package com.telnedor.helper;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpRequest;

public class HttpGetParser {

	//解析URI中的参数，值保持编码
	public Map<String,String> parse(HttpRequest request){
		Map<String,String> params=new HashMap<String,String>();
		String uri=request.getRequestLine().getUri();
		int index=uri.indexOf("?");
		if(index<0)
			return params;
		// For "/p?url=a%3Db&x&=y": "url=a%3Db" splits at its first "=" into url and a%3Db; "x" has
		// no "=" and "=y" has an empty name, so both are dropped. A repeated name keeps its last
		// value.
		for(String pair:uri.substring(index+1).split("&")){
			int equal=pair.indexOf("=");
			if(equal>0)
				params.put(pair.substring(0,equal),pair.substring(equal+1));
		}
		return params;
	}
}
