/*
 * Describes a set of selectable time ranges together with the id of the range currently chosen,
 * and Jackson builds it through the annotated constructor. Each option is a
 * TimeRangeOptionsResponse that holds an id, a display label and a length in milliseconds.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

public class TimeRangeRestrictionResponse extends MetadataWrappedResponse {

    private final String selectedTimeRangeId;
    private final List<TimeRangeOptionsResponse> timeRanges;


    @JsonCreator
    public TimeRangeRestrictionResponse(@JsonProperty("selectedTimeRangeId") String selectedTimeRangeId,
                                        @JsonProperty("timeRanges") List<TimeRangeOptionsResponse> timeRanges) {
        ValidationUtils.checkEmptyString(selectedTimeRangeId);
        // The selected id is never checked against the ids in timeRanges, so the two agree only as
        // far as the caller makes them agree.
        ValidationUtils.checkEmptyCollection(timeRanges);

        this.selectedTimeRangeId = selectedTimeRangeId;
        this.timeRanges = CollectionUtils.toImmutableList(timeRanges);
    }

    public String getSelectedTimeRangeId() {
        return selectedTimeRangeId;
    }

    public List<TimeRangeOptionsResponse> getTimeRanges() {
        return timeRanges;
    }

    public static class TimeRangeOptionsResponse {
        private final String id;
        private final String label;
        /**
         * A boxed Long that is never checked, so an option can carry null milliseconds even though
         * its id and label are validated.
         */
        private final Long milliseconds;

        public TimeRangeOptionsResponse(String id, String label, Long milliseconds) {
            ValidationUtils.checkEmptyString(id);
            ValidationUtils.checkEmptyString(label);

            this.id = id;
            this.label = label;
            this.milliseconds = milliseconds;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public Long getMilliseconds() {
            return milliseconds;
        }
    }
}
