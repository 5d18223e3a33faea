package com.sollanix.phonetaxi.helper;

import com.sollanix.phonetaxi.bean.Situation;

/**
 * What the main screen asks of the road situation keeper; each edition has its own.
 */
public interface Situations {
	void incomingNewSituation(Situation situation);

	void destroy();
}
