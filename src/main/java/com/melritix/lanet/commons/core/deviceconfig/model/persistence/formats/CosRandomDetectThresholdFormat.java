/*
 * Stores a CosRandomDetectThreshold entirely in attributes. The CoS values are joined into one
 * string with EntityUtils, and the thresholds, unit and two flags sit beside them. newInstance
 * undoes each step, parsing the string into integers and wrapping each one in a Cos.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cos;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.EntityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

public class CosRandomDetectThresholdFormat extends XmlFormat<CosRandomDetectThreshold>  {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("cos-values", "min-threshold", "max-threshold", "unit", "is-percent", "is-aggregate");

    public CosRandomDetectThresholdFormat() {
        super(CosRandomDetectThreshold.class);
    }

    @Override
    public CosRandomDetectThreshold newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // An absent cos-values attribute reads as the empty string before EntityUtils parses it
        // into integers.
        String cosValues = in.getAttribute(String.class, "cos-values", "");
        List<Integer> intValues = EntityUtils.parseStringToList(cosValues);
        List<Cos> cosValuesList = new ArrayList<>();
        for(int value : intValues){
            cosValuesList.add(new Cos(value));
        }
        // Both thresholds are read without defaults and unboxed into int.
        int minThreshold = in.getAttribute(Integer.class, "min-threshold");
        int maxThreshold = in.getAttribute(Integer.class, "max-threshold");
        // An empty or missing unit means no unit: it becomes null here, and write writes a null
        // unit as the empty string, so both directions agree.
        String unitString = in.getAttribute(String.class, "unit", "");
        CosRandomDetectThreshold.Unit unit = null;
        if(!unitString.isEmpty()){
            unit = CosRandomDetectThreshold.Unit.getEnumForDisplayName(unitString);
        }
        // Both flags default to false when missing.
        boolean isPercent = in.getAttribute(Boolean.class, "is-percent", false);
        boolean isAggregate = in.getAttribute(Boolean.class, "is-aggregate", false);
        return new CosRandomDetectThreshold(cosValuesList, minThreshold, maxThreshold, unit, isPercent, isAggregate);
    }

    @Override
    public void write(OutputElement out, CosRandomDetectThreshold threshold) throws XMLStreamException {


        // Each Cos is reduced to its integer value so the list can be joined by
        // EntityUtils.listToString, the counterpart of parseStringToList in newInstance.
        List<Integer> intValues = new ArrayList<>();
        for(Cos cos : threshold.getCosValues()){
            intValues.add(cos.getValue());
        }
        String cosValues = EntityUtils.listToString(intValues);
        out.setAttribute(String.class, "cos-values", cosValues);
        out.setAttribute(Integer.class, "min-threshold", threshold.getMinThreshold());
        out.setAttribute(Integer.class, "max-threshold", threshold.getMaxThreshold());
        String unitString = "";
        if(threshold.getUnit() != null){
            unitString = threshold.getUnit().getDisplayName();
        }
        out.setAttribute(String.class, "unit", unitString);
        out.setAttribute(Boolean.class, "is-percent", threshold.isPercent());
        out.setAttribute(Boolean.class, "is-aggregate", threshold.isAggregate());

    }

}
