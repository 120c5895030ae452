package com.melritix.lanet.server.rest;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.ApiErrorResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.validation.constraints.NotNull;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.WriterInterceptor;
import javax.ws.rs.ext.WriterInterceptorContext;

/**
 * To activate the gzip writer interceptor for an endpoint, annotate it with @Compress
 * eg "@Compress
 *      @POST"
 */
@Provider
@Compress // This annotation is required to be added to an endpoint For this WriterInterceptor to take effect
public class GZIPWriterInterceptor implements WriterInterceptor {
    private static final String GZIP = "gzip";

    private HttpHeaders httpHeaders;

    public GZIPWriterInterceptor(@Context @NotNull HttpHeaders httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    @Override
    public void aroundWriteTo(WriterInterceptorContext context) throws IOException,
    WebApplicationException {
        // The client's Accept-Encoding check is disabled, so responses other than
        // error responses are always compressed
        boolean checkClientFlags = false;
        // checkClientFlags is always false here, so this branch never runs and the else branch
        // decides compression by entity type alone.
        if (checkClientFlags && httpHeaders != null) {
            MultivaluedMap<String, String> requestHeaders = httpHeaders.getRequestHeaders();
            List<String> acceptEncoding = requestHeaders.get("Accept-Encoding");
            if (acceptEncoding != null) {
                for (String string : acceptEncoding) {
                    if (string.contains(GZIP)) {
                        if (!ApiErrorResponse.class.equals(context.getType())) {
                            compressStream(context);
                        }
                        break;
                    }
                }
            }
        } else if (!ApiErrorResponse.class.equals(context.getType())) {
            compressStream(context);
        }

        // proceed must come after compressStream, so the next writer writes into the gzip stream
        // rather than the raw one.
        context.proceed();
    }

    private void compressStream(WriterInterceptorContext context) throws IOException {
        ValidationUtils.checkNull(context);
        MultivaluedMap<String, Object> headers = context.getHeaders();
        // The Content-Encoding header and the stream swap must stay together. Otherwise the client
        // gets gzip bytes without the header, or the header without gzip bytes.
        headers.add("Content-Encoding", GZIP);
        final OutputStream outputStream = context.getOutputStream();
        // GZIPOutputStream writes its trailer only when it is finished or closed, and it wraps the
        // container's original stream.
        context.setOutputStream(new GZIPOutputStream(outputStream));
    }
}
