/*
 * Extends the SSRC/application/DSCP key maker and overrides only makeNew and getKeyExtractor; the
 * key template, required ids and support checks are inherited.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSsrcApplicationDscpKeyMaker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Key maker for SSRC, application and DSCP keys: records carrying a protocol field are keyed by the
 * SSRC/application/DSCP key maker, all other records by the given flexible key maker.
 */
public class FlexKeyMakerSsrcAppStringDscpFlexibleImpl extends FlexSsrcApplicationDscpKeyMaker implements FlexKeyMaker {

  private static final Logger LOGGER = LogManager.getLogger();

  private final FlexKeyMakerFlexibleImpl dynamicKeyMaker;

  public FlexKeyMakerSsrcAppStringDscpFlexibleImpl(FlexKeyMakerFlexibleImpl dynamicKeyMaker) {
    ValidationUtils.checkNull(dynamicKeyMaker);
    this.dynamicKeyMaker = dynamicKeyMaker;
  }

  @Override
  public FlexKeyMakerSsrcAppStringDscpFlexibleImpl makeNew() {
    // The copy shares the same wrapped flexible key maker instance rather than calling its
    // makeNew.
    return new FlexKeyMakerSsrcAppStringDscpFlexibleImpl(dynamicKeyMaker);
  }

  @Override
  public KeyExtractor getKeyExtractor() {

    // Both extractors are obtained once per call, before the lambda, so handling a record only
    // picks one of them.
    final KeyExtractor superKeyExtractor = super.getKeyExtractor();
    final KeyExtractor dynamicKeyExtractor  = dynamicKeyMaker.getKeyExtractor();

    return dataRecord -> {
      // Only the exact IPFIX PROTOCOL id counts; a record without that id goes to the flexible
      // extractor.
      if (dataRecord.hasInfoElementId(SnmpInfoElements.PROTOCOL.getId())) {
        return superKeyExtractor.getKey(dataRecord);
      } else {
        return dynamicKeyExtractor.getKey(dataRecord);
      }
    };
  }
}
