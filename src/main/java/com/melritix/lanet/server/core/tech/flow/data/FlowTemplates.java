/*
 * Builds fixed record layouts for NetFlow v1, v5 and v7 once, during class initialization, and
 * exposes each layout three ways: as a BareTemplate, as a Template wrapping it, and as a
 * TemplateSource returning that Template. Each builder method adds fields and padding in a fixed
 * sequence, then checks the total record length and throws if it differs, so a bad layout fails
 * class loading. The static fields must stay in their order because each group reads the one above
 * it.
 */
package com.melritix.lanet.server.core.tech.flow.data;

import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.*;

import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.TemplateSource;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;

/**
 * Fixed-layout record templates for NetFlow v1, v5 and v7.
 */
public final class FlowTemplates {
	/**
	 * Builds the v1 layout. Each field is keyed by the id that getInfoElementId returns for v1 and
	 * the shared element constant. Padding fills the gap after the ports and the tail after the
	 * TCP flags.
	 */
	private static BareTemplate makeV1FlowTemplate() {
		BareTemplate template =
				new BareTemplate.Builder(FlowVersion.NETFLOW_V1)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V1, IPV4_SRC_ADDR.getId()), 4)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V1, IPV4_DST_ADDR.getId()), 4)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V1, IPV4_NEXT_HOP.getId()), 4)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V1, INTERFACE_INDEX.getId()), 2)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V1, OUTPUT_SNMP.getId()), 2)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V1, OUT_PKTS.getId()), 4)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V1, OUT_BYTES.getId()), 4)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V1, FIRST_SWITCHED.getId()), 4)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V1, LAST_SWITCHED.getId()), 4)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V1, L4_SRC_PORT.getId()), 2)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V1, L4_DST_PORT.getId()), 2)
						.addPadding(2)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V1, PROTOCOL.getId()), 1)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V1, DST_TOS.getId()), 1)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V1, TCP_FLAGS.getId()), 1)
						.addPadding(7)
						.build();
		// The widths sum to 48: the addresses, interfaces, counters, timestamps and ports take 36,
		// padding adds 2, protocol, TOS and flags add 3, and the tail padding adds 7. The check
		// covers only the total, so swapping two fields of equal width still passes it.
		if (template.getRecordLength() != 48) {
			throw new RuntimeException("unexpected template length");
		}
		return template;
	}

	/**
	 * Builds the v5 layout. It matches v1 up to the ports, then uses 1 byte of padding and puts
	 * TCP flags before protocol and TOS. It then adds the AS numbers and masks in place of v1's
	 * trailing padding.
	 */
	private static BareTemplate makeV5FlowTemplate() {
		BareTemplate template =
				new BareTemplate.Builder(FlowVersion.NETFLOW_V5)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V5, IPV4_SRC_ADDR.getId()), 4)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V5, IPV4_DST_ADDR.getId()), 4)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V5, IPV4_NEXT_HOP.getId()), 4)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V5, INTERFACE_INDEX.getId()), 2)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V5, OUTPUT_SNMP.getId()), 2)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V5, OUT_PKTS.getId()), 4)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V5, OUT_BYTES.getId()), 4)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V5, FIRST_SWITCHED.getId()), 4)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V5, LAST_SWITCHED.getId()), 4)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V5, L4_SRC_PORT.getId()), 2)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V5, L4_DST_PORT.getId()), 2)
						.addPadding(1)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V5, TCP_FLAGS.getId()), 1)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V5, PROTOCOL.getId()), 1)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V5, DST_TOS.getId()), 1)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V5, SRC_AS.getId()), 2)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V5, DST_AS.getId()), 2)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V5, SRC_MASK.getId()), 1)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V5, DST_MASK.getId()), 1)
						.addPadding(2)
						.build();
		// The widths sum to 48: 36 through the ports, then 1 padding, 3 one-byte fields, 4 for the
		// two AS numbers, 2 for the masks and 2 padding.
		if (template.getRecordLength() != 48) {
			throw new RuntimeException("unexpected template length");
		}
		return template;
	}

	/**
	 * Builds the v7 layout. It is the v5 layout with a 2-byte VENDOR2 field after the masks and 4
	 * bytes of end padding, which makes the record longer.
	 */
	private static BareTemplate makeV7FlowTemplate() {
		BareTemplate template =
				new BareTemplate.Builder(FlowVersion.NETFLOW_V7)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V7, IPV4_SRC_ADDR.getId()), 4)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V7, IPV4_DST_ADDR.getId()), 4)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V7, IPV4_NEXT_HOP.getId()), 4)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V7, INTERFACE_INDEX.getId()), 2)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V7, OUTPUT_SNMP.getId()), 2)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V7, OUT_PKTS.getId()), 4)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V7, OUT_BYTES.getId()), 4)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V7, FIRST_SWITCHED.getId()), 4)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V7, LAST_SWITCHED.getId()), 4)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V7, L4_SRC_PORT.getId()), 2)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V7, L4_DST_PORT.getId()), 2)
						.addPadding(1)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V7, TCP_FLAGS.getId()), 1)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V7, PROTOCOL.getId()), 1)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V7, DST_TOS.getId()), 1)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V7, SRC_AS.getId()), 2)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V7, DST_AS.getId()), 2)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V7, SRC_MASK.getId()), 1)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V7, DST_MASK.getId()), 1)
						.addField(getInfoElementId(FlowVersion.NETFLOW_V7, VENDOR2.getId()), 2)
						.addPadding(4)
						.build();
		// The widths sum to 52: the 46 bytes that v5 has before its end padding, plus 2 for
		// VENDOR2 and 4 padding.
		if (template.getRecordLength() != 52) {
			throw new RuntimeException("unexpected template length");
		}
		return template;
	}

	/**
	 * The bare templates are built in textual order when the class initializes, before the
	 * Template fields below wrap them.
	 */
	public static final BareTemplate V1_BARE_TEMPLATE = makeV1FlowTemplate();
	public static final BareTemplate V5_BARE_TEMPLATE = makeV5FlowTemplate();
	public static final BareTemplate V7_BARE_TEMPLATE = makeV7FlowTemplate();

	/**
	 * Each Template is created once and shared. All three get the same first two constructor
	 * arguments and differ only in their bare layout.
	 */
	public static final Template V1_TEMPLATE = new Template(0, null, V1_BARE_TEMPLATE);
	public static final Template V5_TEMPLATE = new Template(0, null, V5_BARE_TEMPLATE);
	public static final Template V7_TEMPLATE = new Template(0, null, V7_BARE_TEMPLATE);

	/**
	 * The sources hand out the shared Template above. createTemplate returns the same instance on
	 * every call and throws nothing, even though its signature allows InvalidDataException.
	 */
	public static final TemplateSource V1_TEMPLATE_SOURCE = new TemplateSource() {
		@Override
		public int getTemplateId() {
			return V1_TEMPLATE.getTemplateId();
		}

		@Override
		public Template createTemplate() throws InvalidDataException {
			return V1_TEMPLATE;
		}
	};

	public static final TemplateSource V5_TEMPLATE_SOURCE = new TemplateSource() {
		@Override
		public int getTemplateId() {
			return V5_TEMPLATE.getTemplateId();
		}

		@Override
		public Template createTemplate() throws InvalidDataException {
			return V5_TEMPLATE;
		}
	};

	public static final TemplateSource V7_TEMPLATE_SOURCE = new TemplateSource() {
		@Override
		public int getTemplateId() {
			return V7_TEMPLATE.getTemplateId();
		}

		@Override
		public Template createTemplate() throws InvalidDataException {
			return V7_TEMPLATE;
		}
	};

	/**
	 * Only static members are used, so instances are never created.
	 */
	private FlowTemplates() {
	}
}
