package com.melritix.lanet.commons.core.nfstore.flex.optionsmap;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Definition of a Netflow v9/IPFIX options type.
 * @param <T> Type of the object decoded from the Netflow v9/IPFIX option entry
 */
public class FlowOptionsType<T> implements Serializable {

  private final String optionsTypeName;
  private final List<String> technologyTypeNames;
  private final InfoElementId keyInfoElementId;
  private final FlowOptionsTypeValueProcessor<T> valueProcessor;
  private final List<InfoElementId> requiredFields = new ArrayList<>();
  private final List<InfoElementId> mustNotHaveFields = new ArrayList<>();
  private final List<InfoElementId> v9RequiredFields = new ArrayList<>();
  private final List<InfoElementId> v9MustNotHaveFields = new ArrayList<>();
  private final List<InfoElementId> additionalMappedDataFieldTypes = new ArrayList<>();

  /**
   * Constructor of a Netflow V9/IPFIX options mapping.
   * @param optionsTypeName The name of the options.
   * @param technologyTypeName The name of one technology it generates.
   * @param keyFieldType The key field Id of the options entry.
   * @param valueProcessor The value decoder which extracts the object from the flow entry record.
   * @param requiredFields List of required field ids. Netflow V9 equivalents are derived from them.
   * @param mustNotHaveFields List of fields id which must not be found for the options to match.
   */
  public FlowOptionsType(String optionsTypeName, String technologyTypeName,
      InfoElementId keyFieldType, FlowOptionsTypeValueProcessor<T> valueProcessor,
      List<InfoElementId> requiredFields, List<InfoElementId> mustNotHaveFields) {
    // Wraps the single name in a one-element list and passes an empty list of additional mapped
    // fields.
    this(optionsTypeName, Arrays.asList(technologyTypeName), keyFieldType, valueProcessor,
        requiredFields, mustNotHaveFields, new ArrayList<InfoElementId>());
  }

  public FlowOptionsType(String optionsTypeName, List<String> technologyTypeNames,
      InfoElementId keyFieldType, FlowOptionsTypeValueProcessor<T> valueProcessor,
      List<InfoElementId> requiredFields, List<InfoElementId> mustNotHaveFields) {
    // Same as the full constructor, with no additional mapped data fields.
    this(optionsTypeName, technologyTypeNames, keyFieldType, valueProcessor, requiredFields,
        mustNotHaveFields, new ArrayList<InfoElementId>());
  }


