/*
 * Wraps another RoutingNeighborService so that each client only receives routing entries for
 * devices its user may view. Client listeners are grouped by the session's username. The first
 * listener of a user creates a recipient list and one UserRestrictedRoutingDataListener, which is
 * registered with the delegate, and later listeners only add their client stream id to that list.
 * Delegate events are filtered against the user's current device access and then broadcast to that
 * list. When a user's device access changes, devices that became hidden are sent as empty entries
 * and the delegate re-fires its state. The username map is shared by add, remove, the
 * recipient-removed callback and the access-change listener, all under listenerLock.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientListCallback;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientRemovedEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserManagerBulkEvent;
import com.melritix.lanet.commons.core.user.UserManagerEvent;
import com.melritix.lanet.commons.core.user.UserManagerListener;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.dto.routing.RoutingDataEvent;
import com.melritix.lanet.commons.remote.dto.routing.RoutingDeviceDto;
import com.melritix.lanet.commons.remote.service.RoutingDataListener;
import com.melritix.lanet.commons.remote.service.RoutingNeighborService;
import com.melritix.lanet.server.core.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSPRoutingNeighborService implements RoutingNeighborService {

    private static final Logger LOGGER = LogManager.getLogger();

    private final UserManager userManager;
    private final SdfConfigManager configManager;
    private final ClientStreamSender sender;
    private final RoutingNeighborService routingNeighborService;

    private final Object listenerLock = new Object();
    @GuardedBy("listenerLock")
    private final Map<String, UserRestrictedRoutingDataListener> usernameToDataListenerMap = new HashMap<>();

    public SSPRoutingNeighborService(RoutingNeighborService routingNeighborService,
                                     UserManager userManager,
                                     SdfConfigManager configManager,
                                     ClientStreamSender sender) {
        ValidationUtils.checkNull(routingNeighborService, "RoutingNeighbor service is null");
        ValidationUtils.checkNull(userManager, "userManager is null");
        ValidationUtils.checkNull(configManager, "configManager is null");
        ValidationUtils.checkNull(sender, "ClientStreamSender is null");

        this.userManager = userManager;
        // The listener stays registered for the life of this object so access changes reach the
        // per-user listeners; it reads configManager only when an event arrives, after the
        // constructor has finished.
        this.userManager.addUserManagerListener(new UserDeviceAccessChangeListener());
        this.configManager = configManager;
        this.sender = sender;
        this.routingNeighborService = routingNeighborService;
    }

    @Override
    public void addListener(RoutingDataListener eventListener) {
        ValidationUtils.checkNull(eventListener, "Routing neighbor listener is null");
        // Listeners are keyed by the calling session's user; without a username nothing is
        // registered and only a warning is logged.
        String username = CurrentSession.getUsernameOrNull();
        if (username != null) {
            synchronized (listenerLock) {
                UserRestrictedRoutingDataListener restrictedListener = usernameToDataListenerMap.get(username);
                // Only the first listener of a user builds the recipient list, its removal
                // callback and the restricted listener, so the delegate sees one registration per
                // username however many clients that user has.
                if (restrictedListener == null) {
                    ClientStreamSender.RecipientList newRecipientList = sender.createRecipientList();
                    newRecipientList.addRecipientCallback(new RecipientCallback(username));
                    restrictedListener = new UserRestrictedRoutingDataListener(newRecipientList, userManager, username);
                    usernameToDataListenerMap.put(username, restrictedListener);
                    routingNeighborService.addListener(restrictedListener);
                }

                ClientStreamSender.RecipientList recipientList = restrictedListener.getRecipientList();
                // Every call, including the first, adds the caller's client stream to the user's
                // shared recipient list.
                recipientList.addRecipient(sender.getClientStreamId(eventListener));
            }
        } else {
            LOGGER.warn(new IllegalStateException("username is null"));
        }
    }

    @Override
    public void removeListener(RoutingDataListener eventListener) {
        ValidationUtils.checkNull(eventListener, "Routing neighbor listener is null");
        String username = CurrentSession.getUsernameOrNull();
        if (username != null) {
            synchronized (listenerLock) {
                UserRestrictedRoutingDataListener restrictedListener = usernameToDataListenerMap.get(username);
                if (restrictedListener != null) {
                    // Removal relies on the same session username as addListener; a listener
                    // registered under another user's session is not found here.
                    restrictedListener.getRecipientList().removeRecipient(sender.getClientStreamId(eventListener));

                    // When the last client stream of the user is gone, both the map entry and the
                    // delegate registration are dropped, so the next addListener builds a fresh
                    // recipient list and listener.
                    if (restrictedListener.getRecipientList().size() == 0) {
                        usernameToDataListenerMap.remove(username);
                        routingNeighborService.removeListener(restrictedListener);
                    }
                }
            }
        } else {
            LOGGER.warn(new IllegalStateException("username is null"));
        }
    }

    @Override
    public void fireState() {
        routingNeighborService.fireState();
    }

    /**
     * Returns the incoming event unchanged when the user has all-view access. Otherwise it builds
     * a new event from a copy of the data, so the incoming event's list is left untouched, and
     * drops each pair whose device serial the user cannot view. Example: data for devices A, B and
     * C with view access to B only yields a new event holding just B's pair.
     */
    private static RoutingDataEvent sanitizeEvent(RoutingDataEvent event, UserDeviceAccess userDeviceAccess) {
        ValidationUtils.checkNull(event);
        ValidationUtils.checkNull(userDeviceAccess);

        if (!userDeviceAccess.getEffectiveAllViewAccess()) {
            List<Pair<DeviceSerial, RoutingDeviceDto>> data = new ArrayList<>(event.getData());

            Iterator<Pair<DeviceSerial, RoutingDeviceDto>> iterator = data.listIterator();
            while (iterator.hasNext()) {
                Pair<DeviceSerial, RoutingDeviceDto> pair = iterator.next();
                DeviceSerial deviceSerial = pair.getFirst();

                if (!userDeviceAccess.hasViewAccess(deviceSerial)) {
                    iterator.remove();
                }
            }

            return new RoutingDataEvent(data);
        } else {
            return event;
        }
    }

    /**
     * One instance per username sits between the delegate and that user's recipient list, so
     * filtering runs once per event per user rather than once per client.
     */
    private static class UserRestrictedRoutingDataListener implements RoutingDataListener {

        private final ClientStreamSender.RecipientList recipientList;
        private final UserManager userManager;
        private final String username;

        public UserRestrictedRoutingDataListener(ClientStreamSender.RecipientList recipientList,
                                                 UserManager userManager,
                                                 String username) {
            ValidationUtils.checkNull(recipientList);
            ValidationUtils.checkNull(userManager);
            ValidationUtils.checkEmptyString(username);

            this.recipientList = recipientList;
            this.userManager = userManager;
            this.username = username;
        }

        public ClientStreamSender.RecipientList getRecipientList() {
            return recipientList;
        }

        @Override
        public void dataFired(RoutingDataEvent deviceDataEvent) {
            try {
                // Access is looked up on every event, so a change in the user's rights applies to
                // the next event without re-registering.
                UserDeviceAccess userDeviceAccess = userManager.getUserDeviceAccess(username);
                RoutingDataEvent sanitizedEvent = SSPRoutingNeighborService.sanitizeEvent(deviceDataEvent, userDeviceAccess);
                RoutingDataListener sender = recipientList.getBeanInvocationSender(RoutingDataListener.class);
                sender.dataFired(sanitizedEvent);
            } catch (NoSuchUserException nsue) {
                LOGGER.error("Failed to fire routing neighbor event for user " + username, nsue);
            }
        }
    }

    /**
     * Registered on each user's recipient list so that when client streams are removed by the list
     * itself, the user's entry is torn down the same way removeListener does it.
     */
    private class RecipientCallback implements RecipientListCallback {

        private final String username;

        public RecipientCallback(String username) {
            ValidationUtils.checkEmptyString(username);
            this.username = username;
        }

        public void recipientRemoved(RecipientRemovedEvent event) {
            ClientStreamSender.RecipientList recipientList = event.getRecipientList();
            synchronized (listenerLock) {
                // The size is checked inside the lock so the teardown cannot interleave with an
                // addListener for the same user.
                if (recipientList.size() == 0) {
                    UserRestrictedRoutingDataListener restrictedListener = usernameToDataListenerMap.remove(username);
                    // Detaches this callback before the delegate registration is dropped, so the
                    // discarded recipient list no longer reports to this service.
                    restrictedListener.getRecipientList().removeRecipientCallback(this);
                    routingNeighborService.removeListener(restrictedListener);
                }
            }
        }
    }

    private class UserDeviceAccessChangeListener implements UserManagerListener {

        @Override
        public void userManagerEvent(UserManagerEvent event) {
            // Only device-access changes matter here; all other user manager event types are
            // ignored.
            if (event.getType() == UserManagerEvent.Type.USER_DEVICE_ACCESS_CHANGED) {
                synchronized (listenerLock) {
                    // Users without a registered client stream are skipped, because there is no
                    // recipient list to notify.
                    UserRestrictedRoutingDataListener restrictedListener = usernameToDataListenerMap.get(event.getUsername());
                    if (restrictedListener != null) {
                        UserDeviceAccess oldDeviceAccess = event.getOldUserDeviceAccess();
                        UserDeviceAccess newDeviceAccess = event.getUserDeviceAccess();

                        List<DeviceSerial> oldViewableDevices = getViewableDevices(oldDeviceAccess);
                        List<DeviceSerial> newViewableDevices = getViewableDevices(newDeviceAccess);
                        // Holds devices viewable under the old access but not under the new.
                        // Example: old view set {A, B, C} and new set {B} gives {A, C}. Newly
                        // visible devices are not in this set; they reach the user through the
                        // fireState call below.
                        Set<DeviceSerial> removedDevices = CollectionUtils.setDifference(oldViewableDevices, newViewableDevices);

                        if (!removedDevices.isEmpty()) {
                            List<Pair<DeviceSerial, RoutingDeviceDto>> data = new ArrayList<>();
                            for (DeviceSerial removedDevice : removedDevices) {
                                RoutingDeviceDto routingDto = createEmptyRoutingDto(removedDevice);
                                // A device without DeviceInfo gets no entry, so the event may hold
                                // fewer pairs than there are removed devices.
                                if (routingDto != null) {
                                    data.add(ImmutablePair.makePair(removedDevice, routingDto));
                                }
                            }

                            RoutingDataEvent routingDataEvent = new RoutingDataEvent(data);

                            RoutingDataListener sender = restrictedListener.getRecipientList().getBeanInvocationSender(RoutingDataListener.class);
                            // Sent straight to this user's recipients without sanitizeEvent, since
                            // the entries carry only serials and names of the hidden devices.
                            sender.dataFired(routingDataEvent);
                        }

                        // Re-send the full state to all listeners.
                        routingNeighborService.fireState();
                    }
                }
            }
        }

        /**
         * Bulk user manager events trigger no update.
         */
        @Override
        public void userManagerBulkEvent(UserManagerBulkEvent event) {
        }

        /**
         * Builds an entry holding only the serial and the device's system name, which clients
         * receive for devices that are no longer visible; returns null and logs a warning when the
         * config manager has no DeviceInfo for the serial.
         */
        private RoutingDeviceDto createEmptyRoutingDto(DeviceSerial deviceSerial) {
            RoutingDeviceDto routingDto = new RoutingDeviceDto(deviceSerial);

            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
            if (deviceInfo != null) {
                routingDto.setDeviceName(deviceInfo.getSystemName());
                return routingDto;
            }
            LOGGER.warn("DeviceInfo is null for " + deviceSerial.getSerialString());
            return null;
        }

        /**
         * Filters the config manager's full device serial list by view access, so old and new
         * access are both measured against the same current device list.
         */
        private List<DeviceSerial> getViewableDevices(UserDeviceAccess userDeviceAccess) {
            List<DeviceSerial> deviceSerials = new ArrayList<>(configManager.getDeviceSerials());

            Iterator<DeviceSerial> iterator = deviceSerials.iterator();
            while (iterator.hasNext()) {
                DeviceSerial deviceSerial = iterator.next();
                if (!userDeviceAccess.hasViewAccess(deviceSerial)) {
                    iterator.remove();
                }
            }

            return deviceSerials;
        }
    }
}
