/*
 * JUnit 3 tests of the shop classes: an item returns its price, and a cart totals its items,
 * giving 0 when empty.
 */
import junit.framework.TestCase;
import shop.Cart;
import shop.Item;

public class RandoopTest0 extends TestCase {

	public void test1() throws Throwable {
		Item item = new Item(3);
		assertEquals(3, item.price());
	}

	public void test2() throws Throwable {
		Cart cart = new Cart();
		cart.add(new Item(2));
		cart.add(new Item(5));
		assertEquals(7, cart.total());
	}

	public void test3() throws Throwable {
		Cart cart = new Cart();
		assertEquals(0, cart.total());
	}
}
