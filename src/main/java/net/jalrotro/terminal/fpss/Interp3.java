/*
 * Copies every tick in a raw FIT buffer into out and returns the first tick's field count.
 */
package net.jalrotro.terminal.fpss;

import java.nio.ByteBuffer;

import net.jalrotro.Tick;
import net.jalrotro.terminal.net.FITReader;

public abstract class Interp3 {

	public static byte addTicks(ByteBuffer out, byte[] rawData) {
		FITReader reader = new FITReader();
		reader.open(rawData);
		// rawData must hold at least one tick, since this result is used without a null check.
		Tick t = reader.readTick();		
		t.write(out, t.data().length);
		int size = t.data().length;
		reader.isFirst(true);
		while((t = reader.readTick()) != null) {			
			t.write(out, t.data().length);
		}
		// The count is cast to byte, so values above 127 wrap to negative.
		return (byte)size; 
	}
	
}
