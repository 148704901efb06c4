/*
 * Serializable holder for a certificate's status code, an optional reason text and an optional
 * revocation date. Codes 0 to 5 index statusCodeStrs, so the string getter and the string setter
 * translate between numbers and names; an out-of-range number or an unmatched name maps to
 * UNKNOWN.
 */
package com.ixvetro.cert;

import java.io.Serializable;
import java.util.Date;

public class CertificateStatus implements Serializable {

    public static final int UNKNOWN = 0;
    public static final int VALID = 1;
    public static final int INVALID = 2;
    public static final int REVOKED = 3;
    public static final int EXPIRED = 4;
    public static final int ON_HOLD = 5;
    /**
     * Order must match the code constants, since a code is used directly as the index.
     */
    protected static final String[] statusCodeStrs = 
	{
	"UNKNOWN", "VALID", "INVALID", "REVOKED", "EXPIRED", "ON_HOLD" };

    protected int statusCode = UNKNOWN;
    protected String reason;
    protected Date revocationDate;

    public CertificateStatus() {
    }

    public CertificateStatus(int statusCode) {
	this.statusCode = statusCode;
    }

    public CertificateStatus(int statusCode, String reason) {
	this(statusCode);
	this.reason = reason;
    }

    public int getStatusCode() {
	return statusCode;
    }
    
    public String getStatusCodeString() {
	// setStatusCode(int) stores any value; out-of-range codes display as UNKNOWN while
	// getStatusCode still returns the raw number.
	if(statusCode < 0 || statusCode >= statusCodeStrs.length)
	    return "UNKNOWN";
	else
	    return statusCodeStrs[statusCode];
    }

    public void setStatusCode(int statusCode) {
	this.statusCode = statusCode;
    }
    
    /**
     * Matches exactly and case-sensitively; "REVOKED" stops the loop at 3, while "revoked" runs it
     * to 6 and yields UNKNOWN. A null argument throws NullPointerException.
     */
    public void setStatusCode(String s) {
	int i = 0;
	for(int len = statusCodeStrs.length; i < len; i++) {
	    if(s.equals(statusCodeStrs[i]))
		break;
	}
	if(i >= statusCodeStrs.length)
	    statusCode = UNKNOWN;
	else
	    statusCode = i;
    }
    
    // returns reason for revocation (or non-validity)
    public String getReason() {
	return reason;
    }

    // sets reason for revocation (or non-validity)
    public void setReason(String reason) {
	this.reason = reason;
    }

    public Date getRevocationDate() {
	return revocationDate;
    }

    public void setRevocationDate(Date revocationDate) {
	this.revocationDate = revocationDate;
    }

    public String toString() {
	String s = "";
	s += getStatusCodeString();
	// An empty reason is omitted just like a null one.
	if(reason != null && reason.length() > 0)
	    s += ", reason = " + reason;
	if(revocationDate != null)
	    s += ", revocationDate = " + revocationDate;
	return s;
    }
}