  public FlowOptionsType(String optionsTypeName, List<String> technologyTypeNames,
      InfoElementId keyFieldType, FlowOptionsTypeValueProcessor<T> valueProcessor,
      List<InfoElementId> requiredFields, List<InfoElementId> mustNotHaveFields,
      List<InfoElementId> additionalMappedDataFieldTypes) {
    ValidationUtils.checkNull(optionsTypeName);
    ValidationUtils.checkNull(technologyTypeNames);
    ValidationUtils.checkNull(keyFieldType);
    ValidationUtils.checkNull(requiredFields);
    ValidationUtils.checkNull(mustNotHaveFields);
    ValidationUtils.checkNull(additionalMappedDataFieldTypes);
    this.optionsTypeName = optionsTypeName;
    // Copied and then wrapped, so later changes to the caller's list do not reach this type, and
    // callers cannot modify the returned names.
    this.technologyTypeNames = Collections.unmodifiableList(new ArrayList<>(technologyTypeNames));
    this.keyInfoElementId = keyFieldType;
    this.valueProcessor = valueProcessor;
    this.requiredFields.addAll(requiredFields);
    // Each IPFIX field is mapped to its NetFlow v9 id in the same order, so v9RequiredFields lines
    // up index by index with requiredFields.
    for (InfoElementId requiredField : requiredFields) {
      this.v9RequiredFields.add(SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, requiredField));
    }
    this.mustNotHaveFields.addAll(mustNotHaveFields);
    // This uses the same positional mapping as the required fields. Both v9 lists are built once
    // here and never recomputed.
    for (InfoElementId mustNotHaveFieldId : mustNotHaveFields) {
      this.v9MustNotHaveFields.add(SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, mustNotHaveFieldId));
    }
    this.additionalMappedDataFieldTypes.addAll(additionalMappedDataFieldTypes);
  }

  public String getTypeName() {
    return optionsTypeName;
  }

  /**
   * One options type can generate multiple type of technology.
   * @return List of technology name it is able to insert
   */
  public List<String> getTechnologyTypeNames() {
    return this.technologyTypeNames;
  }

  /**
   * Get required fields. Those are the fields required to make this Netflow options
   * option type match.
   * @return List holding a single list of the required Field Ids.
   */
  public List<Collection<InfoElementId>> getRequiredFields() {
    List<Collection<InfoElementId>> list = new ArrayList<>();
    // The outer list always holds exactly one entry, which is the stored field list itself rather
    // than a copy.
    list.add(requiredFields);
    return list;
  }

  /**
   * Get required fields for the given Netflow version.
   * @param flowVersion Version of flow protocol (Netflow V9 or IPFIX)
   * @return List holding a single list of the required Field Ids for that version.
   */
  public List<Collection<InfoElementId>> getRequiredFields(FlowVersion flowVersion) {
    // Any version other than IPFIX, including null, gets the NetFlow v9 ids.
    if (FlowVersion.IPFIX.equals(flowVersion)) {
      return getRequiredFields();
    }
    List<Collection<InfoElementId>> list = new ArrayList<>();
    list.add(v9RequiredFields);
    return list;
  }

  /**
   * Get the data field key information element id.
   * @return The key field id
   */
  public InfoElementId getKeyInfoElementId() {
    return keyInfoElementId;
  }

  /**
   * Get the data field value processor.
   * @return The value processor implementation
   */
  public FlowOptionsTypeValueProcessor<T> getFlowOptionsTypeValueProcessor() {
    return valueProcessor;
  }

  /**
   * Get the must not have fields in the options.
   * @return Return the must not have fields in the options
   */
  public List<InfoElementId> getMustNotHaveFields() {
    return this.mustNotHaveFields;
  }

  /**
   * Get the must not have fields in the options for the given Netflow version.
   * @param flowVersion Version of flow protocol (Netflow V9 or IPFIX)
   * @return Return the must not have fields in the options
   */
  public List<InfoElementId> getMustNotHaveFields(FlowVersion flowVersion) {
    // As with the required fields, every version that is not IPFIX falls back to the v9 list.
    if (FlowVersion.IPFIX.equals(flowVersion)) {
      return this.mustNotHaveFields;
    }
    return this.v9MustNotHaveFields;
  }

  /**
   * Get the list of additional mapped data fields to be extracted from flow records.
   * @return List of additional fields to be extracted
   */
  public List<InfoElementId> getAdditionalMappedDataFieldTypes() {
    return this.additionalMappedDataFieldTypes;
  }

  @Override
  public String toString() {
    return "FlowTechnologyTypeDefinition [techonolgyTypeName=" + optionsTypeName + "]";
  }

  /**
   * Hashes the same four fields that equals compares. Technology names, value processor and
   * additional fields take no part, and the v9 lists follow from the IPFIX lists.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((mustNotHaveFields == null) ? 0 : mustNotHaveFields.hashCode());
    result = prime * result + ((keyInfoElementId == null) ? 0 : keyInfoElementId.hashCode());
    result = prime * result + ((requiredFields == null) ? 0 : requiredFields.hashCode());
    result = prime * result + ((optionsTypeName == null) ? 0 : optionsTypeName.hashCode());
    return result;
  }

  /**
   * Two types that differ only in technology names, value processor or additional mapped fields
   * are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    // The type argument is not checked at runtime. None of the fields compared below depend on T.
    FlowOptionsType<T> other = (FlowOptionsType<T>) obj;
    if (mustNotHaveFields == null) {
      if (other.mustNotHaveFields != null) {
        return false;
      }
    } else if (!mustNotHaveFields.equals(other.mustNotHaveFields)) {
      return false;
    }
    if (requiredFields == null) {
      if (other.requiredFields != null) {
        return false;
      }
    } else if (!requiredFields.equals(other.requiredFields)) {
      return false;
    }
    if (keyInfoElementId == null) {
      if (other.keyInfoElementId != null) {
        return false;
      }
    } else if (!keyInfoElementId.equals(other.keyInfoElementId)) {
      return false;
    }
    if (optionsTypeName == null) {
      if (other.optionsTypeName != null) {
        return false;
      }
    } else if (!optionsTypeName.equals(other.optionsTypeName)) {
      return false;
    }
    return true;
  }


}
