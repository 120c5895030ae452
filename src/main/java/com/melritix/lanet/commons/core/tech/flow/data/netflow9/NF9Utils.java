/*
 * Parses NetFlow v9 template records into Template and BareTemplate objects, and maps v9 scope
 * type codes to and from field type ids. As in the IPFIX parser, bare parsing runs through two
 * canons whose lambdas capture the outcome, success or Throwable, in a Result, and the public
 * methods rethrow failures. Each canon here is also given BUFFER_COMPACTOR as its source
 * transformer. Flow records are read as 4-byte type/length pairs up to the buffer end. Options
 * records are split into scope and option fields by the two byte lengths in their header.
 */
package com.melritix.lanet.commons.core.tech.flow.data.netflow9;

import com.melritix.commons.collection.TransformerCanon;
import com.melritix.commons.collection.TransformerCanonBuilder;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.NetflowInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.util.Result;

import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class NF9Utils {

  private static final Logger LOGGER = LogManager.getLogger();

  private static final boolean CACHE_PARSED_TEMPLATES = true;

  /**
   * These match the values that NF9FlowTemplateRecord and NF9OptionsTemplateRecord return from
   * getSetId.
   */
  public static final int FLOW_TEMPLATE_SET_ID = 0;
  public static final int OPTIONS_TEMPLATE_SET_ID = 1;

  /**
   * Passed to both canons as their source transformer; it maps a buffer to its compactCopy.
   */
  private static final Function<ByteBuffer, ByteBuffer> BUFFER_COMPACTOR = buffer -> buffer.compactCopy();

  /**
   * Any Throwable from parsing is stored as a failed Result, so parseBareFlowTemplate receives a
   * value and rethrows the failure itself.
   */
  private static final TransformerCanon<ByteBuffer, Result<BareTemplate>> BARE_FLOW_TEMPLATE_CANON = new TransformerCanonBuilder<ByteBuffer, Result<BareTemplate>>(buffer -> {
    try {
      return Result.success(parseBareFlowTemplateImpl(buffer));
    } catch (Throwable t) {
      return Result.failure(t);
    }
  })
      .setSourceTransformer(BUFFER_COMPACTOR)
      .create();

  private static final TransformerCanon<ByteBuffer, Result<BareTemplate>> BARE_OPTIONS_TEMPLATE_CANON = new TransformerCanonBuilder<ByteBuffer, Result<BareTemplate>>(buffer -> {
    try {
      return Result.success(parseBareOptionsTemplateImpl(buffer));
    } catch (Throwable t) {
      return Result.failure(t);
    }
  })
      .setSourceTransformer(BUFFER_COMPACTOR)
      .create();

  private NF9Utils() {
  }

  public static Template parseTemplate(int sourceId, ByteBuffer buffer, boolean options) throws InvalidDataException {
    if (options) {
      return parseOptionsTemplate(sourceId, buffer);
    } else {
      return parseFlowTemplate(sourceId, buffer);
    }
  }

  public static Template parseFlowTemplate(int sourceId, ByteBuffer buffer) throws InvalidDataException {
    // The view starts at the field count, skipping the template id, which is read from offset 0 of
    // the full buffer and combined with the source id.
    final BareTemplate bare = parseBareFlowTemplate(buffer.view(NF9FlowTemplateRecord.FIELD_COUNT_POSITION));
    final int templateId = buffer.getUnsignedShort(NF9FlowTemplateRecord.TEMPLATE_ID_POSITION);
    return new Template(templateId, sourceId, bare);
  }

  public static Template parseOptionsTemplate(int sourceId, ByteBuffer buffer) throws InvalidDataException {
    // The view starts at the scope length, so inside it the scope length is at 0, the option
    // length at 2 and the fields at 4.
    final BareTemplate bare = parseBareOptionsTemplate(buffer.view(NF9OptionsTemplateRecord.OPTION_SCOPE_LENGTH_POSITION));
    final int templateId = buffer.getUnsignedShort(NF9OptionsTemplateRecord.TEMPLATE_ID_POSITION);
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
      final Result<BareTemplate> templateResult = BARE_FLOW_TEMPLATE_CANON.get(buffer);
      if (templateResult.isFailure()) {
        // This call always throws, so the return below runs only for a successful Result.
        rethrowUncheckedOrInvalidDataException(templateResult.getThrowable());
      }
      return templateResult.getValue();
    } else {
      return parseBareFlowTemplateImpl(buffer);
    }
  }

  public static BareTemplate parseBareOptionsTemplate(ByteBuffer buffer) throws InvalidDataException {
    if (CACHE_PARSED_TEMPLATES) {
      final Result<BareTemplate> templateResult = BARE_OPTIONS_TEMPLATE_CANON.get(buffer);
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
   * and any other Throwable becomes the cause of a new InvalidDataException.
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
    if (buffer == null) {
      throw new IllegalArgumentException("buffer is null");
    }
    try {
      BareTemplate.Builder builder = new BareTemplate.Builder(FlowVersion.NETFLOW_V9);
      // Inside the view, offset 0 is the field count, so starting at FIELD_COUNT_POSITION (2)
      // skips it; the count is not consulted, and pairs are read until the buffer ends. Example:
      // an 18-byte view yields pairs at 2, 6, 10 and 14.
      for (int position = NF9FlowTemplateRecord.FIELD_COUNT_POSITION; position < buffer.length(); position += 4) {
        final int fieldTypeId = buffer.getUnsignedShort(position);
        final int fieldLength = buffer.getUnsignedShort(position + 2);
        builder.addField(NetflowInfoElementId.createNew(fieldTypeId), fieldLength);
      }
      return builder.build();
    } catch (RuntimeException re) {
      throw new InvalidDataException("failed to create template from raw template data", re);
    }
  }

  private static BareTemplate parseBareOptionsTemplateImpl(ByteBuffer buffer) throws InvalidDataException {
    if (buffer == null) {
      throw new IllegalArgumentException("buffer is null");
    }
    try {
      BareTemplate.Builder builder = new BareTemplate.Builder(FlowVersion.NETFLOW_V9, true);

      final int optionScopeLength = buffer.getUnsignedShort(0);
      final int optionLength = buffer.getUnsignedShort(2);
      // buffer starts after the template id, so the remaining header is 4 bytes
      final int optionScopeEnd = 4 + optionScopeLength;
      // Example: a scope length of 4 and an option length of 8 give optionScopeEnd 8 and optionEnd
      // 16, so there is one scope pair at 4 and option pairs at 8 and 12.
      final int optionEnd = optionScopeEnd + optionLength;

      for (int position = 4; position < optionScopeEnd; position += 4) {
        final int scopeTypeId = buffer.getUnsignedShort(position);
        final int fieldLength = buffer.getUnsignedShort(position + 2);
        // Scope pairs carry v9 scope type codes rather than field type ids, so each is translated
        // first; for example, code 2 becomes field type id 10.
        Integer fieldTypeId = getFieldTypeIdForV9ScopeTypeId(scopeTypeId);
        if (fieldTypeId != null) {
          builder.addField(NetflowInfoElementId.createNew(fieldTypeId), fieldLength, true);
        } else {
          LOGGER.warn("ignoring invalid v9 options scope type: " + scopeTypeId);
          // An unknown scope code does not become a field; its length is still passed to the
          // builder as padding rather than dropped.
          builder.addPadding(fieldLength);
        }
      }

      // Option pairs follow directly after the scope bytes and are added as non-scope fields;
      // bytes past optionEnd are not read.
      for (int position = optionScopeEnd; position < optionEnd; position += 4) {
        final int fieldTypeId = buffer.getUnsignedShort(position);
        final int fieldLength = buffer.getUnsignedShort(position + 2);
        builder.addField(NetflowInfoElementId.createNew(fieldTypeId), fieldLength, false);
      }
      return builder.build();
    } catch (RuntimeException re) {
      throw new InvalidDataException("failed to create options template from raw template data", re);
    }
  }

  /**
   * Translates the five known v9 scope type codes, 1 to 5, to field type ids; any other code gives
   * null, which the options parser turns into padding.
   */
  public static Integer getFieldTypeIdForV9ScopeTypeId(int scopeTypeId) {
    switch (scopeTypeId) {
      case 1:
        return 143;
      case 2:
        return 10;
      case 3:
        return 141;
      case 4:
        return 149;
      case 5:
        return 145;
      default:
        return null;
    }
  }

  /**
   * Inverse of getFieldTypeIdForV9ScopeTypeId: each of the five ids maps back to its code, for
   * example 10 to 2, and any other id gives null.
   */
  public static Integer getV9ScopeTypeIdForFieldTypeId(int fieldTypeId) {
    switch (fieldTypeId) {
      case 143:
        return 1;
      case 10:
        return 2;
      case 141:
        return 3;
      case 149:
        return 4;
      case 145:
        return 5;
      default:
        return null;
    }
  }
}
