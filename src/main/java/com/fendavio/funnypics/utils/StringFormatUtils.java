package com.fendavio.funnypics.utils;

/**
 * Methods which assist in converting a {@link String}.
 * For example: a byte count converted into a human-friendly one.
 */
public final class StringFormatUtils {
	private StringFormatUtils() {
	}
	
	public static String getBytesString(long numBytes, boolean useDecimalPlaces) {
		String[] byteLabels = new String[] {
				"KB", "MB", "GB", "TB"
		};
		
		double bytes = numBytes;
		for (int i = 0; i < byteLabels.length; i++) {
			bytes /= 1024;
			// Units switch at 512, not 1024: 614400 bytes is 600 KB, so it prints "0.59 MB"; 100
			// bytes prints "0.10 KB".
			if (bytes < 512) {
				if (useDecimalPlaces) {
					return String.format("%.2f %s", bytes, byteLabels[i]);						
				}
				else {
					return String.format("%d %s", Math.round(bytes), byteLabels[i]);										
				}
			}
		}
		// Reached only at 512 TB or more, shown as the infinity sign.
		return "\u221e";
	}
}
