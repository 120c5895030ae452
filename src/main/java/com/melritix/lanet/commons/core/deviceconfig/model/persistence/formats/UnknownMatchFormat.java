/*
 * Maps an UnknownMatch to and from an XML element with a string text attribute and a boolean match
 * attribute. write emits both, and newInstance reads them back under the same names.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class UnknownMatchFormat extends XmlFormat<UnknownMatch> {

  /**
   * The accepted attribute names; a new attribute has to be added here as well as to both methods.
   */
  private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet( //
      "text", "match");

  public UnknownMatchFormat() {
    super(UnknownMatch.class);
  }

  @Override
  public UnknownMatch newInstance(InputElement in) throws XMLStreamException {
    in.restrictAttributes(SUPPORTED_ATTRIBUTES);
    final String text = in.getAttribute(String.class, "text");
    // The Boolean result is auto-unboxed into a primitive, so a null return would raise
    // NullPointerException here.
    final boolean match = in.getAttribute(Boolean.class, "match");
    // The constructor takes the flag first and the text second, the reverse of the order the
    // attributes are read.
    return new UnknownMatch(match, text);
  }

  @Override
  public void write(OutputElement out, UnknownMatch match) throws XMLStreamException {
    out.setAttribute(String.class, "text", match.getUnknownMatchString());
    out.setAttribute(Boolean.class, "match", match.isMatch());
  }

}
