package com.melritix.lanet.server.rest.reports;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.commons.analytics.ReportResult;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.server.analytics.FutureReportResult;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javax.ws.rs.core.Response;

/**
 * Helpers that turn analytics service failures into 400 JsonRestApiExceptions with short messages
 * for the end user.
 */
public class AnalyticsRestReportUtils {

	public static final String APPLICATION_GROUP_FIELD = "application_group";

	/**
	 * Execute any {@link FutureReportResult} defining supplier.  Provides custom exception handling.
	 *
	 * @param operation supplier to run
	 * @return the result
	 * @throws JsonRestApiException if an exception occurs
	 */
	public static FutureReportResult executeSafely(Supplier<FutureReportResult> operation) throws JsonRestApiException {

		checkNull(operation);

		try {
			// IllegalStateException, NoSuchObjectException and gRPC status errors get user
			// messages. Any other runtime exception passes through unchanged.
			return operation.get();
		} catch (IllegalStateException e) {
			throw createUserFacingException("LiveNA is not connected");
		} catch (NoSuchObjectException e) {
			throw createUserFacingException("Report could not be found on LiveNA");
		} catch (StatusRuntimeException e) {
			throw createUserFacingException(e);
		}
	}

	/**
	 * Waits for and retrieves the result of a {@link FutureReportResult}.
	 *
	 * @param reportResult report to get the result of
	 * @return the result
	 * @throws JsonRestApiException if an exception occurs
	 */
	public static ReportResult getUnchecked(FutureReportResult reportResult) throws JsonRestApiException {
		checkNull(reportResult);

		try {
			// Blocks until the report completes.
			return reportResult.get();
		} catch (ExecutionException e) {

			Throwable cause = e.getCause();
			if (cause instanceof StatusRuntimeException) {
				StatusRuntimeException statusRuntimeException = (StatusRuntimeException) cause;
				throw createUserFacingException(statusRuntimeException);
			} else {
				// A cause that is not a gRPC error uses the ExecutionException's own message, not
				// the cause's.
				throw createUserFacingException(e.getMessage());
			}
		}
	}

	/**
	 * Gets the field name to use in the order by clause of a flow report.
	 *
	 * @param sortBy the sort type
	 * @return the associated order by field
	 */
	static String getOrderByField(TotalDataSortBy sortBy) throws IllegalArgumentException {
		checkNull(sortBy);

		// The names returned here must match the field names in the flow report recordsets.
		switch (sortBy) {
			case BYTE:
				return "total_bytes";
			case BIT_RATE:
				return "average_bps";
			case PACKET:
				return "total_packets";
			case PACKET_RATE:
				return "average_pps";
			case FLOW:
				return "total_flows";
			default:
				throw new IllegalArgumentException("Unsupported sort by: " + sortBy);
		}
	}

	/**
	 * Conversion method for the {@link StatusRuntimeException}.
	 *
	 * @param exception exception to handle
	 * @return the modified exception
	 */
	private static JsonRestApiException createUserFacingException(StatusRuntimeException exception) {
		checkNull(exception);

		// UNAVAILABLE gets a fixed disconnected message. Other codes keep the gRPC message, which
		// begins with the status code.
		if (Status.Code.UNAVAILABLE.equals(exception.getStatus().getCode())) {
			return createUserFacingException("LiveNA is currently disconnected");
		}

		return createUserFacingException(exception.getMessage());
	}

	/**
	 * Conversion method that modifies the message for {@link JsonRestApiException} to cleanly render the message.
	 *
	 * @param message message to be displayed to end user
	 * @return exception with modified message
	 */
	private static JsonRestApiException createUserFacingException(String message) {
		// Always throws; the declared return type lets callers write "throw
		// createUserFacingException(...)".
		checkNull(message);

		// Only the first line of a multi-line message is shown to the end user
		String userMessage =  !message.contains("\n") ? message : message.split("\n")[0];

		throw new JsonRestApiException(
				Response.Status.BAD_REQUEST,
				message,
				userMessage,
				HttpRestApiBundleActivator.getSwaggerPath()
		);
	}
}
