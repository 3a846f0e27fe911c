/*
 * Formats numbers with at most three decimal places and no trailing zeros, e.g. 3.0 as 3.
 */
package app.settings;

import app.catalogue.NumberFormatter;

import java.text.DecimalFormat;

public class DecimalFormatter extends NumberFormatter {

    private static final DecimalFormat format = new DecimalFormat("0.###");

    @Override
    public String format(double num) {
        return format.format(num);
    }
}
