/*
 * Keeps emulated damaged sector ranges per channel, grouped by the channel's port, and answers
 * whether a request overlaps one. A channel is unaffected until Activate registers an emulator;
 * Destroy then installs ranges, Restore clears them and Deactivate removes the emulator. Reads
 * count against every range, writes only against ranges whose write flag is set. One static
 * monitor guards the range arrays of all emulators.
 */
package DalmeTix.Emulators;

import DalmeTix.ATAChannel;
import DalmeTix.Enums.PortCommutation;

import java.util.HashMap;
import java.util.Map;

/**
 * Emulates damaged sector ranges on activated channels.
 */
public class DarthVader {

	private static final Object __RangesMonitor;
	/**
	 * Each row holds an inclusive start and end sector; row i pairs with __WriteErrorModifiers[i].
	 */
	private long[][] __Ranges = new long[0][2];
	private boolean[] __WriteErrorModifiers = new boolean[0];

	static
	{
		__RangesMonitor = new Object();
	}

	/**
	 * Inclusive overlap test; e.g. range 10..20 against lba 5 with count 10 fails the first two
	 * tests but matches the third, since 10 < 15 and 20 >= 15.
	 */
	private boolean IsDestroyed(long lba, int sectorsCount, boolean isReading)
	{
		synchronized(__RangesMonitor)
		{
			for (int i = 0; i < __Ranges.length; i++)
			{
				if (isReading || __WriteErrorModifiers[i])
				{
					if ((__Ranges[i][0] <= lba) && (__Ranges[i][1] >= lba)) 
					{
						return true;
					}
					else if ((__Ranges[i][0] >= lba) && (__Ranges[i][1] < lba + sectorsCount))
					{
						return true;
					}
					else if ((__Ranges[i][0] < lba + sectorsCount) && (__Ranges[i][1] >= lba + sectorsCount)) 
					{
						return true;
					}
				}
			}
			return false;
		}
	}

	private static DarthVader GetCurrent(ATAChannel channel)
	{
		PortCommutation port = channel.Port();
		if (__BadEmulators.containsKey(port))
		{
			Map<ATAChannel, DarthVader> emulators = __BadEmulators.get(port);
			if (emulators.containsKey(channel))
			{
				return emulators.get(channel);
			}
		}
		return null;
	}

	public static boolean GetStatus(ATAChannel channel)
	{
		return channel != null && GetCurrent(channel) != null;
	}

	public static void Destroy(ATAChannel channel, long[] startSectors, long[] endSectors, boolean[] isWriteIrreversibleError)
	{
		if ((channel == null) || (startSectors == null) || (endSectors == null) || (isWriteIrreversibleError == null))
		{
			return;
		}
		DarthVader badEmulator = GetCurrent(channel);
		if (badEmulator == null)
			return;
		
		synchronized(__RangesMonitor)
		{
			// endSectors and isWriteIrreversibleError are read at each startSectors index, so they
			// need at least as many entries; the flag array is stored as passed.
			long[][] ranges = new long[startSectors.length][2];
			for (int i = 0; i < startSectors.length; i++)
			{
				ranges[i][0] = startSectors[i];
				ranges[i][1] = endSectors[i];
			}
			badEmulator.__Ranges = ranges;
			badEmulator.__WriteErrorModifiers = isWriteIrreversibleError;
		}
	}

	public static void Restore(ATAChannel channel)
	{
		if (channel == null)
		{
			return;
		}
		DarthVader badEmulator = GetCurrent(channel);
		if (badEmulator == null)
			return;
		
		synchronized(__RangesMonitor)
		{
			badEmulator.__Ranges = new long[0][2];
			badEmulator.__WriteErrorModifiers = new boolean[0];
		}
	}

	public static boolean IsRangeDestroyed(ATAChannel channel, long lba, int sectorsCount, boolean isReading)
	{
		if (channel == null)
		{
			return false;
		}
		DarthVader badEmulator = GetCurrent(channel);
		if (badEmulator == null)
			return false;
		
		return badEmulator.IsDestroyed(lba, sectorsCount, isReading);
	}

	private static final Map<PortCommutation, Map<ATAChannel, DarthVader>> __BadEmulators;
	static
	{
		__BadEmulators = new HashMap<PortCommutation, Map<ATAChannel,DarthVader>>();
		// Every port gets an empty map up front, so lookups by port find one from the start.
		for (PortCommutation portType : PortCommutation.values())
		{
			__BadEmulators.put(portType, new HashMap<ATAChannel,DarthVader>());
		}
	}

	public static void Activate(ATAChannel channel)
	{
		if (channel == null)
		{
			return;
		}
		
		PortCommutation portType = channel.Port();
		if (!__BadEmulators.containsKey(portType))
		{
			__BadEmulators.put(portType, new HashMap<ATAChannel, DarthVader>());
		}

		Map<ATAChannel, DarthVader> emulators = __BadEmulators.get(portType);
		// Activating again keeps the existing emulator and its ranges.
		if (!emulators.containsKey(channel))
		{
			emulators.put(channel, new DarthVader());
		}
	}

	public static void Deactivate(ATAChannel channel)
	{
		if (channel == null)
		{
			return;
		}
		
		PortCommutation portType = channel.Port();
		if (__BadEmulators.containsKey(portType))
		{
			Map<ATAChannel, DarthVader> emulators = __BadEmulators.get(portType);
			if (emulators.containsKey(channel))
			{
				emulators.remove(channel);
			}
		}
	}
}
