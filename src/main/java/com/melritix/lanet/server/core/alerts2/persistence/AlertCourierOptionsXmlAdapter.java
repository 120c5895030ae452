/*
 * Converts courier options between domain objects and JAXB element subclasses, choosing the
 * concrete class by type. unmarshal switches on AlertCourierType, and marshal switches on
 * AlertCourierConfigOptions.Type. Each case casts to the matching subclass and copies recipients
 * or field options across. Failures are logged together with the object and rethrown, but a single
 * bad SNMP recipient is skipped so the rest survive.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.lanet.commons.core.snmp.Snmp2ConnectionInfo;
import com.melritix.lanet.commons.core.snmp.Snmp3ConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierConfigOptions;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierType;
import com.melritix.lanet.server.core.alerts2.couriers.ServiceNowCourierConfigOptions;
import com.melritix.lanet.server.core.alerts2.couriers.email.EmailCourierOptions;
import com.melritix.lanet.server.core.alerts2.couriers.trap.SnmpTrapCourierOptions;
import com.melritix.lanet.server.servicenow.ServiceNowGlobalFieldOption;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link XmlAdapter} implementation dedicated to serialize and deserialize a courier's options.
 */
public class AlertCourierOptionsXmlAdapter extends XmlAdapter<AlertCourierOptionsXmlElement, AlertCourierConfigOptions> {
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public AlertCourierConfigOptions unmarshal(AlertCourierOptionsXmlElement xmlOptions) throws Exception {
        // Null input gives null output, and marshal does the same.
        if (xmlOptions == null) {
            return null;
        }
        AlertCourierType type = xmlOptions.getType();
        try {
            switch (type) {
                // Pager duty email couriers are read with email options, so the element is cast to
                // the email subclass. A mismatched subclass throws ClassCastException, which the
                // outer catch logs and rethrows.
                case PAGER_DUTY_EMAIL:
                    EmailCourierOptionsXmlElement xmlRepresentation = (EmailCourierOptionsXmlElement) xmlOptions;
                    EmailCourierOptions options = new EmailCourierOptions(xmlRepresentation.getRecipients());
                    return options;

                case SNMP_TRAP:
                    SnmpTrapCourierOptionsXmlElement snmpConnectionInfoXmlElement = (SnmpTrapCourierOptionsXmlElement) xmlOptions;
                    //@formatter:off
                    List<SnmpConnectionInfoXmlElement> recipientXmls = snmpConnectionInfoXmlElement.getRecipients() ;

                    List<SnmpConnectionInfo> connectionInfos = new ArrayList<>();
                    // A recipient that fails to convert is logged and left out, so the courier
                    // keeps the others. For example, three recipients with one bad one yield two.
                    for (SnmpConnectionInfoXmlElement recipientXml : recipientXmls) {
                        try {
                            connectionInfos.add(recipientXml.convertToConnectionInfo());
                        } catch (Exception e) {
                            LOGGER.error("Unable to unmarshal options for SnmpTrap " + xmlOptions);
                        }
                    }
                    return new SnmpTrapCourierOptions(connectionInfos);
                    //@formatter:on

                case SERVICE_NOW:
                    ServiceNowCourierOptionsXmlElement serviceNowXmlElement =
                        (ServiceNowCourierOptionsXmlElement) xmlOptions;
                    //@formatter:off
                    ServiceNowCourierConfigOptions serviceNowOptions =
                        new ServiceNowCourierConfigOptions(
                            serviceNowXmlElement.getFieldOptions().stream().collect(
                                Collectors.toMap(
                                    ServiceNowCourierOptionsXmlElement.ServiceNowFieldOptionXmlElement::getField,
                                    optionXmlElement -> new ServiceNowGlobalFieldOption(optionXmlElement.getField(), optionXmlElement.getValue())
                                )
                            )
                        );
                    //@formatter:on
                    return serviceNowOptions;
                // Logging couriers have no options, so null is returned even when an element is
                // present.
                case LOGGING:
                    // Loggers have no options
                    return null;
                default:
                    throw new IllegalArgumentException("Unable to unmarshal provided type: " + type);
            }
        } catch (Exception e) {
            LOGGER.error("Unable to unmarshal options " + xmlOptions);
            throw e;
        }
    }

    @Override
    public AlertCourierOptionsXmlElement marshal(AlertCourierConfigOptions options) throws Exception {
        if (options == null) {
            return null;
        }
        // Switches on the options' own Type enum, which is a separate enum from the
        // AlertCourierType used by unmarshal.
        AlertCourierConfigOptions.Type type = options.getType();
        try {
            switch (type) {
                case EMAIL:
                    EmailCourierOptions emailOptions = (EmailCourierOptions) options;
                    return new EmailCourierOptionsXmlElement(emailOptions.getRecipientList());

                case SNMP_TRAP:
                    SnmpTrapCourierOptions snmpTrapCourierOptions = (SnmpTrapCourierOptions) options;

                    List<SnmpConnectionInfoXmlElement> xmlElements = new ArrayList<>();
                    for (SnmpConnectionInfo connectionInfo : snmpTrapCourierOptions.getRecipients()) {

                        // Each recipient is wrapped by the element class for its SNMP version. Any
                        // other version is logged and dropped instead of failing the whole
                        // courier.
                        switch (connectionInfo.getSnmpVersion()) {
                            case V2C:
                                SnmpConnectionInfoXmlElement v2ConnectionInfoXml =
                                    new SnmpV2ConnectionInfoXmlElement((Snmp2ConnectionInfo) connectionInfo);
                                xmlElements.add(v2ConnectionInfoXml);
                                break;
                            case V3:
                                SnmpConnectionInfoXmlElement v3connectionInfoXml =
                                    new SnmpV3ConnectionInfoXmlElement((Snmp3ConnectionInfo) connectionInfo);
                                xmlElements.add(v3connectionInfoXml);
                                break;
                            default:
                                LOGGER.warn("Found unhandled SnmpVersion in an SnmpTrapCourierConfig. Ignoring ...");
                        }
                    }
                    return new SnmpTrapCourierOptionsXmlElement(xmlElements);

                case SERVICE_NOW:
                    ServiceNowCourierConfigOptions serviceNowOptions =
                        (ServiceNowCourierConfigOptions) options;
                    //@formatter:off
                    return new ServiceNowCourierOptionsXmlElement(serviceNowOptions.getIncidentFieldOptionMap().values()
                        .stream()
                        .map(fieldOption -> new ServiceNowCourierOptionsXmlElement.ServiceNowFieldOptionXmlElement(
                            fieldOption.getFieldName(),
                            fieldOption.getValue()))
                        .collect(Collectors.toList())
                    );
                    //@formatter:on
                default:
                    throw new IllegalArgumentException("Unable to marshal provided type: " + type);
            }
        } catch (Exception e) {
            LOGGER.error("Unable to marshal options " + options);
            throw e;
        }
    }
}
