/*
 * Orders mixed result values by parsing each value's text as a BigDecimal, so Integer, Long,
 * Double and numeric strings compare alike, and falls back to string comparison otherwise; lists
 * recurse through the same comparison.
 */
package com.talrotro.agent.datastore.utils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

public class SortUtil {

    /**
     * Compares two values of a result. A missing value comes first, numbers (numeric text included) come before text
     * and order as numbers, text orders as text, and lists order element by element.
     */
    public static int compare(Object first, Object second) {
        if (first == null || second == null) {
            // Two nulls are equal; a lone null is smaller, e.g. compare(null, 5) is -1 and
            // compare(5, null) is 1.
            return first == null ? (second == null ? 0 : -1) : 1;
        }
        // Both sides must be lists; a list against a scalar falls through and compares by its
        // string form, e.g. "[a, b]".
        if (first instanceof List && second instanceof List) {
            return compareLists((List<?>) first, (List<?>) second);
        }

        Optional<BigDecimal> firstNumber = toNumber(first);
        Optional<BigDecimal> secondNumber = toNumber(second);
        if (firstNumber.isPresent() && secondNumber.isPresent()) {
            // BigDecimal.compareTo ignores scale, so 2 and "2.0" are equal; 10 against "9" gives
            // 1, where text comparison would give -1.
            return firstNumber.get().compareTo(secondNumber.get());
        }
        if (firstNumber.isPresent() || secondNumber.isPresent()) {
            // A number sorts before any text, e.g. compare(3, "abc") is -1.
            return firstNumber.isPresent() ? -1 : 1;
        }
        return String.valueOf(first).compareTo(String.valueOf(second));
    }

    private static int compareLists(List<?> first, List<?> second) {
        for (int i = 0; i < Math.min(first.size(), second.size()); i++) {
            int result = compare(first.get(i), second.get(i));
            if (result != 0) {
                return result;
            }
        }
        // When the shared elements are equal, the shorter list comes first: [1] before [1, 2].
        return Integer.compare(first.size(), second.size());
    }

    private static Optional<BigDecimal> toNumber(Object value) {
        try {
            // Parses the string form, so 12, 12L and "12" all give the same number; "NaN" or
            // "Infinity" from a Double throws NumberFormatException and counts as text.
            return Optional.of(new BigDecimal(String.valueOf(value)));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
