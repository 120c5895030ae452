package com.melritix.commons.debug;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.io.LimitOutputStream;
import com.melritix.commons.io.NullOutputStream;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.Log4jUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.nio.BufferOverflowException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dumps an object graph as indented text. Fields are read through reflection,
 * including non-public ones, and objects already printed are marked as
 * back references.
 */
public class ObjectGraphDumper {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Dumps the object graph with default settings to the specified PrintStream.
   *
   * @param o      the object graph to dump
   * @param out the PrintStream on which to print
   */
  public static void dump(Object o, PrintStream out) {
    // A PrintWriter over an OutputStream buffers its output, so the flush below is required or the
    // output can stay unwritten.
    PrintWriter writer = new PrintWriter(out);
    new ObjectGraphDumper(writer).dump(o);
    writer.flush();
  }

  /**
   * Dumps the object graph with default settings to a String.
   *
   * @param o      the object graph to dump
   * @return the dump
   */
  public static String dumpToString(Object o) {
    StringWriter writer = new StringWriter();
    new ObjectGraphDumper(writer).dump(o);
    writer.flush();
    return writer.toString();
  }

  /**
   * Dump to string with a maximum byte buffer.  The normal version of dumpToString dumps to a StringWriter which has an
   * unbounded buffer.  This means that this method can consume a lot of heap space when completed.  This verison
   * of dump to string does all it can to limit the amount of output and thus the amount of memory consumed.
   *
   * @param o the object to dump.
   * @param maxBytes The maximum size of the string output.
   * @return The output of this method.
   */
  public static String dumpToString(Object o, int maxBytes) {

    // Set up the output path to dump to a Byte Array Output stream.
    // To prevent it from overflowing set up a limit output stream over the top of it.
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    // Going past maxBytes surfaces as the BufferOverflowException caught below, raised either
    // during dump or during the flush.
    LimitOutputStream lout = new LimitOutputStream(bout, maxBytes);
    OutputStreamWriter owriter = new OutputStreamWriter(lout);
    PrintWriter writer = new PrintWriter(owriter);

    boolean truncated = false;

    try {
      new ObjectGraphDumper(writer).dump(o);
      writer.flush();
    } catch (BufferOverflowException boe) {
      // The limit was reached; keep what was written so far.
      truncated = true;
    }

    // Decoded with the platform default charset, the same one the OutputStreamWriter used to
    // encode.
    String result = new String(bout.toByteArray());

    if (truncated) {
      // The marker is added after the cap, so a truncated result is longer than the capped dump.
      result += "... [OUTPUT TRUNCATED]";
    }

    return result;
  }

  private static final ImmutableSet<Class<?>> DEFAULT_VALUE_CLASSES = CollectionUtils.toImmutableSet(
      Byte.class,
      Short.class,
      Character.class,
      Integer.class,
      Long.class,
      Float.class,
      Double.class,
      Boolean.class,
      String.class);

  /**
   * Identical to DEFAULT_VALUE_CLASSES. So by default, boxed values and strings found in fields or
   * array slots are skipped by showValue, and the quoted-value form is reached only for the root
   * object.
   */
  private static final ImmutableSet<Class<?>> DEFAULT_IGNORE_CLASSES = CollectionUtils.toImmutableSet(
      Byte.class,
      Short.class,
      Character.class,
      Integer.class,
      Long.class,
      Float.class,
      Double.class,
      Boolean.class,
      String.class);

  private static final ImmutableList<String> DEFAULT_IGNORE_TRANSIENT_PACKAGES = CollectionUtils.toImmutableList(new String[0]);

  private static final int DEFAULT_ABBREVIATED_LENGTH = 15;

  private static final boolean DEFAULT_IGNORE_NULL = true;

  private static final boolean DEFAULT_IGNORE_TRANSIENT = false;

  /**
   * There is no setter, so enums are always hidden as children.
   */
  private static final boolean DEFAULT_IGNORE_ENUMS = true;

  private static final boolean DEFAULT_ANNOTATE_NON_SERIALIZABLE_OBJECTS = false;

  private final PrintWriter out;

  /**
   * Keyed by identity, so distinct objects with equal values are each expanded. It is never
   * cleared, so on a reused dumper any object printed by an earlier dump() shows as BACKREF.
   */
  private final Map<Object, Object> seenObjects = new IdentityHashMap<>();

  private boolean ignoreNull = DEFAULT_IGNORE_NULL;

  private boolean ignoreTransient = DEFAULT_IGNORE_TRANSIENT;

  private boolean ignoreEnums = DEFAULT_IGNORE_ENUMS;

