package com.melritix.lanet.client.ui.flexsearch;

/**
 * Receives the trimmed field text each time the field's updateAndExecute runs, including on Enter.
 */
public interface FlexSearchListener {
    /**
     * Client must evaluate search string and apply filter.
     */
    void enterKeyPushed(String flexSearchString);
}
