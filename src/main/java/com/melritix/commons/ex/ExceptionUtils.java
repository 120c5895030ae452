/*
 * Static helpers for inspecting a throwable together with its chain of causes. The lookup methods
 * walk getCause() from the given throwable to its innermost cause, testing each link by class or
 * by message. matches and selectString first turn the whole chain into a dom4j document through
 * makeElementForThrowable, then query that document with XPath. The document records each message,
 * each class and every superclass as nested elements, and places each cause as a child exception
 * element. Errors raised while evaluating an expression are logged and treated as no match, and
 * the stack-trace helpers splice or cut StackTraceElement arrays.
 */
package com.melritix.commons.ex;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.DefaultDocument;
import org.dom4j.tree.DefaultElement;

public final class ExceptionUtils {

  /**
   * Logger named after this class; it receives the XPath evaluation errors that matches and
   * selectString catch.
   */
  private final static Logger LOGGER = LogManager.getLogger();

  private ExceptionUtils() {
    /* Prevent instantiation. */
  }

  /**
   * Walks from t down its cause chain and returns true at the first link whose class is nested or
   * a subclass of it, and false once getCause() returns null; for example an IOException target
   * matches a FileNotFoundException anywhere in the chain.
   */
  public static <T extends Throwable> boolean containsNestedException(Throwable t, Class<T> nested) {
    if ( t == null ) {
      throw new IllegalArgumentException("t is null");
    }

    if ( nested == null ) {
      throw new IllegalArgumentException("nested is null");
    }

    do {
      if ( nested.isAssignableFrom(t.getClass()) ) {
        return true;
      }

      t = t.getCause();
    }
    while ( t != null );

    return false;
  }

  /**
   * Returns true when any link of the chain has a non-null message that contains message as a
   * substring; links without a message are skipped rather than failing.
   */
  public static boolean containsNestedMessage(Throwable t, String message) {
    if ( t == null ) {
      throw new IllegalArgumentException("t is null");
    }

    if ( message == null ) {
      throw new IllegalArgumentException("message is null");
    }

    Throwable throwable = t;

    do {
      String throwableMessage = throwable.getMessage();

      if ( (throwableMessage != null)
        && throwableMessage.contains(message) ) {
        return true;
      }

      throwable = throwable.getCause();
    }
    while ( throwable != null );

    return false;
  }

  /**
   * Same walk as containsNestedException, but returns the outermost matching link cast to T, or
   * null when no link matches.
   */
  public static <T extends Throwable> T getNestedException(Throwable t, Class<T> nested) {
    if ( t == null ) {
      throw new IllegalArgumentException("t is null");
    }

    if ( nested == null ) {
      throw new IllegalArgumentException("nested is null");
    }

    do {
      // The cast holds because isAssignableFrom has just confirmed that the runtime class is T or
      // a subtype of it.
      if ( nested.isAssignableFrom(t.getClass()) ) {
        //noinspection unchecked
        return (T)t;
      }

      t = t.getCause();
    }
    while ( t != null );

    return null;
  }

  /**
   * Evaluates expression as XPath against the document built from t and returns whether it selects
   * at least one node; for a FileNotFoundException, //exception[types//IOException] is true
   * because IOException is recorded under supertype. A malformed expression is logged and yields
   * false.
   */
  public static boolean matches(Throwable t, String expression) {
    if ( t == null ) {
      throw new IllegalArgumentException("t is null");
    }

    if ( expression == null ) {
      throw new IllegalArgumentException("expression is null");
    }

    Document doc = new DefaultDocument(makeElementForThrowable(t));

    try {
      Node match = doc.selectSingleNode(expression);
      return (match != null);
    }
    catch ( Exception e ) {
      LOGGER.error("", e);
      return false;
    }
  }

