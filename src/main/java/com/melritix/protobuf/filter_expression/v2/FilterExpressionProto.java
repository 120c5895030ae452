/*
 * Holds the runtime descriptors for the filter-expression schema. A static initializer parses a
 * serialized file descriptor once, when the class loads, then takes the three message descriptors
 * by position and pairs each with a field accessor table. The fields are package-private, so other
 * classes in this package can reach them. The order of message types in the serialized data must
 * match the indexes 0, 1 and 2 used below. Extension registration does nothing here.
 */
package com.melritix.protobuf.filter_expression.v2;

/**
 * Being final with a private constructor makes this a static holder that is never instantiated.
 */
public final class FilterExpressionProto {
  private FilterExpressionProto() {}
  /**
   * The lite overload has an empty body, so calling it leaves the registry unchanged.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Delegates to the lite overload through the cast, which works because ExtensionRegistry extends
   * ExtensionRegistryLite, so both entry points behave the same.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Each message gets a descriptor and an accessor table, and each is assigned exactly once in the
   * static block below.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_protobuf_filter_expression_v2_Expression_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_protobuf_filter_expression_v2_Expression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_protobuf_filter_expression_v2_StandardExpression_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_protobuf_filter_expression_v2_StandardExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_protobuf_filter_expression_v2_CompoundExpression_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_protobuf_filter_expression_v2_CompoundExpression_fieldAccessorTable;

  /**
   * Returns the file descriptor built in the static initializer, which is non-null once the class
   * has finished loading.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Set once by the static initializer, and nothing else in this class writes it.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The serialized schema is split into concatenated string pieces, and the protobuf runtime
    // turns these chars back into bytes, so every escape must stay intact.
    String[] descriptorData = {
      "\n.liveaction/protobuf/filter_expression" +
      "_v2.proto\022(liveaction.protobuf.filter_e" +
      "xpression.v2\"\317\001\n\nExpression\022[\n\023standard" +
      "_expression\030\001 \001(\0132<.liveaction.protobuf" +
      ".filter_expression.v2.StandardExpression" +
      "H\000\022[\n\023compound_expression\030\002 \001(\0132<.liveac" +
      "tion.protobuf.filter_expression.v2.Compo" +
      "undExpressionH\000B\007\n\005value\"\303\001\n\022StandardEx" +
      "pression\022N\n\nidentifier\030\001 \001(\0162:.liveactio" +
      "n.protobuf.filter_expression.v2.FilterId" +
      "entifier\022N\n\boperator\030\002 \001(\0162<.liveaction." +
      "protobuf.filter_expression.v2.RelationalO" +
      "perator\022\r\n\005value\030\003 \001(\t\"\254\001\n\022CompoundExpre" +
      "ssion\022K\n\boperator\030\001 \001(\01629.liveaction.pro" +
      "tobuf.filter_expression.v2.BooleanOperat" +
      "or\022I\n\013expressions\030\002 \003(\01324.liveaction.p" +
      "rotobuf.filter_expression.v2.Expression*" +
      "\242\001\n\020FilterIdentifier\022\032\n\026IDENTIFIER_UNSPE" +
      "CIFIED\020\000\022\017\n\013APPLICATION\020\001\022$\n SOURCE_OR_D" +
      "ESTINATION_IP_ADDRESS\020\002\022\025\n\021SOURCE_IP_ADD" +
      "RESS\020\003\022\032\n\026DESTINATION_IP_ADDRESS\020\004\022\010\n\004DS" +
      "CP\020\005*E\n\022RelationalOperator\022#\n\037RELATIONAL" +
      "_OPERATOR_UNSPECIFIED\020\000\022\n\n\006EQUALS\020\001*D\n\017B" +
      "ooleanOperator\022 \n\034BOOLEAN_OPERATOR_UNSPE" +
      "CIFIED\020\000\022\006\n\002OR\020\001\022\007\n\003AND\020\002BG\n,com.liveac" +
      "tion.protobuf.filter_expression.v2B\025Filter" +
      "ExpressionProtoP\001b\006proto3"
    };
    // An empty dependency array means the schema is resolved without any other file descriptor. A
    // parse failure thrown here aborts class initialization.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // Index 0 is bound to Expression, so reordering messages in the serialized data would silently
    // attach the wrong descriptor.
    internal_static_liveaction_protobuf_filter_expression_v2_Expression_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The table resolves accessor methods reflectively from these camel-cased names. The trailing
    // "Value" entry matches the ValueCase that getValueCase reports on.
    internal_static_liveaction_protobuf_filter_expression_v2_Expression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_protobuf_filter_expression_v2_Expression_descriptor,
        new String[] { "StandardExpression", "CompoundExpression", "Value", });
    // Index 1 is bound to StandardExpression.
    internal_static_liveaction_protobuf_filter_expression_v2_StandardExpression_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // The three names must line up with accessor methods on the StandardExpression class, because
    // a missing method makes the table unusable at runtime.
    internal_static_liveaction_protobuf_filter_expression_v2_StandardExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_protobuf_filter_expression_v2_StandardExpression_descriptor,
        new String[] { "Identifier", "Operator", "Value", });
    // Index 2 is bound to CompoundExpression, the last of the three message types taken from the
    // descriptor.
    internal_static_liveaction_protobuf_filter_expression_v2_CompoundExpression_descriptor =
      getDescriptor().getMessageTypes().get(2);
    // As with the tables above, "Operator" and "Expressions" must match the accessor methods that
    // CompoundExpression exposes.
    internal_static_liveaction_protobuf_filter_expression_v2_CompoundExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_protobuf_filter_expression_v2_CompoundExpression_descriptor,
        new String[] { "Operator", "Expressions", });
  }
}
