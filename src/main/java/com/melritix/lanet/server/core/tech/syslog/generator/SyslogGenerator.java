/*
 * Builds a UDP syslog client aimed at localhost port 514 and pushes fixed batches of
 * firewall-style text lines through it, each sent with the emergency level no matter which
 * severity digit follows the %ASA- prefix in its text. The constructor must run first because it
 * sets up the client that both send methods use. main sets up console logging, creates one
 * generator and sends only the first, shorter batch; the longer batch runs only when a caller
 * invokes it directly. The class is marked deprecated, so code that uses it gets compiler
 * warnings.
 */
package com.melritix.lanet.server.core.tech.syslog.generator;

import com.melritix.commons.util.Log4jUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.productivity.java.syslog4j.Syslog;
import org.productivity.java.syslog4j.SyslogIF;

/**
 * Silences deprecation warnings raised inside this class, while the class-level deprecation below
 * still flags code that uses it.
 */
@SuppressWarnings("deprecation")
@Deprecated
public class SyslogGenerator {

	/**
	 * Used only by main, to bracket a run with a start line and an end line.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Client set once by the constructor and shared by both send methods; no method here replaces
	 * or closes it.
	 */
	private SyslogIF syslog;

	/**
	 * Sets up the client before any message can be sent; both send methods depend on the host,
	 * port and naming settings made here.
	 */
	public SyslogGenerator() {
		// Syslog.getInstance returns the library's instance registered under the protocol name
		// "udp", so the settings below change that shared instance for any other user of it in the
		// same JVM rather than a private copy.
		syslog = Syslog.getInstance("udp");
		// Port 514 on the next line is the standard syslog UDP port, so a receiver has to listen
		// on localhost at that port; UDP itself confirms nothing, and nothing here checks that any
		// line arrived.
		syslog.getConfig().setHost("localhost");
		syslog.getConfig().setPort(514);
		// Turns off adding the local host name to each message, so the receiver gets the text as
		// written here without a sender name in front of it.
		syslog.getConfig().setSendLocalName(false);
	}

	/**
	 * Sends 22 lines built from five distinct texts in the fixed order listed; repeats go out as
	 * separate datagrams, so a receiver sees the 106022 spoof text 9 times, the 106006 UDP deny
	 * text 7 times and each of 106021, 106001 and 106002 twice.
	 */
	public void sendTestCiscoASASyslogs() {
		// The digit after %ASA- is 1 here and 2 in other lines, but emergency() sets the level in
		// the header to emergency for all of them, so a receiver reading the level from the header
		// and one parsing it from the text will disagree.
		syslog.emergency("%ASA-1-106021: Deny icmp reverse path check from 192.168.0.134 to 192.168.0.52 on interface inside ");
		syslog.emergency("%ASA-1-106022: Deny icmp connection spoof from 192.168.0.2 to 192.168.0.5 on interface inside ");
		syslog.emergency("%ASA-2-106001: Inbound TCP connection denied from 192.168.0.2/12351 to 192.168.0.52/22 flags ACK on interface outside ");
		syslog.emergency("%ASA-2-106002: protocol Connection denied by outbound list acl_ID src 192.168.0.2 dest 192.168.1.135 ");
		syslog.emergency("%ASA-2-106006: Deny inbound UDP from 192.168.0.134/1337 to 192.168.1.135/8080 on interface outside");
		// The next eight calls are four pairs alternating the 106022 spoof text and the 106006 UDP
		// deny text.
		syslog.emergency("%ASA-1-106022: Deny icmp connection spoof from 192.168.0.2 to 192.168.0.5 on interface inside ");
		syslog.emergency("%ASA-2-106006: Deny inbound UDP from 192.168.0.134/1337 to 192.168.1.135/8080 on interface outside");
		syslog.emergency("%ASA-1-106022: Deny icmp connection spoof from 192.168.0.2 to 192.168.0.5 on interface inside ");
		syslog.emergency("%ASA-2-106006: Deny inbound UDP from 192.168.0.134/1337 to 192.168.1.135/8080 on interface outside");
		syslog.emergency("%ASA-1-106022: Deny icmp connection spoof from 192.168.0.2 to 192.168.0.5 on interface inside ");
		syslog.emergency("%ASA-2-106006: Deny inbound UDP from 192.168.0.134/1337 to 192.168.1.135/8080 on interface outside");
		syslog.emergency("%ASA-1-106022: Deny icmp connection spoof from 192.168.0.2 to 192.168.0.5 on interface inside ");
		syslog.emergency("%ASA-2-106006: Deny inbound UDP from 192.168.0.134/1337 to 192.168.1.135/8080 on interface outside");
		// These five calls repeat the opening five in the same order: 106021, 106022, 106001,
		// 106002, 106006.
		syslog.emergency("%ASA-1-106021: Deny icmp reverse path check from 192.168.0.134 to 192.168.0.52 on interface inside ");
		syslog.emergency("%ASA-1-106022: Deny icmp connection spoof from 192.168.0.2 to 192.168.0.5 on interface inside ");
		syslog.emergency("%ASA-2-106001: Inbound TCP connection denied from 192.168.0.2/12351 to 192.168.0.52/22 flags ACK on interface outside ");
		syslog.emergency("%ASA-2-106002: protocol Connection denied by outbound list acl_ID src 192.168.0.2 dest 192.168.1.135 ");
		syslog.emergency("%ASA-2-106006: Deny inbound UDP from 192.168.0.134/1337 to 192.168.1.135/8080 on interface outside");
		// Tail of the batch: one more 106022 and 106006 pair followed by two back-to-back 106022
		// lines.
		syslog.emergency("%ASA-1-106022: Deny icmp connection spoof from 192.168.0.2 to 192.168.0.5 on interface inside ");
		syslog.emergency("%ASA-2-106006: Deny inbound UDP from 192.168.0.134/1337 to 192.168.1.135/8080 on interface outside");
		syslog.emergency("%ASA-1-106022: Deny icmp connection spoof from 192.168.0.2 to 192.168.0.5 on interface inside ");
		syslog.emergency("%ASA-1-106022: Deny icmp connection spoof from 192.168.0.2 to 192.168.0.5 on interface inside ");
	}

