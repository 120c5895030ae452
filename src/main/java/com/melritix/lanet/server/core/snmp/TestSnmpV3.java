/*
 * Drives SNMPv3 requests against a fixed list of devices to exercise SnmpTarget operations. main
 * opens a UDP transport, wraps it in one LiveActionSnmp session, registers a user security model
 * and starts listening. It then builds one SnmpV3Target per address and hands each to threadTest,
 * so every device is polled on its own thread while all threads share that single session. The
 * other helpers each set OID, repetition or context values on a target before one fetch call and
 * then log what comes back; these values are stored on the target, so they must be set before each
 * fetch.
 */
package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.Snmp3ConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpAuthProtocol;
import com.melritix.lanet.commons.core.snmp.SnmpEncProtocol;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.mib.CiscoConfigManMib;
import com.melritix.lanet.commons.mib.CiscoMemoryPoolMib;
import com.melritix.lanet.commons.mib.CiscoProcessMib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.TableEvent;

public class TestSnmpV3 {

	private static final Logger LOGGER = LogManager.getLogger();

	public static void main(String[] args) throws IOException {

		Log4jUtils.configureConsoleAppender();

		TransportMapping transport;
		try {
			// UdpAddress(0) binds port 0, so the operating system picks a free local port; if
			// binding fails the error is logged and null is passed on to LiveActionSnmp.
			transport = new DefaultUdpTransportMapping(new UdpAddress(0));
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			transport = null;
		}
		final LiveActionSnmp snmp = new LiveActionSnmp(transport);

		// The USM gets a freshly created local engine ID and an engine-boots value of 0; adding it
		// to the SecurityModels singleton makes it visible process-wide rather than to this
		// session alone.
		final USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
		SecurityModels.getInstance().addSecurityModel(usm);

		// listen() starts processing incoming messages on the transport; it runs once here, before
		// any target sends a request.
		snmp.listen();

		final List<String> ipAddresses = new ArrayList<>();
		ipAddresses.add("192.168.1.13");
		ipAddresses.add("10.252.1.1");
		ipAddresses.add("10.252.1.11");
		ipAddresses.add("10.252.1.12");
		ipAddresses.add("10.252.1.13");
		ipAddresses.add("10.252.1.14");
		ipAddresses.add("10.252.1.15");
		ipAddresses.add("10.252.1.16");
		ipAddresses.add("10.252.1.17");
		ipAddresses.add("192.168.1.151");
		ipAddresses.add("192.168.1.152");
		ipAddresses.add("192.168.1.153");

		final List<SnmpTarget> targets = new ArrayList<>();

		for (final String ipAddress : ipAddresses) {

			// Every target uses port 161, the same security name, MD5 authentication and AES
			// privacy; only the address differs.
			final Snmp3ConnectionInfo connectionInfo = new Snmp3ConnectionInfo(new Ipv4Address(ipAddress), 161, "authPrivMd5Aes", SnmpAuthProtocol.MD5, SnmpEncProtocol.AES, "<snmp-password>", "<snmp-password>");

			final SnmpTarget target = new SnmpV3Target(snmp, connectionInfo);
			targets.add(target);
		}

		// targets was filled from ipAddresses in the same order, so index i pairs each target with
		// its own address. Each call returns as soon as its thread starts, so main finishes while
		// the polling threads keep running.
		for (int i = 0; i < ipAddresses.size(); i++) {
			threadTest(targets.get(i), ipAddresses.get(i));
		}

	}

	private static void syncTest(final List<SnmpTarget> targets, final List<String> ipAddresses) {

		// The outer loop runs exactly once (j < 1): it logs every address with a separator, then
		// sleeps one second.
		for (int j = 0; j < 1; j++) {

			for (int i = 0; i < ipAddresses.size(); i++) {
				LOGGER.info("\n***" + ipAddresses.get(i) + "***");
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				LOGGER.fatal("", ex);
			}
		}
	}

