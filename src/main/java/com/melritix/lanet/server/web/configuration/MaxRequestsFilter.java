/*
 * Caps how many requests are in the filter chain at once, using a semaphore with maxRequests
 * permits. doFilter takes a permit without waiting, passes the request on, and returns the permit
 * when the chain finishes, whether normally or by throwing. When no permit is free, the request is
 * answered with 503 at once instead of waiting in a queue.
 */
package com.melritix.lanet.server.web.configuration;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Limits how many requests are served at the same time. A request arriving while maxRequests
 * others are in progress is answered with 503 Service Unavailable.
 */
public class MaxRequestsFilter implements Filter {
    private static final Logger LOGGER = LogManager.getLogger();

    private final int maxRequests;
    private final Semaphore permits;

    public MaxRequestsFilter(final int maxRequests) {
        if (maxRequests <= 0) {
            throw new IllegalArgumentException("maxRequests must be positive: " + maxRequests);
        }
        this.maxRequests = maxRequests;
        // Permits start at the limit. For example, with 10 permits the eleventh concurrent request
        // is rejected.
        this.permits = new Semaphore(maxRequests);
    }

    @Override
    public void init(final FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        // tryAcquire never blocks, so a rejection costs no waiting thread.
        if (!permits.tryAcquire()) {
            LOGGER.warn("Rejecting request: {} requests are already being served", maxRequests);
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Too many concurrent requests");
            return;
        }
        try {
            chain.doFilter(request, response);
        } finally {
            // Released in finally so that an exception in the chain cannot keep a permit and
            // permanently lower the limit.
            permits.release();
        }
    }

    @Override
    public void destroy() {
    }
}
