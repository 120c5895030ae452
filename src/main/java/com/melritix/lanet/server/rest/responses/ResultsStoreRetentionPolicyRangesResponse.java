/*
 * Fixed minimum and maximum values for the scheduled, ad hoc and shared result retention settings,
 * sent as a response object; with no setters, the values cannot change after construction.
 */
package com.melritix.lanet.server.rest.responses;

public class ResultsStoreRetentionPolicyRangesResponse {
    /**
     * Scheduled and shared results allow 1 to 730, ad hoc results only 1 to 30.
     */
    private RetentionPolicyRange scheduled = new RetentionPolicyRange(1, 730);
    private RetentionPolicyRange adhoc = new RetentionPolicyRange(1, 30);
    private RetentionPolicyRange shared = new RetentionPolicyRange(1, 730);

    public ResultsStoreRetentionPolicyRangesResponse() {
    }

    public RetentionPolicyRange getScheduled() {
        return scheduled;
    }

    public RetentionPolicyRange getAdhoc() {
        return adhoc;
    }

    public RetentionPolicyRange getShared() {
        return shared;
    }

    /**
     * Holds one min/max pair; the constructor does not check that min is at most max.
     */
    static class RetentionPolicyRange {
        private int min;
        private int max;

        public RetentionPolicyRange(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }
}
