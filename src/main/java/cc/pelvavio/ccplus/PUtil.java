package cc.pelvavio.ccplus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PUtil {

	/**
	 * Copies until the end of in; closes neither stream.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/**
	 * Deletes a file or a whole folder; a missing one is fine.
	 */
	public static void removeRecursive(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				removeRecursive(child);
			}
		}
		f.delete();
	}

	/**
	 * Extracts a zip below dir. An entry that would land outside dir is refused.
	 */
	public static void unzip(InputStream in, File dir) throws IOException {
		dir.mkdirs();
		String root = dir.getCanonicalPath() + File.separator;
		ZipInputStream zip = new ZipInputStream(in);
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			File file = new File(dir, entry.getName());
			if (!file.getCanonicalPath().startsWith(root)) {
				throw new IOException("zip entry outside the folder: " + entry.getName());
			}
			if (entry.isDirectory()) {
				file.mkdirs();
				continue;
			}
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				copyStream(zip, out);
			} finally {
				out.close();
			}
		}
	}
}
