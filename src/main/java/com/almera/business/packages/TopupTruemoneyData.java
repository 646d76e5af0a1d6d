/*
 * Holds one Truemoney topup transaction for display: id, card number, status code, value and
 * points both as numbers and as display strings, and response and finished date strings. The
 * constructor sets only id and card number; the other fields stay null or 0 until their setters
 * run.
 */
package com.almera.business.packages;

public class TopupTruemoneyData  {
    private long _id;
    private String _cardNo;
    /**
     * Starts null; TopupTruemoneyDataAdapter calls equals on it for every row, so set it before
     * the item reaches the list.
     */
    private String _statusCode;
    private int _points;
    /**
     * TopupTruemoneyDataAdapter shows this string form, not the int field, and only when the
     * status code is "1".
     */
    private String _pointsStr;
    private int _value;
    private String _valueStr;
    private String _responseDateSt;
    private String _finishedDateStr;

    public TopupTruemoneyData(long id, String cardNo) {
        _id = id;
        _cardNo = cardNo;
    }

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        _id = id;
    }

    public String getCardNo() {
        return _cardNo;
    }

    public void setCardNo(String cardNo) {
        _cardNo = cardNo;
    }

    public String getStatusCode() {
        return _statusCode;
    }

    public void setStatusCode(String statusCode) {
        _statusCode = statusCode;
    }

    public int getPoints() {
        return _points;
    }

    public void setPoints(int points) {
        _points = points;
    }

    public String getPointsStr() {
        return _pointsStr;
    }

    public void setPointsStr(String pointsStr) {
        _pointsStr = pointsStr;
    }

    public int getValue() {
        return _value;
    }

    public void setValue(int value) {
        _value = value;
    }

    public String getValueStr() {
        return _valueStr;
    }

    public void setValueStr(String valueStr) {
        this._valueStr = valueStr;
    }

    public String getResponseDateStr() {
        return _responseDateSt;
    }

    public void setResponseDateStr(String responseDateSt) {
        this._responseDateSt = responseDateSt;
    }

    public String getFinishedDateStr() {
        return _finishedDateStr;
    }

    public void setFinishedDateStr(String finishedDateStr) {
        this._finishedDateStr = finishedDateStr;
    }
}
