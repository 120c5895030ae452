package com.melritix.lanet.client.ui.ipsla.configure.group;

/**
 *
 * Called when an IPSLA group schedule form component changes
 *
 */
public interface IpslaGroupScheduleFormObserver {

    /**
     * Called when a form entries has changed
     */
    public void formChanged();
}
