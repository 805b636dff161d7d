/*
 * Keeps the state of the current signing session in one process-wide instance that callers reach
 * through getInstance. That state covers the process fetched from the server, the files to sign
 * and those already signed, the available and chosen certificates, the launch parameters, and
 * helpers for configuration and messages. ClienteRest reads the URL parameter when it is built,
 * and reads the process key and identifier on each upload and finalization, so those values must
 * be set beforehand. Getters and setters store and return the same references with no copying or
 * locking, so a list taken from here and changed elsewhere changes the shared state.
 */
package uy.ub.agesic.fd.holder;

import eu.bitwalker.useragentutils.UserAgent;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javafx.event.ActionEvent;

import uy.ub.agesic.fd.config.ConfigurationUtil;
import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.dto.MensajesDTO;
import uy.ub.agesic.fd.dto.ProcesoDTO;
import uy.ub.agesic.fd.store.SofisCertificate;
import uy.ub.agesic.fd.utils.SofisFile;

public class ProcesoHolder {

    /**
     * ClienteRest's sendFileSigned and finalizar dereference this without a null check, so it must
     * be set before either of them runs.
     */
    private ProcesoDTO proceso;
    private List<SofisFile> sofisFile;
    private List<SofisFile> sofisFilesSigned;
    private MensajesDTO mensajes;
    /**
     * Starts null, unlike msgUtil, and stays null until setCfgUtil is called.
     */
    private ConfigurationUtil cfgUtil;
    private HashMap<String, String> opciones = null;
    private List<SofisCertificate> certificates;
    private SofisCertificate certificateSeleceted;
    private String paremeterIdentifier;
    private String paremeterPassword;
    /**
     * ClienteRest reads this once in its field initializer, so it must be set before a client is
     * created; a blank value falls back to the configured URL.
     */
    private String paremeterUrl;
    private String paremeterMetodo;
    private String paremeterSistema;
    private UserAgent userAgent = null;
    private String userHomePath = null;
    private String directorySignedFiles;
    /**
     * Generated once when the single instance is built and has no setter, so it stays the same for
     * as long as the class stays loaded.
     */
    private String uuid = UUID.randomUUID().toString();

    private ActionEvent event;

    MessagesUtil msgUtil = new MessagesUtil(null);

    /**
     * Private so that the only instance is the one SingletonHolder creates.
     */
    private ProcesoHolder() {
    }

    public static ProcesoHolder getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The JVM creates the instance when this nested class is first initialized, on the first
     * getInstance call. Class initialization guarantees that this creation happens only once, even
     * across threads.
     */
    private static class SingletonHolder {
        public static final ProcesoHolder instance = new ProcesoHolder();
    }

    public ProcesoDTO getProceso() {
        return proceso;
    }

    public void setProceso(ProcesoDTO proceso) {
        this.proceso = proceso;
    }

    public List<SofisFile> getSofisFile() {
        return sofisFile;
    }

    public void setSofisFile(List<SofisFile> sofisFile) {
        this.sofisFile = sofisFile;
    }

    public MensajesDTO getMensajes() {
        return mensajes;
    }

    public void setMensajes(MensajesDTO mensajes) {
        this.mensajes = mensajes;
    }

    public ConfigurationUtil getCfgUtil() {
        return cfgUtil;
    }

    public void setCfgUtil(ConfigurationUtil cfgUtil) {
        this.cfgUtil = cfgUtil;
    }

    public HashMap<String, String> getOpciones() {
        return opciones;
    }

    public void setOpciones(HashMap<String, String> opciones) {
        this.opciones = opciones;
    }

    public List<SofisCertificate> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<SofisCertificate> certificates) {
        this.certificates = certificates;
    }

    public SofisCertificate getCertificateSeleceted() {
        return certificateSeleceted;
    }

    public void setCertificateSeleceted(SofisCertificate certificateSeleceted) {
        this.certificateSeleceted = certificateSeleceted;
    }

    public List<SofisFile> getSofisFilesSigned() {
        return sofisFilesSigned;
    }

    public void setSofisFilesSigned(List<SofisFile> sofisFilesSigned) {
        this.sofisFilesSigned = sofisFilesSigned;
    }

    public String getParemeterIdentifier() {
        return paremeterIdentifier;
    }

    public void setParemeterIdentifier(String paremeterIdentifier) {
        this.paremeterIdentifier = paremeterIdentifier;
    }

    public String getParemeterPassword() {
        return paremeterPassword;
    }

    public void setParemeterPassword(String paremeterPassword) {
        this.paremeterPassword = paremeterPassword;
    }

    public String getParemeterUrl() {
        return paremeterUrl;
    }

    public void setParemeterUrl(String paremeterUrl) {
        this.paremeterUrl = paremeterUrl;
    }

    public String getParemeterMetodo() {
        return paremeterMetodo;
    }

    public void setParemeterMetodo(String paremeterMetodo) {
        this.paremeterMetodo = paremeterMetodo;
    }

    public MessagesUtil getMsgUtil() {
        return msgUtil;
    }

    public void setMsgUtil(MessagesUtil msgUtil) {
        this.msgUtil = msgUtil;
    }

    public UserAgent getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(UserAgent userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserHomePath() {
        return userHomePath;
    }

    public void setUserHomePath(String userHomePath) {
        this.userHomePath = userHomePath;
    }

    public ActionEvent getEvent() {
        return event;
    }

    public void setEvent(ActionEvent event) {
        this.event = event;
    }

    public String getParemeterSistema() {
        return paremeterSistema;
    }

    public void setParemeterSistema(String paremeterSistema) {
        this.paremeterSistema = paremeterSistema;
    }

    public String getDirectorySignedFiles() {
        return directorySignedFiles;
    }

    public void setDirectorySignedFiles(String directorySignedFiles) {
        this.directorySignedFiles = directorySignedFiles;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public String toString() {
        return "ProcesoHolder{" + "proceso=" + proceso + ", sofisFile=" + sofisFile + ", sofisFilesSigned=" + sofisFilesSigned + ", mensajes=" + mensajes + ", cfgUtil=" + cfgUtil + ", opciones=" + opciones + ", certificates=" + certificates + ", certificateSeleceted=" + certificateSeleceted + ", paremeterIdentifier=" + paremeterIdentifier + ", paremeterPassword=" + paremeterPassword + ", paremeterUrl=" + paremeterUrl + ", paremeterMetodo=" + paremeterMetodo + ", paremeterSistema=" + paremeterSistema + ", userAgent=" + userAgent + ", userHomePath=" + userHomePath + ", directorySignedFiles=" + directorySignedFiles + ", uuid=" + uuid + ", event=" + event + ", msgUtil=" + msgUtil + '}';
    }



}