  /**
   * Used to extract information from a nested exception structure in an agnostic fashion.
   * The source throwable is simulated as an XML tree, which is then queried with XPath expressions.
   * <p/>
   * The element for a Throwable is as follows:
   * <exception message="foo">
   * <types>
   * <type><java><lang><IndexOutOfBoundsException/></lang></java></type>
   * <supertype><java><lang><RuntimeException/><Exception/></lang></java></supertype>
   * </types>
   * <exception> ... </exception>
   * <!-- optional nested exception goes last -->
   * </exception>
   * <p/>
   * Expressions are evaluated in order: each pair's first member is an XPath expression selecting an anchor node
   * in the document. For the first pair whose anchor is found, its second member is evaluated relative to the anchor
   * node and returned as a string. If no anchor is found, null is returned.
   * <p/>
   * If the document is buggy, you can visualize it pretty printed by calling
   * {@link #showDocument(org.dom4j.Document)}.
   */
  public static String selectString(Throwable t, ImmutablePair<String, String>... expressions) {
    // Wraps the varargs in a fixed-size list view and delegates to the list overload.
    return selectString(t, Arrays.asList(expressions));
  }

  /**
   * Returns null without building the document when the list is empty. Pairs are tried in order,
   * and an exception while evaluating one pair is logged and the loop moves on to the next pair
   * instead of aborting.
   */
  public static String selectString(Throwable t, List<ImmutablePair<String, String>> expressions) {
    if ( t == null ) {
      throw new IllegalArgumentException("t is null");
    }

    if ( expressions == null ) {
      throw new IllegalArgumentException("expressions is null");
    }

    if ( !expressions.isEmpty() ) {
      Document doc = new DefaultDocument(makeElementForThrowable(t));

      for ( ImmutablePair<String, String> expression : expressions ) {
        try {
          // The anchor is evaluated against the document itself, so absolute paths such as
          // //exception work, while the second expression runs with the anchor as its context
          // node.
          Node match = doc.selectSingleNode(expression.getFirst());

          if ( match != null ) {
            //wrapping in string() forces the result to be a string
            String selection = (String)match.selectObject(String.format("string(%s)", expression.getSecond()));
            return selection;
          }
          //else try next expression
        }
        catch ( Exception e ) {
          LOGGER.error("", e);
        }
      }
    }

    return null;
  }

  /**
   * Pretty-prints the document to standard output for debugging; write failures are logged, not
   * thrown.
   */
  private static void showDocument(Document doc) {
    try {
      OutputFormat format = OutputFormat.createPrettyPrint();
      XMLWriter writer = new XMLWriter(System.out, format);
      writer.write(doc);
    }
    catch ( Exception e ) {
      LOGGER.error("failed to show document", e);
    }
  }

  /**
   * Builds the element for one throwable and recurses into its cause, so the nesting of exception
   * elements mirrors the cause chain, with the innermost cause deepest.
   */
  private static Element makeElementForThrowable(Throwable t) {
    if ( t == null ) {
      throw new IllegalArgumentException("t is null");
    }

    Element exceptionElement = new DefaultElement("exception");

    String message = t.getMessage();

    // A throwable with a null message gets no message attribute, so XPath tests on @message fail
    // for it instead of seeing an empty value.
    if ( message != null ) {
      exceptionElement.addAttribute("message", message);
    }

    {
      Class<?> type = t.getClass();

      //don't test for null in here, it's supposed to be a valid type

      List<String> elementNames = new ArrayList<>(Arrays.asList("types", "type"));
      // The fully qualified class name is split on dots into one element per segment, so
      // java.io.FileNotFoundException becomes types/type/java/io/FileNotFoundException.
      elementNames.addAll(Arrays.asList(type.getName().split("\\.")));

      makeNestedElements(exceptionElement, elementNames);

      // Each superclass up to and including Object is added under types/supertype. Because
      // makeNestedElements reuses existing children, shared packages merge: FileNotFoundException
      // yields supertype/java/io/IOException and a single supertype/java/lang holding Exception,
      // Throwable and Object.
      for ( Class<?> supertype = type.getSuperclass();
            supertype != null;
            supertype = supertype.getSuperclass() ) {

        // The list is rebuilt for each superclass because it still holds the segments of the
        // previous path.
        elementNames.clear();
        elementNames.addAll(Arrays.asList("types", "supertype"));
        elementNames.addAll(Arrays.asList(supertype.getName().split("\\.")));

        makeNestedElements(exceptionElement, elementNames);
      }
    }

    Throwable cause = t.getCause();

    if ( cause != null ) {
      // The cause element is added after the types element, matching the layout documented on
      // selectString.
      exceptionElement.add(makeElementForThrowable(cause));
    }

    return exceptionElement;
  }

