package com.ralbenor.client;

import com.ralbenor.client.errors.AbortedErrorReport;
import com.ralbenor.client.errors.BadAgent;
import com.ralbenor.client.errors.BadHost;
import com.ralbenor.client.errors.BadRequest;
import com.ralbenor.client.errors.BadTimeout;
import com.ralbenor.client.errors.BadXMLDocument;
import com.ralbenor.client.errors.NetworkErrorReport;
import com.ralbenor.client.errors.TimeoutErrorReport;
import com.ralbenor.client.errors.VerifyErrorReport;
import com.ralbenor.client.errors.XMLErrorReport;
import com.ralbenor.errors.BugReport;
import com.ralbenor.errors.FailureReport;
import com.ralbenor.logging.LogListener;
import com.ralbenor.util.CardInfo;
import com.ralbenor.util.XMLDocument;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.jdom.JDOMException;

public class Agent {

  // Mandatory Agent data
  private String host = null;

  // Optional Agent data
  private Integer timeout = null;

  // Internal Agent data
  private String handlerPackage = "com.sun.net.ssl.internal.www.protocol";

    // Format variables for log file
  private static final String singleDashLine = "--------------------------------------------------------------------------------\n";
  private static final String doubleDashLine = "================================================================================\n";

/**
 * Sets the handlerPackage for SSL.
 * @param handlerPackage the handler package.
 * */
    
  public final void setHandlerPackage(String handlerPackage) {
    synchronized(this) {
      this.handlerPackage=handlerPackage;
    }
  }

/**
 * Gets the handlerPackage for SSL.
 * @return the handlerPackage.
 * */
    
  public final String getHandlerPackage() {
    synchronized(this) {
      return handlerPackage;
    }
  }
  
/**
 * Gets the url of the host.
 * @return the url of the host.
 * */
  public final String getHost() {
    synchronized(this) {
      return host;
    }
  }

/**
 * Sets the url of the host.
 * @param host the url of the host.
 * */
  public final void setHost(String host) {
    synchronized(this) {
      this.host=host;
    }
  }
  
  public final BadHost verifyHost() {
    synchronized(this) {
      BadHost badhost=null;
      if(host == null) badhost=new BadHost("Unspecified mandatory field");
      return badhost;
    }
  }

/**
 * Gets the timeout value that has currently been set for this Agent
 * @return the timeout value in milliseconds
 * */
  public final Integer getTimeout() {
    synchronized(this) {
      return timeout;
    }
  }
  
  /**
 * Sets the timeout period for the entire transaction in milliseconds.
 * @param timeout the timeout value (in milliseconds) to be set.
 * */
  public final void setTimeout(int timeout) {
    synchronized(this) {
      this.timeout=new Integer(timeout);
    }
  }

/**
 * Sets the timeout period for the entire transaction in milliseconds.
 * If the timeout parameter is set to <CODE>null</CODE> the Agent will wait indefinitely for the RalbeNor service
 * to respond.
 * @param timeout the <CODE>Integer</CODE> to be set.
 * */
  public final void setTimeout(Integer timeout) {
    synchronized(this) {
      this.timeout=timeout;
    }
  }

/**
 * Validates the timeout value which is currently set.
 * @return BadTimeout object for this agent instance
 * */
  public final BadTimeout verifyTimeout() {
    synchronized(this) {
      BadTimeout badtimeout=null;
      if((timeout != null) && (timeout.intValue() <=0)) badtimeout=new BadTimeout("Must be positive: "+timeout);
      return badtimeout;
    }
  }

  // Verify whether Agent Module is properly set-up to proceed
/**
 * Validates the Agent
 * @return BadAgent object
 * */
  public final BadAgent verify() {
    synchronized(this) {
      BadAgent badagent=null;
      BadHost badhost=verifyHost();
      BadTimeout badtimeout=verifyTimeout();
      if(badhost != null || badtimeout != null) {
	badagent=new BadAgent("Agent fails verification");
	badagent.add(badhost);
	badagent.add(badtimeout);
      }
      return badagent;
    }
  }

    /**
     * This is <P>the</P> method that actually causes a transaction to be
     * processed by RalbeNor. Define the XMLDocument object and call
     * <CODE>request</CODE> to send it to RalbeNor for processing.
     * @return An XMLDocument object defining the transaction's RalbeNor response.
     * @exception FailureReport  thrown if the Request fails for non-RalbeNor reasons
     */
  public final XMLDocument request(XMLDocument xmldoc) throws FailureReport {
    return request(xmldoc, null);
  }