	/**
	 * The thread issues 1000 back-to-back GETBULK requests on one target and sleeps a single time
	 * after the loop, not between requests.
	 */
	private static void threadTest(final SnmpTarget target, final String ipAddress) {

		final Thread t = new Thread() {
			@Override
			public void run() {
				for (int i = 0; i < 1000; i++) {
					testGetBulk(target);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					LOGGER.fatal("", ex);
				}
			}
		};
		t.start();
	}

	/**
	 * The same column is read under three contexts in turn; because setContext changes the
	 * target's state, each getColumn call uses the context set just before it.
	 */
	private static void testContext(final SnmpTarget target) {

		target.setOid(SnmpValues.dot1dTpFdbPort.getOid());
		target.setTimeoutSeconds(10);
		target.setNonRepeaters(0);
		target.setMaxRepetitions(50);

		LOGGER.info("\nContext 1\n");
		target.setContext("vlan-1");
		getColumn(target);

		LOGGER.info("\nContext 10\n");
		target.setContext("vlan-10");
		getColumn(target);

		LOGGER.info("\nContext empty string\n");
		target.setContext("");
		getColumn(target);
	}

	private static void getColumn(final SnmpTarget target) {
		try {

			int i = 1;
			for (final SnmpVarBind varBind : target.getColumn()) {

				// removeHead strips the column prefix and leaves the row index, which
				// convertMacOidToLong turns into a MAC only when it has exactly six
				// sub-identifiers.
				final Oid macOid = varBind.getOid().removeHead(SnmpValues.dot1dTpFdbPort.getOid());

				LOGGER.info(macOid + " " + new MacAddress(TestSnmpV3.convertMacOidToLong(macOid)));

				final SnmpVar var = varBind.getVariable();
				LOGGER.info(i + " VarBind: " + varBind + " VarBind.get: " + varBind.getVariableString() + " " + var + " " + (var instanceof SnmpVarString) + " " + (var instanceof SnmpVarLong));
				i++;
			}
		} catch (final SnmpException ex) {
			LOGGER.info("", ex);
		}
	}

	/**
	 * Packs a six-part OID into a 48-bit value with the first sub-identifier as the most
	 * significant byte; any other size returns 0. Example: 0.26.43.60.77.94 gives 0x001A2B3C4D5E.
	 */
	private static long convertMacOidToLong(final Oid oid) {
		long macAddress = 0;

		if (oid.size() != 6) {
			return 0;
		}

		// i counts down from 5 to 0 as a byte shift while 5 - i reads the OID from index 0 upward,
		// so index 0 is shifted by 40 bits and index 5 by 0. Values are ORed in without masking,
		// so a sub-identifier above 255 overlaps the next higher byte.
		for (int i = 5; i >= 0; i--) {
			final long sub = oid.get(5 - i);
			macAddress |= sub << i * 8;
		}

		return macAddress;

	}

	private static void testGetVar(final SnmpTarget target) {

		LOGGER.info("**testGetVar**");

		// The list mixes instance OIDs (with .0 appended) and one bare OID, so getVarBind is tried
		// on both forms; each OID is fetched separately, and a failure is logged without ending
		// the loop.
		final List<Oid> oids = Arrays.asList(SnmpValues.sysName.getOid().append(0), SnmpValues.CHASSIS_ID.getOid().append(0), SnmpValues.CHASSIS_ID.getOid(), SnmpValues.sysUpTime.getOid().append(0));

		for (int i = 0; i < oids.size(); i++) {
			target.setOid(oids.get(i));

			try {
				final SnmpVarBind varBind = target.getVarBind();
				final SnmpVar var = varBind.getVariable();

				LOGGER.info("VarBind: " + varBind + " VarBind.get: " + varBind.getVariableString() + " " + var + " " + (var instanceof SnmpVarString) + " " + (var instanceof SnmpVarLong));
			} catch (final SnmpException ex) {
				LOGGER.info("", ex);
			}
		}
	}

