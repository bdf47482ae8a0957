/*
 * Adds up the bytes of a file or of a whole folder tree, then turns the total into B, KB, MB or GB
 * and rounds it with Arith1.round.
 */
package com.talvirio.mijian.utils;

import java.io.File;

/**
 * Sizes of files and folders.
 */
public class FileSizeUtil {
	/**
	 * The size of the file, or of everything in the folder, in the unit sizeType names (1 B,
	 * 2 KB, 3 MB, 4 GB), rounded to two decimals. A missing path counts as 0.
	 */
	public static double getFileOrFilesSize(String filePath, int sizeType) {
		long size = getSize(new File(filePath));
		double value;
		// Example: 1536 bytes with sizeType 2 gives 1536 / 1024 = 1.5. Any sizeType other than 2,
		// 3 or 4 gives plain bytes.
		switch (sizeType) {
		case 2:
			value = size / 1024d;
			break;
		case 3:
			value = size / 1048576d;
			break;
		case 4:
			value = size / 1073741824d;
			break;
		default:
			value = size;
			break;
		}
		return Arith1.round(value);
	}

	private static long getSize(File file) {
		if (!file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		// A folder counts as the sum of everything under it. When listFiles returns null, for
		// example on an unreadable folder, its size counts as 0.
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getSize(child);
			}
		}
		return size;
	}
}
