/*
 * Tracks end-user monitoring for one transaction: whether it is enabled, the script URL, whether
 * the header and footer went in, and the BT name and GUID for the footer. An injector calls
 * generateHeader and notifyInjectedHeader, then notifyAboutToInjectFooter, generateFooter and
 * notifyInjectedFooter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

/**
 * The EUM state of one request: settings eum-enabled and eum-script-url, and what was injected.
 */
public class EndUserDataContext implements IEndUserDataContext {

    private final ICurrentTransactionContext transaction;
    private final boolean enabled;
    private final String scriptUrl;
    private boolean headerInjected;
    private boolean footerInjected;
    private String btName;
    private String requestGUID;

    public EndUserDataContext(ICurrentTransactionContext transaction, IConfigManager config) {
        this.transaction = transaction;
        // Only the text "true", in any case, enables monitoring, and it is never enabled without a
        // transaction.
        this.enabled = transaction != null && Boolean.parseBoolean(config.getNodeProperty("eum-enabled"));
        String url = config.getNodeProperty("eum-script-url");
        this.scriptUrl = url == null || url.isEmpty() ? "/eum/eum.js" : url;
    }

    public boolean isFor(ICurrentTransactionContext ctc) {
        // Compares by identity, not equals, so it matches only the exact context object.
        return transaction == ctc;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isHeaderInjected() {
        return headerInjected;
    }

    public boolean isFooterInjected() {
        return footerInjected;
    }

    @Override
    public String generateHeader() {
        return "<script>window.eumPageStart=new Date().getTime();</script><script src=\""
                + scriptUrl.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"></script>";
    }

    @Override
    public StringBuilder generateFooter(StringBuilder buffer) {
        StringBuilder footer = buffer == null ? new StringBuilder() : buffer;
        // When no about-to-inject call came first, the names are captured now. The given buffer is
        // appended to, not copied.
        if (btName == null) {
            notifyAboutToInjectFooter();
        }
        return footer.append("<script>window.eumPage={bt:\"").append(escape(btName)).append("\",guid:\"")
                .append(escape(requestGUID)).append("\"};</script>");
    }

    @Override
    public void notifyInjectedHeader() {
        headerInjected = true;
    }

    // The footer names the BT and request as they are now.
    @Override
    public void notifyAboutToInjectFooter() {
        // The footer shows the transaction as it was at this call, not at the later generateFooter
        // call.
        btName = transaction == null ? "" : transaction.getBusinessTransaction().getName();
        requestGUID = transaction == null ? "" : transaction.getRequestGUID();
    }

    @Override
    public void notifyInjectedFooter() {
        footerInjected = true;
    }

    // Safe inside a quoted JavaScript string in a page.
    private static String escape(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c");
    }
}
