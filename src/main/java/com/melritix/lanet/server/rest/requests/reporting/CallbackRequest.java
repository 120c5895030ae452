package com.melritix.lanet.server.rest.requests.reporting;

import com.melritix.commons.util.ValidationUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import javax.ws.rs.core.UriBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Callback target for a report job. createCallbackUrl combines the scheme, port and path with the
 * caller's address. equals and hashCode use all four fields.
 */
public class CallbackRequest {
   private static final Logger LOGGER = LogManager.getLogger();

   private String uriScheme;
   private int port;
   private String urlPath;
   private String authorizationHeader;

   public String getUriScheme() {
      return uriScheme;
   }

   public void setUriScheme(String uriScheme) {
      this.uriScheme = uriScheme;
   }

   public int getPort() {
      return port;
   }

   public void setPort(int port) {
      this.port = port;
   }

   public String getUrlPath() {
      return urlPath;
   }

   public void setUrlPath(String urlPath) {
      this.urlPath = urlPath;
   }

   public String getAuthorizationHeader() {
      return authorizationHeader;
   }

   public void setAuthorizationHeader(String authorizationHeader) {
      this.authorizationHeader = authorizationHeader;
   }

   /**
    *
    * Example:
    * Given the CallbackConfig({scheme: HTTP, port: 0, path: /getReport}) and a remoteAddr of {203.0.113.16},
    * expect a URL that looks like http://203.0.113.16:80/getReport
    *
    * @param request the CallbackConfig to build with
    * @param remoteAddr the ip address to use in the callback url
    * @return A fully formed callback url
    */
   public static String createCallbackUrl(CallbackRequest request, String remoteAddr) throws MalformedURLException {
      // Both arguments are required.
      ValidationUtils.checkNull(request);
      ValidationUtils.checkNull(remoteAddr);

      String uriScheme = request.getUriScheme();
      int port = request.getPort();
      String urlPath = request.getUrlPath();

      // A port of 0 is treated as unset. http becomes 80, https becomes 443, and any other scheme
      // also becomes 80. java.net.URL then rejects schemes it has no handler for with
      // MalformedURLException.
      if (port == 0) {
         LOGGER.warn("Provided port was 0");
         if ("http".equalsIgnoreCase(uriScheme)) {
            port = 80;
         } else if ("https".equalsIgnoreCase(uriScheme)) {
            port = 443;
         } else {
            port = 80;
         }

         LOGGER.warn("Defaulted the port to " + port);
      }

      //URL#toExternalForm() will automatically add a slash
      // so give it nothing, then build the URI manually
      URL url = new URL(uriScheme, remoteAddr, port, "");
      String externalForm = url.toString();

      // Malformed spaces are accepted from the Url class
      // but not accepted for JAXRS
      UriBuilder builder = UriBuilder.fromPath(externalForm);
      builder.path(urlPath);
      // The ASCII form percent-encodes characters such as spaces, so a path "get Report" ends as
      // "get%20Report".
      String callbackUrl = builder.build().toASCIIString();
      return callbackUrl;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      CallbackRequest that = (CallbackRequest) o;
      return port == that.port &&
            Objects.equals(uriScheme, that.uriScheme) &&
            Objects.equals(urlPath, that.urlPath) &&
            Objects.equals(authorizationHeader, that.authorizationHeader);
   }

   @Override
   public int hashCode() {
      return Objects.hash(uriScheme, port, urlPath, authorizationHeader);
   }
}
