/*
 * Sends and receives length-framed messages over one TCP socket. connnect opens the socket to the
 * address given to setAddress, send writes a frame, and the first send starts a reader thread.
 * That thread reads an mHeaderSize-byte header, then the body, and hands an HsSdkMessage to the
 * inherited handler. A 4-byte header carries the length with its last byte replaced by a check
 * byte, and other header sizes are parsed by HsProtoHeader. Callers and the reader share mSocket,
 * which the reader clears on an I/O error.
 */
package com.wellebex.message.net;

import com.wellebex.message.HSMessageFoctory;
import com.wellebex.message.HsMessageException;
import com.wellebex.message.HsProtoHeader;
import com.wellebex.message.HsSdkMessage;
import com.wellebex.message.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TcpConnection extends NetworkConnection{
	
	private Socket mSocket;
	private InetSocketAddress mAddress;
	private OutputStream mOutputStream;
	private InputStream mInputStream;
	private Thread mRecvThread; 

	public TcpConnection(HSMessageFoctory foctory) {
		super(foctory);
	}

	@Override
	public boolean connnect() {
		// Each call builds a new socket; without an address nothing connects and false is
		// returned.
		mSocket = new Socket();
		if(mAddress != null)
			try {
				mSocket.connect(mAddress, mTimeout);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		else
			return false;
		try {
			mOutputStream = mSocket.getOutputStream();
			mInputStream = mSocket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return mSocket.isConnected();
	}

	@Override
	public boolean shutdown() {
		if(mSocket == null || !mSocket.isConnected() || mSocket.isClosed())
			return false;
		try {
			mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean reConnnect() {
		return connnect();
	}

	@Override
	public boolean isConnected() {
		// This is also false once the reader has closed the socket at end of stream.
		if(mSocket != null)
			return mSocket.isConnected() && !mSocket.isClosed() && !mSocket.isInputShutdown();
		else
			return false;
	}

	@Override
	public void setAddress(InetSocketAddress addr) {
		this.mAddress = addr;
	}

	@Override
	public void send(byte[] bytes) {
		if(mSocket == null || !mSocket.isConnected() || mSocket.isClosed())
			return;
		try {
			// Byte 3 becomes the XOR of bytes 0 to 2, so bytes 0x2C, 0x01, 0x00 give 0x2D;
			// handleCommMessage recomputes it on arrival.
			byte[] lens = Utils.intToLittleEndianBytes(bytes.length);
			lens[3] = (byte)(lens[0] ^ lens[1] ^ lens[2]);
			// the length-plus-check header goes first where the reader expects it
			if(4 == mHeaderSize)
				mOutputStream.write(lens);
			mOutputStream.write(bytes);
			// The reader starts only after the first successful write, and it is restarted if it
			// has ended.
			if (mRecvThread == null || !mRecvThread.isAlive()) {
				startReadThread();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A failed write closes the socket, so later sends return at once.
			if(mSocket != null)
				try {
					mSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		}
	}
	
	/**
	 * Loops over short reads until length bytes are in data. It returns length, or -1 if the
	 * socket reference is null, a read times out, or the stream ends; the last case also closes
	 * the socket.
	 */
	int recvDataForLength(byte[] data, int offset, int length) throws IOException{
		int read = 0;
		while(read != length){
			if(mSocket == null)
				return -1;
			int ret = 0;
			try {
				ret = mInputStream.read(data, offset, length - offset);
			}catch(SocketTimeoutException e) {
				e.printStackTrace();
				return -1;
			}
			read += ret;
			offset += ret;
			if(ret == -1){
				mSocket.close();
				return -1;
			}
		}
		return read;
	}
	
	public void startReadThread(){
		mRecvThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Each handler allocates a fresh array per body and returns it, so an array handed
				// to setMessage is never refilled by a later read.
				byte[] buffer = new byte[2 * 2048];
				byte[] head = new byte[mHeaderSize];
				try {
					while (true) {
						int length = recvDataForLength(head, 0, mHeaderSize);
						if(-1 == length) return;
						try {
							if(4 == mHeaderSize)
								buffer = handleCommMessage(buffer, head);
							else
								buffer = handleSdkMessage(buffer, head);
						} catch (HsMessageException e) {
							e.printStackTrace();
						}
					}
				} catch (IOException e) {
					// Clearing the shared reference makes send return early and isConnected report
					// false.
					mSocket = null;
					e.printStackTrace();
				}
			}
		});
		mRecvThread.setName("QuoteL2RecvThread");
		mRecvThread.start();
	}
	private byte[] handleCommMessage(byte[] buffer, byte[] head)
			throws IOException {
		// On a check-byte mismatch nothing more is read and the buffer comes back unchanged.
		if ((head[0] ^ head[1] ^ head[2]) == head[3]) {
			int size = Utils.LittleEndianBytesToInt(head);
			if (size < 0 || size >= 1677216) {
				System.out.println("message length is :" + size);
				return buffer;
			}
			buffer = new byte[size];
			if(-1 == recvDataForLength(buffer, 0, size))
				throw new IOException("message body is incomplete");
			HsSdkMessage aSdkMessage = new HsSdkMessage(mFoctory);
			aSdkMessage.setMessage(buffer);
			if (mHandler != null) {
				mHandler.handleMessage(aSdkMessage);
			}else{
				System.out.println("mHandler is null");
			}
		}
		return buffer;
	}
	private byte[] handleSdkMessage(byte[] buffer, byte[] head) throws HsMessageException, IOException {
		HsProtoHeader aProtoHeader = new HsProtoHeader(head);
		HsSdkMessage aSdkMessage = new HsSdkMessage(mFoctory);
		aSdkMessage.setHeader(aProtoHeader);
		int length = aProtoHeader.getBodyLength();
		// The body is read only for lengths 1..1677215. Otherwise the message is delivered with
		// its header alone. A body cut short ends the reader, as a cut header does.
		if(length > 0 && length < 1677216){
			buffer = new byte[length];
			if(-1 == recvDataForLength(buffer, 0, length))
				throw new IOException("message body is incomplete");
			aSdkMessage.setMessage(buffer);
		}
		System.out.println("message length is :"+length);
		if(mHandler != null)
			mHandler.handleMessage(aSdkMessage);
		else
			System.out.println("mHandler is null");
		return buffer;
	}
}
