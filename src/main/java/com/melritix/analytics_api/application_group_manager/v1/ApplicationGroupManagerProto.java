/*
 * Builds the protocol buffer file descriptor for the application group manager API and exposes
 * per-message reflection metadata to the message classes in this package. When the class is
 * initialized, its static initializer parses the embedded serialized descriptor against three
 * dependency descriptors. It then picks each message type by its position in that descriptor and
 * pairs it with a FieldAccessorTable naming the message's properties. All the package-private
 * static fields are assigned once during that initializer, so any code that reads them triggers
 * class loading first and sees them filled. After initialization no state changes.
 */
package com.melritix.analytics_api.application_group_manager.v1;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;

/**
 * Final holder with only static members; it is never instantiated and exists to own the descriptor
 * and the descriptor/accessor-table pairs for every message in the file.
 */
public final class ApplicationGroupManagerProto {
    /**
     * The private constructor blocks instantiation, so the class can only be used through its
     * static members.
     */
    private ApplicationGroupManagerProto() {}

    /**
     * The body is empty, so calling this leaves the given registry unchanged; callers can still
     * invoke it the same way they would for a file that does contribute extensions.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {}

    /**
     * ExtensionRegistry is a subclass of ExtensionRegistryLite, and the cast makes overload
     * resolution pick the Lite variant above. Without the cast this call would resolve to this
     * same method and recurse until the stack overflows.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    /**
     * Fields come in pairs, a Descriptor and a FieldAccessorTable for each of fourteen message
     * types, declared in the same order as the assignments in the static block. Each is static
     * final and package-private, assigned exactly once during class initialization. Message
     * classes in this package read them to drive reflection-based access, such as getField,
     * setField and hasField, through the library.
     */
    static final com.google.protobuf.Descriptors.Descriptor internal_static_liveaction_analytics_api_application_group_manager_v1_ListApplicationGroupsRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_application_group_manager_v1_ListApplicationGroupsRequest_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_liveaction_analytics_api_application_group_manager_v1_ListApplicationGroupsResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_application_group_manager_v1_ListApplicationGroupsResponse_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_liveaction_analytics_api_application_group_manager_v1_GetApplicationGroupRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_application_group_manager_v1_GetApplicationGroupRequest_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_liveaction_analytics_api_application_group_manager_v1_CreateApplicationGroupRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_application_group_manager_v1_CreateApplicationGroupRequest_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_liveaction_analytics_api_application_group_manager_v1_UpdateApplicationGroupRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_application_group_manager_v1_UpdateApplicationGroupRequest_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_liveaction_analytics_api_application_group_manager_v1_DeleteApplicationGroupRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_application_group_manager_v1_DeleteApplicationGroupRequest_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_liveaction_analytics_api_application_group_manager_v1_StreamApplicationGroupsRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_application_group_manager_v1_StreamApplicationGroupsRequest_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_liveaction_analytics_api_application_group_manager_v1_StreamApplicationGroupsResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_application_group_manager_v1_StreamApplicationGroupsResponse_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_liveaction_analytics_api_application_group_manager_v1_ManageApplicationGroupsRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_application_group_manager_v1_ManageApplicationGroupsRequest_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_liveaction_analytics_api_application_group_manager_v1_ManageApplicationGroupsResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_application_group_manager_v1_ManageApplicationGroupsResponse_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_liveaction_analytics_api_application_group_manager_v1_WatchApplicationGroupsRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_application_group_manager_v1_WatchApplicationGroupsRequest_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_liveaction_analytics_api_application_group_manager_v1_WatchApplicationGroupsResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_application_group_manager_v1_WatchApplicationGroupsResponse_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_liveaction_analytics_api_application_group_manager_v1_ApplicationGroup_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_application_group_manager_v1_ApplicationGroup_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_liveaction_analytics_api_application_group_manager_v1_ApplicationGroupChange_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_application_group_manager_v1_ApplicationGroupChange_fieldAccessorTable;

