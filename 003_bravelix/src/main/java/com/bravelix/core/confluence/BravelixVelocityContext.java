/*
 * Caches one map copy of the Confluence Velocity context, shared by all callers, and rebuilds it
 * lazily on the next read after a reset or after the 15-minute interval has passed. The age is
 * measured from the last reset, not from the last build.
 */
package com.bravelix.core.confluence;

import com.atlassian.confluence.setup.struts.ConfluenceVelocityManager;
import com.atlassian.confluence.velocity.ContextUtils;
import com.bravelix.core.log.BravelixLog;

import java.util.Date;
import java.util.Map;

import org.apache.velocity.context.Context;

public class BravelixVelocityContext {

    static protected Map<String, Object> defaultVelocityContext;
    /**
     * Starting at 0 makes the first read count as expired, so it stamps the current time before
     * building.
     */
    static protected long lastVelocityContextUpdate = 0;
    // Cached context is rebuilt after 15 minutes
    static protected final long VC_UPDATE_INTERVAL = 1000 * 60 * 15;

    static protected void checkDefaultVelocityContextExpiration() {
        // Example: a reset at time T keeps the cache until a read after T plus 900000 ms, which
        // resets again and restarts the window.
        if (new Date().getTime() - lastVelocityContextUpdate > VC_UPDATE_INTERVAL) {
            BravelixLog.logDebug( "BravelixVelocityContext default velocity context expired.");
            resetDefaultVelocityContext();
        }
    }
    
    synchronized static public Map<String, Object> getDefaultVelocityContext() {
        checkDefaultVelocityContextExpiration();
        if (defaultVelocityContext == null) {
            BravelixLog.logDebug( "Caching a new default velocity context.");
            Context context = ConfluenceVelocityManager.getConfluenceVelocityContext();
            // Every caller gets this same map instance until the next reset.
            defaultVelocityContext = ContextUtils.toMap(context);
        }
        return defaultVelocityContext;
    }

    synchronized static public void resetDefaultVelocityContext() {
        defaultVelocityContext = null;
        lastVelocityContextUpdate = new Date().getTime();
    }
}
