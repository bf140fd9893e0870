package com.syrevan.epub;

/** The audio element of a SMIL par: the clip, as read and in seconds. */
public class ParallelTiming {
	public String identifier = new String();
	public String source = new String();
	public String clipBegin = new String();
	public String clipEnd = new String();
	public double begin;
	public double end;
	public int index;
	public String fullPath = new String();

	/** Turns clipBegin and clipEnd into begin and end, in seconds. */
	public void parseClipTimes() {
		begin = toSeconds(clipBegin);
		end = toSeconds(clipEnd);
	}

	/**
	 * A SMIL clock value in seconds: full ("1:02:03.5") or partial ("02:03.5") clock, or a
	 * timecount with an optional metric ("3.5s", "350ms", "2min", "1h", "3.5"). Empty is 0.
	 */
	static double toSeconds(String clock) {
		String value = clock == null ? "" : clock.trim();
		if (value.isEmpty()) return 0;
		if (value.contains(":")) {
			double seconds = 0;
			for (String part : value.split(":")) {
				seconds = seconds * 60 + Double.parseDouble(part);
			}
			return seconds;
		}
		String[] metrics = {"ms", "min", "h", "s"};
		double[] factors = {0.001, 60, 3600, 1};
		for (int i = 0; i < metrics.length; i++) {
			if (value.endsWith(metrics[i])) {
				return Double.parseDouble(value.substring(0, value.length() - metrics[i].length())) * factors[i];
			}
		}
		return Double.parseDouble(value);
	}

	public String toLogString() {
		return "   audio id:" + identifier + "   src:" + source + "   clipBegin:" + clipBegin + " (" + begin + ")   clipEnd:" + clipEnd + " (" + end + ")";
	}
}
