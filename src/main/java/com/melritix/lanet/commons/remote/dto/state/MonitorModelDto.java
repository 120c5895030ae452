/*
 * Carries the monitor model for a set of routers as one map, which JAXB reads under the element
 * name StatusModel. Each RouterMonitorModel key maps to a Triple of three things: the router's
 * interface DTOs, its VLAN models, and an Integer-keyed map of InterfaceInfoConnection values. The
 * map is stored as passed, with no copy.
 */
package com.melritix.lanet.commons.remote.dto.state;

import com.melritix.commons.collection.tuple.Triple;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MonitorModelDto implements Serializable {

    private final Map<RouterMonitorModel, Triple<Collection<InterfaceModelDto>, Collection<VlanMonitorModel>, Map<Integer, InterfaceInfoConnection>>> routerMap;

    /**
     * JAXB needs a no-argument constructor to build the object, and this one leaves routerMap
     * null. The one-argument constructor instead passes its map to ValidationUtils.checkNull.
     */
    @SuppressWarnings(value = "unused")
    public MonitorModelDto() {
        this.routerMap = null;
    }

    /**
     * @param routerMap Router map.
     */
    public MonitorModelDto(final Map<RouterMonitorModel, Triple<Collection<InterfaceModelDto>, Collection<VlanMonitorModel>, Map<Integer, InterfaceInfoConnection>>> routerMap) {
        ValidationUtils.checkNull(routerMap);

        this.routerMap = routerMap;
    }

    @XmlElement(name = "StatusModel")
    public Map<RouterMonitorModel, Triple<Collection<InterfaceModelDto>, Collection<VlanMonitorModel>, Map<Integer, InterfaceInfoConnection>>> getRouterMap() {
        return routerMap;
    }

}
