/*
 * Serializable holder for an interface task return, its interface beans and a flag marking the
 * value as a placeholder. The task return and bean list must be non-null.
 */
package com.melritix.lanet.client.core.netflow.model.inter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceBean;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceTaskReturn;

import java.io.Serializable;
import java.util.List;

public class NFInterfaceInitialCachedValue implements Serializable {

    private final NFInterfaceTaskReturn taskReturn;
    private final List<NFInterfaceBean> beans;
    private final boolean isPlaceHolder;

    public NFInterfaceInitialCachedValue(NFInterfaceTaskReturn taskReturn, List<NFInterfaceBean> beans, boolean isPlaceHolder) {
        ValidationUtils.checkNull(taskReturn);
        ValidationUtils.checkNull(beans);

        this.taskReturn = taskReturn;
        // Stored as given, so later changes to the caller's list show through getBeans.
        this.beans = beans;
        this.isPlaceHolder = isPlaceHolder;
    }

    public NFInterfaceTaskReturn getTaskReturn() {
        return taskReturn;
    }

    public List<NFInterfaceBean> getBeans() {
        return beans;
    }

    public boolean isPlaceHolder() {
        return isPlaceHolder;
    }
}
