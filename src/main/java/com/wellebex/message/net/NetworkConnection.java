/*
 * Base for a transport connection that sends raw bytes and passes incoming messages or timeouts to
 * a registered response handler. Subclasses supply connecting, reconnecting, shutdown and sending,
 * while this class holds the message factory, a timeout defaulting to 100000 and a header size
 * defaulting to 15.
 */
package com.wellebex.message.net;

import com.wellebex.message.HSMessageFoctory;
import com.wellebex.message.HsSdkMessage;

import java.net.InetSocketAddress;

public abstract class NetworkConnection {
	protected HSMessageFoctory mFoctory;
	protected int mTimeout = 100000;
	protected IConnectResponse mHandler;
	protected int mHeaderSize = 15;
	
	public void setHeaderSize( int size ) {
		mHeaderSize = size;
	}
	
	public NetworkConnection(HSMessageFoctory fatory) {
		mFoctory = fatory;
	}

	public static interface IConnectResponse {
		public void handleMessage( HsSdkMessage msg );
		public void handleTimeout( HsSdkMessage msg );
	}

	public abstract boolean connnect();

	public abstract boolean shutdown();

	public abstract boolean reConnnect();

	public abstract void setAddress(InetSocketAddress address);

	public void setTimeout( int time ) {
		mTimeout = time;
	}

	public int getTimeout( ) {
		return mTimeout;
	}

	public abstract void send(byte[] data);

	/**
	 * Protected, so only subclasses and code in the same package can register the handler for
	 * incoming messages and timeouts.
	 */
	protected void setHandler(IConnectResponse handler) {
		mHandler = handler;
	}
	
	public abstract boolean isConnected();

}
