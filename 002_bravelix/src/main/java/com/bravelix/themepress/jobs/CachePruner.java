/*
 * Quartz job that calls RenderedPageCache.cleanCache each time it runs and does nothing else.
 */
package com.bravelix.themepress.jobs;

import com.atlassian.quartz.jobs.AbstractJob;
import com.bravelix.themepress.util.RenderedPageCache;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CachePruner extends AbstractJob {

  public void doExecute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
    RenderedPageCache.cleanCache();
  }
}
