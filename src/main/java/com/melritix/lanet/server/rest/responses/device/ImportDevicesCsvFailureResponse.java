/*
 * Failure outcome of a device CSV import and one of the two ImportDevicesCsvResponse
 * implementations. It carries file-level syntax messages as strings and cell-level problems as
 * CellSyntaxIssue objects, inside the metadata wrapper.
 */
package com.melritix.lanet.server.rest.responses.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.List;

public class ImportDevicesCsvFailureResponse extends MetadataWrappedResponse implements ImportDevicesCsvResponse {

    private final List<String> syntaxIssues;

    private final List<CellSyntaxIssue> cellSyntaxIssues;

    public ImportDevicesCsvFailureResponse(List<String> syntaxIssues, List<CellSyntaxIssue> cellSyntaxIssues) {
        // Both lists are validated, so a failure response always carries two lists, even if one of
        // them is empty.
        ValidationUtils.checkNull(syntaxIssues);
        ValidationUtils.checkNull(cellSyntaxIssues);

        this.syntaxIssues = syntaxIssues;
        this.cellSyntaxIssues = cellSyntaxIssues;
    }

    public List<String> getSyntaxIssues() {
        return this.syntaxIssues;
    }

    public List<CellSyntaxIssue> getCellSyntaxIssues() {
        return this.cellSyntaxIssues;
    }
}
