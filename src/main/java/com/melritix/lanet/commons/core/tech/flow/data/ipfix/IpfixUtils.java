/*
 * Turns raw IPFIX template records into Template and BareTemplate objects, for flow templates and
 * options templates alike. The public parse methods strip the 2-byte template id with a view,
 * parse the rest into a BareTemplate, and wrap it with that id and the caller's source id. Bare
 * parsing goes through one of two canons. Their lambdas call the private Impl parsers and capture
 * either success or any Throwable in a Result, and the public methods turn a failed Result back
 * into an exception. Both Impl parsers walk field specifiers of 4 or 8 bytes until the buffer
 * ends.
 */
package com.melritix.lanet.commons.core.tech.flow.data.ipfix;

import com.melritix.commons.collection.TransformerCanon;
import com.melritix.commons.collection.TransformerCanonBuilder;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.util.Result;

public final class IpfixUtils {

  public static final InfoElementId PADDING_OCTETS_IEI = IpfixInfoElementId.create(210);

  public static final int FLOW_TEMPLATE_SET_ID = 2;
  public static final int OPTIONS_TEMPLATE_SET_ID = 3;

  /**
   * Field length value that marks a variable-length field; the parsers pass it to the builder as a
   * null length.
   */
  public static final int VLF_LENGTH = 65535;

  /**
   * Set to true, so parseBareFlowTemplate and parseBareOptionsTemplate go through the canons; with
   * false, every call would parse directly.
   */
  private static final boolean CACHE_PARSED_TEMPLATES = true;

  /**
   * Every Throwable from the flow parser is caught and stored as a failed Result, so a bad record
   * yields a value from the canon rather than an exception, and parseBareFlowTemplate rethrows it
   * itself.
   */
  private static final TransformerCanon<ByteBuffer, Result<BareTemplate>> BARE_FLOW_TEMPLATE_CANON = new TransformerCanonBuilder<ByteBuffer, Result<BareTemplate>>(buffer -> {
    try {
      return Result.success(parseBareFlowTemplateImpl(buffer));
    } catch (Throwable t) {
      return Result.failure(t);
    }
  }).create();

  private static final TransformerCanon<ByteBuffer, Result<BareTemplate>> BARE_OPTIONS_TEMPLATE_CANON = new TransformerCanonBuilder<ByteBuffer, Result<BareTemplate>>(buffer -> {
    try {
      return Result.success(parseBareOptionsTemplateImpl(buffer));
    } catch (Throwable t) {
      return Result.failure(t);
    }
  }).create();

  private IpfixUtils() {
  }

  /**
   * The buffer must start at the template id; options selects which record layout is parsed.
   */
  public static Template parseTemplate(int sourceId, ByteBuffer buffer, boolean options) throws InvalidDataException {
    if (options) {
      return parseOptionsTemplate(sourceId, buffer);
    } else {
      return parseFlowTemplate(sourceId, buffer);
    }
  }

  public static Template parseFlowTemplate(int sourceId, ByteBuffer buffer) throws InvalidDataException {
    // The view starts after the template id, at the field count, which is the layout the bare
    // parser expects; the id itself is read separately from offset 0 of the full buffer.
    BareTemplate bare = parseBareFlowTemplate(buffer.view(2));
    int templateId = buffer.getUnsignedShort(0);
    return new Template(templateId, sourceId, bare);
  }

  public static Template parseOptionsTemplate(int sourceId, ByteBuffer buffer) throws InvalidDataException {
    // Same split as parseFlowTemplate; inside the options view, offset 2 holds the scope field
    // count.
    BareTemplate bare = parseBareOptionsTemplate(buffer.view(2));
    int templateId = buffer.getUnsignedShort(0);
    return new Template(templateId, sourceId, bare);
  }

  public static BareTemplate parseBareTemplate(ByteBuffer buffer, boolean options) throws InvalidDataException {
    if (options) {
      return parseBareOptionsTemplate(buffer);
    } else {
      return parseBareFlowTemplate(buffer);
    }
  }

  public static BareTemplate parseBareFlowTemplate(ByteBuffer buffer) throws InvalidDataException {
    if (CACHE_PARSED_TEMPLATES) {
      Result<BareTemplate> templateResult = BARE_FLOW_TEMPLATE_CANON.get(buffer);
      if (templateResult.isFailure()) {
        // This call always throws, so the getValue line is reached only for a successful Result.
        rethrowUncheckedOrInvalidDataException(templateResult.getThrowable());
      }
      return templateResult.getValue();
    } else {
      return parseBareFlowTemplateImpl(buffer);
    }
  }

