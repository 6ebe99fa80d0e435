/*
 * Runs HTTP exchanges in two ways. GET requests go through one pooled Apache HttpClient, built
 * lazily and shared by all threads, and return the body as a String or as bytes. POST requests use
 * a fresh HttpURLConnection whose multipart/form-data body is built by hand, with optional basic
 * authentication and at most one file part. Both paths use the same timeout. The multipart
 * delimiters are encoded once, when the class loads.
 */
package com.obbetia.appkik.tools;

import com.obbetia.tools.ImageTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.apache.commons.codec.binary.Base64;

public class HttpUtils {

  private static final String TAG = HttpUtils.class.getSimpleName() + " - "; //$NON-NLS-1$
  
  /**
   * Milliseconds, used as both the connect and the read timeout for the pooled client and for each
   * POST connection.
   */
  private static final int HTTP_TIME_OUT = 30000;

  /**
   * Sent in the Content-Type header and used to build every part delimiter; under the multipart
   * rules, no part's content may contain this sequence.
   */
  private static final String POST_BOUNDARY = "--------------------------------boundary";
  /**
   * Opening delimiter of each part, "--" plus the boundary plus CRLF, encoded once here rather
   * than on every write.
   */
  private static final byte[] POST_SEPARATOR;
  private static final byte[] POST_CR_LF;
  static {
    try {
      POST_SEPARATOR = ("--" + POST_BOUNDARY + "\r\n").getBytes("utf-8");
      POST_CR_LF = "\r\n".getBytes("utf-8");
    }
    catch (UnsupportedEncodingException badMojo) {
      // utf-8 is always supported
      throw new AssertionError(badMojo);
    }
  }

  /**
   * Created on first use by getThreadSafeHttpClient and then shared by get and getAsBytes for the
   * life of the process; it is never reset.
   */
  private static HttpClient threadSafeHttpClient = null;

  /**
   * Synchronized so that threads racing on the first call build a single client; the thread-safe
   * connection manager then lets all of them send requests through it at the same time.
   */
  private static synchronized HttpClient getThreadSafeHttpClient() {

    if (threadSafeHttpClient == null) {
      SchemeRegistry schemeRegistry = new SchemeRegistry();
      // Only the plain http scheme, with default port 80, is registered with the connection
      // manager.
      schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

      HttpParams params = new BasicHttpParams();
      // The first sets the time allowed to open a connection, the second the longest wait for data
      // while reading.
      HttpConnectionParams.setConnectionTimeout(params, HTTP_TIME_OUT);
      HttpConnectionParams.setSoTimeout(params, HTTP_TIME_OUT);

      ClientConnectionManager clientConnectionManager = 
          new ThreadSafeClientConnManager(params, schemeRegistry);

      threadSafeHttpClient = new DefaultHttpClient(clientConnectionManager, params);
    }
    
    return threadSafeHttpClient;
  } 

  /**
   * BasicResponseHandler returns the body as a String and, for a status of 300 or more, throws
   * HttpResponseException after consuming the body, so callers see errors only as exceptions.
   */
  public static String get (String url, String userAgent) 
      throws IOException, ClientProtocolException {

    HttpGet httpGet = new HttpGet(url);

    if (userAgent != null) {
      // Set on this request's own parameters, so the shared client's defaults stay unchanged for
      // other callers.
      HttpProtocolParams.setUserAgent(httpGet.getParams(), userAgent);
    }

    HttpClient httpClient = getThreadSafeHttpClient();

    return httpClient.execute(httpGet, new BasicResponseHandler());
  }

  /**
   * Get a resource as bytes.
   * 
   * @param url The URL of the resource to get.
   * @param userAgent The user agent to send, or null.
   * @return The content of the resource as a byte[].
   * @throws IOException If any issue while reading the byte[] is encountered.
   * @throws ClientProtocolException If the server answers with a status code of 300 or more.
   */
  public static byte[] getAsBytes(String url, String userAgent) 
      throws IOException, ClientProtocolException {

    HttpGet httpGet = new HttpGet(url);

    if (userAgent != null) {
      HttpProtocolParams.setUserAgent(httpGet.getParams(), userAgent);
    }

    HttpClient httpClient = getThreadSafeHttpClient();

    // Executed without a handler, so the status check and the release of the connection on error
    // are done by hand below.
    HttpResponse httpResponse = httpClient.execute(httpGet);

    StatusLine statusLine = httpResponse.getStatusLine();

    if (statusLine.getStatusCode() >= 300) {
      // The unread body holds the pooled connection until it is consumed.
      if (httpResponse.getEntity() != null) {
        httpResponse.getEntity().consumeContent();
      }
      throw new HttpResponseException(statusLine.getStatusCode(),
          statusLine.getReasonPhrase());
    }

    HttpEntity entity = httpResponse.getEntity();

    // The whole entity is buffered in memory before returning.
    return EntityUtils.toByteArray(entity);
  }

