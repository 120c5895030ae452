package com.melritix.lanet.server.rest.reports;

/**
 * Class encapsulating the disk size and current usage of the program's Report Results Cache
 */
public class ResultsStoreUsage {
    /**
     * Sizes are stored exactly as given, with no checks. These public fields can also be changed
     * after construction, despite the getters.
     */
    public long diskSizeTotal;
    public long diskSizeUsed;
    public long resultStoreSize;

    public ResultsStoreUsage(long diskSizeTotal, long diskSizeUsed, long resultStoreSize) {
        this.diskSizeTotal = diskSizeTotal;
        this.diskSizeUsed = diskSizeUsed;
        this.resultStoreSize = resultStoreSize;
    }

    public long getDiskSizeTotal() {
        return diskSizeTotal;
    }

    public long getDiskSizeUsed() {
        return diskSizeUsed;
    }

    public long getResultStoreSize() {
        return resultStoreSize;
    }
}
