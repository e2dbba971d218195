package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/**
 * The end-user monitoring state of one request: the header and footer scripts injected into its
 * page, and whether they have been injected.
 */
public interface IEndUserDataContext {

    /**
     * The script injected just after the page's head tag.
     */
    String generateHeader();

    /**
     * Appends the script injected just before the end of the page's body to the given buffer, or
     * to a new one when it is null, and returns that buffer.
     */
    StringBuilder generateFooter(StringBuilder buffer);

    void notifyInjectedHeader();

    /**
     * Called before the footer is generated, so the footer can reflect the state at that point.
     */
    void notifyAboutToInjectFooter();

    void notifyInjectedFooter();
}