  /**
   * Writes one text part per params entry, in the map's iteration order, then at most one file
   * part, then the closing delimiter, and returns the response body. With params {a=1} and no
   * file, the body is --B CRLF, the Content-Disposition line for name a, a blank line, 1 CRLF,
   * then --B-- CRLF, where B is POST_BOUNDARY.
   */
  public static String post(String urlBase, Map<String, String> params, 
      InputStream fileData, String fileContentType, String fileParameterName, 
      String fileName, String userAgent, String login, String password) 
          throws IOException {
    
    URL url = new URL(urlBase);

    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
    httpURLConnection.setReadTimeout(HTTP_TIME_OUT);
    httpURLConnection.setConnectTimeout(HTTP_TIME_OUT);
    httpURLConnection.setRequestMethod("POST");
    
    // Basic authentication joins login and password with a colon and Base64-encodes them; the
    // header is sent only when login is non-null.
    if (login != null) {
      String userpassword = login + ":" + password;
      String encodedAuthorization = 
          new String(Base64.encodeBase64(userpassword.getBytes()));
      httpURLConnection.setRequestProperty("Authorization", "Basic " + encodedAuthorization);
    }
    
    httpURLConnection.setRequestProperty("Content-Type","multipart/form-data; boundary=" + POST_BOUNDARY);

    if (userAgent != null) {
      httpURLConnection.setRequestProperty("User-Agent", userAgent);
    }

    // Output must be enabled before getOutputStream is called, and every header must be set before
    // connect, after which request properties can no longer change.
    httpURLConnection.setDoOutput(true);
    httpURLConnection.setDoInput(true);

    httpURLConnection.connect();

    OutputStream outputStream = httpURLConnection.getOutputStream();

    if (params != null) {
      for (Map.Entry<String,String> entry : params.entrySet()) {
        outputStream.write(POST_SEPARATOR);
        // The part header gives the field name and ends with the blank line; the value follows as
        // UTF-8 bytes, and a CRLF closes the part.
        outputStream.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n").getBytes("utf-8"));
        outputStream.write(entry.getValue().getBytes("utf-8"));
        outputStream.write(POST_CR_LF);
      }
    }

    if (fileData != null) {
      outputStream.write(POST_SEPARATOR);
      // A null parameter name or file name falls back to data.
      outputStream.write(("Content-Disposition: form-data; name=\""
          + (fileParameterName == null ? "data" : fileParameterName)
          + "\"; filename=\"" + (fileName == null ? "data" : fileName) + "\"\r\n").getBytes("utf-8"));
      if (fileContentType != null) {
        outputStream.write(("Content-Type: " + fileContentType + "\r\n").getBytes("utf-8"));
      }
      // The empty line separates the part headers from the raw file bytes.
      outputStream.write(("\r\n").getBytes("utf-8"));

      // The caller's fileData stream is read here but is not closed by this method.
      ImageTools.copyInputToOutput(fileData, outputStream, 8192);

      // The leading CRLF ends the file content and belongs to the delimiter; the trailing -- marks
      // the last part.
      outputStream.write(("\r\n--" + POST_BOUNDARY + "--\r\n").getBytes("utf-8"));
    } else {
      // Each value already ends with CRLF, which leads the closing delimiter.
      outputStream.write(("--" + POST_BOUNDARY + "--\r\n").getBytes("utf-8"));
    }

    outputStream.flush();

    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1500);

    // Reading the response completes the exchange; HttpURLConnection throws an IOException here
    // for an error status, and it propagates to the caller.
    InputStream inputStream = httpURLConnection.getInputStream();

    ImageTools.copyInputToOutput(inputStream, byteArrayOutputStream, 8192);

    // Decoded as UTF-8 whatever charset the response declares.
    String res = byteArrayOutputStream.toString("utf-8");

    inputStream.close();
    outputStream.close();

    // Releases the connection after the body has been read in full.
    httpURLConnection.disconnect();

    return res;
  }
}
