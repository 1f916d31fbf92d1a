/*
 * Describes a session that is started asynchronously through a ready callback and then creates
 * messages and sends them, each with a response handler. A send can also carry a request id, a
 * pending timeout and a batch id. The status values describe the session's lifecycle, and pause,
 * resume and destroy return their outcome as error codes.
 */
package com.wellebex.message.interfaces;

import com.wellebex.message.HsCommMessage;

public interface IH5Session {
	
    public static enum SessionStatus {
        NEW,
        
        INITIATING,
        
        INITIATED,
        
        DESTROY,
        
    }     
    
    public static enum Errors {
    	
    	SUCCESS, 
    	
    	TIMEOUT, 
    	
    	INITIATING, 
    	
    	CONNECTED_FAIL, 
    	
    	NETWORK_UNAVAILABLE, 
    	
    	SERIALIZE_FAIL, 
    	
    	MSG_PARSE_FAIL, 
    	
    	MSG_TOO_LONG, 
    	
    	QUEUE_FULL, 
    	
    	FILE_PERMISSION_DENIED, 
    	
    	NET_PERMISSION_DENIED,
    	
    };    

	public abstract IH5SessionSettings getSessionSettings();
	
	/**
	 * The result arrives through the listener, not as a return value.
	 */
	public abstract void initiate(ISessionReady listener);
	
	public abstract Errors pause();
	
	public abstract Errors resume();
	
	public abstract Errors destroy();

	public abstract HsCommMessage createMessage(int biz, int funcId, int packageType);
	
	public abstract void sendMessage(HsCommMessage msg,INetworkResponse handler);
	
	public abstract void sendMessage(HsCommMessage msg, INetworkResponse handler, Object requestId);

	public abstract void sendMessage(HsCommMessage msg, INetworkResponse handler,
			Object requestId, int pendingTimeout, int batchId);
	
	public SessionStatus getStatus();

}
