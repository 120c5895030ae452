/*
 * Converts between the recordset model and the Table protobuf message in both directions.
 * createRecordset turns the column list into field definitions through getRecordsetDataType, then
 * appends each row cell by cell through getValue. createTable goes the other way: it maps each
 * field's type name to a DataType through the static lookup map and turns each cursor record into
 * a Row of Cells through createCell. An unset Cell stands for null on both sides. Only the nine
 * type names boolean, byte, char, double, float, int, long, short and string are accepted in
 * either direction.
 */
package com.melritix.commons.grpc;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.protobuf.table.v1.Cell;
import com.melritix.protobuf.table.v1.Column;
import com.melritix.protobuf.table.v1.DataType;
import com.melritix.protobuf.table.v1.Row;
import com.melritix.protobuf.table.v1.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility methods for {@link Table} protobuf messages.
 */
public class TableUtils {

    /**
     * Maps recordset type names to protobuf column types. It is built once when the class loads
     * and read only by getColumnType, so it must stay the exact inverse of the switch in
     * getRecordsetDataType.
     */
    private static final ImmutableMap<String, DataType> RECORDSET_TYPE_TO_COLUMN_TYPE = createGrpcTableMapping();


    /**
     * Private, so the class is used only through its static methods.
     */
    private TableUtils() {
    }


    /**
     * Returns a new {@link Recordset} instance where the schema is based on {@code table.getColumnsList()}.
     *
     * @param table an analytics server {@code Table} message instance.
     *
     * @return a new {@link Recordset} instance.
     */
    public static Recordset createRecordset(Table table) {
        checkNull(table);

        Recordset _recordset = RecordsetProvider.getDefaultProvider().createRecordset();

        List<Column> _columns = table.getColumnsList();
        List<Row> _rows = table.getRowsList();

        // A table with no columns is accepted only when it also has no rows; in that case the
        // returned recordset has no fields.
        if (_columns.isEmpty()) {
            if (!_rows.isEmpty()) {
                throw new IllegalArgumentException("No column definitions were provided despite having row data");
            }
            return _recordset;
        }

        // Create the recordset schema
        for (Column _column : _columns) {
            String _columnName = _column.getFieldName();
            // An unsupported column type throws here, before the appender is created or any row is
            // written.
            String _recordsetType = TableUtils.getRecordsetDataType(_column.getFieldType());

            _recordset.addField(new FieldDef(_columnName, _recordsetType, _column.getIsNullable()));
        }

        // Add the data rows
        RecordWriter _appender = _recordset.createAppender();

        for (Row _row : _rows) {
            List<Cell> _cells = _row.getCellValuesList();

            // Every row needs exactly one cell per column. For example, with 3 columns a 2-cell
            // row is rejected rather than padded with nulls.
            if (_cells.size() != _columns.size()) {
                throw new IllegalArgumentException(
                        "Invalid row found. Expected " + _columns.size() + " cells but contained " + _cells.size() + " cells. Row: " + _row);
            }

            // Cells are matched to columns by position, so cell i is written to field i of the
            // appender.
            for (int i = 0; i < _columns.size(); i++) {
                Column _tableColumn = table.getColumns(i);
                Cell _cell = _cells.get(i);
                Object _value;

                // If the cell was unset, we'll treat it as a null
                if (Cell.ValueCase.VALUE_NOT_SET.equals(_cell.getValueCase())) {
                    // An unset cell is the null marker that createCell produces; it is accepted
                    // only for columns flagged nullable.
                    if (!_tableColumn.getIsNullable()) {
                        throw new IllegalArgumentException("Received a null for non-nullable column: " + _tableColumn.getFieldName());
                    }
                    _value = null;
                }
                else {
                    // The column's declared type, not the cell's own value case, decides which
                    // getter is read.
                    _value = TableUtils.getValue(_tableColumn.getFieldType(), _cell);
                }

                _appender.setFieldValue(i, _value);
            }

            // Commit is reached only after every cell of the row has been set; an invalid cell
            // throws before this point.
            _appender.commit();
        }

        return _recordset;
    }


    /**
     * Returns a new {@link Table} protobuf message built from the list of {@code columns} and {@code records} in the
     * {@code recordset}.
     *
     * @param recordset recordset to package into a table.
     *
     * @return a new {@link Table} protobuf message instance.
     */
    public static Table createTable(Recordset recordset) {
        checkNull(recordset);
        Table.Builder _table = Table.newBuilder();

        // Columns are added even when the recordset has no rows, so the schema survives a round
        // trip with zero rows.
        _table.addAllColumns(createColumns(recordset));

        List<FieldDef> _fields = recordset.getFields();

        // With no fields there are no cells to write, so row building is skipped.
        if (_fields.isEmpty()) {
            return _table.build();
        }
        _table.addAllRows(createRows(recordset));

        return _table.build();
    }


    /**
     * Builds one Column per field, in field order, translating each type name through
     * getColumnType. An unsupported type name throws IllegalArgumentException.
     */
    public static List<Column> createColumns(Recordset recordset) {
        checkNull(recordset);

        List<FieldDef> _fields = recordset.getFields();
        List<Column> _columns = new ArrayList<>(_fields.size());

        for (FieldDef _field : _fields) {
            DataType _type = getColumnType(_field.getDataType());
            Column _column = Column.newBuilder().setFieldName(_field.getFieldName())
                                   .setFieldType(_type)
                                   .setIsNullable(_field.isNullable()).build();
            _columns.add(_column);
        }
        return _columns;
    }


