/*
 * Persists an RmonEvent as an integer id attribute and a string value attribute. newInstance reads
 * both into the constructor, and write emits them from getId and getValue under the same names.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RmonEvent;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class RmonEventFormat extends XmlFormat<RmonEvent> {
  private static final Set<String> SUPPORTED_ATTRIBUTES =
      CollectionUtils.toImmutableSet("id", "value");

  public RmonEventFormat() {
    super(RmonEvent.class);
  }

  @Override
  public RmonEvent newInstance(InputElement in) throws XMLStreamException {
    in.restrictAttributes(SUPPORTED_ATTRIBUTES);
    // The result is unboxed into int, so a null would throw NullPointerException. An id of 12 is
    // stored as id="12" and reads back as 12.
    final int id = in.getAttribute(Integer.class, "id");
    final String value = in.getAttribute(String.class, "value");
    return new RmonEvent(id, value);
  }

  @Override
  public void write(OutputElement out, RmonEvent rmonEvent) throws XMLStreamException {
    out.setAttribute(Integer.class, "id", rmonEvent.getId());
    out.setAttribute(String.class, "value", rmonEvent.getValue());
  }
}
