/*
 * Produces a signed copy of a PDF document. It checks the last certificate of the chain, reads the
 * private key with the password, and stamps a signature at the given spot into an in-memory copy.
 * The input SofisFile is not modified; the result is a new SofisFile with the same name and server
 * identifier.
 */
package uy.ub.agesic.fd.pdf;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.dto.UbicacionFirma;
import uy.ub.agesic.fd.store.SofisCertificate;
import uy.ub.agesic.fd.utils.SofisFile;

/**
 * Signs PDF documents (detached CMS, SHA-256) in append mode, so earlier signatures stay valid.
 */
public class PDFSignatureImpl {

    private final MessagesUtil msgUtil = new MessagesUtil(null);
    private final String typeProvider;

    /**
     * A blank typeProvider signs with the default provider.
     */
    public PDFSignatureImpl(String typeProvider) {
        // iText's PrivateKeySignature uses the default provider when given null, so a blank name
        // becomes null rather than an empty provider name.
        this.typeProvider = StringUtils.isBlank(typeProvider) ? null : typeProvider;
    }

    /**
     * Signs at the given location; userData and opciones are not used.
     */
    public SofisFile signPDF(SofisCertificate cert, String pass, SofisFile file, String userData, HashMap opciones,
            UbicacionFirma ubicacion) throws Exception {
        KeyStore ks = cert.getKeyStore();
        Certificate[] chain = ks.getCertificateChain(cert.getAlias());
        // The last chain entry is treated as the root; if its end date has passed, signing stops
        // before the key is read.
        if (((X509Certificate) chain[chain.length - 1]).getNotAfter().before(new Date())) {
            throw new Exception(msgUtil.getValue("MSG_CAROOT_EXPIRED"));
        }
        // pass must be non-null here, since toCharArray is called on it.
        PrivateKey pk = (PrivateKey) ks.getKey(cert.getAlias(), pass.toCharArray());

        PdfReader reader = new PdfReader(file.getBytes());
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        // The '\0' keeps the PDF version of the input document.
        PdfStamper stamper = PdfStamper.createSignature(reader, salida, '\0', null, true);
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        // The rectangle spans (x, y) to (x+ancho, y+alto) in PDF points, and the page number is
        // 1-based, e.g. pagina 0, x 36, y 700, ancho 200, alto 50 gives corners (36,700) and
        // (236,750) on page 1.
        appearance.setVisibleSignature(new Rectangle(ubicacion.getX(), ubicacion.getY(),
                ubicacion.getX() + ubicacion.getAncho(), ubicacion.getY() + ubicacion.getAlto()),
                ubicacion.getPagina() + 1, null);
        // No CRL, OCSP or timestamp client is given, and the size estimate 0 lets iText choose the
        // reserved signature space.
        MakeSignature.signDetached(appearance, new BouncyCastleDigest(),
                new PrivateKeySignature(pk, "SHA-256", typeProvider), chain, null, null, null, 0,
                MakeSignature.CryptoStandard.CMS);
        return new SofisFile(file.getNombre(), salida.toByteArray(), file.getIdentificadorFile());
    }
}
