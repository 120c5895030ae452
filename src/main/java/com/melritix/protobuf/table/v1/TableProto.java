package com.melritix.protobuf.table.v1;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class TableProto {
  static final Descriptors.Descriptor internal_static_liveaction_protobuf_table_v1_Table_descriptor;
  static final
  GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_protobuf_table_v1_Table_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_liveaction_protobuf_table_v1_Column_descriptor;
  static final
  GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_protobuf_table_v1_Column_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_liveaction_protobuf_table_v1_Row_descriptor;
  static final
  GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_protobuf_table_v1_Row_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_liveaction_protobuf_table_v1_Cell_descriptor;
  static final
  GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_protobuf_table_v1_Cell_fieldAccessorTable;
  private static Descriptors.FileDescriptor descriptor;
  static {
    String[] descriptorData = {
        "\n\"liveaction/protobuf/table_v1.proto\u0012\u001cliveaction.protobuf.table.v1\"o\n\u0005Table\u00125\n\u0007columns\u0018\u0001 \u0003(\u000b2$.liveaction.protobuf.table.v1.Column\u0012/\n\u0004rows\u0018\u0002 \u0003(\u000b2!.liveaction.protobuf.table.v1.Row\"m\n\u0006Column\u0012\u0012\n\nfield_name\u0018\u0001 \u0001(\t\u0012:\n\nfield_type\u0018\u0002 \u0001(\u000e2&.liveaction.protobuf.table.v1.DataType\u0012\u0013\n\u000bis_nullable\u0018\u0003 \u0001(\b\">\n\u0003Row\u00127\n\u000bcell_values\u0018\u0001 \u0003(\u000b2\".liveaction.protobuf.table.v1.Cell\"\u00a7\u0001\n\u0004Cell\u0012\u000e\n\u0004byte\u0018\u0001 \u0001(\u0011H\u0000\u0012\u000f\n\u0005short\u0018\u0002 \u0001(\u0011H\u0000\u0012\r\n\u0003int\u0018\u0003 \u0001(\u0011H\u0000\u0012\u000e\n\u0004long\u0018\u0004 \u0001(\u0012H\u0000\u0012\u000e\n\u0004char\u0018\u0005 \u0001(\u0005H\u0000\u0012\u000f\n\u0005float\u0018\u0006 \u0001(\u0002H\u0000\u0012\u0010\n\u0006double\u0018\u0007 \u0001(\u0001H\u0000\u0012\u0011\n\u0007boolean\u0018\b \u0001(\bH\u0000\u0012\u0010\n\u0006string\u0018\t \u0001(\tH\u0000B\u0007\n\u0005value*\u0087\u0001\n\bDataType\u0012\u0019\n\u0015DATA_TYPE_UNSPECIFIED\u0010\u0000\u0012\b\n\u0004BYTE\u0010\u0001\u0012\t\n\u0005SHORT\u0010\u0002\u0012\u0007\n\u0003INT\u0010\u0003\u0012\b\n\u0004LONG\u0010\u0004\u0012\b\n\u0004CHAR\u0010\u0005\u0012\t\n\u0005FLOAT\u0010\u0006\u0012\n\n\u0006DOUBLE\u0010\u0007\u0012\u000b\n\u0007BOOLEAN\u0010\b\u0012\n\n\u0006STRING\u0010\tB0\n com.liveaction.protobuf.table.v1B\nTableProtoP\u0001b\u0006proto3"
    };
    descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0]);
    internal_static_liveaction_protobuf_table_v1_Table_descriptor
        = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(0);
    internal_static_liveaction_protobuf_table_v1_Table_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_liveaction_protobuf_table_v1_Table_descriptor, new String[]{"Columns", "Rows"});
    internal_static_liveaction_protobuf_table_v1_Column_descriptor
        = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(1);
    internal_static_liveaction_protobuf_table_v1_Column_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_liveaction_protobuf_table_v1_Column_descriptor, new String[]{"FieldName", "FieldType", "IsNullable"});
    internal_static_liveaction_protobuf_table_v1_Row_descriptor
        = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(2);
    internal_static_liveaction_protobuf_table_v1_Row_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_liveaction_protobuf_table_v1_Row_descriptor, new String[]{"CellValues"});
    internal_static_liveaction_protobuf_table_v1_Cell_descriptor
        = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(3);
    internal_static_liveaction_protobuf_table_v1_Cell_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_liveaction_protobuf_table_v1_Cell_descriptor, new String[]{"Byte", "Short", "Int", "Long", "Char", "Float", "Double", "Boolean", "String", "Value"});
  }

  private TableProto() {
  }

  public static void registerAllExtensions(ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(ExtensionRegistry registry) {
    registerAllExtensions((ExtensionRegistryLite) registry);
  }

  public static Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }
}
