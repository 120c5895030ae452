/*
 * Carries one interface's polled data: the task return, a list of interface beans, the interface
 * name, the flow direction and the aggregation type. The beans are copied into an internal list at
 * construction and copied again by getBeans, so no outside list shares state with the event.
 * Unlike most sibling events it is mutable after construction. addExpiredData attaches bean lists
 * per task return and setFilling raises a flag, and anyone holding the event sees both changes.
 */
package com.melritix.lanet.client.core.netflow.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceBean;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceTaskReturn;
import com.melritix.lanet.commons.util.pubsub.BasicPublishedEvent;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NFInterfaceEvent implements ModelEvent {

	private final BasicPublishedEvent event;

	/**
	 * The bean list owned by the event; it is filled once in the constructor and handed out only
	 * as copies.
	 */
	private final List<NFInterfaceBean> beans = new ArrayList<>();

	private final NFFlowInterface direction;

	private final AggregatorBitRateAggregationType aggregateType;

	private final NFInterfaceTaskReturn taskReturn;

	/**
	 * Keyed by task return, so lookups depend on NFInterfaceTaskReturn equality.
	 */
	private final Map<NFInterfaceTaskReturn, List<NFInterfaceBean>> expiredData = new HashMap<>();

	private final String interfaceName;

	/**
	 * Starts false; setFilling only ever sets it to true and nothing clears it.
	 */
	private boolean isFilling = false;

	public NFInterfaceEvent(final Object source, final NFInterfaceTaskReturn taskReturn,
			final List<NFInterfaceBean> beans, final String interfaceName, final NFFlowInterface direction,
			final AggregatorBitRateAggregationType aggregateType) {
		ValidationUtils.checkNull(source);
		ValidationUtils.checkNull(taskReturn);
		ValidationUtils.checkNull(beans);
		ValidationUtils.checkNull(interfaceName);
		// aggregateType is the only argument not checked, so getAggregateType may return null.
		ValidationUtils.checkNull(direction);
		this.event = new BasicPublishedEvent(source);
		this.taskReturn = taskReturn;
		this.beans.addAll(beans);
		this.interfaceName = interfaceName;
		this.direction = direction;
		this.aggregateType = aggregateType;
	}

	public List<NFInterfaceBean> getBeans() {
		return new ArrayList<>(this.beans);
	}

	@Override
	public Object getSource() {
		return this.event.getSource();
	}

	public NFFlowInterface getFilterDirection() {
		return this.direction;
	}

	public NFInterfaceTaskReturn getTaskReturn() {
		return this.taskReturn;
	}

	/**
	 * Stores expired data for the given task return.
	 *
	 * @param taskReturn describing the expired data
	 * @param beans the {@link NFInterfaceBean}s of the expired data
	 */
	public void addExpiredData(final NFInterfaceTaskReturn taskReturn, final List<NFInterfaceBean> beans) {
		// put replaces any entry for an equal task return, so adding twice keeps only the later
		// list. Neither argument is checked, and the list is stored as passed rather than copied.
		this.expiredData.put(taskReturn, beans);
	}

	/**
	 * @return a {@link Map} of {@link NFInterfaceBean} lists tied to their owning
	 * {@link NFInterfaceTaskReturn}.
	 */
	public Map<NFInterfaceTaskReturn, List<NFInterfaceBean>> getExpiredData() {
		// Returns the live map, so callers can add or remove entries directly.
		return this.expiredData;
	}

	public String getInterfaceName() {
		return this.interfaceName;
	}

	public void setFilling() {
		this.isFilling = true;
	}

	public boolean isFilling() {
		return this.isFilling;
	}

	public AggregatorBitRateAggregationType getAggregateType() {
		return this.aggregateType;
	}

}
