package net.jalrotro.terminal.fpss;

import java.nio.ByteBuffer;

import net.jalrotro.Tick;
import net.jalrotro.terminal.net.FITReader;

public abstract class Interp3 {

	/**
	 * Copies every tick of rawData into out and returns the first tick's field count cast to a
	 * byte. rawData must hold at least one tick.
	 */
	public static byte addTicks(ByteBuffer out, byte[] rawData) {
		FITReader test = new FITReader();
		test.open(rawData);
		Tick t = test.readTick();		
		t.write(out, t.data().length);
		int s = t.data().length;
		test.isFirst(true);
		while((t = test.readTick()) != null) {			
			t.write(out, t.data().length);
		}
		return (byte)s; 
	}
	
}
