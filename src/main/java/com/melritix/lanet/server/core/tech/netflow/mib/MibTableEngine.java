/*
 * Keeps what a flow table view needs for one device: its SNMP connection info, device serial, an
 * SNMP target, the field indexes to show and a map of StatObject values keyed by string. The
 * constructor resolves the SNMP target once through SnmpManager and builds a Close action. That
 * action calls closeConnection before it hides and disposes the parent frame. retrieveFlowData and
 * getFlowData return the same map instance.
 */
package com.melritix.lanet.server.core.tech.netflow.mib;

import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.ui.ActionBean;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.poller.domain.StatObject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JFrame;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MibTableEngine {

    private static final Logger LOGGER = LogManager.getLogger();

    private List<Integer> fieldList;
    private Map<String, StatObject> dataMap;
    private SnmpConnectionInfo snmpInfo;
    private SnmpTarget target;
    private DeviceSerial serial;
    private Action closeAction;

    /**
     * None of the arguments is null-checked here; a null snmpInfo or serial only surfaces later in
     * getSnmpInfo or retrieveFlowData.
     */
    public MibTableEngine(SnmpManager snmpManager, SnmpConnectionInfo snmpConnectionInfo, DeviceSerial deviceSerial, JFrame parent) {
        this.snmpInfo = snmpConnectionInfo;
        this.serial = deviceSerial;
        this.fieldList = buildFieldList();
        this.target = snmpManager.getSnmpTarget(snmpConnectionInfo);
        this.dataMap = new HashMap<>();
        this.closeAction = new ActionBean()
                .setName("Close")
                .setActionListener(new ActionListener() {
                    // The parent frame is captured by the listener, so the Close action always
                    // acts on the frame given at construction.
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        closeConnection();
                        parent.setVisible(false);
                        parent.dispose();
                    }
                });
    }

    public Action getCloseAction() {
        return this.closeAction;
    }

    /**
     * Throws an IllegalArgumentException when the engine was built with null connection info,
     * instead of returning null.
     */
    public SnmpConnectionInfo getSnmpInfo() throws IllegalArgumentException {
        if (this.snmpInfo == null) throw new IllegalArgumentException("snmpInfo is null");
        else return this.snmpInfo;
    }

    public List<Integer> getFieldList() {
        return this.fieldList;
    }

    /**
     * Scans indexes 1 through 26 and keeps the 18 that are not ignored: 3, 4, 6, 7, 9 to 19, 21,
     * 24 and 25.
     */
    private List<Integer> buildFieldList() {
        List<Integer> list = new ArrayList<>();
        for (int field = 1; field < MibIgnoredField.maxOID + 1; field++) {
            if (!MibIgnoredField.isIgnoredField(field)) list.add(field);
        }
        return list;
    }

    public Map<String, StatObject> retrieveFlowData() throws SnmpException {
        // Both checks throw IllegalArgumentException, which is unchecked, despite the
        // SnmpException in the signature.
        if (this.serial == null) throw new IllegalArgumentException("serial is null");
        if (this.snmpInfo == null) throw new IllegalArgumentException("snmpInfo is null");
        return this.dataMap;
    }

    public Map<String, StatObject> getFlowData() {
        return this.dataMap;
    }

    public void closeConnection() {

    }
}
