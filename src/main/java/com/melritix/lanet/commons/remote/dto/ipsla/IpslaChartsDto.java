/*
 * Bundles jitter, video and basic chart data in one serializable object. All three parts start as
 * fresh empty chart objects, so a new instance holds no null part unless a setter is later passed
 * null.
 */
package com.melritix.lanet.commons.remote.dto.ipsla;

import java.io.Serializable;
import java.util.Objects;

public class IpslaChartsDto implements Serializable {

    private IpslaJitterChartDto jitterDto = new IpslaJitterChartDto();
    private IpslaVideoChartDto videoDto = new IpslaVideoChartDto();
    private IpslaBasicChartDto basicDto = new IpslaBasicChartDto();

    public IpslaJitterChartDto getJitterDto() {
        return jitterDto;
    }

    public void setJitterDto(IpslaJitterChartDto jitterDto) {
        this.jitterDto = jitterDto;
    }

    public IpslaVideoChartDto getVideoDto() {
        return videoDto;
    }

    public void setVideoDto(IpslaVideoChartDto videoDto) {
        this.videoDto = videoDto;
    }

    public IpslaBasicChartDto getBasicDto() {
        return basicDto;
    }

    public void setBasicDto(IpslaBasicChartDto basicDto) {
        this.basicDto = basicDto;
    }

    @Override
    public String toString() {
        // Concatenates the fields directly, so the output of each part comes from that part's own
        // toString.
        return getClass().getSimpleName()
                + "[jitterDto=" + jitterDto
                + ", videoDto=" + videoDto
                + ", basicDto=" + basicDto
                + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        IpslaChartsDto other = (IpslaChartsDto) obj;
        // Delegates to each part's own equals, so two bundles match only when all three chart
        // objects match under their own rules.
        return Objects.equals(getJitterDto(), other.getJitterDto())
                && Objects.equals(getVideoDto(), other.getVideoDto())
                && Objects.equals(getBasicDto(), other.getBasicDto());
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Combines the parts as 73*hash plus the part's hash, starting from 3; a null part
        // contributes 0 through Objects.hashCode, so the result stays defined after a setter has
        // been passed null.
        hash = 73 * hash + Objects.hashCode(this.jitterDto);
        hash = 73 * hash + Objects.hashCode(this.videoDto);
        hash = 73 * hash + Objects.hashCode(this.basicDto);
        return hash;
    }
}
