package com.melritix.lanet.commons.domain;

import com.melritix.commons.util.Labeled;

/**
 * Lists how conditions are combined, each constant pairing a display label with the text used in a
 * command. The reverse lookup keys on the constant name.
 */
public enum MatchInfo implements Labeled
{
  NONE("Unknown", ""),
  MATCH_ANY("Match any", "match-any"),
  MATCH_ALL("Match all", "match-all");

  private final String displayName;
  private final String commandName;

  MatchInfo(String displayName, String commandName)
  {
    this.displayName = displayName;
    this.commandName = commandName;
  }

  @Override
  public String getDisplayName()
  {
    return displayName;
  }

  public String getCommandName()
  {
    return commandName;
  }

  /**
   * Compares against name(), so only "MATCH_ANY", "MATCH_ALL" or "NONE" succeed; passing the label
   * "Match any" or the command text "match-any" throws IllegalArgumentException, as does null.
   */
  public static MatchInfo getEnumForName(String name)
  {
    for (MatchInfo type : MatchInfo.values())
    {
      if (type.name().equals(name))
      {
        return type;
      }
    }
    throw new IllegalArgumentException("No MatchInfo with name: " + name);
  }
}
