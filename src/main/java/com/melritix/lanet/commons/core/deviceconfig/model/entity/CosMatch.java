package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.device.CiscoOsType;

import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents a match by Cos statement.
 */
@Immutable
public final class CosMatch extends MatchStatement {

    /**
     * Holds at least one value, each in 0..7, and duplicates are allowed. type picks the separator
     * used by getCosValuesAsString.
     */
    private final ImmutableList<Integer> cosValues;
    private final ListType type;

    /**
     * Constructor with all the mandatory attributes.
     *
     * @param match
     *            a flag to indicate if this is a match or no-match.
     * @param cosValue
     *            The cosValue value.
     */
    public CosMatch(boolean match, int cosValue) {
        super(Type.COS , match);
        // CoS is a 3-bit priority field, so only 0 to 7 are valid.
        if (cosValue < 0 || cosValue > 7 ){
            throw new IllegalArgumentException("cosValue is not in range");
        }
        this.cosValues = CollectionUtils.toImmutableList(new Integer[]{cosValue});
        // The single-value constructor defaults to space-separated output.
        this.type=ListType.SPACE_SEPARATED;
    }


    /**
     * Constructor with all the mandatory attributes.
     *
     * @param match
     *            a flag to indicate if this is a match or no-match.
     * @param cosValues
     *            The cos values. Cannot be {@code null} or empty.
     * @param type
     *            the type of List
     */
    public CosMatch(boolean match, List<Integer> cosValues, ListType type) {
        super(Type.COS , match);
        if (cosValues == null) {
            throw new IllegalArgumentException("cosValues is null");
        }
        if (cosValues.isEmpty()) {
            throw new IllegalArgumentException("cosValues is empty");
        }
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        // A null element throws NullPointerException on unboxing before the range check can report
        // it.
        for(int i =0 ; i<cosValues.size();i++){
            Integer cosValue = cosValues.get(i);
            if(cosValue < 0 || cosValue > 7  ){
                throw new IllegalArgumentException(" A value in cosValues is not in range");
            }
        }
        this.cosValues = CollectionUtils.toImmutableList(cosValues);
        this.type = type;
    }

    /**
     * Adds a cos value and returns new instance.
     *
     * @param cosValue
     *          The cosValue to add.
     * @return A new CosMatch instance.
     * @throws IllegalArgumentException
     *              If cosValue is not in range
     */
    public CosMatch addCosValue(int cosValue){
        // The range is checked here, and the rebuilt instance re-runs all constructor checks. No
        // duplicate check is made.
        if (cosValue < 0 || cosValue > 7 ){
            throw new IllegalArgumentException("cosValue is not in range");
        }
        List<Integer>  cosValues =CollectionUtils.immutableAdd(this.cosValues , cosValue);
        return new CosMatch(this.isMatch(), cosValues,this.type);
    }

    /**
     * Gets the cos values.
     *
     * @return The cos values
     */
    public List<Integer> getCosValues() {
        return cosValues;
    }

    /**
     * Gets the cos values as string, separated according to this CosMatch type.
     *
     * @return The cos values as string. Cannot be null or empty.
     */
    public String getCosValuesAsString() {
        // COMMA_SEPARATED uses the one-argument listToString. Every other type joins the values
        // with a single space.
        if(type == ListType.COMMA_SEPARATED) {
            return EntityUtils.listToString(cosValues);
        }else{

            return EntityUtils.listToString(cosValues," ");
        }
    }

    /**
     * Sets the cos values.
     *
     * @param cosValues
     *            The cos values. Cannot be {@code null} or empty.
     * @return The updated class.
     */
    public CosMatch setCosValues(List<Integer> cosValues) {
        // A null list fails this comparison and is then refused by the constructor. An empty list
        // is refused there too.
        if (Objects.equals(this.cosValues,cosValues)) {
            return this;
        }
        return new CosMatch(this.isMatch(),cosValues,this.type);
    }

    /**
     * Sets the cos values, parsing the provided string.
     *
     * @param cosValues
     *            The cos values
     * @return The updated class.
     */
    public CosMatch setCosValues(String cosValues) {
        ValidationUtils.checkNull(cosValues);
        // Parsed values go through the constructor, so a string that yields no values, or an
        // out-of-range value, is rejected.
        List<Integer> newValues = EntityUtils.parseStringToList(cosValues);
        if(this.cosValues.equals(newValues)) {
            return this;
        }
        return new CosMatch(this.isMatch(),newValues,this.type);
    }

    /**
     * Sets the list type, and returns new instance.
     *
     * @param osType
     *            The OS type of the target device.
     * @return A new {@code CosMatch} instance.
     */
    public CosMatch setListType(CiscoOsType osType) {
        // Always builds a new instance, even when the list type is already the requested one. IOS
        // maps to space separation and NX_OS to commas. Any other OS type throws.
        ValidationUtils.checkNull(osType);
        switch (osType) {
        case IOS:
            return new CosMatch(isMatch(), cosValues, ListType.SPACE_SEPARATED);
        case NX_OS:
            return new CosMatch(isMatch(), cosValues, ListType.COMMA_SEPARATED);
        default:
            throw new IllegalArgumentException("Unsupported OS type: " + osType);
        }
    }

    @Override
    public String toString() {
        return "CosMatch[Type="+getType()+",match="+isMatch()+",cosValues="+cosValues + ",type="+type +"]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CosMatch)) {
            return false;
        }
        CosMatch other = (CosMatch)o;
        return getType() == other.getType() && isMatch() == other.isMatch() && Objects.equals(cosValues, other.cosValues) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getType(),isMatch(),cosValues,type);
    }

    /**
     * @return the list type
     */
    public ListType getListType() {
        return type;
    }

}
