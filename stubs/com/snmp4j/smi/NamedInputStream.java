// Stand-in for com.snmp4j.smi.NamedInputStream from SNMP4J-SMI (commercial, served by no public
// Maven repository): a MIB source handed to SmiManager.compile, named after its file.
package com.snmp4j.smi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class NamedInputStream {

    private final String name;
    private final InputStream inputStream;

    public NamedInputStream(File file) throws FileNotFoundException {
        this.name = file.getName();
        this.inputStream = new FileInputStream(file);
    }

    public String getName() {
        return name;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
