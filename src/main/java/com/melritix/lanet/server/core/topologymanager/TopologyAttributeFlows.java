/*
 * Holds one flow attribute's results for a time window from start to end, together with the flow
 * endpoints and flow segments, as an immutable value. The constructor rejects nulls and converts
 * both collections to ImmutableList, and equals and hashCode compare all five fields, so two
 * instances built from the same inputs are interchangeable as map keys or set members.
 */
package com.melritix.lanet.server.core.topologymanager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.topology.application.FlowSegment;
import com.melritix.lanet.server.rest.responses.topology.application.TopologyFlowAttribute;

import java.time.Instant;
import java.util.Collection;
import java.util.Objects;

public class TopologyAttributeFlows {

  private final Instant start;
  private final Instant end;
  private final TopologyFlowAttribute attribute;
  private final ImmutableList<TopologyFlowEndpointModel> endpoints;
  private final ImmutableList<FlowSegment> flowSegments;

  public TopologyAttributeFlows(final Instant start, final Instant end, final TopologyFlowAttribute attribute,
          final Collection<TopologyFlowEndpointModel> endpoints, final Collection<FlowSegment> flowSegments) {
    // All five arguments are checked before any field is set, so a null never reaches the fields
    // and the null-tolerant Objects calls below never see one.
    ValidationUtils.checkNull(start);
    ValidationUtils.checkNull(end);
    ValidationUtils.checkNull(attribute);
    ValidationUtils.checkNull(endpoints);
    ValidationUtils.checkNull(flowSegments);
    this.start = start;
    this.end = end;
    this.attribute = attribute;
    // The getters return these ImmutableList fields directly, so no defensive copy is needed on
    // the way out.
    this.endpoints = CollectionUtils.toImmutableList(endpoints);
    this.flowSegments = CollectionUtils.toImmutableList(flowSegments);
  }

  public Instant getStart() {
    return start;
  }

  public Instant getEnd() {
    return end;
  }

  public TopologyFlowAttribute getAttribute() {
    return attribute;
  }

  public ImmutableList<TopologyFlowEndpointModel> getEndpoints() {
    return endpoints;
  }

  public ImmutableList<FlowSegment> getFlowSegments() {
    return flowSegments;
  }

  @Override
  public int hashCode() {
    // Seeds with 7 and folds each field in as 67 * hash + fieldHash, so field order counts: with
    // only start and end, hash = 67 * (67 * 7 + h(start)) + h(end), and swapping the two instants
    // generally changes the result.
    int hash = 7;
    hash = 67 * hash + Objects.hashCode(this.start);
    hash = 67 * hash + Objects.hashCode(this.end);
    hash = 67 * hash + Objects.hashCode(this.attribute);
    hash = 67 * hash + Objects.hashCode(this.endpoints);
    hash = 67 * hash + Objects.hashCode(this.flowSegments);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // Uses exact class comparison, so an instance of a subclass is never equal to an instance of
    // this class, which keeps equals symmetric.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final TopologyAttributeFlows other = (TopologyAttributeFlows) obj;
    if (!Objects.equals(this.start, other.start)) {
      return false;
    }
    if (!Objects.equals(this.end, other.end)) {
      return false;
    }
    if (!Objects.equals(this.attribute, other.attribute)) {
      return false;
    }
    if (!Objects.equals(this.endpoints, other.endpoints)) {
      return false;
    }
    if (!Objects.equals(this.flowSegments, other.flowSegments)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[start=" + getStart() + ", end=" + getEnd() + ",attribute=" + getAttribute()
            + ", endpoints=" + getEndpoints() + ", flowSegments=" + getFlowSegments() + "]";
  }
}
