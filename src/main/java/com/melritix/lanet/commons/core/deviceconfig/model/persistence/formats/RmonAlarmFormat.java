/*
 * Stores an RmonAlarm as two attributes, an integer id and a string value, with no child content.
 * newInstance reads both and passes them to the constructor, and write emits them under the same
 * names.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RmonAlarm;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class RmonAlarmFormat extends XmlFormat<RmonAlarm> {
  private static final Set<String> SUPPORTED_ATTRIBUTES =
      CollectionUtils.toImmutableSet("id", "value");

  public RmonAlarmFormat() {
    super(RmonAlarm.class);
  }

  @Override
  public RmonAlarm newInstance(InputElement in) throws XMLStreamException {
    in.restrictAttributes(SUPPORTED_ATTRIBUTES);
    // Unboxing into int makes a null id throw NullPointerException. An id of 3, written as id="3",
    // reads back as 3.
    final int id = in.getAttribute(Integer.class, "id");
    final String value = in.getAttribute(String.class, "value");
    return new RmonAlarm(id, value);
  }

  @Override
  public void write(OutputElement out, RmonAlarm rmonAlarm) throws XMLStreamException {
    out.setAttribute(Integer.class, "id", rmonAlarm.getId());
    out.setAttribute(String.class, "value", rmonAlarm.getValue());
  }
}
