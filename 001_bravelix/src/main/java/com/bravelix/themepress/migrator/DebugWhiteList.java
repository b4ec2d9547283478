/*
 * Supplies the space keys that the migration steps walk. A file named whitelist.spaces in the
 * Confluence home, when present, is read as one key per line. When the file is absent or has no
 * lines, every current and archived space key is used instead. Each call reads the file again and
 * replaces the cached static list.
 */
package com.bravelix.themepress.migrator;

import com.atlassian.confluence.spaces.SpaceStatus;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.migrator.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DebugWhiteList
	{
	protected static final String SPACES_WHITELIST_FILENAME = "whitelist.spaces";

	/**
	 * Overwritten on every getSpacesWhiteList call, so it only ever holds the latest result.
	 */
	protected static List<String> spacesWhiteList;

	public static List<String> getSpacesWhiteList() throws IOException
		{
		spacesWhiteList = readSpacesWhiteList();
		// A whitelist file with no lines also lands here, so an empty file means all spaces, not
		// none.
		if (spacesWhiteList.isEmpty())
			{
			spacesWhiteList.addAll(Confluence.getSpaceManager().getAllSpaceKeys(SpaceStatus.CURRENT));
			spacesWhiteList.addAll(Confluence.getSpaceManager().getAllSpaceKeys(SpaceStatus.ARCHIVED));
			}
		return spacesWhiteList;
		}

	/* Read SPACES whitelist file from disk if it exists. */
	protected static List<String> readSpacesWhiteList() throws IOException
		{
		File spacesFile = getWhiteListPropertiesFile(DebugWhiteList.SPACES_WHITELIST_FILENAME);

		// getWhiteListPropertiesFile already returns null for a missing file, and both checks lead
		// to the empty list below.
		if (spacesFile != null && spacesFile.exists())
			{
			Logger.info("CONFIG :: Reading Spaces WhiteList from file: " + spacesFile.getAbsolutePath());

			int spacesCount = 0;
			List<String> spacesList = new ArrayList<String>();
			BufferedReader reader = null;

			try
				{
				reader = new BufferedReader(new FileReader(spacesFile.getAbsolutePath()));
				String line = null;
				while ((line = reader.readLine()) != null)
					{
					// count spaces present in whitelist.spaces
					spacesList.add(line);
					spacesCount++;
					}
				reader.close();
				}
			catch (FileNotFoundException e)
				{
				Logger.error("Spaces WhiteList file (" + SPACES_WHITELIST_FILENAME + ") not found in Conf_Home!");
				// The exception is rethrown after logging, so the calling migration step stops
				// instead of falling back to all spaces.
				throw e;
				}
			catch (IOException e)
				{
				Logger.error("IO Error reading Spaces WhiteList file. Check logs for stack trace.");
				e.printStackTrace();
				throw e;
				}
			Logger.info("CONFIG :: Finished reading Spaces WhiteList. Found " + spacesCount + " items.");
			return spacesList;
			}
		return new ArrayList<String>();
		}

	protected static File getWhiteListPropertiesFile(String whiteListFileName) throws IOException
		{
		File propertiesFile = new File(Confluence.getBootstrapManager().getConfluenceHome(), whiteListFileName);
		if (!propertiesFile.exists())
			{
			return null;
			}
		else
			{
			return propertiesFile;
			}
		}
	}
