/*
 * Enumerates the eight IP SLA metric series, each with a display label and an
 * IpslaMetricDirection. Latency, jitter and loss each appear once per direction, while the plain
 * Loss and MOS series use NONE. IpslaAggregateItem.getAggregateByName maps each constant to its
 * accumulator.
 */
package com.melritix.lanet.commons.remote.ipsla.report.result;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum IpslaMetricType implements Labeled {

    LATENCY_SDT_SERIES_NAME("Latency Source -> Dest", IpslaMetricDirection.SOURCE_TO_DEST),
    LATENCY_DST_SERIES_NAME("Latency Dest -> Source", IpslaMetricDirection.DEST_TO_SOURCE),
    JITTER_SDT_SERIES_NAME("Jitter Source -> Dest", IpslaMetricDirection.SOURCE_TO_DEST),
    JITTER_DST_SERIES_NAME("Jitter Dest -> Source", IpslaMetricDirection.DEST_TO_SOURCE),
    LOSS_SDT_SERIES_NAME("Loss Source -> Dest", IpslaMetricDirection.SOURCE_TO_DEST),
    LOSS_DST_SERIES_NAME("Loss Dest -> Source", IpslaMetricDirection.DEST_TO_SOURCE),
    LOSS_SERIES_NAME("Loss", IpslaMetricDirection.NONE),
    MOS_SERIES_NAME("MOS", IpslaMetricDirection.NONE);

    private final String displayName;
    private final IpslaMetricDirection direction;

    IpslaMetricType(String displayName, IpslaMetricDirection direction) {
        // Both constructor values are checked together in one array by checkAllNull.
        ValidationUtils.checkAllNull(new Object[]{displayName, direction});
        this.displayName = displayName;
        this.direction = direction;
    }

    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    public IpslaMetricDirection getDirection() {
        return direction;
    }

    static {
        // Runs once when the enum class initialises, after all constants exist. It gathers every
        // display name and hands the list to checkNoDuplicates, so the labels are checked before
        // any caller can use a constant.
        List<String> displayNames = Arrays.stream(IpslaMetricType.values()).map(IpslaMetricType::getDisplayName).collect(Collectors.toList());
        ValidationUtils.checkNoDuplicates(displayNames);
    }
}
