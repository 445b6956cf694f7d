package com.ralbenor.util;

import com.ralbenor.client.errors.BadAmount;
import com.ralbenor.client.errors.BadCardField;
import com.ralbenor.client.errors.BadCardNumber;
import com.ralbenor.client.errors.BadCurrency;
import com.ralbenor.client.errors.BadDateFormat;
import com.ralbenor.client.errors.BadExpiryDate;
import com.ralbenor.client.errors.BadIssueNumber;
import com.ralbenor.client.errors.BadRequest;
import com.ralbenor.client.errors.BadStartDate;
import com.ralbenor.client.errors.NoBinDetails;
import com.ralbenor.logging.LogListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Hashtable;

public class CardInfo {

    public XMLDocument xmldoc;

    private Integer issueDigits;
    private boolean startDateReqd;
    private boolean cpassRequired;
    private boolean lidSupported;
    private boolean multiCurrency;
    private boolean beStrict;

    private int digits;
    private String issuer;
    private String scheme;
    private String country;
    private String path;
    private String cardNumber;
    private File cardInfo1 = null;
    private File cardInfo2 = null;
    private LogListener logListener;
    private NoBinDetails nbd = null;

    private static final String VERSION   = calculateVersion();
    private static final String singleDashLine = "--------------------------------------------------------------------------------\n";
    private static final String doubleDashLine = "================================================================================\n";

    public CardInfo(String path) {
        this(path,null);
    }

    public CardInfo(String path, LogListener logListener) {
        String sep = System.getProperty("file.separator");
        this.path = path;
        this.logListener = logListener;
        this.cardInfo1 = new File(path + sep + "CardInfo1.bin");
        this.cardInfo2 = new File(path + sep + "CardInfo2.bin");

    }

