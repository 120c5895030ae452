/*
 * XML form of one custom OID polling entry, with elements written in propOrder sequence. The
 * package-private constructor flattens a SingleOidConfiguration into strings: UUID text, the
 * formatted OID and enum names. toConfiguration parses these back into the domain object. Missing
 * processing, conversion or association elements get defaults on read, so files without them still
 * load.
 */
package com.melritix.lanet.server.poller.poller.custom.persistence;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.server.poller.poller.custom.AllDevicesOidAssociation;
import com.melritix.lanet.server.poller.poller.custom.OidAssociation;
import com.melritix.lanet.server.poller.poller.custom.OidProperties;
import com.melritix.lanet.server.poller.poller.custom.OidResultProcessingType;
import com.melritix.lanet.server.poller.poller.custom.SingleOidConfiguration;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(propOrder = {"id", "name", "oidValue", "units", "processingType", "conversionType", "conversionFactor", "association"})
@XmlAccessorType(XmlAccessType.FIELD)
public class SingleOidConfigurationXml {
    @XmlElement(name = "id")
    private String id;

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "oidValue")
    private String oidValue;

    @XmlElement(name = "units")
    private String units;

    @XmlElement(name = "processingType")
    private String processingType;

    @XmlElement(name = "conversionType")
    private String conversionType;

    // An Integer rather than an int, so an absent element reads as null and can default to 1 in
    // toConfiguration.
    @XmlElement(name = "conversionFactor")
    private Integer conversionFactor;

    // The adapter maps the domain association to and from the OidAssociationXml subclasses.
    @XmlElement(name = "association")
    @XmlJavaTypeAdapter(OidAssociationsXmlAdapter.class)
    private OidAssociation association;

    // For JAXB
    public SingleOidConfigurationXml() {
    }

    // Reads every value from the configuration's getters. A null configuration or null conversion
    // properties fails here, before any null check runs.
    SingleOidConfigurationXml(final SingleOidConfiguration configuration) {
        this(configuration.getId().toString(),
                configuration.getName(),
                configuration.getValue(),
                configuration.getUnits(),
                configuration.getProcessingType(),
                configuration.getConversionProperties().getType(),
                configuration.getConversionProperties().getValue(),
                configuration.getOidAssociation());
    }

    // Every reference argument must be non-null. conversionFactor is a primitive, so it needs no
    // check.
    private SingleOidConfigurationXml(final String id, final String name, final Oid oid, final String units, final OidResultProcessingType processingType, final OidProperties.ConversionType conversionType, final int conversionFactor, final OidAssociation association) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(oid);
        ValidationUtils.checkNull(units);
        ValidationUtils.checkNull(processingType);
        ValidationUtils.checkNull(conversionType);
        ValidationUtils.checkNull(association);

        this.id = id;
        this.name = name;
        // The OID is stored as its format() text and rebuilt with new Oid(...) on read.
        this.oidValue = oid.format();
        this.units = units;
        this.processingType = processingType.name();
        this.conversionType = conversionType.name();
        this.conversionFactor = conversionFactor;
        this.association = association;
    }

    // Defaults for absent elements are processing NONE, conversion MULTIPLY, factor 1 and an
    // all-devices association. For example, an entry holding only id, name, oidValue and units
    // loads with a multiply-by-1 conversion. An id that is not UUID text, or an enum name the enum
    // lacks, throws IllegalArgumentException.
    SingleOidConfiguration toConfiguration() throws IllegalArgumentException {
        return new SingleOidConfiguration(
                UUID.fromString(id),
                new OidProperties(
                        name,
                        new Oid(oidValue),
                        units,
                        processingType == null ? OidResultProcessingType.NONE : OidResultProcessingType.valueOf(processingType),
                        conversionType == null ? OidProperties.ConversionType.MULTIPLY : OidProperties.ConversionType.valueOf(conversionType),
                        conversionFactor == null ? 1 : conversionFactor
                ),
                association == null ? new AllDevicesOidAssociation() : association);

    }

}
