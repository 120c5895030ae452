/*
 * Carries dashboard settings between calls in one of two forms. One holds a non-null settings node
 * with an optional frame size and growable tab key and title lists; the other, built from an
 * exception, holds only that exception's message and a null node.
 */
package com.melritix.lanet.commons.core.widget;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Widget settings DTO.
 */
public class WidgetSettingsDto implements Serializable {
  private final PropNode userSettingsNode;
  private final List<String> tabKeys = new ArrayList<>();
  private final List<String> tabTitles = new ArrayList<>();
  /**
   * Frame height and width stay 0 unless the three-argument constructor sets them.
   */
  private final int frameHeight;
  private final int frameWidth;
  private final String errorMessage;

  public WidgetSettingsDto(PropNode userSettingsNode) {
    ValidationUtils.checkNull(userSettingsNode);
    this.userSettingsNode = userSettingsNode;
    frameHeight = 0;
    frameWidth = 0;
    errorMessage = null;
  }

  public WidgetSettingsDto(PropNode userSettingsNode, int frameHeight, int frameWidth) {
    ValidationUtils.checkNull(userSettingsNode);
    this.userSettingsNode = userSettingsNode;
    this.frameHeight = frameHeight;
    this.frameWidth = frameWidth;
    errorMessage = null;
  }

  /**
   * Failure form: the node is left null and only the exception's message is kept, which may itself
   * be null.
   */
  public WidgetSettingsDto(Exception exception) {
    ValidationUtils.checkNull(exception);
    userSettingsNode = null;
    frameHeight = 0;
    frameWidth = 0;
    errorMessage = exception.getMessage();
  }

  public PropNode getUserSettingsNode() {
    return userSettingsNode;
  }

  /**
   * Appends rather than replaces, so repeated calls accumulate keys, and getTabKeys returns this
   * same live list.
   */
  public void addTabKeys(List<String> tabKeys) {
    this.tabKeys.addAll(tabKeys);
  }

  public List<String> getTabKeys() {
    return tabKeys;
  }

  public void addTabTitles(List<String> tabTitles) {
    this.tabTitles.addAll(tabTitles);
  }

  public List<String> getTabTitles() {
    return tabTitles;
  }

  public int getFrameHeight() {
    return frameHeight;
  }

  public int getFrameWidth() {
    return frameWidth;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
