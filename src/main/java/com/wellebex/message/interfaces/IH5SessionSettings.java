/*
 * Groups a session's endpoint, timeout, queue size and template path settings; the heartbeat time
 * can be read but not set through it.
 */
package com.wellebex.message.interfaces;

public interface IH5SessionSettings {
	
	public int getHeartbeatTime();
	
	void setTimeout(int timeout);
	
	int getTimeout();
	
	void setTemplatePath(String filePath);
	
	String getTemplatePath();
	
	void setQueueSize(int queueSize);
	
	int getQueueSize();
	
	void setHost(String host);
	
	String getHost();
	
    public void setPort(int port);

    public int getPort();

}
