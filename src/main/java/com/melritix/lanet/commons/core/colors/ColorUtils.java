package com.melritix.lanet.commons.core.colors;

import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.qos.reporting.ComparisonReportDataPanelDataContainer;
import com.melritix.lanet.commons.remote.dto.DatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ColorUtils {

    private ColorUtils() {
        // utility class
    }

    /**
     * Builds the palette from the default mapping settings, with one color per mapping. With six
     * mappings the order is 1, 3, 5, 0, 2, 4. No settings gives an empty list.
     */
    public static List<Color> getColors() {
        List<ColorMappingDefinition> colorMappings = ColorMappingDefinitionUtils.getDefaultSettings();
        List<Color> colors = new ArrayList<Color>();

        // Alternate colors from odd positions as the first half, and
        // even positions as the second half
        for (int i = 1; i < colorMappings.size(); i += 2) {
            colors.add(colorMappings.get(i).getColor());
        }
        for (int i = 0; i < colorMappings.size(); i += 2) {
            colors.add(colorMappings.get(i).getColor());
        }
        return colors;
    }

    /**
     * Colors the combined datasets by their name -- the datasets of both containers are combined and then recolored
     *
     * @param dataContainerOne container one
     * @param dataContainerTwo container two
     */
    public static void colorCombinedDatasets(ComparisonReportDataPanelDataContainer dataContainerOne, ComparisonReportDataPanelDataContainer dataContainerTwo) {
        // One shared list gives both containers a single name-to-color assignment, so equal names
        // match across them. Container one's names claim palette slots first.
        List<QosDatasetDto> combinedDatasets = new ArrayList<QosDatasetDto>();
        combinedDatasets.addAll(dataContainerOne.getDataset());
        combinedDatasets.addAll(dataContainerTwo.getDataset());
        colorDatasets(combinedDatasets);
    }

    /**
     * Colors datasets based on their names. Two datasets with the same names will have the same color. The colors
     * are picked from the color list determined via #getColors()
     *
     * @param datasets Collection of datasets
     * @param <D>      Dataset type
     */
    public static <D extends DatasetDto> void colorDatasets(Collection<D> datasets) {
        if (datasets != null) {
            List<Color> colors = getColors();
            Map<String, Integer> nameToIndexMap = new HashMap<String, Integer>();
            int i = 0;
            // First pass gives each distinct name the next palette index in first-seen order. A
            // null name is a valid HashMap key, so null-named datasets share one color.
            for (DatasetDto dataset : datasets) {
                if (!nameToIndexMap.containsKey(dataset.getName())) {
                    nameToIndexMap.put(dataset.getName(), i++);
                    // Wraps back to the first color. With three colors, names A, B, C, D get
                    // indexes 0, 1, 2, 0, so colors repeat once the palette runs out.
                    if (i >= colors.size()) {
                        i = 0;
                    }
                }
            }
            // Second pass applies the colors, so every dataset with the same name gets the same
            // color.
            for (DatasetDto dataset : datasets) {
                dataset.setColor(colors.get(nameToIndexMap.get(dataset.getName())));
            }
        }
    }

    /**
     * Colors datasets based on the dataset name
     *
     * @param colorsService color service
     * @param datasets      Collection of datasets
     * @param <D>           Dataset type
     */
    public static <D extends DatasetDto> void colorDatasets(ColorsService colorsService, Collection<D> datasets) {
        // A null collection is a no-op. Each dataset is colored on its own through the service,
        // not from the shared palette.
        if (datasets != null) {
            for (DatasetDto dataset : datasets) {
                colorDataset(colorsService, dataset);
            }
        }
    }

    /**
     * A null dataset is ignored. Otherwise the service color for the name is used, or the service
     * default when none is set.
     */
    public static <D extends DatasetDto> void colorDataset(ColorsService colorsService, D dataset) {
        if (dataset != null) {
            dataset.setColor(LiveActionColorUtils.getColor(colorsService, dataset.getName()));
        }
    }
}