    public static List<Row> createRows(Recordset recordset) {
        checkNull(recordset);

        // Returns an immutable empty list here, so callers must not add to the result.
        if (recordset.isEmpty()) {
            return Collections.emptyList();
        }

        List<Row> _rows = new ArrayList<>();
        List<FieldDef> _fields = recordset.getFields();

        RecordsetCursor _cursor = recordset.cursor();

        while (_cursor.hasNext()) {
            // The cursor is advanced before createRow reads the record from it.
            _cursor.next();

            Row _row = createRow(_fields, _cursor);
            _rows.add(_row);
        }

        return _rows;
    }


    private static Row createRow(List<FieldDef> fields, RecordsetCursor cursor) {
        checkNull(fields);
        checkNull(cursor);

        Row.Builder _row = Row.newBuilder();

        List<Object> _rowValues = cursor.getRecord();

        // Loops over the record's values rather than the fields and takes the field at the same
        // index, so a record must not hold more values than there are fields.
        for (int i = 0; i < _rowValues.size(); i++) {
            FieldDef _field = fields.get(i);

            Object _recordsetCell = _rowValues.get(i);
            _row.addCellValues(createCell(_field, _recordsetCell));
        }
        return _row.build();
    }


    private static Cell createCell(FieldDef field, Object value) {
        checkNull(field);

        String _dataType = field.getDataType();
        return createCell(_dataType, value);
    }


    private static Cell createCell(String dataType, Object value) {
        checkNull(dataType);

        Cell.Builder _cell = Cell.newBuilder();

        // A null value yields a Cell with no value set, which createRecordset reads back as null.
        if (value == null) {
            // The cell will be unset
            return _cell.build();
        }

        // Each case casts to the boxed type that matches the type name. For example, an Integer
        // stored in a "long" field fails with ClassCastException instead of being widened.
        switch (dataType) {
        case "boolean":
            _cell.setBoolean((Boolean) value);
            break;

        case "byte":
            _cell.setByte((Byte) value);
            break;

        case "char":
            _cell.setChar((Character) value);
            break;

        case "double":
            _cell.setDouble((Double) value);
            break;

        case "float":
            _cell.setFloat((Float) value);
            break;

        case "int":
            _cell.setInt((Integer) value);
            break;

        case "long":
            _cell.setLong((Long) value);
            break;

        case "short":
            _cell.setShort((Short) value);
            break;

        case "string":
            _cell.setString((String) value);
            break;

        default:
            throw new IllegalArgumentException("Unsupported recordset data type: " + dataType);
        }

        return _cell.build();
    }


    /**
     * Returns the cell value by type
     */
    private static Object getValue(DataType analyticsServerType, Cell cell) {
        checkNull(analyticsServerType);
        checkNull(cell);

        // Callers must handle the unset case first, as createRecordset does by turning it into
        // null.
        if (Cell.ValueCase.VALUE_NOT_SET.equals(cell.getValueCase())) {
            throw new IllegalArgumentException("Attempted to extract a cell value which has not been set");
        }

        // The byte, short and char casts make the boxed result a Byte, Short or Character,
        // matching the casts createCell applies on the way out.
        switch (analyticsServerType) {
        case BYTE:
            return (byte) cell.getByte();

        case SHORT:
            return (short) cell.getShort();

        case INT:
            return cell.getInt();

        case LONG:
            return cell.getLong();

        case CHAR:
            return (char) cell.getChar();

        case FLOAT:
            return cell.getFloat();

        case DOUBLE:
            return cell.getDouble();

        case BOOLEAN:
            return cell.getBoolean();

        case STRING:
            return cell.getString();

        default:
            throw new IllegalArgumentException("Unsupported type of cell value: " + analyticsServerType);
        }
    }


    private static ImmutableMap<String, DataType> createGrpcTableMapping() {
        ImmutableMapBuilder<String, DataType> _builder = new ImmutableMapBuilder<>();

        // Each key here needs a matching case in getRecordsetDataType and createCell for a round
        // trip to preserve the type.
        _builder.put("boolean", DataType.BOOLEAN);
        _builder.put("byte", DataType.BYTE);
        _builder.put("char", DataType.CHAR);
        _builder.put("double", DataType.DOUBLE);
        _builder.put("float", DataType.FLOAT);
        _builder.put("int", DataType.INT);
        _builder.put("long", DataType.LONG);
        _builder.put("short", DataType.SHORT);
        _builder.put("string", DataType.STRING);

        return _builder.freeze();
    }


    private static DataType getColumnType(String recordsetType) {
        checkNull(recordsetType);
        DataType _result = RECORDSET_TYPE_TO_COLUMN_TYPE.get(recordsetType);

        // A missing key means the field's type name is not one of the nine mapped entries.
        if (_result == null) {
            throw new IllegalArgumentException("Unsupported Recordset data type: " + recordsetType);
        }
        return _result;
    }


    private static String getRecordsetDataType(DataType analyticsServerType) {
        checkNull(analyticsServerType);

        // Inverse of the lookup map. For example, INT maps to "int", which getColumnType maps back
        // to INT.
        switch (analyticsServerType) {
        case BYTE:
            return "byte";

        case SHORT:
            return "short";

        case INT:
            return "int";

        case LONG:
            return "long";

        case CHAR:
            return "char";

        case FLOAT:
            return "float";

        case DOUBLE:
            return "double";

        case BOOLEAN:
            return "boolean";

        case STRING:
            return "string";

        // Any DataType value outside the nine handled cases throws here, so createRecordset never
        // adds a field with it.
        default:
            throw new IllegalArgumentException("Unsupported analytics server type for recordsets: " + analyticsServerType);
        }
    }
}
