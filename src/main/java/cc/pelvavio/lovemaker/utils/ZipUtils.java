package cc.pelvavio.lovemaker.utils;

import cc.pelvavio.ccplus.PUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipException;

public class ZipUtils {

	/**
	 * Extracts every entry of the zip below folderPath, over any files already there.
	 */
	public static void upZipFile(File zipFile, String folderPath) throws ZipException, IOException {
		InputStream in = new FileInputStream(zipFile);
		try {
			PUtil.unzip(in, new File(folderPath));
		} finally {
			in.close();
		}
	}
}
