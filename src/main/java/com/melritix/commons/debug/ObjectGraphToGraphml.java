/*
 * Converts the indented text written by ObjectGraphDumper into GraphML with node and edge graphics
 * data. parse first writes the graphml root, two key declarations and the graph element, then
 * reads the text one line at a time. Object lines become nodes, plus an edge from the enclosing
 * object when nested, and lone closing-brace lines end the current nesting. A deque of open object
 * ids supplies each line's parent, so the input must keep the dumper's brace balance. main dumps a
 * small cyclic list and feeds the text through parse.
 */
package com.melritix.commons.debug;

import com.melritix.commons.util.Log4jUtils;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javanet.staxutils.IndentingXMLStreamWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This utility reads the textual formatted form of the object
 * graph and converts it to the yEd graphml file format.
 * <p/>
 * You can then open the resulting Graphml file in yEd and visualize the
 * object graph by the nodes.
 */
public class ObjectGraphToGraphml {

  private static final Logger LOGGER = LogManager.getLogger();

  private static final XMLOutputFactory OUTPUT_FACTORY = XMLOutputFactory.newInstance();

  private static final String INDENTATION_STRING = " ";

  /**
   * TEST ENTRY POINT.  UPDATE PER YOUR CONFIGURATION.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void main(String... args) throws Exception {
    Log4jUtils.configureConsoleAppender();

    // The innermost list gets the outer list appended, so the dump contains a BACKREF line and
    // exercises the edge-only path.
    List l = new ArrayList(Arrays.<Object>asList(
        new ArrayList(Arrays.asList(
            new ArrayList(Arrays.asList(1, 2, 3))))));
    ((List<Object>) l.get(0)).add(l);

    String dump = ObjectGraphDumper.dumpToString(l);
    Writer writer = new FileWriter("c:\\user\\data\\object.graphml");
    parse(new StringReader(dump), writer);
    writer.flush();
  }

  /**
   * Read object graph textual format from <code>reader</code> and transform it to the
   * Graphml format written to <code>writer</code>.
   */
  public static void parse(Reader reader, Writer writer) throws Exception {
    XMLStreamWriter out = OUTPUT_FACTORY.createXMLStreamWriter(writer);
    IndentingXMLStreamWriter indenting = new IndentingXMLStreamWriter(out);
    indenting.setIndent(INDENTATION_STRING);
    // Every later write goes through the indenting wrapper, which indents nested elements by one
    // space.
    out = indenting;

    out.writeStartDocument();
    out.writeStartElement("graphml");
    out.writeAttribute("xmlns", "http://graphml.graphdrawing.org/xmlns");
    out.writeAttribute("xmlns:y", "http://www.yworks.com/xml/graphml");
    // node
    out.writeStartElement("key");
    out.writeAttribute("for", "node");
    out.writeAttribute("id", "d0");
    out.writeAttribute("yfiles.type", "nodegraphics");
    out.writeEndElement();
    // edge
    out.writeStartElement("key");
    out.writeAttribute("for", "edge");
    out.writeAttribute("id", "d1");
    out.writeAttribute("yfiles.type", "edgegraphics");
    out.writeEndElement();

    out.writeStartElement("graph");
    out.writeAttribute("id", "0");
    out.writeAttribute("edgedefault", "directed");

    BufferedReader in = new BufferedReader(reader);
    String line;

    // An object line has an optional "label = " prefix, a type name, an identity token and
    // BACKREF, "{" or "{ ... }"; for example "  [0] = ArrayList @1b6d3586 {" gives relation "[0]",
    // type "ArrayList", id "@1b6d3586" and other "{".
    Pattern objectPattern = Pattern.compile("\\s*(?:(\\S+) = )?(\\S+) (\\S+) (BACKREF|\\{|\\{ \\.\\.\\. \\})\\s*");
    Matcher objectMatcher = objectPattern.matcher("");

    Pattern closePattern = Pattern.compile("\\s*\\}\\s*");
    Matcher closeMatcher = closePattern.matcher("");
    // Holds the ids of objects whose "{" line has no closing brace yet; the last one is the parent
    // of the next object line.
    Deque<String> ancestorIds = new ArrayDeque<>();

    while ((line = in.readLine()) != null) {
      if (objectMatcher.reset(line).matches()) {
        String relation = objectMatcher.group(1);
        String type = objectMatcher.group(2);
        String id = objectMatcher.group(3);
        String other = objectMatcher.group(4);
        // A BACKREF line repeats the identity token of a node written earlier, so only an edge to
        // that existing id is added.
        boolean backRef = other.equals("BACKREF");
        boolean open = other.equals("{");

        if (!backRef) {
          out.writeStartElement("node");
          out.writeAttribute("id", id);
          out.writeStartElement("data");
          out.writeAttribute("key", "d0");
          out.writeStartElement("y:ShapeNode");
          // Only an object with no open ancestor, the root of a dump, gets the fill colour.
          if (ancestorIds.isEmpty()) {
            // coloring
            out.writeStartElement("y:Fill");
            out.writeAttribute("color", "#ff6600");
            out.writeEndElement();
          }
          out.writeStartElement("y:NodeLabel");
          out.writeCData(type);
          out.writeEndElement();
          out.writeStartElement("y:Shape");
          out.writeAttribute("type", "roundrectangle");
          out.writeEndElement();
          out.writeEndElement(); // </y:ShapeNode>
          out.writeEndElement(); // </data>
          out.writeEndElement(); // </node>
        }

        if (!ancestorIds.isEmpty()) {
          String ancestorId = ancestorIds.getLast();
          out.writeStartElement("edge");
          out.writeAttribute("source", ancestorId);
          out.writeAttribute("target", id);
          out.writeStartElement("data");
          out.writeAttribute("key", "d1");
          out.writeStartElement("y:PolyLineEdge");
          out.writeStartElement("y:EdgeLabel");
          out.writeCData(relation);
          out.writeEndElement();
          out.writeStartElement("y:Arrows");
          out.writeAttribute("source", "none");
          out.writeAttribute("target", "standard");
          out.writeEndElement();
          out.writeEndElement();
          out.writeEndElement();
          out.writeEndElement();
        }

        // A "{ ... }" object has no children and no closing line, so only "{" is pushed.
        if (open) {
          ancestorIds.addLast(id);
        }
      } else if (closeMatcher.reset(line).matches()) {
        // An unmatched closing line would leave removeLast to throw NoSuchElementException on the
        // empty deque.
        ancestorIds.removeLast();
      } else {
        // Lines that fit neither pattern, such as quoted value lines like [0] = Integer "1" or
        // <null>, are logged and produce no node.
        LOGGER.info("no match: " + line);
      }
    }

    // Closes the graph and graphml elements opened before the loop.
    out.writeEndElement(); // </graph>
    out.writeEndElement(); // </graphml>
    out.writeEndDocument();
    out.flush();
  }
}
