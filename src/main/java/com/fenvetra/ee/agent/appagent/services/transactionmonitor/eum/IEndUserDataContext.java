package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

public interface IEndUserDataContext {

    // The script injected just after the page's head tag.
    String generateHeader();

    // Appends the script that goes before </body> to the buffer (a new one for null).
    StringBuilder generateFooter(StringBuilder buffer);

    void notifyInjectedHeader();

    void notifyAboutToInjectFooter();

    void notifyInjectedFooter();
}
