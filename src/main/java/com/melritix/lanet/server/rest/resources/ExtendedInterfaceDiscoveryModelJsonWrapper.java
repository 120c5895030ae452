/*
 * Flattens an ExtendedInterfaceDiscoveryModel into a plain bean of strings, numbers and flags,
 * with a getter and a setter for each field. The one-argument constructor copies each model value
 * through the setters. The no-argument constructor leaves every field at its Java default, so the
 * bean can be filled later through the setters alone.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedInterfaceDiscoveryModel;
import com.melritix.lanet.commons.core.wan.WanType;

public class ExtendedInterfaceDiscoveryModelJsonWrapper {

  private String interfaceName;
  private String ip;
  private String description;
  private Long speed;
  /**
   * wan and xCon both come from one WanType value, so the model constructor never sets both to
   * true.
   */
  private boolean wan;
  private boolean xCon;
  private String serviceProvider;
  private Long inputCapacity;
  private Long outputCapacity;
  private String label;
  private String tags;
  private boolean isSelected;

  /**
   * Object fields start as null and the three flags start as false.
   */
  public ExtendedInterfaceDiscoveryModelJsonWrapper() {}

  /** Convenience constructor. */
  public ExtendedInterfaceDiscoveryModelJsonWrapper(ExtendedInterfaceDiscoveryModel interfaceModel) {
    // Runs before any getter on the model is called.
    ValidationUtils.checkNull(interfaceModel);

    setInterfaceName(interfaceModel.getName());
    setIp(interfaceModel.getIpAddressString());
    setDescription(interfaceModel.getDescription());
    setSpeed(interfaceModel.getSpeed());
    // Example: STANDARD gives wan true and xCon false, and XCON gives the reverse. Any other
    // value, including null, leaves both false.
    final WanType wanType = interfaceModel.getWanType();
    setWan(wanType == WanType.STANDARD);
    setXCon(wanType == WanType.XCON);
    setServiceProvider(interfaceModel.getServiceProvider());
    setInputCapacity(interfaceModel.getInputCapacity());
    setOutputCapacity(interfaceModel.getOutputCapacity());
    setLabel(interfaceModel.getLabel());
    setTags(interfaceModel.getStringTags());
    setSelected(interfaceModel.isSelected());
  }

  public String getInterfaceName() {
    return this.interfaceName;
  }

  public void setInterfaceName(String interfaceName) {
    this.interfaceName = interfaceName;
  }

  public String getIp() {
    return this.ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public String getDescription() {
    return this.description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Long getSpeed() {
    return this.speed;
  }

  public void setSpeed(Long speed) {
    this.speed = speed;
  }

  /**
   * The boolean accessors use the get prefix, except isSelected, which uses is.
   */
  public boolean getWan() {
    return this.wan;
  }

  public void setWan(boolean wan) {
    this.wan = wan;
  }

  public boolean getXCon() {
    return this.xCon;
  }

  public void setXCon(boolean xCon) {
    this.xCon = xCon;
  }

  public String getServiceProvider() {
    return this.serviceProvider;
  }

  public void setServiceProvider(String serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  public Long getInputCapacity() {
    return this.inputCapacity;
  }

  public void setInputCapacity(Long capacity) {
    this.inputCapacity = capacity;
  }

  public Long getOutputCapacity() {
    return this.outputCapacity;
  }

  public void setOutputCapacity(Long capacity) {
    this.outputCapacity = capacity;
  }

  public String getLabel() {
    return this.label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getTags() {
    return this.tags;
  }

  public void setTags(String tags) {
    this.tags = tags;
  }

  public boolean isSelected() {
    return this.isSelected;
  }

  public void setSelected(boolean selected) {
    this.isSelected = selected;
  }
}
