/*
 * Static helpers for files used by the plug-in: copying and deleting trees, reading and writing
 * text or bytes, deriving names and extensions, and locating folders under the Confluence home or
 * its upload directory. Text reads go through readBuffer, and byte copies, including copy and
 * writeURL, go through writeInputStream. prepareDownloadPath turns a file path into a /download/
 * URL path, which allowUserToDownload registers with the gate keeper for the current user.
 */
package com.bravelix.core.util;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Properties;
import java.util.zip.CRC32;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;

public class BravelixFile {

	public static final String BRAVELIX_FOLDER = "bravelix";

	public static void allowUserToDownload(File aFile) throws IOException {
		// The key is the /download/ form of the path, so a file inside the Confluence home is
		// keyed by its part relative to the home.
		Confluence.getGateKeeper().addKey(prepareDownloadPath(aFile.getPath()),
				Confluence.getUser());
	}

	public static void copy(File sourceFile, File newFile)
			throws FileNotFoundException, IOException {

		// A missing source is not an error: nothing is copied and no exception is thrown.
		if (!sourceFile.exists()) {
			return;
		}

		if (sourceFile.isDirectory()) {
			ensurePathExists(newFile);
			// Hidden entries are skipped at every level of the tree; each visible child is copied
			// under the same name into the new folder.
			for (File aSubFile : sourceFile.listFiles((FileFilter) HiddenFileFilter.VISIBLE)) {
				copy(aSubFile, new File(newFile, aSubFile.getName()));
			}
		} else {
			InputStream sourceStream = new BufferedInputStream(
					new FileInputStream(sourceFile));
			// writeInputStream closes the source stream when it is done, so no close is needed
			// here; an existing target file is overwritten, not appended to.
			writeInputStream(sourceStream, newFile);
		}

	}

	public static void ensurePathExists(File aFile) throws IOException {
		// Calls for the same path share one lock: the interned path string.
		synchronized (aFile.getAbsolutePath().intern()) {
			aFile.mkdirs();
		}
	}

	public static void ensurePathExists(String aFilePath) throws IOException {
		ensurePathExists(new File(aFilePath));
	}

	public static String fileExtension(File aFile) {
		return fileExtension(aFile.getName());
	}

	public static String fileExtension(String aFilename) {
		int i = aFilename.lastIndexOf(".");
		// Takes the text after the last dot: "report.tar.gz" gives "gz", and a name with no dot
		// gives the empty string.
		return i == -1 ? "" : aFilename.substring(i + 1);
	}

	public static String fileWithExtension(File aFile, String newExtension) {
		return fileWithExtension(aFile.getName(), newExtension);
	}

	public static String fileWithExtension(String oldFilename,
			String newExtension) {
		String filenameRoot = nameWithoutExtension(oldFilename);
		// Any old extension is dropped first: "notes.txt" with "md" gives "notes.md", and "README"
		// gives "README.md".
		return filenameRoot + "." + newExtension;
	}

	/**
	 * A file in the plug-in's own folder, "bravelix" in the Confluence home; the folder is made if
	 * it is missing, so the file can be written at once.
	 */
	public static File getBravelixFile(String aFilename) {
		File folder = new File(Confluence.getBootstrapManager().getConfluenceHome(), BRAVELIX_FOLDER);
		folder.mkdirs();
		return new File(folder, aFilename);
	}

	public static long getCheckSum(File aFile) throws IOException {
		CRC32 checksum = new CRC32();
		// The whole file is read into memory first; the CRC32 value fits in the low 32 bits of the
		// long, from 0 to 4294967295.
		checksum.update(readBytes(aFile));
		return checksum.getValue();
	}

	public static String getConfluenceTempDirectoryPath() {
		return Confluence.getBootstrapManager().getFilePathProperty(
				"webwork.multipart.saveDir");
	}

	public static File getConfluenceTempDirectoryPath(String aDirectory) {
		return new File(getConfluenceTempDirectoryPath(), aDirectory);
	}

	public static boolean isImage(File aFile) {
		return isImage(aFile.getName());
	}

	public static boolean isImage(String path) {
		if (!BravelixString.isSet(path)) {
			return false;
		}
		path = path.toLowerCase();
		// Matching ignores case and only these three suffixes count: "Logo.PNG" is an image and
		// "photo.jpeg" is not; null or unset text gives false before toLowerCase is reached.
		return (path.endsWith(".png") || path.endsWith(".gif") || path
				.endsWith(".jpg"));
	}

	public static String nameWithoutExtension(File aFile) {
		return nameWithoutExtension(aFile.getName());
	}

	public static String nameWithoutExtension(String aFilename) {
		int i = aFilename.lastIndexOf(".");
		return i == -1 ? aFilename : aFilename.substring(0, i);
	}

