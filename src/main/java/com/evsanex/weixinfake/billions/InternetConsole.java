/*
 * Fetches text pages from a single site with a blocking HTTP GET and returns the body as lines.
 * The base address comes from a system property with a default, and each http call builds a new
 * client using the connect and read timeouts given to the constructor. httpSingleLine joins those
 * lines into one trimmed string, and register uses it to ask the registration page, mapping a
 * "rejected" reply to null.
 */
package com.evsanex.weixinfake.billions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class InternetConsole {
    /**
     * Page names are appended directly, so the address must end with a slash.
     */
    public static final String SITE_ADDRESS = System.getProperty("site.address", "http://www.app-host.example/");

    private int connectionTimeOut;
    private int responseTimeOut;

    public InternetConsole(int connectionTimeOut, int responseTimeOut) {
        this.connectionTimeOut = connectionTimeOut;
        this.responseTimeOut = responseTimeOut;
    }

    /**
     * Reads every line with the platform default charset; a read error returns null and drops
     * lines already read. Closing the stream is left to the caller.
     */
    private String[] getContent(InputStream inputStream) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        List<String> list = new LinkedList<String>();
        try {
            for (; ; ) {
                String line = bufferedReader.readLine();
                if (line != null)
                    list.add(line);
                else
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return list.toArray(new String[0]);
    }

    /**
     * Returns null when the response has no entity or on any exception, including timeouts and
     * unreachable hosts; the status code is not checked, so any body the server sends is returned.
     * The call blocks, and the callers shown run it on AsyncTask background threads.
     */
    public String[] http(String page) {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeOut);
        HttpConnectionParams.setSoTimeout(httpParameters, responseTimeOut);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpGet httpGet = new HttpGet(SITE_ADDRESS + page);
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                InputStream inputStream = entity.getContent();
                String[] content = getContent(inputStream);
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return content;
            } else
                return null;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Lines are joined with no separator and then trimmed, so ["  done", ""] gives "done"; an
     * empty body gives "" and a failed request gives null.
     */
    public String httpSingleLine(String page) {
        String[] lines = http(page);
        String content;
        if (lines != null) {
            if (lines.length > 0) {
                content = lines[0];
                for (int i = 1; i < lines.length; i++)
                    content += lines[i];
                content = content.trim();
            } else
                content = "";
        } else
            content = null;
        return content;
    }

    /**
     * Returns the server reply as is, or null when the request failed or the reply is exactly
     * "rejected"; an empty reply comes back as "".
     */
    public String register() {
        String register = httpSingleLine("wecheat_register.php");
        if ((register == null) || ("rejected".equals(register)))
            register = null;
        return register;
    }
}
