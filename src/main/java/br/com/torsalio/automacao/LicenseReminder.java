/*
 * Checks ISO-format date strings and reports how many days remain until an expiry date, but only
 * when that date is zero to ten days after the given day.
 */
package br.com.torsalio.automacao;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public final class LicenseReminder {
    private LicenseReminder() {
    }

    public static boolean validDate(String valor) {
        try {
            LocalDate.parse(valor);
            return true;
        } catch (Exception e) {
            // Any parse failure, null input included, counts as invalid.
            return false;
        }
    }

    // Days left until expiry when between 0 and 10, otherwise null (also on invalid dates)
    public static Long remaining(String hoje, String validade) {
        try {
            long restante = ChronoUnit.DAYS.between(LocalDate.parse(hoje), LocalDate.parse(validade));
            // An expiry five days ahead yields 5, while one a day past yields -1 and so null.
            return restante >= 0 && restante <= 10 ? restante : null;
        } catch (Exception e) {
            return null;
        }
    }
}
