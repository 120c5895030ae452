package com.melritix.lanet.commons.domain;

/**
 * Three command kinds, each carrying a lowercase label; no lookup from the label back to a
 * constant exists.
 */
public enum IpSlaCommandType
{
  MONITOR( "monitor" ),
  NORMAL( "normal" ),
  UNSUPPORTED( "unsupported type" );

  private String displayName;

  IpSlaCommandType( String displayName )
  {
    this.displayName = displayName;
  }

  public String getDisplayName()
  {
    return displayName;
  }
}