  NoBinDetails getCardRequirements(XMLDocument xmldoc){

    this.xmldoc = xmldoc;
    String bin = null;
    String cardNumber = removeNonDigits(xmldoc.get("Request.Transaction.CardTxn.Card.pan"));
    try {
      bin = cardNumber.substring(0,6);
    } catch (java.lang.NullPointerException npe) {
      nbd = new NoBinDetails("Cannot locate card number from document.");
      return nbd;
    } catch (java.lang.StringIndexOutOfBoundsException sioobe) {
      nbd = new NoBinDetails("Card length less that 6 digits.");
      return nbd;
    }

    byte[] data = null;
    boolean foundIt = false;

    int seekPoint = 0;
    Hashtable values = null;

    if (logListener != null) {
       logListener.log(doubleDashLine+"CardInfo Automatic Checks\n"+singleDashLine);
    }

    // Walk the 16-byte records of CardInfo1 as a binary tree until the BIN falls in a record's range
    while (foundIt == false) {
      try {
        RandomAccessFile f = new RandomAccessFile(this.cardInfo1,"r");
        f.seek(seekPoint);
        data = new byte[16];
        f.read(data);
        f.close();
      } catch (java.io.IOException ioe) { // FileNotFoundException or IOException
        nbd = new NoBinDetails("Unable to read database file");
        return nbd;
      }

      values = getValue(data);
      if (values == null){
        nbd = new NoBinDetails("Cannot read database file");
        return nbd;
      }

      long range = ((Long)values.get("range")).longValue();
      int loop = ((Long)values.get("length")).intValue();
      for (int i=0;i<loop;i++){
        long checkRange = range + i;
        if (checkRange == Long.parseLong(bin)) {

          if (logListener != null) {
            logListener.log("Bin            : "+values.get("details")+"\n");
          }
          foundIt = true;
          break;
        }
      }
      if (foundIt == false) {
        int offset = getOffset(values,bin);
        if (offset == 0) {
          nbd = new NoBinDetails("Bin number not in range.");
          return nbd;
        }
        seekPoint += (offset*16);
      }

    }

    // open the CardInfo2 file
    BufferedReader br = null;
    try {
      FileReader fr = new FileReader(cardInfo2);
      br = new BufferedReader(fr);
    } catch (java.io.FileNotFoundException fnfe) {
      nbd = new NoBinDetails("Unable to find CardInfo2.bin file");
      return nbd;
    }

    String binLine = null;
    int lineToFind = ((Integer)values.get("details")).intValue();

    try {
      for (int i=0;i<lineToFind;i++) {
        binLine = br.readLine();
      }
    } catch (java.io.IOException ioe) {
      nbd = new NoBinDetails("Cannot locate details for this card in CardInfo2.bin file");
      return nbd;
    } finally {
      try { br.close(); } catch (java.io.IOException ioe) { }
    }

    String[] bits = new String[4];
    for (int z = 0; z < 4; z++) {
      int mark = binLine.indexOf("\u0000"); // a "null" byte, not zero!
      if (mark < 0) {
        bits[z] = binLine;
        break;
      }
      bits[z] = binLine.substring(0,mark);
      binLine = binLine.substring(mark+1);
    }

    this.setScheme(bits[0]);
    this.setIssuer(bits[1]);
    this.setCountry(bits[2]);

    int cardInf = Integer.parseInt(bits[3]);

    int iPanLength = cardInf & 0x1F;
    this.setPanLength(iPanLength);

    boolean bStartDate = (((cardInf & 0x20) >> 5) == 1);
    this.setStartDateRequired(bStartDate);

    int iIssueLength = (cardInf & 0xC0) >> 6;
    if (iIssueLength < 1) {
      this.setIssueDigits(null);
    } else {
      this.setIssueDigits(new Integer(iIssueLength));
    }

    boolean bCpassRequired = (((cardInf & 0x100) >> 8) == 1);
    this.setCpassRequired(bCpassRequired);

    boolean bLidSupported = (((cardInf & 0x200) >> 9) == 1);
    this.setLidSupported(bLidSupported);

    boolean bMultiCurrency = (((cardInf & 0x400) >> 10) == 1);
    this.setMultiCurrency(bMultiCurrency);

    if (logListener != null) {
       logListener.log("Scheme         : "+this.getScheme()+"\n");
       logListener.log("Issuer         : "+this.getIssuer()+"\n");
       logListener.log("Country        : "+this.getCountry()+"\n");
       logListener.log("Pan Length     : "+this.getPanLength()+"\n");
       logListener.log("Start Date?    : "+this.isStartDateRequired()+"\n");
       logListener.log("Issue Digits   : "+this.getIssueDigits()+"\n");
       logListener.log("Cpass Req/d    : "+this.isCpassRequired()+"\n");
       logListener.log("LID Support    : "+this.isLidSupported()+"\n");
       logListener.log("Multi Currency : "+this.isMultiCurrency()+"\n");
    }

    nbd = null; // clears a failure left by an earlier lookup
    return null;
  }

    private Hashtable getValue(byte[] input){
        Hashtable values = new Hashtable();
        if (input.length != 16) {
            return null;
        }

        byte[] range = new byte[3];
        byte[] length = new byte[1];
        byte[] left = new byte[4];
        byte[] right = new byte[4];
        byte[] details = new byte[4];

        System.arraycopy(input, 0, range, 0, 3);
        System.arraycopy(input,3, length,0,1);
        System.arraycopy(input, 4, left, 0,4);
        System.arraycopy(input, 8, right, 0, 4);
        System.arraycopy(input, 12, details, 0, 4);

        values.put("range", getLong(range));
        values.put("length", getLong(length));
        values.put("left", getLong(left));
        values.put("right", getLong(right));
        values.put("details", getInteger(details));

        return values;

    }

    private int getOffset(Hashtable values,String bin){
        long target = Long.parseLong(bin);
        long range = ((Long)values.get("range")).longValue();
        int left = ((Long)values.get("left")).intValue();
        int right = ((Long)values.get("right")).intValue();
        return (target < range) ? left : right;
    }

