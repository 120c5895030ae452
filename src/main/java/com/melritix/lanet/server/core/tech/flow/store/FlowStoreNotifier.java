/*
 * Contract for registering type-keyed insertion listeners and broadcasting insertion events to
 * them.
 */
package com.melritix.lanet.server.core.tech.flow.store;

public interface FlowStoreNotifier {

    void addFlowStoreInserationListener(FlowStorePollListener pollListener);

    void removeFlowStoreInserationListener(FlowStorePollListener pollListener);

    void fireEvent(final FlowStoreInsertionEvent event);

}
