/*
 * Renders a layer-2 overlay segment identifier held as bytes into text of the form
 * "<encapsulation> - <id kind>: <decimal id>". A shared extractor, built once, parses 8-byte
 * values into an encapsulation type and a segment identifier, and shows any other length as a hex
 * string. The result is cached per instance. When a FlexFlowOptionsMapper is set, VXLAN
 * identifiers can also be translated to a name; every other case returns the plain display string.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.FixedByteBuffer;
import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.GeneralExtractors;

import org.apache.commons.codec.binary.Hex;

public class FFLayer2SegmentId extends AbstractFlexFlowFieldValue<String, Long> implements FlexFlowFieldMappedValue<String, String, Long>, FlexFlowFieldValue<String, Long>,
        Comparable<FFLayer2SegmentId> {

    /**
     * Built once for the class by createExtractor and shared by every instance.
     */
    private static final Extractor<ByteBuffer, String> DISPLAY_STRING_EXTRACTOR = createExtractor();

    /**
     * Cache for getObjectValue. The mapped form is not cached, so its bytes are parsed again on
     * every call.
     */
    private String layer2SegmentId;

    private FlexFlowOptionsMapper flexFlowOptionsMapper;


    public FFLayer2SegmentId(byte[] value) {
        super(value);
    }

    @Override
    public FFLayer2SegmentId newInstance(byte[] value) {
        return new FFLayer2SegmentId(value);
    }

    @Override
    public void setFlexFlowOptionsMapper(FlexFlowOptionsMapper flexFlowOptionsMapper) {
        this.flexFlowOptionsMapper = flexFlowOptionsMapper;
    }

    @Override
    public String getObjectValue() {
        if (layer2SegmentId == null) {
            byte[] bytes = getByteValue();
            layer2SegmentId = DISPLAY_STRING_EXTRACTOR.extract(new FixedByteBuffer(bytes));
        }
        return layer2SegmentId;
    }

    @Override
    public String getMappedObjectValue() {
        if (flexFlowOptionsMapper == null) {
            return getObjectValue();
        }
        byte[] bytes = getByteValue();
        ParsedLayer2SegmentIdField parsedLayer2SegmentIdField = GeneralExtractors.BYTE_BUFFER_TO_LAYER_2_SEGMENT_ID.extract(new FixedByteBuffer(bytes));
        // Only a VXLAN encapsulation with a non-empty mapping takes the mapped form. NVGRE,
        // unknown types, unmapped identifiers and a null parse all fall back to the display
        // string.
        if (parsedLayer2SegmentIdField != null && parsedLayer2SegmentIdField.getEncapsulationType() == Layer2OverlayNetworkEncapsulationTypes.VXLAN.getValue()) {
            String stringValue = String.valueOf(parsedLayer2SegmentIdField.getSegmentIdentifier());
            String mappedString = flexFlowOptionsMapper.getMappedString(stringValue);
            if(!StringUtils.isNullOrEmptyString(mappedString)){
                // Example: VXLAN segment 5000 mapped to "blue" gives "VxLAN - VNI: blue (5000)",
                // which keeps the numeric identifier in parentheses.
                return createOverlayString(parsedLayer2SegmentIdField.getEncapsulationType()) + ": " + mappedString + " (" + stringValue + ")";
            }
        }
        return getObjectValue();
    }

    private static Extractor<ByteBuffer, String> createExtractor() {
        // Formats a parsed value as the overlay label, a colon, and the segment identifier in
        // decimal; for example, VXLAN with identifier 42 gives "VxLAN - VNI: 42".
        final Extractor<ByteBuffer, String> VALID_LAYER2_SEGMENT_EXTRACTOR = Extractor.extractOrNull(byteBuffer -> {
            ParsedLayer2SegmentIdField parsedLayer2SegmentIdField = GeneralExtractors.BYTE_BUFFER_TO_LAYER_2_SEGMENT_ID.extract(byteBuffer);
            String overlayString = createOverlayString(parsedLayer2SegmentIdField.getEncapsulationType());
            String underlayDecimalString = Integer.toString(parsedLayer2SegmentIdField.getSegmentIdentifier());
            return overlayString + ": " + underlayDecimalString;
        });
        // Only an 8-byte buffer is parsed as a segment. Any other length is shown as hex through
        // GeneralExtractors.BYTE_BUFFER_TO_HEX_STRING.
        return Extractor.ifThenElse(Extractor.extractOrNull(byteBuffer -> byteBuffer.length() == 8), VALID_LAYER2_SEGMENT_EXTRACTOR, GeneralExtractors.BYTE_BUFFER_TO_HEX_STRING);
    }

    private static String createOverlayString(byte encapsulationTypeByteValue) {
        if (encapsulationTypeByteValue == Layer2OverlayNetworkEncapsulationTypes.VXLAN.getValue()) {
            return "VxLAN - VNI";
        } else if (encapsulationTypeByteValue == Layer2OverlayNetworkEncapsulationTypes.NVGRE.getValue()) {
            return "NVGRE - TNI";
        } else {
            // An unrecognised type shows its byte as two lowercase hex digits; for example, 0x0a
            // gives "Unknown (0a)".
            return "Unknown (" + new String(Hex.encodeHex(new byte[]{encapsulationTypeByteValue})) + ")";
        }
    }

    @Override
    public Long getRawValue() {
        // The raw value reads the bytes as a long through FFDataHelper, independent of the parsed
        // form.
        return FFDataHelper.byteArrayToLong(getByteValue());
    }

    /**
     * Ordering is textual on the display string, not numeric on the identifier.
     */
    @Override
    public int compareTo(FFLayer2SegmentId o) {
        return getObjectValue().compareTo(o.getObjectValue());
    }
}
