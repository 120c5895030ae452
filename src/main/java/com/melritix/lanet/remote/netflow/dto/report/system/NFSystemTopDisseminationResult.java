/*
 * Wraps a top-dissemination-by-IP bean together with the time window and DNS refresh flag that
 * AbstractNFIpSystemTopResult takes.
 */
package com.melritix.lanet.remote.netflow.dto.report.system;

import java.io.Serializable;

// Résultat d'une requête en aggrégation top dissémination par IP
@SuppressWarnings("serial")
public class NFSystemTopDisseminationResult extends AbstractNFIpSystemTopResult implements Serializable {
    private NFSystemTopDisseminationBean nFSystemTopDisseminationBean;

    public NFSystemTopDisseminationResult(long startTime,
                                          long endTime,
                                          boolean isDnsRefresh,
                                          NFSystemTopDisseminationBean nFSystemTopDisseminationBean) {
        // Start time, end time and the DNS refresh flag go to the parent. Only the bean is kept
        // here, by reference and without a copy.
        super(startTime, endTime, isDnsRefresh);
        this.nFSystemTopDisseminationBean = nFSystemTopDisseminationBean;
    }

    public NFSystemTopDisseminationBean getNFSystemTopDisseminationBean() {
        return nFSystemTopDisseminationBean;
    }
}
