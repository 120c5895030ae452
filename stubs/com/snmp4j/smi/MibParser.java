// Stand-in (part) for SNMP4J-SMI (commercial, served by no public Maven repository): reads the
// object-identifier assignments of SMIv1/SMIv2 MIB modules, which is what SmiManager needs to name
// OIDs. Types, syntaxes and descriptions are skipped.
package com.snmp4j.smi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MibParser {

    /** One module: its object names, each with the name it hangs under and the arcs below that name. */
    static final class Module {
        final String name;
        final Map<String, Assignment> assignments = new LinkedHashMap<>();

        Module(String name) {
            this.name = name;
        }
    }

    /** parent is null when arcs are absolute (the value started with a number). */
    static final class Assignment {
        final String parent;
        final int[] arcs;

        Assignment(String parent, int[] arcs) {
            this.parent = parent;
            this.arcs = arcs;
        }
    }

    private static final Pattern MODULE = Pattern.compile(
            "([A-Za-z][\\w-]*)\\s+DEFINITIONS\\s*(?:IMPLICIT\\s+TAGS\\s*)?::=\\s*BEGIN(.*?)(?<![\\w-])END(?![\\w-])",
            Pattern.DOTALL);
    private static final Pattern IMPORTS = Pattern.compile("(?<![\\w-])IMPORTS(?![\\w-])[^;]*;");
    private static final Pattern ASSIGNMENT = Pattern.compile(
            "(?<![\\w-])([a-z][\\w-]*)\\s+(?:OBJECT\\s+IDENTIFIER\\s*|(?:OBJECT-TYPE|MODULE-IDENTITY|OBJECT-IDENTITY"
                    + "|NOTIFICATION-TYPE|OBJECT-GROUP|NOTIFICATION-GROUP|MODULE-COMPLIANCE|AGENT-CAPABILITIES)"
                    + "(?![\\w-]).*?)::=\\s*\\{([^}]*)\\}",
            Pattern.DOTALL);
    private static final Pattern NAMED_ARC = Pattern.compile("([a-zA-Z][\\w-]*)\\((\\d+)\\)");

    private MibParser() {
    }

    static List<Module> parse(String text) {
        List<Module> modules = new ArrayList<>();
        Matcher moduleMatcher = MODULE.matcher(stripCommentsAndStrings(text));
        while (moduleMatcher.find()) {
            Module module = new Module(moduleMatcher.group(1));
            String body = IMPORTS.matcher(moduleMatcher.group(2)).replaceFirst(" ");
            Matcher matcher = ASSIGNMENT.matcher(body);
            while (matcher.find()) {
                addAssignment(module, matcher.group(1), matcher.group(2).trim().split("\\s+"));
            }
            modules.add(module);
        }
        return modules;
    }

    /** A value such as "{ iso org(3) dod(6) 1 }" also names its intermediate arcs (org, dod). */
    private static void addAssignment(Module module, String name, String[] tokens) {
        String parent = null;
        List<Integer> arcs = new ArrayList<>();
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            Matcher named = NAMED_ARC.matcher(token);
            if (token.matches("\\d+")) {
                arcs.add(Integer.valueOf(token));
            } else if (named.matches()) {
                arcs.add(Integer.valueOf(named.group(2)));
                if (i > 0) {
                    module.assignments.putIfAbsent(named.group(1), new Assignment(parent, toArray(arcs)));
                    parent = named.group(1);
                    arcs.clear();
                }
            } else if (i == 0 && !token.isEmpty()) {
                parent = token;
            } else {
                return;
            }
        }
        module.assignments.put(name, new Assignment(parent, toArray(arcs)));
    }

    private static int[] toArray(List<Integer> arcs) {
        return arcs.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Drops "--" comments (to the end of the line or the next "--") and empties quoted strings. */
    private static String stripCommentsAndStrings(String text) {
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '"') {
                int end = text.indexOf('"', i + 1);
                i = end < 0 ? text.length() : end + 1;
                out.append("\"\"");
            } else if (c == '-' && i + 1 < text.length() && text.charAt(i + 1) == '-') {
                i += 2;
                while (i < text.length() && text.charAt(i) != '\n'
                        && !(text.charAt(i) == '-' && i + 1 < text.length() && text.charAt(i + 1) == '-')) {
                    i++;
                }
                if (i < text.length() && text.charAt(i) == '-') {
                    i += 2;
                }
                out.append(' ');
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
