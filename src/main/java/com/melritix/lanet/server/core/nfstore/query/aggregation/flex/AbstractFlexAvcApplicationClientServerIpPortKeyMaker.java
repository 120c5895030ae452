/*
 * Builds aggregation keys for flex data records from four fields in a fixed order: a derived
 * application name, the AVC IPv4 client address, the AVC IPv4 server address and the server
 * transport port. getBaseTemplateBuilder lays out the template fields in that order, and
 * addBaseValuesToAggregation adds values in the same order, so a subclass that extends the
 * template must add its own values after the base ones. setServices passes the resolvers to the
 * helper that derives the application name. getKeyExtractor returns a function that reuses one
 * builder and yields either a built key or null when a required value is missing.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.CombinedApplicationKeyExtractorHelper;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.CombinedApplicationKeyExtractorServiceSetter;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class implements a flex data records key maker for
 * Application/ClientIP/ServerIP/ServerPort.
 */
public abstract class
AbstractFlexAvcApplicationClientServerIpPortKeyMaker implements FlexKeyMaker, CombinedApplicationKeyExtractorServiceSetter {

  private static final Logger LOGGER = LogManager.getLogger();

  protected final Template keyTemplate;
  protected final ImmutableMap<InfoElementId, InfoElement<?>> keyTemplateMap;

  /**
   * These are the three element IDs a record must carry. The application name is not among them
   * because it comes from the helper's extractor rather than from a single element.
   */
  private static final Set<InfoElementId> REQUIRED_INFO_ELEMENT_IDS = CollectionUtils.toImmutableSet(
      SnmpInfoElements.AVC_IPV4_CLIENT_ADDRESS.getId(),
      SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS.getId(),
      SnmpInfoElements.SERVER_TRANSPORT_PORT.getId()
  );

  /**
   * The combined application extractor helper.
   */
  private final CombinedApplicationKeyExtractorHelper applicationKeyExtractorHelper
      = new CombinedApplicationKeyExtractorHelper();

  /**
   * Constructs a key maker for this aggregation.
   *
   * @param keyTemplate The key template for this keymaker.
   * @param keyTemplateMap The map for this aggregation.
   */
  public AbstractFlexAvcApplicationClientServerIpPortKeyMaker(final Template keyTemplate,
                                                              final ImmutableMap<InfoElementId, InfoElement<?>> keyTemplateMap) {

    // Both arguments are checked before they are stored, because every extractor built later reads
    // them.
    ValidationUtils.checkNull(keyTemplate);
    ValidationUtils.checkNull(keyTemplateMap);

    this.keyTemplate = keyTemplate;
    this.keyTemplateMap = keyTemplateMap;
  }

  @Override
  public Template getKeyTemplate() {
    return keyTemplate;
  }

  @Override
  public Set<InfoElementId> getRequiredIds() {
    return REQUIRED_INFO_ELEMENT_IDS;
  }

  /**
   * Every record is accepted here. A record that lacks an address or port is rejected later, when
   * addBaseValuesToAggregation throws and the extractor returns null for it.
   */
  @Override
  public boolean isSupported(final FlexDataRecord flexDataRecord) {
    return true;
  }

  @Override
  public void setServices(CustomApplicationResolver customApplicationResolver, ViptelaDpiApplicationResolver viptelaDpiApplicationResolver, NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver, PortAssignmentsManager portAssignmentsManager, Map<ByteBuffer, String> combinedNbarIdIntToNameMap, ApplicationProjectionFilter applicationProjectionFilter) {
    // All six services are forwarded unchanged. The application name that
    // addBaseValuesToAggregation adds first depends on them.
    this.applicationKeyExtractorHelper.setServices(customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, portAssignmentsManager,
            combinedNbarIdIntToNameMap, applicationProjectionFilter);
  }

  @Override
  public KeyExtractor getKeyExtractor() {
    // One builder is created for each getKeyExtractor call and is shared by every record that the
    // returned function handles. Any state left in it after one record therefore carries into the
    // next, which is why the failure path clears it.
    final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(keyTemplate, keyTemplateMap, true);

    return flexDataRecord -> {
      try {
        // Values are added in template order: application, client address, server address, port.
        addBaseValuesToAggregation(dataRecordBuilder, flexDataRecord);
        return dataRecordBuilder.build();
      } catch (final InvalidDataException e) {
        LOGGER.error("Unable to build data record.", e);
        // Clearing drops the fields added before the failure. For example, an application name and
        // client address added before the server address turned out to be missing are removed, so
        // the next record starts from an empty builder.
        dataRecordBuilder.clear();
      }
      // Reached only after a failure. Null tells the caller that this record produced no key.
      return null;
    };
  }

  /**
   * Adds the base values to the builder.
   *
   * @param dataRecordBuilder The builder to modify.
   * @param flexDataRecord The data record.
   * @throws InvalidDataException If extracted data is unable to be added to builder.
   */
  protected void addBaseValuesToAggregation(final DataRecordBuilder dataRecordBuilder,
                                            final FlexDataRecord flexDataRecord) throws InvalidDataException {
    ValidationUtils.checkNull(dataRecordBuilder);
    ValidationUtils.checkNull(flexDataRecord);

    // The application name goes in first to match APPLICATION_NAME, the first field of the base
    // template.
    final DerivedApplication derivedApplication = applicationKeyExtractorHelper.getExtractor().extract(flexDataRecord);
    dataRecordBuilder.addFieldValue(derivedApplication.getName());

    final Ipv4Address clientAddress = DataRecordExtractors.AVC_IPV4_CLIENT_ADDRESS
        .extract(flexDataRecord.getDataRecord());
    // A missing client address, server address or port aborts the whole key with
    // InvalidDataException instead of adding a null field.
    if (clientAddress == null) {
      throw new InvalidDataException();
    }
    dataRecordBuilder.addFieldValue(clientAddress);

    final Ipv4Address serverAddress = DataRecordExtractors.AVC_IPV4_SERVER_ADDRESS
        .extract(flexDataRecord.getDataRecord());
    if (serverAddress == null) {
      throw new InvalidDataException();
    }
    dataRecordBuilder.addFieldValue(serverAddress);

    final UnsignedShort serverPort = DataRecordExtractors.AVC_SERVER_TRANSPORT_PORT
        .extract(flexDataRecord.getDataRecord());
    if (serverPort == null) {
      throw new InvalidDataException();
    }
    dataRecordBuilder.addFieldValue(serverPort);
  }

  /**
   * Gets a {@link com.melritix.lanet.commons.core.tech.flow.data.Template.Builder} that
   * is initialized with the default base fields for the class.
   */
  public static Template.Builder getBaseTemplateBuilder() {

    // The field order here must match the order in which addBaseValuesToAggregation adds values.
    // Callers may append more fields to the returned builder before building it.
    return new Template.Builder(FlowVersion.IPFIX, 1)
        .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
        .addFieldWithMaxLength(SnmpInfoElements.AVC_IPV4_CLIENT_ADDRESS)
        .addFieldWithMaxLength(SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS)
        .addFieldWithMaxLength(SnmpInfoElements.SERVER_TRANSPORT_PORT);
  }

}
