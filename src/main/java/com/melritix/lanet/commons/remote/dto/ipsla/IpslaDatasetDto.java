package com.melritix.lanet.commons.remote.dto.ipsla;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.remote.dto.DatasetDto;

/**
 * The chart series of one IP SLA test: its points, named by the test id, plus the test's type and
 * tag, which the legends show.
 */
public class IpslaDatasetDto extends DatasetDto {

	private final IpSla.Type type;
	private final String tag;

	public IpslaDatasetDto(IpSla.Type type, String name, String tag) {
		super(name);
		ValidationUtils.checkNull(type);
		this.type = type;
		this.tag = tag;
	}

	public IpSla.Type getType() {
		return type;
	}

	public String getTag() {
		return tag;
	}
}
