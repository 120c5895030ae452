/*
 * Holds one labelled x/y point. X is numeric and is read as epoch milliseconds when printed, and
 * points order by x alone. Label defaults to the empty string through the no-argument constructor,
 * which the other constructors call first.
 */
package com.melritix.lanet.commons.remote.dto;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.text.Formats;

import java.io.Serializable;
import java.util.Date;

public class DataPointDto<X extends Number, Y> implements Serializable, Comparable<DataPointDto<Number,Y>>{
	
	private X xValue;
	private Y yValue;
	private String label;	
	
	public DataPointDto(){
		label = "";
	}
	
	/**
	 * Unlike the constructors, this requires Y to be a Number as well.
	 */
	public static <T extends Number, U extends Number> DataPointDto<T, U> makeDto(T first, U second){
		return new DataPointDto<T, U>(first, second);
	}
	
	public DataPointDto(X xValue, Y yValue){
		this();
		setValue(xValue, yValue);
	}
	
	public DataPointDto(X xValue, Y yValue, final String label){
		this();
		ValidationUtils.checkEmptyString(label);
		setValue(xValue, yValue);
		this.label = label;
	}
	
	public void setValue(X xValue, Y yValue){
		ValidationUtils.checkNull(xValue);
		ValidationUtils.checkNull(yValue);
		this.xValue = xValue;
		this.yValue = yValue;
	}
	
	/**
	 * Must not receive null, since toString calls label.isEmpty().
	 */
	public void setLabel(final String label){
		this.label = label;
	}
	
	public X getX(){
		return xValue;
	}
	
	public Y getY(){
		return yValue;
	}

	public String getLabel(){
		return label;
	}
	
	@Override
	public String toString(){
		// longValue truncates, so x 1500.9 prints as the instant 1500 ms after the epoch.
		String msg = "("
				+ Formats.getStandardDateTimeFormat().format(new Date(xValue.longValue()))
				+ "," + yValue + ")";
		msg += (label.isEmpty() ? "" : " [" + label + "]");
		return msg;
	}

	@Override
	public int compareTo(DataPointDto<Number, Y> o) {
		final Number x2 = o.getX();
		final Number x = getX();
		if ( x.doubleValue() > x2.doubleValue() )
			return 1;
		else if ( x.doubleValue() == x2.doubleValue() )
			return 0;
		else
			return -1;
	}

}
