package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is the class that holds the results of configuring the routers.
 */
public class PfrWizardResults {

    /**
     * One device's configuration outcome and the per-command details behind it. successful starts
     * false until it is set, and instances can only be created inside this package.
     */
    public static class RouterResults {

        /**
         * Outcome of a single command sent to a device.
         */
        public static class RouterResultsDetails {
            private String commandDescription;
            private boolean successful;
            private String message;

            public RouterResultsDetails(String commandDescription, boolean successful, String message) {
                this.commandDescription = commandDescription;
                this.successful = successful;
                this.message = message;
            }

            public String getCommandDescription() {
                return commandDescription;
            }

            public void setCommandDescription(String commandDescription) {
                this.commandDescription = commandDescription;
            }

            public boolean isSuccessful() {
                return successful;
            }

            public void setSuccessful(boolean successful) {
                this.successful = successful;
            }

            public String getMessage() {
                return message;
            }

            public void setMessage(String message) {
                this.message = message;
            }
        }

        /** indicates if the configuration was successful */
        private boolean successful;
        private String deviceName;
        private final List<RouterResultsDetails> innerResults;

        RouterResults() {
            innerResults = new ArrayList<>();
        }

        public boolean isSuccessful() {
            return successful;
        }

        public void setSuccessful(boolean successful) {
            this.successful = successful;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        /**
         * Returns a read-only view, so the details change only through setInnerResults.
         */
        public List<RouterResultsDetails> getInnerResults() {
            return Collections.unmodifiableList(innerResults);
        }

        /**
         * Copies the given list, so later changes to the argument don't affect this result. The
         * list is cleared first, so passing the view from getInnerResults leaves the details
         * empty.
         */
        public void setInnerResults(List<RouterResultsDetails> innerResults) {
            this.innerResults.clear();
            this.innerResults.addAll(innerResults);
        }
    }

    /** results of trying to configure the HMC */
    private RouterResults hubMasterControllerResults;

    /** results of trying to configure the HBRs */
    private final List<RouterResults> hubBorderRouterResults;

    /** results of trying to configure the branch routers */
    private final List<RouterResults> branchRouterResults;

    public PfrWizardResults() {
        hubBorderRouterResults = new ArrayList<>();
        branchRouterResults = new ArrayList<>();
    }

    /**
     * Returns the overall success/failure of the configuration
     *
     * @return <ul>
     *     <li>true if everything was successfully configured</li>
     *     <li>false if any part of the project wasn't successfully configured</li>
     * </ul>
     */
    public boolean isSuccessful() {
        // Starts true, so a result with no controller and empty lists counts as successful. A
        // missing hub master controller result is skipped rather than counted as a failure. One
        // failed branch router among any number of successes makes the whole result false.
        boolean successful = true;

        RouterResults hmc = getHubMasterControllerResults();
        if (hmc != null) {
            successful &= hmc.isSuccessful();
        }

        for (RouterResults hbrResult : getHubBorderRouterResults()) {
            successful &= hbrResult.isSuccessful();
        }

        for (RouterResults brResult : getBranchRouterResults()) {
            successful &= brResult.isSuccessful();
        }
        return successful;
    }

    /**
     * Retrieves the results of trying to configure the hub master controller
     *
     * @return the configuration results, or null if none were set.
     */
    public RouterResults getHubMasterControllerResults() {
        return hubMasterControllerResults;
    }

    /**
     * Sets the configuration results of the hub master controller
     *
     * @param hubMasterControllerResults the configuration results.
     */
    public void setHubMasterControllerResults(RouterResults hubMasterControllerResults) {
        this.hubMasterControllerResults = hubMasterControllerResults;
    }

    /**
     * Retrieves the list of configuration results from all attempts to configure
     * hub border routers.
     * To replace the list of hub border router configuration results use
     * {@link #setHubBorderRouterResults(java.util.List) }.
     *
     * @return the list of results of attempting to configure any hub border routers.
     */
    public List<RouterResults> getHubBorderRouterResults() {
        // Returns the live list, unlike RouterResults.getInnerResults, so changes made through it
        // are seen by isSuccessful.
        return hubBorderRouterResults;
    }

    /**
     * Sets the list of results from attempting to configure the hub border routers.
     *
     * @param hubBorderRouterResults the results. May not be null.
     */
    public void setHubBorderRouterResults(List<RouterResults> hubBorderRouterResults) {
        ValidationUtils.checkNull(hubBorderRouterResults);
        // The null check comes before clearing. Entries are copied, and passing this object's own
        // list empties it, because it is cleared before the copy.
        this.hubBorderRouterResults.clear();
        this.hubBorderRouterResults.addAll(hubBorderRouterResults);
    }

    /**
     * Retrieves the list of configuration results from all attempts to configure
     * branch routers.
     * To replace the list of branch router configuration results use
     * {@link #setBranchRouterResults(java.util.List) }.
     *
     * @return the list of results of attempting to configure any branch routers.
     */
    public List<RouterResults> getBranchRouterResults() {
        return branchRouterResults;
    }

    /**
     * Sets the list of results from attempting to configure the branch routers.
     *
     * @param branchRouterResults the results. May not be null.
     */
    public void setBranchRouterResults(List<RouterResults> branchRouterResults) {
        ValidationUtils.checkNull(branchRouterResults);
        // The same order applies as for the hub border router results: check, clear, then copy.
        this.branchRouterResults.clear();
        this.branchRouterResults.addAll(branchRouterResults);
    }
}
