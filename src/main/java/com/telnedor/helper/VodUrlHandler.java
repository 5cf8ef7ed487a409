/*
 * Answers an HTTP request that carries a url query parameter by launching a video app with the
 * decoded url, or starting that app's install handling when it is not installed. The reply body is
 * always a short text status: "1" when the app was started, and "-1" when the parameter is missing
 * or empty or the app is absent. Parameters come from HttpGetParser, and app checks and launches
 * go through CheckOrHandleAPK, bound to MainActivity.contextActivity.
 */
package com.telnedor.helper;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class VodUrlHandler implements HttpRequestHandler {

    private String webRoot;

    public VodUrlHandler(String webRoot) {
        this.webRoot = webRoot;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context)
            throws HttpException, IOException {
        StringEntity entity = null;

        // Status 200 is set before any check, so a failure shows only in the "-1" body, never in
        // the HTTP status.
        response.setStatusCode(HttpStatus.SC_OK);
        response.setHeader("Content-Type", "text/html; charset=utf-8");
        Map<String, String> params = new HttpGetParser().parse(request);

                if(params.get("url")==null||params.get("url").length()<=0){
                    entity = new StringEntity("-1");
                }else {
                        // The value is decoded here as UTF-8, so an encoded value such as a%3Db
                        // reaches startApk as a=b.
                        String vurl= URLDecoder.decode(params.get("url"),"utf-8");
                        final CheckOrHandleAPK handler = new CheckOrHandleAPK(MainActivity.contextActivity, Constants.Config.TELNEDOR_VOD_PN);
                if(!handler.checkApkExist()){
                    entity = new StringEntity("-1");
                    // handleApk is posted to the Activity's UI thread because this runs on a
                    // server worker thread; the "-1" reply is sent without waiting for it.
                    MainActivity.contextActivity.runOnUiThread(new Runnable() {
                                                                   @Override
                                                                   public void run() {
                                                                       handler.handleApk("小鹰点播", Constants.Config.EAGLE_VOD_URL);
                                                                   }
                                                               }
                    );
                }else {
                    handler.startApk(vurl,Constants.Config.TELNEDOR_VOD_CN);
                    entity = new StringEntity("1");
                }
            }

        // Every branch above assigns entity, so this never sets a null entity.
        response.setEntity(entity);
    }
}
