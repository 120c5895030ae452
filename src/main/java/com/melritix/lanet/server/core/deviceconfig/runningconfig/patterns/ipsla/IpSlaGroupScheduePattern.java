/*
 * Builds an IP SLA group schedule from a top-level group schedule line and adds it to the config
 * model. matches hands the matcher to createIpSlaGroupSchedule. That method resolves the listed
 * operation ids against entries already in the model and layers the optional frequency,
 * start-time, life and ageout clauses onto the schedule. matches then submits the result in an
 * AddIpSlaGroupScheduleOp.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaGroupScheduleOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.core.ipsla.IpSlaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaGroupScheduePattern implements IRunningConfigPattern {
   /**
    * Groups: 2 group id, 3 operation ids, 4 schedule period, 5-7 frequency with optional "range ",
    * 8-10 start-time with optional "after ", 11 two extra date tokens, 12-13 life, 14-15 ageout.
    * The lookaheads stop "start-time now life forever" from taking "life forever" as a date.
    */
   private static final String REG_EX = "^ip\\s+sla(\\s+monitor)?\\sgroup\\sschedule\\s(\\d+)\\s(.+)\\sschedule-period\\s(\\d+)\\s??(frequency\\s(range\\s)?(\\S+)\\s??)?(start-time\\s(after\\s)?(\\S+(\\s(?!life)(?!ageout)\\S+\\s\\S+)?)\\s??)?(life\\s(\\S+)\\s??)?(ageout\\s(\\d+)\\s??)?";
   private static Pattern pattern = Pattern.compile(REG_EX);

   @Override
   public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
      Matcher m = pattern.matcher(line);
      if (m.matches()) {
         IpSlaGroupSchedule ipslaGroup = createIpSlaGroupSchedule(m, changer.getConfigModel());
         changer.performChange(new AddIpSlaGroupScheduleOp(ipslaGroup));
      }
      // Returns null whether or not the line matched, and the context argument is never read.
      return null;
   }

   public IpSlaGroupSchedule createIpSlaGroupSchedule(Matcher m, ConfigModel configModel) {
      String groupId = m.group(2);
      String operationIds = m.group(3);
      Integer schedulePeriod = Integer.valueOf(m.group(4));

      List<IpSla> ipslas = new ArrayList<>();

      // Ids with no entry in the model are skipped without error, so the group holds only entries
      // known at this point.
      for (String ipslaId : IpSlaUtils.parseGroupOperationIds(operationIds)) {
         if (configModel.hasIpSla(ipslaId)) {
            ipslas.add(configModel.getIpSla(ipslaId));
         }
      }

      IpSlaGroupSchedule ipslaGroup = new IpSlaGroupSchedule(groupId, schedulePeriod, ipslas);

      if (m.group(5) != null) {
         String frequency = "";

         String rangeClause = m.group(6);
         if (rangeClause != null) {
            frequency = frequency + rangeClause;
         }
         // "frequency range 5-10" keeps the captured "range " prefix and is stored as "range
         // 5-10"; without the prefix the value alone is stored.
         frequency = frequency + m.group(7);
         ipslaGroup = ipslaGroup.setFrequency(frequency);
      }

      if (m.group(8) != null) {
         String afterClause = m.group(9);
         String startTime = "";
         if (afterClause != null) {
            startTime = startTime + afterClause;
         }
         // Likewise, "start-time after 00:00:10" is stored as "after 00:00:10".
         startTime = startTime + m.group(10);
         ipslaGroup = ipslaGroup.setStartTime(startTime);
      }

      if (m.group(12) != null) {
         String life = m.group(13);
         ipslaGroup = ipslaGroup.setLife(life);
      }

      if (m.group(14) != null) {
         String ageOut = m.group(15);
         ipslaGroup = ipslaGroup.setAgeOut(ageOut);
      }

      return ipslaGroup;
   }

   public Pattern getPattern() {
      return pattern;
   }
}
