package com.melritix.commons.concurrent;

import java.util.concurrent.Executor;

/**
 * Executor which executes tasks on the caller thread.
 */
public class SynchronousExecutor implements Executor {

  /*
   * @see java.util.concurrent.Executor#execute(java.lang.Runnable)
   */
  @Override
  public void execute(final Runnable command) {
    if (command == null) {
      throw new IllegalArgumentException("command is null");
    }
    // The command runs inline, so its exceptions reach the caller of execute.
    command.run();
  }

}
