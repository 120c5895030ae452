/*
 * Provides creation methods for every class in the media trace create-input tree. The XmlRegistry
 * annotation marks the class as a JAXB registry, so passing it to JAXBContext.newInstance
 * registers the types its methods return. Each method returns a new, empty instance and shares no
 * state. The nested objects it creates are not linked to one another, so callers still attach them
 * through the parent setters.
 */
package com.melritix.lanet.commons.core.msi.xml.mediatrace.session;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory methods for {@link MediaTraceCreateInput} and its nested classes.
 */
@XmlRegistry
public class MediaTraceCreateInputFactory {


    /**
     * A public no-argument constructor lets JAXB and callers instantiate the registry; it holds no
     * state.
     */
    public MediaTraceCreateInputFactory() {
    }

    public MediaTraceCreateInput createInput() {
        return new MediaTraceCreateInput();
    }

    public MediaTraceCreateInput.MtConfig createInputMtConfig() {
        return new MediaTraceCreateInput.MtConfig();
    }

    public MediaTraceCreateInput.MtConfig.MtProfileConf createInputMtConfigMtProfileConf() {
        return new MediaTraceCreateInput.MtConfig.MtProfileConf();
    }

    /**
     * The returned VmRtp has no clock-rate-map list until getClockRateMap is first called.
     */
    public MediaTraceCreateInput.MtConfig.MtProfileConf.VmRtp createInputMtConfigMtProfileConfVmRtp() {
        return new MediaTraceCreateInput.MtConfig.MtProfileConf.VmRtp();
    }

    public MediaTraceCreateInput.MtConfig.MtFlowSpecifier createInputMtConfigMtFlowSpecifier() {
        return new MediaTraceCreateInput.MtConfig.MtFlowSpecifier();
    }

    public MediaTraceCreateInput.MtConfig.MtSessionParam createInputMtConfigMtSessionParam() {
        return new MediaTraceCreateInput.MtConfig.MtSessionParam();
    }

    public MediaTraceCreateInput.MtConfig.MtProfileConf.HopDiscovery createInputMtConfigMtProfileConfHopDiscovery() {
        return new MediaTraceCreateInput.MtConfig.MtProfileConf.HopDiscovery();
    }

    public MediaTraceCreateInput.MtConfig.MtProfileConf.AppHealth createInputMtConfigMtProfileConfAppHealth() {
        return new MediaTraceCreateInput.MtConfig.MtProfileConf.AppHealth();
    }

    public MediaTraceCreateInput.MtConfig.MtProfileConf.SysIntf createInputMtConfigMtProfileConfSysIntf() {
        return new MediaTraceCreateInput.MtConfig.MtProfileConf.SysIntf();
    }

    public MediaTraceCreateInput.MtConfig.MtProfileConf.SysMem createInputMtConfigMtProfileConfSysMem() {
        return new MediaTraceCreateInput.MtConfig.MtProfileConf.SysMem();
    }

    public MediaTraceCreateInput.MtConfig.MtProfileConf.SysCpu createInputMtConfigMtProfileConfSysCpu() {
        return new MediaTraceCreateInput.MtConfig.MtProfileConf.SysCpu();
    }

    public MediaTraceCreateInput.MtConfig.MtProfileConf.VmTcp createInputMtConfigMtProfileConfVmTcp() {
        return new MediaTraceCreateInput.MtConfig.MtProfileConf.VmTcp();
    }

    /**
     * The new entry is not linked to any VmRtp. It is marshalled only after it is added to the
     * target VmRtp's getClockRateMap() list.
     */
    public MediaTraceCreateInput.MtConfig.MtProfileConf.VmRtp.ClockRateMap createInputMtConfigMtProfileConfVmRtpClockRateMap() {
        return new MediaTraceCreateInput.MtConfig.MtProfileConf.VmRtp.ClockRateMap();
    }

}
