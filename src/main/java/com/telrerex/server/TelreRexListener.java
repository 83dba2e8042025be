/*
 * Callback that receives an event id together with its AlaResponse.
 */
package com.telrerex.server;

import com.telrerex.server.response.AlaResponse;

public interface TelreRexListener {

	public void handleEvent(int eventId, AlaResponse response);
}
