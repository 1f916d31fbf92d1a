/*
 * Stand-in for the message server, which can't be had here. It serves stubs/template.xml on a
 * loopback port and speaks the wire through the library's own classes: a SYN frame syncs the
 * template, a MSG frame is read with the template and answered, login with a new session id.
 * Tests start it in-process; the README gives the command that starts it alone.
 */
package com.wellebex.message.stub;

import com.wellebex.message.HsCommHeaderRecord;
import com.wellebex.message.HsCommMessage;
import com.wellebex.message.HsMessageException;
import com.wellebex.message.HsProtoHeader;
import com.wellebex.message.HsSdkMessage;
import com.wellebex.message.net.Session;
import com.wellebex.message.utils.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;

public class MessageServer implements Runnable {

	private final ServerSocket mServerSocket;
	private final TemplateFoctory mFoctory;
	private final byte[] mTemplate;
	private final int mCrc;
	private final int mVersion;
	private final int mHeartbeat;
	private final Random mRandom = new Random();
	private final List<Socket> mClients = Collections.synchronizedList(new ArrayList<Socket>());

	private final List<Integer> mReceived = Collections.synchronizedList(new ArrayList<Integer>());
	private final Set<Integer> mMuted = Collections.synchronizedSet(new HashSet<Integer>());

	/**
	 * @param port
	 *            0 for a free one
	 * @param version
	 *            the template's version
	 * @param heartbeat
	 *            the heartbeat interval in seconds that login hands out
	 */
	public MessageServer(int port, int version, int heartbeat) throws IOException {
		mFoctory = new TemplateFoctory("stubs/template.xml");
		mTemplate = mFoctory.getCompressed();
		CRC32 crc = new CRC32();
		crc.update(mTemplate);
		mCrc = (int) crc.getValue();
		mVersion = version;
		mHeartbeat = heartbeat;
		mServerSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return mServerSocket.getLocalPort();
	}

	/** How many MSG frames of this function it has received. */
	public int countReceived(int function) {
		synchronized (mReceived) {
			return Collections.frequency(mReceived, function);
		}
	}

	/** Leaves this function unanswered from now on. */
	public void mute(int function) {
		mMuted.add(function);
	}

	/** Connections open now. */
	public int getConnectionCount() {
		return mClients.size();
	}

	/** Accepts in a thread of its own. */
	public MessageServer start() {
		Thread thread = new Thread(this, "MessageServer");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void close() throws IOException {
		mServerSocket.close();
		synchronized (mClients) {
			for (Socket client : mClients)
				client.close();
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				final Socket client = mServerSocket.accept();
				mClients.add(client);
				Thread thread = new Thread(new Runnable() {
					public void run() {
						serve(client);
					}
				}, "MessageServerConnection");
				thread.setDaemon(true);
				thread.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	/** Answers one connection frame by frame until it closes. */
	private void serve(Socket client) {
		Set<ByteBuffer> sessions = new HashSet<ByteBuffer>();
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			byte[] head = new byte[15];
			while (true) {
				in.readFully(head);
				HsProtoHeader header = new HsProtoHeader(head);
				byte[] body = new byte[header.getBodyLength()];
				in.readFully(body);
				byte[] answer = header.getProtoFlag() == HsSdkMessage.SDK_SYN ? syncTemplate(body)
						: answerMessage(body, sessions);
				if (answer == null)
					continue;
				// the answer goes back under the request's flag and message id
				header.setmBodyLength(answer.length);
				out.write(header.serialize());
				out.write(answer);
				out.flush();
			}
		} catch (IOException | HsMessageException e) {
			// the client closed the connection
		} finally {
			mClients.remove(client);
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Body of the request: the client's crc and version. */
	private byte[] syncTemplate(byte[] body) throws IOException {
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		if (ByteUtils.bytesToInt(body, 0) == mCrc && ByteUtils.bytesToInt(body, 4) == mVersion) {
			answer.write(2);
			System.out.println("SYN: same version " + mVersion);
		} else {
			answer.write(1);
			answer.write(ByteUtils.intToBytes(mCrc));
			answer.write(ByteUtils.intToBytes(mVersion));
			answer.write(ByteUtils.intToBytes(mTemplate.length));
			answer.write(mTemplate);
			System.out.println("SYN: template version " + mVersion + ", " + mTemplate.length + " bytes");
		}
		return answer.toByteArray();
	}

	/** Returns null where no answer is due. */
	private byte[] answerMessage(byte[] body, Set<ByteBuffer> sessions) throws IOException {
		HsCommMessage request = new HsCommMessage(body, mFoctory);
		int biz = request.getBizId();
		int function = request.getFuncId();
		mReceived.add(function);
		if (mMuted.contains(function))
			return null;
		byte[] session = request.getHeaderRecord().getRawdataValue(HsCommHeaderRecord.session_id_tag);
		if (function != Session.H5SDK_MSG_LOGIN && (session == null || !sessions.contains(ByteBuffer.wrap(session))))
			return null;
		if (mFoctory.getTemplate(biz, function, 1) == null)
			return null;

		HsCommMessage answer = mFoctory.createMessage(biz, function, 1);
		// the client finds the waiting handler by the sequence number in the user key
		answer.getHeaderRecord().setFieldValue(7, request.getHeaderRecord().getRawdataValue(7));
		byte[] bytes;
		if (function == Session.H5SDK_MSG_LOGIN) {
			byte[] id = new byte[8];
			mRandom.nextBytes(id);
			sessions.add(ByteBuffer.wrap(id));
			answer.getBodyRecord().setFieldValue(20004, id);
			answer.getBodyRecord().setFieldValue(108, mHeartbeat);
			bytes = answer.serialize();
		} else {
			// the request's body bytes go back as they were sent, under the answer's header, so
			// that copy and delta read as in the request
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(answer.getHeaderRecord().serialize());
			bos.write(Arrays.copyOfRange(body, request.getHeaderRecord().totalBytes, body.length));
			bytes = bos.toByteArray();
		}
		System.out.println("MSG: answered function " + function);
		return bytes;
	}

	/** Arguments: port [template version, 1 unless given] [heartbeat seconds, 30 unless given]. */
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		int version = args.length > 1 ? Integer.parseInt(args[1]) : 1;
		int heartbeat = args.length > 2 ? Integer.parseInt(args[2]) : 30;
		MessageServer server = new MessageServer(port, version, heartbeat);
		System.out.println("Listening on " + server.getPort());
		server.run();
	}
}
