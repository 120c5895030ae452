/*
 * Turns a properties file or object into the list of execution slots the reporting executor can
 * use. Each key P1 to P6 gives the number of slots for that priority. readSlots(File) only loads
 * the properties and hands them to readSlots(Properties), which checks the counts, expands them
 * into one ReportExecutionSlot per unit and sorts the result. Keys other than those six are
 * ignored.
 */
package com.melritix.lanet.server.core.reporting;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.PropertiesUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ReportExecutionSlotLoader {
  /**
   * Maps the exact property key text to a priority, so a key spelled any other way, such as p1, is
   * skipped like any unknown key.
   */
  private static final ImmutableMap<String, ReportExecutionPriority> PROPERTY_TO_PRIORITY_MAP;

  static {
    ImmutableMapBuilder<String, ReportExecutionPriority> builder = new ImmutableMapBuilder<>();
    builder.put("P1", ReportExecutionPriority.P1);
    builder.put("P2", ReportExecutionPriority.P2);
    builder.put("P3", ReportExecutionPriority.P3);
    builder.put("P4", ReportExecutionPriority.P4);
    builder.put("P5", ReportExecutionPriority.P5);
    builder.put("P6", ReportExecutionPriority.P6);

    PROPERTY_TO_PRIORITY_MAP = builder.freeze();
  }

  private ReportExecutionSlotLoader() {
    // Do nothing
  }

  public static List<ReportExecutionSlot> readSlots(File file) throws IOException, NumberFormatException, IllegalArgumentException {
    ValidationUtils.checkNull(file);

    Properties properties = PropertiesUtils.readProperties(file);
    return readSlots(properties);
  }

  public static List<ReportExecutionSlot> readSlots(Properties properties) throws NumberFormatException, IllegalArgumentException {
    ValidationUtils.checkNull(properties);

    Map<ReportExecutionPriority, Integer> priorityCounts = new HashMap<>();
    Set<String> propertyKeys = properties.stringPropertyNames();
    for (String propertyKey : propertyKeys) {
      ReportExecutionPriority priority = PROPERTY_TO_PRIORITY_MAP.get(propertyKey);
      if (priority != null) {
        // A value that is not a whole number makes parseInt throw NumberFormatException. Zero is
        // accepted and adds no slots for that priority.
        int propertyCount = Integer.parseInt(properties.getProperty(propertyKey));
        if (propertyCount < 0) {
          throw new IllegalArgumentException("Negative number " + propertyCount + " found for '" + propertyKey + "'");
        }
        priorityCounts.put(priority, propertyCount);
      }
    }

    // Only P6 is required. A missing P6 key counts as zero and is rejected, so P1=2 alone fails
    // while P1=2 with P6=1 passes.
    Integer lowestPriorityCount = priorityCounts.getOrDefault(ReportExecutionPriority.P6, 0);
    if (lowestPriorityCount <= 0) {
      throw new IllegalArgumentException("At least one P6 slot needs to exist for the system to run properly");
    }

    List<ReportExecutionSlot> slots = new ArrayList<>();

    // Each unit becomes a separate slot object, so P1=2 and P6=1 give three slots: two for P1 and
    // one for P6. HashMap iteration order is arbitrary, which is why the list is sorted below.
    for (Map.Entry<ReportExecutionPriority, Integer> entry : priorityCounts.entrySet()) {
      ReportExecutionPriority priority = entry.getKey();
      Integer slotCount = entry.getValue();
      for (int i = 0; i < slotCount; i++) {
        slots.add(new ReportExecutionSlot(priority));
      }
    }

    // Sorts by the reverse of the priority type's natural order, so slots of the greatest priority
    // value come first and slots of equal priority sit together.
    slots.sort(Comparator.comparing(ReportExecutionSlot::getPriority, Comparator.reverseOrder()));

    return slots;
  }

  /**
   * Command-line helper that loads the file named by the first argument and prints each slot's
   * priority in sorted order.
   */
  public static void main(String[] args) throws IOException {
    List<ReportExecutionSlot> reportExecutionSlots = ReportExecutionSlotLoader.readSlots(new File(args[0]));

    for (ReportExecutionSlot reportExecutionSlot : reportExecutionSlots) {
      System.out.println(reportExecutionSlot.getPriority());
    }
  }
}
