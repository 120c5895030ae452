/*
 * Gathers what WebUiTopologyLogic needs for drilldown: the topology query params, the report
 * params, the color-by top values with a flag for an aggregated "others" value, and two sets taken
 * from the other-aggregation settings. The constructor walks the settings once, collecting a
 * resource id for each setting's key info element and each setting's other key. It freezes both
 * into immutable sets, and the getters return the stored values.
 */
package com.melritix.lanet.server.core.topology.webui;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.OtherAggregationSetting;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;

import java.util.Collection;

import net.jcip.annotations.Immutable;

import static com.melritix.commons.util.ValidationUtils.checkAllNull;

/**
 * A object containing information required by WebUiTopologyLogic to generate
 * the drilldown info for a topology.
 */
@Immutable
public final class TopologyDrilldownInfo {

    private final WebUiTopologyQueryParams queryParams;
    private final QueryParametersContainer reportParams;

    /**
     * Both sets are filled from the same settings, but they are independent sets, so no position
     * links an id to its key.
     */
    private final ImmutableSet<String> otherAggregationInfoElementIds;
    private final ImmutableSet<Object> otherKeys;
    private final ImmutableSet<String> colorByTopValues;
    private final boolean colorByHasOther;

    /**
     * Constructor.
     *
     * @param queryParams            the required query params.
     * @param reportParams           the required report params.
     * @param otherAggregationSettings the required other paramsAggregationSettings.
     * @param colorByTopValues       the value present in the color by edge tags.
     * @param colorByHasOther        true if the color by has an "others" aggregated value, false otherwise.
     */
    public TopologyDrilldownInfo(WebUiTopologyQueryParams queryParams, QueryParametersContainer reportParams, Collection<OtherAggregationSetting<?>> otherAggregationSettings, Collection<String> colorByTopValues, boolean colorByHasOther) {

        // The four reference arguments go through checkAllNull before any field is set; the
        // boolean flag is a primitive and has no null case.
        checkAllNull(queryParams, reportParams, colorByTopValues, otherAggregationSettings);

        this.queryParams = queryParams;
        this.reportParams = reportParams;
        // Converted to a set, so repeated top values collapse into one.
        this.colorByTopValues = CollectionUtils.toImmutableSet(colorByTopValues);
        this.colorByHasOther = colorByHasOther;

        // Set builders drop duplicates: two settings with the same key info element give one id,
        // so the two sets can end up with different sizes.
        ImmutableSetBuilder<String> otherAggregationInfoIdBuilder = new ImmutableSetBuilder<>();
        ImmutableSetBuilder<Object> otherKeysBuilder = new ImmutableSetBuilder<>();

        for (OtherAggregationSetting<?> otherAggregationSetting : otherAggregationSettings) {
            // Stores the id of the resource that InfoElementsController generates for the key info
            // element, not the element's own id.
            otherAggregationInfoIdBuilder.add(InfoElementsController.generateInfoElementResource(otherAggregationSetting.getKeyInfoElement().getId()).getId());
            otherKeysBuilder.add(otherAggregationSetting.getOtherKey());
        }

        this.otherAggregationInfoElementIds = otherAggregationInfoIdBuilder.freeze();
        this.otherKeys = otherKeysBuilder.freeze();
    }

    public ImmutableSet<String> getOtherAggregationInfoElementIds() {
        return otherAggregationInfoElementIds;
    }

    public ImmutableSet<Object> getOtherKeys() {
        return otherKeys;
    }

    public ImmutableSet<String> getColorByTopValues() {
        return colorByTopValues;
    }

    public boolean isColorByHasOther() {
        return colorByHasOther;
    }

    public QueryParametersContainer getReportParams() {
        return reportParams;
    }

    public WebUiTopologyQueryParams getQueryParams() {
        return queryParams;
    }

}
