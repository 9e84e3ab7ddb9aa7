package org.valvilor.com.order;

import org.valvilor.dto.MyBoat;
import org.valvilor.mgr.SolManager;

/**
 * Describes an order which is to be operated at a given point during the
 * race.
 * 
 * The <code>Order</code> abstracts this concept by providing the condition when
 * the <code>Order</code> should be executed and what defines an order.
 */
public interface Order {


	/** Defines the condition under which the order should be executed. */
	public boolean isOrderTriggered(MyBoat myBoat);


	/**
	 * When the order is triggered, this method executes the order.
	 */
	public void executeOrder(SolManager manager);


}
