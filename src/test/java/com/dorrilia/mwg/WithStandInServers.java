/*
 * Starts the StubServers before each test of a subclass, retrying while the ports are busy, and
 * stops them after every test.
 */
package com.dorrilia.mwg;

import com.dorrilia.mwg.stubserver.StubServers;

import org.junit.After;
import org.junit.Before;

import java.net.BindException;

/** Base of the tests that talk to the stand-in servers: started before each test, ports always released after it. */
public abstract class WithStandInServers {

	/** Another JVM (a run of the start command) may hold the ports for a while. */
	@Before
	public void startStandInServers() throws Exception {
		// Gives up to 31 attempts: i runs from 0, and the BindException is rethrown when the
		// attempt with i equal to 30 fails, after 30 one-second waits.
		for (int i = 0;; i++) {
			try {
				StubServers.startAll();
				return;
			} catch (BindException e) {
				// stopAll runs before both the wait and the rethrow, so a failed attempt is
				// followed by a stop just as a finished test is.
				StubServers.stopAll();
				if (i == 30) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
	}

	@After
	public void stopStandInServers() {
		StubServers.stopAll();
	}
}
