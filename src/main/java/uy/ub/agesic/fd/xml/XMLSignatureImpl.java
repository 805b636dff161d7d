/*
 * Signs a whole XML document with an enveloped XML-DSig signature. The key and chain come from the
 * SofisCertificate's key store under its alias. The document is parsed from the SofisFile bytes
 * into a namespace-aware DOM, and a Signature element is appended to the root element. The DOM is
 * then serialized into a new SofisFile that keeps the original name and identifier. Signing is
 * refused when the last certificate of the chain is past its notAfter date.
 */
package uy.ub.agesic.fd.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.store.SofisCertificate;
import uy.ub.agesic.fd.utils.SofisFile;

/**
 * Signs XML documents with an enveloped signature (RSA-SHA256), the certificate in KeyInfo.
 */
public class XMLSignatureImpl {

    /**
     * Supplies the text of the expiry exception through its getValue lookup.
     */
    private final MessagesUtil msgUtil = new MessagesUtil(null);

    /**
     * userData and opciones are not used.
     */
    public SofisFile signXML(SofisCertificate cert, String pass, SofisFile file, String userData, HashMap opciones)
            throws Exception {
        KeyStore ks = cert.getKeyStore();
        Certificate[] chain = ks.getCertificateChain(cert.getAlias());
        // Only the last certificate of the chain is compared with the current time; the exception
        // text is looked up under MSG_CAROOT_EXPIRED.
        if (((X509Certificate) chain[chain.length - 1]).getNotAfter().before(new Date())) {
            throw new Exception(msgUtil.getValue("MSG_CAROOT_EXPIRED"));
        }
        // The same password unlocks the key entry; it must be non-null, as toCharArray is called
        // on it.
        PrivateKey pk = (PrivateKey) ks.getKey(cert.getAlias(), pass.toCharArray());

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets the Signature element keep the XML-DSig namespace, under which
        // validators look it up.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(file.getBytes()));

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        // The empty URI digests the whole document, and the enveloped transform drops the
        // Signature element from that digest, so inserting it into the very document it signs does
        // not break the digest.
        Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
                null, null);
        SignedInfo si = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        // Only chain[0], the signer's certificate, goes into X509Data; giving the root element as
        // parent makes the Signature its last child.
        fac.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(
                kif.newX509Data(Collections.singletonList(chain[0]))))).sign(new DOMSignContext(pk, doc.getDocumentElement()));

        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        // A default Transformer copies the signed DOM unchanged into the byte stream.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(salida));
        return new SofisFile(file.getNombre(), salida.toByteArray(), file.getIdentificadorFile());
    }
}
