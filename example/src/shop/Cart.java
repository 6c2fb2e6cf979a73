/*
 * Keeps a list of items and sums their prices; an empty cart totals 0.
 */
package shop;

import java.util.ArrayList;
import java.util.List;

public class Cart {
	private final List<Item> items = new ArrayList<Item>();

	public void add(Item item) {
		items.add(item);
	}

	public int total() {
		int sum = 0;
		for (Item item : items) {
			sum += item.price();
		}
		return sum;
	}
}
