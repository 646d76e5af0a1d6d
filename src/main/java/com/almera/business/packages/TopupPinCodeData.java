/*
 * Mutable record of a top-up card entry: an id, a card number, a transaction date kept as a
 * string, and a status code. The constructor does not set the status code, so it stays null until
 * setStatusCode is called.
 */
package com.almera.business.packages;

public class TopupPinCodeData {

    private long _id;
    private String _cardNo;
    private String _statusCode;
    private String _tranxDateStr;

    public TopupPinCodeData(long id, String cardNo, String tranxDateStr) {
        this._id = id;
        this._cardNo = cardNo;
        this._tranxDateStr = tranxDateStr;
    }

    public long getId() { return _id; }

    public void setId(long id) {this._id = id; }

    public String getCardNo() { return _cardNo; }

    public void setCardNo(String cardNo) { this._cardNo = cardNo; }

    public String getStatusCode() {return _statusCode;}

    public void setStatusCode(String status) { this._statusCode = status; }

    public String getTranxDateStr() { return _tranxDateStr; }

    public void setTranxDateStr(String tranxDate) { this._tranxDateStr = tranxDate; }

}
