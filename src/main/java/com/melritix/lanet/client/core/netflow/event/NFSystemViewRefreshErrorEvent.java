/*
 * View event that reports the errors from a system view refresh as a list of throwables. The list
 * is stored as given rather than copied, so later changes the caller makes to it show through
 * getErrorList.
 */
package com.melritix.lanet.client.core.netflow.event;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;

import java.util.List;

public class NFSystemViewRefreshErrorEvent implements ViewEvent {

    private final Object source;
    private final List<Throwable> errorList;

    public NFSystemViewRefreshErrorEvent(String source, List<Throwable> errorList) {
        checkNull(source);
        checkNull(errorList);
        // The source is typed String in the signature but stored as an Object for getSource.
        this.source = source;
        this.errorList = errorList;
    }

    @Override
    public Object getSource() {
        return source;
    }

    public List<Throwable> getErrorList() {
        return errorList;
    }
}
