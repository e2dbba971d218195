package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Masks the literal values of a MongoDB command in its JSON text form.
 */
@Singleton
public class MongoMasker {

    @Inject
    public MongoMasker() {
    }

    /**
     * Replaces each literal value (string, number, true, false, null) with '?', keeping field
     * names, constructor names such as ObjectId, brackets, separators and spacing:
     * {"find": "users", "filter": {"age": {"$gt": 30}}} gives {"find": ?, "filter": {"age": {"$gt": ?}}}.
     */
    public String generalizeQueryText(String text) {
        if (text == null) {
            return null;
        }
        int length = text.length();
        StringBuilder masked = new StringBuilder(length);
        int i = 0;
        while (i < length) {
            char c = text.charAt(i);
            if (isStructural(c) || Character.isWhitespace(c)) {
                masked.append(c);
                i++;
                continue;
            }
            int end = (c == '"' || c == '\'') ? endOfQuoted(text, i) : endOfBareToken(text, i);
            // A token followed by ':' is a field name, one followed by '(' names a constructor.
            char next = nextNonWhitespace(text, end);
            if (next == ':' || next == '(') {
                masked.append(text, i, end);
            } else {
                masked.append('?');
            }
            i = end;
        }
        return masked.toString();
    }

    private static boolean isStructural(char c) {
        return c == '{' || c == '}' || c == '[' || c == ']' || c == ':' || c == ',' || c == '(' || c == ')';
    }

    /**
     * Index just after the closing quote of the string starting at start, honouring backslash
     * escapes; the text's end when the string is not closed.
     */
    private static int endOfQuoted(String text, int start) {
        char quote = text.charAt(start);
        int i = start + 1;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\\') {
                i += 2;
            } else if (c == quote) {
                return i + 1;
            } else {
                i++;
            }
        }
        return text.length();
    }

    private static int endOfBareToken(String text, int start) {
        int i = start;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (isStructural(c) || Character.isWhitespace(c) || c == '"' || c == '\'') {
                break;
            }
            i++;
        }
        return i;
    }

    /**
     * The first character at or after from that is not whitespace, or 0 at the end of the text.
     */
    private static char nextNonWhitespace(String text, int from) {
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c)) {
                return c;
            }
        }
        return 0;
    }
}
