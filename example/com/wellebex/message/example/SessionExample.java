/*
 * Example: what an app does with the library. Robolectric stands in for Android and only runs
 * under a JUnit runner, so this runs through Maven by the README's command, against the server
 * stand-in that another README command starts.
 */
package com.wellebex.message.example;

import android.content.Context;

import com.wellebex.message.HsCommMessage;
import com.wellebex.message.HsCommRecord;
import com.wellebex.message.fields.HsCommSequenceItem;
import com.wellebex.message.interfaces.IH5Session;
import com.wellebex.message.interfaces.IH5Session.Errors;
import com.wellebex.message.interfaces.IH5SessionSettings;
import com.wellebex.message.interfaces.INetworkResponse;
import com.wellebex.message.interfaces.ISessionReady;
import com.wellebex.message.net.HsSessionManager;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionExample {

	@Test
	public void run() throws Exception {
		// Robolectric's application context provides the files dir and the SharedPreferences that
		// the session keeps its template in.
		Context context = RuntimeEnvironment.getApplication();
		IH5Session session = HsSessionManager.createSession("example", context);
		IH5SessionSettings settings = session.getSessionSettings();
		// Host and port come from -Dexample.host and -Dexample.port, else localhost:9000;
		// Integer.getInteger also falls back to 9000 when the property isn't a number.
		settings.setHost(System.getProperty("example.host", "localhost"));
		settings.setPort(Integer.getInteger("example.port", 9000));
		// Ends in a separator because the template file is placed straight under this path.
		settings.setTemplatePath(context.getFilesDir().getPath() + File.separator);
		settings.setQueueSize(16);

		// The callbacks arrive asynchronously, so the latch keeps run() from returning until the
		// answer is printed or initiation fails.
		final CountDownLatch done = new CountDownLatch(1);
		session.initiate(new ISessionReady() {
			public void onReady(Errors error, IH5Session ready) {
				System.out.println("onReady: " + error);
				// On any error the latch is released at once, so the test doesn't sit out the full
				// 30 s.
				if (Errors.SUCCESS != error) {
					done.countDown();
					return;
				}
				// Business 3, function 2001 and packet type 0 make a request; the answer comes
				// back with packet type 1.
				HsCommMessage request = ready.createMessage(3, 2001, 0);
				HsCommRecord body = request.getBodyRecord();
				body.setFieldValue(30001, -42);
				body.setFieldValue(30002, 1234567890123L);
				body.setUint64Value(30004, 7);
				body.setFieldValue(30005, "AB12");
				HsCommSequenceItem orders = body.newSequenceField(30008);
				HsCommRecord first = orders.newRecord();
				first.setFieldValue(30011, "buy");
				first.setFieldValue(30012, 101);
				first.setFieldValue(30013, 10);
				// The second order leaves out 30012 and gives 5 for the delta field 30013, so the
				// answer prints price 101 (copied from the first order), quantity 15 (10 + 5) and
				// kind 3, the default.
				HsCommRecord second = orders.newRecord();
				second.setFieldValue(30011, "sell");
				second.setFieldValue(30013, 5);

				ready.sendMessage(request, new INetworkResponse() {
					public void handleMessage(Errors result, HsCommMessage answer) {
						System.out.println("answer: " + result);
						HsCommRecord values = answer.getBodyRecord();
						System.out.println("amount " + values.getIntValue(30001) + ", volume "
								+ values.getInt64Value(30002) + ", serial " + values.getInt64Value(30004)
								+ ", code " + values.getStringValue(30005));
						// getItemByFieldId returns a general item, so the sequence needs a cast.
						HsCommSequenceItem orders = (HsCommSequenceItem) values.getItemByFieldId(30008);
						for (int i = 0; i < orders.getRecordCount(); i++) {
							HsCommRecord order = orders.getRecord(i);
							System.out.println("order " + order.getStringValue(30011) + ": price "
									+ order.getIntValue(30012) + ", quantity " + order.getIntValue(30013)
									+ ", kind " + order.getIntValue(30014));
						}
						done.countDown();
					}
				});
			}
		});
		// Waits at most 30 seconds; run() then ends whether or not an answer came.
		done.await(30, TimeUnit.SECONDS);
	}
}
