package com.melritix.lanet.commons.core.tech.flow.extractor;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.service.ServiceMap;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorDefinition;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorSids;
import com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;

/**
 * Static extractor definitions that read fields from a DataRecord. Portable definitions depend
 * only on the record. Factory-based ones need a ServiceMap at runtime.
 */
public final class DataRecordFieldExtractorDefinitions {

   public static final PortableFieldExtractorDefinition<DataRecord, ExporterId> EXPORTER_ID_FROM_RECORD =
      PortableFieldExtractorDefinition.extractOrNull(DataRecord::getExporterId, FunctionIdentities.DATA_RECORD_GET_EXPORTER_ID, false);

   public static final PortableFieldExtractorDefinition<DataRecord, DeviceSerial> DEVICE_SERIAL =
      EXPORTER_ID_FROM_ANY.andThen(GeneralFieldExtractorDefinitions.EXPORTER_ID_TO_DEVICE_SERIAL);

   /**
    * The direction can be absent; SERVICE_PROVIDER checks for null before comparing it with
    * INGRESS.
    */
   public static final PortableFieldExtractorDefinition<DataRecord, NFDataDirection> FLOW_DIRECTION =
      FLOW_DIRECTION_UNSIGNED.andThen(UNSIGNED_BYTE_TO_NF_DATA_DIRECTION);