  private boolean annotateNonSerializableObjects = DEFAULT_ANNOTATE_NON_SERIALIZABLE_OBJECTS;

  private ImmutableSet<Class<?>> valueClasses = DEFAULT_VALUE_CLASSES;

  private ImmutableSet<Class<?>> ignoreClasses = DEFAULT_IGNORE_CLASSES;

  private ImmutableList<String> ignoreTransientPackages  = DEFAULT_IGNORE_TRANSIENT_PACKAGES;

  private int abbreviatedLength = DEFAULT_ABBREVIATED_LENGTH;
  /**
   * Creates a new ObjectGraphDumper.
   *
   * @param out the {@link java.io.Writer} on which to print the object's
   *               graph dump
   */
  public ObjectGraphDumper(Writer out) {
    if (out == null) {
      throw new IllegalArgumentException("out is null");
    }

    // A PrintWriter over a Writer adds no buffer of its own; the caller flushes the Writer it
    // passed in.
    this.out = new PrintWriter(out);
  }

  /**
   * Sets the Set of Classes whose instances are not expanded but printed on a single line
   * using their abbreviated toString().  Only the exact Classes match, not subclasses.
   * The default value contains String and the boxed primitive types.
   *
   * @param valueClasses Set of Classes.
   */
  public void setValueClasses(Set<Class<?>> valueClasses) {
    if (valueClasses == null) {
      throw new IllegalArgumentException("valueClasses is null");
    }

    this.valueClasses = CollectionUtils.toImmutableSet(valueClasses);
  }

  /**
   * Set Classes to ignore.
   * <p/>
   * Sets the Set of Classes that are ignored and not displayed as values.
   *
   * @param ignoreClasses Set of Classes.
   */
  public void setIgnoreClasses(Set<Class<?>> ignoreClasses) {
    if (ignoreClasses == null) {
      throw new IllegalArgumentException("ignoreClasses is null");
    }

    this.ignoreClasses = CollectionUtils.toImmutableSet(ignoreClasses);
  }

  /**
   * Sets the packages to ignore transient fields in. Transient fields in these
   * packages will be skipped. By default (an empty list) no packages are
   * ignored. Subpackages are ignored too.
   *
   * @param ignoreTransientPackages list of packages to ignore
   */
  public void setIgnoreTransientPackages(String... ignoreTransientPackages) {
    setIgnoreTransientPackages(Arrays.asList(ignoreTransientPackages));
  }

  /**
   * Sets the packages to ignore transient fields in. Transient fields in these
   * packages will be skipped. By default (an empty list) no packages are
   * ignored. Subpackages are ignored too.
   *
   * @param ignoreTransientPackages list of packages to ignore
   */
  public void setIgnoreTransientPackages(List<String> ignoreTransientPackages) {
    if (ignoreTransientPackages == null) {
      throw new IllegalArgumentException("ignoreTransientPackages is null");
    }

    this.ignoreTransientPackages = CollectionUtils.toImmutableList(ignoreTransientPackages);
  }

  /**
   * Do not show null values in Collections, fields, etc.  Defaulted to true.
   *
   * @param ignoreNull - boolean
   */
  public void setIgnoreNull(boolean ignoreNull) {
    this.ignoreNull = ignoreNull;
  }

  /**
   * Do not show Transient values in Collections, fields, etc.  Defaulted to false.  Impacts
   * all Classes regardless of package (this includes external libraries).  See ignoreTransientPackages
   * to selectively ignore packages.
   *
   * @param ignoreTransient - boolean
   */
  public void setIgnoreTransient(boolean ignoreTransient) {
    this.ignoreTransient = ignoreTransient;
  }

  /**
   * Annotate field values whose class is not Serializable.
   *
   * @param annotateNonSerializableObjects - boolean
   */
  public void setAnnotateNonSerializableObjects(boolean annotateNonSerializableObjects) {
    this.annotateNonSerializableObjects = annotateNonSerializableObjects;
  }

  /**
   * Set the length to which to abbreviate representations of value classes with
   * long toString() values.  The default is 15.
   *
   * @param abbreviatedLength the length to abbreviate long descriptions
   */
  public void setAbbreviatedLength(int abbreviatedLength) {
    this.abbreviatedLength = abbreviatedLength;
  }

