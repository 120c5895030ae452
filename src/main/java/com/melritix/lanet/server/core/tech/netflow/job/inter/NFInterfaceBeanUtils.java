/*
 * Turns the aggregate rows of an interface task return into display beans, one bean for each row
 * whose duration is not negative. For source or destination IP aggregation, the row key is parsed
 * as an IP address and resolved to a DNS name through the given resolver. Other aggregation types,
 * and keys that fail to parse, get an IP bean holding two nulls. Both grab jobs call it on each
 * task return they obtain.
 */
package com.melritix.lanet.server.core.tech.netflow.job.inter;

import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.commons.core.ip.IpAddressNameResolver;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;
import com.melritix.lanet.commons.remote.netflow.dto.inter.InterfaceAggregateData;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceBean;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceTaskReturn;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class NFInterfaceBeanUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Returns a new list in the order of the task return's aggregated data, and an empty
     * collection gives an empty list. Rows with a duration of exactly zero are still kept, since
     * only negative durations are rejected.
     */
    public static List<NFInterfaceBean> constructInterfaceBeans(final NFInterfaceTaskReturn taskReturn, final IpAddressNameResolver ipAddressNameResolver) {
        final List<NFInterfaceBean> beans = new ArrayList<>();
        // the collection may contain "bad" aggregate data objects, so only add
        // them to the beans if they have valid data.
        for (final InterfaceAggregateData aggregateData : taskReturn.getAggregatedData()) {
            if (aggregateData.getBytesAndDuration().getDuration() < 0) {
                LOGGER.error("Aggregate data duration is zero or less at start time: " + new Date(taskReturn.getStartTime()));
            } else {
                // Default bean with both fields null. It is kept for non-IP aggregation types and
                // when parsing fails, so every bean built below gets an IP bean set.
                NFIpAddressBean ipAddressBean = new NFIpAddressBean(null, null);
                if (taskReturn.getAggregationType() == AggregatorBitRateAggregationType.DESTINATION_IP_ADDRESS ||
                        taskReturn.getAggregationType() == AggregatorBitRateAggregationType.SOURCE_IP_ADDRESS) {
                    try {
                        final IpAddress ipAddress = IpAddress.parse(aggregateData.getAggregationTypeKeys().getKey());
                        final String dnsName = ipAddressNameResolver.getDnsNameOrNull(ipAddress);
                        ipAddressBean = new NFIpAddressBean(ipAddress, dnsName);
                    } catch (final ParseException e) {
                        LOGGER.error("failed to parse the ip address", e);
                    }
                }
                // The raw key string is the bean key whatever the aggregation type.
                // NFInterfaceInitialGrabJob collects these keys as the top-N keys for its second
                // poll.
                final NFInterfaceBean bean = new NFInterfaceBean(aggregateData.getAggregationTypeKeys().getKey(), aggregateData.getBytesAndDuration().getBytes(),
                        aggregateData.getBytesAndDuration().getDuration(), aggregateData.getBytesAndDuration().getRate());
                bean.setIpAddressBean(ipAddressBean);
                bean.setDscp(aggregateData.getAggregationTypeKeys().getDscp());
                bean.setPortApplication(aggregateData.getAggregationTypeKeys().getPortApplication());
                beans.add(bean);
            }
        }
        return beans;
    }

}
