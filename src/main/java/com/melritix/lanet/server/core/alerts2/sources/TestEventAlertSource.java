package com.melritix.lanet.server.core.alerts2.sources;

import com.melritix.lanet.server.core.alerts2.identifiers.TestEventGenerator.TestEventPayload;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;

/**
 * The source of test alert events: each {@link #generateData} call, as made for a test event sent
 * through the REST API, is passed to the registered listeners as a {@link TestEventPayload}.
 */
public class TestEventAlertSource extends BasicAbstractAlertSource<TestEventPayload> {

    public TestEventAlertSource() {
        super(AlertSourceType.TEST);
    }

    public void generateData(String key, DefaultAlertLabel severity, String value) {
        notifyListeners(new TestEventPayload(key, severity, value));
    }
}
