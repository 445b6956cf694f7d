package com.ralbenor.client;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * CardDetails is a Hashtable subclass which stores all the information about
 * the payment card to be processed by <CODE>RalbeNor</CODE>.
 * The information in this class corresponds to the contents of the
 * <CARDTXN> node of a RalbeNor message.
 * To add card details just put them in the Hashtable using the key from the
 * keys table
 * e.g. cardDetails.put("pan", "4444333322221111");
 * The keys correspond to the names of nodes (or node paths) that may be part
 * of the request XML Document.
 */
public class CardDetails extends Hashtable {

    /**
     * Maps each short key name to its dotted node path within the request document.
     */
    public final Hashtable KEYS = new Hashtable();
    Hashtable card = new Hashtable();    
    public CardDetails() {
	this(new Hashtable());
    }
    
    public CardDetails(Hashtable myCard) {
	
	// KEYS has to be filled before the loop, since every key in myCard is looked up in it.
	makeKeyTable();
	// Store each given value, and map its key to its node path
	for(Enumeration keyAndIndex = myCard.keys();
	    keyAndIndex.hasMoreElements();) {
	    
	    String key = (String)keyAndIndex.nextElement();
	    // Any key that is missing from KEYS makes get return null, and toString then throws
	    // NullPointerException.
	    card.put(key, KEYS.get(key).toString());
	    put(key, myCard.get(key));
	};
	
    }
    
    private void makeKeyTable() {	


	KEYS.put("pan", "Request.Transaction.CardTxn.Card.pan");
	KEYS.put("expirydate", "Request.Transaction.CardTxn.Card.expirydate");
	KEYS.put("startdate", "Request.Transaction.CardTxn.Card.startdate");
	KEYS.put("issuenumber", "Request.Transaction.CardTxn.Card.issuenumber");
	KEYS.put("method", "Request.Transaction.CardTxn.method");
	KEYS.put("authcode", "Request.Transaction.CardTxn.authcode");
	KEYS.put("cpass", "Request.Transaction.CardTxn.Card.cpass");
	
	// Nodes for the CV2Avs service
	KEYS.put("cv2", "Request.Transaction.CardTxn.Card.Cv2Avs.cv2");
	// Up to four address lines are supported, street_address1 to street_address4.
	KEYS.put("street_address1", "Request.Transaction.CardTxn.Card.Cv2Avs.street_address1");
	KEYS.put("street_address2", "Request.Transaction.CardTxn.Card.Cv2Avs.street_address2");
	KEYS.put("street_address3", "Request.Transaction.CardTxn.Card.Cv2Avs.street_address3");
	KEYS.put("street_address4", "Request.Transaction.CardTxn.Card.Cv2Avs.street_address4");
	KEYS.put("postcode", "Request.Transaction.CardTxn.Card.Cv2Avs.postcode");
	KEYS.put("policy", "Request.Transaction.CardTxn.Card.Cv2Avs.policy");
    }

}
