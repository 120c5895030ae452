/*
 * Compares two snapshots of routing neighbors, matching entries by neighbor address. The change
 * methods index the ending list by address in a HashMap, where a later duplicate address
 * overwrites an earlier one. They then walk the starting list and emit one entry for each starting
 * element whose address is present with a different state. The missing methods keep the starting
 * elements whose address is absent from the ending list. No method reports neighbors that appear
 * only in the ending list. Results are immutable lists in starting-list order, and duplicates in
 * the starting list yield repeated entries.
 */
package com.melritix.lanet.server.core.tech.routing;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.collection.tuple.Triple;
import com.melritix.lanet.commons.remote.dto.routing.ISISNeighborState;
import com.melritix.lanet.commons.remote.dto.routing.ISISRoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.OSPFNeighborState;
import com.melritix.lanet.commons.remote.dto.routing.OSPFRoutingNeighborDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoutingNeighborsChangeCalculator {
  /**
   * Lists the OSPF neighbors present in both lists whose state differs between the starting and the ending list.
   */
  public ImmutableList<Triple<String, Pair<OSPFNeighborState, OSPFNeighborState>, String>> calculateOSPFChanges(List<OSPFRoutingNeighborDto> startingList, List<OSPFRoutingNeighborDto> endingList) {
    List<Triple<String, Pair<OSPFNeighborState, OSPFNeighborState>, String>> diffList = new ArrayList<>();
    // Create address to state map
    Map<String, OSPFNeighborState> newStateMap = new HashMap<>();
    for (OSPFRoutingNeighborDto dto : endingList) {
      newStateMap.put(dto.getNeighborAddress(), dto.getNeighborState());
    }

    // Compare with List
    for (OSPFRoutingNeighborDto dto : startingList) {
      // containsKey rather than a null check from get keeps a neighbor whose ending state is null
      // separate from one that is absent; absent addresses are left to the missing-neighbor
      // methods.
      if (newStateMap.containsKey(dto.getNeighborAddress())) {
        OSPFNeighborState newState = newStateMap.get(dto.getNeighborAddress());
        // States are enum constants, so identity comparison suffices; a null state on both sides
        // counts as unchanged.
        if (dto.getNeighborState() != newState) {
          Pair<OSPFNeighborState, OSPFNeighborState> statePair = ImmutablePair.makePair(dto.getNeighborState(), newState);
          // The router id comes from the starting DTO, so a router id that changed between
          // snapshots is not reflected.
          Triple<String, Pair<OSPFNeighborState, OSPFNeighborState>, String> neighborPair = ImmutableTriple.makeTriple(dto.getNeighborAddress(), statePair, dto.getNeighborRouterId());
          diffList.add(neighborPair);
        }
      }
    }

    return CollectionUtils.toImmutableList(diffList);
  }

  /**
   * Lists the OSPF neighbors present in both lists whose state differs between the previous and the current list.
   */
  public ImmutableList<Triple<String, Pair<OSPFNeighborState, OSPFNeighborState>, String>> calculateChangedNeighbors(List<Triple<String, OSPFNeighborState, String>> prevStateList, List<Triple<String, OSPFNeighborState, String>> currentStateList) {
    List<Triple<String, Pair<OSPFNeighborState, OSPFNeighborState>, String>> diffList = new ArrayList<>();

    // Keyed by the address in the first slot; the router id in the third slot plays no part in
    // matching.
    Map<String, OSPFNeighborState> newStateMap = new HashMap<>();
    for (Triple<String, OSPFNeighborState, String> currentState : currentStateList) {
      newStateMap.put(currentState.getFirst(), currentState.getSecond());
    }

    for (Triple<String, OSPFNeighborState, String> prevStateTriple : prevStateList) {
      String address = prevStateTriple.getFirst();
      if (newStateMap.containsKey(address)) {
        OSPFNeighborState newState = newStateMap.get(address);
        OSPFNeighborState prevState = prevStateTriple.getSecond();
        if (prevState != newState) {
          Pair<OSPFNeighborState, OSPFNeighborState> statePair = ImmutablePair.makePair(prevState, newState);
          // As with the DTO variant, the third element is carried over from the previous snapshot.
          Triple<String, Pair<OSPFNeighborState, OSPFNeighborState>, String> neighborChange = ImmutableTriple.makeTriple(address, statePair, prevStateTriple.getThird());
          diffList.add(neighborChange);
        }
      }
    }

    return CollectionUtils.toImmutableList(diffList);
  }

  /**
   * Lists the OSPF neighbors of the previous list whose address is missing from the current list.
   */
  public ImmutableList<Triple<String, OSPFNeighborState, String>> calculateMissingNeighbors(List<Triple<String, OSPFNeighborState, String>> prevStateList, List<Triple<String, OSPFNeighborState, String>> currentStateList) {
    List<Triple<String, OSPFNeighborState, String>> newNeighbors = new ArrayList<>();

    // Lists rather than sets collect the addresses; duplicates only matter to setDifference, which
    // yields a set.
    List<String> startingAddresses = new ArrayList<>();
    List<String> endingAddresses = new ArrayList<>();

    for (Triple<String, OSPFNeighborState, String> pr : prevStateList) {
      startingAddresses.add(pr.getFirst());
    }

    for (Triple<String, OSPFNeighborState, String> pr : currentStateList) {
      endingAddresses.add(pr.getFirst());
    }

    Set<String> missingAddress = CollectionUtils.setDifference(startingAddresses, endingAddresses);

    // Walking the previous list again rather than the difference set keeps the original order and
    // full triples, e.g. previous [A, B, C] with current [B] returns A and then C.
    for (Triple<String, OSPFNeighborState, String> pr : prevStateList) {
      if (missingAddress.contains(pr.getFirst())) {
        newNeighbors.add(pr);
      }
    }

    return CollectionUtils.toImmutableList(newNeighbors);
  }

  /**
   * Lists the IS-IS neighbors present in both lists whose state differs between the starting and the ending list.
   */
  public ImmutableList<Pair<String, Pair<ISISNeighborState, ISISNeighborState>>> calculateChangedISISNeighbors(List<Pair<String, ISISNeighborState>> startingList, List<Pair<String, ISISNeighborState>> endingList) {
    List<Pair<String, Pair<ISISNeighborState, ISISNeighborState>>> diffList = new ArrayList<>();

    // A repeated address in the ending list keeps only its last state, as in the OSPF variants.
    Map<String, ISISNeighborState> newStateMap = new HashMap<>();
    for (Pair<String, ISISNeighborState> pr : endingList) {
      newStateMap.put(pr.getFirst(), pr.getSecond());
    }

    for (Pair<String, ISISNeighborState> pr : startingList) {
      if (newStateMap.containsKey(pr.getFirst())) {
        ISISNeighborState newState = newStateMap.get(pr.getFirst());
        // Entries whose state is unchanged, or whose address is absent from the ending list,
        // produce nothing here.
        if (pr.getSecond() != newState) {
          Pair<ISISNeighborState, ISISNeighborState> statePair = ImmutablePair.makePair(pr.getSecond(), newState);
          Pair<String, Pair<ISISNeighborState, ISISNeighborState>> neighborPair = ImmutablePair.makePair(pr.getFirst(), statePair);
          diffList.add(neighborPair);
        }
      }
    }

    return CollectionUtils.toImmutableList(diffList);
  }

  /**
   * Lists the IS-IS neighbors of the starting list whose address is missing from the ending list.
   */
  public ImmutableList<Pair<String, ISISNeighborState>> calculateMissingISISNeighbors(List<Pair<String, ISISNeighborState>> startingList, List<Pair<String, ISISNeighborState>> endingList) {
    List<Pair<String, ISISNeighborState>> newNeighbors = new ArrayList<>();

    List<String> startingAddresses = new ArrayList<>();
    List<String> endingAddresses = new ArrayList<>();

    for (Pair<String, ISISNeighborState> pr : startingList) {
      startingAddresses.add(pr.getFirst());
    }

    for (Pair<String, ISISNeighborState> pr : endingList) {
      endingAddresses.add(pr.getFirst());
    }

    // The difference holds only addresses, so the loop below recovers the matching pairs with
    // their starting states.
    Set<String> missingAddress = CollectionUtils.setDifference(startingAddresses, endingAddresses);

    // Every starting pair whose address is missing is returned, including repeats of the same
    // address.
    for (Pair<String, ISISNeighborState> pr : startingList) {
      if (missingAddress.contains(pr.getFirst())) {
        newNeighbors.add(pr);
      }
    }

    return CollectionUtils.toImmutableList(newNeighbors);
  }

  /**
   * Same address-matching rule as calculateOSPFChanges, applied to IS-IS DTOs, but each result
   * carries only the address and the state pair, with no router id.
   */
  public ImmutableList<Pair<String, Pair<ISISNeighborState, ISISNeighborState>>> calculateISISChanges(List<ISISRoutingNeighborDto> startingList, List<ISISRoutingNeighborDto> endingList) {
    List<Pair<String, Pair<ISISNeighborState, ISISNeighborState>>> diffList = new ArrayList<>();
    // Create address to state map
    Map<String, ISISNeighborState> newStateMap = new HashMap<>();
    for (ISISRoutingNeighborDto dto : endingList) {
      newStateMap.put(dto.getNeighborAddress(), dto.getNeighborState());
    }

    // Compare with List
    for (ISISRoutingNeighborDto dto : startingList) {
      if (newStateMap.containsKey(dto.getNeighborAddress())) {
        ISISNeighborState newState = newStateMap.get(dto.getNeighborAddress());
        // A null state in the ending list counts as a change unless the starting state is also
        // null.
        if (dto.getNeighborState() != newState) {
          Pair<ISISNeighborState, ISISNeighborState> statePair = ImmutablePair.makePair(dto.getNeighborState(), newState);
          Pair<String, Pair<ISISNeighborState, ISISNeighborState>> neighborPair = ImmutablePair.makePair(dto.getNeighborAddress(), statePair);
          diffList.add(neighborPair);
        }
      }
    }

    return CollectionUtils.toImmutableList(diffList);
  }
}
