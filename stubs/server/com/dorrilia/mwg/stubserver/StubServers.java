// Starts and stops the local stand-ins for the (real, remote) filter and remote app control
// servers, written for local tests and runs only.
package com.dorrilia.mwg.stubserver;

import java.io.IOException;

public class StubServers {

	public static FilterServer filter;
	public static RacServer rac;

	public static void startAll() throws IOException {
		filter = FilterServer.start(FilterServer.PORT);
		rac = RacServer.start(RacServer.PORT);
	}

	public static void stopAll() {
		if (filter != null) {
			filter.stop();
			filter = null;
		}
		if (rac != null) {
			rac.stop();
			rac = null;
		}
	}
}
