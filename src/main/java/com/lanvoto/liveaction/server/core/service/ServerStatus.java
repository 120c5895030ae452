package com.lanvoto.liveaction.server.core.service;

import com.melritix.commons.util.ValidationUtils;
import com.lanvoto.liveaction.server.core.service.ServerStatusService.ServerStatusEnum;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instances of this class are used by the {@link ServerStatusService} to hold onto the reported status, the
 * associated message and the LiveAction version. This class is serializeable for inter-process communication.
 */
@SuppressWarnings("serial")
public final class ServerStatus implements Serializable {

    /** Logger. */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Changing this value makes streams written with the old value fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = -492430111184828960L;
    /** The current serialization version number. */
    static final int SERIALIZATION_VERSION_NUMBER = 2;

    // Serialization name fields.
    private static final String CURRENT_LIVEACTION_VERSION = "currentLiveActionVersion";
    private static final String SERIALIZATION_VERSION = "serializationVersion";
    private static final String SERVER_STATUS = "serverStatus";
    private static final String FIRST_MESSAGE = "firstMessage";
    private static final String SECOND_MESSAGE = "secondMessage";
    private static final String IS_ERROR_STATUS = "isErrorStatus";

    /** Version string used when no LiveAction version is given. */
    public static final String UNKNOWN_VERSION = "Unknown";
    /** Version string used when a deserialized object carries no LiveAction version. */
    private static final String OLD_LIVEACTION_VERSION_NUMBER = "pre-2.7";

    /**
     * Fields of the serialized form. An ERROR status is written as UNKNOWN together with the isErrorStatus flag and
     * is restored to ERROR when the object is read back in.
     */
    private static final ObjectStreamField[] serialPersistentFields = {
        new ObjectStreamField(CURRENT_LIVEACTION_VERSION, String.class),
        new ObjectStreamField(SERIALIZATION_VERSION, int.class),
        new ObjectStreamField(SERVER_STATUS, ServerStatusEnum.class),
        new ObjectStreamField(FIRST_MESSAGE, String.class),
        new ObjectStreamField(SECOND_MESSAGE, String.class),
        new ObjectStreamField(IS_ERROR_STATUS, boolean.class)
    };
    /**
     * These fields are not final because readObject assigns them after the object is created.
     */
    private ServerStatusEnum serverStatus;
    private String message;

    private String currentLiveActionVersion;

    /**
     * Constructor.
     *
     * @param serverStatus The server status.
     * @param message The message associated with the server status.
     * @param currentLiveActionVersion The text version of the LiveAction version number.
     */
    public ServerStatus(ServerStatusEnum serverStatus, String message, String currentLiveActionVersion) {
        ValidationUtils.checkNull(serverStatus);
        ValidationUtils.checkEmptyString(message);

        this.serverStatus = serverStatus;
        this.message = message;
        // Both null and "" become "Unknown", so getCurrentLiveActionVersion never returns null for
        // a constructed object.
        if (currentLiveActionVersion == null || currentLiveActionVersion.isEmpty()) {
            this.currentLiveActionVersion = ServerStatus.UNKNOWN_VERSION;
        }
        else {
            this.currentLiveActionVersion = currentLiveActionVersion;
        }
    }

    /**
     * Gets the server status.
     *
     * @return The server status.
     */
    public ServerStatusEnum getServerStatus() {
        return serverStatus;
    }

    /**
     * Gets the message associated with the server status.
     *
     * @return The message associated with the server status.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Gets current version number.
     *
     * @return The version number string.
     */
    public String getCurrentLiveActionVersion() {
        return currentLiveActionVersion;
    }

    @Override
    public boolean equals(Object object) {
        // Equality and hashCode ignore currentLiveActionVersion. Two statuses that differ only in
        // version are equal and share a hash.
        if (!(object instanceof ServerStatus)) {
            return false;
        }

        ServerStatus status = (ServerStatus) object;
        return
                status.serverStatus == serverStatus
                && Objects.equals(status.message, message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverStatus, message);
    }

    @Override
    public String toString() {
        String toString = "ServerStatus=[serverStatus=" + serverStatus + ", message=" + message;
        toString += ", currentLiveActionVersion=" + currentLiveActionVersion + "]";

        return toString;
    }

    /**
     * Writes the persistent fields.
     *
     * @param oos output stream
     * @throws IOException throws in write process
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        ObjectOutputStream.PutField fields = oos.putFields();

        fields.put(CURRENT_LIVEACTION_VERSION, currentLiveActionVersion);
        fields.put(SERIALIZATION_VERSION, SERIALIZATION_VERSION_NUMBER);
        fields.put(FIRST_MESSAGE, message);
        // The second message is always written empty; readObject never reads it back.
        fields.put(SECOND_MESSAGE, "");

        // Only ERROR is rewritten. Every other status is written as itself with the flag false.
        switch (serverStatus) {
            case ERROR:
                fields.put(SERVER_STATUS, ServerStatusEnum.UNKNOWN);
                fields.put(IS_ERROR_STATUS, true);
                break;
            default:
                fields.put(SERVER_STATUS, serverStatus);
                fields.put(IS_ERROR_STATUS, false);
                break;
        }
        oos.writeFields();
    }

    /**
     * dictate how to reconstruct an object from serialized fields.
     *
     * @param ois input stream
     * @throws IOException throws in read process.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField fields = ois.readFields();

        // A stream without these fields yields UNKNOWN, an empty message and "pre-2.7".
        serverStatus = (ServerStatusEnum) fields.get(SERVER_STATUS, ServerStatusEnum.UNKNOWN);
        message = fields.get(FIRST_MESSAGE, "").toString();

        // If the serialized object is from before the CURRENT_LIVEACTION_VERSION field was introduced, fill in the
        // appropriate string for the missing part of the string.
        currentLiveActionVersion = fields.get(CURRENT_LIVEACTION_VERSION, OLD_LIVEACTION_VERSION_NUMBER).toString();
        // This also fires when a stream really carries "pre-2.7" as its version, since only the
        // string is compared.
        if (currentLiveActionVersion.equals(OLD_LIVEACTION_VERSION_NUMBER)) {
            String message = "Old version of ServerStatus was deserialized. (Version: " + currentLiveActionVersion
                    + ")";
            LOGGER.warn(message);
        }

        boolean isError = fields.get(IS_ERROR_STATUS, false);
        // The flag is applied after every other field, so an ERROR status survives the round trip
        // even though the stream holds UNKNOWN for it.
        if (isError) {
            serverStatus = ServerStatusEnum.ERROR;
        }
    }
}
