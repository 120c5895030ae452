// Stand-in for com.snmp4j.smi.SmiManager from SNMP4J-SMI (commercial, served by no public Maven
// repository). Written from VendorProductModelManager: compiles MIB files into a memory repository
// and, installed as SNMP4J's OID and variable text format, names OIDs from the loaded modules.
// The licence key of the commercial compiler means nothing to this stand-in and is not kept.
package com.snmp4j.smi;

import com.snmp4j.smi.util.MemRepositoryDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.OIDTextFormat;
import org.snmp4j.util.SimpleOIDTextFormat;
import org.snmp4j.util.SimpleVariableTextFormat;
import org.snmp4j.util.VariableTextFormat;

public class SmiManager implements OIDTextFormat, VariableTextFormat {

    /** The roots every MIB builds on, as SNMPv2-SMI (RFC 2578) defines them. */
    private static final Map<String, int[]> ROOTS = new LinkedHashMap<>();

    static {
        ROOTS.put("ccitt", new int[]{0});
        ROOTS.put("iso", new int[]{1});
        ROOTS.put("joint-iso-ccitt", new int[]{2});
        ROOTS.put("org", new int[]{1, 3});
        ROOTS.put("dod", new int[]{1, 3, 6});
        ROOTS.put("internet", new int[]{1, 3, 6, 1});
        ROOTS.put("directory", new int[]{1, 3, 6, 1, 1});
        ROOTS.put("mgmt", new int[]{1, 3, 6, 1, 2});
        ROOTS.put("mib-2", new int[]{1, 3, 6, 1, 2, 1});
        ROOTS.put("transmission", new int[]{1, 3, 6, 1, 2, 1, 10});
        ROOTS.put("experimental", new int[]{1, 3, 6, 1, 3});
        ROOTS.put("private", new int[]{1, 3, 6, 1, 4});
        ROOTS.put("enterprises", new int[]{1, 3, 6, 1, 4, 1});
        ROOTS.put("security", new int[]{1, 3, 6, 1, 5});
        ROOTS.put("snmpV2", new int[]{1, 3, 6, 1, 6});
        ROOTS.put("snmpDomains", new int[]{1, 3, 6, 1, 6, 1});
        ROOTS.put("snmpProxys", new int[]{1, 3, 6, 1, 6, 2});
        ROOTS.put("snmpModules", new int[]{1, 3, 6, 1, 6, 3});
    }

    private final MemRepositoryDriver repository;
    private final VariableTextFormat variableFormat = new SimpleVariableTextFormat();
    /** Object name to OID and dotted OID to object name, rebuilt whenever the loaded modules change. */
    private volatile Map<String, int[]> oidsByName;
    private volatile Map<String, String> namesByOid;

    public SmiManager(String licenseKey, MemRepositoryDriver repository) {
        this.repository = repository;
        reindex();
    }

    /**
     * Compiles the files together, so one may import from another. A module whose objects cannot
     * all be placed is loaded with the placed ones when lenient, otherwise not at all; an already
     * loaded module of the same name is replaced only with replaceExisting. Progress goes to log
     * when it is not null.
     */
    public synchronized List<CompilationResult> compile(NamedInputStream[] files, PrintStream log, boolean store,
                                                        boolean replaceExisting, boolean lenient) throws IOException {
        Map<String, List<MibParser.Module>> modulesByFile = new LinkedHashMap<>();
        Map<String, Map<String, int[]>> placed = new LinkedHashMap<>();
        for (NamedInputStream file : files) {
            List<MibParser.Module> modules = MibParser.parse(read(file.getInputStream()));
            modulesByFile.put(file.getName(), modules);
            for (MibParser.Module module : modules) {
                placed.put(module.name, new LinkedHashMap<>());
            }
        }
        placeAll(modulesByFile, placed);

        List<CompilationResult> results = new ArrayList<>();
        for (Map.Entry<String, List<MibParser.Module>> entry : modulesByFile.entrySet()) {
            List<String> moduleNames = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            for (MibParser.Module module : entry.getValue()) {
                moduleNames.add(module.name);
                List<String> moduleErrors = new ArrayList<>();
                for (Map.Entry<String, MibParser.Assignment> assignment : module.assignments.entrySet()) {
                    if (!placed.get(module.name).containsKey(assignment.getKey())) {
                        moduleErrors.add(module.name + "::" + assignment.getKey() + " hangs under unknown "
                                + assignment.getValue().parent);
                    }
                }
                errors.addAll(moduleErrors);
                boolean load = store && (lenient || moduleErrors.isEmpty())
                        && (replaceExisting || !repository.contains(module.name));
                if (load) {
                    repository.store(module.name, placed.get(module.name));
                }
                if (log != null) {
                    log.println(entry.getKey() + ": " + module.name + (load ? " loaded" : " not loaded")
                            + (moduleErrors.isEmpty() ? "" : ", " + moduleErrors));
                }
            }
            results.add(new CompilationResult(entry.getKey(), moduleNames, errors));
        }
        reindex();
        return results;
    }

