/*
 * Packs a single file, or the plain files directly inside a directory, into one zip archive, and
 * expands a zip archive into a target directory. Both methods stream data through a 64 KiB buffer.
 * They close their streams in finally blocks, so an I/O failure still releases the files before
 * the exception reaches the caller. The methods share no state and can be called in any order.
 */
package uk.co.zenretia.mentor.core.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipHelper {
	private static final int BUFFER_SIZE = 0x10000;

	/**
	 * Entries are stored flat under their bare file names, so subdirectories of a source directory
	 * are skipped, not descended into.
	 */
	public static void zip(String _sourcePath, String _output)
			throws IOException {

		File sourceDir = new File(_sourcePath);
		File[] sourceFiles = new File[] {};

		// A path that is not a directory, including one that does not exist, becomes a one-element
		// list, and a missing file then fails when it is opened below.
		if (sourceDir.isDirectory()) {
			sourceFiles = sourceDir.listFiles();
		}

		else {
			sourceFiles = new File[] { sourceDir };
		}

		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(_output)));
		try {
			byte data[] = new byte[BUFFER_SIZE];

			for (int i = 0; i < sourceFiles.length; i++) {
				if (sourceFiles[i].isDirectory()) {
					continue;
				}
				FileInputStream fi = new FileInputStream(sourceFiles[i]);
				BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
				try {
					// The entry name is the text after the last '/' of the absolute path, so
					// /data/notes/a.txt is stored as a.txt.
					ZipEntry entry = new ZipEntry(sourceFiles[i].getAbsolutePath().substring(
							sourceFiles[i].getAbsolutePath().lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;

					// Copies chunks of up to BUFFER_SIZE bytes until read reports the end of the
					// file.
					while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
						out.write(data, 0, count);
					}
				}

				finally {
					origin.close();
				}
			}
		}

		finally {
			out.close();
		}

	}

	/**
	 * Every failure, including a missing archive, is logged and passed on to the caller.
	 */
	public static void unzip(String _zipFile, String _targetLocation) throws IOException {
		int size;
		byte[] buffer = new byte[BUFFER_SIZE];
		try {
			// The slash lets entry names be appended directly, so /sdcard/out plus a/b.txt gives
			// /sdcard/out/a/b.txt.
			if (!_targetLocation.endsWith("/")) {
				_targetLocation += "/";
			}

			File targetDir = new File(_targetLocation);

			if (!targetDir.isDirectory()) {
				targetDir.mkdirs();
			}

			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(_zipFile),
					BUFFER_SIZE));

			try {
				ZipEntry ze = null;

				while ((ze = zin.getNextEntry()) != null) {
					String path = _targetLocation + ze.getName();
					File unzipFile = new File(path);

					// skip entries that would end up outside the target directory
					if (!unzipFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
						continue;
					}

					// Directory entries only create the folder. File entries get their parent
					// folders created first, because an archive need not list a directory before
					// the files inside it.
					if (ze.isDirectory()) {
						if (!unzipFile.isDirectory()) {
							unzipFile.mkdirs();
						}
					}

					else {
						// check for and create parent directories if they don't
						// exist
						File parentDir = unzipFile.getParentFile();
						if (null != parentDir) {
							if (!parentDir.isDirectory()) {
								parentDir.mkdirs();
							}
						}

						// unzip the file
						FileOutputStream out = new FileOutputStream(unzipFile, false);

						BufferedOutputStream fout = new BufferedOutputStream(out, BUFFER_SIZE);

						try {
							// zin.read returns -1 at the end of the current entry, not the end of
							// the archive, so this loop copies exactly one entry.
							while ((size = zin.read(buffer, 0, BUFFER_SIZE)) != -1) {
								fout.write(buffer, 0, size);
							}

							zin.closeEntry();
						}

						finally {
							fout.flush();
							fout.close();
						}
					}
				}
			}

			finally {
				zin.close();
			}
		} catch (Exception e) {
			Log.i("ZipHelper", "Unzip exception", e);
			throw e;
		}
	}
}
