package com.melritix.lanet.common.service;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleException;
import com.melritix.commons.util.ValidationUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Works out the start level of each auto bundle from the services it depends on and the services
 * it registers: a bundle starts one level above every bundle providing one of its dependees.
 * Services declared implicit are already present in the container and satisfy a dependee without
 * a bundle. A bundle that requests an exclusive start level gets a level no other bundle shares.
 * <p>
 * The resolver also writes the resolved bundle graph as GraphML and as RTF documents.
 */
public class StartLevelResolver {
    private static final Logger LOGGER = LogManager.getLogger();

    /** The bundles in the order they were added. */
    private final Map<Class<? extends AutoBundleActivator>, BundleEntry> bundles = new LinkedHashMap<>();
    /** The services present before any auto bundle starts. */
    private final Set<Sid<?>> implicitServices = new LinkedHashSet<>();

    /**
     * Declares a service that the container already holds, so that bundles depending on it need
     * no bundle to provide it.
     */
    public void addImplicitService(Sid<?> sid) {
        ValidationUtils.checkNull(sid);
        implicitServices.add(sid);
    }

    /**
     * Adds an auto bundle. The activator is instantiated once to read its dependees and services.
     *
     * @throws IllegalArgumentException if the activator cannot be instantiated or was already added
     */
    public void add(Class<? extends AutoBundleActivator> activatorType) {
        ValidationUtils.checkNull(activatorType);
        if (bundles.containsKey(activatorType)) {
            throw new IllegalArgumentException("activator already added: " + activatorType.getName());
        }
        final AutoBundleActivator activator;
        try {
            activator = activatorType.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot instantiate activator " + activatorType.getName(), e);
        }
        bundles.put(activatorType, new BundleEntry(activatorType,
                activator.getDependeeSids(),
                activator.getServiceSids(),
                activator.isRequestExclusiveStartLevel()));
    }

    /**
     * Removes every bundle that depends on the specified service, then every bundle depending on a
     * service of a removed bundle, and so on. The service is no longer counted as implicit.
     */
    public void removeByDependee(Sid<?> sid) {
        ValidationUtils.checkNull(sid);
        implicitServices.remove(sid);

        Set<Sid<?>> removedServices = new HashSet<>();
        removedServices.add(sid);
        removeDependents(removedServices);
    }

    /**
     * Removes the bundle providing the specified service, then every bundle depending on a service
     * of a removed bundle, and so on.
     */
    public void removeByService(Sid<?> sid) {
        ValidationUtils.checkNull(sid);
        implicitServices.remove(sid);

        Set<Sid<?>> removedServices = new HashSet<>();
        removedServices.add(sid);
        for (Iterator<BundleEntry> it = bundles.values().iterator(); it.hasNext(); ) {
            BundleEntry entry = it.next();
            if (entry.services.contains(sid)) {
                LOGGER.debug("removing bundle {} which provides a removed service", entry.name);
                removedServices.addAll(entry.services);
                it.remove();
            }
        }
        removeDependents(removedServices);
    }

    private void removeDependents(Set<Sid<?>> removedServices) {
        boolean removed;
        do {
            removed = false;
            for (Iterator<BundleEntry> it = bundles.values().iterator(); it.hasNext(); ) {
                BundleEntry entry = it.next();
                if (entry.dependees.stream().anyMatch(removedServices::contains)) {
                    LOGGER.debug("removing bundle {} which depends on a removed service", entry.name);
                    removedServices.addAll(entry.services);
                    it.remove();
                    removed = true;
                }
            }
        } while (removed);
    }

    /**
     * Installs every added bundle into the container at its resolved start level.
     *
     * @param container the container to install into
     * @param startLevel the lowest start level to give a bundle
     * @return the start level following the highest level handed out
     * @throws BundleException if a dependee is provided by no bundle and is not implicit, if the
     *                         dependencies form a cycle, or if the container refuses a bundle
     */
    public int install(ServiceContainer container, int startLevel) throws BundleException {
        ValidationUtils.checkNull(container);
        List<ResolvedBundle> resolved = resolve(startLevel);
        int nextStartLevel = startLevel;
        for (ResolvedBundle bundle : resolved) {
            container.installBundle(bundle.entry.activatorType, bundle.entry.name, bundle.startLevel);
            nextStartLevel = Math.max(nextStartLevel, bundle.startLevel + 1);
        }
        return nextStartLevel;
    }

