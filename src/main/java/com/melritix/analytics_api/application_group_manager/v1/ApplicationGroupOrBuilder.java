package com.melritix.analytics_api.application_group_manager.v1;

import com.melritix.protobuf.util.v1.Uuid;
import com.melritix.protobuf.util.v1.UuidOrBuilder;

/**
 * Read-only view of an ApplicationGroup, shared by the message and its builder. Only id, a message
 * field, has a presence check. Name, group_name and each applications entry are plain proto3
 * strings, and their Bytes variants return the UTF-8 encoding. getApplications and
 * getApplicationsBytes take an index from 0 to getApplicationsCount() minus 1.
 */
public interface ApplicationGroupOrBuilder extends
        com.google.protobuf.MessageOrBuilder {

    /**
     * <pre>
     * The resource name of the application group.
     * </pre>
     *
     * <code>string name = 1;</code>
     */
    java.lang.String getName();
    /**
     * <pre>
     * The resource name of the application group.
     * </pre>
     *
     * <code>string name = 1;</code>
     */
    com.google.protobuf.ByteString
    getNameBytes();

    /**
     * <pre>
     * The unique identifier for the application group.
     * </pre>
     *
     * <code>.liveaction.protobuf.util.v1.Uuid id = 2;</code>
     */
    boolean hasId();
    /**
     * <pre>
     * The unique identifier for the application group.
     * </pre>
     *
     * <code>.liveaction.protobuf.util.v1.Uuid id = 2;</code>
     */
    Uuid getId();
    /**
     * <pre>
     * The unique identifier for the application group.
     * </pre>
     *
     * <code>.liveaction.protobuf.util.v1.Uuid id = 2;</code>
     */
    UuidOrBuilder getIdOrBuilder();

    /**
     * <pre>
     * The name of the group.
     * </pre>
     *
     * <code>string group_name = 3;</code>
     */
    java.lang.String getGroupName();
    /**
     * <pre>
     * The name of the group.
     * </pre>
     *
     * <code>string group_name = 3;</code>
     */
    com.google.protobuf.ByteString
    getGroupNameBytes();

    /**
     * <pre>
     * List of application names in the group
     * </pre>
     *
     * <code>repeated string applications = 4;</code>
     */
    java.util.List<java.lang.String>
    getApplicationsList();
    /**
     * <pre>
     * List of application names in the group
     * </pre>
     *
     * <code>repeated string applications = 4;</code>
     */
    int getApplicationsCount();
    /**
     * <pre>
     * List of application names in the group
     * </pre>
     *
     * <code>repeated string applications = 4;</code>
     */
    java.lang.String getApplications(int index);
    /**
     * <pre>
     * List of application names in the group
     * </pre>
     *
     * <code>repeated string applications = 4;</code>
     */
    com.google.protobuf.ByteString
    getApplicationsBytes(int index);
}
