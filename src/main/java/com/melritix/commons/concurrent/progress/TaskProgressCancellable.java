package com.melritix.commons.concurrent.progress;

/**
 * A base class for {@code Callables} which subdivide a task
 * into multiple tasks, which are in turn processed synchronously
 * by other {@code Progressors}.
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
public abstract class TaskProgressCancellable<T> extends TaskProgressCallable<T> implements ProgressCancellable<T> {


}