    /** Gives each assignment its OID once its parent is known, until a pass places nothing more. */
    private void placeAll(Map<String, List<MibParser.Module>> modulesByFile, Map<String, Map<String, int[]>> placed) {
        boolean progress = true;
        while (progress) {
            progress = false;
            for (List<MibParser.Module> modules : modulesByFile.values()) {
                for (MibParser.Module module : modules) {
                    Map<String, int[]> own = placed.get(module.name);
                    for (Map.Entry<String, MibParser.Assignment> assignment : module.assignments.entrySet()) {
                        if (own.containsKey(assignment.getKey())) {
                            continue;
                        }
                        MibParser.Assignment value = assignment.getValue();
                        int[] parent = value.parent == null ? new int[0] : find(value.parent, own, placed);
                        if (parent != null) {
                            own.put(assignment.getKey(), concat(parent, value.arcs));
                            progress = true;
                        }
                    }
                }
            }
        }
    }

    private int[] find(String name, Map<String, int[]> own, Map<String, Map<String, int[]>> placed) {
        if (own.containsKey(name)) {
            return own.get(name);
        }
        for (Map<String, int[]> other : placed.values()) {
            if (other.containsKey(name)) {
                return other.get(name);
            }
        }
        return oidsByName.get(name);
    }

    public synchronized void unloadModule(String moduleName) {
        if (repository.remove(moduleName)) {
            reindex();
        }
    }

    public List<String> getLoadedModuleNames() {
        return repository.getModuleNames();
    }

    /** The longest known prefix is named, e.g. 1.3.6.1.2.1.1.1.0 gives "sysDescr.0". */
    @Override
    public String format(int[] value) {
        Map<String, String> names = namesByOid;
        for (int length = value.length; length > 0; length--) {
            String name = names.get(SimpleOIDTextFormat.formatOID(Arrays.copyOf(value, length)));
            if (name != null) {
                int[] rest = Arrays.copyOfRange(value, length, value.length);
                return rest.length == 0 ? name : name + "." + SimpleOIDTextFormat.formatOID(rest);
            }
        }
        return SimpleOIDTextFormat.formatOID(value);
    }

    /** Dotted numbers, so that OID.toString() stays parseable by any reader. */
    @Override
    public String formatForRoundTrip(int[] value) {
        return SimpleOIDTextFormat.formatOID(value);
    }

    /** Accepts "1.3.6.1", "sysDescr.0" and "SNMPv2-MIB::sysDescr.0". */
    @Override
    public int[] parse(String text) throws ParseException {
        String oid = text.trim();
        String module = null;
        int separator = oid.indexOf("::");
        if (separator >= 0) {
            module = oid.substring(0, separator);
            oid = oid.substring(separator + 2);
        }
        if (oid.startsWith(".")) {
            oid = oid.substring(1);
        }
        int dot = oid.indexOf('.');
        String head = dot < 0 ? oid : oid.substring(0, dot);
        if (head.isEmpty() || Character.isDigit(head.charAt(0))) {
            return SimpleOIDTextFormat.parseOID(oid);
        }
        Map<String, int[]> moduleObjects = module == null ? null : repository.get(module);
        int[] base = moduleObjects != null ? moduleObjects.get(head) : oidsByName.get(head);
        if (base == null) {
            throw new ParseException("Unknown object name " + head + (module == null ? "" : " in " + module), 0);
        }
        return dot < 0 ? base.clone() : concat(base, SimpleOIDTextFormat.parseOID(oid.substring(dot + 1)));
    }

    /**
     * The variable formatting and parsing methods here hand straight to SimpleVariableTextFormat
     * and never use the loaded modules, so values come out as plain SNMP4J text; SNMP4J-SMI's
     * SmiManager instead applies the MIB syntax of the object, such as enumeration labels and
     * display hints.
     */
    @Override
    public String format(OID instanceOID, Variable variable, boolean withOID) {
        return variableFormat.format(instanceOID, variable, withOID);
    }

    @Override
    public VariableBinding parseVariableBinding(String text) throws ParseException {
        return variableFormat.parseVariableBinding(text);
    }

    @Override
    public Variable parse(OID classOrInstanceOID, String text) throws ParseException {
        return variableFormat.parse(classOrInstanceOID, text);
    }

    @Override
    public Variable parse(int smiSyntax, String text) throws ParseException {
        return variableFormat.parse(smiSyntax, text);
    }

    private void reindex() {
        Map<String, int[]> byName = new HashMap<>(ROOTS);
        for (String module : repository.getModuleNames()) {
            byName.putAll(repository.get(module));
        }
        oidsByName = byName;
        namesByOid = reverse(byName);
    }

    private static Map<String, String> reverse(Map<String, int[]> byName) {
        Map<String, String> byOid = new HashMap<>();
        byName.forEach((name, oid) -> byOid.put(SimpleOIDTextFormat.formatOID(oid), name));
        return byOid;
    }

    private static int[] concat(int[] head, int[] tail) {
        int[] result = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, result, head.length, tail.length);
        return result;
    }

    private static String read(InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        StringBuilder text = new StringBuilder();
        int count;
        while ((count = in.read(buffer)) > 0) {
            text.append(new String(buffer, 0, count, StandardCharsets.ISO_8859_1));
        }
        return text.toString();
    }
}
