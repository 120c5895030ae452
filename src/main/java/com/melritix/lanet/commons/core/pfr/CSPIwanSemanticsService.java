/*
 * Wraps another IwanSemanticsService and adds debug logging around each call, passing arguments
 * and results through unchanged. Both methods log a start line, call the delegate with the same
 * arguments, log a finish line and return the delegate's value. If the delegate throws, the finish
 * line is skipped and the exception reaches the caller.
 */
package com.melritix.lanet.commons.core.pfr;

import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPIwanSemanticsService implements IwanSemanticsService {
    private static final Logger LOGGER = LogManager.getLogger();

    private final IwanSemanticsService delegate;

    public CSPIwanSemanticsService(final IwanSemanticsService delegate, final ClientStreamReceiver receiver, final CamelContext context) {
        this.delegate = delegate;
    }

    @Override
    public IwanSemanticsReturnValueWrapper startIwanSemanticsProcess(long startTime, long endTime) {
        LOGGER.debug("starting Iwan Semantics Process");
        // No copy or check is made; the delegate's wrapper is returned as is.
        IwanSemanticsReturnValueWrapper siteStageMap = delegate.startIwanSemanticsProcess(startTime, endTime);
        LOGGER.debug("Finished Iwan Semantics Process");
        return siteStageMap;
    }

    @Override
    public boolean commitIwanSemantics(IwanSemanticsReturnValueWrapper adjustedValues) {
        LOGGER.debug("starting Iwan Semantics Process commitIwanSemantics");
        boolean retValue = delegate.commitIwanSemantics(adjustedValues);
        LOGGER.debug("Finished Iwan Semantics Process commitIwanSemantics");
        return retValue;
    }
}
