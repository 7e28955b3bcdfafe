/*
 * Set on a VerificationApk; dontStarveObbBe receives its boolean result.
 */
package com.cc.dsmm.listener;

public interface VerificationObbExitListener {
	void dontStarveObbBe(boolean isExit);
}