  private static void log(String s){
    System.out.println(s);
  }

    private Long getLong(byte[] input) {
        long[] multipliers = {1, 256, 65536, 16777216};
        long total = 0;
        for(int i = 0; i < input.length; i++) {
            int index = (input.length-1) - i;
            Byte b = new Byte(input[index]);
            int v = (b.intValue() < 0) ? b.intValue()+256 : b.intValue();
            total += v*multipliers[i];
        }
        return new Long(total);
    }

    private Integer getInteger(byte[] input) {
        long[] multipliers = {1, 256, 65536, 16777216};
        int total = 0;
        for(int i = 0; i < input.length; i++) {
            int index = (input.length-1) - i;
            Byte b = new Byte(input[index]);
            int v = (b.intValue() < 0) ? b.intValue()+256 : b.intValue();
            total += v*multipliers[i];
        }
        return new Integer(total);
    }

    private BadAmount verifyAmount() {
      String amount = xmldoc.get("Request.Transaction.TxnDetails.amount");
      if (amount == null) {
        return null;
      }
      try {
        Double.parseDouble(amount);
      } catch (NumberFormatException nfe) {
        return new BadAmount("Amount field contains non-numerics: "+amount);
      }
      if (amount.indexOf("-") >= 0) {
        return new BadAmount("Amount field must not be negative: "+amount);
      }
      return null;
    }

    private BadCardNumber verifyCardNumber() {
        String cardNumber = removeNonDigits(xmldoc.delete("Request.Transaction.CardTxn.Card.pan"));
        xmldoc.set("Request.Transaction.CardTxn.Card.pan",cardNumber);

        if (cardNumber == null || cardNumber.length() < 13 || cardNumber.length() > 19) {
            return new BadCardNumber("Card number invalid length");
        }
        try {
            new BigInteger(cardNumber);
        }
        catch (java.lang.NumberFormatException nfe) {
            return new BadCardNumber("Card number has non-numerics in it");
        }

        int realCardLength = this.getPanLength();
        int clientCardLength = cardNumber.length();
        if (realCardLength != clientCardLength) {
            return new BadCardNumber("Card length was "+clientCardLength+", but we were expecting "+realCardLength);
        }
        // Luhn check
        int total = 0;

        int length = cardNumber.length();
        length--;
        for (int i = length; i >= 0; i--) {
            int n = Integer.parseInt(cardNumber.substring(i,i+1));
            total += n;
            i--;
            if (i>=0) {
                n = Integer.parseInt(cardNumber.substring(i,i+1));
                total = (n < 9) ? total + ((n * 2) % 9) : total+9;
            }
        }
        return (total % 10 == 0) ? null : new BadCardNumber("CardNumber Failed Luhn Check");
    }

    private final BadIssueNumber verifyIssueNumber() {
        Integer  realIssueDigits   = getIssueDigits();
        Integer clientIssueDigits = null;

        String sIssueDigits = xmldoc.get("Request.Transaction.CardTxn.Card.issuenumber");
        if (sIssueDigits != null && sIssueDigits.length() > 0) {
            try {
                Integer.parseInt(sIssueDigits);
            }
            catch (java.lang.NumberFormatException nfe) {
                return new BadIssueNumber("Issue number field contains non-numeric data");
            }
            clientIssueDigits = new Integer(sIssueDigits.length());
        }

        // No issue number is required. Fine.
        if (realIssueDigits == null) {
            return null;
        }

        // There was no supplied issue_num, but one is required. Bad.
        if (clientIssueDigits == null) {
            return new BadIssueNumber("Needed an issue number, but did not get one.");
        }

        if (!clientIssueDigits.equals(realIssueDigits)) {
            return new BadIssueNumber("Issue number was "+clientIssueDigits+" digits, but we were expecting "+realIssueDigits);
        }

        return null;
    }

