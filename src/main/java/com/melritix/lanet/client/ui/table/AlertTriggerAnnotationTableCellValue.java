package com.melritix.lanet.client.ui.table;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.netflow.AlertStateResolverHelper;
import com.melritix.lanet.commons.core.alerts.AlertsManagerService;
import com.melritix.lanet.commons.core.alerts.TriggerConfigEvent;
import com.melritix.lanet.commons.core.alerts.TriggerConfigListener;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.Icon;

/**
 * Table cell value that supports displaying an optional annotation next to the string value that is
 * provided.  This implementation queries the provided {@link AlertStateResolverHelper} to determine
 * if the annotation should be displayed.  Multiple {@link TriggerId}s may be provided to the class;
 * the annotation is displayed if any of them is enabled.
 */
public class AlertTriggerAnnotationTableCellValue implements TableCellValue<String> {

    /**
     * The raw string value of this cell.
     */
    private final String value;

    /**
     * The unmodifiable {@link TriggerId}s of the triggers managed by the alert manager indicating
     * if the alert should be applied to the cell value.
     */
    private final Set<TriggerId> alertTriggerIds;

    /**
     * The string annotation to append to the cell value, if it is applicable.
     */
    private final String annotationString;

    /**
     * The resolver used to determine which icon to display for the table cell, if applicable.
     */
    private final TableCellIconResolver<String> iconResolver;

    /**
     * The resolver used to determine which foreground and background colors to use for the table
     * cell, if applicable.
     */
    private final TableCellColorResolver<String> colorResolver;

    /**
     * The horizontal alignment to apply to the text value in the cell.
     */
    private final int horizontalAlignment;

    /**
     * The {@link AlertStateResolverHelper} that is used to determine whether the annotation should
     * be used.
     */
    private final AlertStateResolverHelper alertStateHelper;

    /**
     * The alert manager that notifies trigger configuration changes.
     */
    private final AlertsManagerService alertManager;

    /**
     * Listens for changes to the provided alert triggers so the cached text can be regenerated.
     */
    private final AlertTriggerConfigListener alertTriggerConfigListener;

    /**
     * Indicates whether {@link #release()} has been called.
     */
    private volatile boolean released = false;

    /**
     * The text that should be displayed in the table.  This may be {@code null} until the
     * value is first requested.
     */
    private volatile String text = null;

    /**
     * Constructor.
     *
     * @param value
     *         the value of this cell value
     * @param alertTriggerId
     *         the {@link TriggerId} that is queried to determine whether the {@code annotationString} should
     *         be displayed next to the value
     * @param annotationString
     *         the string to append to the {@code value}
     * @param iconResolver
     *         the resolver used to determine which icon to set on the table cell, if applicable
     * @param colorResolver
     *         the resolver used to determine which colors to set on the table cell, if applicable
     * @param horizontalAlignment
     *         the horizontal alignment to set on the table cell
     * @param alertStateHelper
     *         the alert state helper used to determine whether {@code annotationString} should be
     *         displayed
     * @param alertManager
     *         the alert manager that notifies trigger configuration changes
     */
    public AlertTriggerAnnotationTableCellValue(String value,
                                                TriggerId alertTriggerId,
                                                String annotationString,
                                                TableCellIconResolver<String> iconResolver,
                                                TableCellColorResolver<String> colorResolver,
                                                int horizontalAlignment,
                                                AlertStateResolverHelper alertStateHelper,
                                                AlertsManagerService alertManager) {
        // Validate arguments
        ValidationUtils.checkNull(value);
        ValidationUtils.checkNull(alertTriggerId);
        ValidationUtils.checkNull(annotationString);
        ValidationUtils.checkNull(alertStateHelper);
        ValidationUtils.checkNull(alertManager);

        this.value = value;
        // The single id is wrapped in a set so that isTriggerEnabled and the listener's contains
        // check handle both constructors the same way.
        this.alertTriggerIds = Collections.unmodifiableSet(Collections.singleton(alertTriggerId));
        this.annotationString = annotationString;
        this.iconResolver = iconResolver;
        this.colorResolver = colorResolver;
        this.horizontalAlignment = horizontalAlignment;
        this.alertStateHelper = alertStateHelper;
        this.alertManager = alertManager;
        alertTriggerConfigListener = new AlertTriggerConfigListener();
        // Registering here makes the alert manager hold a reference to this cell until release()
        // removes the listener. A cell that is never released keeps receiving trigger events.
        this.alertManager.addTriggerConfigListener(alertTriggerConfigListener);

    }

