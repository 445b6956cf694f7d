package com.ralbenor.util;

import com.ralbenor.client.Amount;
import com.ralbenor.client.CardDetails;
import com.ralbenor.client.ChequeDetails;
import com.ralbenor.client.errors.NoBinDetails;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**The XMLDocument library is a utility framework for creating and parsing XML documents. It is specifically 
 * customized to work with the gateway. 
 * <p>The access to information stored within the XML document is through an XPath-like method, for example:
 * "Request.Transaction.CardTxn.method" .</p>
 * <p>The library relies on a SAX parser for parsing existing documents and on an DOM JDOM module for creating
 * new ones programatically.</p>
 * 
 * @see CardInfo
 */
public class XMLDocument {

	private Document	document;
	private Element		root;
	private SAXBuilder	builder;

	private File		cardInfo1	= null;
	private File		cardInfo2	= null;
	private String		encoding	= "UTF-8";

	public CardInfo		cardInfo	= null;
	private static final String VERSION = calculateVersion();

												

	/**
	 * A new XMLDocument is created with a new root node Request
	 */
	public XMLDocument() throws IOException, JDOMException {
		this("Request");
	}

	/**
	 * Parses the InputStream and creates a document from the XML stream
	 *
	 * @param in InputStream containing the XML document
	 */
	public XMLDocument(InputStream in) throws IOException, JDOMException {
		// parse the XML document
		builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
		// The parser features must be set before build, or the first parse still resolves external
		// entities and DTDs.
		disableExternalEntities();
		document = builder.build(in);
		//
		setUserAgentInfo();
	}

	/**
	 * A new XMLDocument is created with a new root node of rootElement.
	 *
	 * @param rootElement name of root node
	 */
	public XMLDocument(String rootElement) throws IOException, JDOMException {
		builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
		document = new Document(new Element(rootElement));
		setUserAgentInfo();
	}

	/**Creates a copy of a document.
	 *
	 *@param	copy	a XMLDocument document from which to create a copy
	 */
	public XMLDocument(XMLDocument copy) throws IOException, JDOMException {
		builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
		// JDOM clone is a deep copy, so edits to the copy never reach the source. The copied
		// UserAgent entries stop setUserAgentInfo from adding more.
		document = (Document)copy.document.clone();
		setUserAgentInfo();
	}

	/**
	 * @param xmlfile A file to create an XML document from.
	 *
	 */
	public XMLDocument(File xmlfile) throws IOException, JDOMException {
		builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
		disableExternalEntities();
		document = builder.build(xmlfile);
		setUserAgentInfo();
	}

	/**This constructor is meant to be used internally within the library because a
	 * JDOM {@link  org.jdom.Document } is passed. 
	 *
	 * @param	doc	a JDOM document, for example the one returned by getJDOMDocument() method.
	 * 
	 */
	public XMLDocument(Document doc) throws IOException, JDOMException {
		builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
		// The given JDOM document is wrapped, not copied. Later changes through this object,
		// including the UserAgent entries added here, show up in the caller's document.
		document = doc;
		setUserAgentInfo();
	}

