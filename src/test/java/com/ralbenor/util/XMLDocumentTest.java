/*
 * Checks how XMLDocument builds, reads, copies and masks request documents addressed by dotted
 * paths. It also checks how Amount, CardDetails and ChequeDetails write their values into a
 * document. New request documents start with a UserAgent section. The tests make sure that section
 * is not duplicated by copying or reparsing, and is not added to other roots.
 */
package com.ralbenor.util;

import static org.junit.jupiter.api.Assertions.*;

import com.ralbenor.client.Amount;
import com.ralbenor.client.CardDetails;
import com.ralbenor.client.ChequeDetails;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLDocumentTest {

    /**
     * Counts the UserAgent children with the given name.
     */
    private static int count(XMLDocument doc, String child) {
        return doc.getJDOMDocument().getRootElement().getChild("UserAgent").getChildren(child).size();
    }

    @Test
    void buildsARequestByPath() throws Exception {
        XMLDocument doc = new XMLDocument();
        doc.set("Request.Authentication.client", "99000001");
        Hashtable attr = new Hashtable();
        attr.put("type", "full");
        doc.set("Request.Transaction.TxnDetails.merchantreference", "ref-1", attr);
        // Setting a path that already exists adds a second node instead of replacing it, as the
        // count of two client nodes shows.
        doc.set("Request.Authentication.client", "99000002");

        // get returns the text of the first node at a path.
        assertEquals("99000001", doc.get("Request.Authentication.client"));
        assertEquals(2, doc.getJDOMDocument().getRootElement().getChild("Authentication").getChildren("client").size());
        // The attributes come back equal to the table given. A node without any gives an empty
        // table, and a missing path gives null.
        assertEquals(attr, doc.getAttributes("Request.Transaction.TxnDetails.merchantreference"));
        assertTrue(doc.getAttributes("Request.Authentication.client").isEmpty());

        // delete removes the first node and returns its text, which uncovers the second.
        assertEquals("99000001", doc.delete("Request.Authentication.client"));
        assertEquals("99000002", doc.get("Request.Authentication.client"));

        assertNull(doc.get("Request.Authentication.password"));
        assertNull(doc.getAttributes("Request.Missing.node"));
        assertNull(doc.delete("Request.Missing.node"));
        // A missing element gives null at any depth.
        assertNull(doc.get("Request.Missing"));
    }

    @Test
    void userAgentEntriesAreAddedOnceToRequestsOnly() throws Exception {
        XMLDocument doc = new XMLDocument();
        // A new request already holds the language entry and the XMLDocument library entry.
        assertEquals("Java", doc.get("Request.UserAgent.language"));
        assertEquals("XMLDocument", doc.get("Request.UserAgent.Libraries.lib"));
        // Copying keeps exactly one of each UserAgent entry.
        XMLDocument copy = new XMLDocument(doc);
        assertEquals(1, count(copy, "architecture"));
        assertEquals(1, count(copy, "language"));
        assertEquals(1, copy.getJDOMDocument().getRootElement().getChild("UserAgent")
            .getChild("Libraries").getChildren("lib").size());

        XMLDocument other = new XMLDocument("Response");
        // Only Request roots get a UserAgent section.
        assertNull(other.getJDOMDocument().getRootElement().getChild("UserAgent"));
    }

    @Test
    void documentTextReadsBackAndCopiesAreIndependent(@TempDir Path dir) throws Exception {
        XMLDocument doc = new XMLDocument();
        doc.set(new Amount("12.50", "EUR"));
        doc.set("Request.Transaction.TxnDetails.merchantreference", "ref & <2>");
        // The text must read back with the ampersand and angle brackets intact and without a
        // second UserAgent entry, whether it is parsed from a stream or from a file.
        String text = doc.getDocument("  ", true);

        XMLDocument fromStream = new XMLDocument(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        File file = dir.resolve("doc.xml").toFile();
        Files.writeString(file.toPath(), text);
        XMLDocument fromFile = new XMLDocument(file);
        for (XMLDocument read : new XMLDocument[] { fromStream, fromFile }) {
            assertEquals("ref & <2>", read.get("Request.Transaction.TxnDetails.merchantreference"));
            assertEquals("12.50", read.get("Request.Transaction.TxnDetails.amount"));
            assertEquals("EUR", read.getAttributes("Request.Transaction.TxnDetails.amount").get("currency"));
            assertEquals(1, count(read, "language"));
        }

        // The copy is independent: deleting and adding nodes in doc afterwards leaves the copy
        // with its reference and a single amount node.
        XMLDocument copy = new XMLDocument(doc);
        doc.delete("Request.Transaction.TxnDetails.merchantreference");
        // This adds a second amount node, to doc only.
        doc.set("Request.Transaction.TxnDetails.amount", "1");
        assertEquals("ref & <2>", copy.get("Request.Transaction.TxnDetails.merchantreference"));
        assertEquals(1, copy.getJDOMDocument().getRootElement().getChild("Transaction")
            .getChild("TxnDetails").getChildren("amount").size());
    }

    @Test
    void amountWritesTheCurrencyOnlyWhenGiven() throws Exception {
        // The currency becomes an attribute of the amount node; without one, the node has no
        // attributes.
        XMLDocument withCurrency = new XMLDocument();
        withCurrency.set(new Amount("10.00", "GBP"));
        assertEquals("10.00", withCurrency.get("Request.Transaction.TxnDetails.amount"));
        assertEquals("GBP", withCurrency.getAttributes("Request.Transaction.TxnDetails.amount").get("currency"));

        XMLDocument without = new XMLDocument();
        without.set(new Amount("10.00", null));
        assertEquals("10.00", without.get("Request.Transaction.TxnDetails.amount"));
        assertTrue(without.getAttributes("Request.Transaction.TxnDetails.amount").isEmpty());
    }

    @Test
    void sanitizedDocMasksCardDataButKeepsTheRealValues() throws Exception {
        XMLDocument doc = new XMLDocument();
        doc.set("Request.Authentication.password", "secret");
        doc.set("Request.Transaction.CardTxn.Card.pan", "4444333322221111");
        doc.set("Request.Transaction.CardTxn.Card.Cv2Avs.cv2", "123");

        // The sanitized text is parsed back so the masked values can be read.
        XMLDocument sanitized = new XMLDocument(new ByteArrayInputStream(
            doc.getSanitizedDoc().getBytes(StandardCharsets.UTF_8)));
        // The 16-digit number keeps six leading digits and the last one, with nine stars between.
        // The three-digit cv2 becomes four stars and the six-letter password eight, so the mask
        // does not reveal the real length.
        assertEquals("444433*********1", sanitized.get("Request.Transaction.CardTxn.Card.pan"));
        assertEquals("****", sanitized.get("Request.Transaction.CardTxn.Card.Cv2Avs.cv2"));
        assertEquals("********", sanitized.get("Request.Authentication.password"));

        // The document itself keeps the real values.
        assertEquals("4444333322221111", doc.get("Request.Transaction.CardTxn.Card.pan"));
        assertEquals("123", doc.get("Request.Transaction.CardTxn.Card.Cv2Avs.cv2"));
        assertEquals("secret", doc.get("Request.Authentication.password"));
    }

    @Test
    void cardDetailsWriteEachGivenValueAtItsPath() throws Exception {
        Hashtable table = new Hashtable();
        table.put("pan", "4444333322221111");
        table.put("expirydate", "12/30");
        table.put("cv2", "123");
        table.put("method", "auth");
        CardDetails card = new CardDetails(table);
        // nickname is added after construction, and the last check expects it not to appear in the
        // document.
        card.put("nickname", "my card");

        XMLDocument doc = new XMLDocument();
        doc.set(card);
        for (Object key : table.keySet()) {
            // KEYS maps each table key to its path in the document.
            assertEquals(table.get(key), doc.get((String) card.KEYS.get(key)));
        }
        assertFalse(doc.getDocument("", false).contains("my card"));
    }

    @Test
    void chequeDetailsWriteTheChequeAndItsType() throws Exception {
        Hashtable table = new Hashtable();
        table.put("sortcode", "112233");
        table.put("accountnumber", "12345678");
        table.put("chequenumber", "000123");
        table.put("amount", "20.00");
        ChequeDetails cheque = new ChequeDetails(table);
        cheque.put("type", "personal");

        XMLDocument doc = new XMLDocument();
        doc.set(cheque);
        // The method cheque is written without being given, the amount goes to TxnDetails, and
        // type becomes an attribute of the Cheque node.
        assertEquals("cheque", doc.get("Request.Transaction.ChequeTxn.method"));
        assertEquals("112233", doc.get("Request.Transaction.ChequeTxn.Cheque.sortcode"));
        assertEquals("12345678", doc.get("Request.Transaction.ChequeTxn.Cheque.accountnumber"));
        assertEquals("000123", doc.get("Request.Transaction.ChequeTxn.Cheque.chequenumber"));
        assertEquals("20.00", doc.get("Request.Transaction.TxnDetails.amount"));
        assertEquals("personal", doc.getAttributes("Request.Transaction.ChequeTxn.Cheque").get("type"));
    }
}
