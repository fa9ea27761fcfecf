/*
 * Read-only view that names the positions of a quote tick's int array, from time of day at 0 to
 * date at 10. read points it at another tick without allocating, so one view can be reused for
 * many ticks.
 */
package net.jalrotro.terminal.http;

import net.jalrotro.Tick;

public class QuoteRef {

	/**
	 * Whatever t.data() returns; there is no bounds check, so the array needs at least 11 ints.
	 */
	private int[] alloc;
	
	public QuoteRef(Tick t) {
		alloc = t.data();
	}
	
	public void read(Tick t) {
		this.alloc = t.data();
	}
	
	public int getMsOfDay() {
		return alloc[0];
	}

	public int bidSize() {
		return alloc[1];
	}

	public int bidExg() {
		return alloc[2];
	}

	public int bidPrice() {
		return alloc[3];
	}

	public int bidCondition() {
		return alloc[4];
	}

	public int askSize() {
		return alloc[5];
	}

	public int askExg() {
		return alloc[6];
	}

	public int askPrice() {
		return alloc[7];
	}

	public int askCondition() {
		return alloc[8];
	}

	public int priceType() {
		return alloc[9];
	}

	public int getDate() {
		return alloc[10];
	}
	
	
}
