/*
 * Holds the metadata of one stored result: its identity, timestamps, owner, visibility, queue
 * state and name, priority, result type and job metadata. Every field is final, so an instance
 * never changes after it is built. withOwner is the only way to derive a changed copy. equals and
 * hashCode cover every field, so two instances built from the same values are interchangeable as
 * map keys or set members.
 */
package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.reporting.ReportExecutionPriority;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueState;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public class ResultMetadata {

  /**
   * Instant.MAX is the latest instant Java can represent, so this value sorts after any real
   * execution start time.
   */
  public static Instant EXECUTION_START_TIME_DUMMY_VALUE = Instant.MAX;

  /**
   * Included in equals and hashCode, so two metadata objects that differ only in version are not
   * equal.
   */
  private final int version;
  private final UUID id;
  private final String name;
  private final Instant queuedTime;
  private final Instant insertionTime;
  private final Instant expirationTime;
  private final String username;
  private final ResultVisibility visibility;
  private final ReportExecutionQueueState state;
  private final String queueName;
  private final ReportExecutionPriority priority;
  private final ResultType type;
  private final JobMetadata additionalMetadata;
  private final Instant executionStartTime;

  /**
   * Stores every argument exactly as given, with no validation, so any reference field may be
   * null.
   */
  public ResultMetadata(int version, UUID id, String name, Instant queuedTime, Instant executionStartTime, Instant insertionTime, Instant expirationTime, String username, ResultVisibility visibility, ReportExecutionQueueState state, String queueName, ReportExecutionPriority priority, ResultType type, JobMetadata additionalMetadata) {
    this.version = version;
    this.id = id;
    this.name = name;
    this.queuedTime = queuedTime;
    this.executionStartTime = executionStartTime;
    this.insertionTime = insertionTime;
    this.expirationTime = expirationTime;
    this.username = username;
    this.visibility = visibility;
    this.state = state;
    this.queueName = queueName;
    this.priority = priority;
    this.type = type;
    this.additionalMetadata = additionalMetadata;
  }

  /**
   * Same as the full constructor but leaves priority null. toString then prints "priority=null",
   * and equals matches it only against another null priority.
   */
  public ResultMetadata(int version, UUID id, String name, Instant queuedTime, Instant executionStartTime, Instant insertionTime, Instant expirationTime, String username, ResultVisibility visibility, ReportExecutionQueueState state, String queueName, ResultType type, JobMetadata additionalMetadata) {
    this.version = version;
    this.id = id;
    this.name = name;
    this.queuedTime = queuedTime;
    this.executionStartTime = executionStartTime;
    this.insertionTime = insertionTime;
    this.expirationTime = expirationTime;
    this.username = username;
    this.visibility = visibility;
    this.state = state;
    this.queueName = queueName;
    this.priority = null;
    this.type = type;
    this.additionalMetadata = additionalMetadata;
  }

  /**
   * Rejects an empty owner through ValidationUtils before copying. The copy goes through the full
   * constructor, so priority is carried over even when it is null, and every field except username
   * is kept.
   */
  public ResultMetadata withOwner(String owner) {
    ValidationUtils.checkEmptyString(owner);
    return new ResultMetadata(version, id, name, queuedTime, executionStartTime, insertionTime, expirationTime, owner, visibility, state, queueName, priority, type, additionalMetadata);
  }

  public int getVersion() {
    return version;
  }

  public UUID getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public Instant getQueuedTime() {
    return queuedTime;
  }

  public Instant getExecutionStartTime() {
    return executionStartTime;
  }

  public Instant getInsertionTime() {
    return insertionTime;
  }

  public Instant getExpirationTime() {
    return expirationTime;
  }

  public String getUsername() {
    return username;
  }

  public ResultVisibility getVisibility() {
    return visibility;
  }

  public ReportExecutionQueueState getState() {
    return state;
  }

  public String getQueueName() {
    return queueName;
  }

  public ReportExecutionPriority getPriority() {
    return priority;
  }

  public ResultType getType() {
    return type;
  }

  public JobMetadata getAdditionalMetadata() {
    return additionalMetadata;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ResultMetadata that = (ResultMetadata) o;
    // Enum fields are compared with ==, the others with Objects.equals, which treats two nulls as
    // equal.
    return version == that.version &&
      Objects.equals(id, that.id) &&
      Objects.equals(name, that.name) &&
      Objects.equals(executionStartTime, that.executionStartTime) &&
      Objects.equals(queuedTime, that.queuedTime) &&
      Objects.equals(insertionTime, that.insertionTime) &&
      Objects.equals(expirationTime, that.expirationTime) &&
      Objects.equals(username, that.username) &&
      visibility == that.visibility &&
      state == that.state &&
      Objects.equals(queueName, that.queueName) &&
      Objects.equals(priority, that.priority) &&
      type == that.type &&
      Objects.equals(additionalMetadata, that.additionalMetadata);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, which keeps hashCode consistent with equals.
    return Objects.hash(version, id, name, queuedTime, executionStartTime, insertionTime, expirationTime, username, visibility, state, queueName, priority, type, additionalMetadata);
  }

  @Override
  public String toString() {
    // Fields are not printed in constructor order: priority comes right after queuedTime.
    return "ResultMetadata{" +
      "version=" + version +
      ", id=" + id +
      ", name='" + name + '\'' +
      ", queuedTime=" + queuedTime +
      ", priority=" + priority +
      ", executionStartTime=" + executionStartTime +
      ", insertionTime=" + insertionTime +
      ", expirationTime=" + expirationTime +
      ", username='" + username + '\'' +
      ", visibility=" + visibility +
      ", state=" + state +
      ", queueName='" + queueName + '\'' +
      ", type=" + type +
      ", additionalMetadata=" + additionalMetadata +
      '}';
  }
}