    /**
     * Assigns start levels in waves: a wave holds the bundles whose dependees are all provided by
     * implicit services or by bundles of earlier waves. The shared bundles of a wave start on one
     * level, and each exclusive bundle of the wave on a level of its own after it.
     */
    private List<ResolvedBundle> resolve(int startLevel) throws BundleException {
        Map<Sid<?>, BundleEntry> providers = new LinkedHashMap<>();
        for (BundleEntry entry : bundles.values()) {
            for (Sid<?> service : entry.services) {
                BundleEntry previous = providers.put(service, entry);
                if (previous != null) {
                    throw new BundleException("service " + service + " is provided by both " + previous.name + " and " + entry.name);
                }
            }
        }
        for (BundleEntry entry : bundles.values()) {
            for (Sid<?> dependee : entry.dependees) {
                if (!implicitServices.contains(dependee) && !providers.containsKey(dependee)) {
                    throw new BundleException("bundle " + entry.name + " depends on " + dependee + " which no bundle provides");
                }
            }
        }

        Set<Sid<?>> available = new HashSet<>(implicitServices);
        List<BundleEntry> remaining = new ArrayList<>(bundles.values());
        List<ResolvedBundle> resolved = new ArrayList<>();
        int level = startLevel;
        while (!remaining.isEmpty()) {
            List<BundleEntry> wave = new ArrayList<>();
            for (BundleEntry entry : remaining) {
                if (available.containsAll(entry.dependees)) {
                    wave.add(entry);
                }
            }
            if (wave.isEmpty()) {
                List<String> names = new ArrayList<>();
                remaining.forEach(entry -> names.add(entry.name));
                throw new BundleException("cyclic dependencies between bundles " + names);
            }
            boolean sharedLevelUsed = false;
            for (BundleEntry entry : wave) {
                if (!entry.exclusiveStartLevel) {
                    resolved.add(new ResolvedBundle(entry, level));
                    sharedLevelUsed = true;
                }
            }
            if (sharedLevelUsed) {
                level++;
            }
            for (BundleEntry entry : wave) {
                if (entry.exclusiveStartLevel) {
                    resolved.add(new ResolvedBundle(entry, level++));
                }
            }
            for (BundleEntry entry : wave) {
                available.addAll(entry.services);
            }
            remaining.removeAll(wave);
        }
        return resolved;
    }

    /**
     * Writes the dependency graph as GraphML: one node per bundle and per service, an edge from
     * each dependee service to the bundle needing it and from each bundle to the services it
     * registers.
     */
    public void generateGraphml(Writer writer) throws IOException {
        ValidationUtils.checkNull(writer);
        Map<Sid<?>, String> serviceIds = new LinkedHashMap<>();
        for (Sid<?> sid : implicitServices) {
            serviceIds.put(sid, "s" + serviceIds.size());
        }
        for (BundleEntry entry : bundles.values()) {
            for (Sid<?> sid : concat(entry.dependees, entry.services)) {
                serviceIds.computeIfAbsent(sid, s -> "s" + serviceIds.size());
            }
        }

        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        writer.write("<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\">\n");
        writer.write("  <key id=\"label\" for=\"node\" attr.name=\"label\" attr.type=\"string\"/>\n");
        writer.write("  <key id=\"kind\" for=\"node\" attr.name=\"kind\" attr.type=\"string\"/>\n");
        writer.write("  <graph id=\"bundles\" edgedefault=\"directed\">\n");
        for (Map.Entry<Sid<?>, String> service : serviceIds.entrySet()) {
            writeGraphmlNode(writer, service.getValue(), service.getKey().getSimpleDisplayName(),
                    implicitServices.contains(service.getKey()) ? "implicit service" : "service");
        }
        int bundleIndex = 0;
        int edgeIndex = 0;
        for (BundleEntry entry : bundles.values()) {
            String bundleId = "b" + bundleIndex++;
            writeGraphmlNode(writer, bundleId, entry.name, "bundle");
            for (Sid<?> dependee : entry.dependees) {
                writer.write("    <edge id=\"e" + edgeIndex++ + "\" source=\"" + serviceIds.get(dependee) + "\" target=\"" + bundleId + "\"/>\n");
            }
            for (Sid<?> service : entry.services) {
                writer.write("    <edge id=\"e" + edgeIndex++ + "\" source=\"" + bundleId + "\" target=\"" + serviceIds.get(service) + "\"/>\n");
            }
        }
        writer.write("  </graph>\n");
        writer.write("</graphml>\n");
        writer.flush();
    }

    private static void writeGraphmlNode(Writer writer, String id, String label, String kind) throws IOException {
        writer.write("    <node id=\"" + id + "\">\n");
        writer.write("      <data key=\"label\">" + escapeXml(label) + "</data>\n");
        writer.write("      <data key=\"kind\">" + kind + "</data>\n");
        writer.write("    </node>\n");
    }

    /**
     * Writes an RTF document listing the bundles in start order, each with its start level, the
     * services it depends on and the services it registers.
     */
    public void generateDependencyRtf(OutputStream out) throws IOException {
        ValidationUtils.checkNull(out);
        RtfDocument rtf = new RtfDocument();
        rtf.heading("Bundle dependencies");
        rtf.paragraph("Implicit services: " + describe(implicitServices));
        for (ResolvedBundle bundle : resolveForDocument()) {
            rtf.subheading(bundle.entry.name + " (start level " + bundle.startLevel + ")");
            rtf.paragraph("Depends on: " + describe(bundle.entry.dependees));
            rtf.paragraph("Provides: " + describe(bundle.entry.services));
        }
        rtf.writeTo(out);
    }

