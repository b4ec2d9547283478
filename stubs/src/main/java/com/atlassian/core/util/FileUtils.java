/* Stand-in for the Confluence host: zipping a folder and deleting folder trees. */
package com.atlassian.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

	/** Entries are named by their path under the source folder, with '/' between names. */
	public static void createZipFile(File sourceDirectory, File zipFile) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
			addToZip(zip, sourceDirectory, "");
		}
	}

	private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				zip.putNextEntry(new ZipEntry(name + "/"));
				zip.closeEntry();
				addToZip(zip, file, name + "/");
			} else {
				zip.putNextEntry(new ZipEntry(name));
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
			}
		}
	}

	/** Deletes a file, or a folder with all it holds; a missing one is left as it is. */
	public static void recursiveDelete(File file) {
		File[] children = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
		if (children != null) {
			for (File child : children) {
				recursiveDelete(child);
			}
		}
		file.delete();
	}
}