	public static String prepareDownloadPath(String aFilePath)
			throws IOException {
		// Paths inside the Confluence home are made relative to it
		String confluenceHome = new File(Confluence
				.getBootstrapManager().getConfluenceHome()).getCanonicalPath();
		String requestPath = new File(aFilePath).getCanonicalPath();
		int homeDirIndex = requestPath.indexOf(confluenceHome);
		if (homeDirIndex != -1) {
			// The + 1 skips the separator after the home: home /opt/conf and file
			// /opt/conf/att/a.png give att/a.png, while a path outside the home is kept as it was
			// given.
			aFilePath = requestPath.substring(homeDirIndex
					+ confluenceHome.length() + 1);
		}
		// Backslashes become forward slashes so that Windows paths also form a URL path, as in
		// /download/att/a.png.
		return "/download/" + aFilePath.replaceAll("\\\\", "/");
	}

	public static String readBuffer(BufferedReader reader) throws IOException {
		StringBuffer buffer = new StringBuffer();
		String line = null;
		while ((line = reader.readLine()) != null) {
			// Each line gets a \n whatever its original ending, so \r\n endings become \n and a
			// last line without a newline gains one.
			buffer.append(line + "\n");
		}
		return buffer.toString();
	}

	public static byte[] readBytes(File aFile) throws IOException {
		if (aFile == null) {
			throw new IOException("No file to read.");
		}
		try (InputStream in = new FileInputStream(aFile)) {
			return IOUtils.toByteArray(in);
		}
	}

	public static String readFile(File aFile) throws IOException {
		if (!aFile.exists()) {
			// A missing file reads as empty text instead of failing; characters are decoded with
			// the platform default charset, unlike readFileUTF8.
			return "";
		}
		try (BufferedReader reader = new BufferedReader(new FileReader(aFile))) {
			return readBuffer(reader);
		}
	}

	public static String readFile(String aFilePath) throws IOException {
		return readFile(new File(aFilePath));
	}

	public static String readFileUTF8(String aFilePath) throws IOException {
		return readFileUTF8(new File(aFilePath));
	}

	public static String readFileUTF8(File aFile) throws IOException {
		if (!aFile.exists()) {
			return "";
		}
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(aFile), "UTF8"))) {
			return readBuffer(reader);
		}
	}

	public static String readInputStream(InputStream aStream) throws IOException {
		return readBuffer(new BufferedReader(new InputStreamReader(aStream)));
	}

	public static String readInputStreamUTF8(InputStream aStream) throws IOException {
		return readBuffer(new BufferedReader(new InputStreamReader(aStream, "UTF8")));
	}

	public static Iterable<String> readInputStreamUTF8Lines(InputStream aStream) throws IOException {
		return IOUtils.readLines(aStream, "UTF8");
	}

	public static Properties readProperties(File aPropertiesFile) {

		Properties properties = new Properties();

		if (aPropertiesFile.exists()) {
			try (InputStreamReader reader = new InputStreamReader(new FileInputStream(
						aPropertiesFile), "UTF8")) {
				properties.load(reader);
			} catch (Exception ex) {
				BravelixLog.logError("Failed to process domain theme override properties: "
						+ aPropertiesFile.getAbsolutePath(), ex);
			}
		}

		return properties;
	}

	public static void removeFile(File aFile) {

		if (aFile.getName().equals(".") || aFile.getName().equals("..")) {
			return;
		}

		if (aFile.isDirectory()) {
			for (File subFile : aFile.listFiles()) {
				// Children are removed first because a directory can only be deleted once it is
				// empty.
				removeFile(subFile);
			}
		}

		aFile.delete();
	}

	public static String separator() {
		return System.getProperty("file.separator");
	}

	public static void write(String data, File outputFile) throws IOException {
		write(data, outputFile, false);
	}

	public static void write(String data, File outputFile, boolean append)
			throws IOException {
		// Uses the platform default charset; with append true the data is added to the end of an
		// existing file instead of replacing it.
		FileWriter writer = new FileWriter(outputFile, append);
		writer.write(data);
		writer.close();
	}

	public static void writeFileUTF8(String stringToWrite, File fileToWrite)
			throws IOException {
		FileOutputStream outStream = new FileOutputStream(fileToWrite);
		Writer out = new OutputStreamWriter(outStream, "UTF8");
		out.write(stringToWrite);
		out.close();
	}

	/**
	 * Writes what the URL answers to the file.
	 */
	public static void writeURL(String aUrl, File outputFile) throws IOException {
		try (InputStream stream = new URL(aUrl).openStream()) {
			writeInputStream(stream, outputFile);
		}
	}

	public static void writeInputStream(InputStream sourceStream,
			File outputFile) throws IOException {
		writeInputStream(sourceStream, outputFile, false);
	}

	public static void writeInputStream(InputStream sourceStream,
			File outputFile, boolean append) throws IOException {

		if (sourceStream == null) {
			throw new IOException(
					"No input stream provided to write to file: "
							+ outputFile.getPath());
		}

		FileOutputStream outStream = new FileOutputStream(outputFile, append);

		// Copies in blocks of up to 1024 bytes; read returns -1 only at the end of the stream, and
		// len can be shorter than the buffer on the last block.
		byte[] buf = new byte[1024];
		int len;
		while ((len = sourceStream.read(buf)) != -1) {
			outStream.write(buf, 0, len);
		}
		// The source stream is closed here, so callers hand it over and must not read from it
		// afterwards.
		sourceStream.close();

		outStream.flush();
		outStream.close();
	}

}
