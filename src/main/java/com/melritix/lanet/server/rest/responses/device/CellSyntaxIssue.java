package com.melritix.lanet.server.rest.responses.device;

/**
 * A problem found in one cell of an imported devices CSV: the column title, the row number, the
 * cell's text (null when the column is missing) and what is wrong with it.
 */
public class CellSyntaxIssue {

    private final String columnName;
    private final int rowNum;
    private final String cellValue;
    private final String description;

    public CellSyntaxIssue(String columnName, int rowNum, String cellValue, String description) {
        this.columnName = columnName;
        this.rowNum = rowNum;
        this.cellValue = cellValue;
        this.description = description;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getRowNum() {
        return rowNum;
    }

    public String getCellValue() {
        return cellValue;
    }

    public String getDescription() {
        return description;
    }
}
