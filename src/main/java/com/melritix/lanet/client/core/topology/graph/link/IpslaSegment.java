/*
 * Represents one segment of an Ipsla test between two arbitrary end points, checked with
 * ValidationUtils.checkNull, and carries the test's DTO. The end points keep the order they were
 * given in, so (a, b) and (b, a) are different segments. New instances come from newInstance or
 * from the replaceEndPoint methods, which copy the other end and share the same DTO. Only the DTO
 * can change in place. Equality and the hash use both end points plus the DTO's device serial and
 * id.
 */
package com.melritix.lanet.client.core.topology.graph.link;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaTestDto;

public class IpslaSegment extends AbstractTopologyLink implements GenericTopologyLink
{
	private Object endPoint1;
	private Object endPoint2;

	private IpslaTestDto dto;

	private IpslaSegment(Object endPoint1, Object endPoint2, IpslaTestDto dto)
	{
		ValidationUtils.checkNull(endPoint1);
		ValidationUtils.checkNull(endPoint2);
		ValidationUtils.checkNull(dto);

		this.endPoint1 = endPoint1;
		this.endPoint2 = endPoint2;

		this.dto = dto;
	}

	public static IpslaSegment newInstance(Object endPoint1, Object endPoint2, IpslaTestDto dto)
	{
		return new IpslaSegment(endPoint1, endPoint2, dto);
	}

	/**
	 * Returns a new segment instead of changing this one, so this segment's equality and hash stay
	 * as they were.
	 */
	public IpslaSegment replaceEndPoint1(Object endPoint1)
	{
		return new IpslaSegment(endPoint1, this.endPoint2, this.dto);
	}

	public IpslaSegment replaceEndPoint2(Object endPoint2)
	{
		return new IpslaSegment(this.endPoint1, endPoint2, this.dto);
	}

	@Override
	public Object getEndPoint1()
	{
		return endPoint1;
	}

	@Override
	public Object getEndPoint2()
	{
		return endPoint2;
	}

	public IpslaTestDto getIpSlaTestDto()
	{
		return dto;
	}

	public void updateIpslaDto(IpslaTestDto dto)
	{
		// The DTO is swapped only when its device serial and id match the current one, which keeps
		// equals and hashCode unchanged; a DTO that does not match is ignored without notice.
		if (this.dto.getDeviceSerial().equals(dto.getDeviceSerial()) && this.dto.getId().equals(dto.getId()))
		{
			this.dto = dto;
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof IpslaSegment)
		{
			IpslaSegment other = (IpslaSegment) obj;

			return this.endPoint1.equals(other.endPoint1)
				&& this.endPoint2.equals(other.endPoint2)
				&& this.dto.getDeviceSerial().equals(other.dto.getDeviceSerial())
				&& this.dto.getId().equals(other.dto.getId());
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		int hash = 7;
		hash = 37 * hash + (this.endPoint1 != null ? this.endPoint1.hashCode() : 0);
		hash = 37 * hash + (this.endPoint2 != null ? this.endPoint2.hashCode() : 0);
		hash = 37 * hash + (this.dto.getDeviceSerial() != null ? this.dto.getDeviceSerial().hashCode() : 0);
		hash = 37 * hash + (this.dto.getId() != null ? this.dto.getId().hashCode() : 0);
		return hash;
	}

	@Override
	public String toString()
	{
		return "IpslaSegment [endPoint1=" + this.endPoint1 + ", endPoint2=" + this.endPoint2 + ", dto=" + this.dto + ", label=" + this.label + ", toolTip=" + this.toolTip + "]";
	}
}