  public static BareTemplate parseBareOptionsTemplate(ByteBuffer buffer) throws InvalidDataException {
    if (CACHE_PARSED_TEMPLATES) {
      Result<BareTemplate> templateResult = BARE_OPTIONS_TEMPLATE_CANON.get(buffer);
      if (templateResult.isFailure()) {
        rethrowUncheckedOrInvalidDataException(templateResult.getThrowable());
      }
      return templateResult.getValue();
    } else {
      return parseBareOptionsTemplateImpl(buffer);
    }
  }

  /**
   * Every branch throws: InvalidDataException, RuntimeException and Error pass through unchanged,
   * and any other checked Throwable becomes the cause of a new InvalidDataException.
   */
  private static void rethrowUncheckedOrInvalidDataException(Throwable t) throws InvalidDataException {
    if (t instanceof InvalidDataException) {
      throw (InvalidDataException) t;
    } else if (t instanceof RuntimeException) {
      throw (RuntimeException) t;
    } else if (t instanceof Error) {
      throw (Error) t;
    } else {
      throw new InvalidDataException("", t);
    }
  }

  private static BareTemplate parseBareFlowTemplateImpl(ByteBuffer buffer) throws InvalidDataException {
    try {
      BareTemplate.Builder builder = new BareTemplate.Builder(FlowVersion.IPFIX);
      // Position starts at 2 to skip the field count, which is not consulted; specifiers are read
      // until the buffer ends. Example: 0x8001, 0x0004 and then a 4-byte enterprise number give
      // field 1 of that enterprise with length 4 and advance 8, while 0x0008, 0x0004 gives field 8
      // with length 4 and advances 4.
      for (int position = 2; position < buffer.length(); ) {
        final int fieldTypeId = buffer.getUnsignedShort(position);
        final int fieldLength = buffer.getUnsignedShort(position + 2);

        final InfoElementId infoElementId;
        // high bit set: enterprise-specific element followed by a 4-byte enterprise number
        if (fieldTypeId >>> 15 == 1) {
          final int fieldId = fieldTypeId & 0x7FFF;
          final int enterpriseNumber = buffer.getInt(position + 4);

          infoElementId = IpfixInfoElementId.createNew(enterpriseNumber, fieldId);
          position += 8;
        } else {
          infoElementId = IpfixInfoElementId.createNew(fieldTypeId);
          position += 4;
        }

        Integer length = (fieldLength == VLF_LENGTH) ? null : fieldLength;
        builder.addField(infoElementId, length);
      }
      return builder.build();
    } catch (RuntimeException re) {
      throw new InvalidDataException("failed to create template from flow template record", re);
    }
  }

  private static BareTemplate parseBareOptionsTemplateImpl(ByteBuffer buffer) throws InvalidDataException {
    try {
      int scopeFieldCount = buffer.getUnsignedShort(2);

      BareTemplate.Builder builder = new BareTemplate.Builder(FlowVersion.IPFIX, true);
      // i counts specifiers, so the first scopeFieldCount fields, a count read from offset 2, are
      // marked as scope; with a count of 1, only field 0 is scope. Fields start at offset 4, after
      // the field count and the scope count.
      for (int position = 4, i = 0; position < buffer.length(); i++) {
        final int fieldTypeId = buffer.getUnsignedShort(position);
        final int fieldLength = buffer.getUnsignedShort(position + 2);
        boolean isScope = i < scopeFieldCount;

        final InfoElementId infoElementId;
        // high bit set: enterprise-specific element followed by a 4-byte enterprise number
        if (fieldTypeId >>> 15 == 1) {
          final int fieldId = fieldTypeId & 0x7FFF;
          final int enterpriseNumber = buffer.getInt(position + 4);

          infoElementId = IpfixInfoElementId.createNew(enterpriseNumber, fieldId);
          position += 8;
        } else {
          infoElementId = IpfixInfoElementId.createNew(fieldTypeId);
          position += 4;
        }

        Integer length = (fieldLength == VLF_LENGTH) ? null : fieldLength;
        builder.addField(infoElementId, length, isScope);
      }
      return builder.build();
    } catch (RuntimeException re) {
      throw new InvalidDataException("failed to create options template from options template record", re);
    }
  }
}
