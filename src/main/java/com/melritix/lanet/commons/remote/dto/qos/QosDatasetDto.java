/*
 * Holds one named series of QoS chart points together with summary statistics (averages, current,
 * drop, max, percentiles), a tree path and leaf flag, an object pair, a policy name and a list of
 * raw timed values. merge folds another dataset of the same series into this one. It adds raw
 * values and chart points at new times, takes the other side's time-dependent statistics when its
 * points reach a later time, and keeps the larger max and percentiles. clone builds a new instance
 * from the getters.
 */
package com.melritix.lanet.commons.remote.dto.qos;

import cern.colt.map.OpenLongObjectHashMap;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.core.tech.qos.util.QosObjectPair;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.DatasetDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class QosDatasetDto extends DatasetDto {

	/**
	 * Starts as an empty list. setPath stores the caller's collection itself, so later changes to
	 * that collection show through here.
	 */
	private Collection<String> path = new ArrayList<String>();

	private boolean isLeaf = true;
	private QosObjectPair objectPair;
	
	private Number fiveMinuteAverage;
	private Number oneHourAverage;
	private Number max;
	private Number current;
	private Number drop;
	private Number percentile95;
	private Number percentile99;
	
	/**
	 * Kept non-null because setRawPoints replaces null with an empty list. merge appends to this
	 * list in place, so a list passed to setRawPoints must be modifiable.
	 */
	private List<DataValue<?>> rawPoints = new ArrayList<DataValue<?>>();
	private String policyName = null;
	
	public QosDatasetDto(String name) {
		super(name);
	}
	
	public void setPolicyName(String policyName){
		this.policyName = policyName;
	}
	
	public void setFiveMinuteAverage(Number fiveMinuteAverage){
		this.fiveMinuteAverage = fiveMinuteAverage;
	}
	
	public void setOneHourAverage(Number oneHourAverage) {
		this.oneHourAverage = oneHourAverage;
	}
	
	public Number getDrop() {
		return drop;
	}
	
	public void setDrop(Number drop){
		this.drop = drop;
	}
	
	public void setMax(Number max){
		this.max = max;
	}
	
	public String getPolicyName(){
		return this.policyName;
	}
	
	public Number getFiveMinuteAverage(){
		return this.fiveMinuteAverage;
	}
	
	public Number getOneHourAverage(){
		return this.oneHourAverage;
	}
	
	public Number getMax() {
		return max;
	}
	
	public void setCurrent(Number current){
		this.current = current;
	}
	
	public Number getCurrent(){
		return this.current; 
	}
	
	public void setPath(Collection<String> path){
		ValidationUtils.checkNull(path);
		this.path = path;
	}
	
	public Collection<String> getPath(){
		return this.path;
	}
	
	public void setLeaf(boolean isLeaf){
		this.isLeaf = isLeaf;
	}
	
	public boolean isLeaf(){
		return this.isLeaf;
	}
	
	public void setObjectPair(QosObjectPair objectPair){
		this.objectPair = objectPair;
	}
	
	public QosObjectPair getObjectPair(){
		return this.objectPair;
	}

	public Number getPercentile95() {
		return percentile95;
	}

	public void setPercentile95(Number percentile95) {
		this.percentile95 = percentile95;
	}

	public Number getPercentile99() {
		return percentile99;
	}

	public void setPercentile99(Number percentile99) {
		this.percentile99 = percentile99;
	}
	
	/**
	 * rawPoints and policyName are not carried over, so the clone starts with an empty raw list
	 * and a null policy name. Path and object pair are the same references as in the original.
	 */
	public static QosDatasetDto clone(QosDatasetDto original) {
		QosDatasetDto qosDatasetDto = new QosDatasetDto(original.getName());
		qosDatasetDto.setColor(original.getColor());
		qosDatasetDto.setCurrent(original.getCurrent());
		qosDatasetDto.setDataset(original.getDataPoints());
		qosDatasetDto.setDrop(original.getDrop());
		qosDatasetDto.setFiveMinuteAverage(original.getFiveMinuteAverage());
		qosDatasetDto.setLeaf(original.isLeaf());
		qosDatasetDto.setMax(original.getMax());
		qosDatasetDto.setObjectPair(original.getObjectPair());
		qosDatasetDto.setOneHourAverage(original.getOneHourAverage());
		qosDatasetDto.setPath(original.getPath());
		qosDatasetDto.setPercentile95(original.getPercentile95());
		qosDatasetDto.setPercentile99(original.getPercentile99());
		
		return qosDatasetDto;
	}

	public List<DataValue<?>> getRawPoints() {
		return rawPoints;
	}

	public void setRawPoints(List<DataValue<?>> rawPoints){
		this.rawPoints = (rawPoints != null) ? rawPoints : new ArrayList<DataValue<?>>();
	}

	/**
	 * A null argument leaves this dataset unchanged. The order is fixed: raw values first, then
	 * chart points while tracking each side's latest x, then the statistics that depend on those
	 * latest times.
	 */
	public void merge(QosDatasetDto dto) {
		if (dto == null) {
			return;
		}		
		// A placeholder name on this side is replaced by the other dataset's name.
		if (this.getName().contains("Device name unknown")) {
			this.setName(dto.getName());
		}
		
		// The map serves only as a set of long times, so its values are null. It is filled from
		// this side alone. If this side holds times {100, 200} and the other holds {200, 300,
		// 300}, the time 300 is appended twice.
		OpenLongObjectHashMap map = new OpenLongObjectHashMap(rawPoints.size());
		Iterator<DataValue<?>> thisRawPointsIter = rawPoints.iterator();
		while(thisRawPointsIter.hasNext()) {
			DataValue<?> rawPoint = thisRawPointsIter.next();
			map.put(rawPoint.getTime(), null);
		}
		Iterator<DataValue<?>> dtoRawPointsIter = dto.rawPoints.iterator();
		while(dtoRawPointsIter.hasNext()) {
			DataValue<?> rawPoint = dtoRawPointsIter.next();
			if (!map.containsKey(rawPoint.getTime())) {
				rawPoints.add(rawPoint);
			}
		}
		map.clear();
		map = null;
		
		// The sentinels differ so that when both sides are empty, -1 is not below -2 and this side
		// keeps its own statistics. If only this side is empty, any other-side point above -1
		// makes the other side's statistics win.
		double thisLatestTimeDble = -1.0d;
		double dtoLatestTimeDble = -2.0d;
		// HashSet equality follows the Number type, so a Long 5 and a Double 5.0 count as
		// different times.
		Set<Number> uniqueDataPoints = new HashSet<Number>();
		Iterator<DataPointDto> iter = this.getDataPoints().iterator();
		while (iter.hasNext()) {
			DataPointDto dataPointDto = iter.next();
			Number x = dataPointDto.getX();
			uniqueDataPoints.add(x);
			if (x.doubleValue() > thisLatestTimeDble) {
				thisLatestTimeDble = x.doubleValue();
			}
		}
		
		Iterator<DataPointDto> dtoIter = dto.getDataPoints().iterator();
		while (dtoIter.hasNext()) {
			DataPointDto dataPointDto = dtoIter.next();
			Number x = dataPointDto.getX();
			// Other-side points at x <= 0 are never added but still count toward its latest time.
			// Subclasses that override addDataPoint also see each point added here.
			if (!uniqueDataPoints.contains(x) && (x.doubleValue() > 0.0d)) {
				this.addDataPoint(dataPointDto);
			}
			if (x.doubleValue() > dtoLatestTimeDble) {
				dtoLatestTimeDble = x.doubleValue();
			}
		}
		
		uniqueDataPoints.clear();
		uniqueDataPoints = null;
		
		// For example, if this side's latest x is 600 and the other's is 900, all four values are
		// copied from the other side, even null ones. Equal latest times keep this side's values.
		if (thisLatestTimeDble < dtoLatestTimeDble) {
			this.fiveMinuteAverage = dto.fiveMinuteAverage;
			this.oneHourAverage = dto.oneHourAverage;
			this.current = dto.current;
			this.drop = dto.drop;
		}

		// This keeps the larger value. A null on this side takes the other side's value, and a
		// null on the other side changes nothing.
		if (this.max != null && dto.max != null && this.max.doubleValue() < dto.max.doubleValue()) {
			this.max = dto.max;
		
		} else if (this.max == null && dto.max != null) {
			this.max = dto.max;
		}
		
		// This applies the same larger-wins, null-fill rule as max.
		if (this.percentile95 != null && dto.percentile95 != null && this.percentile95.doubleValue() < dto.percentile95.doubleValue()) {
			this.percentile95 = dto.percentile95;
		
		} else if (this.percentile95 == null && dto.percentile95 != null) {
			this.percentile95 = dto.percentile95;
		}
		
		// This applies the same rule again, for the 99th percentile.
		if (this.percentile99 != null && dto.percentile99 != null && this.percentile99.doubleValue() < dto.percentile99.doubleValue()) {
			this.percentile99 = dto.percentile99;
		
		} else if (this.percentile99 == null && dto.percentile99 != null) {
			this.percentile99 = dto.percentile99;
		}
	}
	
}
