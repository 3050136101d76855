/*
 * Checks how PaymentModel builds ui_date from the given date text, depending on the static
 * ConstantsFlavors.jalaliDate and on the constructor's last flag.
 */
package com.sytelor.app.charsoogh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rnad.imi24.app.ConstantsFlavors;
import com.sytelor.app.charsoogh.data.PaymentModel;

import org.junit.After;
import org.junit.Test;

public class PaymentModelTest {
    @After
    public void restoreFlavour() {
        // jalaliDate is static and shared by every test, so it is set back after each one.
        ConstantsFlavors.jalaliDate = true;
    }

    @Test
    public void showsThePaymentDateInTheJalaliCalendar() {
        PaymentModel payment = new PaymentModel("اشتراک", "50000", "۱۵ دسامبر ۲۰۲۶", "", "paid", null, false);
        assertEquals("سه‌شنبه 24 آذر", payment.ui_date);
    }

    @Test
    public void leavesAnUnreadableDateEmptyAndShowsTheDateAsGivenWithJalaliOff() {
        // A date text in an unexpected form leaves ui_date null instead of failing.
        assertNull(new PaymentModel("اشتراک", "50000", "2026-12-15", "", "paid", null, false).ui_date);

        ConstantsFlavors.jalaliDate = false;
        assertEquals("2026-12-15", new PaymentModel("اشتراک", "50000", "2026-12-15", "", "paid", null, false).ui_date);
        // With the last argument true the date is still converted, even with the flag off.
        assertEquals("سه‌شنبه 24 آذر", new PaymentModel("اشتراک", "50000", "۱۵ دسامبر ۲۰۲۶", "", "paid", null, true).ui_date);
    }
}
