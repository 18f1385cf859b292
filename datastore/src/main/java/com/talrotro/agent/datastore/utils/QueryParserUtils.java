package com.talrotro.agent.datastore.utils;

public class QueryParserUtils {

    // Syntax characters of the classic query parser, less the wildcards '*' and '?'
    private static final String SYNTAX_CHARACTERS = "\\+-!():^[]\"{}~|&/";

    /**
     * Escapes a user's value so that the classic query parser reads it as text. The wildcards '*' and '?' are kept,
     * and so are the escaped wildcards '\*' and '\?', which the parser reads as a literal '*' and '?'.
     *
     * @param value The user's value
     * @return The value to hand to the query parser
     */
    public static String escapeQueryParserValue(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length() && isWildcard(value.charAt(i + 1))) {
                escaped.append(c).append(value.charAt(++i));
            } else {
                if (SYNTAX_CHARACTERS.indexOf(c) >= 0 || Character.isWhitespace(c)) {
                    escaped.append('\\');
                }
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private static boolean isWildcard(char c) {
        return c == '*' || c == '?';
    }
}
