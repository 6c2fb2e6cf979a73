/*
 * Holds one fixed integer price, read back unchanged through price().
 */
package shop;

public class Item {
	private final int price;

	public Item(int price) {
		this.price = price;
	}

	public int price() {
		return price;
	}
}
