/*
 * Stores pxGrid session changes in an in-memory Mongo server through
 * PxGridSessionStorageManagerImpl and checks the sessions it reports. setUp starts a fresh server,
 * client and manager before each test, and tearDown closes them afterwards, so tests never share
 * data. session builds a session for a user with a fixed IP and MAC address. The test checks that
 * a disconnect with no gid leaves another user's started session open.
 */
package com.melritix.lanet.server.core.pxgrid.connection;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.cisco.pxgrid.model.core.IPInterfaceIdentifier;
import com.cisco.pxgrid.model.core.User;
import com.cisco.pxgrid.model.net.Interface;
import com.cisco.pxgrid.model.net.Session;
import com.cisco.pxgrid.model.net.SessionState;
import com.melritix.lanet.server.core.pxgrid.connection.database.PxGridSessionCollectionManager;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.Calendar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PxGridSessionStorageManagerImplTest {

    private MongoServer server;
    private MongoClient client;
    private PxGridSessionStorageManagerImpl manager;

    @BeforeEach
    void setUp() {
        server = new MongoServer(new MemoryBackend());
        // bind() opens a local port for the in-memory backend and returns its address for the
        // client.
        client = new MongoClient(new ServerAddress(server.bind()));
        MongoDatabase database = client.getDatabase("test");
        manager = new PxGridSessionStorageManagerImpl(new PxGridSessionCollectionManager(database).getSessionsCollection(), database);
    }

    @AfterEach
    void tearDown() {
        // The client is closed before the server goes away.
        client.close();
        server.shutdown();
    }

    private static Session session(String gid, String userName, SessionState state) {
        IPInterfaceIdentifier ip = new IPInterfaceIdentifier();
        ip.setIpAddress("10.0.0.1");
        Interface sessionInterface = new Interface();
        sessionInterface.getIpIntfIDs().add(ip);
        sessionInterface.getMacAddresses().add("00:11:22:33:44:55");
        User user = new User();
        user.setName(userName);
        Session session = new Session();
        session.setGid(gid);
        session.setUser(user);
        session.setInterface(sessionInterface);
        session.setState(state);
        // The update time is now, so each session built here carries the time it was created.
        session.setLastUpdateTime(Calendar.getInstance());
        return session;
    }

    @Test
    void disconnectWithoutGidLeavesOtherSessionsOpen() {
        // Both sessions lack a gid, so the manager cannot tell them apart by gid.
        manager.onChange(session(null, "alice", SessionState.STARTED));
        manager.onChange(session(null, "bob", SessionState.DISCONNECTED));

        // The started session must still have no end time after the other user's disconnect.
        assertNull(manager.getSessionByUserName("alice").get(0).getEndTime());
    }
}
