/*
 * Sends one HTTP request at a time, built from a URL plus gathered headers, parameters and an
 * optional JSON body, using a fresh Apache HttpClient. Callers add headers and parameters and may
 * set a body, then call execute. execute assembles a GET, POST or DELETE and passes it to
 * doRequest, which stores the status and the body text. Afterwards getResponseText returns the
 * body, or an exception message if sending failed. Headers and parameters are never cleared, so a
 * second execute on the same object sends them again.
 */
package com.dorrilia.mwg.util;

import android.util.Log;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpRequestHelper {
  private static final String TAG = "HttpRequestHelper";
  private String url;
  private int statusCode;
  private String reasonPhrase;
  private StringEntity bodyEntity = null;
  private ArrayList<NameValuePair> headers;
  private ArrayList<NameValuePair> queryParams;
  /**
   * Port for the https scheme in every request; the plain http scheme is always registered on 80.
   */
  private int port = 443;
  /**
   * doRequest resets this to an empty string, and any caught exception replaces it with the
   * exception message, so after a failure it holds message text rather than a body.
   */
  private String responseText = null;

  public String getResponseText() {
    return responseText;
  }

  public HttpRequestHelper(String url) {
    this.url = url;

    this.queryParams = new ArrayList<NameValuePair>();
    this.headers = new ArrayList<NameValuePair>();
  }

  /**
   * Each call builds its own scheme registry, connection manager and client, and runs the request
   * once. It reads the whole entity as a string and shuts the manager down on both the success and
   * failure paths.
   */
  private void doRequest(HttpUriRequest request, String url) {
    responseText = "";

    SSLSocketFactory factory = null;
    try {
      factory = SSLSocketFactory.getSocketFactory();
    } catch (Exception e) {
      String errorStack = Log.getStackTraceString(e);
      DebugLog.logResponse(TAG, "-", e.getMessage(), errorStack);

      responseText = e.getMessage();
    }

    factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

    // HTTP/1.1 with UTF-8 as content charset, shared by the connection manager and the client.
    HttpParams params = new BasicHttpParams();
    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(params, "UTF-8");

    SchemeRegistry registry = new SchemeRegistry();
    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    registry.register(new Scheme("https", factory, this.port));

    ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

    HttpClient client = new DefaultHttpClient(ccm, params);
    try {
      HttpResponse response = client.execute(request);

      // Status code and reason phrase are set only on success; after a failure they keep values
      // from any earlier call.
      this.statusCode = response.getStatusLine().getStatusCode();
      this.reasonPhrase = response.getStatusLine().getReasonPhrase();

      HttpEntity entity = response.getEntity();
      this.responseText = EntityUtils.toString(entity);
      client.getConnectionManager().shutdown();
    } catch (Exception e) {
      String errorStack = Log.getStackTraceString(e);
      DebugLog.logResponse(TAG, "-", e.getMessage(), errorStack);

      responseText = e.getMessage();
      client.getConnectionManager().shutdown();
    }
  }

  public void execute(HttpMethod method) {
    try {
      switch (method) {
      case POST:
        HttpPost request = new HttpPost(this.url);

        for (NameValuePair h : this.headers) {
          request.addHeader(h.getName(), h.getValue());
        }

        // Parameters become a form-encoded body; a JSON body set with setJsonBody is applied
        // afterwards and replaces it, so only one of the two is sent.
        if (!this.queryParams.isEmpty()) {
          request.setEntity(new UrlEncodedFormEntity(this.queryParams, HTTP.UTF_8));
        }

        if (bodyEntity != null) {
          request.setEntity(bodyEntity);
        }
        doRequest(request, this.url);
        break;
      case DELETE:
        HttpDelete httpDelete = new HttpDelete(this.url);

        for (NameValuePair h : this.headers) {
          httpDelete.addHeader(h.getName(), h.getValue());
        }

        // the query string is built here and sent with the DELETE request
        if (!this.queryParams.isEmpty()) {
          String combinedParams = "";
          combinedParams += "?";
          for (NameValuePair p : this.queryParams) {
            String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
            // The string starts as "?" of length 1, so the first pair is appended bare and later
            // ones get "&". For a=1 and b="x y" this gives "?a=1&b=x+y"; only values are
            // URL-encoded, names go in as given.
            if (combinedParams.length() > 1) {
              combinedParams += "&" + paramString;
            } else {
              combinedParams += paramString;
            }
          }
          httpDelete.setURI(new URI(this.url + combinedParams));
        }

        doRequest(httpDelete, this.url);
        break;
      case GET:
      // Any other method value also lands here; with no parameters the suffix stays empty and the
      // URL is used as is.
      default:
        String combinedParams = "";
        if (!this.queryParams.isEmpty()) {
          combinedParams += "?";
          for (NameValuePair p : this.queryParams) {
            String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
            if (combinedParams.length() > 1) {
              combinedParams += "&" + paramString;
            } else {
              combinedParams += paramString;
            }
          }
        }

        HttpGet httpGet = new HttpGet(this.url + combinedParams);

        for (NameValuePair h : this.headers) {
          httpGet.addHeader(h.getName(), h.getValue());
        }

        doRequest(httpGet, this.url);
      }
    } catch (Exception e) {
      responseText = e.getMessage();
      String errorStack = Log.getStackTraceString(e);
      DebugLog.logResponse(TAG, "-", e.getMessage(), errorStack);
    }
  }

  public void addParam(String name, String value) {
    this.queryParams.add(new BasicNameValuePair(name, value));
  }

  /**
   * The JSON is turned into text at once, so later changes to the object are not sent; only POST
   * attaches this body.
   */
  public void setJsonBody(JSONObject json) {
    try {
      bodyEntity = new StringEntity(json.toString(), "UTF-8");
    } catch (Exception e1) {
      String errorStack = Log.getStackTraceString(e1);
      DebugLog.logResponse(TAG, "-", e1.getMessage(), errorStack);
    }
  }

  public void addHeader(String name, String value) {
    this.headers.add(new BasicNameValuePair(name, value));
  }
}
