package org.valvilor.com.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.valvilor.StandInServer;
import org.valvilor.dto.CourseType;
import org.valvilor.dto.MyBoat;
import org.valvilor.mgr.SolManager;
import org.valvilor.mgr.event.MyBoatUpdateEvent;
import org.valvilor.mgr.impl.SolManagerImpl;

public class OrderExecutorTest {

	@BeforeClass
	public static void startServer() {
		StandInServer.start();
	}

	/** The order OrderExecutor.main gives: steer when the boat is north (or south) of a latitude. */
	private static Order latitudeOrder(double lat, boolean greater, double course, CourseType type) throws Exception {
		Constructor<?> c = Class.forName(OrderExecutor.class.getName() + "$LatitudePositionOrder")
				.getDeclaredConstructor(double.class, boolean.class, double.class, CourseType.class);
		c.setAccessible(true);
		return (Order) c.newInstance(lat, greater, course, type);
	}

	@Test
	public void triggeredOrderSteersTheBoat() throws Exception {
		SolManagerImpl manager = new SolManagerImpl();
		manager.setBoatUpdatePeriod(300);
		manager.loginToRace("sailor", "YOUR_PASSWORD", 722L);
		try {
			double course = Math.round(manager.getMyBoat().getCourse() + 100) % 360;
			OrderExecutor executor = new OrderExecutor(manager);
			executor.addOrder(latitudeOrder(manager.getMyBoat().getLatitude() - 1, true, course, CourseType.cc));
			final CountDownLatch steered = new CountDownLatch(1);
			manager.addMyBoatUpdateListener(e -> {
				if (Math.abs(e.getMyBoat().getCourse() - course) < 0.1) {
					steered.countDown();
				}
			});
			manager.startAutoUpdates();
			assertTrue(steered.await(20, TimeUnit.SECONDS));
		} finally {
			manager.stopAutoUpdates();
			manager.logout();
		}
	}

	@Test
	public void onlyTheFirstOrderWaitsForItsTriggerAndRunsOnce() throws Exception {
		final List<String> courses = new ArrayList<String>();
		SolManager recorder = (SolManager) Proxy.newProxyInstance(SolManager.class.getClassLoader(), new Class<?>[] {SolManager.class},
				(proxy, method, args) -> {
					if (method.getName().equals("changeCourse")) {
						courses.add(args[1] + " " + args[2]);
					}
					return null;
				});
		OrderExecutor executor = new OrderExecutor(recorder);
		executor.addOrder(latitudeOrder(50, true, 100, CourseType.cc));
		executor.addOrder(latitudeOrder(40, false, -40, CourseType.twa));

		update(executor, 30);
		assertEquals("the second order waits for the first", List.of(), courses);
		update(executor, 55);
		update(executor, 55);
		assertEquals(List.of("100.0 cc"), courses);
		update(executor, 30);
		update(executor, 30);
		assertEquals(List.of("100.0 cc", "-40.0 twa"), courses);
	}

	private static void update(OrderExecutor executor, double latitude) {
		MyBoat boat = new MyBoat();
		boat.setLatitude(latitude);
		boat.setSpeedOverGround(5);
		executor.myBoatWasUpdated(new MyBoatUpdateEvent(boat));
	}
}