    /**
     * Constructor.
     *
     * @param value
     *         the value of this cell value
     * @param alertTriggerIds
     *         an ordered collection of {@link TriggerId}s to query to determine whether the
     *         {@code annotationString} should be displayed next to the value.  If any alertTrigger
     *         is enabled, the cell value will have the annotation string appended.
     * @param annotationString
     *         the string to append to the {@code value}
     * @param iconResolver
     *         the resolver used to determine which icon to set on the table cell, if applicable
     * @param colorResolver
     *         the resolver used to determine which colors to set on the table cell, if applicable
     * @param horizontalAlignment
     *         the horizontal alignment to set on the table cell
     * @param alertStateHelper
     *         the alert state helper used to determine whether {@code annotationString} should be
     *         displayed
     * @param alertManager
     *         the alert manager that notifies trigger configuration changes
     */
    public AlertTriggerAnnotationTableCellValue(String value,
                                                Collection<TriggerId> alertTriggerIds,
                                                String annotationString,
                                                TableCellIconResolver<String> iconResolver,
                                                TableCellColorResolver<String> colorResolver,
                                                int horizontalAlignment,
                                                AlertStateResolverHelper alertStateHelper,
                                                AlertsManagerService alertManager) {
        // Validate arguments
        ValidationUtils.checkNull(value);
        ValidationUtils.checkEmptyCollection(alertTriggerIds);
        ValidationUtils.checkNull(annotationString);
        ValidationUtils.checkNull(alertStateHelper);
        ValidationUtils.checkNull(alertManager);

        this.value = value;
        // Copying into a LinkedHashSet drops duplicate ids and keeps the caller's order. Later
        // changes to the caller's collection do not affect this cell.
        this.alertTriggerIds = Collections.unmodifiableSet(new LinkedHashSet<>(alertTriggerIds));
        this.annotationString = annotationString;
        this.iconResolver = iconResolver;
        this.colorResolver = colorResolver;
        this.horizontalAlignment = horizontalAlignment;
        this.alertStateHelper = alertStateHelper;
        this.alertManager = alertManager;
        alertTriggerConfigListener = new AlertTriggerConfigListener();
        this.alertManager.addTriggerConfigListener(alertTriggerConfigListener);
    }

    @Override
    public Class<String> getRawValueClass() {
        return String.class;
    }

    @Override
    public String getRawValue() {
        return value;
    }

    @Override
    public Icon getIcon() {
        // With no icon resolver the cell shows no icon.
        if (iconResolver != null) {
            return iconResolver.getIcon(getRawValue());
        } else {
            return null;
        }
    }

    @Override
    public Color getForegroundColor(boolean isSelected) {
        // With no color resolver, colors come from the shared default resolver, using the same raw
        // value and selection state.
        if (colorResolver != null) {
            return colorResolver.getForegroundColor(getRawValue(), isSelected);
        } else {
            return DefaultTableCellColorResolver.getDefaultInstance().getForegroundColor(getRawValue(), isSelected);
        }
    }

    @Override
    public Color getBackgroundColor(boolean isSelected) {
        if (colorResolver != null) {
            return colorResolver.getBackgroundColor(getRawValue(), isSelected);
        } else {
            return DefaultTableCellColorResolver.getDefaultInstance().getBackgroundColor(getRawValue(), isSelected);
        }
    }

    @Override
    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /**
     * Returns {@code true} if any of the {@link #alertTriggerIds} is enabled.
     * @return {@code true} if any of the {@link #alertTriggerIds} are enabled
     */
    private boolean isTriggerEnabled() {
        // The ids are checked in insertion order, and the loop stops at the first enabled trigger.
        // Later ids are not queried once one is enabled.
        for (TriggerId alertTriggerId : alertTriggerIds) {
            if (alertStateHelper.isTriggerEnabled(alertTriggerId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getText() {
        // The text is built lazily and cached. The listener resets it to null, which forces a
        // rebuild on the next call. Concurrent callers may each build it, and the last write is
        // the one kept.
        if (text == null) {
            // A single space separates the value from the annotation. For example, "eth0" with
            // "(alert)" gives "eth0 (alert)" when a trigger is enabled and "eth0" when none is.
            text = getRawValue() + (isTriggerEnabled() ? (" " + annotationString) : "");
        }
        return text;
    }

    @Override
    public String toString() {
        return getText();
    }

    @Override
    public void release() {
        // Only the first call releases anything. Later calls return without touching the helper,
        // the resolvers or the listener.
        if (!released) {
            released = true;
            // The helper and resolvers passed to the constructor are released here, so this cell
            // ends their use.
            if (alertStateHelper != null) {
                alertStateHelper.release();
            }
            if (iconResolver != null) {
                iconResolver.release();
            }
            if (colorResolver != null) {
                colorResolver.release();
            }
            // Removing the listener stops the manager from holding this cell and from clearing
            // text after release.
            alertManager.removeTriggerConfigListener(alertTriggerConfigListener);
        }
    }

    @Override
    public int compareTo(TableCellValue<String> o) {
        // Only raw values are compared, so whether the annotation is shown has no effect on sort
        // order.
        return getRawValue().compareTo(o.getRawValue());
    }

    /**
     * The {@link TriggerConfigListener} that clears the cached {@link #text} so it can be
     * regenerated if the specific trigger's {@link TriggerConfig} is updated.
     */
    private class AlertTriggerConfigListener implements TriggerConfigListener {
        @Override
        public void triggerConfigEvent(TriggerConfigEvent event) {
            TriggerConfig triggerConfig = event.getTriggerConfig();
            // Only events for this cell's own triggers clear the cache. Other trigger changes
            // leave the cached text as it is.
            if (alertTriggerIds.contains(triggerConfig.getId())) {
                text = null;
            }
        }
    }
}
