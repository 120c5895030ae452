package com.melritix.lanet.commons.core.tech.flow.data;

/**
 * NetFlow/IPFIX concepts regarding sets can be confusing. This enum is an attempt to help things simpler.
 */
public enum SetType {
  /**
   * A set that contains only one or more flow templates. 
   */
  FLOW_TEMPLATE(true), 
  
  /**
   * A set that contains only one or more options-template, aka options-template-set, aka options-template-flowset.
   */
  OPTIONS_TEMPLATE(true),
  
  /**
   * A set that contains one or more flow records, aka set, aka flowset, aka data-set, aka data-set.
   */
  FLOW_RECORD(false),
  
  /**
   * A set that contains one or more options records, aka set, aka flowset, aka options-set, aka options-set.
   * An "option record" is in fact also a "flow record" as defined by the standards.
   * For convenience, we make a distinction between regular flow records and options record.
   */
  OPTIONS_RECORD(false);
  
  /**
   * True only for FLOW_TEMPLATE and OPTIONS_TEMPLATE. Data record structs in this package always
   * report false, matching FLOW_RECORD or OPTIONS_RECORD.
   */
  private final boolean template;
  
  private SetType(boolean template) {
    this.template = template;
  }
  
  public boolean isTemplate() {
    return template;
  }
}
