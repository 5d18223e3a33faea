/*
 * Exercises the local SQLite tables through their DAOs on the test application context: chats with
 * their unread window and file cleanup, orders keyed by request id, trips with traces and fares,
 * and the empty price-zone list. A second test writes an older taxi.db by hand and checks that the
 * DAOs open it upgraded: chat rows survive, the trip table takes its current columns, and the
 * stored price-zone update time is reset.
 */
package com.sollanix.phonetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sollanix.core.date.KDate;
import com.sollanix.core.date.Kalendar;
import com.sollanix.phonetaxi.bean.ChatEntity;
import com.sollanix.phonetaxi.bean.FareEntity;
import com.sollanix.phonetaxi.bean.Order;
import com.sollanix.phonetaxi.bean.TripEntity;
import com.sollanix.phonetaxi.dao.ChatDAO;
import com.sollanix.phonetaxi.dao.FFZDAO;
import com.sollanix.phonetaxi.dao.OrderDAO;
import com.sollanix.phonetaxi.dao.Trip_FareDAO;
import com.sollanix.phonetaxi.preferences.Preferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

public class DaoTest extends AppTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * An audio chat dated today with status 1 whose path names the given file; the flag is
	 * "driver" or "customer" in these tests.
	 */
	private ChatEntity chat(String flag, boolean read, File file) {
		ChatEntity c = new ChatEntity();
		c.setMsgFlag(flag);
		c.setMsgType("audio");
		c.setDuration("3");
		c.setTime("10:15");
		c.setDate(KDate.getCurKDate());
		c.setHasRead(read);
		c.setStatus(1);
		c.setFilePath(file.getPath());
		return c;
	}

	@Test
	public void chatsOrdersAndTripsRoundTripThroughTheirTables() throws Exception {
		ChatDAO chats = new ChatDAO(ctx);
		File audio = File.createTempFile("chat", ".mp3");
		// addChat returns the chat with its row id set, which the checks below match against.
		ChatEntity sent = chats.addChat(chat("driver", true, audio), "7");
		ChatEntity heard = chats.addChat(chat("customer", false, audio), "7");
		chats.addChat(chat("customer", false, audio), "8");
		ChatEntity old = chat("customer", false, audio);
		old.setDate(Kalendar.getKDateAfterDays(KDate.toKDate(KDate.getCurKDate()), -2).toString());
		chats.addChat(old, "9");
		// The unread query looks back a given number of days; a chat dated exactly two days ago is
		// outside a window of 2, yet getChats still returns it.
		assertTrue("a chat of two days ago is not of the last two days", chats.getNotHasReadChats("9", 2).isEmpty());
		assertEquals(1, chats.getChats("9").size());
		List<ChatEntity> unread = chats.getNotHasReadChats("7", 2);
		assertEquals(1, unread.size());
		assertEquals(heard.getId(), unread.get(0).getId());
		assertEquals("customer", unread.get(0).getMsgFlag());
		assertEquals(audio.getPath(), unread.get(0).getFilePath());
		chats.updateHasRead(heard);
		assertTrue(chats.getNotHasReadChats("7", 2).isEmpty());
		List<ChatEntity> all = chats.getChats("7");
		assertEquals(2, all.size());
		// Chats come back in insertion order: the driver's read chat first, then the customer chat
		// just marked read.
		assertEquals(sent.getId(), all.get(0).getId());
		assertTrue(all.get(1).isHasRead());
		assertEquals(1, all.get(1).getStatus());
		chats.delChats("7");
		assertTrue(chats.getChats("7").isEmpty());
		// Deleting an account's chats also deletes the audio file they name; account 8's row,
		// which names the same file, is still listed.
		assertFalse(audio.exists());
		assertEquals(1, chats.getChats("8").size());

		OrderDAO orders = new OrderDAO(ctx);
		Order o = new Order();
		o.setUid("7");
		o.setOrder_request_id(501);
		orders.addOrder(o);
		List<Order> stored = orders.getOrders("7");
		assertEquals(1, stored.size());
		// addOrder writes the new row id back into the order object.
		assertEquals(o.getId(), stored.get(0).getId());
		assertEquals(501, stored.get(0).getOrder_request_id());
		// delOrder goes by request id, not row id, and returns how many rows it removed.
		assertEquals(1, orders.delOrder("501"));
		assertTrue(orders.getOrders("7").isEmpty());

		Trip_FareDAO trips = new Trip_FareDAO(ctx);
		TripEntity t = new TripEntity();
		t.setDriveruid("7");
		t.setTaxinumber("M-1234");
		t.setPickup_lat("22.19");
		t.setPickup_lng("113.54");
		t.setPickup_time("1433150000");
		t.setOrder_id("501");
		trips.addTrip(t);
		trips.addTrip_trace("22.19", "113.54", t.getId());
		trips.addTrip_trace("22.20", "113.55", t.getId());
		assertEquals(2, trips.getTripTraces(t.getId()).size());
		// With only pickup data the trip is not yet listed as finished.
		assertTrue("a trip is listed once it is finished", trips.getOKTrips("7").isEmpty());
		t.setDropoff_lat("22.20");
		t.setDropoff_lng("113.55");
		t.setTrip_distance("1.4");
		FareEntity fare = new FareEntity();
		fare.setLocaltripid(t.getId());
		fare.setFare("30.00");
		t.setFare(fare);
		trips.updateTrip_destination(t);
		fare.setFare("35.50");
		fare.setTotalfee("39.05");
		t.setFare(fare);
		// updateTrip_destination stores drop-off, distance and the 30.00 fare; updateTrip then
		// replaces the fare with 35.50 and total 39.05, and the listing returns these.
		trips.updateTrip(t);
		List<TripEntity> done = trips.getOKTrips("7");
		assertEquals(1, done.size());
		assertEquals("22.20", done.get(0).getDropoff_lat());
		assertEquals("35.50", done.get(0).getFare().getFare());
		assertEquals("39.05", done.get(0).getFare().getTotalfee());
		assertEquals("501", trips.getTripByID(t.getId()).getOrder_id());
		trips.delTrip(t);
		// After deletion getTripByID gives an entity with a null id rather than null, and the
		// trip's fare and traces are gone as well.
		assertNull(trips.getTripByID(t.getId()).getId());
		assertNull(trips.getFareByLocaltripid(t.getId()));
		assertTrue(trips.getTripTraces(t.getId()).isEmpty());
		assertTrue(new FFZDAO(ctx).getFFZs("1").isEmpty());
	}

	@Test
	public void upgradeRebuildsTheTripTablesKeepsTheChatsAndRefetchesThePrices() {
		// taxi.db as the previous version (33) of the app left it.
		File path = ctx.getDatabasePath("taxi.db");
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE chats (id INTEGER primary key autoincrement, msgflag text, userid text not null, "
				+ "msgtype text, duration text, ctime text, cdate text, hasread text, status text, filePath text)");
		old.execSQL("INSERT INTO chats (msgflag, userid, cdate, hasread, status, filePath) VALUES ('customer', '7', ?, 'N', '1', '')",
				new Object[] { KDate.getCurKDate() });
		old.execSQL("CREATE TABLE trip (id INTEGER primary key autoincrement, taxinumber text)");
		old.setVersion(33);
		old.close();
		// A nonzero time, so the test can see the upgrade set it back to 0.
		Preferences.setLastFFZUpdateTime(ctx, 1433150000000L);

		// The first DAO to open the file upgrades it; the unread chat, stored with hasread 'N', is
		// still found.
		assertEquals(1, new ChatDAO(ctx).getNotHasReadChats("7", 2).size());
		assertEquals(0, Preferences.getLastFFZUpdateTime((TaxiDriverApplication) ctx));
		assertTrue(new FFZDAO(ctx).getFFZs("1").isEmpty());
		TripEntity t = new TripEntity();
		t.setDriveruid("7");
		t.setOrder_id("502");
		new Trip_FareDAO(ctx).addTrip(t);
		// The old trip table had no order column; a trip with an order id now stores and reads
		// back, so the table was rebuilt.
		assertEquals("502", new Trip_FareDAO(ctx).getTripByID(t.getId()).getOrder_id());
	}
}
