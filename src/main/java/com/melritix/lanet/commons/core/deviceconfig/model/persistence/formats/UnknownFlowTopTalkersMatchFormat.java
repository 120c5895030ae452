/*
 * Maps an UnknownFlowTopTalkersMatch to and from an XML element that carries a single
 * unknownMatchString attribute. newInstance reads that attribute and write emits it, so both
 * methods must use the same attribute name for a written element to read back.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFlowTopTalkersMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class UnknownFlowTopTalkersMatchFormat extends XmlFormat<UnknownFlowTopTalkersMatch> {

  /**
   * The only attribute name newInstance accepts; it must stay in step with the names read and
   * written below.
   */
  private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet( //
      "unknownMatchString");

  public UnknownFlowTopTalkersMatchFormat() {
    super(UnknownFlowTopTalkersMatch.class);
  }

  @Override
  public UnknownFlowTopTalkersMatch newInstance(InputElement in) throws XMLStreamException {
    // Limits the element to the accepted attribute names before anything is read.
    in.restrictAttributes(SUPPORTED_ATTRIBUTES);
    final String unknownMatchString = in.getAttribute(String.class, "unknownMatchString");
    return new UnknownFlowTopTalkersMatch(unknownMatchString);
  }

  @Override
  public void write(OutputElement out, UnknownFlowTopTalkersMatch match) throws XMLStreamException {
    out.setAttribute(String.class, "unknownMatchString", match.getUnknownMatchString());
  }

}
