/*
 * Keeps an in-memory map from result id to its key information and loads it from, or saves it to,
 * a single JSON file. read replaces the whole map with the array stored in the file. update and
 * removeKeyInformation change only memory, and commitChanges rewrites the file from the current
 * map, so edits are lost unless commitChanges follows them. Each entry is written by
 * KeyResultInformation.serialize as a flat object of strings and read back through
 * KeyResultInformationDeserializer. The three enum values are turned to and from text by shared
 * stringer objects. Two indexes are equal when they point at the same file.
 */
package com.melritix.lanet.server.core.resultstore;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializable;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueState;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StoreIndex {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Shared by every index for both reading and writing, with no custom configuration, so the
     * entry layout comes from the KeyResultInformation serialize method and its deserializer
     * annotation.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Stringers convert the enum values to the text stored in the file and back; fromString
     * signals unknown text with ConversionException, which the deserializer turns into a default
     * value.
     */
    private static final ResultVisibilityStringer VISIBILITY_STRINGER = new ResultVisibilityStringer();
    private static final ResultTypeStringer RESULT_TYPE_STRINGER = new ResultTypeStringer();
    private static final ReportExecutionQueueStateStringer STATE_STRINGER = new ReportExecutionQueueStateStringer();

    private final File file;
    /**
     * Keyed by each entry's own id, so there is at most one entry per id and a later put with the
     * same id replaces the earlier one.
     */
    private final Map<UUID, KeyResultInformation> keyResultInformationMap;

    public StoreIndex(final File file) {
        ValidationUtils.checkNull(file);
        this.file = file;
        this.keyResultInformationMap = new HashMap<>();
    }

    /**
     * Replaces the map with the file's contents. The map is cleared first, so if the file cannot
     * be read or parsed the index is left empty instead of holding the old entries. The file must
     * hold a JSON array of entry objects, and if two entries share an id the later one in the
     * array wins. Parse and mapping problems are rethrown as RuntimeException, while other I/O
     * failures, such as a missing file, come out as IOException.
     */
    public void read() throws IOException, RuntimeException {
        keyResultInformationMap.clear();

        try {
            final KeyResultInformation[] readValue = mapper.readValue(this.file, KeyResultInformation[].class);

            for (final KeyResultInformation keyResultInformation : readValue) {
                keyResultInformationMap.put(keyResultInformation.getId(), keyResultInformation);
            }

        } catch (final JsonParseException e) {
            // JsonParseException and JsonMappingException both extend IOException, so they have to
            // be caught before the general IOException handler to be wrapped instead of rethrown
            // as they are.
            LOGGER.error("Problem with parsing the json", e);
            throw new RuntimeException(e);
        } catch (final JsonMappingException e) {
            LOGGER.error("Problem with mapping the json to the object", e);
            throw new RuntimeException(e);
        } catch (final IOException e) {
            LOGGER.error("Problem with reading the file " + this.file.toString(), e);
            throw e;
        }
    }

    /**
     * Writes every entry in the map to the file, replacing its previous contents; the values
     * collection is written as a JSON array, each element through KeyResultInformation.serialize,
     * and an empty map writes an empty array. Entry order follows the HashMap and is not stable,
     * which read does not depend on. A missing file is created first, and if createNewFile reports
     * that it could not create it, a RuntimeException is thrown and nothing is written.
     */
    public void commitChanges() throws IOException, RuntimeException {

        if (!this.file.exists()) {
            try {
                if (!this.file.createNewFile()) {
                    throw new RuntimeException("Unable to create a new index file " + this.file.toString());
                }
            } catch (final IOException e) {
                LOGGER.error("Unable to create a new index file " + this.file.toString(), e);
                throw e;
            }
        }

        try {
            mapper.writeValue(file, keyResultInformationMap.values());
        } catch (final JsonGenerationException e) {
            LOGGER.error("Unable to generate the json", e);
            throw new RuntimeException(e);
        } catch (final JsonMappingException e) {
            LOGGER.error("Unable to map the json", e);
            throw new RuntimeException(e);
        } catch (final IOException e) {
            LOGGER.error("Unable to write the file " + this.file.toString(), e);
            throw e;
        }
    }

    /**
     * Adds the entry or replaces the one with the same id, in memory only; commitChanges must
     * follow for the change to reach the file.
     */
    public void update(final KeyResultInformation keyInformation) {
        ValidationUtils.checkNull(keyInformation);
        this.keyResultInformationMap.put(keyInformation.getId(), keyInformation);
    }

    /**
     * Removing an id that is not present does nothing; like update, this changes memory only.
     */
    public void removeKeyInformation(final UUID id) {
        ValidationUtils.checkNull(id);
        this.keyResultInformationMap.remove(id);
    }

    public boolean hasKeyInformation() {
        return !this.keyResultInformationMap.isEmpty();
    }

    /**
     * A read-only view, not a copy: later update and remove calls show through it, and callers
     * cannot change the map through it.
     */
    public Map<UUID, KeyResultInformation> getKeyResultInformationMap() {
        return Collections.unmodifiableMap(keyResultInformationMap);
    }

    public File getFile() {
        return file;
    }

    @Override
    public String toString() {
        return file.toString();
    }

    /**
     * Built from the file alone, matching equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((file == null) ? 0 : file.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final StoreIndex other = (StoreIndex) obj;
        if (file == null) {
            if (other.file != null) {
                return false;
            }
        } else if (!file.equals(other.file)) {
            return false;
        }
        return true;
    }

    /**
     * Immutable record of one stored result: its id, three timestamps, owner, visibility, result
     * type and queue state. Jackson writes it through serialize and reads it through the
     * deserializer named in the annotation. The field-name constants are used by both sides, so
     * the names written always match the names looked up.
     */
    @JsonDeserialize(using = KeyResultInformationDeserializer.class)
    public static class KeyResultInformation implements JsonSerializable {

        public static final String ID_FIELD = "id";
        public static final String QUEUED_FIELD = "queuedTime";
        public static final String INSERTION_FIELD = "insertionTime";
        public static final String EXPIRATION_FIELD = "expirationTime";
        public static final String USERNAME_FIELD = "username";
        public static final String VISIBILITY_FIELD = "visibility";
        public static final String TYPE_FIELD = "type";
        public static final String STATE_FIELD = "state";

        private final UUID id;
        private final Instant queuedTime;
        private final Instant insertionTime;
        private final Instant expirationTime;
        private final String username;
        private final ResultVisibility visibility;
        private final ResultType resultType;
        private final ReportExecutionQueueState state;

        /**
         * Each of the eight values goes through ValidationUtils.checkNull before being stored, and
         * with no setters the values stay fixed after construction.
         */
        public KeyResultInformation(final UUID id,
                                    final Instant queuedTime,
                                    final Instant insertionTime,
                                    final Instant expirationTime,
                                    final String username,
                                    final ResultVisibility visibility,
                                    final ResultType resultType,
                                    final ReportExecutionQueueState state) {
            ValidationUtils.checkNull(id);
            ValidationUtils.checkNull(queuedTime);
            ValidationUtils.checkNull(insertionTime);
            ValidationUtils.checkNull(expirationTime);
            ValidationUtils.checkNull(username);
            ValidationUtils.checkNull(visibility);
            ValidationUtils.checkNull(resultType);
            ValidationUtils.checkNull(state);

            this.id = id;
            this.queuedTime = queuedTime;
            this.insertionTime = insertionTime;
            this.expirationTime = expirationTime;
            this.username = username;
            this.visibility = visibility;
            this.resultType = resultType;
            this.state = state;
        }

        public UUID getId() {
            return id;
        }

        public Instant getQueuedTime() {
            return queuedTime;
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

        public ResultType getResultType() {
            return resultType;
        }

        public ReportExecutionQueueState getState() {
            return state;
        }

        @Override
        public void serialize(final JsonGenerator generator, final SerializerProvider provider) throws IOException {

            generator.writeStartObject();
            generator.writeStringField(ID_FIELD, id.toString());
            generator.writeStringField(QUEUED_FIELD, queuedTime.toString());
            generator.writeStringField(INSERTION_FIELD, insertionTime.toString());
            generator.writeStringField(EXPIRATION_FIELD, expirationTime.toString());
            generator.writeStringField(USERNAME_FIELD, username);

            generator.writeStringField(VISIBILITY_FIELD, VISIBILITY_STRINGER.toString(visibility));
            generator.writeStringField(TYPE_FIELD, RESULT_TYPE_STRINGER.toString(resultType));
            generator.writeStringField(STATE_FIELD, STATE_STRINGER.toString(state));

            generator.writeEndObject();
        }

        /**
         * Type information is ignored and the same plain object is written with no type id, which
         * is the shape the deserializer expects.
         */
        @Override
        public void serializeWithType(
                final JsonGenerator generator,
                final SerializerProvider provider,
                final TypeSerializer serializer)
                throws IOException {
            serialize(generator, provider);
        }

        /**
         * Combines all eight fields, the same set that equals compares.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((expirationTime == null) ? 0 : expirationTime.hashCode());
            result = prime * result + ((id == null) ? 0 : id.hashCode());
            result = prime * result + ((insertionTime == null) ? 0 : insertionTime.hashCode());
            result = prime * result + ((queuedTime == null) ? 0 : queuedTime.hashCode());
            result = prime * result + ((resultType == null) ? 0 : resultType.hashCode());
            result = prime * result + ((state == null) ? 0 : state.hashCode());
            result = prime * result + ((username == null) ? 0 : username.hashCode());
            result = prime * result + ((visibility == null) ? 0 : visibility.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final KeyResultInformation other = (KeyResultInformation) obj;
            if (expirationTime == null) {
                if (other.expirationTime != null) {
                    return false;
                }
            } else if (!expirationTime.equals(other.expirationTime)) {
                return false;
            }
            if (id == null) {
                if (other.id != null) {
                    return false;
                }
            } else if (!id.equals(other.id)) {
                return false;
            }
            if (insertionTime == null) {
                if (other.insertionTime != null) {
                    return false;
                }
            } else if (!insertionTime.equals(other.insertionTime)) {
                return false;
            }
            if (queuedTime == null) {
                if (other.queuedTime != null) {
                    return false;
                }
            } else if (!queuedTime.equals(other.queuedTime)) {
                return false;
            }
            if (resultType != other.resultType) {
                return false;
            }
            if (state != other.state) {
                return false;
            }
            if (username == null) {
                if (other.username != null) {
                    return false;
                }
            } else if (!username.equals(other.username)) {
                return false;
            }
            if (visibility != other.visibility) {
                return false;
            }
            return true;
        }
    }

    /**
     * Reads one entry object. The whole object is read into a tree first, so field order in the
     * file does not matter, but each of the eight fields has to be present, since node.get returns
     * null for an absent one. Unrecognised visibility, type or state text does not fail the read;
     * text that is not a valid UUID or instant makes UUID.fromString or Instant.parse throw.
     */
    private static class KeyResultInformationDeserializer extends JsonDeserializer<KeyResultInformation> {

        /**
         * Jackson creates this deserializer itself from the annotation on KeyResultInformation,
         * which needs a no-argument constructor.
         */
        public KeyResultInformationDeserializer() {
        }

        @Override
        public KeyResultInformation deserialize(final JsonParser parser, final DeserializationContext context)
                throws IOException {
            final JsonNode node = parser.getCodec().readTree(parser);

            final String id = node.get(KeyResultInformation.ID_FIELD).asText();
            final String queuedTime = node.get(KeyResultInformation.QUEUED_FIELD).asText();
            final String insertionTime = node.get(KeyResultInformation.INSERTION_FIELD).asText();
            final String expirationTime = node.get(KeyResultInformation.EXPIRATION_FIELD).asText();
            final String username = node.get(KeyResultInformation.USERNAME_FIELD).asText();
            final String visibilityText = node.get(KeyResultInformation.VISIBILITY_FIELD).asText();
            final String resultTypeText = node.get(KeyResultInformation.TYPE_FIELD).asText();
            final String stateText = node.get(KeyResultInformation.STATE_FIELD).asText();

            // Defaults used when the stored text is not recognised: PRIVATE, UNKNOWN and UNKNOWN,
            // each fallback logged as a warning so the rest of the entry is still loaded.
            ResultVisibility visibility = ResultVisibility.PRIVATE;
            try {
                visibility = VISIBILITY_STRINGER.fromString(visibilityText);
            } catch (ConversionException e) {
                LOGGER.warn("Unable to convert visibility, using private", e);
            }

            ResultType resultType = ResultType.UNKNOWN;
            try {
                resultType = RESULT_TYPE_STRINGER.fromString(resultTypeText);
            } catch (ConversionException e) {
                LOGGER.warn("Unable to convert result type, using unknown", e);
            }

            ReportExecutionQueueState state = ReportExecutionQueueState.UNKNOWN;
            try {
                state = STATE_STRINGER.fromString(stateText);
            } catch (ConversionException e) {
                LOGGER.warn("Unable to convert state, using unknown", e);
            }

            return new KeyResultInformation(
                    UUID.fromString(id),
                    Instant.parse(queuedTime),
                    Instant.parse(insertionTime),
                    Instant.parse(expirationTime),
                    username,
                    visibility,
                    resultType, state);
        }
    }
}
