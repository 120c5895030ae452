/*
 * Wraps one OkHttp client configured at construction, with connect and read timeouts, a shared
 * in-memory cookie jar, optional gzip compression of request bodies and an optional HTTP proxy
 * with Basic proxy credentials. Each executeRequest overload turns its arguments into an OkHttp
 * Request through a chain of buildRequest methods: an authorization header becomes a header map, a
 * string body becomes a RequestBody, and the RequestBody is finally attached according to the
 * RequestType. The call is executed synchronously on the calling thread and the Response is handed
 * back open. Cookies set by earlier responses are offered to later requests through the same jar.
 */
package com.melritix.lanet.server.rest;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.proxy.InternetProxyConfiguration;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import okhttp3.Authenticator;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to handle HTTP / REST based calls
 */
@ThreadSafe
public class HttpClient {

  public static final String REQUEST_HEADER_CONTENT_ENCODING = "Content-Encoding";
  public static final String GZIP_COMPRESSION = "gzip";

  public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");
  public static final MediaType MEDIA_TYPE_TEXT_HTML = MediaType.parse("text/html");

  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Defaults in milliseconds, used whenever a constructor receives a timeout of zero or less.
   */
  private static final long CONNECTION_TIMEOUT_MILLIS = 5000;
  private static final long READ_TIMEOUT_MILLIS = 15000;

  /**
   * Takes the URL and a short reason, so only the message text is logged, without a stack trace.
   */
  private static final String CONNECTION_FAILED_MSG = "Unable to make request to: {}; Reason: {}";
  /**
   * Has one placeholder for the URL; callers pass the exception as an extra last argument, which
   * Log4j logs as the throwable with its stack trace.
   */
  private static final String IO_EXCEPTION_MSG = "Unable to make request to {}";

  /**
   * Built once in the constructor and used for every request, so all calls share its cookie jar,
   * interceptor and proxy settings.
   */
  private final OkHttpClient okHttpClient;

  /**
   * Basic http requests we support
   */
  public enum RequestType {
    GET,
    POST,
    PUT,
    DELETE
  }

  public HttpClient() throws Exception {
    this(null, CONNECTION_TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS, false);
  }

  /**
   * Instantiates the Http client
   *
   * @param - InternetProxyConfiguration to use with http client
   * @throws Exception
   */
  public HttpClient(InternetProxyConfiguration internetProxyConfiguration) throws Exception {
    this(internetProxyConfiguration, CONNECTION_TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS, false);
  }

  public HttpClient(InternetProxyConfiguration proxyConfiguration, long connectionTimeOut, long readTimeOut, final boolean compressRequestBody) throws Exception {

    // Example: a builder left at its default of 0 ends up with 5000 ms here and 15000 ms for reads
    // below.
    if (connectionTimeOut <= 0) {
      connectionTimeOut = CONNECTION_TIMEOUT_MILLIS;
    }

    if (readTimeOut <= 0) {
      readTimeOut = READ_TIMEOUT_MILLIS;
    }

    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
        .cookieJar(new CookieHandler())
        .connectTimeout(connectionTimeOut, TimeUnit.MILLISECONDS)
        .readTimeout(readTimeOut, TimeUnit.MILLISECONDS);

    // Registered as an application interceptor, so bodies are compressed before OkHttp sends them.
    if (compressRequestBody) {
        clientBuilder.addInterceptor(new GzipRequestInterceptor());
    }
    // An absent or disabled configuration leaves the client connecting directly.
    if (proxyConfiguration != null && proxyConfiguration.isEnabled()) {
        Proxy proxy =
            new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyConfiguration.getHost(), proxyConfiguration.getPort()));
        clientBuilder = clientBuilder.proxy(proxy);

