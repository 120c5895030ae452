/*
 * Checks that NFInterfaceLegendSubscriber adds a legend for each bean in a filling event and
 * removes it when a later event carries the same beans as expired data. The controller is a real
 * NFInterfaceController built over null-returning proxies, with getInterfaceState overridden to
 * return a new state bean. The legend table is built on that controller and the subscriber wraps
 * the table. Two events are then fed in time order: the first brings port "80", and the second has
 * no beans of its own but expires the first one's.
 */
package com.melritix.lanet.client.ui.netflow.inter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.client.core.netflow.command.factory.NFInterfaceCommandFactory;
import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceEvent;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceStateBean;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.request.inter.NFInterfaceParams;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.preferences.NetFlowChartType;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.listener.NFHeartbeatListener;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceBean;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceTaskReturn;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.Test;

class NFInterfaceLegendSubscriberTest {

    /**
     * Returns a proxy whose every method returns null; a method with a primitive return type would
     * throw, because null cannot be unboxed.
     */
    private static <T> T stub(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> null));
    }

    /**
     * Builds a task return from endTime and endTime - 60000, for example 120000 and 60000. It is
     * wrapped with the given beans for interface Gi0/1, input direction, port aggregation.
     */
    private static NFInterfaceEvent fillingEvent(long endTime, List<NFInterfaceBean> beans) {
        NFInterfaceTaskReturn taskReturn = new NFInterfaceTaskReturn(endTime, endTime - 60000L, endTime,
                AggregatorBitRateAggregationType.PORT, Collections.emptyList(), 1L, null);
        NFInterfaceEvent event = new NFInterfaceEvent("test", taskReturn, beans, "Gi0/1", NFFlowInterface.INPUT,
                AggregatorBitRateAggregationType.PORT);
        event.setFilling();
        return event;
    }

    @Test
    void expiredDataRemovesTheLegendsItFilled() {
        // The model and the remote services are null-returning stubs. The listener list gets a
        // real receiver and a new DefaultCamelContext that this test never starts.
        NFInterfaceController controller = new NFInterfaceController(new DeviceSerial("router"), stub(NFModel.class),
                new NFInterfaceCommandFactory(stub(NFService.class), stub(NFServiceAsync.class),
                        new ClientStreamListenerList<>(new ClientStreamReceiver(), new DefaultCamelContext(), NFHeartbeatListener.class))) {
            // Returns a new default state bean on every call instead of anything taken from the
            // stubs.
            @Override
            public NFInterfaceStateBean getInterfaceState(NFInterfaceParams params) {
                return new NFInterfaceStateBean();
            }
        };
        NFInterfaceLegendTable table = new NFInterfaceLegendTable(controller, "router", "Gi0/1", InterfaceDirection.INPUT,
                NetFlowChartType.Port, stub(ClientServices.class));
        NFInterfaceLegendSubscriber subscriber = new NFInterfaceLegendSubscriber(table);

        // One bean keyed "80" with values 100, 1 and 8.0; only the key is checked afterwards.
        NFInterfaceEvent first = fillingEvent(60000L, List.of(new NFInterfaceBean("80", 100L, 1L, 8.0F)));
        subscriber.update(first);
        assertTrue(table.getModel().hasLegend("80"));

        NFInterfaceEvent next = fillingEvent(120000L, Collections.emptyList());
        // The expired part reuses the first event's own task return and beans, so the subscriber
        // has to match them to the legend it added before.
        next.addExpiredData(first.getTaskReturn(), first.getBeans());
        subscriber.update(next);

        assertFalse(table.getModel().hasLegend("80"));
    }
}