	/**
	 * Sends 121 lines, again all at emergency level: a run of UDP discard messages, then groups of
	 * session messages for client ports 59254, 59253, 59262 and 59261 of 172.16.1.155. Within a
	 * group the lines run newest first, so a connection's teardown comes before the line that
	 * builds it and the cipher lists come before the handshake start.
	 */
	public void sendMoreTestCiscoASASyslogs() {
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/7648 to inside:172.16.1.191/7648");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/110 to inside:172.16.1.191/110");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/13958 to inside:172.16.1.191/13958");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/13958 to inside:172.16.1.191/13958");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/110 to inside:172.16.1.191/110");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/13958 to inside:172.16.1.191/13958");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/7648 to inside:172.16.1.191/7648");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/13958 to inside:172.16.1.191/13958");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/110 to inside:172.16.1.191/110");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/13958 to inside:172.16.1.191/13958");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/7648 to inside:172.16.1.191/7648");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/110 to inside:172.16.1.191/110");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/13958 to inside:172.16.1.191/13958");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/7648 to inside:172.16.1.191/7648");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/13958 to inside:172.16.1.191/13958");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/69 to inside:172.16.1.191/69");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/13958 to inside:172.16.1.191/13958");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/13958 to inside:172.16.1.191/13958");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/69 to inside:172.16.1.191/69");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/7648 to inside:172.16.1.191/7648");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/13958 to inside:172.16.1.191/13958");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/13958 to inside:172.16.1.191/13958");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/13958 to inside:172.16.1.191/13958");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/7648 to inside:172.16.1.191/7648");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/13958 to inside:172.16.1.191/13958");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/110 to inside:172.16.1.191/110");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/13958 to inside:172.16.1.191/13958");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/7648 to inside:172.16.1.191/7648");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/110 to inside:172.16.1.191/110");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/13958 to inside:172.16.1.191/13958");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/7648 to inside:172.16.1.191/7648");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/13958 to inside:172.16.1.191/13958");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/110 to inside:172.16.1.191/110");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/110 to inside:172.16.1.191/110");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/13958 to inside:172.16.1.191/13958");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/7648 to inside:172.16.1.191/7648");
		syslog.emergency("%ASA-7-710005: UDP request discarded from 172.16.1.155/13958 to inside:172.16.1.191/13958");
		// Start of the 59254 group: this drop-rate line carries cumulative count 9831 and later
		// copies carry 9830 and 9796, so the count falls as the calls go on, matching the
		// newest-first order.
		syslog.emergency("%ASA-4-733100: [ Scanning] drop rate-1 exceeded. Current burst rate is 0 per second, max configured rate is 10; Current average rate is 16 per second, max configured rate is 5; Cumulative total count is 9831");
		syslog.emergency("%ASA-6-725007: SSL session with client inside:172.16.1.155/59254 terminated.");
		syslog.emergency("%ASA-7-710005: TCP request discarded from 172.16.1.155/59254 to inside:172.16.1.191/443");
		syslog.emergency("%ASA-6-106015: Deny TCP (no connection) from 172.16.1.155/59254 to 172.16.1.191/443 flags FIN ACK  on interface inside");
		// Teardown of connection 226 comes here, well before its Built line at the end of the
		// group.
		syslog.emergency("%ASA-6-302014: Teardown TCP connection 226 for inside:172.16.1.155/59254 to identity:172.16.1.191/443 duration 0:00:00 bytes 775 TCP Reset-O");
		syslog.emergency("%ASA-7-111009: User 'enable_15' executed cmd: show reload");
		syslog.emergency("%ASA-6-605005: Login permitted from 172.16.1.155/59254 to inside:172.16.1.191/https for user \"enable_15\"");
		syslog.emergency("%ASA-6-725002: Device completed SSL handshake with client inside:172.16.1.155/59254");
		syslog.emergency("%ASA-7-725012: Device chooses cipher : RC4-SHA for the SSL session with client inside:172.16.1.155/59254");
		// Fifteen Cipher[n] lines, counted down from 15 to 1, precede the 725008 line stating that
		// the client proposes 15 ciphers, so a parser pairing each summary with the list sent just
		// before it finds matching counts.
		syslog.emergency("%ASA-7-725011: Cipher[15] : EXP-EDH-DSS-DES-CBC-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[14] : EXP-EDH-RSA-DES-CBC-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[13] : EXP-DES-CBC-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[12] : EXP-RC4-MD5");
		syslog.emergency("%ASA-7-725011: Cipher[11] : EDH-DSS-DES-CBC-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[10] : EDH-RSA-DES-CBC-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[9] : DES-CBC-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[8] : EDH-DSS-DES-CBC3-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[7] : EDH-RSA-DES-CBC3-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[6] : DES-CBC3-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[5] : DHE-DSS-AES128-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[4] : DHE-RSA-AES128-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[3] : AES128-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[2] : RC4-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[1] : RC4-MD5");
		syslog.emergency("%ASA-7-725008: SSL client inside:172.16.1.155/59254 proposes the following 15 cipher(s).");
		// Likewise four Cipher[n] lines, 4 down to 1, precede the 725010 line stating that the
		// device supports 4.
		syslog.emergency("%ASA-7-725011: Cipher[4] : DES-CBC3-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[3] : AES256-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[2] : AES128-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[1] : RC4-SHA");
		syslog.emergency("%ASA-7-725010: Device supports the following 4 cipher(s).");
		syslog.emergency("%ASA-6-725001: Starting SSL handshake with client inside:172.16.1.155/59254 for TLSv1 session.");
		syslog.emergency("%ASA-6-302013: Built inbound TCP connection 226 for inside:172.16.1.155/59254 (172.16.1.155/59254) to identity:172.16.1.191/443 (172.16.1.191/443)");
		// Start of the 59253 group, which is shorter than the 59254 one and has no cipher lists.
		syslog.emergency("%ASA-4-733100: [ Scanning] drop rate-1 exceeded. Current burst rate is 0 per second, max configured rate is 10; Current average rate is 16 per second, max configured rate is 5; Cumulative total count is 9830");
		syslog.emergency("%ASA-6-725007: SSL session with client inside:172.16.1.155/59253 terminated.");
		syslog.emergency("%ASA-7-710005: TCP request discarded from 172.16.1.155/59253 to inside:172.16.1.191/443");
		syslog.emergency("%ASA-6-106015: Deny TCP (no connection) from 172.16.1.155/59253 to 172.16.1.191/443 flags FIN ACK  on interface inside");
		syslog.emergency("%ASA-6-302014: Teardown TCP connection 225 for inside:172.16.1.155/59253 to identity:172.16.1.191/443 duration 0:00:00 bytes 784 TCP Reset-O");
		syslog.emergency("%ASA-7-111009: User 'enable_15' executed cmd: show clock");
		syslog.emergency("%ASA-6-605005: Login permitted from 172.16.1.155/59253 to inside:172.16.1.191/https for user \"enable_15\"");
		syslog.emergency("%ASA-6-725002: Device completed SSL handshake with client inside:172.16.1.155/59253");
		syslog.emergency("%ASA-6-302013: Built inbound TCP connection 226 for inside:172.16.1.155/59254 (172.16.1.155/59254) to identity:172.16.1.191/443 (172.16.1.191/443)");
		// These three calls repeat the first three calls of this group word for word.
		syslog.emergency("%ASA-4-733100: [ Scanning] drop rate-1 exceeded. Current burst rate is 0 per second, max configured rate is 10; Current average rate is 16 per second, max configured rate is 5; Cumulative total count is 9830");
		syslog.emergency("%ASA-6-725007: SSL session with client inside:172.16.1.155/59253 terminated.");
		syslog.emergency("%ASA-7-710005: TCP request discarded from 172.16.1.155/59253 to inside:172.16.1.191/443");
		// The 59262 group follows the same newest-first layout as 59254 with connection 230, and
		// adds a configuration write sequence in which the end-of-configuration line comes before
		// the begin lines.
		syslog.emergency("%ASA-4-733100: [ Scanning] drop rate-1 exceeded. Current burst rate is 0 per second, max configured rate is 10; Current average rate is 16 per second, max configured rate is 5; Cumulative total count is 9796");
		syslog.emergency("%ASA-6-725007: SSL session with client inside:172.16.1.155/59262 terminated.");
		syslog.emergency("%ASA-7-710005: TCP request discarded from 172.16.1.155/59262 to inside:172.16.1.191/443");
		syslog.emergency("%ASA-6-106015: Deny TCP (no connection) from 172.16.1.155/59262 to 172.16.1.191/443 flags FIN ACK  on interface inside");
		syslog.emergency("%ASA-6-302014: Teardown TCP connection 230 for inside:172.16.1.155/59262 to identity:172.16.1.191/443 duration 0:00:01 bytes 1059 TCP Reset-O");
		syslog.emergency("%ASA-5-111010: User 'enable_15', running 'N/A' from IP 172.16.1.155, executed 'write memory'");
		syslog.emergency("%ASA-5-111008: User 'enable_15' executed the 'write memory' command.");
		syslog.emergency("%ASA-5-111004: console end configuration: OK");
		syslog.emergency("%ASA-5-111001: Begin configuration: console writing to memory");
		syslog.emergency("%ASA-5-111007: Begin configuration: 172.16.1.155 reading from http [POST]");
		syslog.emergency("%ASA-6-605005: Login permitted from 172.16.1.155/59262 to inside:172.16.1.191/https for user \"enable_15\"");
		syslog.emergency("%ASA-6-725002: Device completed SSL handshake with client inside:172.16.1.155/59262");
		syslog.emergency("%ASA-7-725012: Device chooses cipher : RC4-SHA for the SSL session with client inside:172.16.1.155/59262");
		syslog.emergency("%ASA-7-725011: Cipher[15] : EXP-EDH-DSS-DES-CBC-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[14] : EXP-EDH-RSA-DES-CBC-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[13] : EXP-DES-CBC-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[12] : EXP-RC4-MD5");
		syslog.emergency("%ASA-7-725011: Cipher[11] : EDH-DSS-DES-CBC-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[10] : EDH-RSA-DES-CBC-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[9] : DES-CBC-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[8] : EDH-DSS-DES-CBC3-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[7] : EDH-RSA-DES-CBC3-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[6] : DES-CBC3-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[5] : DHE-DSS-AES128-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[4] : DHE-RSA-AES128-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[3] : AES128-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[2] : RC4-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[1] : RC4-MD5");
		syslog.emergency("%ASA-7-725008: SSL client inside:172.16.1.155/59262 proposes the following 15 cipher(s).");
		syslog.emergency("%ASA-7-725011: Cipher[4] : DES-CBC3-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[3] : AES256-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[2] : AES128-SHA");
		syslog.emergency("%ASA-7-725011: Cipher[1] : RC4-SHA");
		syslog.emergency("%ASA-7-725010: Device supports the following 4 cipher(s).");
		syslog.emergency("%ASA-6-725001: Starting SSL handshake with client inside:172.16.1.155/59262 for TLSv1 session.");
		syslog.emergency("%ASA-6-302013: Built inbound TCP connection 230 for inside:172.16.1.155/59262 (172.16.1.155/59262) to identity:172.16.1.191/443 (172.16.1.191/443)");
		// Last group, client port 59261 with connection 229, holds only the discard, deny,
		// teardown and termination lines.
		syslog.emergency("%ASA-7-710005: TCP request discarded from 172.16.1.155/59261 to inside:172.16.1.191/443");
		syslog.emergency("%ASA-6-106015: Deny TCP (no connection) from 172.16.1.155/59261 to 172.16.1.191/443 flags FIN ACK  on interface inside");
		syslog.emergency("%ASA-6-302014: Teardown TCP connection 229 for inside:172.16.1.155/59261 to identity:172.16.1.191/443 duration 0:00:00 bytes 1290 TCP Reset-O");
		syslog.emergency("%ASA-6-725007: SSL session with client inside:172.16.1.155/59261 terminated.");
	}

	/**
	 * Runs only the 22-line batch; the 121-line batch is never called from here.
	 */
	public static void main(String[] args) {
		// Runs before any LOGGER call, so whatever logging setup it makes is in place for the two
		// info lines.
		Log4jUtils.configureConsoleAppender();
		LOGGER.info("Syslog Generator --");
		SyslogGenerator sg = new SyslogGenerator();
		sg.sendTestCiscoASASyslogs();
		// Logged once the sends return; nothing checks whether a receiver got any of the lines.
		LOGGER.info("end");
	}

}
