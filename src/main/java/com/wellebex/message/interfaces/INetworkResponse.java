/*
 * Receives the outcome of a sent message as an error code together with the message.
 */
package com.wellebex.message.interfaces;

import com.wellebex.message.HsCommMessage;

public interface INetworkResponse {
	
	void handleMessage(IH5Session.Errors error, HsCommMessage msg);
	
}
