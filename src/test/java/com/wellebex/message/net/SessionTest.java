/*
 * Runs Session end to end against an in-process MessageServer on loopback, started afresh for
 * every test with template version 1 and a one-second heartbeat. Robolectric supplies the Context,
 * the files dir and the SharedPreferences that the session stores its template in, and its shadow
 * clock lets the heartbeat tests move time forward. Callbacks arrive asynchronously, so mListener
 * and mHandler push into blocking queues that the tests poll with timeouts; effects on the server
 * side are checked through its frame counters. Each test uses its own session id, which keeps
 * template files and preference keys apart, because both are named after the id.
 */
package com.wellebex.message.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellebex.message.HsCommMessage;
import com.wellebex.message.HsCommRecord;
import com.wellebex.message.HsSessionException;
import com.wellebex.message.fields.HsCommSequenceItem;
import com.wellebex.message.interfaces.IH5Session.Errors;
import com.wellebex.message.interfaces.IH5Session.SessionStatus;
import com.wellebex.message.interfaces.IH5SessionSettings;
import com.wellebex.message.interfaces.INetworkResponse;
import com.wellebex.message.interfaces.ISessionReady;
import com.wellebex.message.stub.MessageServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	/**
	 * Function id of heartbeat frames, which the server counts like any other MSG frame.
	 */
	private static final int HEARTBEAT = Session.H5SDK_MSG_HEARTBEAT;

	private MessageServer mServer;
	private Context mContext;
	/**
	 * Collects every onReady error in arrival order; a test that expects two callbacks polls
	 * twice.
	 */
	private final LinkedBlockingQueue<Errors> mReady = new LinkedBlockingQueue<Errors>();
	private final LinkedBlockingQueue<Errors> mResults = new LinkedBlockingQueue<Errors>();
	private final LinkedBlockingQueue<HsCommMessage> mAnswers = new LinkedBlockingQueue<HsCommMessage>();

	private final ISessionReady mListener = (error, session) -> mReady.add(error);
	private final INetworkResponse mHandler = (error, msg) -> {
		// The answer is queued before the result, so once answer() sees the result, the message is
		// already there and a plain poll finds it.
		mAnswers.add(msg);
		mResults.add(error);
	};

	@Before
	public void startServer() throws Exception {
		// a heartbeat interval of 1 s
		mServer = new MessageServer(0, 1, 1).start();
		mContext = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() throws Exception {
		mServer.close();
	}

	/**
	 * The settings are set before initiate. The template path ends in a separator because the
	 * session puts its template file straight under it, named h5_protocol_template_ plus the id.
	 */
	private Session newSession(String id, int port) throws HsSessionException {
		Session session = HsSessionManager.createSession(id, mContext);
		IH5SessionSettings settings = session.getSessionSettings();
		settings.setHost("localhost");
		settings.setPort(port);
		settings.setTemplatePath(mContext.getFilesDir().getPath() + File.separator);
		settings.setQueueSize(16);
		return session;
	}

	/**
	 * Returns only after onReady has reported SUCCESS and the status reads INITIATED, so a test
	 * can send at once.
	 */
	private Session initiated(String id) throws Exception {
		Session session = newSession(id, mServer.getPort());
		session.initiate(mListener);
		assertEquals(Errors.SUCCESS, mReady.poll(10, TimeUnit.SECONDS));
		await(() -> session.getStatus() == SessionStatus.INITIATED);
		return session;
	}

	/** A port where nothing listens. */
	private static int closedPort() throws Exception {
		try (ServerSocket closed = new ServerSocket(0)) {
			return closed.getLocalPort();
		}
	}

	/**
	 * Polls up to 100 times at 100 ms, about 10 s, and then asserts, so a condition that never
	 * holds fails instead of hanging.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Builds a 3/2001 request whose orders exercise the sequence operations: the second order
	 * omits 30012 and sends 5 for the delta field, so the answer reads 7 and 105.
	 */
	private static HsCommMessage request(Session session, int amount) {
		HsCommMessage message = session.createMessage(3, 2001, 0);
		HsCommRecord body = message.getBodyRecord();
		body.setFieldValue(30001, amount);
		body.setFieldValue(30002, -5000000000L);
		body.setUint32Value(30003, 16);
		body.setUint64Value(30004, 1L << 40);
		body.setFieldValue(30005, "AB12");
		body.setFieldValue(30006, new byte[] { 1, 2 });
		HsCommSequenceItem orders = body.newSequenceField(30008);
		HsCommRecord first = orders.newRecord();
		first.setFieldValue(30011, "buy");
		first.setFieldValue(30012, 7);
		first.setFieldValue(30013, 100);
		HsCommRecord second = orders.newRecord();
		second.setFieldValue(30011, "sell");
		second.setFieldValue(30013, 5);
		return message;
	}

	/**
	 * Fails unless the next result within 10 s is SUCCESS, then returns the message that came with
	 * it.
	 */
	private HsCommMessage answer() throws InterruptedException {
		assertEquals(Errors.SUCCESS, mResults.poll(10, TimeUnit.SECONDS));
		return mAnswers.poll();
	}

	@Test
	public void initiateSavesTheTemplateAndLogsIn() throws Exception {
		initiated("initiate");

		File template = new File(mContext.getFilesDir(), "h5_protocol_template_initiate");
		CRC32 crc = new CRC32();
		crc.update(Files.readAllBytes(template.toPath()));
		SharedPreferences preferences = mContext.getSharedPreferences("H5SDK_PREFERCENES", Context.MODE_PRIVATE);
		// The stored crc is the CRC32 of the saved file cast to int, the same value the server
		// computes; the version 1 comes from the server's constructor.
		assertEquals((int) crc.getValue(), preferences.getInt("template_crc_initiate", 0));
		assertEquals(1, preferences.getInt("template_version_initiate", 0));
		assertEquals(1, mServer.countReceived(Session.H5SDK_MSG_LOGIN));
	}

	@Test
	public void initiateAgainKeepsTheSameTemplate() throws Exception {
		Session session = initiated("again");
		// Waiting for the first heartbeat makes sure the login exchange has finished before the
		// template file is removed.
		await(() -> mServer.countReceived(HEARTBEAT) == 1);
		File template = new File(mContext.getFilesDir(), "h5_protocol_template_again");
		assertTrue(template.delete());

		// The stored crc and version still match the server's, so the server answers without a
		// template.
		session.initiate(mListener);
		assertEquals(Errors.SUCCESS, mReady.poll(10, TimeUnit.SECONDS));
		// "same version": no template is sent, so none is saved
		assertFalse(template.exists());
		assertEquals(2, mServer.countReceived(Session.H5SDK_MSG_LOGIN));
		// A request still decodes and gets its answer with the file gone.
		session.sendMessage(request(session, 1), mHandler);
		assertEquals(1, answer().getBodyRecord().getIntValue(30001));
	}

	@Test
	public void requestsReachTheirHandlers() throws Exception {
		Session session = initiated("requests");

		session.sendMessage(request(session, -200000), mHandler);
		HsCommMessage answer = answer();
		// The answer keeps the function id but carries packet type 1, the type of the answer
		// template.
		assertEquals(2001, answer.getFuncId());
		assertEquals(1, answer.getPackageType());
		HsCommRecord body = answer.getBodyRecord();
		assertEquals(-200000, body.getIntValue(30001));
		assertEquals(-5000000000L, body.getInt64Value(30002));
		// 30003 is a uint32 and reads back as a long.
		assertEquals(16, body.getInt64Value(30003));
		assertEquals(1L << 40, body.getInt64Value(30004));
		assertEquals("AB12", body.getStringValue(30005));
		assertArrayEquals(new byte[] { 1, 2 }, body.getRawdataValue(30006));
		HsCommSequenceItem orders = (HsCommSequenceItem) body.getItemByFieldId(30008);
		assertEquals(2, orders.getRecordCount());
		assertEquals("sell", orders.getRecord(1).getStringValue(30011));
		// Copy carried 7 over from the first order, delta gave 100 + 5, and the default filled
		// 30014.
		assertEquals(7, orders.getRecord(1).getIntValue(30012));
		assertEquals(105, orders.getRecord(1).getIntValue(30013));
		assertEquals(3, orders.getRecord(1).getIntValue(30014));

		// The longer sendMessage overloads must deliver answers too; nothing more about their
		// extra arguments is checked.
		session.sendMessage(request(session, 2), mHandler, "extra");
		assertEquals(2, answer().getBodyRecord().getIntValue(30001));
		session.sendMessage(request(session, 3), mHandler, "extra", 5, 1);
		assertEquals(3, answer().getBodyRecord().getIntValue(30001));
	}

	@Test
	public void unansweredRequestTimesOutAfterLogin() throws Exception {
		Session session = newSession("timeout", mServer.getPort());
		// The timeout of 1 is set before initiate, and the timeout result is then awaited for at
		// most 5 s.
		session.getSessionSettings().setTimeout(1);
		session.initiate(mListener);
		assertEquals(Errors.SUCCESS, mReady.poll(10, TimeUnit.SECONDS));
		assertEquals(1, mServer.countReceived(Session.H5SDK_MSG_LOGIN));

		// a function that the template lacks, which the stand-in leaves unanswered
		session.sendMessage(session.createMessage(3, 2999, 0), mHandler);
		assertEquals(Errors.TIMEOUT, mResults.poll(5, TimeUnit.SECONDS));
		// The server still counts the frame, because it records every MSG function before deciding
		// whether to answer.
		assertEquals(1, mServer.countReceived(2999));
	}

	@Test
	public void heartbeatRepeatsAtTheServersInterval() throws Exception {
		initiated("heartbeat");
		await(() -> mServer.countReceived(HEARTBEAT) == 1);

		// the server's interval is 1 s; without it the heartbeat would wait 30 s
		for (int i = 0; i < 10 && mServer.countReceived(HEARTBEAT) < 2; i++) {
			// Each pass moves the shadow clock one second and gives the session 300 ms of real
			// time to send; the loop ends at the second heartbeat or after ten passes.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			Thread.sleep(300);
		}
		// Exactly 2 shows that no extra heartbeat went out in the same window.
		assertEquals(2, mServer.countReceived(HEARTBEAT));
	}

	@Test
	public void unansweredHeartbeatIsSentAgain() throws Exception {
		// Muted before connecting, so no heartbeat is ever answered while login still is.
		mServer.mute(HEARTBEAT);
		Session session = newSession("heartbeat-timeout", mServer.getPort());
		session.getSessionSettings().setTimeout(1);
		session.initiate(mListener);
		assertEquals(Errors.SUCCESS, mReady.poll(10, TimeUnit.SECONDS));
		// sent after login, then once more as each of two times out
		await(() -> mServer.countReceived(HEARTBEAT) == 3);
	}

	@Test
	public void initiateReportsAFailedConnection() throws Exception {
		Session session = newSession("refused", closedPort());
		session.initiate(mListener);
		assertEquals(Errors.CONNECTED_FAIL, mReady.poll(10, TimeUnit.SECONDS));
		// The failed attempt leaves the status at NEW.
		assertEquals(SessionStatus.NEW, session.getStatus());
	}

	@Test
	public void initiateWhileUnderWayReportsInitiating() throws Exception {
		// accepts no frame, so the first initiate stays under way
		try (ServerSocket silent = new ServerSocket(0)) {
			Session session = newSession("underway", silent.getLocalPort());
			session.getSessionSettings().setTimeout(1);
			session.initiate(mListener);
			// A second call made while the first is still waiting; its INITIATING result arrives
			// first.
			session.initiate(mListener);
			assertEquals(Errors.INITIATING, mReady.poll(10, TimeUnit.SECONDS));
			// no login came, so the first one ends in a timeout
			assertEquals(Errors.TIMEOUT, mReady.poll(10, TimeUnit.SECONDS));
			assertEquals(SessionStatus.NEW, session.getStatus());
		}
	}

	@Test
	public void createSessionKeepsOneSessionAnId() throws Exception {
		// The same id gives the same instance.
		assertSame(HsSessionManager.createSession("same", mContext), HsSessionManager.createSession("same", mContext));
	}

	@Test(expected = HsSessionException.class)
	public void createSessionRefusesAnEmptyId() throws Exception {
		HsSessionManager.createSession("", mContext);
	}

	private void assertNoHeartbeatWhileTheClockMoves() throws InterruptedException {
		// Five simulated seconds, or five heartbeat intervals, must add no heartbeat; the 100 ms
		// of real sleep in each step gives a stray send time to show.
		int heartbeats = mServer.countReceived(HEARTBEAT);
		for (int i = 0; i < 5; i++) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			Thread.sleep(100);
		}
		assertEquals(heartbeats, mServer.countReceived(HEARTBEAT));
	}

	@Test
	public void pauseClosesAndResumeReconnects() throws Exception {
		Session session = initiated("pause");
		await(() -> mServer.countReceived(HEARTBEAT) == 1);

		// pause answers SUCCESS at once and drops the status to NEW, after which the server sees
		// the socket close.
		assertEquals(Errors.SUCCESS, session.pause());
		assertEquals(SessionStatus.NEW, session.getStatus());
		await(() -> mServer.getConnectionCount() == 0);
		assertNoHeartbeatWhileTheClockMoves();

		// resume reports through the listener given to the earlier initiate, hence the poll on
		// mReady.
		assertEquals(Errors.SUCCESS, session.resume());
		assertEquals(Errors.SUCCESS, mReady.poll(10, TimeUnit.SECONDS));
		await(() -> session.getStatus() == SessionStatus.INITIATED);
		session.sendMessage(request(session, 4), mHandler);
		assertEquals(4, answer().getBodyRecord().getIntValue(30001));
	}

	@Test
	public void destroyEndsTheSession() throws Exception {
		Session session = initiated("destroy");
		await(() -> mServer.countReceived(HEARTBEAT) == 1);

		// destroy sets DESTROY, closes the connection and stops the heartbeat.
		assertEquals(Errors.SUCCESS, session.destroy());
		assertEquals(SessionStatus.DESTROY, session.getStatus());
		await(() -> mServer.getConnectionCount() == 0);
		assertNoHeartbeatWhileTheClockMoves();
	}

	@Test
	public void lifecycleBeforeInitiateDoesNotThrow() throws Exception {
		// On a session never initiated, at a port where nothing listens, each call still returns
		// SUCCESS.
		Session session = newSession("never", closedPort());
		assertEquals(Errors.SUCCESS, session.pause());
		assertEquals(Errors.SUCCESS, session.resume());
		assertEquals(Errors.SUCCESS, session.destroy());
	}
}
