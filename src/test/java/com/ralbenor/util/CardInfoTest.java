/*
 * Tests CardInfo's lookup of a card's BIN in the table under the cardinfo directory, and its
 * checks on the request around it. doc() builds a request with a one-year expiry and lets each
 * test replace single fields. strict() attaches a strict CardInfo, requires the lookup to succeed
 * and returns the validation result. assertFails expects exactly one failed check of a given kind.
 * Strict mode returns failures as a BadRequest; lenient mode only logs them.
 */
package com.ralbenor.util;

import static org.junit.jupiter.api.Assertions.*;

import com.ralbenor.client.Amount;
import com.ralbenor.client.errors.BadAmount;
import com.ralbenor.client.errors.BadCardField;
import com.ralbenor.client.errors.BadCardNumber;
import com.ralbenor.client.errors.BadCurrency;
import com.ralbenor.client.errors.BadExpiryDate;
import com.ralbenor.client.errors.BadIssueNumber;
import com.ralbenor.client.errors.BadRequest;
import com.ralbenor.client.errors.BadStartDate;
import com.ralbenor.errors.ErrorReport;

import java.nio.file.Path;
import java.util.Calendar;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CardInfoTest {

    private static final String CARD = "Request.Transaction.CardTxn.Card.";
    private static final String AMOUNT = "Request.Transaction.TxnDetails.amount";

    /**
     * The current month moved by add months, as MM/YY; month(12) is this month next year and
     * month(-1) is last month.
     */
    private static String month(int add) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, add);
        return Misc.calendarString(c);
    }

    /** A request for the given card, expiring in a year, with each path and value pair replacing the default. */
    private static XMLDocument doc(String pan, String... fields) throws Exception {
        XMLDocument doc = new XMLDocument();
        doc.set(new Amount("10.00", null));
        doc.set(CARD + "pan", pan);
        doc.set(CARD + "expirydate", month(12));
        // Fields come in path and value pairs. The old node is deleted first because set adds a
        // further node rather than replacing it, and a null value leaves the field removed.
        for (int i = 0; i < fields.length; i += 2) {
            doc.delete(fields[i]);
            if (fields[i + 1] != null) doc.set(fields[i], fields[i + 1]);
        }
        return doc;
    }

    private static BadRequest strict(XMLDocument doc) {
        CardInfo info = new CardInfo("cardinfo");
        info.setStrict(true);
        // A null result means the BIN was found, which validation needs.
        assertNull(doc.setCardInfo(info));
        return info.validateCardInfo();
    }

    private static BadRequest strict(String pan, String... fields) throws Exception {
        return strict(doc(pan, fields));
    }

    private static void assertFails(BadRequest request, Class type, String message) {
        assertNotNull(request, message);
        ErrorReport[] reports = request.getErrorReports();
        assertEquals(1, reports.length, request.getMessage());
        assertEquals(type, reports[0].getClass());
        // Only the start is matched, because a message can carry the bad value after it, as the
        // lenient log test shows.
        assertTrue(reports[0].getMessage().startsWith(message), reports[0].getMessage());
    }

    @Test
    void findsEachBinOfTheTable() throws Exception {
        // Columns: number, scheme, expected length, start date required, issue number digits,
        // cpass required, multi-currency.
        Object[][] table = {
            { "4444333322221111", "VISA", 16, false, null, false, true },
            { "4111111111111111", "VISA", 16, false, null, false, false },
            { "5555555555554444", "MASTERCARD", 16, false, null, false, false },
            { "6759649826438453", "MAESTRO", 16, true, 1, false, false },
            { "371449635398431", "AMEX", 15, false, null, true, false },
        };
        for (Object[] row : table) {
            CardInfo info = new CardInfo("cardinfo");
            XMLDocument doc = doc((String) row[0]);
            assertNull(doc.setCardInfo(info), (String) row[0]);
            assertEquals(row[1], info.getScheme());
            assertEquals("Test Issuer", info.getIssuer());
            assertEquals("GBR", info.getCountry());
            assertEquals(row[2], info.getPanLength());
            assertEquals(row[3], info.isStartDateRequired());
            assertEquals(row[4], info.getIssueDigits());
            assertEquals(row[5], info.isCpassRequired());
            assertEquals(row[6], info.isMultiCurrency());
            assertFalse(info.isLidSupported());
            Element libraries = doc.getJDOMDocument().getRootElement().getChild("UserAgent").getChild("Libraries");
            // The lookup adds CardInfo as the second lib, after the XMLDocument entry that every
            // request starts with.
            assertEquals("CardInfo", ((Element) libraries.getChildren("lib").get(1)).getText());
        }
        // On Linux, /proc/self/fd lists each descriptor this process has open; none may still
        // point to the table file once all lookups are done.
        for (java.io.File fd : new java.io.File("/proc/self/fd").listFiles())
            assertFalse(fd.getCanonicalPath().endsWith("CardInfo2.bin"), "CardInfo2.bin is left open");
    }

    @Test
    void reportsCardsItCannotLookUp(@TempDir Path empty) throws Exception {
        for (String pan : new String[] { "4000000000000002", "9999999999999995" }) {
            CardInfo info = new CardInfo("cardinfo");
            info.setStrict(true);
            // An unknown BIN yields a message instead of an exception, and strict validation then
            // has nothing to report.
            assertEquals("Bin number not in range.", doc(pan).setCardInfo(info).getMessage(), pan);
            assertNull(info.validateCardInfo());
            // The same instance can be attached again. This lookup succeeds and makes it defined,
            // so its checks run and catch the bad check digit.
            assertNull(doc("4111111111111112").setCardInfo(info), pan);
            assertTrue(info.isDefined(), pan);
            assertFails(info.validateCardInfo(), BadCardNumber.class, "CardNumber Failed Luhn Check");
        }
        // Five digits are too few to form the six-digit BIN.
        assertEquals("Card length less that 6 digits.", doc("44443").setCardInfo(new CardInfo("cardinfo")).getMessage());
        assertEquals("Cannot locate card number from document.",
            doc("4444333322221111", CARD + "pan", null).setCardInfo(new CardInfo("cardinfo")).getMessage());
        // An empty directory has no table file to read.
        assertEquals("Unable to read database file",
            doc("4444333322221111").setCardInfo(new CardInfo(empty.toString())).getMessage());
    }

    @Test
    void checksTheLuhnDigit() throws Exception {
        // Spaces inside the number are accepted.
        assertNull(strict("5555 5555 5555 4444"));
        // Only the check digit changed, from 4 to 5. That digit is not doubled, so the Luhn sum
        // moves by one and can no longer be a multiple of ten.
        assertFails(strict("5555555555554445"), BadCardNumber.class, "CardNumber Failed Luhn Check");
    }

    @Test
    void checksThePanLengthAgainstTheTable() throws Exception {
        // A known BIN with one digit missing gets a message naming both lengths, while the
        // 11-digit number gets the generic length message.
        assertFails(strict("555555555555444"), BadCardNumber.class, "Card length was 15, but we were expecting 16");
        assertFails(strict("55555555555"), BadCardNumber.class, "Card number invalid length");
    }

    @Test
    void checksTheAmount() throws Exception {
        assertNull(strict("4111111111111111", AMOUNT, "0.99"));
        assertFails(strict("4111111111111111", AMOUNT, "ten"), BadAmount.class, "Amount field contains non-numerics");
        assertFails(strict("4111111111111111", AMOUNT, "-1.00"), BadAmount.class, "Amount field must not be negative");
    }

    @Test
    void checksTheExpiryDate() throws Exception {
        // A card is valid through its expiry month, so the current month passes and the previous
        // one fails.
        assertNull(strict("4111111111111111", CARD + "expirydate", month(0)));
        assertFails(strict("4111111111111111", CARD + "expirydate", month(-1)), BadExpiryDate.class, "Card has expired");
        assertFails(strict("4111111111111111", CARD + "expirydate", month(-12)), BadExpiryDate.class, "Card has expired");
        // The month needs two digits, the slash is the only separator accepted, and 13 is out of
        // range.
        assertFails(strict("4111111111111111", CARD + "expirydate", "1/30"), BadExpiryDate.class, "Date is not in MM/YY format");
        assertFails(strict("4111111111111111", CARD + "expirydate", "12-30"), BadExpiryDate.class, "You must use / as the Separator");
        assertFails(strict("4111111111111111", CARD + "expirydate", "13/30"), BadExpiryDate.class, "Month of 13 is not valid");
    }

    @Test
    void checksTheStartDateWhereTheCardNeedsOne() throws Exception {
        String maestro = "6759649826438453";
        String issue = CARD + "issuenumber";
        // A start date this month or 13 months back passes; next month or next year is in the
        // future.
        assertNull(strict(maestro, CARD + "startdate", month(0), issue, "1"));
        assertNull(strict(maestro, CARD + "startdate", month(-13), issue, "1"));
        assertFails(strict(maestro, issue, "1"), BadStartDate.class, "Start Date required but not in document.");
        assertFails(strict(maestro, CARD + "startdate", month(1), issue, "1"), BadStartDate.class, "Card Start Date in the future");
        assertFails(strict(maestro, CARD + "startdate", month(12), issue, "1"), BadStartDate.class, "Card Start Date in the future");
        assertFails(strict(maestro, CARD + "startdate", "1x/20", issue, "1"), BadStartDate.class, "A non-numeric was used");
    }

    @Test
    void checksTheIssueNumberWhereTheCardNeedsOne() throws Exception {
        String maestro = "6759649826438453";
        // The same card without an issue number, or with a non-numeric one, fails on that field
        // only.
        assertFails(strict(maestro, CARD + "startdate", month(0)), BadIssueNumber.class, "Needed an issue number, but did not get one.");
        assertFails(strict(maestro, CARD + "startdate", month(0), CARD + "issuenumber", "x"), BadIssueNumber.class,
            "Issue number field contains non-numeric data");
    }

    @Test
    void checksTheCpassWhereTheCardNeedsIt() throws Exception {
        assertNull(strict("371449635398431", CARD + "cpass", "pass"));
        // This card needs cpass, so leaving it out is the single failure.
        assertFails(strict("371449635398431"), BadCardField.class, "CPASS field required, but not supplied.");
    }

    @Test
    void checksTheCurrencyAgainstMultiCurrencySupport() throws Exception {
        for (String pan : new String[] { "4111111111111111", "4444333322221111" }) {
            // The default amount is removed so that set(Amount) writes the only amount node, now
            // with a currency.
            XMLDocument doc = doc(pan, AMOUNT, null);
            doc.set(new Amount("10.00", "EUR"));
            BadRequest request = strict(doc);
            // The multi-currency card accepts EUR, and the other card rejects it.
            if (pan.startsWith("4444")) assertNull(request);
            else assertFails(request, BadCurrency.class, "This card does not support EUR");
        }
        XMLDocument gbp = doc("4111111111111111", AMOUNT, null);
        gbp.set(new Amount("10.00", "gbp"));
        // Lower-case gbp passes on the same card that refused EUR.
        assertNull(strict(gbp));
    }

    @Test
    void lenientModeOnlyLogsTheFailedChecks() throws Exception {
        StringBuffer log = new StringBuffer();
        CardInfo info = new CardInfo("cardinfo", s -> log.append(s));
        // Bad check digit, negative amount and last month's expiry: three failures in one request.
        XMLDocument doc = doc("4111111111111112", AMOUNT, "-5", CARD + "expirydate", month(-1));
        assertNull(doc.setCardInfo(info));
        // Lenient mode returns null and logs each failure with its value, after the card's
        // details.
        assertNull(info.validateCardInfo());
        assertTrue(log.indexOf("Scheme         : VISA") >= 0, log.toString());
        assertTrue(log.indexOf("Amount field must not be negative: -5") >= 0, log.toString());
        assertTrue(log.indexOf("CardNumber Failed Luhn Check") >= 0, log.toString());
        assertTrue(log.indexOf("Card has expired: " + month(-1)) >= 0, log.toString());

        info.setStrict(true);
        // Switching the same instance to strict turns the three logged failures into three
        // reports.
        assertEquals(3, info.validateCardInfo().getErrorReports().length);
    }
}
