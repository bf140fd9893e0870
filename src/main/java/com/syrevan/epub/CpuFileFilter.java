/*
 * Accepts a file only when its whole name is cpu followed by digits: cpu0 and cpu12 pass, but
 * cpufreq and cpuidle do not.
 */
package com.syrevan.epub;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/** The cpuN entries of /sys/devices/system/cpu, one a core. */
class CpuFileFilter implements FileFilter {
	private static final Pattern CPU = Pattern.compile("cpu[0-9]+");
	final EpubView view;

	CpuFileFilter(EpubView view) {
		this.view = view;
	}

	@Override
	public boolean accept(File file) {
		return CPU.matcher(file.getName()).matches();
	}
}