    private final BadDateFormat verifyDate(String date) {
        int month, year;

        if (date == null || date.length() != 5) {
           return new BadDateFormat("Date is not in MM/YY format");
        }
        if (! date.substring(2,3).equals("/") ) {
            return new BadDateFormat("You must use / as the Separator");
        }
        try {
            month = Integer.parseInt(date.substring(0,2));
            year = Integer.parseInt(date.substring(3,5));
        }
        catch (NumberFormatException nfe) {
            return new BadDateFormat("A non-numeric was used");
        }
        return (month > 0 && month < 13) ? null : new BadDateFormat("Month of "+month+" is not valid");
    }

    private final BadStartDate verifyStartDate() {
        if ( ! isStartDateRequired() )           { return null; }

        String date = xmldoc.get("Request.Transaction.CardTxn.Card.startdate");

        if (date == null || date.length() < 1) { return new BadStartDate("Start Date required but not in document."); }

        BadDateFormat bdf = verifyDate(date);
        if (bdf != null) { return new BadStartDate(bdf.getMessage()); }

        Calendar now    = Calendar.getInstance();
        int thisMonth   = now.get(Calendar.MONTH) + 1;
        int thisYear    = now.get(Calendar.YEAR);
        int cardMonth   = Integer.parseInt(date.substring(0,2));
        int cardYear    = Integer.parseInt(date.substring(3,5));

        cardYear = (cardYear < 70) ? cardYear + 2000 : cardYear + 1900;

        if (cardYear< thisYear)  { return null; }

        if (cardYear> thisYear)  { return new BadStartDate("Card Start Date in the future: "+date);      }

        // If The Year is correct, now check the Month
        return ( cardMonth <= thisMonth ) ? null : new BadStartDate("Card Start Date in the future: "+date);
    }

    private final BadExpiryDate verifyExpiryDate() {
        String date = xmldoc.get("Request.Transaction.CardTxn.Card.expirydate");
        BadDateFormat bdf = verifyDate(date);
        if (bdf != null) { return new BadExpiryDate(bdf.getMessage()); }

        Calendar now    = Calendar.getInstance();
        int thisMonth   = now.get(Calendar.MONTH) + 1;
        int thisYear    = now.get(Calendar.YEAR);
        int cardMonth   = Integer.parseInt(date.substring(0,2));
        int cardYear    = Integer.parseInt(date.substring(3,5));

        cardYear = (cardYear < 70) ? cardYear + 2000 : cardYear + 1900;

        if (cardYear> thisYear)  { return null; }

        if (cardYear< thisYear)  { return new BadExpiryDate("Card has expired: "+date);      }

        return ( cardMonth >= thisMonth ) ? null : new BadExpiryDate("Card has expired: "+date);
    }

    private final BadCardField verifyCpass() {
        String clientCpass = xmldoc.get("Request.Transaction.CardTxn.Card.cpass");

        if (isCpassRequired() && (clientCpass == null || clientCpass.length() < 1)) {
            return new BadCardField("CPASS field required, but not supplied.");
        }
        return null;
    }

    private final BadCurrency verifyCurrency() {
        Hashtable attributes = xmldoc.getAttributes("Request.Transaction.TxnDetails.amount");
        if (attributes == null) { return null; }
        String curr = (String)attributes.get("currency");

        if (curr != null && !curr.equalsIgnoreCase("GBP") && curr.length() != 0){
            if (!isMultiCurrency()) {
                return new BadCurrency("This card does not support "+curr);
            } else {
                return null;
            }
        } else {
        return null;
       }
    }

