/*
 * Produces themed PNG icons from image attachments on an icon library page and caches each
 * rendering as a file under the Confluence temp directory. getIcon resolves theme color keys to
 * values and builds a file path that encodes every rendering parameter. It renders the file
 * through IconMaker only when the file is missing and the user is not anonymous, so anonymous
 * callers get the path whether or not the file exists. The placeholder name uses a bundled image
 * instead of an attachment. clearIconCache deletes an icon's whole folder of renderings.
 */
package com.bravelix.themepress.icons;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.draw.IconMaker;
import com.bravelix.themepress.settings.ThemeProperties;
import com.bravelix.themepress.util.ThemePress;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

public class IconLibrary
	{

	/**
	 * Icon size options.
	 */
	public static final String ICON_SIZE_SMALL = "small";
	public static final String ICON_SIZE_MEDIUM = "medium";
	public static final String ICON_SIZE_LARGE = "large";

	/**
	 * Used for unspecified library image.
	 */
	public static final String PLACEHOLDER_ICON_NAME =
			"___unspecified_library_icon___";

	/**
	 * Defaults for properties of the icon.
	 */
	public static final String DEFAULT_IMAGE_COLOR = "primaryColor";
	public static final String DEFAULT_FIELD_COLOR = "transparent";
	public static final String DEFAULT_BORDER_COLOR = "transparent";

	public static void clearIconCache(String iconName)
			throws IOException
		{
		// The folder lookup creates the folder when it is missing, so the existence check normally
		// succeeds and removes every color and size variant of the icon.
		File cache = IconLibrary.getIconStorageFolder(iconName);
		synchronized(iconName)
			{
			if(cache.exists())
				{
				BravelixFile.removeFile(cache);
				}
			}
		}

	protected static void generateIcon(
			File iconFile,
			String iconName,
			String imageRGB,
			int iconSize,
			int imageSize,
			String fieldRGB,
			int fieldSize,
			int fieldRadius,
			String borderRGB,
			float borderWidth)
			throws IOException
		{
		// The placeholder name reads the bundled placeholder image; any other name reads the
		// library attachment with that name.
		final BufferedImage iconImage =
				PLACEHOLDER_ICON_NAME.equals(iconName) ?
						ImageIO.read(ThemeResourceServlet.themeResource(
								"/images/library-icon-placeholder.png")) :
						readIconLibraryAttachment(iconName);
		final BufferedImage outputImage =
				IconMaker.renderIcon(
						iconImage,
						imageRGB,
						iconSize,
						imageSize,
						fieldRGB,
						fieldSize,
						fieldRadius,
						borderRGB,
						borderWidth);
		// save logs write failures instead of throwing them, so an IOException here can only come
		// from reading the bundled placeholder.
		save(outputImage, iconFile);
		}

	public static String defaultIconSize(String iconName)
		{
		// The placeholder defaults to small and every library icon defaults to medium.
		return PLACEHOLDER_ICON_NAME.equals(iconName) ?
				ICON_SIZE_SMALL :
				ICON_SIZE_MEDIUM;
		}

	/**
	 * Get the default themed icon URL, using the first library icon when there is one.
	 */
	public static String defaultIconUrl(String themeName)
		{
		// The URL is the context path, the themed-icon servlet path, the theme name, "/" and an
		// icon name.
		String url = Confluence.getContextPath() +
				"/plugins/servlet/themepress/brikitservlet/library/icons/themed/" +
				themeName + "/";
		String firstLibrary =
				IconLibrary.getIconLibraryAttachmentNames().first();
		// When the library yields no set name, the placeholder name is used instead.
		url += BravelixString.isSet(firstLibrary) ?
				firstLibrary :
				PLACEHOLDER_ICON_NAME;
		return url;
		}

	public static File getIcon(
			String themeName,
			String iconName,
			String imageColorKey,
			int iconSize,
			int imageSize,
			String fieldColorKey,
			int fieldSize,
			int fieldRadius,
			String borderColorKey,
			float borderWidth)
			throws IOException
		{
		final ThemeProperties themeProperties =
				ThemeProperties.getThemeProperties(themeName);
		final String imageColor = themeProperties.getColorValue(imageColorKey);
		// Empty field or border keys resolve to "", so getIconPath still receives non-null
		// strings.
		final String fieldColor =
				BravelixString.isSet(fieldColorKey) ?
						themeProperties.getColorValue(fieldColorKey) :
						"";
		final String borderColor =
				BravelixString.isSet(borderColorKey) ?
						themeProperties.getColorValue(borderColorKey) :
						"";
		final File iconFile =
				getIconPath(
						iconName,
						imageColor,
						iconSize,
						imageSize,
						fieldColor,
						fieldSize,
						fieldRadius,
						borderColor,
						borderWidth);

		// Anonymous users never trigger rendering; they only receive the file path.
		if(!Confluence.isAnonymousUser())
			{
			synchronized(iconName)
				{
				// Existence is checked inside the block, so a file that another caller has already
				// written is not rendered again.
				if(!iconFile.exists())
					{
					generateIcon(
							iconFile,
							iconName,
							imageColor,
							iconSize,
							imageSize,
							fieldColor,
							fieldSize,
							fieldRadius,
							borderColor,
							borderWidth);
					}
				}
			}
		return iconFile;
		}

	public static File getIconStorageFolder(String iconName) throws IOException
		{
		// Renderings live under <temp>/bravelix/icons/<iconName>.
		File bravelixFolder =
				BravelixFile.getConfluenceTempDirectoryPath("bravelix");
		File imageFolder = new File(bravelixFolder, "icons");
		File iconFolder = new File(imageFolder, iconName);
		BravelixFile.ensurePathExists(iconFolder);
		return iconFolder;
		}

	public static String getIconLibraryPageTitle()
		{
		return ".bravelix.icons";
		}

	public static Attachment getIconLibraryAttachment(String iconName)
		{
		return Confluence.getImageAttachment(
				getIconLibraryPage(), iconName);
		}

	public static BravelixList<String> getIconLibraryAttachmentNames()
		{
		BravelixList<String> names = new BravelixList<String>();
		for(Attachment attachment : getIconLibraryAttachments())
			{
			// Extensions are dropped, so "star.png" is listed as "star"; that form is the name the
			// other methods pass to the attachment lookup.
			names.add(BravelixFile.nameWithoutExtension(attachment.getFileName()));
			}
		return names;
		}

	public static List<Attachment> getIconLibraryAttachments()
		{
		return Confluence.getImageAttachments(getIconLibraryPage());
		}

	public static Page getIconLibraryPage()
		{
		return ThemePress.getArchitectPage(getIconLibraryPageTitle());
		}

	public static File getIconPath(
			String iconName,
			String imageColor,
			int iconSize,
			int imageSize,
			String fieldColor,
			int fieldSize,
			int fieldRadius,
			String borderColor,
			float borderWidth)
			throws IOException
		{
		// Every parameter goes into the file name, so each variant gets its own file: "star",
		// "#336699", 32, 24, "#ffffff", 32, 4, "#000000" and 1.0f give
		// star_336699_32_24_ffffff_32_4_000000_1.0.png.
		BravelixList<Object> bits = new BravelixList<Object>();
		bits.add(iconName);
		// The leading "#" is stripped so it never appears in file names; all three colors must be
		// non-null.
		bits.add(imageColor.startsWith("#") ?
				imageColor.substring(1) : imageColor);
		bits.add(iconSize);
		bits.add(imageSize);
		bits.add(fieldColor.startsWith("#") ?
				fieldColor.substring(1) : fieldColor);
		bits.add(fieldSize);
		bits.add(fieldRadius);
		bits.add(borderColor.startsWith("#") ?
				borderColor.substring(1) : borderColor);
		bits.add(borderWidth);
		return new File(
				getIconStorageFolder(iconName),
				bits.join("_") + ".png");
		}

	public static BufferedImage readIconLibraryAttachment(String iconName)
		{
		Attachment iconFile = getIconLibraryAttachment(iconName);
		// Returns null when the library page has no image attachment with that name.
		return
				iconFile == null ?
						null :
						Confluence.readImageAttachment(iconFile);
		}

	public static void save(BufferedImage image, File file)
		{
		try
			{
			ImageIO.write(image, "png", file);
			}
		catch(IOException ex)
			{
			BravelixLog.logError(
					"Fail to write image file: " + file.getPath(),
					ex);
			}
		}

	}