  /**
   * Dumps the specified Object's graph to this dumper's Writer. The
   * dump is done in a non-recursive, depth-first way, which avoids stack
   * overflow on deep graphs. Referential loops and superclasses are handled.
   *
   * @param o      the object graph to dump
   */
  public void dump(Object o) {
    Deque<Element> elements = new ArrayDeque<>();
    elements.addLast(new Element(o, "", 0));
    while (!elements.isEmpty()) {
      // The top element is revisited after each child finishes. processHeader does its work only
      // on the first visit, so each header prints once and later visits only take the next child.
      Element e = elements.getLast();
      e.processHeader(out);
      Element child = e.nextChild();
      if (child != null) {
        elements.addLast(child);
      } else {
        // The footer prints only after every child has been popped, so the closing brace follows
        // the whole subtree.
        elements.removeLast();
        e.processFooter(out);
      }
    }
  }

  private boolean showField(Field field) {
    return !ignoreField(field);
  }

  /**
   * Static and primitive fields are never shown. Transient fields are dropped either everywhere or
   * only for classes in the configured packages.
   */
  private boolean ignoreField(Field field) {
    return isStatic(field)
        || field.getType().isPrimitive()
        || (isTransient(field) && (ignoreTransient || isIgnoreTransientPackage(field.getDeclaringClass())));
  }

  private static boolean isStatic(Field field) {
    return (field.getModifiers() & Modifier.STATIC) != 0;
  }

  private static boolean isTransient(Field field) {
    return (field.getModifiers() & Modifier.TRANSIENT) != 0;
  }

  /**
   * True if the package of clazz is one of the configured packages or a subpackage of one.
   *
   * @param clazz - the Class with the Field.
   * @return true if transient fields of clazz are to be ignored
   */
  private boolean isIgnoreTransientPackage(Class<?> clazz) {
    String packageName = clazz.getPackage().getName();
    for (String ignoreTransientPackage : ignoreTransientPackages) {
      // Matches on a dot boundary: "com.melritix" matches "com.melritix.commons" but not
      // "com.liveactionx".
      if (packageName.equals(ignoreTransientPackage)
          || packageName.startsWith(ignoreTransientPackage + ".")) {
        return true;
      }
    }

    return false;
  }

  /**
   * A null is shown only when ignoreNull is false. Enums and exact classes in ignoreClasses are
   * hidden; subclasses do not match.
   */
  private boolean showValue(Object value) {
    if (value == null) {
      return !ignoreNull;
    } else {
      // enums and ignored classes are not shown
      return !(ignoreEnums && value instanceof Enum) && !ignoreClasses.contains(value.getClass());
    }
  }

  /**
   * One node on the dump stack. All children are collected when the header prints, but their own
   * headers print only as dump() pushes them.
   */
  private class Element {

    private final Object o;

    private final String prefix;

    private final int indentLevel;

    private boolean processedHeader = false;

    private Iterator<Element> children;

    private String footer;

    public Element(Object o, String prefix, int indentLevel) {
      this.o = o;
      this.prefix = prefix;
      this.indentLevel = indentLevel;
    }

