/*
 * Runs one Apache HttpClient request per call on a new thread and reports the outcome to a
 * Callback: onResponse when a response arrived, otherwise onFailure. Every attempt builds a fresh
 * DefaultHttpClient from parameters that include the current user agent, so setUserAgent must be
 * called before execute.
 */
package com.dorrilia.mwg.pc.filter;

import android.util.Log;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpExecutor {
	public interface Callback {
		void onFailure(HttpUriRequest request);

		void onResponse(HttpUriRequest request, HttpResponse response);
	}

	private String userAgent;

	private HttpClient createClient() {
		HttpParams httpParams = createParams();
		return new DefaultHttpClient(httpParams);
	}

	private HttpParams createParams() {
		BasicHttpParams httpParams = new BasicHttpParams();

		final int connectionTimeout = 4000;
		final int socketTimeout = 3000;
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		// Reads userAgent when the client is created, which happens on the worker thread.
		HttpProtocolParams.setUserAgent(httpParams, userAgent);
		HttpProtocolParams.setHttpElementCharset(httpParams, "utf-8");
		HttpConnectionParams
				.setConnectionTimeout(httpParams, connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
		HttpConnectionParams.setTcpNoDelay(httpParams, true);

		return httpParams;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void execute(HttpUriRequest request, URI reusedUri, Callback callback) {
		RequestTask task = new RequestTask(request, reusedUri, callback);
		new Thread(task).start();
	}

	private class RequestTask implements Runnable {
		private HttpUriRequest request;
		private URI uri;
		private Callback callback;

		private RequestTask(HttpUriRequest request, URI uri, Callback callback) {
			this.request = request;
			this.callback = callback;
			this.uri = uri;
		}

		@Override
		public void run() {
			HttpResponse httpResponse = null;
			try {
				HttpClient client = createClient();
				// This key is the one setConnectionTimeout writes, so the effective connection
				// timeout is 3000 ms rather than the 4000 set in createParams; the socket timeout
				// stays 3000 ms.
				client.getParams().setParameter("http.connection.timeout",
						3000);
				httpResponse = client.execute(request);
			} catch (IOException ex) {
				if (callback != null) {
					Log.e(getClass().getSimpleName(), "IOException::", ex);
				}
				ex.printStackTrace();
			} catch (Exception ex) {
				Log.e(getClass().getSimpleName(), "Exception in Catch clause::", ex);
				ex.printStackTrace();
				
				// Retry once with a fresh client
				HttpClient tempClient = createClient();
				try {
					httpResponse = tempClient.execute(request);
				} catch (ClientProtocolException e) {
					Log.e(getClass().getSimpleName(), "ClientProtocolException in Catch clause::", e);
					e.printStackTrace();
				} catch (IOException ex1) {
					Log.e(getClass().getSimpleName(), "IOException in Catch clause::", ex1);
					ex1.printStackTrace();
				}
				
				
			} finally {
				// Runs on every path, so the callback hears once per request on this worker
				// thread; a null callback drops the result.
				if (callback != null) {
					if (httpResponse != null) {
						callback.onResponse(request, httpResponse);
					} else {
						callback.onFailure(request);
					}
				}
			}

		}
	}
}
