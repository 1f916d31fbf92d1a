/*
 * Holds the session settings as plain fields without validation. The timeout defaults to 6
 * seconds; the other numbers default to 0 and the strings to null.
 */
package com.wellebex.message.net;

import com.wellebex.message.interfaces.IH5SessionSettings;

/**
 * 参数集合类
 * 
 */
class SessionSettings implements IH5SessionSettings {
	/**
	 * Value in seconds; Session multiplies it by 1000 for waits and interval checks.
	 */
	final int TIMEOUT = 6;
	/**
	 * A value of 0 or less makes Session fall back to 30 s between heartbeats.
	 */
	private int mHeartbeatTime; 		  //心跳间隔
	private int mTimeout = TIMEOUT; 		//超时时间
	private String mTemplatePath; 	//模板文件位置
	private int mQueueSize; 			//消息队列大小
	private String mHost; 			//服务器域名
	private int mPort; 				//服务器端口

	public void setHeartbeatTime(int seconds) {
		mHeartbeatTime = seconds;
	}

	@Override
	public int getHeartbeatTime() {
		return mHeartbeatTime;
	}

	@Override
	public void setTimeout(int seconds) {
		mTimeout = seconds;
	}

	@Override
	public int getTimeout() {
		return mTimeout;
	}

	@Override
	public void setTemplatePath(String path) {
		mTemplatePath = path;
	}

	@Override
	public String getTemplatePath() {
		return mTemplatePath;
	}

	@Override
	public void setQueueSize(int size) {
		mQueueSize = size;
	}

	@Override
	public int getQueueSize() {
		return mQueueSize;
	}

	@Override
	public void setHost(String host) {
		mHost = host;
	}

	@Override
	public String getHost() {
		return mHost;
	}

	@Override
	public void setPort(int port) {
		mPort = port;
	}

	@Override
	public int getPort() {
		return mPort;
	}

}
