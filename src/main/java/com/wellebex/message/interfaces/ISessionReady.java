/*
 * Tells the caller of initiate whether the session started, passing the error code and the
 * session.
 */
package com.wellebex.message.interfaces;

public interface ISessionReady {
	
	public void onReady(IH5Session.Errors error, IH5Session session);

}
