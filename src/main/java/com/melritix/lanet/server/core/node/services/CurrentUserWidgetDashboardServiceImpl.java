/*
 * Serves the dashboard of the user in the current session by passing CurrentSession.getUsername()
 * with each call to a shared WidgetDashboardService. Each call first acquires the
 * ShutdownSynchronizer and releases it in finally. When acquire fails, both methods throw
 * IllegalStateException. Save and load treat store failures differently: save rethrows them as an
 * unchecked exception, while load returns a DTO built from the exception.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.widget.CurrentUserWidgetDashboardService;
import com.melritix.lanet.commons.core.widget.WidgetSettingsDto;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CurrentUserWidgetDashboardServiceImpl implements CurrentUserWidgetDashboardService {

    private final WidgetDashboardService widgetDashboardService;
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

    private static final Logger LOGGER = LogManager.getLogger();

    public CurrentUserWidgetDashboardServiceImpl(final WidgetDashboardService widgetDashboardService) {
        // Checked once at construction, so the calls below use the delegate without further null
        // checks.
        ValidationUtils.checkNull(widgetDashboardService);
        this.widgetDashboardService = widgetDashboardService;
    }

    @Override
    public void saveDashboard(final WidgetSettingsDto dto) {
        ValidationUtils.checkNull(dto);
        if (!shutdown.acquire()) {
            throw new IllegalStateException("CurrentUserWidgetDashboardService is shut down.");
        }
        // The release in finally pairs with the successful acquire above, so it happens even when
        // the delegate throws.
        try {
            widgetDashboardService.saveDashboard(CurrentSession.getUsername(), dto);
        } catch (PropNodeStoreException e) {
            // Store failures on save are logged and passed on to the caller as an unchecked exception.
            LOGGER.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            shutdown.release();
        }
    }

    @Override
    public WidgetSettingsDto loadDashboard() {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("CurrentUserWidgetDashboardService is shut down.");
        }
        try {
            return widgetDashboardService.loadDashboard(CurrentSession.getUsername());
        } catch (PropNodeStoreException e) {
            LOGGER.error(e.getMessage(), e);
            // Load failures are not thrown. For both store and I/O errors the caller gets a
            // WidgetSettingsDto constructed from the exception.
            return new WidgetSettingsDto(e);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            return new WidgetSettingsDto(e);
        } finally {
            shutdown.release();
        }
    }

    /**
     * waitForShutdown is called only when shutdown() returns true.
     */
    public void close() {
        if (shutdown.shutdown()) {
            shutdown.waitForShutdown();
        }
    }

}
