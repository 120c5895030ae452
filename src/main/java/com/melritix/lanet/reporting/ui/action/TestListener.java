/*
 * Serializable callback that takes progress values and the task they feed.
 */
package com.melritix.lanet.reporting.ui.action;

import java.io.Serializable;

public interface TestListener extends Serializable {

    void doUpdate(double progress);

    void setProgressor(QosTaskProgressCancellable progressor);
}