    /**
     * Writes an RTF document with one page ("card") per bundle: its name, activator class, start
     * level, dependees and services.
     */
    public void generateBundleCardsRtf(OutputStream out) throws IOException {
        ValidationUtils.checkNull(out);
        RtfDocument rtf = new RtfDocument();
        boolean first = true;
        for (ResolvedBundle bundle : resolveForDocument()) {
            if (!first) {
                rtf.pageBreak();
            }
            first = false;
            rtf.heading(bundle.entry.name);
            rtf.paragraph("Activator: " + bundle.entry.activatorType.getName());
            rtf.paragraph("Start level: " + bundle.startLevel + (bundle.entry.exclusiveStartLevel ? " (exclusive)" : ""));
            rtf.subheading("Depends on");
            for (Sid<?> sid : bundle.entry.dependees) {
                rtf.paragraph(sid.getSimpleDisplayName());
            }
            rtf.subheading("Provides");
            for (Sid<?> sid : bundle.entry.services) {
                rtf.paragraph(sid.getSimpleDisplayName());
            }
        }
        rtf.writeTo(out);
    }

    /**
     * Writes an RTF form listing every bundle and the services it provides, each followed by blank
     * lines to be filled in by hand when reviewing the bundles.
     */
    public void generateSurveyFormRtf(OutputStream out) throws IOException {
        ValidationUtils.checkNull(out);
        RtfDocument rtf = new RtfDocument();
        rtf.heading("Bundle survey");
        for (ResolvedBundle bundle : resolveForDocument()) {
            rtf.subheading(bundle.entry.name);
            rtf.paragraph("Provides: " + describe(bundle.entry.services));
            rtf.paragraph("Owner: ______________________________");
            rtf.paragraph("Notes: ______________________________");
        }
        rtf.writeTo(out);
    }

    /**
     * Documents are written from the resolved order; a graph that does not resolve is documented
     * in the order the bundles were added, with their levels unknown (-1).
     */
    private List<ResolvedBundle> resolveForDocument() {
        try {
            return resolve(1);
        } catch (BundleException e) {
            LOGGER.warn("bundle graph does not resolve: {}", e.getMessage());
            List<ResolvedBundle> unresolved = new ArrayList<>();
            bundles.values().forEach(entry -> unresolved.add(new ResolvedBundle(entry, -1)));
            return unresolved;
        }
    }

    private static String describe(Collection<? extends Sid<?>> sids) {
        if (sids.isEmpty()) {
            return "none";
        }
        List<String> names = new ArrayList<>();
        sids.forEach(sid -> names.add(sid.getSimpleDisplayName()));
        return String.join(", ", names);
    }

    private static List<Sid<?>> concat(Collection<? extends Sid<?>> a, Collection<? extends Sid<?>> b) {
        List<Sid<?>> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The bundle name is the activator's simple name without its "Activator" suffix.
     */
    static String bundleName(Class<?> activatorType) {
        String name = activatorType.getSimpleName();
        return (name.endsWith("Activator") && name.length() > "Activator".length())
                ? name.substring(0, name.length() - "Activator".length())
                : name;
    }

    private static final class BundleEntry {
        private final Class<? extends AutoBundleActivator> activatorType;
        private final String name;
        private final List<Sid<?>> dependees;
        private final List<Sid<?>> services;
        private final boolean exclusiveStartLevel;

        private BundleEntry(Class<? extends AutoBundleActivator> activatorType, List<? extends Sid<?>> dependees,
                            List<? extends Sid<?>> services, boolean exclusiveStartLevel) {
            this.activatorType = activatorType;
            this.name = bundleName(activatorType);
            this.dependees = new ArrayList<>(dependees);
            this.services = new ArrayList<>(services);
            this.exclusiveStartLevel = exclusiveStartLevel;
        }
    }

    private static final class ResolvedBundle {
        private final BundleEntry entry;
        private final int startLevel;

        private ResolvedBundle(BundleEntry entry, int startLevel) {
            this.entry = entry;
            this.startLevel = startLevel;
        }
    }

    /**
     * A minimal RTF writer: headings, paragraphs and page breaks in a single font.
     */
    private static final class RtfDocument {
        private final StringBuilder body = new StringBuilder();

        void heading(String text) {
            body.append("{\\pard\\sb240\\sa120\\b\\fs32 ").append(escape(text)).append("\\par}\n");
        }

        void subheading(String text) {
            body.append("{\\pard\\sb120\\sa60\\b\\fs24 ").append(escape(text)).append("\\par}\n");
        }

        void paragraph(String text) {
            body.append("{\\pard\\fs20 ").append(escape(text)).append("\\par}\n");
        }

        void pageBreak() {
            body.append("\\page\n");
        }

        void writeTo(OutputStream out) throws IOException {
            Writer writer = new OutputStreamWriter(out, StandardCharsets.US_ASCII);
            writer.write("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\n");
            writer.write(body.toString());
            writer.write("}\n");
            writer.flush();
        }

        private static String escape(String text) {
            StringBuilder sb = new StringBuilder(text.length());
            for (char c : text.toCharArray()) {
                if (c == '\\' || c == '{' || c == '}') {
                    sb.append('\\').append(c);
                } else if (c > 127) {
                    sb.append("\\u").append((int) (short) c).append('?');
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
    }
}
