/*
 * Maps a Policing entity to one XML element and back. Attributes hold the committed rate (cir), an
 * optional peak rate (pir), burst sizes with their units, and burst times; up to three
 * PolicingAction children hold the actions. newInstance limits the element to the names in
 * SUPPORTED_ATTRIBUTES, reads the required values and then the optional ones, and passes all
 * thirteen values to the Policing constructor. write always emits cir and cir-unit. It emits every
 * other attribute or child only when its getter returns non-null, so an omitted value reads back
 * as null.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PolicingAction;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

/**
 * Format for {@link Policing} entity.
 */
@Immutable
public final class PolicingFormat extends XmlFormat<Policing> {

	/**
	 * Every attribute name that newInstance reads and write emits appears in this set, and
	 * restrictAttributes receives it. A new attribute belongs here as well as in both methods.
	 */
	private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
		"cir",
		"cir-unit",
		"pir",
		"pir-unit",
		"burst-size",
		"burst-size-unit",
		"excess-burst-size",
		"excess-burst-size-unit",
		"burst-time",
		"excess-burst-time"
	);

	public PolicingFormat() {
		super(Policing.class);
	}

	@Override
	public Policing newInstance(InputElement in) throws XMLStreamException {
		in.restrictAttributes(SUPPORTED_ATTRIBUTES);

		// cir and cir-unit are read with no fallback. cir lands in a primitive long, so a null
		// result would throw NullPointerException on unboxing.
		long cir = in.getAttribute(Long.class, "cir");
		Policing.RateUnit cirUnit = in.getAttribute(Policing.RateUnit.class, "cir-unit");

		// The trailing null is the value used when the attribute is absent, which happens whenever
		// write skipped it because its getter returned null.
		Long pir = in.getAttribute(Long.class, "pir", null);
		Policing.RateUnit pirUnit = in.getAttribute(Policing.RateUnit.class, "pir-unit", null);

		Long burstSize = in.getAttribute(Long.class, "burst-size", null);
		// Burst-size units travel as display strings rather than enum constants. write emits
		// getDisplayName(), and the branches below map the string back through
		// getEnumForDisplayString. When the attribute is absent the lookup is skipped and the unit
		// stays null.
		String burstSizeUnitString = in.getAttribute(String.class, "burst-size-unit", null);
		Long excessBurstSize = in.getAttribute(Long.class, "excess-burst-size", null);
		String excessBurstSizeUnitString = in.getAttribute(String.class, "excess-burst-size-unit", null);
		Policing.Unit burstSizeUnit = null;
		if (burstSizeUnitString != null) {
			burstSizeUnit = Policing.Unit.getEnumForDisplayString(burstSizeUnitString);
		}
		Policing.Unit excessBurstSizeUnit = null;
		if (excessBurstSizeUnitString != null) {
			excessBurstSizeUnit = Policing.Unit.getEnumForDisplayString(excessBurstSizeUnitString);
		}
		Integer burstTime = in.getAttribute(Integer.class, "burst-time", null);
		Integer excessBurstTime = in.getAttribute(Integer.class, "excess-burst-time", null);

		// Children are read in the order conform, exceed, violate, which is the order write adds
		// them. Each missing action yields null.
		PolicingAction conformAction = in.getNextElement(PolicingAction.class, "conform-action", null, null);
		PolicingAction exceedAction = in.getNextElement(PolicingAction.class, "exceed-action", null, null);
		PolicingAction violateAction = in.getNextElement(PolicingAction.class, "violate-action", null, null);

		return new Policing(cir, cirUnit, pir, pirUnit, burstSize, burstSizeUnit, excessBurstSize, excessBurstSizeUnit, burstTime, excessBurstTime, conformAction, exceedAction, violateAction);
	}

	@Override
	public void write(OutputElement out, Policing policing) throws XMLStreamException {
		out.setAttribute(Long.class, "cir", policing.getCirRate());
		out.setAttribute(Policing.RateUnit.class, "cir-unit", policing.getCirRateUnit());

		if (policing.getPirRate() != null) {
			out.setAttribute(Long.class, "pir", policing.getPirRate());
		}
		if (policing.getPirRateUnit() != null) {
			out.setAttribute(Policing.RateUnit.class, "pir-unit", policing.getPirRateUnit());
		}

		if(policing.getBurstSize() != null) {
			out.setAttribute(Long.class,"burst-size", policing.getBurstSize());
		}
		if(policing.getBurstSizeUnit() != null) {
			// Written as the display name so that newInstance can turn it back into a
			// Policing.Unit with getEnumForDisplayString.
			out.setAttribute(String.class,"burst-size-unit", policing.getBurstSizeUnit().getDisplayName());
		}
		if(policing.getExcessBurstSize() != null) {
			out.setAttribute(Long.class,"excess-burst-size", policing.getExcessBurstSize());
		}
		if(policing.getExcessBurstSizeUnit() != null) {
			out.setAttribute(String.class,"excess-burst-size-unit", policing.getExcessBurstSizeUnit().getDisplayName());
		}
		if(policing.getBurstTime() != null) {
			out.setAttribute(Integer.class,"burst-time", policing.getBurstTime());
		}
		if(policing.getExcessBurstTime() != null) {
			out.setAttribute(Integer.class,"excess-burst-time", policing.getExcessBurstTime());
		}

		if (policing.getConformAction() != null) {
			out.addElement(PolicingAction.class, "conform-action", policing.getConformAction());
		}
		if (policing.getExceedAction() != null) {
			out.addElement(PolicingAction.class, "exceed-action", policing.getExceedAction());
		}
		if (policing.getViolateAction() != null) {
			out.addElement(PolicingAction.class, "violate-action", policing.getViolateAction());
		}
	}

}
