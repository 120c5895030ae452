package com.melritix.lanet.server.rest.reports.parsers.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Simple object encapsulating summary results in a Flex form.
 */
@Immutable
public final class FlexDataEntrySummaryResults {
  /**
   * Getters hand out the stored collections as they are. These come from the CollectionUtils
   * immutable conversions in the constructor, so callers cannot alter this object's contents
   * through them.
   */
  private final int magicNumberIndex;
  private final String name;
  private final List<? extends FlexDataEntry> results;
  private final Set<InfoElementId> keyInfoElementIds;
  private final List<InfoElementId> infoElementIdsToDisplay;

  /**
   * Create a new FlexDataEntrySummaryResults with a magic number index of 0.
   *
   * @param name                      The sort by name.
   * @param results                   The summary results.
   * @param keyInfoElementIds         An ordered collection of info element ids that represent the
   *                                  unique fields for the summary results.
   * @param infoElementIdsToDisplay   the info element ids representing the unique fields for which
   *                                  data is reported. This is all of the data is this object with the
   *                                  exclusion of the data in the keyFields.
   */
  public FlexDataEntrySummaryResults(String name,
                                     Collection<? extends FlexDataEntry> results,
                                     Collection<InfoElementId> keyInfoElementIds,
                                     Collection<InfoElementId> infoElementIdsToDisplay) {
    // Delegates with an index of 0. Neither constructor checks name for null.
    this(0, name, results, keyInfoElementIds, infoElementIdsToDisplay);
  }


  /**
   * Create a new FlexDataEntrySummaryResults
   *
   * @param magicNumberIndex          The magic number index of this result.
   * @param name                      The sort by name.
   * @param results                   The summary results.
   * @param keyInfoElementIds         An ordered collection of info element ids that represent the
   *                                  unique fields for the summary results.
   * @param infoElementIdsToDisplay   the info element ids representing the unique fields for which
   *                                  data is reported. This is all of the data is this object with the
   *                                  exclusion of the data in the keyFields.
   */
  public FlexDataEntrySummaryResults(int magicNumberIndex,
                                     String name,
                                     Collection<? extends FlexDataEntry> results,
                                     Collection<InfoElementId> keyInfoElementIds,
                                     Collection<InfoElementId> infoElementIdsToDisplay) {
    // Only the three collections are required. A null name is accepted, and equals and hashCode
    // tolerate it through Objects.equals and Objects.hash.
    ValidationUtils.checkNull(results);
    ValidationUtils.checkNull(keyInfoElementIds);
    ValidationUtils.checkNull(infoElementIdsToDisplay);

    this.magicNumberIndex = magicNumberIndex;
    this.name = name;
    this.results = CollectionUtils.toImmutableList(results);
    // Keys become a set, so duplicate ids in the input are not kept. Set equality ignores order,
    // so two instances whose keys differ only in order still compare equal.
    this.keyInfoElementIds = CollectionUtils.toOrderedImmutableSet(keyInfoElementIds);
    // Display ids stay a list, so both their order and any duplicates count toward equality.
    this.infoElementIdsToDisplay = CollectionUtils.toImmutableList(infoElementIdsToDisplay);
  }

  /**
   * Get the magic number index of these summary results.
   *
   * @return the magic number index of these summary results.
   */
  public int getMagicNumberIndex() {
    return magicNumberIndex;
  }

  /**
   * Get the sort by name.
   *
   * @return the sort by name.
   */
  public String getName() {
    return name;
  }

  /**
   * Get the results.
   *
   * @return the results.
   */
  public List<? extends FlexDataEntry> getResults() {
    return results;
  }

  /**
   * Get the ordered info elements uniquely identifying the data in these results.
   *
   * @return the ordered info elements uniquely identifying the data in these results.
   */
  public Set<InfoElementId> getKeyInfoElementIds() {
    return keyInfoElementIds;
  }

  /**
   * Get the info element ids whose data is reported as the exclusive value in these results. (Those
   * data elements that are in the results but not in the keyInfoElements.
   *
   * @return the info element ids whose data is reported as the exclusive value in these results.
   * (Those data elements that are in the results but not in the keyInfoElements.
   */
  public List<InfoElementId> getInfoElementIdsToDisplay() {
    return infoElementIdsToDisplay;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // This uses an exact class match rather than instanceof. The class is final, so the two tests
    // give the same result.
    if (o == null || getClass() != o.getClass()) return false;
    FlexDataEntrySummaryResults that = (FlexDataEntrySummaryResults) o;
    return magicNumberIndex == that.magicNumberIndex &&
            Objects.equals(name, that.name) &&
            Objects.equals(results, that.results) &&
            Objects.equals(keyInfoElementIds, that.keyInfoElementIds) &&
            Objects.equals(infoElementIdsToDisplay, that.infoElementIdsToDisplay);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, so equal instances hash alike. The cost
    // grows with the size of results.
    return Objects.hash(magicNumberIndex, name, results, keyInfoElementIds, infoElementIdsToDisplay);
  }
}
