/*
 * Hands out process-wide request ids counting up from 0, one per call, from any thread.
 */
package com.belsalin.netsdk;

import java.util.concurrent.atomic.AtomicInteger;

public final class CAtomicIntegerUtil {

	private static final AtomicInteger mAtomicInteger = new AtomicInteger();

	public static int getIncrementID() {
		return mAtomicInteger.getAndIncrement();
	}
}