    /**
     * Returns the file descriptor assigned in the static block. The JVM runs that block before any
     * static method of the class can execute, so callers never see the field before it is set,
     * unless building it failed. In that case class initialization itself throws instead.
     */
    public static com.google.protobuf.Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
    /**
     * Not declared final, but the only assignment is in the static block below; everything else in
     * this class reaches it through getDescriptor.
     */
    private static  com.google.protobuf.Descriptors.FileDescriptor descriptor;
    static {
        // Holds the binary encoding of the file descriptor, escaped into Java string literals and
        // split into chunks joined with the plus operator. The array has a single element because
        // the whole encoding is one concatenated string. Any hand edit alters the bytes the
        // library parses in the next step and can make that build fail or describe different
        // messages.
        String[] descriptorData = {
                "\n;liveaction/analytics_api/application_group_manager_v1.proto" +
                "\0225liveaction.analytics_api.application_group_manager.v1\032\033googl" +
                "e/protobuf/empty.proto\032\"liveaction/protob" +
                "uf/event_v1.proto\032!liveaction/protobuf/ut" +
                "il_v1.proto\"E\n\034ListApplicationGroupsRequ" +
                "est\022\021\n\tpage_size\030\001 \001(\005\022\022\n\npage_token\030\002" +
                " \001(\t\"\235\001\n\035ListApplicationGroupsResponse\022" +
                "c\n\022application_groups\030\001 \003(\0132G.liveactio" +
                "n.analytics_api.application_group_manager" +
                ".v1.ApplicationGroup\022\027\n\017next_page_token" +
                "\030\002 \001(\t\"*\n\032GetApplicationGroupRequest\022\014\n\004" +
                "name\030\001 \001(\t\"\203\001\n\035CreateApplicationGroupRe" +
                "quest\022b\n\021application_group\030\001 \001(\0132G.livea" +
                "ction.analytics_api.application_group_man" +
                "ager.v1.ApplicationGroup\"\203\001\n\035UpdateAppli" +
                "cationGroupRequest\022b\n\021application_group\030" +
                "\001 \001(\0132G.liveaction.analytics_api.applicat" +
                "ion_group_manager.v1.ApplicationGroup\"-\n\035" +
                "DeleteApplicationGroupRequest\022\014\n\004name\030\001 \001" +
                "(\t\"3\n\036StreamApplicationGroupsRequest\022\021\n\t" +
                "page_size\030\001 \001(\005\"\206\001\n\037StreamApplicationGr" +
                "oupsResponse\022c\n\022application_groups\030\001 \003(\013" +
                "2G.liveaction.analytics_api.application_g" +
                "roup_manager.v1.ApplicationGroup\"\242\001\n\036Man" +
                "ageApplicationGroupsRequest\022p\n\031applicati" +
                "on_group_changes\030\001 \003(\0132M.liveaction.anal" +
                "ytics_api.application_group_manager.v1.Ap" +
                "plicationGroupChange\022\016\n\006ack_id\030\002 \001(\005\"1\n" +
                "\037ManageApplicationGroupsResponse\022\016\n\006ack_" +
                "id\030\001 \001(\005\"_\n\035WatchApplicationGroupsReques" +
                "t\022+\n#include_existing_application_grou" +
                "ps\030\001 \001(\b\022\021\n\tpage_size\030\002 \001(\005\"\256\002\n\036WatchApp" +
                "licationGroupsResponse\022l\n\033existing_appli" +
                "cation_groups\030\001 \003(\0132G.liveaction.analyti" +
                "cs_api.application_group_manager.v1.Appli" +
                "cationGroup\022,\n$has_more_existing_applica" +
                "tion_groups\030\002 \001(\b\022p\n\031application_group_c" +
                "hanges\030\003 \003(\0132M.liveaction.analytics_api." +
                "application_group_manager.v1.ApplicationG" +
                "roupChange\"y\n\020ApplicationGroup\022\014\n\004name\030\001" +
                " \001(\t\022-\n\002id\030\002 \001(\0132!.liveaction.protobuf.u" +
                "til.v1.Uuid\022\022\n\ngroup_name\030\003 \001(\t\022\024\n\014appli" +
                "cations\030\004 \003(\t\"\273\001\n\026ApplicationGroupChange" +
                "\022=\n\013change_type\030\001 \001(\0162(.liveaction.proto" +
                "buf.event.v1.ChangeType\022b\n\021application_g" +
                "roup\030\002 \001(\0132G.liveaction.analytics_api.ap" +
                "plication_group_manager.v1.ApplicationGro" +
                "up2\205\014\n\027ApplicationGroupManager\022\304\001\n\025ListA" +
                "pplicationGroups\022S.liveaction.analytics_a" +
                "pi.application_group_manager.v1.ListAppli" +
                "cationGroupsRequest\032T.liveaction.analyti" +
                "cs_api.application_group_manager.v1.ListA" +
                "pplicationGroupsResponse\"\000\022\263\001\n\023GetApplic" +
                "ationGroup\022Q.liveaction.analytics_api.app" +
                "lication_group_manager.v1.GetApplicationG" +
                "roupRequest\032G.liveaction.analytics_api.ap" +
                "plication_group_manager.v1.ApplicationGro" +
                "up\"\000\022\271\001\n\026CreateApplicationGroup\022T.liveact" +
                "ion.analytics_api.application_group_manag" +
                "er.v1.CreateApplicationGroupRequest\032G.liv" +
                "eaction.analytics_api.application_group_m" +
                "anager.v1.ApplicationGroup\"\000\022\271\001\n\026UpdateA" +
                "pplicationGroup\022T.liveaction.analytics_ap" +
                "i.application_group_manager.v1.UpdateAppl" +
                "icationGroupRequest\032G.liveaction.analytic" +
                "s_api.application_group_manager.v1.Applica" +
                "tionGroup\"\000\022\210\001\n\026DeleteApplicationGroup\022T." +
                "liveaction.analytics_api.application_grou" +
                "p_manager.v1.DeleteApplicationGroupReques" +
                "t\032\026.google.protobuf.Empty\"\000\022\314\001\n\027StreamAp" +
                "plicationGroups\022U.liveaction.analytics_ap" +
                "i.application_group_manager.v1.StreamAppl" +
                "icationGroupsRequest\032V.liveaction.analyt" +
                "ics_api.application_group_manager.v1.Stre" +
                "amApplicationGroupsResponse\"\0000\001\022\316\001\n\027Manag" +
                "eApplicationGroups\022U.liveaction.analytics" +
                "_api.application_group_manager.v1.ManageA" +
                "pplicationGroupsRequest\032V.liveaction.anal" +
                "ytics_api.application_group_manager.v1.Ma" +
                "nageApplicationGroupsResponse\"\000(\0010\001\022\311\001\n\026W" +
                "atchApplicationGroups\022T.liveaction.analyt" +
                "ics_api.application_group_manager.v1.Watc" +
                "hApplicationGroupsRequest\032U.liveaction.an" +
                "alytics_api.application_group_manager.v1." +
                "WatchApplicationGroupsResponse\"\0000\001B[\n9com" +
                ".liveaction.analytics_api.application_gro" +
                "up_manager.v1B\034ApplicationGroupManagerPro" +
                "toP\001b\006proto3"
        };
        // Parses the serialized data and links it to the dependency file descriptors passed in the
        // array. The array's order and contents must match the dependencies named in the data; a
        // missing or mismatched entry makes the library reject the file. The resulting exception
        // surfaces as a failure to initialize this class, so every later use of it also fails.
        descriptor = com.google.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new com.google.protobuf.Descriptors.FileDescriptor[] {
                                com.google.protobuf.EmptyProto.getDescriptor(),
                                com.melritix.protobuf.event.v1.EventProto.getDescriptor(),
                                com.melritix.protobuf.util.v1.UtilProto.getDescriptor(),
                        });
        // Message types are fetched by position, so index 0 here must be the first message
        // declared in the serialized data. Indexes run 0 through 13 in declaration order; for
        // example, index 12 below is the group message itself. Reordering messages in the data
        // without renumbering these calls would bind the wrong descriptors.
        internal_static_liveaction_analytics_api_application_group_manager_v1_ListApplicationGroupsRequest_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The string array lists camel-case property names in field-number order. Reflection
        // resolves each one to accessor methods on the message and builder classes, so "PageSize"
        // maps to getPageSize and setPageSize. A name that does not match an existing accessor
        // fails when the table is first used, not here.
        internal_static_liveaction_analytics_api_application_group_manager_v1_ListApplicationGroupsRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_liveaction_analytics_api_application_group_manager_v1_ListApplicationGroupsRequest_descriptor,
                new String[] { "PageSize", "PageToken", });
        internal_static_liveaction_analytics_api_application_group_manager_v1_ListApplicationGroupsResponse_descriptor =
                getDescriptor().getMessageTypes().get(1);
        // "ApplicationGroups" is a repeated field, so reflection resolves it through list-style
        // accessors such as getApplicationGroupsList and getApplicationGroupsCount rather than a
        // single getter. "NextPageToken" is a plain string property.
        internal_static_liveaction_analytics_api_application_group_manager_v1_ListApplicationGroupsResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_liveaction_analytics_api_application_group_manager_v1_ListApplicationGroupsResponse_descriptor,
                new String[] { "ApplicationGroups", "NextPageToken", });
        internal_static_liveaction_analytics_api_application_group_manager_v1_GetApplicationGroupRequest_descriptor =
                getDescriptor().getMessageTypes().get(2);
        // The single "Name" entry means reflection on this request message sees exactly one field,
        // matching the one-field descriptor at index 2.
        internal_static_liveaction_analytics_api_application_group_manager_v1_GetApplicationGroupRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_liveaction_analytics_api_application_group_manager_v1_GetApplicationGroupRequest_descriptor,
                new String[] { "Name", });
        internal_static_liveaction_analytics_api_application_group_manager_v1_CreateApplicationGroupRequest_descriptor =
                getDescriptor().getMessageTypes().get(3);
        // The create and update requests each carry one nested message property named
        // "ApplicationGroup". Their tables are built separately because each must be bound to its
        // own descriptor, index 3 for create and index 4 for update.
        internal_static_liveaction_analytics_api_application_group_manager_v1_CreateApplicationGroupRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_liveaction_analytics_api_application_group_manager_v1_CreateApplicationGroupRequest_descriptor,
                new String[] { "ApplicationGroup", });
        internal_static_liveaction_analytics_api_application_group_manager_v1_UpdateApplicationGroupRequest_descriptor =
                getDescriptor().getMessageTypes().get(4);
        internal_static_liveaction_analytics_api_application_group_manager_v1_UpdateApplicationGroupRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_liveaction_analytics_api_application_group_manager_v1_UpdateApplicationGroupRequest_descriptor,
                new String[] { "ApplicationGroup", });
        // The delete request mirrors the get request, with a single "Name" property, but it is
        // bound to descriptor index 5. The two tables are therefore not interchangeable even
        // though their name arrays are identical.
        internal_static_liveaction_analytics_api_application_group_manager_v1_DeleteApplicationGroupRequest_descriptor =
                getDescriptor().getMessageTypes().get(5);
        internal_static_liveaction_analytics_api_application_group_manager_v1_DeleteApplicationGroupRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_liveaction_analytics_api_application_group_manager_v1_DeleteApplicationGroupRequest_descriptor,
                new String[] { "Name", });
        internal_static_liveaction_analytics_api_application_group_manager_v1_StreamApplicationGroupsRequest_descriptor =
                getDescriptor().getMessageTypes().get(6);
        // This request carries only "PageSize", with no page token, unlike the list request at
        // index 0, which has both.
        internal_static_liveaction_analytics_api_application_group_manager_v1_StreamApplicationGroupsRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_liveaction_analytics_api_application_group_manager_v1_StreamApplicationGroupsRequest_descriptor,
                new String[] { "PageSize", });
        internal_static_liveaction_analytics_api_application_group_manager_v1_StreamApplicationGroupsResponse_descriptor =
                getDescriptor().getMessageTypes().get(7);
        internal_static_liveaction_analytics_api_application_group_manager_v1_StreamApplicationGroupsResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_liveaction_analytics_api_application_group_manager_v1_StreamApplicationGroupsResponse_descriptor,
                new String[] { "ApplicationGroups", });
        internal_static_liveaction_analytics_api_application_group_manager_v1_ManageApplicationGroupsRequest_descriptor =
                getDescriptor().getMessageTypes().get(8);
        // "ApplicationGroupChanges" is a repeated nested-message property and "AckId" is a scalar.
        // The response table at index 9 holds only "AckId", so a request and its response share
        // that one property name.
        internal_static_liveaction_analytics_api_application_group_manager_v1_ManageApplicationGroupsRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_liveaction_analytics_api_application_group_manager_v1_ManageApplicationGroupsRequest_descriptor,
                new String[] { "ApplicationGroupChanges", "AckId", });
        internal_static_liveaction_analytics_api_application_group_manager_v1_ManageApplicationGroupsResponse_descriptor =
                getDescriptor().getMessageTypes().get(9);
        internal_static_liveaction_analytics_api_application_group_manager_v1_ManageApplicationGroupsResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_liveaction_analytics_api_application_group_manager_v1_ManageApplicationGroupsResponse_descriptor,
                new String[] { "AckId", });
        internal_static_liveaction_analytics_api_application_group_manager_v1_WatchApplicationGroupsRequest_descriptor =
                getDescriptor().getMessageTypes().get(10);
        // The two property names follow field order: the boolean that asks for existing groups
        // comes first, then the page size. Swapping them would map reflection accessors onto the
        // wrong fields.
        internal_static_liveaction_analytics_api_application_group_manager_v1_WatchApplicationGroupsRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_liveaction_analytics_api_application_group_manager_v1_WatchApplicationGroupsRequest_descriptor,
                new String[] { "IncludeExistingApplicationGroups", "PageSize", });
        internal_static_liveaction_analytics_api_application_group_manager_v1_WatchApplicationGroupsResponse_descriptor =
                getDescriptor().getMessageTypes().get(11);
        // Three properties in field order: a repeated list of existing groups, a boolean saying
        // whether more existing groups follow, and a repeated list of changes. The boolean
        // therefore sits between two repeated fields at position 2.
        internal_static_liveaction_analytics_api_application_group_manager_v1_WatchApplicationGroupsResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_liveaction_analytics_api_application_group_manager_v1_WatchApplicationGroupsResponse_descriptor,
                new String[] { "ExistingApplicationGroups", "HasMoreExistingApplicationGroups", "ApplicationGroupChanges", });
        internal_static_liveaction_analytics_api_application_group_manager_v1_ApplicationGroup_descriptor =
                getDescriptor().getMessageTypes().get(12);
        // The four properties line up with the accessors declared in the group interface: Name and
        // GroupName are strings, Id is a nested message with presence (hence hasId), and
        // Applications is a repeated string list.
        internal_static_liveaction_analytics_api_application_group_manager_v1_ApplicationGroup_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_liveaction_analytics_api_application_group_manager_v1_ApplicationGroup_descriptor,
                new String[] { "Name", "Id", "GroupName", "Applications", });
        internal_static_liveaction_analytics_api_application_group_manager_v1_ApplicationGroupChange_descriptor =
                getDescriptor().getMessageTypes().get(13);
        // Index 13 is the last message type, so the fourteen descriptor/table pairs cover indexes
        // 0 through 13. "ChangeType" refers to an enum type declared in a dependency file. That is
        // why that dependency had to be in the array passed when the file descriptor was built.
        internal_static_liveaction_analytics_api_application_group_manager_v1_ApplicationGroupChange_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_liveaction_analytics_api_application_group_manager_v1_ApplicationGroupChange_descriptor,
                new String[] { "ChangeType", "ApplicationGroup", });
        // The return values of these three calls are discarded. Each call only touches a
        // dependency class whose descriptor was already obtained when the file descriptor was
        // built above, so it has no effect on the fields assigned in this block.
        com.google.protobuf.EmptyProto.getDescriptor();
        com.melritix.protobuf.event.v1.EventProto.getDescriptor();
        com.melritix.protobuf.util.v1.UtilProto.getDescriptor();
    }
}
