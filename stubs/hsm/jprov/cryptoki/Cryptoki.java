/*
 * Stands in for the HSM's Java Cryptoki binding (jprov.cryptoki), which comes with the device and
 * can't be had here. This is a plain in-memory software token; see Slot for its key file.
 */
package jprov.cryptoki;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the binding: the token's slots, each made once and kept for the life of the JVM.
 */
public class Cryptoki
{
	private static final Map<Integer, Slot> SLOTS = new HashMap<>();

	public static synchronized Slot getSlot(int slotId)
	{
		return SLOTS.computeIfAbsent(slotId, Slot::new);
	}
}
