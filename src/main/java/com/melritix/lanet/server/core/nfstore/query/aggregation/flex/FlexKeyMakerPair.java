package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

/**
 * Key maker built from two key makers of one info element each.
 */
public interface FlexKeyMakerPair {

	/**
	 *
	 * @return the first key maker.
	 */
	FlexKeyMaker getKeyMakerOne();

	/**
	 *
	 * @return information element id of the first key.
	 */
	InfoElementId getKeyOneInfoElementId();

	/**
	 *
	 * @return the second key maker.
	 */
	FlexKeyMaker getKeyMakerTwo();

	/**
	 *
	 * @return information element id of the second key.
	 */
	InfoElementId getKeyTwoInfoElementId();
}
