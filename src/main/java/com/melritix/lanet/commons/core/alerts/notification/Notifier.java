/*
 * An AlertListener with a close method; the email and in-app notifiers implement it.
 */
package com.melritix.lanet.commons.core.alerts.notification;

import com.melritix.lanet.commons.core.alerts.AlertListener;

public interface Notifier extends AlertListener {

    void close();
}
