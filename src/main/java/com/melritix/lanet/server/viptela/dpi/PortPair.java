/*
 * Holds two ports as a pair whose order does not matter. The constructor sorts them, so new
 * PortPair(443, 80) and new PortPair(80, 443) both store [80, 443] and are equal, with the same
 * hash.
 */
package com.melritix.lanet.server.viptela.dpi;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class PortPair implements Serializable
{
  private final List<Integer> ports;

  public PortPair(Integer port1, Integer port2)
  {
    ValidationUtils.checkAllNull(port1, port2);

    // The list is wrapped read-only, so callers of getPorts cannot change the pair.
    List<Integer> temp = new ArrayList<>();
    temp.add(port1);
    temp.add(port2);

    // Sorting is what makes equality and hashing ignore argument order; two equal ports give [x,
    // x].
    Collections.sort(temp);
    this.ports = Collections.unmodifiableList(temp);
  }

  public List<Integer> getPorts()
  {
    return ports;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }

    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    PortPair portPair = (PortPair) o;
    return Objects.equals(ports, portPair.ports);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(ports);
  }
}
