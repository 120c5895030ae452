/*
 * Response that carries a list of topology entities and a list of flow segments in addition to
 * what MetadataWrappedResponse provides. Equality, hashing and toString all use only these two
 * lists.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.lanet.server.core.topologymanager.TopologyEntityModel;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;
import com.melritix.lanet.server.rest.responses.topology.application.FlowSegment;

import java.util.List;
import java.util.Objects;

public class FlowPathSegmentsResult extends MetadataWrappedResponse
{
	private List<TopologyEntityModel> entities;
	private List<FlowSegment> flowSegments;

	public FlowPathSegmentsResult(List<TopologyEntityModel> entities, List<FlowSegment> flows)
	{
		this.entities = entities;
		this.flowSegments = flows;
	}

	public List<TopologyEntityModel> getEntities()
	{
		return entities;
	}

	public List<FlowSegment> getFlowSegments()
	{
		return flowSegments;
	}

	@Override
	public int hashCode()
	{
		int hash = 7;
		hash = 73 * hash + Objects.hashCode(this.entities);
		hash = 73 * hash + Objects.hashCode(this.flowSegments);
		return hash;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		// Comparing exact classes means a subclass instance never equals a FlowPathSegmentsResult.
		// Inherited metadata is not compared.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final FlowPathSegmentsResult other = (FlowPathSegmentsResult) obj;
		if (!Objects.equals(this.entities, other.entities))
		{
			return false;
		}
		if (!Objects.equals(this.flowSegments, other.flowSegments))
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[entities=" + getEntities() + ", flows=" + getFlowSegments() + "]";
	}
}
