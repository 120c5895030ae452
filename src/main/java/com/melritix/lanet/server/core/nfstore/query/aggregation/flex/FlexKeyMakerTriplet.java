/*
 * Exposes three key makers, each paired with an info element id that the getter of the same
 * ordinal returns.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

public interface FlexKeyMakerTriplet {
  FlexKeyMaker getKeyMakerOne();

  InfoElementId getKeyOneInfoElementId();

  FlexKeyMaker getKeyMakerTwo();

  InfoElementId getKeyTwoInfoElementId();

  FlexKeyMaker getKeyMakerThree();

  InfoElementId getKeyThreeInfoElementId();
}
