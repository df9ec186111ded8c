/*
 * Sends form parameters as a UTF-8 URL-encoded POST with Apache HttpClient and returns the
 * response body as UTF-8 text when the status is 200.
 */
package com.misanix.family.version_update;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.util.List;

/**
 * 表单 POST；失败时返回 "000"
 */
public class Httputils {

    public static String http_post(String url, List<NameValuePair> params) {
        try {
            // A new client is created for each call, and the call blocks the calling thread until
            // the response arrives.
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse response = httpClient.execute(post);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A non-200 status and any exception both return "000", so callers cannot tell these cases
        // apart from a body that is literally "000".
        return "000";
    }
}
