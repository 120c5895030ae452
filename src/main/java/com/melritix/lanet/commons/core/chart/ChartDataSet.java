/*
 * Collects chart series keyed by name. Each series is a map that may hold a data list of
 * two-element point lists, an rgb color string and a label. The LazyMap creates an empty
 * insertion-ordered map the first time any name is looked up, so the add methods never get null.
 */
package com.melritix.lanet.commons.core.chart;

import com.melritix.commons.collection.tuple.Pair;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.Factory;
import org.apache.commons.collections.map.LazyMap;

public class ChartDataSet {

    private Factory outerMapFactory = new Factory() {

        @Override
        public Object create() {
            return new LinkedHashMap<String, Object>();
        }
    };

    private Map<String, Map<String, Object>> datasetMap = LazyMap.decorate(new LinkedHashMap<String, Map<String, Object>>(), this.outerMapFactory);

    public void addPoint(final String name, final Pair<Object, Object> pointPair) {
        List<Object> point = new ArrayList<>();
        point.add(pointPair.getFirst());
        point.add(pointPair.getSecond());
        Map<String, Object> valueMap = this.datasetMap.get(name);
        if (valueMap.containsKey("data")) {
            @SuppressWarnings("unchecked")
            List<Object> pointList = (List<Object>) valueMap.get("data");
            pointList.add(point);
        } else {
            List<Object> valueList = new ArrayList<>();
            valueList.add(point);
            valueMap.put("data", valueList);
        }
    }

    public void addColor(final String name, final Color color) {
        // new Color(255, 128, 0) gives rgb(255, 128, 0). As with labels, only the first color set
        // for a name is kept.
        String colorString = "rgb(" + color.getRed() + ", "  + color.getGreen() + ", " + color.getBlue() + ")";
        Map<String, Object> valueMap = this.datasetMap.get(name);
        if (!valueMap.containsKey("color")) {
            valueMap.put("color", colorString);
        }
    }

    public void addLabel(final String name, final String label) {
        Map<String, Object> valueMap = this.datasetMap.get(name);
        if (!valueMap.containsKey("label")) {
            valueMap.put("label", label);
        }
    }

    public Map<String, Map<String, Object>> getData() {
        // Returns the live lazy map, so reading an unknown name from it adds an empty series.
        return this.datasetMap;
    }


}
