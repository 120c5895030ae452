/*
 * Builds the gRPC change messages that describe application groups, converting the server's own
 * group objects into their protobuf counterpart. Creations and updates carry the full converted
 * group, while removals carry a protobuf group holding only its ID. Both the change-type switch
 * and the monitoring listener reach the same removal builder.
 */
package com.melritix.lanet.server.analytics.applicationgroup;

import com.melritix.analytics_api.application_group_manager.v1.ApplicationGroupChange;
import com.melritix.commons.grpc.ProtobufBuilders;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.applications.ApplicationGroup;
import com.melritix.lanet.server.core.applications.ApplicationMember;
import com.melritix.protobuf.event.v1.ChangeType;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class ApplicationGroupGrpcUtils {

	public static ApplicationGroupChange createApplicationGroupChange(ApplicationGroup appGroup,
			ChangeType changeType) {
		ValidationUtils.checkNull(appGroup);
		ValidationUtils.checkNull(changeType);
		// CREATION and UPDATE share one branch; any enum value other than these and REMOVAL
		// reaches the default and throws IllegalArgumentException.
		switch (changeType) {
			case CREATION:
			case UPDATE:
				com.melritix.analytics_api.application_group_manager.v1.ApplicationGroup protobufAppGroup = toProtobuf(
						appGroup);
				return ApplicationGroupChange.newBuilder()
						.setChangeType(changeType)
						.setApplicationGroup(protobufAppGroup)
						.build();
			case REMOVAL:
				// Only the group's ID is used here; its name and members are dropped.
				return createApplicationGroupRemovalChange(appGroup.getId());
			default:
				throw new IllegalArgumentException("ChangeType " + changeType + " not handled");
		}
	}

	public static ApplicationGroupChange createApplicationGroupRemovalChange(UUID id) {
		ValidationUtils.checkNull(id);
		com.melritix.analytics_api.application_group_manager.v1.ApplicationGroup protobufAppGroup = com.melritix.analytics_api.application_group_manager.v1.ApplicationGroup
				.newBuilder()
				.setId(ProtobufBuilders.toProtobuf(id))
				.build();
		return ApplicationGroupChange.newBuilder()
				.setChangeType(ChangeType.REMOVAL)
				.setApplicationGroup(protobufAppGroup)
				.build();
	}

	/**
	 * The protobuf type shares its simple name with the imported core ApplicationGroup, so it is
	 * written fully qualified throughout.
	 */
	public static com.melritix.analytics_api.application_group_manager.v1.ApplicationGroup toProtobuf(
			ApplicationGroup applicationGroup) {
		ValidationUtils.checkNull(applicationGroup);
		// Members are reduced to their names in the order the group's collection streams them, so
		// a group with members A and B yields applications [A, B].
		List<String> applications = applicationGroup.getApplications().stream()
				.map(ApplicationMember::getName)
				.collect(Collectors.toList());
		return com.melritix.analytics_api.application_group_manager.v1.ApplicationGroup.newBuilder()
				.setId(ProtobufBuilders.toProtobuf(applicationGroup.getId()))
				.setGroupName(applicationGroup.getName())
				.addAllApplications(applications)
				.build();
	}

}
