/*
 * Lazily builds one process-wide Apache HttpClient backed by a thread-safe connection manager and
 * hands back that same instance on every later call; the method is synchronized so concurrent
 * first calls create it only once.
 */
package com.tallelin.smartcoach.rpc;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory{
    private static DefaultHttpClient client;

    public synchronized static DefaultHttpClient getThreadSafeClient() {

        if (client != null)
            return client;

        HttpParams params=new BasicHttpParams();
        params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
        client = new DefaultHttpClient(params);

        // The first client only supplies its default scheme registry and params, which the pooled
        // replacement reuses.
        ClientConnectionManager mgr = client.getConnectionManager();
        HttpParams newParams = client.getParams();
        client = new DefaultHttpClient(
                new ThreadSafeClientConnManager(newParams, mgr.getSchemeRegistry()), newParams);

        return client;
    }
}
