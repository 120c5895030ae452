/*
 * Base type for the flow commands here; it holds the command type and the source object that
 * issued it. Both are passed to checkNull before they are stored, and subclasses add their own
 * fields after calling this constructor.
 */
package com.melritix.lanet.remote.netflow.request;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.util.pubsub.CommandRequest;

public class NFRequest implements CommandRequest {

  private final NFCommands type;
  private final Object source;

  /**
   * Subclasses call this first, so the source and type checks run before any check in a subclass.
   */
  public NFRequest(Object source, NFCommands type) {
    checkNull(source);
    checkNull(type);
    this.source = source;
    this.type = type;
  }

  public NFCommands getType() {
    return this.type;
  }

  @Override
  public Object getSource() {
    return source;
  }

}