    /**
     * This is <P>the</P> method that actually causes a transaction to be
     * processed RalbeNor. Define the XMLDocument object and call
     * <CODE>request</CODE> to send it to RalbeNor for processing.
     * @param logListener - is an object that defines how to log the status of
     * the transaction and information useful for debugging.
     * @return An XMLDocument object defining the transaction's RalbeNor response.
     * @exception FailureReport  thrown if the Request fails for non-RalbeNor
     * reasons
     */
  public final XMLDocument request(XMLDocument xmldoc, LogListener logListener) throws FailureReport  {
    if(logListener != null) logListener.log(doubleDashLine+"Started        : "+new Date() + "\n" + singleDashLine);
    FailureReport failure=null;
    Transaction transaction=new Transaction();
    try {
      transaction.logListener=logListener;

      // setupTransaction throws BugReport and VerifyErrorReport
      Integer waitFor=setupTransaction(transaction, xmldoc);

      transaction.start();

      try {
        // Without a timeout the caller waits for the worker to finish on its own. With one, join
        // returns after at most that many milliseconds and timeout() then interrupts the worker
        // only if it is still alive, so a transaction that finished in time is never marked as
        // timed out.
        if(waitFor == null) transaction.join();
        else {
          transaction.join(waitFor.intValue());
          transaction.timeout();
        }
      } catch(InterruptedException ie) {
        // An interrupt of the calling thread while it waits is passed on as an abort, so the
        // worker reports AbortedErrorReport instead of carrying on unobserved.
        transaction.abort();
      }

      // Continually try to join transaction thread in case of interrupts on this thread
      while(transaction.isAlive()) {
	try {
	  transaction.join();
	} catch(InterruptedException ie) { /**/ }
      }

      // When the worker records a failure it is reported as is. A response is only checked when no
      // failure was set.
      if(transaction.failure != null) {
	failure=transaction.failure;
      } 
      else {
	boolean node_valid = checkResponse(xmldoc, logListener);
	if (!node_valid)
	    throw new BugReport(new Exception("Response not valid XML Object"));
      }
    } catch(FailureReport fr) { failure=fr; }
      catch(Exception e) { failure=new BugReport(e); }
      catch(Error err) { failure=new BugReport(err);}

    if(logListener != null && failure != null) logListener.log(failure.getStackTraceString());

    if(failure != null) {
      if(failure instanceof BugReport) {
	Throwable t=((BugReport) failure).getThrowable();
	// VirtualMachineError, such as OutOfMemoryError, is rethrown unwrapped so the caller sees the
	// JVM condition itself rather than a BugReport.
	if(t instanceof VirtualMachineError) throw (VirtualMachineError) t;
      }
      throw failure;
    }
    
    if(logListener != null) {
      
      String xml = "";
      // Logging the response must not turn a successful transaction into a failure, so an
      // IOException here only leaves the logged text empty.
      try {	xml = transaction.response.getDocument("", false);	  
      } catch (IOException e) {}

      logListener.log("Response received: \n" + xml + "\n");
      logListener.log(singleDashLine +"Finished       : "+new Date() + "\n" + doubleDashLine);
    }
    return transaction.response;
  }

     
  /**
   * One Transaction serves exactly one request. Inputs are copied in by setupTransaction before
   * start(), and outputs are read only after the thread has ended.
   */
  private static class Transaction extends Thread {
  
  Transaction() { }

    // Inputs
    public LogListener logListener=null;
    public String host=null;
    public int port=0;
    public String reference=null;
    public XMLDocument xmldoc=null;

    // Outputs
    public XMLDocument response;
    public FailureReport failure=null;

    // Local data
    HttpURLConnection huc=null;
    String handlerPackage=null;

    private boolean timedout=false;
    private boolean aborted=false;

    /**
     * Each flag is set before the interrupt so the worker's catch block can tell a timeout from an
     * abort. If both flags end up set, the outcome is reported as a BugReport.
     */
    public void timeout() {
      if(!isAlive()) return;
      timedout=true;
      if(!isInterrupted()) interrupt();
    }

    public void abort() {
      if(!isAlive()) return;
      aborted=true;
      if(!isInterrupted()) interrupt();
    }