	private static void testGetVarString(final SnmpTarget target) {

		LOGGER.info("**testGetVarString**");

		final List<Oid> oids = Arrays.asList(SnmpValues.sysName.getOid().append(0), SnmpValues.CHASSIS_ID.getOid().append(0), SnmpValues.CHASSIS_ID.getOid(), SnmpValues.sysUpTime.getOid().append(0));

		for (int i = 0; i < oids.size(); i++) {
			target.setOid(oids.get(i));

			try {
				final String var = target.getVarString();
				LOGGER.info(var);
			} catch (final SnmpException ex) {
				LOGGER.info("", ex);
			}
		}
	}

	private static void testGetVarBinds(final SnmpTarget target) {

		LOGGER.info("**testGetVarBind**");

		final List<Oid> oids = Arrays.asList(SnmpValues.sysName.getOid().append(0), SnmpValues.CHASSIS_ID.getOid().append(0), SnmpValues.CHASSIS_ID.getOid(), SnmpValues.sysUpTime.getOid().append(0));

		// setOids replaces the request OIDs so all four go out in one getVarBinds call; a single
		// SnmpException drops the whole batch.
		target.setOids(oids);

		try {
			final List<SnmpVarBind> varArray = target.getVarBinds();

			for (int i = 0; i < varArray.size(); i++) {
				final SnmpVar var = varArray.get(i).getVariable();
				LOGGER.info("VarBind: " + varArray.get(i) + " VarBind.get: " + varArray.get(i).getVariableString() + " " + var + " " + (var instanceof SnmpVarString) + " " + (var instanceof SnmpVarLong));
			}
		} catch (final SnmpException ex) {
			LOGGER.info("", ex);
		}
	}

	private static void testGetBulkNonRepeaters(final SnmpTarget target) {

		LOGGER.info("**testGetBulk**");

		final List<Oid> oids = Arrays.asList(SnmpValues.sysUpTime.getOid(), CiscoProcessMib.cpmCPUTotal1minRev.getOid(), CiscoMemoryPoolMib.ciscoMemoryPoolFree.getOid(), CiscoMemoryPoolMib.ciscoMemoryPoolUsed.getOid(), CiscoConfigManMib.ccmHistoryRunningLastChanged.getOid(),
				CiscoConfigManMib.ccmHistoryRunningLastSaved.getOid(), CiscoConfigManMib.ccmHistoryStartupLastChanged.getOid());
		target.setOids(oids);
		// nonRepeaters equals the list size (7) and maxRepetitions is 0, so every OID is a
		// non-repeater and GETBULK returns at most one successor for each, as a GETNEXT would.
		target.setNonRepeaters(7);
		target.setMaxRepetitions(0);

		try {
			final List<SnmpVarBind> varBindList = target.getBulkVarBinds();

			for (final SnmpVarBind varBind : varBindList) {
				final SnmpVar var = varBind.getVariable();
				LOGGER.info("VarBind: " + varBind + " VarBind.get: " + varBind.getVariableString() + " " + var + " " + (var instanceof SnmpVarString) + " " + (var instanceof SnmpVarLong));
			}
		} catch (final SnmpException ex) {
			LOGGER.info("", ex);
		}
	}