  private static Element makeNestedElements(Element root, String... names) {
    return makeNestedElements(root, Arrays.asList(names));
  }

  /**
   * Descends from root through one child per name, reusing the first existing child with that name
   * or creating it otherwise, and returns the deepest element; an empty list returns root itself.
   */
  private static Element makeNestedElements(Element root, List<String> names) {
    if ( root == null ) {
      throw new IllegalArgumentException("element is null");
    }

    if ( names == null ) {
      throw new IllegalArgumentException("names is null");
    }

    Element element = root;

    for ( String name : names ) {
      Element nestedElement = element.element(name);

      if ( nestedElement == null ) {
        nestedElement = element.addElement(name);
      }

      element = nestedElement;
    }

    return element;
  }

  /**
   * Appends current call stack to the throwable stack trace
   */
  public static void appendCurrentCallStack(Throwable t) {
    if ( t == null ) {
      throw new IllegalArgumentException("t is null");
    }

    // The result keeps the throwable's own frames first, followed by the current thread's frames,
    // so the trace shows both where the exception was created and where this method was reached.
    StackTraceElement[] throwableElements = t.getStackTrace();
    StackTraceElement[] threadElements = Thread.currentThread().getStackTrace();
    // Drops the two innermost frames of the thread trace, normally getStackTrace and this method.
    // Math.min keeps the count within a shorter or empty trace so the array length below stays
    // non-negative; for example, 5 throwable frames and 10 thread frames give 5 + 10 - 2 = 13.
    int ignoreCount = Math.min(2, threadElements.length);

    StackTraceElement[] combined = new StackTraceElement[throwableElements.length + threadElements.length - ignoreCount];
    System.arraycopy(throwableElements, 0, combined, 0, throwableElements.length);
    System.arraycopy(threadElements, ignoreCount, combined, throwableElements.length, threadElements.length - ignoreCount);
    t.setStackTrace(combined);
  }

  /**
   * Returns the frames from the top of the trace up to and including the first frame whose class
   * name equals clazz's name; when no frame matches, the same array is returned, not a copy.
   */
  public static StackTraceElement[] getTruncatedStackTrace(StackTraceElement[] stackTraceElements, Class<?> clazz) {
    ValidationUtils.checkNull(stackTraceElements);
    ValidationUtils.checkNull(clazz);

    // stackDepth is one past the current index, so a match at index 2 copies range 0 to 3, keeping
    // elements 0, 1 and 2.
    int stackDepth = 1;

    for ( StackTraceElement stackTraceElement : stackTraceElements ) {
      if ( Objects.equals(stackTraceElement.getClassName(), clazz.getName()) ) {
        return Arrays.copyOfRange(stackTraceElements, 0, stackDepth);
      }

      stackDepth++;
    }

    //Specified class was not in stack
    return stackTraceElements;
  }

  /**
   * Runs selectString on a FileNotFoundException caused by an IOException. The abc anchor finds
   * nothing and the second pair's anchor matches the outer exception, so the logged result is
   * selection="FileNotFound matched in: is FileNotFoundException" and the last two pairs are never
   * evaluated.
   */
  public static void main(String... args) {
    Log4jUtils.configureConsoleAppender();

    IOException ioe = new IOException("is IOException");
    FileNotFoundException fnfe = new FileNotFoundException("is FileNotFoundException");
    fnfe.initCause(ioe);

    LOGGER.info(String.format(
      "selection=\"%s\"",
      ExceptionUtils.selectString(
        fnfe,
        ImmutablePair.makePair("abc", "\"def\""),
        ImmutablePair.makePair("//exception[contains(@message,'FileNotFound')]", "concat('FileNotFound matched in: ',@message)"),
        ImmutablePair.makePair("//exception[types//IOException][@message]", "@message"),
        ImmutablePair.makePair("/", "\"no match\"")
      )
    )
    );
  }
}