  /**
   * Logs the time elapsed since zero, in seconds, and returns the current time as the next zero.
   * For example, zero=1000 and time=3500 gives "2.5 seconds".
   */
  private long logTime(String message, long zero, String postfix) {
    long time=System.currentTimeMillis();
    logListener.log(message+((time-zero)/1000.0)+" seconds"+postfix);
    return time;
  }
    // The HTTP exchange runs on a daemon thread so that this thread can be
    // interrupted on timeout or abort while waiting for it
    public void run() {
      long start=0;
      long time=0;

      if(logListener != null) {
        logListener.log("Opening connection\n");
        start=time=System.currentTimeMillis();
      }
      try {
      Thread connector=new Thread() {
	  public void run() {
	      try {
		  URL u;
		  // This sets a JVM-wide system property, so it affects URL handler lookup for every
		  // thread in the process, not only this request.
		  System.setProperty("java.protocol.handler.pkgs",handlerPackage);
		  u = new URL(host);
		  huc = (HttpURLConnection) u.openConnection();
		  huc.setRequestMethod("POST");
		  huc.setDoOutput(true);
		  huc.setDoInput(true);
		  huc.connect();

		  // The first getOutputStream() call has no use for its result. Writing is done through
		  // the stream obtained on the next line.
		  huc.getOutputStream();
		  // The body is written in the encoding that the document declares
		  PrintWriter out =	new PrintWriter(new BufferedWriter(new OutputStreamWriter(huc.getOutputStream(), xmldoc.getEncoding()))); 
		  // Send the xml
		  out.print(xmldoc.getDocument("", false, xmldoc.getEncoding())); 
		  out.flush();
		  out.close();

		  int responseCode =0 ;
	      
		  responseCode = huc.getResponseCode();
		  if(logListener != null) logListener.log("Response code from server: "+responseCode+"\n");
	      
		  // getInputStream throws IOException for HTTP error codes, and that is reported as a
		  // NetworkErrorReport. The response code is logged before that point.
		  response = new XMLDocument( huc.getInputStream());
		  
		  huc.disconnect();

	      } catch(JDOMException j) {
		  failure=new XMLErrorReport(j);
	      } catch(IOException ioe) {
		  failure=new NetworkErrorReport(ioe);
		  } catch(Exception e) { failure=new BugReport(e); }
		    catch(Error err) { failure=new BugReport(err); }
	  }
	};
      // As a daemon, a connector blocked on the network does not keep the JVM alive once this
      // worker gives up on it after an interrupt.
      connector.setDaemon(true);
      connector.start();
      connector.join();
      }
      catch(InterruptedException ie) { 
	// Interrupting the worker ends only its join; the connector keeps running in the background.
	if(aborted && !timedout) failure=new AbortedErrorReport();
	else if(timedout && !aborted) failure=new TimeoutErrorReport(); 
	else failure=new BugReport(ie);
      }
      catch(Exception e) { failure=new BugReport(e); }
      catch(Error err) { failure=new BugReport(err); }

      if(logListener != null) {
        if(failure == null) time=logTime("Succeeded after ",time,"\n");
        else time=logTime("Failed after ",time,"\n");
        logTime("Transaction took ",start,"\n"+Agent.singleDashLine);
      }
      // The connection reference is dropped once the exchange is over, whether it succeeded or
      // failed.
      huc=null;
    }

  }

  /**
   * Synchronized so that the host, timeout and handlerPackage read here form one consistent
   * snapshot. The timeout returned is the value the caller waits with.
   */
  private synchronized Integer setupTransaction(Transaction transaction, XMLDocument xmldoc) throws VerifyErrorReport, BugReport {
    if(xmldoc == null) {
      VerifyErrorReport ver=new VerifyErrorReport();
      BadXMLDocument bxd=new BadXMLDocument("The XMLDocument object is null");
      ver.add(bxd);
      throw ver;
    }
    transaction.xmldoc=xmldoc; 

    LogListener logListener=transaction.logListener;
    CardInfo cardInfo=xmldoc.cardInfo;
    // The sanitized copy is used only for the log, so the plain card data is kept out of it. The
    // unsanitized document is the one that is sent.
    String copyOfXML = xmldoc.getSanitizedDoc();

    if(logListener != null) logListener.log("About to send this document: \n"+copyOfXML+"\n" +
	 Agent.singleDashLine);

    BadAgent badagent=setupAgentData(transaction);

    BadRequest badrequest=null;
    // Card fields are validated only when the document carries card information. Agent and card
    // errors are gathered into one report.
    if(cardInfo != null) badrequest=cardInfo.validateCardInfo(); 

    if(badagent != null || badrequest != null) {
      VerifyErrorReport ver=new VerifyErrorReport();
      ver.add(badagent);
      ver.add(badrequest);
      throw ver;
    }

    return timeout;
  }

  /**
   * Copies host and handlerPackage into the transaction and logs them. The host is copied only
   * when it passes verification. The timeout is not copied here; setupTransaction returns it
   * instead.
   */
  private BadAgent setupAgentData(Transaction transaction) {
    LogListener logListener=transaction.logListener;

    BadHost badhost=verifyHost();
    if(badhost == null) { 
      transaction.host=host; 
    }
    if(logListener != null) logListener.log("Host           : "+(badhost != null ? badhost.getMessage() : host)+"\n");

    BadTimeout badtimeout=verifyTimeout();
    if(logListener != null) logListener.log("Timeout        : "+(badtimeout != null ?
      badtimeout.getMessage() :
      "Waits "+(timeout == null ? "indefinitely" :
        "for at most "+(timeout.intValue()/1000.0)+" seconds")) +"\n"+
       Agent.singleDashLine);

    transaction.handlerPackage=handlerPackage;

    BadAgent badagent=null;
    if(badhost != null || badtimeout != null) {
      badagent=new BadAgent("Agent fails verification");
      badagent.add(badhost);
      badagent.add(badtimeout);
    }
    return badagent;    
  }
    /**
     * Every response is currently accepted as valid.
     */
    private boolean checkResponse(XMLDocument x, LogListener l) {
	return true;
    }
}
