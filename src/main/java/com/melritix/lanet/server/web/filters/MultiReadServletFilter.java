/*
 * Wraps each HTTP request whose body is not a URL-encoded form in a request that copies the whole
 * body into memory on first access. Every later getInputStream or getReader call is then served
 * from that byte array, so several readers further down the filter chain each see the complete
 * body. doFilter decides whether to wrap the request or pass it through unchanged. The wrapper's
 * lazily filled body field is its only state, and all streams and readers it hands out share it.
 */
package com.melritix.lanet.server.web.filters;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Buffers the request body so that it can be read more than once: by Jersey, and again by the
 * response filters that log the body of failed requests. Form posts are passed through as they are,
 * so the container can still parse their parameters.
 */
public class MultiReadServletFilter implements Filter {

    @Override
    public void init(final FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        // Non-HTTP requests and form posts reach the chain as the original request object; only
        // other HTTP requests get the buffering wrapper.
        if (request instanceof HttpServletRequest && !isFormPost((HttpServletRequest) request)) {
            chain.doFilter(new MultiReadHttpServletRequest((HttpServletRequest) request), response);
        } else {
            chain.doFilter(request, response);
        }
    }

    /**
     * Returns false when the request declares no content type; otherwise it lowercases the type
     * and matches by prefix, so "Application/X-WWW-Form-Urlencoded; charset=UTF-8" also counts as
     * a form post.
     */
    private static boolean isFormPost(final HttpServletRequest request) {
        final String contentType = request.getContentType();
        return contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded");
    }

    @Override
    public void destroy() {
    }

    /**
     * Reads the body once on first use and hands out a fresh stream over the bytes on every call.
     */
    static class MultiReadHttpServletRequest extends HttpServletRequestWrapper {
        /**
         * Null until the first getInputStream or getReader call, then the full body; an empty body
         * becomes a zero-length array, not null, so even an empty body is read from the wrapped
         * request only once.
         */
        private byte[] body;

        MultiReadHttpServletRequest(final HttpServletRequest request) {
            super(request);
        }

        /**
         * Copies the wrapped request's stream in 8 KB chunks until end of stream and closes it,
         * then caches the bytes; if reading throws, body stays null and the exception propagates
         * to the caller.
         */
        private byte[] getBody() throws IOException {
            if (body == null) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = super.getInputStream()) {
                    final byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                body = out.toByteArray();
            }
            return body;
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            // Each call builds a new stream positioned at byte 0, so every reader starts from the
            // beginning regardless of what earlier readers consumed.
            final ByteArrayInputStream in = new ByteArrayInputStream(getBody());
            return new ServletInputStream() {
                @Override
                public boolean isFinished() {
                    // available() on a byte-array stream is the exact count of unread bytes, so
                    // this turns true once all bytes are consumed, and at once for an empty body.
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    // All bytes are already in memory, so a read never has to wait.
                    return true;
                }

                @Override
                public void setReadListener(final ReadListener readListener) {
                    throw new UnsupportedOperationException("Asynchronous reads are not supported");
                }

                @Override
                public int read() {
                    return in.read();
                }

                @Override
                public int read(final byte[] b, final int off, final int len) {
                    return in.read(b, off, len);
                }
            };
        }

        @Override
        public BufferedReader getReader() throws IOException {
            final String encoding = getCharacterEncoding();
            // Without a declared request encoding the bytes are decoded as ISO-8859-1; an encoding
            // name the platform does not know makes Charset.forName throw.
            final Charset charset = encoding != null ? Charset.forName(encoding) : StandardCharsets.ISO_8859_1;
            return new BufferedReader(new InputStreamReader(getInputStream(), charset));
        }
    }
}