	private static void testGetBulk(final SnmpTarget target) {

		final List<Oid> oids = new ArrayList<>(
			Arrays.asList(SnmpValues.sysUpTime.getOid(), new Oid(".1.3.6.1.2.1.2.2.1.4"),
				new Oid(".1.3.6.1.2.1.2.2.1.6"), SnmpValues.ifInOctets.getOid(),
				SnmpValues.ifOutOctets.getOid(),
				SnmpValues.ifOperStatus.getOid(),
				SnmpValues.ifAdminStatus.getOid(),
				SnmpValues.ifInDiscards.getOid(), SnmpValues.ifOutDiscards.getOid(),
				new Oid(".1.3.6.1.2.1.2.2.1.12"), SnmpValues.ifInUcastPkts.getOid(),
				SnmpValues.ifOutUcastPkts.getOid(), SnmpValues.ifInNUcastPkts.getOid(),
				SnmpValues.ifOutNUcastPkts.getOid()
			)
		);
		// With nonRepeaters 1, only the first OID (sysUpTime) gets a single successor; each of the
		// other 13 OIDs may be repeated up to 50 times, so one response can hold up to 1 + 13 × 50
		// = 651 bindings.
		target.setNonRepeaters(1);
		target.setOids(oids);
		target.setMaxRepetitions(50);
		try {
				int i = 1;
				for (final SnmpVarBind varBind : target.getBulkVarBinds()) {

					final SnmpVar var = varBind.getVariable();

					i++;
				}
		} catch (final SnmpException ex) {
			// The destination address is used as the log message so that failures from the
			// concurrent threads can be told apart by device.
			LOGGER.info(target.getDestinationAddress(), ex);
		}
	}

	private static void testGetColumn(final SnmpTarget target) {

		target.setOid(SnmpValues.ifOutOctets.getOid());
		target.setNonRepeaters(2);
		target.setMaxRepetitions(50);

		try {
			int i = 1;
			for (final SnmpVarBind varBind : target.getColumn()) {

				final SnmpVar var = varBind.getVariable();

				LOGGER.info(i + " VarBind: " + varBind + " VarBind.get: " + varBind.getVariableString() + " " + var + " " + (var instanceof SnmpVarString) + " " + (var instanceof SnmpVarLong));
				i++;
			}
		} catch (final SnmpException ex) {
			LOGGER.info("", ex);
		}
	}

	private static void testGetTable(final SnmpTarget target) {

		final List<Oid> oids = new ArrayList<>(
			Arrays.asList(new Oid(".1.3.6.1.2.1.2.2.1.4"),
				new Oid(".1.3.6.1.2.1.2.2.1.6"), new Oid(".1.3.6.1.2.1.4.20"),
				SnmpValues.ifInOctets.getOid(),
				SnmpValues.ifOutOctets.getOid(),
				SnmpValues.ifOperStatus.getOid(),
				SnmpValues.ifAdminStatus.getOid(),
				SnmpValues.ifInDiscards.getOid(), SnmpValues.ifOutDiscards.getOid(),
				new Oid(".1.3.6.1.2.1.2.2.1.12"), SnmpValues.ifInUcastPkts.getOid(),
				SnmpValues.ifOutUcastPkts.getOid(), SnmpValues.ifInNUcastPkts.getOid(),
				SnmpValues.ifOutNUcastPkts.getOid()
			)
		);
		target.setOids(oids);

		try {
			// getTable returns one TableEvent per row; a row with an error may carry null columns.
			final List<TableEvent> events = target.getTable();
			for (final TableEvent row : events) {
				final VariableBinding[] varBinds = row.getColumns();

				// varBinds is checked for null before element 0 is read, because rows with an
				// error may have no columns.
				LOGGER.info(row.getIndex() + " " + (varBinds == null ? null : varBinds[0]) + " " + row.getErrorMessage() + " " + row.isError() + " " + row.getException());

				final StringBuilder buf = new StringBuilder();
				// isError is tested before varBinds is indexed, so a row with an error prints an
				// empty line; a null cell in a good row prints "null" so column positions stay
				// aligned.
				for (int i = 0; !row.isError() && i < varBinds.length; i++) {
					if (varBinds[i] == null) {
						buf.append("null ");
					} else {
						buf.append(varBinds[i].getVariable() + " ");
					}
				}
				LOGGER.info(buf.toString());
			}
		} catch (final SnmpException ex) {
			LOGGER.info("", ex);
		}
	}
}