    public int     getPanLength()    { return digits;    }
    public String  getIssuer()       { return issuer;    }
    public String  getCountry()      { return country;   }
    public String  getScheme()       { return scheme;    }
    public boolean isStartDateRequired()  { return startDateReqd;  }
    public Integer getIssueDigits()  { return issueDigits;}
    public boolean isCpassRequired() { return cpassRequired;}
    public boolean isLidSupported()  { return lidSupported; }
    public boolean isMultiCurrency()   { return multiCurrency;  }
    private void setPanLength(int digits){ this.digits = digits; }
    private void setIssuer(String issuer){ this.issuer = issuer; }
    private void setCountry(String country){ this.country = country; }
    private void setScheme(String scheme){ this.scheme = scheme; }
    private void setStartDateRequired(boolean required){ startDateReqd = required ; }
    private void setIssueDigits(Integer issueDigits){ this.issueDigits = issueDigits; }
    private void setCpassRequired(boolean required){ cpassRequired = required; }
    private void setLidSupported(boolean supported){  lidSupported = supported; }
    private void setMultiCurrency(boolean multiCurrency){ this.multiCurrency = multiCurrency; }

    private String removeNonDigits(String s){
        String clean = "";
        if (s == null) {
          return null;
        }
        for (int i=0;i<s.length();i++) {
          int num = -1;
          try {
            num = Integer.parseInt(s.substring(i,i+1));
          } catch (NumberFormatException e) { // not a number
          }
          if (num >= 0) {
            clean += num;
          }
        }
        return clean;
    }

    public void setStrict(boolean b) { this.beStrict = b; }

    private boolean getStrict() { return beStrict; }


    public BadRequest validateCardInfo() {

    if (nbd != null) {
      if (logListener != null) {
        logListener.log("No BIN details: "+nbd.getMessage()+"\n");
      }
      return null; // Without BIN details no checks are made
    }

    // Check the information we've been given. Is it valid, then?
    BadAmount badAmount = verifyAmount();
    BadCardNumber badCardNumber = verifyCardNumber();
    BadIssueNumber badIssueNumber = verifyIssueNumber();
    BadStartDate badStartDate = verifyStartDate();
    BadExpiryDate badExpiryDate = verifyExpiryDate();
    BadCardField badCpass = verifyCpass();
    BadCurrency badCurrency = verifyCurrency();

    // Do a check to see if everything has come out ok...
    boolean isValid = (badAmount == null) && (badCardNumber == null) && (badIssueNumber == null) &&
                      (badExpiryDate == null) && (badStartDate == null) && (badCpass == null) &&
                      (badCurrency == null);

    if (!beStrict) {
      if (isValid) { return null; } // No errors found, and not Strict
      if (logListener != null) {
        // OK, there are errors.
        logListener.log("Not in Strict mode, but I found these errors:\n");
        logListener.log(badAmount != null ? badAmount.getMessage()+"\n" : null);
        logListener.log(badCardNumber != null ? badCardNumber.getMessage()+"\n" : null);
        logListener.log(badIssueNumber != null ? badIssueNumber.getMessage()+"\n" : null);
        logListener.log(badExpiryDate != null ? badExpiryDate.getMessage()+"\n" : null);
        logListener.log(badStartDate != null ? badStartDate.getMessage()+"\n" : null);
        logListener.log(badCpass != null ? badCpass.getMessage()+"\n" : null);
        logListener.log(badCurrency != null ? badCurrency.getMessage()+"\n" : null);
        logListener.log(singleDashLine);
      }
      return null; // Errors are ignored, if not in beStrict mode.
    }
    if (! isValid) {
      // Build the error to return
      BadRequest badRequest = new BadRequest("Request fails verification checks");
      badRequest.add(badAmount);
      badRequest.add(badCardNumber);
      badRequest.add(badIssueNumber);
      badRequest.add(badExpiryDate);
      badRequest.add(badStartDate);
      badRequest.add(badCpass);
      badRequest.add(badCurrency);
      return badRequest;
    }
    return null;
  }


    protected static String getVersion() {
        return VERSION;
    }

    private static final String calculateVersion() {
        StringBuffer temporaryVersion = new StringBuffer("$Revision: 2.2 $");
        temporaryVersion.delete(0,11);
        temporaryVersion.delete(temporaryVersion.length()-2, temporaryVersion.length());
        return temporaryVersion.toString();
    }

    public boolean isDefined(){
      return (nbd == null) ? true : false;
    }

}
