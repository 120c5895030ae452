/*
 * Parses an IP SLA schedule line from a running configuration and records it as a schedule on an
 * IP SLA already in the config model. matches runs the regex over the whole line and, on a match,
 * builds the entity with createIpSlaScheduleEntity and passes it to the ConfigChanger as an
 * AddIpSlaScheduleOp. matches returns null in every case, so it never hands a context on to the
 * lines that follow.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.schedule;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaScheduleOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleParams;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaSchedulePattern implements IRunningConfigPattern
{
    /**
     * The id must follow "schedule" after exactly one whitespace character. Groups: 2 is the id; 3
     * and 4 are the life clause and its value; 5, 6 and 7 are the start-time clause, its optional
     * "after " and the time, which may be followed by two more tokens unless the next word is life
     * or ageout; 9 and 10 are the ageout clause and its seconds; 11 is "recurring". The lazy \s??
     * keeps a clause's trailing space inside its group only when the next clause needs it.
     */
    private final static String REG_EX = "^ip\\s+sla(\\s+monitor)?\\sschedule\\s(\\d+)\\s(life\\s(\\S+)\\s??)?(start-time\\s(after\\s)?(\\S+(\\s(?!life)(?!ageout)\\S+\\s\\S+)?)\\s??)?(ageout\\s(\\d+)\\s??)?(recurring)?";

    private static Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger configChanger, IRunningConfigContext context) throws InvalidChangeException
    {
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches())
        {
            // The op is built from whatever createIpSlaScheduleEntity returns, including its null
            // result when the id is unknown.
            IpSlaScheduleEntity schedule = createIpSlaScheduleEntity(matcher, configChanger.getConfigModel());
            configChanger.performChange(new AddIpSlaScheduleOp(schedule));
        }
        // The line is handled without opening a context, so null is returned both on a match and
        // on no match.
        return null;
    }

    /**
     * Reads the matcher's groups into a schedule entity, or returns null when the model has no IP
     * SLA with the scheduled id. Example: "ip sla schedule 5 life forever start-time after
     * 00:10:00 ageout 3600 recurring" gives life "forever", start time "after 00:10:00", ageout
     * "3600" and recurring true.
     */
    public IpSlaScheduleEntity createIpSlaScheduleEntity(Matcher matcher, ConfigModel configModel)
    {
        String id = matcher.group(2);
        IpSla ipsla = null;
        if (configModel.hasIpSla(id))
        {
            ipsla = configModel.getIpSla(id);
        }

        if (ipsla == null)
        {
            return null;
        }

        // Life and ageout stay empty strings when their clauses are absent.
        String life = "";
        if (matcher.group(3) != null)
        {
            life = matcher.group(4);
        }

        String startTime = "";
        if (matcher.group(5) == null)
        {
            // With no start-time clause the schedule gets the CLI name of START_TIME_PENDING.
            startTime += IpSlaScheduleParams.START_TIME_PENDING.getCliName();
        }
        else
        {
            String afterClause = matcher.group(6);
            if (afterClause != null)
            {
                // Group 6 holds "after " including its trailing space, so appending group 7 gives
                // "after 00:10:00" with no extra separator.
                startTime += afterClause;
            }
            startTime += matcher.group(7);
        }

        String ageOut = "";
        if (matcher.group(9) != null)
        {
            ageOut = matcher.group(10);
        }

        boolean isRecurring = false;
        if (matcher.group(11) != null)
        {
            isRecurring = true;
        }

        return new IpSlaScheduleEntity(ipsla, startTime, life, ageOut, isRecurring);
    }

    public Pattern getPattern()
    {
        return pattern;
    }
}
