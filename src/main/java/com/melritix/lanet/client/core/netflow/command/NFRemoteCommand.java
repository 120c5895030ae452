/*
 * Base for commands that call the remote netflow service. It keeps both the blocking and
 * asynchronous service handles and, when both are given, a synchronous invoker built from them.
 * getRemote sends a request through that invoker, turns a cancellation or a not-logged-in failure
 * into a null result and rethrows other wrapped failures unchecked. cancel sets the inherited flag
 * before cancelling the invoker, so a pending call ends in a CancellationException that getRemote
 * absorbs.
 */
package com.melritix.lanet.client.core.netflow.command;

import com.melritix.lanet.client.core.netflow.NFSyncServiceInvoker;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.commons.core.user.ex.NotLoggedInException;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.CancellationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class NFRemoteCommand<C extends NFController, M, R extends NFRequest, V> extends NFCommandImpl<C, M, R, V> {
    private final NFService nfService;
    private final NFServiceAsync nfServiceAsync;
    /**
     * Stays null unless both service handles are supplied.
     */
    private NFSyncServiceInvoker invoker;

    private static final Logger LOGGER = LogManager.getLogger();

    public NFRemoteCommand(C controller, M model, R request, NFService nfService, NFServiceAsync nfServiceAsync) {
        super(controller, model, request);

        this.nfService = nfService;
        this.nfServiceAsync = nfServiceAsync;

        if(this.nfService != null && this.nfServiceAsync != null){
            invoker = new NFSyncServiceInvoker(this.nfService, this.nfServiceAsync);
        }
    }

    public NFServiceAsync getNfServiceAsync() {
        return nfServiceAsync;
    }

    public NFService getNfService() {
        return nfService;
    }

    @Override
    public void cancel() {
        // The flag is set before the invoker is touched, so even if the invoker's cancel throws,
        // isCanceled already reports true; that exception is rethrown wrapped in a
        // RuntimeException.
        try {
            super.cancel();
            if (invoker != null) {
                invoker.cancel();
            }
        }catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends CommandResult> E getRemote(NFRequest request) {
        try {
            return (E) invoker.getRemote(request);
        } catch (CancellationException e) {
            LOGGER.info("Cancel was called");
            // the command was canceled
            return null;
        } catch (UndeclaredThrowableException e) {
            // Only a wrapped NotLoggedInException is treated as non-fatal; it is logged and yields
            // null.
            if (e.getUndeclaredThrowable() instanceof NotLoggedInException) {
                LOGGER.warn("Failed to invoke remote command because not logged in.", e);
                return null;
            }

            // Any other undeclared throwable is rethrown wrapped, with the original kept as the
            // cause.
            throw new RuntimeException("", e);
        }
    }
}
