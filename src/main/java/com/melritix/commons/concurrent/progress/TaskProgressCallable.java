package com.melritix.commons.concurrent.progress;

/**
 * A base class for {@code Callables} which subdivide a task
 * into multiple tasks, and then progress among sub-tasks.
 *
 * The subclasses should follow the general contract defined by this
 * base class in order to insure proper behavior: <blockquote>
 * <pre>
 * <nop>startTasks();
 * <nop>for (...) {
 * <nop>    setProgress(...);
 * <nop>    ...
 * <nop>    startTasks();
 * <nop>    // call another Progressor * or this Progressor.
 * <nop>    doSomething();
 * <nop>    ...
 * <nop>    endTask();
 * <nop>} // for
 * <nop>endTask();</pre>
 * </blockquote>
 *
 *
 *
 */
public abstract class TaskProgressCallable<T> extends TaskProgressor implements ProgressCallable<T> {

}
