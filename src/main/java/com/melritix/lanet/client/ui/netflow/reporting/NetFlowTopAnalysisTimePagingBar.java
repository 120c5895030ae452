/*
 * Builds a JIDE command bar with Previous and Next buttons around a label showing which flows the
 * current page covers, and keeps it in step with the controller. The bar subscribes to the
 * top-analysis controller on construction. Model events from the controller record how many
 * entries came back, then recompute the button states and label from the controller's paging
 * state, while a clear-display view event only blanks them. The owning view pushes query settings
 * in through the setters, and the two page actions read them back when clicked to build their
 * requests. cleanUp or removeFromController detaches the bar, and addToController attaches it
 * again.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.jidesoft.action.CommandBar;
import com.jidesoft.swing.JideButton;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFTopAnalysisController;
import com.melritix.lanet.client.core.netflow.event.NFDeviceHistoricalEntryCountEvent;
import com.melritix.lanet.client.core.netflow.event.NFTopAnalysisEvent;
import com.melritix.lanet.client.core.netflow.event.NFTopAnalysisTimePagingStateBean;
import com.melritix.lanet.client.core.netflow.model.topanalysis.TimePageState;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.bar.NFAction;
import com.melritix.lanet.client.ui.netflow.event.NFViewEventable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.report.NFTopAnalysisDisplayType;
import com.melritix.lanet.commons.core.netflow.util.NFFormats;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetFlowTopAnalysisTimePagingBar implements ModelSubscriber, ViewSubscriber {

    private static final Logger LOGGER = LogManager.getLogger();

    private final NFViewId viewId;
    private final ClientServices clientServices;

    /**
     * The buttons live as long as the bar; setDeviceSerial replaces only the listeners attached to
     * them.
     */
    private JLabel pageLabel = new JLabel();
    private JButton nextButton = new JideButton("Next", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/nav_next.png"));
    private JButton previousButton = new JideButton("Previous", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/nav_previous.png"));

    private final Container parentContainer;

    protected final CommandBar commandBar = new CommandBar();
    protected final NFTopAnalysisController controller;
    protected DeviceSerial deviceSerial;
    protected String deviceInfoSystemName;
    protected String deviceInfoIpAddress;
    protected final List<NFAction<?>> actions = new ArrayList<>();
    @SuppressWarnings("unused")
    private NFDisplayFilter[] baseFilters;

    private String flexSearchString;
    /**
     * Size of the last top-analysis result, used as the end of the range shown in the label.
     */
    private int returnedEntrySize;
    /**
     * Copy of the paging state's total filtered entry count, refreshed only when adjustControls
     * takes its normal branch.
     */
    private long totalDataEntries;

    private long startTime;
    /**
     * Both times are set by the owning view; the page actions pass endTime as the end of every
     * page request they build.
     */
    private long endTime;
    private boolean shouldWaitForDnsResolution;
    private String interfaceType;
    private String directionType;
    /**
     * Set true by a historical entry-count event and back to false by the next top-analysis
     * result. While it is true, adjustControls keeps both buttons disabled and the label empty.
     */
    private boolean isHistoricalEntryCountEvent = false;
    private FlowTechnologyTypeDefinition flowTechnologyTypeDefinition;
    private NFTopAnalysisDisplayType nfTopAnalysisDisplayType;
    private NetFlowTopAnalysisTimePreviousPageAction previousPageAction;
    /**
     * These are kept in fields so that setDeviceSerial can remove exactly these listeners before
     * adding their replacements.
     */
    private NetFlowTopAnalysisTimeNextPageAction nextPageAction;

    /**
     * Registers with the controller, then styles the bar and builds the buttons. The
     * adjustControls call at the end of initComponents shows the paging state as it stands at that
     * moment, for example everything disabled while currentPage is -1.
     */
    public NetFlowTopAnalysisTimePagingBar(NFViewId viewId, Container parent, ClientServices clientServices, NFTopAnalysisController controller,
                                           DeviceSerial deviceSerial, String deviceInfoSystemName, String deviceInfoIpAddress, Date initialDate,
                                           String flexSearchString, boolean shouldWaitForDnsResolution) {

        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(deviceSerial);

        this.viewId = viewId;
        this.parentContainer = parent;
        this.clientServices = clientServices;
        this.controller = controller;
        this.deviceSerial = deviceSerial;
        this.deviceInfoSystemName = deviceInfoSystemName;
        this.deviceInfoIpAddress = deviceInfoIpAddress;
        this.flexSearchString = flexSearchString;
        this.shouldWaitForDnsResolution = shouldWaitForDnsResolution;

        this.controller.addSubscriber(this);

        initSettings();
        initComponents(initialDate);
    }

    /**
     * Recomputes everything from the controller's paging bean. A currentPage of -1, treated here
     * as no page loaded, or a pending entry-count event disables both buttons and clears the
     * label.
     */
    private void adjustControls() {
        NFTopAnalysisTimePagingStateBean pagingStateBean = controller.getTopAnalysisTimePagingState();
        long currentPage = pagingStateBean.getCurrentPage();
        pagingStateBean.getTotalPages();

        if ((currentPage == -1) || (isHistoricalEntryCountEvent == true)) {
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);
            pageLabel.setText("");
        } else {
            // Previous starts enabled and Next disabled, and each is then switched by its own
            // test.
            boolean enablePrevious = true;
            boolean enableNext = false;

            // On page 1, Previous is disabled and its text gets trailing spaces; on any later page
            // the plain text is restored below.
            if (currentPage == 1) {
                previousButton.setText("Previous   ");
                enablePrevious = false;
            }

            if (pagingStateBean.hasNextPage()) {
                enableNext = true;
            }

            // With no next page, Next keeps whatever text it had and only its enabled flag
            // changes.
            if (enableNext) {
                // The ellipsis is added when the bean holds no state for currentPage + 1, or holds
                // one that is null or not cached, so only a cached next page shows a plain Next.
                String nextLabel = "Next";
                // "..." marks a next page that still has to be fetched
                if (pagingStateBean.hasPageState(currentPage + 1)) {
                    TimePageState nextPageState = controller.getTopAnalysisTimePagingState().getPageState(currentPage + 1);
                    if (!((nextPageState != null) && (nextPageState.isCached()))) {
                        nextLabel = nextLabel + "...";
                    }
                } else {
                    nextLabel = nextLabel + "...";
                }
                nextButton.setText(nextLabel);
            }

            if (enablePrevious) {
                String previousLabel = "Previous";
                previousButton.setText(previousLabel);
            }

            previousButton.setEnabled(enablePrevious);
            nextButton.setEnabled(enableNext);

            // The range is 1-based across all pages. With a page size of 100, page 3 and 42
            // returned entries, the start is 100*2+1 = 201 and the end is 100*2+42 = 242, shown as
            // Flows 201 - 242.
            long startOfRange = pagingStateBean.getPageSize() * (currentPage - 1) + 1;
            long endOfRange = (pagingStateBean.getPageSize() * (currentPage - 1)) + returnedEntrySize;
            totalDataEntries = pagingStateBean.getTotalFilteredDataEntries();
            pageLabel.setText("Flows " + NFFormats.formatIntegerCommas(startOfRange) + " - " + NFFormats.formatIntegerCommas(endOfRange));
        }
    }

    /**
     * Returns the value saved by the last adjustControls run that had a loaded page rather than a
     * live read, so it is 0 before that.
     */
    public long getTotalDataEntries() {
        return totalDataEntries;
    }

    /**
     * Only the widgets change; the paging state and the historical flag are untouched, so the next
     * model event restores the buttons and label.
     */
    private void clearControls() {
        previousButton.setEnabled(false);
        nextButton.setEnabled(false);
        pageLabel.setText("");
    }

    /**
     * A fixed, non-floating bar drawn as a menu bar, stretched to its container, without a painted
     * background.
     */
    private void initSettings() {
        commandBar.setFloatable(false);
        commandBar.setMenuBar(true);
        commandBar.setPaintBackground(false);
        commandBar.setStretch(true);
    }

    /**
     * Lays out Previous, a 10-pixel gap, the range label, another gap and Next. Each button is
     * wired to a page action holding this bar, so the query settings are read when the button is
     * clicked rather than now.
     */
    protected void initComponents(Date initialDate) {

        // Puts Next's text to the left of its icon.
        nextButton.setHorizontalTextPosition(SwingConstants.LEFT);

        commandBar.addExpansion();

        previousPageAction = new NetFlowTopAnalysisTimePreviousPageAction(viewId, previousButton, clientServices, controller, deviceSerial,
                deviceInfoSystemName, deviceInfoIpAddress, this);

        previousButton.addActionListener(previousPageAction);
        commandBar.add(previousButton);
        commandBar.add(Box.createHorizontalStrut(10));

        commandBar.add(pageLabel);

        commandBar.add(Box.createHorizontalStrut(10));

        nextPageAction = new NetFlowTopAnalysisTimeNextPageAction(viewId, nextButton, clientServices, controller, deviceSerial, deviceInfoSystemName,
                deviceInfoIpAddress, this);
        nextButton.addActionListener(nextPageAction);
        commandBar.add(nextButton);

        adjustControls();
    }

    /**
     * Entry-count events are tested first. A top-analysis event records its entry count and clears
     * the flag before recomputing, and all other model events are ignored.
     */
    @Override
    public void update(ModelEvent event) {

        // Historical Queries
        if (event instanceof NFDeviceHistoricalEntryCountEvent) {
            isHistoricalEntryCountEvent = true;
            adjustControls();
        } else

            if (event instanceof NFTopAnalysisEvent) {
                NFTopAnalysisEvent reportEvent = (NFTopAnalysisEvent) event;
                // The task return and its entry list are dereferenced without checks; their size
                // is the number of flows on the page just loaded.
                returnedEntrySize = reportEvent.getTaskReturn().getEntries().size();
                isHistoricalEntryCountEvent = false;
                adjustControls();
            }
    }

    /**
     * Only an NFViewEventable of type REPORT_CLEAR_DISPLAY has an effect.
     */
    @Override
    public void update(ViewEvent event) {

        if (event instanceof NFViewEventable) {
            NFViewEventable viewEvent = (NFViewEventable) event;
            switch (viewEvent.getType()) {
                case REPORT_CLEAR_DISPLAY:
                    clearControls();
                    break;

                default:
                    break;
            }
        }
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Interface and direction types are stored as given, null included, and copied into each page
     * request.
     */
    public String getInterfaceType() {
        return interfaceType;
    }

    public void setInterfaceType(String interfaceType) {
        this.interfaceType = interfaceType;
    }

    public String getDirectionType() {
        return directionType;
    }

    public void setDirectionType(String directionType) {
        this.directionType = directionType;
    }

    public CommandBar getBar() {
        return commandBar;
    }

    /**
     * Holds the text from the constructor or from the latest setDeviceSerial call.
     */
    public String getFlexSearchString() {
        return flexSearchString;
    }

    public void setFlowTechnologyTypeDefinition(FlowTechnologyTypeDefinition flowTechType) {
        flowTechnologyTypeDefinition = flowTechType;
    }

    public FlowTechnologyTypeDefinition getFlowTechnologyTypeDefinition() {
        return flowTechnologyTypeDefinition;
    }

    public void setNFTopAnalysisDisplayType(NFTopAnalysisDisplayType nfTopAnalysisDisplayType) {
        this.nfTopAnalysisDisplayType = nfTopAnalysisDisplayType;
    }

    public NFTopAnalysisDisplayType getNFTopAnalysisDisplayType() {
        return nfTopAnalysisDisplayType;
    }

    /**
     * Each page action keeps the device serial, name and address it was built with, so switching
     * devices rebuilds both actions. The old listeners are removed first; otherwise one click
     * would fire both the old and the new action. The new serial is not checked here, but the
     * actions' constructors pass it to ValidationUtils.checkNull.
     */
    public void setDeviceSerial(DeviceSerial deviceSerial, String deviceSystemName, String deviceInfoAddress, String flexSearchString) {
        this.deviceSerial = deviceSerial;
        this.flexSearchString = flexSearchString;
        clientServices.getHierarchyMonitorModel();

        this.deviceInfoSystemName = deviceSystemName;
        this.deviceInfoIpAddress = deviceInfoAddress;
        // Remove the actionListener and create new actions.
        previousButton.removeActionListener(previousPageAction);
        nextButton.removeActionListener(nextPageAction);

        previousPageAction = new NetFlowTopAnalysisTimePreviousPageAction(viewId, previousButton, clientServices, controller, this.deviceSerial,
                deviceInfoSystemName, deviceInfoIpAddress, this);
        previousButton.addActionListener(previousPageAction);
        nextPageAction = new NetFlowTopAnalysisTimeNextPageAction(viewId, nextButton, clientServices, controller, this.deviceSerial, deviceInfoSystemName,
                deviceInfoIpAddress, this);
        nextButton.addActionListener(nextPageAction);
    }

    public boolean shouldWaitForDnsResolution() {
        return shouldWaitForDnsResolution;
    }

    public void setShouldWaitForDnsResolution(boolean shouldWaitForDnsResolution) {
        this.shouldWaitForDnsResolution = shouldWaitForDnsResolution;
    }

    /**
     * Unsubscribes from the controller so that no further model events reach a discarded bar.
     */
    public void cleanUp() {
        controller.removeSubscriber(this);
    }

    /**
     * Drops the current registration and subscribes again, so the method can be called whether or
     * not the bar is already attached.
     */
    public void addToController() {
        controller.removeSubscriber(this);
        controller.addSubscriber(this);
    }

    public void removeFromController() {
        controller.removeSubscriber(this);
    }
}
