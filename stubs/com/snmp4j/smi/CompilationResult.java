// Stand-in for com.snmp4j.smi.CompilationResult from SNMP4J-SMI (commercial, served by no public
// Maven repository): what compiling one MIB file gave - its modules and any errors.
package com.snmp4j.smi;

import java.util.Collections;
import java.util.List;

public class CompilationResult {

    private final String fileName;
    private final List<String> moduleNames;
    private final List<String> errors;

    public CompilationResult(String fileName, List<String> moduleNames, List<String> errors) {
        this.fileName = fileName;
        this.moduleNames = Collections.unmodifiableList(moduleNames);
        this.errors = Collections.unmodifiableList(errors);
    }

    public String getFileName() {
        return fileName;
    }

    public List<String> getModuleNames() {
        return moduleNames;
    }

    public List<String> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return fileName + " " + moduleNames + (errors.isEmpty() ? "" : " errors: " + errors);
    }
}
