package com.ralbenor.client;

/**
 * Amount holds the value and the currency of a transaction, as written to the
 * amount node of a RalbeNor message by <CODE>XMLDocument.set(Amount)</CODE>.
 */
public class Amount {

  /**
   * Both fields are set only by the constructor and the class has no setters, so an Amount keeps
   * its values once made.
   */
  private String amount = null;
  private String currency = null;

/**
 * Creates an amount.
 * @param amount the value of the transaction, for example "10.00".
 * @param currency the currency code, for example "GBP"; <CODE>null</CODE> writes no currency.
 * */
  public Amount(String amount, String currency) {
    this.amount=amount;
    this.currency=currency;
  }

/**
 * Gets the value of the transaction.
 * @return the value of the transaction.
 * */
  public String getAmount() {
    return amount;
  }

/**
 * Gets the currency code.
 * @return the currency code, or <CODE>null</CODE> when none was given.
 * */
  public String getCurrency() {
    return currency;
  }
}