   /**
    * Long holds the whole unsigned 32-bit range, 0 to 4294967295, so an index above
    * Integer.MAX_VALUE keeps its value after conversion.
    */
   public static final PortableFieldExtractorDefinition<DataRecord, Long> IN_INTERFACE_INDEX_SIGNED =
      IN_INTERFACE_INDEX.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);

   public static final PortableFieldExtractorDefinition<DataRecord, UnsignedInteger> OUT_INTERFACE_INDEX =
      extractInfoElement(SnmpInfoElements.OUTPUT_SNMP);

   public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> BORDER_ROUTER_IPV4_ADDRESS =
      extractInfoElement(SnmpInfoElements.IPV4_BR_ADDR);

   public static final PortableFieldExtractorDefinition<DataRecord, String> INTERFACE_DESCRIPTION =
      extractInfoElement(SnmpInfoElements.INTERFACE_DESCRIPTION);

   /**
    * Same as the input index: Long keeps every unsigned 32-bit value, for example 4294967295,
    * unchanged.
    */
   public static final PortableFieldExtractorDefinition<DataRecord, Long> OUT_INTERFACE_INDEX_SIGNED =
      OUT_INTERFACE_INDEX.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);

   public static final PortableFieldExtractorDefinition<DataRecord, Long> RTP_SSRC =
      extractInfoElement(SnmpInfoElements.RTP_SSRC).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);

   public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> APPLICATION_ID_BYTES =
      extractInfoElement(SnmpInfoElements.APPLICATION_ID);

   /**
    * Only the engine-id part of the application id bytes is read here; RTP_APPLICATION uses it.
    */
   public static final PortableFieldExtractorDefinition<DataRecord, Byte> NBAR_ID_ENGINE_ID =
      APPLICATION_ID_BYTES.andThen(GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_BYTE_ARRAY)
         .andThen(GeneralFieldExtractorDefinitions.NBAR_ID_BYTE_ARRAY_TO_ENGINE_ID);

   /**
    * Decodes the application id bytes to an NBAR name and maps it to a derived application with
    * NBAR as its source.
    */
   public static final PortableFieldExtractorDefinition<DataRecord, DerivedApplication> NBAR_ID_APPLICATION =
      APPLICATION_ID_BYTES.andThen(GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_BYTE_ARRAY)
         .andThen(GeneralFieldExtractorDefinitions.NBAR_ID_TO_STRING)
         .andThen(applicationNameToDerivedApplication(ApplicationSourceType.NBAR));

   /**
    * Predicate over the (engine id, RTP SSRC) pair. It decides only whether RTP_APPLICATION
    * accepts the record; the pair's values are never passed on.
    */
   private static final PortableFieldExtractorDefinition<ImmutablePair<Byte, Long>, Boolean> IS_RTP_APPLICATION_BY_ENGINE_ID_AND_RTP_SSRC =
      PortableFieldExtractorDefinition.extractOrNull(input -> isRtpApplicationByEngineIdAndRtpSsrc(input),
         FunctionIdentities.IS_RTP_APPLICATION_BY_ENGINE_ID_AND_RTP_SSRC);

   // An RTP flow is reported as the RTP NBAR application, detected from the NBAR engine id and the RTP SSRC
   public static final PortableFieldExtractorDefinition<DataRecord, DerivedApplication> RTP_APPLICATION =
      PortableFieldExtractorDefinition.pair(NBAR_ID_ENGINE_ID, RTP_SSRC)
         .filterAccept(IS_RTP_APPLICATION_BY_ENGINE_ID_AND_RTP_SSRC).andThenValue(NetFlowEntryBusinessLogic.RTP_NBAR_DERIVED_APPLICATION);

   /**
    * Order matters: the RTP check runs first, so an RTP flow is reported as the RTP NBAR
    * application rather than the name decoded from its application id bytes. The plain NBAR lookup
    * is used only when the RTP check does not succeed.
    */
   public static final PortableFieldExtractorDefinition<DataRecord, DerivedApplication> NBAR_ID_APPLICATION_WITH_RTP_CHECK =
      PortableFieldExtractorDefinition.firstSuccessful(RTP_APPLICATION, NBAR_ID_APPLICATION);

   /**
    * An Integer cannot hold unsigned values above 2147483647, so larger DPI application ids do not
    * keep their exported value.
    */
   public static final PortableFieldExtractorDefinition<DataRecord, Integer> DPI_APP_ID =
      extractInfoElement(SnmpInfoElements.VIPTELA_DPI_APP_ID).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED);

   public static final FieldExtractorDefinition<DataRecord, LiveActionCountry> SOURCE_COUNTRY =
      SOURCE_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_COUNTRY);

   public static final FieldExtractorDefinition<DataRecord, LiveActionCountry> SOURCE_COUNTRY_OR_UNKNOWN =
      SOURCE_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_COUNTRY_OR_UNKNOWN);

   public static final FieldExtractorDefinition<DataRecord, String> SOURCE_COUNTRY_CODE =
      SOURCE_COUNTRY.andThen(GeneralFieldExtractorDefinitions.COUNTRY_TO_COUNTRY_CODE);

   /**
    * The encoded code is built from the OR_UNKNOWN country lookup, while the code and name fields
    * use the plain lookup.
    */
   public static final FieldExtractorDefinition<DataRecord, UnsignedInteger> SOURCE_COUNTRY_CODE_ENCODED_OR_UNKNOWN =
      SOURCE_COUNTRY_OR_UNKNOWN.andThen(GeneralFieldExtractorDefinitions.COUNTRY_TO_COUNTRY_CODE_ENCODED);

   public static final FieldExtractorDefinition<DataRecord, String> SOURCE_COUNTRY_NAME =
      SOURCE_COUNTRY.andThen(GeneralFieldExtractorDefinitions.COUNTRY_TO_COUNTRY_NAME);

   public static final FieldExtractorDefinition<DataRecord, LiveActionCountry> DEST_COUNTRY =
      DEST_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_COUNTRY);

   public static final FieldExtractorDefinition<DataRecord, LiveActionCountry> DEST_COUNTRY_OR_UNKNOWN =
      DEST_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_COUNTRY_OR_UNKNOWN);

   public static final FieldExtractorDefinition<DataRecord, String> DEST_COUNTRY_CODE =
      DEST_COUNTRY.andThen(GeneralFieldExtractorDefinitions.COUNTRY_TO_COUNTRY_CODE);

   /**
    * As for the source side, the encoded code uses the OR_UNKNOWN lookup, and the code and name
    * fields use the plain one.
    */
   public static final FieldExtractorDefinition<DataRecord, UnsignedInteger> DEST_COUNTRY_CODE_ENCODED_OR_UNKNOWN =
      DEST_COUNTRY_OR_UNKNOWN.andThen(GeneralFieldExtractorDefinitions.COUNTRY_TO_COUNTRY_CODE_ENCODED);

   public static final FieldExtractorDefinition<DataRecord, String> DEST_COUNTRY_NAME =
      DEST_COUNTRY.andThen(GeneralFieldExtractorDefinitions.COUNTRY_TO_COUNTRY_NAME);

   /**
    * Built at runtime from the ServiceMap passed to the factory, looked up under
    * INTERFACE_INFO_LOOKUP_SID. The cast requires that the factory input is a ServiceMap.
    */
   private static final FieldExtractorDefinition<ImmutablePair<DeviceSerial, Long>, InterfaceInfo> DEVICE_INTERFACE_TO_INTERFACE_INFO =
      FieldExtractorDefinition.forFactory(input -> createDeviceInterfaceToInterfaceInfoExtractor((ServiceMap) input),
         FunctionIdentities.DEVICE_INTERFACE_TO_INTERFACE_INFO, FieldExtractorSids.INTERFACE_INFO_LOOKUP_SID);

   private static final PortableFieldExtractorDefinition<InterfaceInfo, String> INTERFACE_INFO_TO_INTERFACE_NAME =
      PortableFieldExtractorDefinition.extractOrNull(InterfaceInfo::getInterfaceName, FunctionIdentities.INTERFACE_INFO_TO_INTERFACE_NAME,
         false);

   private static final PortableFieldExtractorDefinition<InterfaceInfo, String> INTERFACE_INFO_TO_INTERFACE_ABBREVIATION =
      PortableFieldExtractorDefinition.extractOrNull(InterfaceInfo::getInterfaceAbbreviation,
         FunctionIdentities.INTERFACE_INFO_TO_INTERFACE_ABBREVIATION, false);

   /**
    * The lookup key is (device serial, Long index), so the signed Long form of the index is paired
    * here, not the UnsignedInteger form.
    */
   public static final FieldExtractorDefinition<DataRecord, InterfaceInfo> IN_INTERFACE_INFO =
      FieldExtractorDefinition.pair(DEVICE_SERIAL, IN_INTERFACE_INDEX_SIGNED).andThen(DEVICE_INTERFACE_TO_INTERFACE_INFO);

   public static final FieldExtractorDefinition<DataRecord, String> IN_INTERFACE_NAME =
      IN_INTERFACE_INFO.andThen(INTERFACE_INFO_TO_INTERFACE_NAME);

   public static final FieldExtractorDefinition<DataRecord, String> IN_INTERFACE_ABBREVIATION =
      IN_INTERFACE_INFO.andThen(INTERFACE_INFO_TO_INTERFACE_ABBREVIATION);

   public static final FieldExtractorDefinition<DataRecord, InterfaceInfo> OUT_INTERFACE_INFO =
      FieldExtractorDefinition.pair(DEVICE_SERIAL, OUT_INTERFACE_INDEX_SIGNED).andThen(DEVICE_INTERFACE_TO_INTERFACE_INFO);

   public static final FieldExtractorDefinition<DataRecord, String> OUT_INTERFACE_NAME =
      OUT_INTERFACE_INFO.andThen(INTERFACE_INFO_TO_INTERFACE_NAME);

   public static final FieldExtractorDefinition<DataRecord, String> OUT_INTERFACE_ABBREVIATION =
      OUT_INTERFACE_INFO.andThen(INTERFACE_INFO_TO_INTERFACE_ABBREVIATION);

   /**
    * The service provider is resolved from the input interface name together with the device
    * serial that owns it.
    */
   public static final FieldExtractorDefinition<DataRecord, String> IN_SERVICE_PROVIDER =
      FieldExtractorDefinition.pair(IN_INTERFACE_NAME, DEVICE_SERIAL).andThen(GeneralFieldExtractorDefinitions.INTERFACE_TO_SERVICE_PROVIDER);

   public static final FieldExtractorDefinition<DataRecord, String> OUT_SERVICE_PROVIDER =
      FieldExtractorDefinition.pair(OUT_INTERFACE_NAME, DEVICE_SERIAL).andThen(GeneralFieldExtractorDefinitions.INTERFACE_TO_SERVICE_PROVIDER);

   // Exported service provider first; otherwise resolved from the interface matching the flow direction
   public static final FieldExtractorDefinition<DataRecord, String> SERVICE_PROVIDER =
      FieldExtractorDefinition.firstSuccessful(
         extractInfoElement(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER),
         FieldExtractorDefinition.ifThenElse(FLOW_DIRECTION.andThen(FieldExtractorDefinition.isNull()),
            FieldExtractorDefinition.firstSuccessful(OUT_SERVICE_PROVIDER, IN_SERVICE_PROVIDER),
            FieldExtractorDefinition
               .ifThenElse(FLOW_DIRECTION.andThen(FieldExtractorDefinition.isEqual(NFDataDirection.INGRESS)),
                  IN_SERVICE_PROVIDER,
                  OUT_SERVICE_PROVIDER)))
         .orElseValue("Unknown");

   /**
    * Service-provider lookup keyed by the raw unsigned output index and the border router IPv4
    * address. It is built from the ServiceMap under the PFRV3 mapper SID.
    */
   private static final FieldExtractorDefinition<ImmutablePair<UnsignedInteger, Ipv4Address>, String> OUT_INTERFACE_INDEX_AND_BORDER_ROUTER_IPV4_ADDRESS_TO_SERVICE_PROVIDER =
      FieldExtractorDefinition.forFactory(
         input -> createOutInterfaceIndexAndBorderRouterToServiceProviderExtractor((ServiceMap) input),
         FunctionIdentities.OUT_INTERFACE_INDEX_AND_BORDER_ROUTER_IPV4_ADDRESS_TO_SERVICE_PROVIDER,
         FieldExtractorSids.PFRV3_FIELDS_TO_LA_SEMANTICS_MAPPER_SID);

   /**
    * The lookup by output interface index and border router address comes first. Only when that
    * fails and the output interface index is zero is the interface description used instead. The
    * description is trimmed, and an all-space value such as "  " trims to "" and is rejected, so
    * no empty name is produced.
    */
   public static final FieldExtractorDefinition<DataRecord, String> PFRV3_SERVICE_PROVIDER =
      PortableFieldExtractorDefinition.pair(OUT_INTERFACE_INDEX, BORDER_ROUTER_IPV4_ADDRESS)
         .andThen(OUT_INTERFACE_INDEX_AND_BORDER_ROUTER_IPV4_ADDRESS_TO_SERVICE_PROVIDER).orElse(
            PortableFieldExtractorDefinition.ifThen(
               OUT_INTERFACE_INDEX.andThen(PortableFieldExtractorDefinition.isEqual(UnsignedInteger.ZERO)),
               INTERFACE_DESCRIPTION.andThen(GeneralFieldExtractorDefinitions.TRIM_SPACES).filterRejectValue("")));

   /**
    * Resolved through the same PFRV3 mapper SID as the service-provider lookup above.
    */
   private static final FieldExtractorDefinition<ExporterId, String> EXPORTER_ID_TO_SITE_NAME = FieldExtractorDefinition.forFactory(
      input -> createExporterIdToSiteNameExtractor((ServiceMap) input), FunctionIdentities.EXPORTER_ID_TO_SITE_NAME,
      FieldExtractorSids.PFRV3_FIELDS_TO_LA_SEMANTICS_MAPPER_SID);

   /**
    * Uses the exporter id carried by the record itself, not EXPORTER_ID_FROM_ANY.
    */
   public static final FieldExtractorDefinition<DataRecord, String> EXPORTER_ID_FROM_RECORD_AS_SITE_NAME =
      EXPORTER_ID_FROM_RECORD.andThen(EXPORTER_ID_TO_SITE_NAME);

   private static final FieldExtractorDefinition<ImmutablePair<Ipv4Address, DeviceSerial>, String> SOURCE_IPV4_ADDRESS_AND_DEVICE_SERIAL_TO_SOURCE_SITE_NAME =
      FieldExtractorDefinition.forFactory(input -> createSourceSiteNameExtractor((ServiceMap) input),
         FunctionIdentities.SOURCE_IPV4_ADDRESS_AND_DEVICE_SERIAL_TO_SOURCE_SITE_NAME, FieldExtractorSids.SITE_RESOLVER_SID);

   private static final FieldExtractorDefinition<ImmutablePair<Ipv4Address, DeviceSerial>, String> SOURCE_IPV4_ADDRESS_AND_DEVICE_SERIAL_TO_SOURCE_SITE_NAME_OR_INTERNET_UNKNOWN =
      FieldExtractorDefinition.forFactory(input -> createSourceSiteNameOrInternetUnknownExtractor((ServiceMap) input),
         FunctionIdentities.SOURCE_IPV4_ADDRESS_AND_DEVICE_SERIAL_TO_SOURCE_SITE_NAME, FieldExtractorSids.SITE_RESOLVER_SID);

   private static final FieldExtractorDefinition<ImmutablePair<Ipv4Address, Ipv4Address>, String> DEST_IPV4_ADDRESS_AND_NEXT_HOP_ADDRESS_TO_DEST_SITE_NAME =
      FieldExtractorDefinition.forFactory(input -> createDestSiteNameExtractor((ServiceMap) input),
         FunctionIdentities.DEST_IPV4_ADDRESS_AND_NEXT_HOP_ADDRESS_TO_DEST_SITE_NAME, FieldExtractorSids.SITE_RESOLVER_SID);

   private static final FieldExtractorDefinition<ImmutablePair<Ipv4Address, Ipv4Address>, String>
   DEST_IPV4_ADDRESS_AND_NEXT_HOP_ADDRESS_TO_DEST_SITE_NAME_OR_INTERNET_UNKNOWN =
      FieldExtractorDefinition.forFactory(input -> createDestSiteNameOrInternetUnknownExtractor((ServiceMap) input),
         FunctionIdentities.DEST_IPV4_ADDRESS_AND_NEXT_HOP_ADDRESS_TO_DEST_SITE_NAME, FieldExtractorSids.SITE_RESOLVER_SID);

   /**
    * The source address comes from SOURCE_SITE_ID_OR_IP_ADDRESS narrowed to IPv4, paired with the
    * serial derived from the record's own exporter id.
    */
   public static final FieldExtractorDefinition<DataRecord, String> SOURCE_SITE_NAME =
      FieldExtractorDefinition
         .pairRO(SOURCE_SITE_ID_OR_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_IPV4_ADDRESS),
            EXPORTER_ID_FROM_RECORD.andThen(GeneralFieldExtractorDefinitions.EXPORTER_ID_TO_DEVICE_SERIAL))
         .andThen(SOURCE_IPV4_ADDRESS_AND_DEVICE_SERIAL_TO_SOURCE_SITE_NAME);

   /**
    * "Unknown" is returned whenever the site lookup yields nothing, including when the source
    * address or exporter id is missing.
    */
   public static final FieldExtractorDefinition<DataRecord, String> SOURCE_SITE_NAME_OR_INTERNET_UNKNOWN =
      FieldExtractorDefinition
         .pairRO(SOURCE_SITE_ID_OR_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_IPV4_ADDRESS),
            EXPORTER_ID_FROM_RECORD.andThen(GeneralFieldExtractorDefinitions.EXPORTER_ID_TO_DEVICE_SERIAL))
         .andThen(SOURCE_IPV4_ADDRESS_AND_DEVICE_SERIAL_TO_SOURCE_SITE_NAME_OR_INTERNET_UNKNOWN).orElseValue("Unknown");

}
