/*
 * Detects class definitions that share a name but differ across devices in match operator or match
 * statements. The first evaluate call seen for a class name stores that definition as the
 * baseline. Each later call for the same name compares its definition with the baseline and, on
 * any difference, appends the calling device's serial to that name's violation list. getResult
 * reports every class name with at least one such device.
 */
package com.melritix.lanet.commons.core.qos.audit.rule.system;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.ClassModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.MappingModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.qos.audit.rule.AuditRuleResult;
import com.melritix.lanet.commons.core.qos.audit.rule.DeviceSerialMappingModelRule;
import com.melritix.lanet.commons.domain.MatchInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ClassMatchAudit implements DeviceSerialMappingModelRule<Map<String, List<DeviceSerial>>> {

    /**
     * Keyed by class name; each set only ever holds the single baseline entry added the first time
     * the name is seen.
     */
    private final Map<String, Set<ClassMatchInfo>> classes = new HashMap<>();
    /**
     * The baseline device never appears here, since the first definition is stored rather than
     * compared. A device evaluated twice for the same class with a differing definition is
     * appended twice.
     */
    private final Map<String, List<DeviceSerial>> violatingClassNames = new HashMap<>();

    @Override
    public void evaluate(DeviceSerial deviceSerial, ConfigModel configModel, MappingModel mappingModel) {
        String className = mappingModel.getMapping().getClassName();
        // The class model is looked up by the mapping's class name in this device's own config
        // model, so the definition compared is the one on this device.
        ClassModel classModel = configModel.getClassModel(className);
        com.melritix.lanet.commons.core.deviceconfig.model.entity.Class classObject = classModel.getClazz();
        MatchInfo matchInfo = classObject.getMatchOperator();
        List<MatchStatement> matchStatements = classModel.getMatchStatements();

        Set<ClassMatchInfo> classMatchInfoSet = classes.get(className);

        if (classMatchInfoSet != null) {
            boolean isDifferent = false;

            // Only the baseline is stored, so a definition is different if it differs from the
            // baseline. Statement lists compare element by element in order.
            for (ClassMatchInfo info : classMatchInfoSet) {
                if (!Objects.equals(info.matchInfo, matchInfo) || !Objects.equals(info.matchStatements, matchStatements)) {
                    isDifferent = true;
                }
            }

            // Example: device A defines class VOICE first and becomes the baseline; device B's
            // VOICE has one extra match statement, so B's serial is added under VOICE, while a
            // device C identical to A adds nothing.
            if (isDifferent) {
                List<DeviceSerial> deviceSerials = violatingClassNames.get(className);
                if (deviceSerials == null) {
                    deviceSerials = new ArrayList<>();
                }
                deviceSerials.add(deviceSerial);

                violatingClassNames.put(className, deviceSerials);
            }
        } else {
            classMatchInfoSet = new HashSet<>();
            classMatchInfoSet.add(new ClassMatchInfo(className, deviceSerial, matchInfo, matchStatements));
            classes.put(className, classMatchInfoSet);
        }
    }

    /**
     * Snapshot of the baseline definition; only matchInfo and matchStatements are read in
     * comparisons.
     */
    static class ClassMatchInfo {

        private String className;
        private DeviceSerial deviceSerial;
        private MatchInfo matchInfo;
        private List<MatchStatement> matchStatements;

        public ClassMatchInfo(String className, DeviceSerial deviceSerial, MatchInfo matchInfo, List<MatchStatement> matchStatements) {
            this.className = className;
            this.deviceSerial = deviceSerial;
            this.matchInfo = matchInfo;
            this.matchStatements = matchStatements;
        }
    }

    @Override
    public AuditRuleResult<Map<String, List<DeviceSerial>>> getResult() {
        // The violation is flagged when any class name has a mismatching device; the count is of
        // class names, not devices.
        AuditRuleResult<Map<String, List<DeviceSerial>>> result = new AuditRuleResult<>(
                violatingClassNames.size() > 0,
                violatingClassNames,
                "CLASS MISMATCH",
                violatingClassNames.size() + " classes that have the same name have different match statements.",
                "Classes across multiple devices with the same name do not have the same match statements."
        );
        return result;
    }
}
