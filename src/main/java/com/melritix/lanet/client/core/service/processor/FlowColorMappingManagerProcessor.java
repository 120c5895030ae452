/*
 * Mirrors a remote flow color mapping manager into a local FlowColorMappingManager. stateFired
 * applies the first full state it receives and ignores later ones, while
 * netflowColorMappingChanged applies every change event. Both pass the same six mapping groups to
 * setNetflowColorMappings and lock the same object, so the two kinds of update never run at the
 * same time.
 */
package com.melritix.lanet.client.core.service.processor;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.dto.state.FlowColorMappingManagerStateDto;
import com.melritix.lanet.commons.topology.colormapping.FlowColorMappingManager;
import com.melritix.lanet.commons.topology.colormapping.NetflowColorMappings;
import com.melritix.lanet.commons.topology.colormapping.events.NetflowColorMappingChangeEvent;
import com.melritix.lanet.remote.listener.ReplicateFlowColorMappingManagerListener;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowColorMappingManagerProcessor implements ReplicateFlowColorMappingManagerListener {

    private static final Logger LOGGER = LogManager.getLogger();

    /*
     * ************************************************************************************************************************************************************
     * ================================================================= INSTANCE
     * =================================================================
     * ************************************************************************************************************************************************************
     */

    /** The local flow color mapping manager. */
    private final FlowColorMappingManager local;

    /** Indicates whether or not the state has been loaded. */
    private boolean isLoaded = false;

    /** The lock for handling state fired events. */
    private final Object eventLock = new Object();

    /*
     * ************************************************************************************************************************************************************
     * =============================================================== CONSTRUCTOR
     * ===============================================================
     * ************************************************************************************************************************************************************
     */

    /**
     * Construct an flow color mapping manager processor with the given flow color mapping manager.
     *
     * @param flowColorMappingManager flow color mapping manager
     */
    public FlowColorMappingManagerProcessor(final FlowColorMappingManager flowColorMappingManager) {
        ValidationUtils.checkNull(flowColorMappingManager);

        // The local manager is fixed for the processor's lifetime, and every update writes into
        // it.
        this.local = flowColorMappingManager;
    }

    /*
     * ************************************************************************************************************************************************************
     * ================================================================== PUBLIC
     * ==================================================================
     * ************************************************************************************************************************************************************
     */

    @Override
    @GuardedBy("eventLock")
    public void stateFired(final FlowColorMappingManagerStateDto state) {
        ValidationUtils.checkNull(state);

        // Under the lock, testing and setting isLoaded act as one step, so two state events
        // arriving together cannot both be applied.
        synchronized (eventLock) {
            // Only the first state is applied. A change event that arrives before it is still
            // applied, and the later state then overwrites it: change A followed by state S leaves
            // the mappings from S.
            if (!isLoaded) {
                final NetflowColorMappings mappings = state.getFlowColorMappings();

                // The six groups go in a fixed order: DSCP, port, IP address, byte count, rate,
                // performance.
                local.setNetflowColorMappings(mappings.getDscpColorMappings(), mappings.getPortColorMappings(), mappings
                        .getIpAddressColorMappings(), mappings.getByteCountColorMappings(), mappings.getRateColorMappings(), mappings
                        .getPerformanceColorMappings());

                // The flag is set only after the setter returns, so if the setter throws, it stays
                // false and a later state is still applied.
                isLoaded = true;
            }
        }
    }

    /**
     * This method does not check isLoaded: each change replaces all six groups on the local
     * manager.
     */
    @GuardedBy("eventLock")
    public void netflowColorMappingChanged(final NetflowColorMappingChangeEvent event) {
        // The mappings are read and logged before the lock is taken; only the setter call runs
        // under the lock together with stateFired.
        final NetflowColorMappings mappings = event.getColorMappings();
        LOGGER.info("mappings: " + mappings);
        synchronized (eventLock) {
            local.setNetflowColorMappings(mappings.getDscpColorMappings(), mappings.getPortColorMappings(), mappings.getIpAddressColorMappings(), mappings
                    .getByteCountColorMappings(), mappings.getRateColorMappings(), mappings.getPerformanceColorMappings());
        }
    }
}
