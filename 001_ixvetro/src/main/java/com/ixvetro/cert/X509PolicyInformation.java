package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
  A policy information object. The definition of the object is as follows:
<pre>
   PolicyInformation ::= SEQUENCE {
        policyIdentifier   CertPolicyId,
        policyQualifiers   SEQUENCE SIZE (1..MAX) OF
                                PolicyQualifierInfo OPTIONAL }

   CertPolicyId ::= OBJECT IDENTIFIER


   PolicyQualifierInfo ::= SEQUENCE {
        policyQualifierId  PolicyQualifierId,
        qualifier          ANY DEFINED BY policyQualifierId }

   -- policyQualifierIds for Internet policy qualifiers

   id-qt          OBJECT IDENTIFIER ::=  { id-pkix 2 }
   id-qt-cps      OBJECT IDENTIFIER ::=  { id-qt 1 }
   id-qt-unotice  OBJECT IDENTIFIER ::=  { id-qt 2 }

   PolicyQualifierId ::= OBJECT IDENTIFIER ( id-qt-cps | id-qt-unotice )

   Qualifier ::= CHOICE {
        cPSuri           CPSuri,
        userNotice       UserNotice }

   CPSuri ::= IA5String

   UserNotice ::= SEQUENCE {
        noticeRef        NoticeReference OPTIONAL,
        explicitText     DisplayText OPTIONAL}

   NoticeReference ::= SEQUENCE {
        organization     DisplayText,
        noticeNumbers    SEQUENCE OF INTEGER }

   DisplayText ::= CHOICE {
        ia5String        IA5String      (SIZE (1..200)),
        visibleString    VisibleString  (SIZE (1..200)),
        bmpString        BMPString      (SIZE (1..200)) }
</pre>
   */

public class X509PolicyInformation implements ASN1Object {

    private ASN1ObjectID id;
    /**
     * Elements are PolicyQualifierInfo SEQUENCEs. Null leaves out the qualifiers field, while a
     * non-null vector is written even when empty.
     */
    private Vector policyQualifiers;

    private ASN1Sequence contents;

    public X509PolicyInformation() {}

    public X509PolicyInformation(ASN1ObjectID id) {
        this.id = id;
    }

    public X509PolicyInformation(ASN1ObjectID id,
                                 Vector policyQualifiers) {
        this.id = id;
        // The vector is stored by reference, and getPolicyQualifiers returns that same vector.
        this.policyQualifiers = policyQualifiers;
    }

    public X509PolicyInformation(InputStream is) throws IOException {
        input(is);
    }

    public void addPolicyQualifier(ASN1ObjectID qualifierID,
                                   ASN1Object qualifier) {
        // Under anyPolicy only CPS and user-notice qualifiers are allowed. id must be set before
        // this call, or id.equals throws NullPointerException.
        if (id.equals(PKIX.anyPolicy) && (! qualifierID.equals(PKIX.id_qt_cps)) &&
            (! qualifierID.equals(PKIX.id_qt_unotice)))
            throw new IllegalArgumentException("Illegal qualifier type for anyPolicy policy");

        ASN1Sequence pq = new ASN1Sequence();
        pq.addElement(qualifierID);
        pq.addElement(qualifier);

        // Created on first use so that, until then, the field stays absent in the encoding.
        if (policyQualifiers == null)
            policyQualifiers = new Vector();
        policyQualifiers.addElement(pq);
        reset();
    }

    public void addCPSPointer(String uri) {
        // 22 is the IA5String tag
        addPolicyQualifier(PKIX.id_qt_cps,
                           new ASN1String(uri, 22));
    }

    /**
      Add a user notice auxillary user information item.

      @param organization name of notice provider, or null if noticeNumbers also null
      @param noticeNumbers list of notice numbers, or null if organization also null
      @param explicitText explicit text
     */

    public void addUserNotice(String organization,
                              int[] noticeNumbers,
                              String explicitText) {
        // organization and noticeNumbers are present or absent together;
        // notice reference and explicit text can't both be absent
        if ((organization == null) ^ (noticeNumbers == null))
            throw new IllegalArgumentException("Both or neither of organization and noticeNumbers must be present");
        if ((organization == null) && (explicitText == null))
            throw new IllegalArgumentException("No user notice content given");

        ASN1Sequence userNotice = new ASN1Sequence();

        // add notice reference
        if (organization != null) {
            ASN1Sequence noticeRef = new ASN1Sequence();
            noticeRef.addElement(new ASN1String(organization));
            ASN1Sequence noticeNos = new ASN1Sequence();
            // Non-null here because of the paired check above. An empty array yields an empty
            // noticeNumbers SEQUENCE.
            int len = noticeNumbers.length;
            for (int i = 0; i < len; i++)
                noticeNos.addElement(new ASN1Integer(noticeNumbers[i]));
            noticeRef.addElement(noticeNos);
            // noticeRef is added before explicitText, matching the field order of UserNotice.
            userNotice.addElement(noticeRef);
        }

        // add explicit text
        if (explicitText != null)
            userNotice.addElement(new ASN1String(explicitText));

        addPolicyQualifier(PKIX.id_qt_unotice, userNotice);
    }

    public ASN1ObjectID getID() {
        return id;
    }

    public Vector getPolicyQualifiers() {
        return policyQualifiers;
    }

    public void input(InputStream is) throws IOException {
        ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
        id = new ASN1ObjectID(sis);
        // Qualifiers are kept as the decoded elements of the inner SEQUENCE. Their OIDs are not
        // checked against the anyPolicy rule.
        if (sis.hasMoreData())
            policyQualifiers  = (new ASN1Sequence(sis)).elements();
        else
            policyQualifiers = null;
        sis.terminate();
        // Cleared after reading so the cached encoding is rebuilt from the new fields.
        reset();
    }

    public void output(OutputStream os) throws IOException {
        outputASN1().output(os);
    }

    private ASN1Sequence outputASN1() {
        // Rebuilt only after addPolicyQualifier or input clears it. Changes made directly to the
        // qualifiers vector do not appear in a cached encoding.
        if (contents == null) {
            ASN1Sequence s = new ASN1Sequence();
            s.addElement(id);
            if (policyQualifiers != null)
                s.addElement(new ASN1Sequence(policyQualifiers));
            contents = s;
        }
        return contents;
    }

    public int length() {
        return outputASN1().length();
    }

    private void reset() {
        contents = null;
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("id = " + id);
        if (policyQualifiers != null)
            s.append(", policyQualifiers = " + 
                     Utils.toHexString(Utils.toBytes(new ASN1Sequence(policyQualifiers))));
        return s.toString();
    }
}