    public void processHeader(PrintWriter out) {
      // the header is printed only once
      if (processedHeader) {
        return;
      }

      processedHeader = true;
      String indent = StringUtils.repeat("  ", indentLevel);

      out.print(indent);
      out.print(prefix);

      if (o == null) {
        out.println("<null>");
        return;
      }
      // For an enum constant with a body, getClass() is an anonymous subclass; the declaring class
      // gives the enum's own name.
      Class<?> cl = (o instanceof Enum<?>) ? ((Enum<?>) o).getDeclaringClass() : o.getClass();
      out.print(cl.getSimpleName());
      if (o instanceof Class<?>) {
        out.print(" " + ((Class<?>) o).getSimpleName());
      } else if (o instanceof Method) {
        Method method = (Method) o;
        out.print(" " + method.getDeclaringClass().getSimpleName());
        out.print("#" + method.getName());
        // The suffix ends the line, because this branch returns before any println. Method objects
        // are never put in seenObjects, so a repeated Method prints in full each time.
        StringJoiner stringJoiner = new StringJoiner(", ", "(", ")\n");
        for (Parameter param : method.getParameters()) {
          stringJoiner.add(param.getType().getSimpleName() + " " + param.getName());
        }
        out.print(stringJoiner.toString());
        return;
      }

      // Enums and value classes are printed as a single quoted toString value
      if (o instanceof Enum<?>) {
        out.print(" \"");
        out.print(o.toString());
        out.println("\"");
        return;
      } else if (valueClasses.contains(cl)) {
        out.print(" \"");
        // Only value classes are abbreviated; enums above print their full toString.
        out.print(StringUtils.abbreviate(o.toString(), abbreviatedLength));
        out.println("\"");
        return;
      }

      if (!(o instanceof Class<?>)) {
        // The identity hash acts as the object id, and ObjectGraphToGraphml reads it back as the
        // node id. Class objects get no id.
        out.print(" @");
        out.print(Integer.toHexString(System.identityHashCode(o)));
      }

      // Checked after the id is printed, so a back reference names the object it points to.
      if (seenObjects.containsKey(o)) {
        out.println(" BACKREF");
        return;
      }

      // Recorded before the children are built, so a cycle leading back to this object prints
      // BACKREF instead of looping forever.
      seenObjects.put(o, o);

      List<Element> children = new ArrayList<>();

      // this is array
      if (cl.isArray()) {
        for (int i = 0; i < Array.getLength(o); i++) {
          Object value = Array.get(o, i);
          if (showValue(value)) {
            children.add(new Element(value, "[" + i + "] = ", indentLevel + 1));
          }
        }
      } else {
        // Walks up to Object so inherited private fields are included; the subclass's own fields
        // come first.
        for (Class<?> supercl = cl; supercl != null; supercl = supercl.getSuperclass()) {
          Field[] fields = supercl.getDeclaredFields();

          for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];

            if (showField(field)) {
              // Needed to read non-public fields.
              field.setAccessible(true);
              final String fieldName = field.getName();
              try {
                // If access is refused, the field is dropped with no output.
                Object value = field.get(o);
                if (showValue(value)) {
                  boolean isTransient = (field.getModifiers() & Modifier.TRANSIENT) != 0;
                  boolean isNonSerializable = annotateNonSerializableObjects
                      && value != null
                      && !value.getClass().isPrimitive()
                      && !(Serializable.class.isAssignableFrom(value.getClass()));

                  final String transientPrefix = isTransient ? "TRANSIENT " : "";
                  final String nonSerializablePrefix = isNonSerializable ? "NON-SERIALIZABLE " : "";
                  // For example, a transient field x holding a non-serializable value gets the
                  // label "TRANSIENT NON-SERIALIZABLE x = ".
                  final String label = String.format("%s%s%s = ", transientPrefix, nonSerializablePrefix, fieldName);
                  children.add(new Element(value, label, indentLevel + 1));
                }
              } catch (IllegalAccessException ex) {
                // ignore non-accessible field, treat it as empty
              }
            }
          }
        }
      }

      // A leaf gets no footer, so its braces open and close on the same line.
      if (children.isEmpty()) {
        out.println(" { ... }");
      } else {
        out.println(" {");
        this.children = children.iterator();
        // The footer uses this element's own indent, so the brace lines up with its header.
        footer = indent + "}\n";
      }
    }

    public Element nextChild() {
      // Returns null both for leaves and once all children have been handed out, which tells
      // dump() to pop this element.
      return (children == null) || !children.hasNext() ? null : children.next();
    }

    public void processFooter(PrintWriter out) {
      if (footer != null) {
        out.print(footer);
        // Cleared so that the footer can never print twice.
        footer = null;
      }
    }
  }

  public static void main(String... args) {

    Log4jUtils.configureConsoleAppender();

    testSampleObjectGraph();
  }

  private static class ClassWithTransient {
    private transient Object a = new A();
  }

  private static class A {

  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void testSampleObjectGraph() {
    // Nested lists. The add below points the middle list back at the outer one, so the dump shows
    // a BACKREF.
    List l = new ArrayList(Arrays.<Object>asList(
        new ArrayList(Arrays.asList(
            new ArrayList(Arrays.asList(TimeUnit.DAYS, new ClassWithTransient()))))));

    ((List<Object>) l.get(0)).add(l);

    String test = new String();
    Method method = null;

    try {
      method = test.getClass().getMethod("split", String.class, int.class);
    } catch (NoSuchMethodException e1) {
      LOGGER.info("No such method", e1);
    }
    Class<String> clazz = String.class;

    final PrintWriter writer = new PrintWriter(System.out);

    final ObjectGraphDumper dumper = new ObjectGraphDumper(writer);
    // Drops the transient field of ClassWithTransient, because its package lies under
    // com.melritix.
    dumper.setIgnoreTransientPackages("com.melritix");
    dumper.setAnnotateNonSerializableObjects(true);
    // All three dumps share this dumper's seenObjects.
    dumper.dump(l);
    dumper.dump(method);
    dumper.dump(clazz);
    writer.flush();
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void testDeepObjectGraph() {
    PrintStream nullOut = new PrintStream(new NullOutputStream());
    Map map;
    for (int i = 1; ; i *= 10) {
      map = new HashMap();
      for (int j = 0; j < i; ++j) {
        Map map2 = new HashMap();
        map2.put("", map);
        map = map2;
      }
      LOGGER.info("serializing " + i);
      dump(map, nullOut);
    }
  }
}
