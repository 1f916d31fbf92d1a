/*
 * Drives TcpConnection directly against a loopback ServerSocket that plays the peer, so the test
 * sees the raw bytes on the wire. The setup method only sets the address and the handler; each
 * test calls connnect itself and accepts the peer, and after each test the connection shuts down
 * before the server socket closes. Delivered messages land in mDelivered, which
 * bodyCutShortIsNotDelivered polls to confirm that nothing arrives.
 */
package com.wellebex.message.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellebex.message.HsProtoHeader;
import com.wellebex.message.HsSdkMessage;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TcpConnectionTest {

	private ServerSocket mServer;
	private TcpConnection mConnection;
	private final LinkedBlockingQueue<HsSdkMessage> mDelivered = new LinkedBlockingQueue<HsSdkMessage>();

	@Before
	public void connect() throws Exception {
		// A backlog of 1 on loopback is enough for the single connection each test makes.
		mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		mConnection = new TcpConnection(null);
		mConnection.setAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), mServer.getLocalPort()));
		mConnection.setHandler(new NetworkConnection.IConnectResponse() {
			public void handleMessage(HsSdkMessage msg) {
				mDelivered.add(msg);
			}

			public void handleTimeout(HsSdkMessage msg) {
			}
		});
	}

	@After
	public void close() throws Exception {
		mConnection.shutdown();
		mServer.close();
	}

	@Test
	public void lengthFramingSendsItsHeader() throws Exception {
		// The header size is set before connnect.
		mConnection.setHeaderSize(4);
		assertTrue(mConnection.connnect());
		try (Socket peer = mServer.accept()) {
			// A read timeout makes a frame that never comes fail the test instead of hanging it.
			peer.setSoTimeout(5000);
			mConnection.send(new byte[] { 1, 2, 3 });
			// Seven bytes: the four-byte length header, then the three body bytes.
			byte[] frame = new byte[7];
			new DataInputStream(peer.getInputStream()).readFully(frame);
			// length 3 in three little-endian bytes, then their XOR
			assertArrayEquals(new byte[] { 3, 0, 0, 3, 1, 2, 3 }, frame);
		}
	}

	@Test
	public void bodyCutShortIsNotDelivered() throws Exception {
		assertTrue(mConnection.connnect());
		try (Socket peer = mServer.accept()) {
			// the first send starts the reader
			mConnection.send(new byte[] { 0 });
			HsProtoHeader header = new HsProtoHeader();
			header.setProtoFlag(HsSdkMessage.SDK_SYN);
			// The header promises 10 body bytes, but only 3 follow before the try block closes the
			// peer socket, so the reader hits the end of the stream mid-body.
			header.setmBodyLength(10);
			OutputStream out = peer.getOutputStream();
			out.write(header.serialize());
			out.write(new byte[3]);
		}
		// Two seconds with nothing delivered shows that the partial frame was dropped.
		assertNull(mDelivered.poll(2, TimeUnit.SECONDS));
	}
}