	// keep the parser from resolving external entities and DTDs
	private void disableExternalEntities() {
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	/*
	 * Adds UserAgent details to a Request document unless they are already present.
	 */
	private void setUserAgentInfo() {

		// UserAgent details are only added to documents whose root is Request. Any other root is
		// left untouched.
		if(!document.getRootElement().getName().equals("Request"))
		{return;}
		
		// Each check matters because set always appends a new leaf. A copied or reparsed Request
		// already carries these entries, and without the checks it would get a second set of them.
		if(get("Request.UserAgent.architecture")==null)
		{
			Hashtable architecture = new Hashtable();
		  architecture.put("version",System.getProperty("os.version"));			
			set("Request.UserAgent.architecture",System.getProperty("os.arch")+"-"+System.getProperty("os.name"),architecture);
		}
		
		if(get("Request.UserAgent.language")==null)
		{
		  Hashtable language = new Hashtable();
		  language.put("version",System.getProperty("java.vm.version"));			
		  language.put("vendor",System.getProperty("java.vm.vendor"));			
		  language.put("vm-name",System.getProperty("java.vm.name"));			
			set("Request.UserAgent.language","Java",language);
		}
	
		if(get("Request.UserAgent.Libraries.lib")==null)
		{
		  Hashtable xmllib = new Hashtable();
		  xmllib.put("version",VERSION);			
			set("Request.UserAgent.Libraries.lib","XMLDocument",xmllib);
		}
	}
	
	/**
	 * Sets an occurrence of an element specified by the XPath-like parameter to the string specified. If the nodes for the leaf
	 * do not exist, they will be created. If a leaf node exists, then another node with the same name  will be created
	 *
	 * @param xpath Full path to the element to be set, for example "Request.ThreeDSecure.Message.PAReq".
	 * @param text string, the value that is set for that element.
	 */

	public void set(String xpath, String text) {
		set(xpath, text, null);
	}

	/**
	 * Sets an occurrence of an element specified by the XPath-like parameter. If the nodes for the leaf
	 * do not exist, they will be created. An attribute is added with the name and value specified in
	 * the attr hashtable. If a leaf node exists, then another node with the same name  will be created.
	 *
	 * @param xpath Full path to the element to be set, for example "Request.Transaction.method".
	 * @param text string, the value that is set for that element.
	 * @param attr hashtable, a list of attributes for the leaf node.
	 */

	public void set(String xpath, String text, Hashtable attr) {
		// split the xpath string into a tree structure of terms
		ArrayList tree = getTree(xpath);
		if (tree == null) {
			return;
		}
		int numofterms = tree.size();

		// get the root of our tree
		Element parent = document.getRootElement();

		// descend down the tree through a loop
		for (int i = 1; i < numofterms - 1; i++) {
			// Intermediate terms resolve to the first child with that name and are created only
			// when absent. Only the leaf is always appended, so calling set twice with one path
			// gives two sibling leaves.
			Element child = parent.getChild((String) tree.get(i));
			if (child == null) {
				parent.addContent(new Element((String) tree.get(i)));
			}
			parent = parent.getChild((String) tree.get(i));
		}
		List children = parent.getChildren();
		Element leaf = new Element((String) tree.get(numofterms - 1));
		if (text != null) {
			leaf.setText(text);
		}

		if (attr != null) {
			// Keys and values must be Strings, or the casts throw ClassCastException.
			Enumeration keys = attr.keys();
			while (keys.hasMoreElements()) {
				String currentkey = (String) keys.nextElement();
				String currentvalue = (String) attr.get(currentkey);
				leaf.setAttribute(currentkey, currentvalue);
			}
		}

		children.add(leaf);
	}

	/**
	 * Sets an occurrence of an element specified by the XPath-like parameter, along with all its children.
	 * 
	 * 
	 * @param tree Full path to the parent element name.
	 * @param subtree A JDOM sub-tree to be inserted into the document tree starting at /Request/tree element.
	 */

	public void set(String tree, Element subtree) {
		// split the xpath string into a tree structure of terms

		ArrayList ctree = getTree(tree);
		if (ctree == null) {
			return;
		}
		int numofterms = ctree.size();
		// get the root of our tree
		Element parent = document.getRootElement();

		// descend down the tree through a loop

		for (int i = 1; i < numofterms; i++) {

			Element child = parent.getChild((String) ctree.get(i));
			if (child == null) {
				parent.addContent(new Element((String) ctree.get(i)));
			}
			parent = parent.getChild((String) ctree.get(i));
		}
		List children = parent.getChildren();

		children.add(subtree);

	}

	/**

	 * The element, that corresponds to the XPath parameter, is removed.
	 * @param xpath pointed to the element to be deleted.
	 * @return The value of the element that was deleted. If the element was not found 
	 * <i>null</i> is returned.
	 */

	public String delete(String xpath) {
		// split the xpath string into a tree structure of terms

		ArrayList tree = getTree(xpath);
		if (tree == null) {
			return null;
		}

		// get the root of our tree
		Element parent = document.getRootElement();

		// descend down the tree through a loop
		for (int i = 1; i < tree.size() - 1; i++) {

			Element child = parent.getChild((String) tree.get(i));
			if (child == null) {
				return null;
			}
			parent = parent.getChild((String) tree.get(i));
		}

		String returnValue = null;
		// Only the first child with the leaf name is taken and removed. A missing intermediate
		// node returns null without creating anything.
		Element child = parent.getChild((String) tree.get(tree.size() - 1));
		if (child != null) {
			returnValue = child.getText();
			parent.removeChild(child.getName());
		}
		return returnValue;
	}

	public void set(CardDetails c) {

		Enumeration inEnum = c.keys();

		while (inEnum.hasMoreElements()) { // For all the elements in hashtable

			String tempKey = (String) inEnum.nextElement();
			// Only keys listed in KEYS reach the document, and their values must be Strings. Each
			// call appends new leaves, so setting the same details twice duplicates them.
			if (!c.KEYS.containsKey(tempKey)) {
				continue; // skip keys without a document path

			}

			String modKey = c.KEYS.get(tempKey).toString();
			String keyValue = (String) c.get(tempKey);
			set(modKey, keyValue);
		}
	}

	public void set(ChequeDetails c) {

		Enumeration inEnum = c.keys();

		set("Request.Transaction.ChequeTxn.method","cheque");
				
		// Any later key path through Request.Transaction.ChequeTxn.Cheque reuses this element,
		// because intermediate nodes resolve to the first match. Those fields then sit under the
		// element carrying the type attribute.
		if(c.get("type")!=null)
		{

			Hashtable h= new Hashtable();
			h.put("type",c.get("type").toString());
			set("Request.Transaction.ChequeTxn.Cheque",null,h);
		}
		
		while (inEnum.hasMoreElements()) { // For all the elements in hashtable

			String tempKey = (String) inEnum.nextElement();
			if (!c.KEYS.containsKey(tempKey)) {
				continue; // skip keys without a document path

			}

			String modKey = c.KEYS.get(tempKey).toString();
			String keyValue = (String) c.get(tempKey);
			set(modKey, keyValue);
		}
	}

	/**
	 * Sets an occurrence of an amount as an element
	 * 
	 * @see Amount
	 */
	public void set(Amount a) {
		// The currency attribute is written only when a currency is set. Otherwise the amount
		// element has no attributes.
		if(a.getCurrency()!=null)
		{
	  	Hashtable h = new Hashtable();
	  	h.put("currency",a.getCurrency());
	  	set("Request.Transaction.TxnDetails.amount", a.getAmount(),h);
		}
	  		  	
	  else
	 	{
	    set("Request.Transaction.TxnDetails.amount", a.getAmount());
	  }
	}

	/**
	 * Splits the xpath parameter into a series of tree terms to facilitate
	 * look-up of the element in the document tree.
	 * @param xpath the path to an element to be split into tree terms.
	 * @return an ArrayList of term Strings, null if an error occured
	 */
	protected ArrayList getTree(String xpath) {

		boolean finished = false;
		ArrayList tree = new ArrayList();
		int dot;

		if (xpath == null) { 
			return null;
		}

		// "A.B.C" becomes ["A", "B", "C"]. Callers start walking at index 1, so the first term is
		// never checked against the root's name. A path with no dot yields one term, and set then
		// appends that name directly under the root.
		while (!finished) {
			dot = xpath.indexOf(".");
			if (dot == -1) { // last term

				finished = true;
				tree.add(xpath);
				// add a term to the tree

			}
			else { // more terms to come
				tree.add(xpath.substring(0, dot));
				xpath = xpath.substring(dot + 1);
			}
		}

		return tree;
	}


	/**Gets the attribute(s) of a leaf specified by the xpath parameter.
	 *
	 * @param xpath A full path to the leaf, e.g. "Request.ThreeDSecure.Message.PARes" where PARes is the leaf.
	 * @return A Hashtable containing the attribute name as Key and its value as Value. 
	 */


	public Hashtable getAttributes(String xpath) {
		ArrayList tree = getTree(xpath);

		//The hashtable that will be returned at the end
		Hashtable attributes = new Hashtable();

		String xterm;
		int numofterms = tree.size();

		// get the root of our tree
		Element temp = document.getRootElement();

		// now descend down the tree through a loop
		for (int i = 1; i < numofterms; i++) {
			xterm = (String) tree.get(i);
			temp = temp.getChild(xterm);
			// A missing path returns null, while an existing element with no attributes returns an
			// empty table.
			if (temp == null) {
				return null; // term not found
			}
		}

		// at this point temp should contain our required 1st level term content
		// get the list of all attributes for temp

		List attr = temp.getAttributes();

		//declare a new attribute
		Attribute a = null;

		//iterate through the list and put the attributes and their values in the hashtable
		for (Iterator it = attr.iterator(); it.hasNext();) {

			a = (Attribute) it.next();
			attributes.put(a.getName(), a.getValue());
		}

		return attributes;

	}

	
	/**Given a path to a leaf node the method returns the contents of the leaf. If the leaf does not exists, 
	 * a null value is returned. If several leafs have the same name, <code>get</code> will 
	 * return the content of first occurrence of the node within the parent . 
	 * @param xpath an XPath-like path to a specific leaf node, for example "Request.Authentication.client ..
	 * @return The content of the leaf node of the document tree.
	 */

	public String get(String xpath) {
		ArrayList tree = getTree(xpath);

		String xterm;
		int numofterms = tree.size();

		// get the root of our tree 
		Element temp = document.getRootElement();

		// now descend down the tree through a loop
		for (int i = 1; i < numofterms; i++) {
			xterm = (String) tree.get(i);
			temp = temp.getChild(xterm);
			// Returns null only when a node on the path is missing. An existing empty element
			// gives an empty string, not null, and setUserAgentInfo relies on that difference.
			if (temp == null) {
				return null;
			} // term not found

		}
		//get the text
		return temp.getText();
	}

	/**
	 * Get the document as a string
	 * @param indent the string used for indentation
	 * @param newlines true if new lines should be shown
	 * @return string representative of the XML document
	 */

	public String getDocument(String indent, boolean newlines) throws IOException {
		return getDocument(indent, newlines, encoding);
	}

	/**
	 * Get the document as a string
	 * @param indent the string used for indentation
	 * @param newlines true if new lines should be shown
	 * @param enc the encoding declared in the output
	 * @return string representative of the XML document
	 */
	public String getDocument(String indent, boolean newlines, String enc) throws IOException {
		Format format = Format.getRawFormat();
		format.setIndent(indent);
		// The raw format adds no whitespace of its own, so an empty separator gives single-line
		// output and "\r\n" gives one element per line.
		format.setLineSeparator((newlines ? "\r\n" : ""));
		// The result is a Java String. The encoding chiefly sets what the XML declaration states.
		format.setEncoding(enc);

		XMLOutputter outp = new XMLOutputter(format);

		return outp.outputString(document);
	}

	/**
	 * Sets the encoding for the XML document
	 * @param encoding the encoding to use for the XML document
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Gets the encoding of the XML document
	 * @return the encoding to use for the XML document
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * Get the JDOM document
	 * @return JDOM representation of the document
	 */
	public Document getJDOMDocument() {
		return document;
	}

	/**
	 * Get a sanitized representation of the XML document with the following changes.
	 * <ul>
	 *	<li>All but the first six and the last character of the PAN are replaced by *</li>
	 *	<li>Password is no longer shown</li>
	 *	<li>CV2 is no longer shown</li>
	 * </ul>
	 * @return a sanitized representation of the XML document
	 */
	public String getSanitizedDoc() {
		// Sanitising works on a deep copy, so this document keeps the real PAN, cv2 and password.
		XMLDocument copyOfXML = null;

		try {
			copyOfXML = new XMLDocument(this);
		}
		catch (IOException e) {}
		catch (JDOMException e) {}

		// Modify value of <pan>
		// Delete pan from the XML. Remove all but the first six and the last character of the pan.
		String cardNumber = copyOfXML.delete("Request.Transaction.CardTxn.Card.pan");
		StringBuffer modifiedCardNo = new StringBuffer();

		if ((cardNumber != null) && (cardNumber.length() > 7)) {

			// insert the first 6 digits of the card into modified cardnumber string
			modifiedCardNo.append(cardNumber.substring(0, 6));
			// The loop runs length - 7 times, so the mask keeps the PAN length: a 16-digit PAN
			// gives 6 digits, 9 stars and the last digit, 16 characters in all. A PAN of seven
			// characters or fewer is deleted and not put back.
			for (int i = 7; i < cardNumber.length(); i++) {

				// Insert *'s instead of numbers.
				modifiedCardNo.append("*");
			}
			// Insert last digit of the card
			modifiedCardNo.append(cardNumber.substring(cardNumber.length() - 1));
			// Re-insert pan element back in to the modified XML.
			copyOfXML.set("Request.Transaction.CardTxn.Card.pan", modifiedCardNo.toString());
		}

		//--------- End modify value of <pan>

		// Delete cv2 element from the XML.

		// Modify value of <cv2>
		String cv2no = copyOfXML.delete("Request.Transaction.CardTxn.Card.Cv2Avs.cv2");
		if (cv2no != null) {
			// A fixed four stars is written whatever the real length, so the length of cv2 is not
			// shown. The password below gets a fixed eight for the same reason.
			copyOfXML.set("Request.Transaction.CardTxn.Card.Cv2Avs.cv2", "****");
		}

		//------------- End modify value of <cv2>

		// Delete password element from the XML.
		String password = copyOfXML.delete("Request.Authentication.password");
		//------------- End modify value of <password>

		// Re-insert password element back in to the modified XML.
		if (password != null) {
			copyOfXML.set("Request.Authentication.password", "********");
		}

		String sanitizedXML = null;
		try {
			sanitizedXML = copyOfXML.getDocument("  ", true, encoding);
		}
		catch (IOException e) {}

		return sanitizedXML;
	}

	/**
	 * Sets a Cardinfo instance as the source for card requirements. The card requirements
	 * are used to determine specific card request fields
	 * 
	 * @param cardinfo an instance of the CardInfo
	 * @return A NoBinDetails object could be returned if an error occurs accessing card details
         */
    public NoBinDetails setCardInfo(CardInfo cardinfo) {
		 this.cardInfo = cardinfo;
		 NoBinDetails nbd = cardInfo.getCardRequirements(this);
		 Hashtable h = new Hashtable();
		 h.put("version",CardInfo.getVersion());
		 // Appends a second Libraries.lib entry beside the XMLDocument one. Every call adds
		 // another, and cardinfo must not be null.
		 this.set("Request.UserAgent.Libraries.lib","CardInfo",h);
     return nbd;
 } 		
		
	public String getVersion() {
		return VERSION;
	}	
	
	/**
	 * Strips the leading seven characters "$Name: " and the trailing two characters " $" from the
	 * keyword literal, keeping only the text between them. The literal must stay at least nine
	 * characters long, or the second delete throws.
	 */
	private static final String calculateVersion() {
		StringBuffer temporaryVersion = new StringBuffer("$Name:  $");
		temporaryVersion.delete(0, 7);
		temporaryVersion.delete(temporaryVersion.length() - 2, temporaryVersion.length());
		return temporaryVersion.toString();
	}
	
};
