/*
 * Decides whether a non-200 HTTP response status counts as an error for the current transaction,
 * reports it to the error monitor, and can count it per request URI. reportHTTPErrorCode returns
 * early on status 200, on a status outside the min/max bounds, while controller communication is
 * inactive, when the transaction already has an error code, or when the business transaction
 * context is already in an HTTP error. Otherwise it sets that in-error flag, which only
 * closeErrorReport clears, so calls must be paired. Per-URL counts sit in a bounded map keyed by
 * status code, each value holding a concurrent map from URI to atomic counter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class HTTPErrorCodeReporter {
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.HTTPErrorCodeInterceptorHelper");
  private static final String UNKNOWN_URL = "Uncategorized";
  private static final int HTTP_SUCCESS = 200;
  /**
   * A null bound means no limit on that side; both bounds are replaced together by
   * setMinMaxErrors.
   */
  private volatile ADInteger minError = null;
  private volatile ADInteger maxError = null;
  //This map is used only to count per URL HTTP Errors.
  private final ADConcurrentHashMap<HttpErrorCodeKey, HttpErrorCodeKey> httpErrorCounters;
  private final IConfigurationChannel configChannel;
  private final Lazy<ErrorMonitor> errorMonitor;
  private final Lazy<TransactionMonitoringService> tms;

  @Inject
  public HTTPErrorCodeReporter(Lazy<ErrorMonitor> errorMonitor,
                               Lazy<TransactionMonitoringService> tms,
                               IConfigurationChannel configChannel) {
    this.errorMonitor = errorMonitor;
    this.tms = tms;
    this.configChannel = configChannel;
    // Holds at most 500 status-code entries.
    this.httpErrorCounters = new BoundedConcurrentHashMap<HttpErrorCodeKey, HttpErrorCodeKey>(500, "TransactionMonitoringService", "HTTPErrorCodeInterceptorHelper-httpErrorCounters-limit");

  }

  /**
   * Clears the flag set in reportHTTPErrorCode; until then, later calls on the same context return
   * early.
   */
  public void closeErrorReport() {
   tms.get().getTransactionMonitorInstance().getBTContext().setInHttpErrorContext(false);
  }

  public void reportHTTPErrorCode(final int responseStatusCode, Object objServletResponse, URIExtractor wrapper) {
    if (responseStatusCode == HTTP_SUCCESS) { // No-op on HTTP 200s
      return;
    }

    // Bounds are inclusive: with min 400 and max 599, a 302 returns here, 404 passes, and 600
    // returns at the next check.
    if ((minError != null) && (responseStatusCode < minError.get())) {
      return;
    }

    if ((maxError != null) && (responseStatusCode > maxError.get())) {
      return;
    }

    if (!configChannel.isControllerCommunicationActive()) {
      return;
    }

    ICurrentTransactionContext currentTransaction =
            tms.get().getTransactionMonitorInstance().getCurrentTransaction();
    // Only the first reported error code per transaction counts; the flag is set at the end of a
    // successful report.
    if ((currentTransaction != null) && (currentTransaction.isErrorCodeSet())) {
      return;
    }

    if (tms.get().getTransactionMonitorInstance().getBTContext().isInHttpErrorContext()) {
      return;
    }

    // Set before any reporting, so a nested call returns above; the disabled-config return below
    // leaves it set until closeErrorReport.
    tms.get().getTransactionMonitorInstance().getBTContext().setInHttpErrorContext(true);

    if (logger.isDebugEnabled()) {
      logger.debug("reporting HTTP error code from error code interceptor [" + responseStatusCode+ "]");
    }

    boolean isTxError = false;
    boolean shouldCaptureURL = false;
    HttpErrorCodeConfig[] errorCodeConfigs = errorMonitor.get().getHttpErrorCodes();
    HttpErrorCodeConfig errorConfigToReport = null;
    // The first config whose isError matches wins; a matching disabled config stops everything,
    // including defaults and URL capture.
    for (final HttpErrorCodeConfig curErrorCodeConfig : errorCodeConfigs) {
      if (!curErrorCodeConfig.isError(responseStatusCode))
        continue;

      if (curErrorCodeConfig.isDisabled())
        return;

      isTxError = true;
      shouldCaptureURL = curErrorCodeConfig.isCaptureURL();
      errorConfigToReport = curErrorCodeConfig;
      break;
    }

    //The default HTTP Error codes get applied _only_ if there was no specified error code.
    if ((tms.get().getTransactionMonitorInstance().isEnableDefaultHTTPErrorCode()) && errorConfigToReport == null) {
      errorConfigToReport = HttpErrorCodeConfig.getStaticErrorCode(responseStatusCode);
      if (errorConfigToReport != null) {
        isTxError = true;
        shouldCaptureURL = errorConfigToReport.isCaptureURL();
      }
    }

    if (tms.get().getTransactionMonitorInstance().isCaptureErrorURLs() && shouldCaptureURL) {
      captureErrorURLs(responseStatusCode, objServletResponse, logger, wrapper);
    }

    // No config matched and no default applies, so nothing is reported and the transaction is not
    // marked.
    if (errorConfigToReport != null) {
      IErrorObject errorToReport = ErrorObjectFactory.getErrorObject(errorConfigToReport, String.valueOf(responseStatusCode));
      // A null from the factory also skips marking the transaction.
      if (errorToReport != null) {
        errorToReport.setErrorCode(responseStatusCode);
        errorToReport.setIsTransactionError(isTxError);
        errorMonitor.get().reportError(errorToReport);
        if (currentTransaction != null) {
          currentTransaction.setErrorCodeSet(true);
        }
      }
    }
  }

  /**
   * Passing null for either value removes that bound.
   */
  public void setMinMaxErrors(ADInteger min, ADInteger max) {
    this.minError = min;
    this.maxError = max;
  }

  private void captureErrorURLs(int responseStatusCode, Object servletResponse, IADLogger logger, URIExtractor uriExtractor) {
    // The URI recorded by HTTPInfo is preferred; the extractor on the response is the fallback.
    String servletRequestURI = HTTPInfo.getRequestURI();
    if (servletRequestURI != null) {
      if (logger.isDebugEnabled()) {
        logger.debug("Found URI from HTTPInfo: [" + responseStatusCode + "] " + servletRequestURI);
      }
    } else {
      servletRequestURI =  uriExtractor.getUri(logger, servletResponse);

      if (logger.isDebugEnabled()) {
        logger.debug("Found URI from ServletResponse: [" + responseStatusCode + "] " + ((servletRequestURI != null) ? servletRequestURI : "unknown"));
      }
    }
    if (servletRequestURI != null) {
      ADConcurrentHashMap<String, IAgentAtomicInteger> errorsByURLs = null;

      HttpErrorCodeKey httpErrorCodeKey = httpErrorCounters.get(new HttpErrorCodeKey(responseStatusCode));
      if (httpErrorCodeKey != null) {
        errorsByURLs = httpErrorCodeKey.getValue();
      }

      if (errorsByURLs == null) {
        // Two threads can both miss the lookup; putIfAbsent keeps one entry and the loser adopts
        // the winner's map.
        HttpErrorCodeKey tmpHttpErrorCodeKey = errorMonitor.get().getHttpErrorCodeKey(responseStatusCode);

        //putIfAbsent returns the already mapped key/value object, if any
        HttpErrorCodeKey existingMapKeyVal = httpErrorCounters.putIfAbsent(tmpHttpErrorCodeKey, tmpHttpErrorCodeKey);

        // another thread already placed the HttpErrorCodeKey/errorsByUrls into the map.
        //  If so, just reference it.

        if (existingMapKeyVal != null) {
          errorsByURLs = existingMapKeyVal.getValue();
        } else {
          errorsByURLs = tmpHttpErrorCodeKey.getValue();
        }
      }

      IAgentAtomicInteger errorCount = errorsByURLs.get(servletRequestURI);
      if (errorCount == null) {
          // Once a code already tracks the maximum number of distinct URIs, new ones are counted
          // under "Uncategorized". With a limit of 2 and /a and /b present, /c adds to
          // Uncategorized, so the map can hold one entry beyond the limit.
          if (errorsByURLs.size() >= errorMonitor.get().getMaxUrlsKeptPerErrorCode()) {
            servletRequestURI = UNKNOWN_URL;
            errorCount = errorsByURLs.get(servletRequestURI); //lookup uncategorized count
          }

          if (errorCount == null) {
            errorCount = new AgentAtomicIntegerImpl(0);
            // As above, a racing thread's counter wins if it got there first, so no increment is
            // lost.
            IAgentAtomicInteger existingCount = errorsByURLs.putIfAbsent(servletRequestURI, errorCount);

            //see if another thread has already inserted a count.  If so, assign this thread's counter to it.
            if (existingCount != null) {
              errorCount = existingCount;
            }
          }
      }
      errorCount.incrementAndGet();
    }
  }

  /**
   * Returns the live map itself, so callers see and share ongoing updates.
   */
  public ADConcurrentHashMap<HttpErrorCodeKey, HttpErrorCodeKey> getAllErrorURLs() {
     return httpErrorCounters;
  }
}
