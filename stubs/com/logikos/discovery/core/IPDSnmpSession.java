// Stand-in for the proprietary NetFerret discovery library (com.logikos.discovery), which no Maven
// repository serves. It discovers devices over SNMP with the served snmp4j 2.8.1.
// The SNMP session of one discovery run: its own USM, so v3 users never touch the process-wide one.
package com.logikos.discovery.core;

import com.logikos.discovery.snmp.protocol.AtiPdu;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.CounterSupport;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

final class IPDSnmpSession implements Closeable {

    private final Snmp snmp;
    private final USM usm;
    private final TableUtils tableUtils;

    IPDSnmpSession() throws IOException {
        SecurityProtocols protocols = SecurityProtocols.getInstance();
        protocols.addDefaultProtocols();
        protocols.addPrivacyProtocol(new Priv3DES());
        protocols.addPrivacyProtocol(new PrivAES192());
        protocols.addPrivacyProtocol(new PrivAES256());
        byte[] engineId = MPv3.createLocalEngineID();
        usm = new USM(protocols, new OctetString(engineId), 0);
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(engineId, null, protocols,
                SecurityModels.getCollection(new SecurityModel[]{usm}), CounterSupport.getInstance()));
        snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping());
        snmp.listen();
        tableUtils = new TableUtils(snmp, new DefaultPDUFactory(PDU.GETBULK));
    }

    void register(IPDCredential credential) {
        credential.register(usm);
    }

    /** The response, or null on timeout or an error status. */
    PDU send(Target target, int type, List<VariableBinding> bindings) throws IOException {
        PDU pdu = DefaultPDUFactory.createPDU(target, type);
        for (VariableBinding binding : bindings) {
            pdu.add(new VariableBinding(binding.getOid()));
        }
        ResponseEvent event = snmp.send(pdu, target);
        PDU response = event == null ? null : event.getResponse();
        return response == null || response.getErrorStatus() != PDU.noError ? null : response;
    }

    PDU get(Target target, List<VariableBinding> bindings) throws IOException {
        return send(target, PDU.GET, bindings);
    }

    AtiPdu send(Target target, AtiPdu request) throws IOException {
        PDU response = send(target, request.getMsgType(), request.getVariableBindings());
        return response == null ? null : new AtiPdu(response);
    }

    /** The rows of a table; rows that came back with an error are left out. */
    List<TableEvent> table(Target target, OID... columns) {
        List<TableEvent> rows = tableUtils.getTable(target, columns, null, null);
        rows.removeIf(row -> row.isError() || row.getColumns() == null);
        return rows;
    }

    @Override
    public void close() throws IOException {
        snmp.close();
    }
}
