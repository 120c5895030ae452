/*
 * Builds config models in memory and prints the CLI commands that turn one into another, as a
 * manual check of queueing changes run from main. setup creates two policies, two classes and a
 * mapping between each pair, and also stores the mappings in static fields, so it must run before
 * mapping1 or mapping2 is read. main then prints four transitions: empty to a model with
 * class-based and fair queueing both added on mapping2, that to fair queueing only, fair to
 * class-based, and class-based back to the bare setup model.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FairQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QueueLimit;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidConfigValidator;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateFactory;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateGenerator;

public class AddQueueingOpTest {
    private static final String testPolicy1 = "test-policy1";
    private static final String testPolicy2 = "test-policy2";
    private static final String testClass1 = "test-class1";
    /**
     * This class name is the one paired with test-policy2 in mapping2, which every queueing in
     * main is attached to.
     */
    private static final String testClass2 = "class-default";
    /**
     * Reassigned on every setup call with new Mapping objects built from the same policy and class
     * names.
     */
    private static Mapping mapping1;
    private static Mapping mapping2;

    private static ConfigModel setup() {
        ConfigModel configModel = new ConfigModel();
        // Each ConfigModel call's result is reassigned, since the code goes on with the returned
        // model rather than the one it called on.
        configModel = configModel.addPolicy(new Policy(testPolicy1, null));
        configModel = configModel.addClass(new com.melritix.lanet.commons.core.deviceconfig.model.entity.Class(testClass1, null, null));
        configModel = configModel.addPolicy(new Policy(testPolicy2, null));
        configModel = configModel.addClass(new com.melritix.lanet.commons.core.deviceconfig.model.entity.Class(testClass2, null, null));
        mapping1 = new Mapping(testPolicy1, testClass1);
        configModel = configModel.addMapping(mapping1);
        mapping2 = new Mapping(testPolicy2, testClass2);
        configModel = configModel.addMapping(mapping2);
        return configModel;
    }

    /**
     * Prints the CLI commands that turn source into target, using the target's OS type, not the
     * source's.
     */
    private static void printCommands(ConfigModel source, ConfigModel target) throws Exception {
        GenericUpdateGenerator genericUpdateGenerator = new GenericUpdateGenerator(new ValidConfigValidator(), new GenericUpdateFactory());
        StringBuffer sb = new StringBuffer();
        CiscoOsType os = target.getDeviceCapabilities().getOsType();
        ConfigUtils.generateCliCommands(genericUpdateGenerator.getUpdateCommands(source, target), sb, os);
        System.out.println(sb.toString());
    }

    public static void main(String... args) throws Exception {
        Log4jUtils.configureConsoleAppender();

        ConfigModel configModel = setup();
        // Class-based queueing with a rate of 10 in KBPS and a queue limit of 100 bytes; the last
        // argument is null.
        Queueing classBased = new ClassBasedQueueing(10L, ClassBasedQueueing.RateUnit.KBPS, new QueueLimit(100, QueueLimit.Unit.BYTES), null);
        configModel = configModel.addQueueing(mapping2, classBased);

        Queueing fairQueueing = new FairQueueing(Integer.valueOf(2), null);
        configModel = configModel.addQueueing(mapping2, fairQueueing);

        //test add queueing to empty config
        printCommands(new ConfigModel(), configModel);

        //test change to a fair-queueing only config
        ConfigModel configModelFairQueueing = setup();
        // A fresh setup model receives only the fair queueing, unlike the first model, which also
        // received the class-based one.
        configModelFairQueueing = configModelFairQueueing.addQueueing(mapping2, fairQueueing);
        printCommands(configModel, configModelFairQueueing);

        //test replace fair-queueing with class-based
        ConfigModel configModelClassBased = setup();
        configModelClassBased = configModelClassBased.addQueueing(mapping2, classBased);
        printCommands(configModelFairQueueing, configModelClassBased);

        //test delete all commands
        printCommands(configModelClassBased, setup());
    }
}
