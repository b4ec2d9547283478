/*
 * Stores rendered page HTML as files under page_cache/<page id>/<mobile|desktop>/<version>/<user
 * hash>.html. Readers and writers lock on the interned absolute path string of the target file, so
 * access to one file is serialized within this JVM. Entries expire on read, or during a cleanCache
 * walk, when they are older than the reset timestamp or more than CACHE_TIME_LIMIT minutes old.
 */
package com.bravelix.themepress.util;

import com.atlassian.confluence.pages.Page;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixMobile;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import org.apache.commons.codec.digest.DigestUtils;

public class RenderedPageCache
{
   protected static final String CACHE_DIR = "page_cache";
   protected static final String FILE_EXT = ".html";

   /**
    * Compared against whole minutes after integer division. A file 30 minutes 59 seconds old
    * counts as 30 and is kept; at 31 minutes it is removed.
    */
   protected static final long CACHE_TIME_LIMIT = 30; // 30 minutes
   
   /**
    * Starts at class load time, so files written before then are discarded on their first read.
    * resetCache moves it forward to invalidate everything written so far.
    */
   protected static long resetCacheTimestamp = new Date().getTime();
   
   public static void cacheContent(String content, Page aPage)
   {
      File cacheFile = cacheLocationWithUser(aPage);
      /**
       * Synchronizes on the path string of the cache file. This is
       * opportunistic only and doesn't guarantee locking of the file.
       */
      synchronized (cacheFile.getAbsolutePath().intern())
      {
         try
         {
            File location = cacheLocationWithVersion(aPage);
            // The version directory is passed here, and it is the parent folder of cacheFile.
            BravelixFile.ensurePathExists(location);
            BravelixFile.writeFileUTF8(content, cacheFile);
         }
         catch (IOException ex)
         {
            BravelixLog.logError("Failed to write page content cache at " //
                  + cacheFile.getAbsolutePath(), ex);
         }
      }
   }

   protected static File cacheLocation(Page aPage)
   {
      File pageLocation = new File(cacheLocation(), aPage.getIdAsString());
      // Phones and desktops are cached separately.
      return new File(pageLocation, BravelixMobile.isPhone() ? "mobile" : "desktop");
   }

   protected static File cacheLocation()
   {
      return BravelixFile.getBravelixFile(CACHE_DIR);
   }

   protected static File cacheLocationWithUser(Page aPage)
   {
      String userHash;
      if (Confluence.isAnonymousUser())
      {
         // All anonymous visitors share the file "0.html". Each logged-in user gets a file named
         // by the SHA-256 hex of their user name, so user names do not appear in the file path.
         userHash = "0";
      }
      else
      {
         userHash = DigestUtils.sha256Hex(Confluence.getConfluenceUser().getName());
      }
      return new File(cacheLocationWithVersion(aPage), userHash + FILE_EXT);
   }

   protected static File cacheLocationWithVersion(Page aPage)
   {
      new Date().getTime();
      int version = 0;
      // Users who can edit the page get a directory for the current page version, so a new version
      // lands in a new directory. All other users share directory "0".
      if (Confluence.canEdit(aPage))
      {
         version = aPage.getVersion();
      }
      return new File(cacheLocation(aPage), Integer.toString(version));
   }

   public static String cachedContent(Page aPage)
   {
      File cacheFile = cacheLocationWithUser(aPage);
      synchronized (cacheFile.getAbsolutePath().intern())
      {
         try
         {
            if (!cacheFile.exists())
            {
               return null;
            }

            // The expiration check can delete the file, so it is tested for existence again before
            // it is read.
            checkCacheExpirationIgnoringSynchronization(cacheFile);
            if (!cacheFile.exists())
            {
               return null;
            }
            return BravelixFile.readFileUTF8(cacheFile);
         }
         catch (IOException ex)
         {
            BravelixLog.logError("Failed to read cached page content at " //
                  + cacheFile.getAbsolutePath(), ex);
            return null;
         }
      }
   }

   protected static void checkCacheExpirationIgnoringSynchronization(File cacheFile)
   {
      // Anything written before the last reset is removed whatever its age.
      if (cacheFile.lastModified() < getResetCacheTimestamp())
      {
         BravelixFile.removeFile(cacheFile);
         return;
      }
      long minutesOld = (new Date().getTime() - cacheFile.lastModified()) / (1000 * 60);
      if (minutesOld > CACHE_TIME_LIMIT)
      {
         BravelixFile.removeFile(cacheFile);
      }
   }

   protected static long getResetCacheTimestamp()
   {
      return resetCacheTimestamp;
   }
   
   protected static void cleanCache(File cacheFile)
   {
      // Entries named "." or ".." are skipped.
      if (cacheFile.getName().equals(".")
            || cacheFile.getName().equals(".."))
      {
         return;
      }

      if (cacheFile.isDirectory())
      {
         File[] fileList = cacheFile.listFiles();
         if (fileList != null)
         {
            for (File file : fileList)
            {
               cleanCache(file);
            }
            // The length is taken from the listing made before the recursion. A directory that
            // only becomes empty during this pass is therefore removed on a later pass.
            if (fileList.length == 0)
            {
               cacheFile.delete();
            }
         }
      }
      else if (cacheFile.getAbsolutePath().endsWith(FILE_EXT))
      {
         synchronized (cacheFile.getAbsolutePath().intern())
         {
            checkCacheExpirationIgnoringSynchronization(cacheFile);
         }
      }
   }
   
   public static void cleanCache()
   {
      cleanCache(cacheLocation());
   }

   public static void resetCache()
   {
      resetCacheTimestamp = new Date().getTime();
   }
}
