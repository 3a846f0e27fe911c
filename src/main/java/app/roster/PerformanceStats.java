/*
 * Prints per-key elapsed time and hit counts, held in two parallel maps, as a sorted report
 * through a Printer, and reset empties both maps.
 */
package app.roster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PerformanceStats {
	private final HashMap<String, Long> totalTimes;
	private final HashMap<String, Integer> hitCounts;
	
	public void printReport(Printer out) {
		out.println("\n+++++++++++++++++++");
		out.println("+++ Performance +++");
		List<String> keys = new ArrayList<>(totalTimes.keySet());
		// Sorting the keys gives a stable alphabetical order, since HashMap iteration order is
		// unspecified.
		Collections.sort(keys);
		long total = 0;

		for (String key : keys) {
			Long time = totalTimes.get(key);
			Integer hits = hitCounts.get(key);
			// The average is time over hits in floating point, so a time of 10 with 4 hits prints
			// avg=2.5.
			out.println("++ " + key + ": time=" + time + ", hits=" + hits + ", avg=" + (double) time / (double) hits);
			total += time;
		}
		
		out.println("++ Total time: " + total);
		out.println("+++++++++++++++++++\n");
	}

	public void reset() {
		totalTimes.clear();
		hitCounts.clear();
	}

	public PerformanceStats() {
		this.totalTimes = new HashMap<String, Long>();
		this.hitCounts = new HashMap<String, Integer>();
	}
}
