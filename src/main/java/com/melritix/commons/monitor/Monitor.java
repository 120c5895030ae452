/*
 * Registration contract between a monitor and probes of one kind.
 */
package com.melritix.commons.monitor;

public interface Monitor<P extends Probe> {

    void addProbe(P probe);

    void removeProbe(P probe);

}