        //Add proxy ID/Credential
        InternetProxyConfiguration.ProxyCredentials credentials = proxyConfiguration.getCredentials();
        if (credentials != null) {
            // OkHttp invokes a proxy authenticator when the proxy demands authentication; the
            // request is retried with a Basic credential built from the configured user name and
            // password.
            Authenticator proxyAuthenticator = (route, response) -> {
                String credential = Credentials.basic(credentials.getUsername(), credentials.getPassword());
                return response.request().newBuilder().header("Proxy-Authorization", credential).build();
            };
            clientBuilder = clientBuilder.proxyAuthenticator(proxyAuthenticator);
        }
    }

    okHttpClient = clientBuilder.build();
  }

  /**
   * Defaults to POST; the body is sent with the JSON media type.
   */
  public Response executeRequest(String urlString, String body, String authorizationHeader) throws IOException {
    return executeRequest(urlString, body, authorizationHeader, RequestType.POST);
  }


  /**
   * Passes an empty authorization string, which is not null, so it still goes into the header map.
   */
  public Response executeRequest(String urlString, String body) throws IOException {
    return executeRequest(urlString, body, "", RequestType.POST);
  }

  /**
   * Unlike the overloads below, failures here are not logged; exceptions reach the caller as
   * thrown. The returned Response is open and the caller must close it, as OkHttp requires.
   */
  public Response executeRequest(String urlString, String body, String authorizationHeader, RequestType requestType) throws IOException {

    Request request = buildRequest(urlString, authorizationHeader, body, requestType);

    LOGGER.debug("Performing call on {}", urlString);
    final Response response = okHttpClient.newCall(request).execute();

    return response;
  }

  /**
   * Executes a request
   */
  public Response executeRequest(String urlString, String body, LinkedHashMap<String, String> headers, RequestType requestType) throws IOException {
    // The string body is always sent as JSON; a null body becomes an empty body.
    Request request = buildRequest(urlString, headers, body, MEDIA_TYPE_JSON, requestType);

    try {
      LOGGER.debug("Performing call on {}", urlString);
      final Response response = okHttpClient.newCall(request).execute();

      return response;
    }
    catch (SocketTimeoutException ste) {
      // SocketTimeoutException and ConnectException are subtypes of IOException, so their handlers
      // must come before the general one; each handler logs and rethrows the same exception.
      LOGGER.error(CONNECTION_FAILED_MSG, urlString, ste.getMessage());
      throw ste;
    }
    catch (ConnectException e) {
              final String exceptionMessage;
              // Logs the cause's message when a cause exists, otherwise the exception's own
              // message.
              if (e.getCause() != null) {
                  exceptionMessage = e.getCause().getMessage();
              } else {
                  exceptionMessage = e.getMessage();
              }
      LOGGER.error(CONNECTION_FAILED_MSG, urlString, exceptionMessage);
      throw e;
    }
    catch(IOException ex) {
      LOGGER.error(IO_EXCEPTION_MSG, urlString, ex);
      throw ex;
    }
  }

  /**
   * Executes a request
   *
   * @param body      - body of request
   * @param headers   - headers to be used for request
   * @param mediaType - the media type for the request
   */
  public Response executeRequest(String urlString, MediaType mediaType, String body, LinkedHashMap<String, String> headers, RequestType requestType) throws IOException {

    // Same flow as the JSON overload, but the caller chooses the media type, which must not be
    // null.
    Request request = buildRequest(urlString, headers, body, mediaType, requestType);

    try {
      LOGGER.debug("Performing call on {}", urlString);
      final Response response = okHttpClient.newCall(request).execute();

      return response;
    }

    catch (SocketTimeoutException ste) {
      LOGGER.error(CONNECTION_FAILED_MSG, urlString, ste.getMessage());
      throw ste;
    }
    catch (ConnectException e) {

              final String exceptionMessage;
              if (e.getCause() != null) {
                  exceptionMessage = e.getCause().getMessage();
              } else {
                  exceptionMessage = e.getMessage();
              }
      LOGGER.error(CONNECTION_FAILED_MSG, urlString, exceptionMessage);
      throw e;
    }
    catch(IOException ex) {
      LOGGER.error(IO_EXCEPTION_MSG, urlString, ex);
      throw ex;
    }
  }

  /**
   * Executes a request
   */
  public Response executeRequest(String urlString, LinkedHashMap<String, String> headers, RequestBody requestBody, RequestType requestType) throws IOException {

    // The prebuilt body is used unchanged, so the caller controls its content type and length.
    Request request = buildRequest(urlString, headers, requestBody, requestType);

    try {
      LOGGER.debug("Performing call on {}", urlString);
      final Response response = okHttpClient.newCall(request).execute();

      return response;
    }
    catch (SocketTimeoutException ste) {
      LOGGER.error(CONNECTION_FAILED_MSG, urlString, ste.getMessage());
      throw ste;
    }
    catch (ConnectException e) {

              final String exceptionMessage;
              if (e.getCause() != null) {
                  exceptionMessage = e.getCause().getMessage();
              } else {
                  exceptionMessage = e.getMessage();
              }
      LOGGER.error(CONNECTION_FAILED_MSG, urlString, exceptionMessage);
      throw e;
    }
    catch(IOException ex) {
      LOGGER.error(IO_EXCEPTION_MSG, urlString, ex);
      throw ex;
    }
  }

  private Request buildRequest(String urlString, LinkedHashMap<String, String> headers, RequestBody requestBody, RequestType requestType) {
    ValidationUtils.checkNull(urlString);
    ValidationUtils.checkNull(requestType);
    // The body is checked even for GET and DELETE, although the switch below does not attach it
    // for them.
    ValidationUtils.checkNull(requestBody);

    final Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(urlString);

    // Entries with a null key or value are skipped; addHeader keeps earlier values with the same
    // name, and the map's insertion order sets the header order.
    if (headers != null) {
      headers.forEach((key, value) -> {
        if (key != null && value != null) {
          requestBuilder.addHeader(key, value);
        }
      });
    }

    switch (requestType) {
      case GET:
        requestBuilder.get();
        break;
      case PUT:
        requestBuilder.put(requestBody);
        break;
      case POST:
        requestBuilder.post(requestBody);
        break;
      case DELETE:
        requestBuilder.delete();
        break;
      // All four enum values have cases, so this branch runs only if RequestType gains a constant.
      default:
        LOGGER.error("Unable to handle provided request type: " + requestType + ", using POST");
        requestBuilder.post(requestBody);
        break;
    }

    return requestBuilder.build();
  }

  private Request buildRequest(String urlString, LinkedHashMap<String, String> headers, String bodyString, MediaType mediaType, RequestType requestType) {
    ValidationUtils.checkNull(urlString);
    ValidationUtils.checkNull(requestType);
    ValidationUtils.checkNull(mediaType);

    // Example: a null bodyString with POST gives a zero-length body with no content type;
    // otherwise the string is encoded under mediaType.
    RequestBody requestBody = bodyString == null ? RequestBody.create(null, new byte[]{}) :
        RequestBody.create(mediaType, bodyString);
    return buildRequest(urlString, headers, requestBody, requestType);
  }

  private Request buildRequest(String urlString, String authorizationHeader, String body, RequestType requestType) {
    ValidationUtils.checkNull(urlString);
    ValidationUtils.checkNull(requestType);

    LinkedHashMap<String, String> headers = new LinkedHashMap<>();

    // A null value leaves the map empty, so no Authorization header is sent.
    if (authorizationHeader != null) {
      headers.put("Authorization", authorizationHeader);
    }

    return buildRequest(urlString, headers, body, MEDIA_TYPE_JSON, requestType);
  }

  /**
   * Simple jar to keep the HttpClient session info for the next executions
   */
  final private class CookieHandler implements CookieJar {
    /**
     * Holds one list for every host this client talks to; every read and write happens under lock.
     */
    @GuardedBy("lock")
    private List<Cookie> cookies = new ArrayList<>();
    private final Object lock = new Object();

    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
      synchronized (lock) {
        // A null or empty incoming list changes nothing, and the purge below is skipped too.
        if (cookies != null && !cookies.isEmpty()) {
          final Iterator<Cookie> it = this.cookies.iterator();
          while (it.hasNext()) {
            final Cookie cookie = it.next();
            // Stored session cookies and expired cookies are dropped before the new ones are
            // appended; stored cookies with the same name are not replaced, so both copies stay in
            // the list.
            if (!cookie.persistent() || cookie.expiresAt() < System.currentTimeMillis()) {
              it.remove();
            }
          }
          LOGGER.debug("Saved cookie: {}", cookies);
          this.cookies.addAll(cookies);
        }
      }
    }

    public List<Cookie> loadForRequest(HttpUrl url) {
      synchronized (lock) {
        LOGGER.debug("Using cookie: {}", cookies);
        // Only cookies whose domain, path and secure rules match the URL are returned, in a new
        // list, so the caller never holds the guarded one.
        return new ArrayList<>(cookies.stream().filter(cookie -> cookie.matches(url)).collect(Collectors.toList()));
      }
    }
  }

  public static class GzipRequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
      ValidationUtils.checkNull(chain);

      ValidationUtils.checkNull(chain.request());
      final Request originalRequest = chain.request();
      // Requests with no body, or with a Content-Encoding already set, pass through untouched, so
      // a body is never compressed twice.
      if (originalRequest.body() == null || originalRequest.header(REQUEST_HEADER_CONTENT_ENCODING) != null) {
        return chain.proceed(originalRequest);
      }

      // Keeps the original method with the wrapped body; header() replaces any earlier
      // Content-Encoding value.
      Request compressedRequest = originalRequest.newBuilder()
        .header(REQUEST_HEADER_CONTENT_ENCODING, GZIP_COMPRESSION)
        .method(originalRequest.method(), gzip(originalRequest.body()))
        .build();
      return chain.proceed(compressedRequest);
    }

    private RequestBody gzip(final RequestBody body) {
      if (body == null) {
        return null;
      }
      return new RequestBody() {
        @Override
        public MediaType contentType() {
          return body.contentType();
        }

        @Override
        public long contentLength() {
          // With an unknown length, OkHttp sends the body using chunked transfer encoding.
          return -1; // We don't know the compressed length in advance!
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
          ValidationUtils.checkNull(sink);
          // Closing the buffered gzip sink flushes the remaining data and writes the gzip trailer;
          // without the close the compressed body would be incomplete.
          try (BufferedSink gzipSink = Okio.buffer(new GzipSink(sink))) {
            body.writeTo(gzipSink);
          }
        }
      };
    }
  }
}
