package com.ralbenor.client;

import java.util.Enumeration;
import java.util.Hashtable;

public class ChequeDetails extends Hashtable {

    public final Hashtable KEYS = new Hashtable();
    private Hashtable cheque = new Hashtable();

    public ChequeDetails() {
	this(new Hashtable());
    }
    
    public ChequeDetails(Hashtable myCheque) {
	
	makeKeyTable();
	// Store each given value, and map its key to its node path
	for(Enumeration keyAndIndex = myCheque.keys();
	    keyAndIndex.hasMoreElements();) {
	    
	    String key = (String)keyAndIndex.nextElement();
	    // Any key that is missing from KEYS throws NullPointerException here.
	    cheque.put(key, KEYS.get(key).toString());
	    put(key, myCheque.get(key));
	};

    }

    private void makeKeyTable() {	

	KEYS.put("sortcode", "Request.Transaction.ChequeTxn.Cheque.sortcode");
	KEYS.put("accountnumber", "Request.Transaction.ChequeTxn.Cheque.accountnumber");
	KEYS.put("chequenumber", "Request.Transaction.ChequeTxn.Cheque.chequenumber");
	// The amount node sits under TxnDetails rather than under the Cheque node.
	KEYS.put("amount", "Request.Transaction.TxnDetails.amount");
    }
}
