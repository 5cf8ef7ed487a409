/*
 * Plain JUnit tests of Judge and JSONPacket that need no Android runtime.
 */
package com.telnedor.helper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules that the TV list upload rests on. */
public class RulesTest {

	private static String encode(byte[] bytes) throws IOException {
		ByteArrayInputStream in=new ByteArrayInputStream(bytes);
		String encode=new Judge().getEncode(in);
		// An unchanged available() count shows getEncode reset the stream, so nothing was
		// consumed.
		assertEquals(bytes.length,in.available());
		return encode;
	}

	@Test
	public void judgeTellsEncodingAndLeavesStreamWhereItWas() throws Exception {
		assertEquals("ASCII",encode("CCTV-1,http://tv.example/1".getBytes(UTF_8)));
		assertEquals("GBK",encode(new byte[]{'a',(byte)0xE5,(byte)0xA4}));	//cut-off UTF-8
		// D1 followed by EB alone would scan as GBK, since EB is not a continuation byte, so this
		// proves the BOM decides first.
		assertEquals("UTF-8",encode(new byte[]{(byte)0xEF,(byte)0xBB,(byte)0xBF,(byte)0xD1,(byte)0xEB}));	//BOM
	}

	@Test
	public void tvListGroupsChannelsAndRefusesOtherText() throws Exception {
		// The input covers a BOM, CRLF endings, a blank line, a channel before any genre (which
		// gets genre ""), a genre line and a comma inside the address.
		JSONArray list=new JSONObject(JSONPacket.getJSON("\uFEFFA,http://a\r\n\r\n央视,#genre#\nCCTV-1,http://b,c\n")).getJSONArray("list");
		assertEquals(2,list.length());
		assertEquals("|A|http://a",list.getJSONObject(0).get("genre")+"|"+list.getJSONObject(0).get("name")+"|"+list.getJSONObject(0).get("url"));
		assertEquals("央视|CCTV-1|http://b,c",list.getJSONObject(1).get("genre")+"|"+list.getJSONObject(1).get("name")+"|"+list.getJSONObject(1).get("url"));
		// One line without a comma rejects the text even after valid lines, and a list of only
		// genre lines has no channels.
		assertNull(JSONPacket.getJSON("A,http://a\nno comma"));
		assertNull(JSONPacket.getJSON("央视,#genre#\n\n"));
	}
}
