// One short example of a merchant's program: it builds a card payment request, checks the card
// against the BIN table in cardinfo/, sends it to the gateway at HOST and prints the reply. The
// log goes to payment.log. Run from the project's root after building (see README.md):
// java -cp "target/classes:target/dependency/*" example/Payment.java HOST PAN EXPIRY AMOUNT [CURRENCY]

import com.ralbenor.client.Agent;
import com.ralbenor.client.Amount;
import com.ralbenor.client.CardDetails;
import com.ralbenor.errors.FailureReport;
import com.ralbenor.logging.FileLogListener;
import com.ralbenor.logging.Logger;
import com.ralbenor.util.CardInfo;
import com.ralbenor.util.XMLDocument;

import java.io.File;
import java.util.Hashtable;

public class Payment {

  public static void main(String[] args) throws Exception, FailureReport {
    // The listener gets its file before the logger starts, so each message logged during the
    // request reaches payment.log.
    FileLogListener logFile = new FileLogListener();
    logFile.setFile(new File("payment.log"));
    Logger logger = new Logger();
    logger.addLogListener(logFile);
    // The logger drops messages until startListening is called, so listening must start before any
    // step that logs.
    logger.startListening();
    try {
      XMLDocument request = new XMLDocument();
      request.set("Request.Authentication.client", "99000000");
      request.set("Request.Authentication.password", "placeholder");
      request.set("Request.Transaction.TxnDetails.merchantreference", "example-" + System.currentTimeMillis());
      // A fifth argument gives the currency; without one, the amount node gets no currency
      // attribute.
      request.set(new Amount(args[3], args.length > 4 ? args[4] : null));

      Hashtable card = new Hashtable();
      card.put("pan", args[1]);
      card.put("expirydate", args[2]);
      card.put("method", "auth");
      request.set(new CardDetails(card));

      CardInfo cardInfo = new CardInfo("cardinfo", logger);
      // In strict mode a card that fails the table checks makes request() throw a
      // VerifyErrorReport before anything is sent.
      cardInfo.setStrict(true);
      request.setCardInfo(cardInfo);

      Agent agent = new Agent();
      agent.setHost(args[0]);
      agent.setTimeout(30000);
      XMLDocument reply = agent.request(request, logger);
      System.out.println(reply.getDocument("  ", true));
    } catch (FailureReport report) {
      System.out.println(report.getMessage());
    } finally {
      logger.stopListening();
      // Unsetting the file ends writing to it; later log calls on this listener are discarded.
      logFile.setFile(null);
    }
  }
}
