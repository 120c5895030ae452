package com.melritix.lanet.commons.remote.dto;

import com.melritix.commons.util.ValidationUtils;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * 
 * <p>
 * A named, ordered collection of data points.
 * <ul>
 * <li>The name must be non-null.
 * <li>When a data point is added, it is added to the end of the collection.
 * <li>GetFirstValue looks at the head of the collection.
 * <li>GetLastValue looks at the tail of the collection. This is the most recent data point added.
 * </ul>
 */
public class DatasetDto implements Serializable{
	
	private String name;
	private Collection<DataPointDto> dataset;
	private Color color;
	
	public DatasetDto(String name){
		dataset = new ArrayList<DataPointDto>();
		ValidationUtils.checkNull(name);
		this.name = name;
	}

	/**
	 * Copies into the existing list rather than replacing it, so a collection obtained earlier
	 * from getDataPoints sees the new contents.
	 */
	public void setDataset(final Collection<DataPointDto> dataset) {
		ValidationUtils.checkNull(dataset);
		this.dataset.clear();
		this.dataset.addAll(dataset);
	}
	
	public void addDataPoint(final DataPointDto dataPoint){
		ValidationUtils.checkNull(dataPoint);
		dataset.add(dataPoint);
	}
	
	public void setColor(final Color color){
		this.color = color;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(final String name) {
		this.name = name;
	}
	
	/**
	 * The class arguments are not used. This is an unchecked cast with no check of element types.
	 */
	public <X extends Number, Y> Collection<DataPointDto<X, Y>> getDataPoints(Class<X> xType, Class<Y> yType) {
		return (Collection)dataset;
	}
	
	public Collection<DataPointDto> getDataPoints() {
		return dataset;
	}
	
	public Color getColor(){
		return color;
	}

	/**
	 * Throws NoSuchElementException from the iterator when the dataset is empty.
	 */
	@SuppressWarnings("unchecked")
	public <X extends Number,Y> DataPointDto<X, Y> getFirstValue(Class<X> xType, Class<Y> yType) {
		final Iterator<DataPointDto> itr = dataset.iterator();
		DataPointDto dp = itr.next();
		return dp;
	}
	
	/**
	 * Walks the whole collection to reach the tail, and returns null when it is empty.
	 */
	@SuppressWarnings("unchecked")
	public <X extends Number,Y> DataPointDto<X, Y> getLastValue(Class<X> xType, Class<Y> yType) {
		DataPointDto data = null;
		final Iterator<DataPointDto> itr = dataset.iterator();
		while (itr.hasNext())
			data = itr.next();
		return data;
	}
	
}
