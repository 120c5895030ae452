/*
 * Converts between the Java BasicSystemInfo and the generated v1 protobuf BasicSystemInfo message,
 * in both directions. The version travels as an optional StringValue wrapper, so a null version
 * round-trips as an absent field. The start time is a required Timestamp, built from epoch
 * milliseconds and read back into them.
 */
package com.melritix.lanet.commons.analytics.systeminfo;

import com.google.protobuf.StringValue;
import com.melritix.commons.grpc.FieldPath;
import com.melritix.commons.grpc.StatusFactory;
import com.melritix.commons.grpc.TimestampUtils;
import com.melritix.commons.util.ValidationUtils;

import io.grpc.StatusException;

public class BasicSystemInfoV1Utils {

    public static com.melritix.analytics_api.system_info_manager.v1.BasicSystemInfo toProtobuf(BasicSystemInfo basicSystemInfo) {
        ValidationUtils.checkNull(basicSystemInfo);

        String applicationVersion = basicSystemInfo.getApplicationVersion();
        long applicationStartTimeMillis = basicSystemInfo.getApplicationStartTimeMillis();

        com.melritix.analytics_api.system_info_manager.v1.BasicSystemInfo.Builder builder = com.melritix.analytics_api.system_info_manager.v1.BasicSystemInfo.newBuilder();

        // A null version leaves the wrapper unset rather than writing any string, so the reader
        // can tell absence apart through hasApplicationVersion and restore null.
        if (applicationVersion != null) {
            builder.setApplicationVersion(StringValue.of(applicationVersion));
        }

        builder.setApplicationStartTime(TimestampUtils.toTimestamp(applicationStartTimeMillis));

        return builder.build();
    }

    public static BasicSystemInfo extractBasicSystemInfo(com.melritix.analytics_api.system_info_manager.v1.BasicSystemInfo source) throws StatusException {
        ValidationUtils.checkNull(source);

        String applicationVersion;
        // An absent wrapper becomes null, not an empty string, which mirrors how toProtobuf skips
        // a null version.
        if (source.hasApplicationVersion()) {
            applicationVersion = source.getApplicationVersion().getValue();
        }
        else {
            applicationVersion = null;
        }

        long startTimeMillis;
        if (source.hasApplicationStartTime()) {
            startTimeMillis = TimestampUtils.toInstant(source.getApplicationStartTime()).toEpochMilli();
        }
        else {
            // A missing start time is rejected with a gRPC status naming application_start_time,
            // because the Java type stores a primitive long that has no absent state.
            throw StatusFactory.missingRequiredFieldException(FieldPath.forName("application_start_time"));
        }

        return new BasicSystemInfo(applicationVersion, startTimeMillis);
    }
}
