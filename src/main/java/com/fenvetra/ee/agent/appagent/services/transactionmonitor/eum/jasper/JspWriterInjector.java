/*
 * Splits page text at the first <head> and the first </body> after it. It then writes the pieces
 * through its base class's injectHeader and injectFooter, with each injector carrying the text
 * before and after its insertion point as its first and last bit. Writing goes by reflection to
 * the target's write(String), so any writer type with that method works.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.jasper;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Writes page text through any writer with write(String), such as a JSP writer.
 */
public class JspWriterInjector extends AJspInjector<String> {

    private static final Class[] WRITE_SIGNATURE = new Class[]{String.class};

    private final String firstBit;
    private final String lastBit;

    JspWriterInjector(String firstBit, String lastBit) {
        this.firstBit = firstBit;
        this.lastBit = lastBit;
    }

    // The header goes after <head>, the footer before </body>; text with neither is written as it is.
    public static void write(Object writer, String text, Object invokedObject) throws ReflectionException {
        int head = indexOf(text, "<head>", 0);
        int afterHead = head < 0 ? 0 : head + "<head>".length();
        int bodyEnd = indexOf(text, "</body>", afterHead);
        if (head < 0 && bodyEnd < 0) {
            ReflectionUtility.invokeMethod(writer, "write", WRITE_SIGNATURE, new Object[]{text});
            return;
        }
        // For "<html><head><title>t</title></head><body>x</body>", the header injector gets
        // "<html><head>" and no last bit. The footer injector gets
        // "<title>t</title></head><body>x" and "</body>". With no </body>, the middle runs to the
        // end and becomes the header injector's last bit.
        String middle = text.substring(afterHead, bodyEnd < 0 ? text.length() : bodyEnd);
        if (head >= 0) {
            new JspWriterInjector(text.substring(0, afterHead), bodyEnd < 0 ? middle : null)
                    .injectHeader(writer, null, text, invokedObject);
        }
        if (bodyEnd >= 0) {
            new JspWriterInjector(middle, text.substring(bodyEnd)).injectFooter(writer, null, text, invokedObject);
        }
    }

    /**
     * The search ignores case, so "<HEAD>" matches. It returns -1 when the tag does not occur at
     * or after from.
     */
    static int indexOf(String text, String tag, int from) {
        for (int i = from; i <= text.length() - tag.length(); i++) {
            if (text.regionMatches(true, i, tag, 0, tag.length())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String getFirstBit() {
        return firstBit;
    }

    @Override
    public String getLastBit() {
        return lastBit;
    }

    @Override
    public String convert(String originalValue) {
        return originalValue;
    }

    @Override
    public void _write(Object writer, String text) throws ReflectionException {
        ReflectionUtility.invokeMethod(writer, "write", WRITE_SIGNATURE, new Object[]{text});
    }
}
