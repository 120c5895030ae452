/*
 * Static helpers that compare and total the queueing entries attached to policy/class mappings in
 * ConfigModel instances. The comparison helpers check that the policy and mapping exist before
 * they fetch queueings, and treat a NoSuchObjectException as absence: they log a warning, then
 * return false or use an empty list. The lookup helpers scan a queueing list by Queueing.Type to
 * count entries or to find the first or second match. The single-queueing rate helpers return a
 * rate only when its unit matches the one asked for, otherwise 0, and the aggregate methods add
 * those values over every queueing of every mapping given. Some aggregates keep only class-based
 * or only priority queueings, or skip mappings named "class-default".
 */
package com.melritix.lanet.commons.core.deviceconfig.model;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class QueueingUtils {
  private static final Logger LOGGER = LogManager.getLogger();

  private QueueingUtils() {
    // Utility class
  }

  /**
   * Returns true if the policy is not present in the source configModel, but is present in the target configModel.
   *
   * @param source  the source configModel
   * @param target configModel to compare to
   * @param policy  the name of the policy to search for
   * @return True if the policy is not present in the source and is present in the target configModel
   */
  public static boolean hasNewPolicy(ConfigModel source, ConfigModel target, String policy) {
    // Both conditions must hold, so a policy present in both models, or absent from the target,
    // gives false.
    return !source.hasPolicy(policy) && target.hasPolicy(policy);
  }

  /**
   * Returns true if the configModel's queueings list contains the specified queueing for the specified mapping.
   *
   * @param model the configModel to search through
   * @param mapping the mapping to match to the queueing
   * @param queueing the queueing to check for existance in the given configModel
   * @return true or false depending on presence of the matching queueing in the configModel.
   */
  public static boolean containsQueueing(ConfigModel model, Mapping mapping, Queueing queueing) {
    try {
      // hasMapping is evaluated before the policy check, while getQueueings runs only after both
      // checks pass; a NoSuchObjectException from any of these calls becomes false.
      boolean hasMapping = model.hasMapping(mapping);
      return model.hasPolicy(mapping.getPolicyName()) && hasMapping && model.getQueueings(mapping).contains(queueing);
    } catch (NoSuchObjectException e) {
      LOGGER.warn(e);
      return false;
    }
  }

  /**
   * Determines if the same queueing list exists in both configuration models for the same mapping,
   * after sorting each list by queueing type.
   *
   * @param source  The source configModel
   * @param compareTo The configModel to compare to
   * @param mapping the mapping whose queueings are compared
   * @return True if the queueing lists match, false if not.
   */
  public static boolean compareQueueings(ConfigModel source, ConfigModel compareTo, Mapping mapping) {
    // Each list stays empty when its model lacks the policy or mapping or throws, so two models
    // that both lack the mapping compare as equal.
    List<Queueing> sourceQueueings = new ArrayList<>();
    try {
      boolean hasMapping = source.hasMapping(mapping);
      if (source.hasPolicy(mapping.getPolicyName()) && hasMapping) {
        sourceQueueings.addAll(source.getQueueings(mapping));
        // The sort is stable, so only entries of different types get reordered; two entries of the
        // same type listed in opposite order in the two models still make the lists unequal.
        Collections.sort(sourceQueueings, new Comparator<Queueing>() {
          @Override
          public int compare(Queueing q1, Queueing q2) {
            return q1.getType().compareTo(q2.getType());
          }
        });
      }
    } catch (NoSuchObjectException e) {
      LOGGER.warn(e);
    }

    List<Queueing> compareToQueueings = new ArrayList<>();
    try {
      boolean hasMapping = compareTo.hasMapping(mapping);
      if (compareTo.hasPolicy(mapping.getPolicyName()) && hasMapping) {
        compareToQueueings.addAll(compareTo.getQueueings(mapping));
        Collections.sort(compareToQueueings, new Comparator<Queueing>() {
          @Override
          public int compare(Queueing q1, Queueing q2) {
            return q1.getType().compareTo(q2.getType());
          }
        });
      }
    } catch (NoSuchObjectException e) {
      LOGGER.warn(e);
    }

    // List.equals compares pairwise by Queueing.equals, so the sizes and each aligned pair must
    // match.
    return sourceQueueings.equals(compareToQueueings);
  }

  /**
   * Returns true at the first target queueing for the mapping that is flagged as having an unknown
   * element; an empty list gives false.
   */
  public static boolean checkIfTargetQueueingsHaveUnknownElements(ConfigModel source, ConfigModel target, Mapping mapping) {
    ValidationUtils.checkNull(source);
    ValidationUtils.checkNull(target);
    ValidationUtils.checkNull(mapping);

    for (Queueing q : target.getQueueings(mapping)) {
      if (q.isHasUnknownElement()) {
        return true;
      }
    }
    return false;
  }

  public static int getQueueingTypeCount(List<Queueing> queueings, Queueing.Type queueingType) {
    ValidationUtils.checkNull(queueings);
    ValidationUtils.checkNull(queueingType);
    int count = 0;
    for (Queueing queueing : queueings) {
      // Types are compared with ==, and an empty list yields 0.
      if (queueing.getType() == queueingType) {
        count++;
      }
    }
    return count;
  }

  public static Queueing getQueueingOfType(List<Queueing> queueings, Queueing.Type queueingType) {
    ValidationUtils.checkNull(queueings);
    ValidationUtils.checkNull(queueingType);

    // Returns the first match in list order, or null when no entry has the type.
    for (Queueing q : queueings) {
      if (q.getType() == queueingType) {
        return q;
      }
    }

    return null;
  }

  public static int getIndexOfQueueingOfType(ConfigModel configModel, Mapping mapping, Queueing.Type queueingType) {
    ValidationUtils.checkNull(configModel);
    ValidationUtils.checkNull(mapping);
    ValidationUtils.checkNull(queueingType);

    // The index refers to the model's own queueing list for the mapping, which is fetched again on
    // each pass; -1 means no entry has the type.
    for (int index = 0; index < configModel.getQueueings(mapping).size(); index++) {
      if (configModel.getQueueings(mapping).get(index).getType() == queueingType) {
        return index;
      }
    }

    return -1;
  }

  public static int getIndexOfSecondOccurrenceOfQueueingOfType(ConfigModel configModel, Mapping mapping, Queueing.Type queueingType) {
    ValidationUtils.checkNull(configModel);
    ValidationUtils.checkNull(mapping);
    ValidationUtils.checkNull(queueingType);

    int count = 0;
    // For example, types [CBQ, PQ, CBQ] searched for CBQ return 2, while a list with a single CBQ
    // returns -1.
    for (int index = 0; index < configModel.getQueueings(mapping).size(); index++) {
      if (configModel.getQueueings(mapping).get(index).getType() == queueingType) {
        count++;
        if (count == 2) {
          return index;
        }
      }
    }

    return -1;
  }

  public static long getKbpsRatesForPolicy(ConfigModel model, String policyName) {
    // Totals the kbps rates over every mapping the model lists for the policy; the percent variant
    // below works the same way.
    return getKbpsRates(model, model.getMappingsForPolicy(policyName));
  }

  public static long getPercentRatesForPolicy(ConfigModel model, String policyName) {
    return getPercentRates(model, model.getMappingsForPolicy(policyName));
  }

  public static long getKbpsRate(Queueing queueing) {
	// For example, a class-based queueing with unit KBPS and rate 500 gives 500, and with unit
	// PERCENT gives 0. A class-based queueing must carry a rate unit because equals is called on
	// it, while a priority queueing with a null unit or null rate gives 0.
	if (queueing instanceof ClassBasedQueueing) {
	  ClassBasedQueueing cbq = (ClassBasedQueueing) queueing;
	  if (cbq.getRateUnit().equals(ClassBasedQueueing.RateUnit.KBPS)) {
	    return cbq.getRate();
	  }
	} else if (queueing instanceof PriorityQueueing) {
	  PriorityQueueing pq = (PriorityQueueing) queueing;
	  if (PriorityQueueing.RateUnit.KBPS.equals(pq.getRateUnit())) {
		return (pq.getRate() == null) ? 0L : pq.getRate().longValue();
	  }
	}

	return 0;
  }

  public static long getPercentRate(Queueing queueing) {
	// Same dispatch as getKbpsRate, but matching the PERCENT unit of either queueing kind.
	if (queueing instanceof ClassBasedQueueing) {
      ClassBasedQueueing cbq = (ClassBasedQueueing) queueing;
      if (cbq.getRateUnit().equals(ClassBasedQueueing.RateUnit.PERCENT)) {
        return cbq.getRate();
      }
    } else if (queueing instanceof PriorityQueueing) {
      PriorityQueueing pq = (PriorityQueueing) queueing;
      if (PriorityQueueing.RateUnit.PERCENT.equals(pq.getRateUnit())) {
        return (pq.getRate() == null) ? 0L : pq.getRate().longValue();
      }
    }

    return 0;
  }

  public static long getPercentRemainingRate(Queueing queueing) {
    // Only class-based queueings can carry PERCENT_REMAINING, so every other queueing gives 0.
    if (queueing instanceof ClassBasedQueueing) {
      ClassBasedQueueing cbq = (ClassBasedQueueing)queueing;
      if (cbq.getRateUnit().equals(ClassBasedQueueing.RateUnit.PERCENT_REMAINING)) {
        return cbq.getRate();
      }
    }
    return 0;
  }

  public static long getKbpsRates(ConfigModel model, Iterable<Mapping> mappings) {
    long total = 0L;
    // Units are never mixed because getKbpsRate filters by unit: a mapping holding a class-based
    // 30 percent and a priority 200 kbps queueing adds 200 here.
    for (Mapping mapping : mappings) {
      for (Queueing q : model.getQueueings(mapping)) {
    	total += getKbpsRate(q);
      }
    }

    return total;
  }

  /**
   * The sum covers both queueing kinds; the Cbq and Pq variants below restrict it to one kind.
   */
  public static long getPercentRates(ConfigModel model, Iterable<Mapping> mappings) {
    long total = 0L;
    for (Mapping mapping : mappings) {
      for (Queueing q : model.getQueueings(mapping)) {
    	total += getPercentRate(q);
      }
    }

    return total;
  }

  public static long getPercentRemainingRates(ConfigModel model, Iterable<Mapping> mappings) {
    // Delegating to the class-based sum loses nothing, because getPercentRemainingRate gives 0 for
    // every other queueing.
    return getCbqPercentRemainingRates(model, mappings);
  }

  public static long getCbqKbpsRates(ConfigModel model, Iterable<Mapping> mappings) {
    long total = 0L;
    for (Mapping mapping : mappings) {
      for (Queueing q : model.getQueueings(mapping)) {
        // The instanceof check excludes priority queueings that also carry kbps rates.
        if (q instanceof ClassBasedQueueing) {
          total += getKbpsRate(q);
        }
      }
    }

    return total;
  }

  public static long getCbqPercentRates(ConfigModel model, Iterable<Mapping> mappings) {
    long total = 0L;
    for (Mapping mapping : mappings) {
      for (Queueing q : model.getQueueings(mapping)) {
        if (q instanceof ClassBasedQueueing) {
          total += getPercentRate(q);
        }
      }
    }

    return total;
  }

  public static long getCbqPercentRemainingRates(ConfigModel model, Iterable<Mapping> mappings) {
    long total = 0L;
    for (Mapping mapping : mappings) {
      for (Queueing q : model.getQueueings(mapping)) {
        if (q instanceof ClassBasedQueueing) {
          total += getPercentRemainingRate(q);
        }
      }
    }

    return total;
  }

  public static long getCbqNonDefaultClassPercentRates(ConfigModel model, Iterable<Mapping> mappings) {
    long total = 0L;
    for (Mapping mapping : mappings) {
      // Mappings whose class name is exactly "class-default" are left out, and getClassName must
      // not return null. For example, classes "voice" at 20 percent and "class-default" at 50
      // percent total 20.
      if (mapping.getClassName().equals("class-default")) {
        continue;
      }
      for (Queueing q : model.getQueueings(mapping)) {
        if (q instanceof ClassBasedQueueing) {
          total += getPercentRate(q);
        }
      }
    }

    return total;
  }

  public static long getPqKbpsRates(ConfigModel model, Iterable<Mapping> mappings) {
    long total = 0L;
    for (Mapping mapping : mappings) {
      for (Queueing q : model.getQueueings(mapping)) {
        // Keeps only priority queueings, so class-based kbps rates are left out of this total.
        if (q instanceof PriorityQueueing) {
          total += getKbpsRate(q);
        }
      }
    }

    return total;
  }

  /**
   * Priority-queueing counterpart of getCbqPercentRates.
   */
  public static long getPqPercentRates(ConfigModel model, Iterable<Mapping> mappings) {
    long total = 0L;
    for (Mapping mapping : mappings) {
      for (Queueing q : model.getQueueings(mapping)) {
        if (q instanceof PriorityQueueing) {
          total += getPercentRate(q);
        }
      }
    }

    return total;
  }

  public static long getPqNonDefaultClassPercentRates(ConfigModel model, Iterable<Mapping> mappings) {
    long total = 0L;
    for (Mapping mapping : mappings) {
      // Skips "class-default" the same way as the class-based variant, summing only the percent
      // rates of priority queueings.
      if (mapping.getClassName().equals("class-default")) {
        continue;
      }
      for (Queueing q : model.getQueueings(mapping)) {
        if (q instanceof PriorityQueueing) {
          total += getPercentRate(q);
        }
      }
    }

    return total;
  }
}
