/*
 * Builds the protobuf file descriptor for the filter-expression schema once, at class load, and
 * exposes it along with a descriptor and reflection accessor table for each of its three message
 * types. The static block parses the serialized descriptor strings. It then looks up each message
 * type by index and pairs it with a FieldAccessorTable that lists its field names in camel case.
 * Message classes in this package read these package-private fields, so the static initializer
 * must finish before any of them uses reflection.
 */
package com.melritix.protobuf.filter_expression.v1;

public final class FilterExpressionProto {
  /**
   * The private constructor keeps this class static-only, so it cannot be instantiated.
   */
  private FilterExpressionProto() {}
  /**
   * The body is empty, so registering with this class adds nothing to the registry.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast selects the Lite overload; without it, the call would resolve to this same method
    // and recurse without end.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Each descriptor and accessor-table pair is final and assigned exactly once, in the static
   * block below.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_protobuf_filter_expression_v1_Expression_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_protobuf_filter_expression_v1_Expression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_protobuf_filter_expression_v1_StandardExpression_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_protobuf_filter_expression_v1_StandardExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_protobuf_filter_expression_v1_CompoundExpression_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_protobuf_filter_expression_v1_CompoundExpression_fieldAccessorTable;

  /**
   * Returns the descriptor built during class initialization, so it is set once that
   * initialization completes.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private  static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The serialized descriptor is split into concatenated literals and passed unchanged to the
    // parser below.
    String[] descriptorData = {
      "\n.liveaction/protobuf/filter_expression_v" +
      "1.proto\022(liveaction.protobuf.filter_expr" +
      "ession.v1\"\317\001\n\nExpression\022[\n\023standard_ex" +
      "pression\030\001 \001(\0132<.liveaction.protobuf.fil" +
      "ter_expression.v1.StandardExpressionH\000\022[" +
      "\n\023compound_expression\030\002 \001(\0132<.liveaction" +
      ".protobuf.filter_expression.v1.CompoundE" +
      "xpressionH\000B\007\n\005value\"\303\001\n\022StandardExpress" +
      "ion\022N\n\nidentifier\030\001 \001(\0162:.liveaction.pro" +
      "tobuf.filter_expression.v1.FilterIdentif" +
      "ier\022N\n\010operator\030\002 \001(\0162<.liveaction.proto" +
      "buf.filter_expression.v1.RelationalOpera" +
      "tor\022\r\n\005value\030\003 \001(\t\"\254\001\n\022CompoundExpressio" +
      "n\022K\n\010operator\030\001 \001(\0162\071.liveaction.protobu" +
      "f.filter_expression.v1.BooleanOperator\022I" +
      "\n\013expressions\030\002 \003(\01324.liveaction.protobu" +
      "f.filter_expression.v1.Expression*\230\001\n\020Fi" +
      "lterIdentifier\022\032\n\026IDENTIFIER_UNSPECIFIED" +
      "\020\000\022\017\n\013APPLICATION\020\001\022$\n SOURCE_OR_DESTINA" +
      "TION_IP_ADDRESS\020\002\022\025\n\021SOURCE_IP_ADDRESS\020\003" +
      "\022\032\n\026DESTINATION_IP_ADDRESS\020\004*E\n\022Relation" +
      "alOperator\022#\n\037RELATIONAL_OPERATOR_UNSPEC" +
      "IFIED\020\000\022\n\n\006EQUALS\020\001*D\n\017BooleanOperator\022" +
      " \n\034BOOLEAN_OPERATOR_UNSPECIFIED\020\000\022\006\n\002OR\020" +
      "\001\022\007\n\003AND\020\002BE\n*com.melritix.protobuf.fi" +
      "lter_expression.v1B\025FilterExpressionProt" +
      "oP\001b\006proto3"
    };
    // The dependency array is empty, so this descriptor is built without linking to any other file
    // descriptor.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // The index passed to get(i) depends on the order of message types in the serialized data; if
    // that order changes, every index here must change with it.
    internal_static_liveaction_protobuf_filter_expression_v1_Expression_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Each name is an accessor stem; for example, "StandardExpression" pairs with
    // getStandardExpression and hasStandardExpression, and "Value" pairs with the case reported by
    // getValueCase.
    internal_static_liveaction_protobuf_filter_expression_v1_Expression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_protobuf_filter_expression_v1_Expression_descriptor,
        new String[] { "StandardExpression", "CompoundExpression", "Value", });
    internal_static_liveaction_protobuf_filter_expression_v1_StandardExpression_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // The three stems, Identifier, Operator and Value, must match the accessor names on
    // StandardExpression.
    internal_static_liveaction_protobuf_filter_expression_v1_StandardExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_protobuf_filter_expression_v1_StandardExpression_descriptor,
        new String[] { "Identifier", "Operator", "Value", });
    internal_static_liveaction_protobuf_filter_expression_v1_CompoundExpression_descriptor =
      getDescriptor().getMessageTypes().get(2);
    // CompoundExpression gets two stems, Operator and Expressions, in the same order as its
    // fields.
    internal_static_liveaction_protobuf_filter_expression_v1_CompoundExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_protobuf_filter_expression_v1_CompoundExpression_descriptor,
        new String[] { "Operator", "Expressions", });
  }
}
