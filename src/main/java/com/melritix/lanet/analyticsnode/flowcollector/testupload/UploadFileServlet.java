/*
 * Reads the raw request body to the end without storing it, counting the bytes. It logs an error
 * when the count differs from the declared Content-Length, and it writes no response body.
 */
package com.melritix.lanet.analyticsnode.flowcollector.testupload;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UploadFileServlet extends HttpServlet {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        long contentLength = request.getContentLengthLong();
        LOGGER.info(String.format("received request: %s", request.getRequestURI()));
        LOGGER.info(String.format("content type %s and content length %,d", request.getContentType(), contentLength));

        long bytesRead = 0;
        byte[] buffer = new byte[4096];
        try (InputStream in = request.getInputStream()) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytesRead += read;
            }
        }
        LOGGER.info(String.format("received %,d bytes", bytesRead));
        // getContentLengthLong returns -1 when no length was declared (for example a chunked
        // body), so such a request always logs this mismatch.
        if (bytesRead != contentLength) {
            LOGGER.error("received bytes did not match content length!!");
        }
    }

}
