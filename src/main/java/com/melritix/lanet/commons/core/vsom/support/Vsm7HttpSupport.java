/*
 * Sends HTTP GET and POST requests and either returns the response body or streams it to files.
 * Every request builds a fresh client through sslWrapClient and adds the x-ism-sid header whenever
 * setSid has stored a non-empty id. The connection manager is shut down again in the finally
 * block. POST responses with a file path go to one or more .jpg files, depending on the response
 * MIME type. GET responses with a file path are streamed in full to that exact path. Error
 * responses come back as their body text, so callers get a String on failure and null on a
 * successful file save.
 */
package com.melritix.lanet.commons.core.vsom.support;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.net.ssl.SSLContext;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Vsm7HttpSupport {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Empty until setSid is called, and while empty no session header is sent.
	 */
	private String sid = "";
	/**
	 * When true, both request methods route through a local HTTP proxy on port 8888.
	 */
	static final Boolean fiddlerDebug = false;

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
		LOGGER.info("SID: " + sid);
	}

	/**
	 * Registers an https scheme on port 443 on the base client's connection manager and builds a
	 * new client sharing that manager and its params; the TLS context uses the platform's default
	 * key and trust managers, and any setup exception yields null.
	 */
	public HttpClient sslWrapClient(HttpClient base) {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, null, null);
			SSLSocketFactory ssf = new SSLSocketFactory(ctx, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			ClientConnectionManager ccm = base.getConnectionManager();
			SchemeRegistry sr = ccm.getSchemeRegistry();
			sr.register(new Scheme("https", ssf, 443));
			return new DefaultHttpClient(ccm, base.getParams());
		} catch (Exception ex) {
			LOGGER.error("", ex);
			return null;
		}
	}

	/**
	 * Returns the server's body for statuses outside 200–202. With a filePath it saves thumbnails
	 * and returns null. Without one it returns the response text.
	 */
	public String httpPost2File(String url, StringEntity dataIn, String filePath) {
		HttpClient httpClient = null;
		try {
			httpClient = sslWrapClient(new DefaultHttpClient());
			// For Fiddler Debugging
			if (fiddlerDebug) {
				HttpHost proxy = new HttpHost("127.0.0.1", 8888, "http");
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}

			HttpPost postRequest = new HttpPost(url);
			// Forces the JSON content type on the caller's entity, replacing any type it already
			// had.
			dataIn.setContentType("application/json");
			if (!sid.isEmpty()) {
				postRequest.addHeader("x-ism-sid", sid);
			}
			postRequest.setEntity(dataIn);
			HttpResponse response = httpClient.execute(postRequest);

			int statusCode = response.getStatusLine().getStatusCode();
			// Only 200, 201 and 202 count as success; e.g. a 404 returns its error body as the
			// result string.
			if (statusCode < 200 || statusCode > 202) {
				HttpEntity entity = response.getEntity();
				String responseString = EntityUtils.toString(entity);

				return responseString;
			}
			if (filePath != null) {

				HttpEntity entity = response.getEntity();
				// A response with no detectable MIME type saves nothing and returns null.
				String ct = EntityUtils.getContentMimeType(entity);
				if (ct == null) {
					LOGGER.info("httpPost2File:Failure");
					return null;
				}
				// A multipart/x-mixed-replace stream holds several images, and each becomes its
				// own numbered file; any other type is treated as one image.
				if (ct.contains("multipart/x-mixed-replace")) {
					downloadSaveMultiPartThumbnails(filePath, response);
				} else {
					downloadSaveSinglePartThumbnail(filePath, response);
				}
				httpClient.getConnectionManager().shutdown();
				return null;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
			String jsonResponse = "";
			String output;
			while ((output = br.readLine()) != null) {
				// Lines are joined with no separator, so line breaks in the body are dropped,
				// which does not change JSON.
				jsonResponse = jsonResponse + output;
			}
			LOGGER.info("httpPost2File: Output from Server: " + jsonResponse);
			httpClient.getConnectionManager().shutdown();
			return jsonResponse;
		} catch (ClientProtocolException e) {
			LOGGER.error("", e);
		} catch (IOException e) {
			LOGGER.error("", e);
		} finally {
			// Also runs after the early returns, so a client that was built always has its
			// connection manager shut down.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		return null;
	}

	/**
	 * A non-200 status returns the error body, a protocol error returns "Failure", and both
	 * success and an I/O error return null.
	 */
	public String httpGet2File(String url, String filePath) {
		HttpClient httpClient = null;
		try {
			httpClient = sslWrapClient(new DefaultHttpClient());

			// For Fiddler Debugging
			if (fiddlerDebug) {
				HttpHost proxy = new HttpHost("127.0.0.1", 8888, "http");
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}

			HttpGet getRequest = new HttpGet(url);

			if (!sid.isEmpty()) {
				getRequest.addHeader("x-ism-sid", sid);
			}
			HttpResponse response = httpClient.execute(getRequest);

			if (response.getStatusLine().getStatusCode() != 200) {
				HttpEntity entity = response.getEntity();
				String responseString = EntityUtils.toString(entity);

				return responseString;
			}
			if (filePath != null) {
				// Without a filePath the successful body is never read.
				downloadSaveClip(filePath, response);
			}
			httpClient.getConnectionManager().shutdown();
			return null;
		} catch (ClientProtocolException e) {
			LOGGER.error("", e);
			return "Failure";
		} catch (IOException e) {
			LOGGER.error("", e);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return null;
	}

	// Save mp4 to file.
	private void downloadSaveClip(String filePath, HttpResponse response) throws FileNotFoundException, IOException {

		try (BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(filePath));
				BufferedInputStream bi = new BufferedInputStream(response.getEntity().getContent())) {
			// Copies in 32000-byte chunks and logs the running byte count at most once every 10
			// seconds, e.g. a download taking 25 seconds logs about twice.
			byte[] barray = new byte[32000];
			int read = 0;
			int totalRead = 0;
			long printIntervalMillis = 10000;
			long start = System.currentTimeMillis();
			while ((read = bi.read(barray)) != -1) {
				totalRead = totalRead + read;
				bo.write(barray, 0, read);
				long now = System.currentTimeMillis();
				if ((now - start) > printIntervalMillis) {
					start = now;
					LOGGER.info("-Clip Downloaded: " + filePath + ": " + Integer.toString(totalRead) + " bytes");
				}
			}
		}
		LOGGER.info("-httpGet2File: Clip Downloaded and saved-");
	}

	private void downloadSaveMultiPartThumbnails(String filePath, HttpResponse response) {
		try {
			// The part boundary is fixed, so a response using any other boundary string is
			// reported as malformed and no parts are saved.
			String bnd = "myboundary";
			byte[] boundary = bnd.getBytes();
			BufferedInputStream bi = new BufferedInputStream(response.getEntity().getContent());

			MultipartStream multipartStream = new MultipartStream(bi, boundary);
			// False when no first boundary is found, in which case the loop never runs.
			boolean nextPart = multipartStream.skipPreamble();

			int ext = 0;

			while (nextPart) {
				String headers = multipartStream.readHeaders();
				LOGGER.info("Headers: " + headers);
				try (BufferedOutputStream bo = new BufferedOutputStream(
						new FileOutputStream(filePath + Integer.toString(ext) + ".jpg"))) {
					multipartStream.readBodyData(bo);
				}
				nextPart = multipartStream.readBoundary();
				ext++;
			}
		} catch (MultipartStream.MalformedStreamException e) {

		} catch (IOException e) {

		}
	}

	private void downloadSaveSinglePartThumbnail(String filePath, HttpResponse response)
			throws FileNotFoundException, IOException {
		// The single image is saved as filePath with ".jpg" appended.
		try (BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(filePath + ".jpg"))) {
			BufferedInputStream bi = new BufferedInputStream(response.getEntity().getContent());
			byte[] barray = new byte[32000];
			int read = 0;
			while ((read = bi.read(barray)) != -1) {
				bo.write(barray, 0, read);
			}
		}
	}

}
