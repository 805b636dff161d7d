/*
 * Runs the signing dialog. It collects a password and, for on-disk stores, a file path, then loads
 * signing certificates from a PKCS#11 token or file store and passes the chosen one to
 * ClientService to sign. Before FXML injection, the constructor builds the certificate stores from
 * the STORE setting. initialize then registers a SunPKCS11 provider per configured device and
 * shows or hides the file controls by device type. Firmar works in two passes, linked by the
 * firmarSeleccionado flag: the first loads certificates and, when several are found, shows the
 * combo; the next signs with the selected entry.
 */
package uy.ub.agesic.fd.controllers;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.PKCS11;

import uy.ub.agesic.fd.application.AppViewer;
import uy.ub.agesic.fd.business.services.ClientService;
import uy.ub.agesic.fd.config.ConfigurationUtil;
import uy.ub.agesic.fd.config.Constantes;
import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.enums.TipoDispositivoEnum;
import uy.ub.agesic.fd.exceptions.DriverException;
import uy.ub.agesic.fd.exceptions.StoreInvalidPasswordException;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.holder.StageHolder;
import uy.ub.agesic.fd.store.SofisCertificate;
import uy.ub.agesic.fd.store.StoreManagment;
import uy.ub.agesic.fd.store.pkcs11.PKCS11CertStoreImpl;
import uy.ub.agesic.fd.store.pkcs11.PKCS11ConfigFile;
import uy.ub.agesic.fd.store.pkcs11.PKCS11Util;
import uy.ub.agesic.fd.utils.AlertasUtil;
import uy.ub.agesic.fd.utils.StageUtil;

public class FirmarController implements Initializable {

    /**
     * Placeholder only; the constructor replaces it with the holder's MessagesUtil.
     */
    MessagesUtil msgUtil = new MessagesUtil(null);
	private ProcesoHolder holder = ProcesoHolder.getInstance();
    /**
     * Logs under AppViewer's class name, so records go through that logger and its handlers.
     */
    private static final Logger logger = Logger.getLogger(AppViewer.class.getName());
    /**
     * Filled once, in the constructor, through initStoreManagment with one store per recognised
     * STORE entry; cargarCertificados queries it on every load.
     */
    private final StoreManagment storeMg = new StoreManagment();
    private final ConfigurationUtil cfgUtil;
	AlertasUtil alerta = new AlertasUtil();
    private StageHolder stageHolder = StageHolder.getInstance();
    /**
     * Set by switchFirmar(true): the next Firmar signs with the certificate chosen in the combo.
     */
    private boolean firmarSeleccionado = false;


	@FXML
    private TextField txtFile;

    @FXML
    private PasswordField txtPassword;

    @FXML
    private Button btnSelectFile;
    
    @FXML
    private Button btnCancelar;

    @FXML
    private AnchorPane anchorPane;

    /**
     * Lists only certificates whose isOk() is true, and its item list is what the holder receives
     * as the loaded certificates.
     */
    @FXML
    private ComboBox cboCertificados = new ComboBox();

    @FXML
    private Button btnFirmar;

    @FXML
    private Label lblFile;
    
    @FXML
    private Label lblContrasenia;
    
    @FXML
    private Label lblCertificado;

    @FXML
    private AnchorPane anchorPane1;
    
    @FXML
    private Button btnCambiarMetodo;
    
    @FXML
    private ToggleGroup tgSelected1;

    public FirmarController() {
        // Field initializers have already run here, so holder and alerta are usable, but the @FXML
        // controls are not injected yet.
        cfgUtil = holder.getCfgUtil();
        msgUtil = holder.getMsgUtil();
        // Builds the stores now so the first Firmar can query them; an unsupported STORE entry
        // raises an alert while the controller is still being created.
        initStoreManagment();
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Called for its side effect: it registers a SunPKCS11 provider for each configured device
        // whose config file could be produced.
        determinarDispositivosDisponibles();
    	
        // Before the first load the combo has no items, so the combo and its label start hidden.
        if (cboCertificados.getItems().isEmpty()) {
            cboCertificados.setVisible(false);
            lblCertificado.setVisible(false);
		}
        // eToken
        if (StringUtils.equalsIgnoreCase(holder.getProceso().getTipoDispositivo(), TipoDispositivoEnum.CEDULA_IDENTIDAD.getText())
        	||
            StringUtils.equalsIgnoreCase(holder.getProceso().getTipoDispositivo(), TipoDispositivoEnum.TOKEN_ABITAB.getText())
            || 
            StringUtils.equalsIgnoreCase(holder.getProceso().getTipoDispositivo(), TipoDispositivoEnum.TOKEN_CORREO.getText())    
        ) {

        	// Token-based devices need only the password, so the file picker controls are hidden.
        	txtFile.setVisible(false);
            lblFile.setVisible(false);
            btnSelectFile.setVisible(false);
        }
        else if (StringUtils.equalsIgnoreCase(holder.getProceso().getTipoDispositivo(), TipoDispositivoEnum.ARCHIVO_DISCO.getText())
                )
        {
	        // An on-disk store also needs a file path; any other device type leaves these controls
	        // as the FXML defines them.
	        txtFile.setVisible(true);
	        lblFile.setVisible(true);
	        btnSelectFile.setVisible(true);
        }
    }

    @FXML
    private void handlerCambiarMetodo(ActionEvent event) {
        try{
            // Closes this window first, then opens the device selection dialog; a failure in
            // either step shows the navigation error alert.
            StageUtil stage = new StageUtil();
            stage.close(event);
            stage.openDialog(event, "SeleccionarDispositivo");
        }catch(Exception e)
        {
            alerta.displayAlertError(msgUtil.getValue("MSG_ERROR_NAVEGACION"),
                    msgUtil.getValue("MSG_ERROR_NAVEGACION_DES"));
        }
    }

    @FXML
    private void pressCambiarMetodo(KeyEvent event) {
        if(event.getCode() == KeyCode.ENTER)
        {
            try {
                // The window to close is found from the node that received ENTER; all other keys
                // are ignored.
                Node nodeClose = (Node) event.getSource();
                Stage stageToClose = (Stage) nodeClose.getScene().getWindow();
                stageToClose.close();
                StageUtil stage = new StageUtil();
                stage.openDialog(event, "SeleccionarDispositivo");
            }catch (IOException e)
            {
                alerta.displayAlertError(msgUtil.getValue("MSG_ERROR_NAVEGACION"),
                        msgUtil.getValue("MSG_ERROR_NAVEGACION_DES"));
            }
        }
    }
    
    @FXML
    private void handerCancelar(ActionEvent event) {
    	StageUtil stage = new StageUtil();
        stage.close(event);
    }
    
    @FXML
    private void pressCancel(KeyEvent event) {
    	 // Keyboard version of Cancelar; it reacts only to ENTER.
    	 if(event.getCode() == KeyCode.ENTER) 
    	 {
    		    Node nodeClose = (Node) event.getSource();
    			Stage stage = (Stage) nodeClose.getScene().getWindow();
    	        stage.close();
	    }
    }

    @FXML
    private void handlerFileChooser(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        // A throwaway Stage owns the dialog; cancelling returns null and leaves the previous path
        // in txtFile.
        Stage stage = new Stage();

        File file = fileChooser.showOpenDialog(stage);
        if (file != null) {
            txtFile.setText(file.getAbsolutePath());
        }
    }

    @FXML
    private void handlerFirmar(ActionEvent event) throws IOException, InterruptedException {

        // Mouse path: only the ActionEvent is passed and the KeyEvent is null; pressFirmar does
        // the reverse, so ClientService gets whichever event started signing.
        cargarCertificados(event, null);

    }
 
    
    @FXML
    private void pressFirmar(KeyEvent event) throws IOException, InterruptedException {
    	if(event.getCode() == KeyCode.ENTER)
    	{
    		cargarCertificados(null, event);
    	}
    }

    
    private int determinarDispositivosDisponibles()
    {
    	// Adds up the connected-token counts (index 1 of verificarTokens' result) over three
    	// device lists. Each setting is a semicolon-separated list of device names, so "a;b"
    	// checks two devices.
    	int cantDispositivos = 0;
    	
    	//verificar cedula
    	String []dispositivos = holder.getCfgUtil().getValue("DISPOSITIVOS_CEDULA").split(";");
    	cantDispositivos += verificarTokens(dispositivos)[1];
    	
    	//verificar ABITAB
    	dispositivos = holder.getCfgUtil().getValue("DISPOSITIVOS_ABITAB").split(";");
    	cantDispositivos += verificarTokens(dispositivos)[1];
    	
    	//verificar CORREO
    	dispositivos = holder.getCfgUtil().getValue("DISPOSITIVOS_CORREO").split(";");
    	cantDispositivos += verificarTokens(dispositivos)[1];
    	
    	
    	return cantDispositivos;
    }

    private int[] verificarTokens(String[] dispositivos) 
    {
    	int tokensInstalados = 0;
    	int tokensConectados = 0;
    	try
        {
    		
			// Config files go to the JVM temp directory; the separator is added when missing so
			// the join below works, e.g. /tmp becomes /tmp/ and device a gives /tmp/a.cfg.
			String tempDir = System.getProperty("java.io.tmpdir");
			String pathSeparator = File.separator;
			if (!tempDir.endsWith(pathSeparator)) 
			{
				tempDir += pathSeparator;
			}
			
	        String SunPKCS11Str 			= "SunPKCS11-";
	        
	        for (String dispositivo : dispositivos)
	        {
	            // Each device gets a fresh config builder; a null result means no config was
	            // produced, and that device is neither counted nor registered.
	            PKCS11ConfigFile f = new PKCS11ConfigFile(holder.getCfgUtil());
	            
	            String configFilePath = tempDir + dispositivo + ".cfg";
	            
	            PKCS11 sunPKCS = f.createConfigFile(configFilePath, dispositivo, holder.getUserAgent());
	            
		        if(sunPKCS != null) 
	            {
		        	tokensInstalados++;
		            
	
		            try 
		            {
		                // Removes any provider left by an earlier check so a fresh one is built
		                // from the config just written; addProvider does not install a second
		                // provider under a name already present.
		                Security.removeProvider(SunPKCS11Str + dispositivo);
		                
		                if(Security.getProvider(SunPKCS11Str + dispositivo) == null)
		                {
		                    // Configures a new SunPKCS11 instance from the file; its name is
		                    // "SunPKCS11-" plus the name inside that file, so the lookup below
		                    // finds it only when that name equals the device name.
		                    SunPKCS11 sunPKCS11 = (SunPKCS11) Security.getProvider("SunPKCS11").configure(configFilePath);
		                    Security.addProvider(sunPKCS11);
		                    Provider prov = Security.getProvider(SunPKCS11Str + dispositivo);
	
		                    // A provider with at least one service counts as connected; a failure
		                    // for one device is logged and the loop moves on to the next.
		                    if(prov != null && !prov.getServices().isEmpty())
		                    {
		                    	tokensConectados++;
		                    }	                
		                }
		            }catch (Exception ex)
		            {
		                logger.log(Level.SEVERE, "verificarTokens  ", ex);
		            }
		            
	            }
	        }
        }
		catch (IOException ex)
		{
			// An IOException ends the whole scan, but the counts gathered so far are still
			// returned.
			logger.log(Level.SEVERE, "Error al verificar el token para los dispositivos  ", ex);
		}
    	
    	
    	// Index 0 counts devices with a config file; index 1 counts devices whose provider came up
    	// with services.
    	return new int[] {tokensInstalados, tokensConectados};
	}


	private void cargarCertificados(ActionEvent event, KeyEvent ke)
	{
        try {

            // Second pass: certificates are already loaded and shown, so sign with the combo's
            // current value and disable the buttons.
            if (firmarSeleccionado) {
                holder.setCertificateSeleceted((SofisCertificate) cboCertificados.getValue());
                new ClientService().firmar(event, ke);
                btnSelectFile.setDisable(true);
                btnFirmar.setDisable(true);
                btnCancelar.setDisable(true);
                return;
            }

            // The identity card needs only the password. Every other device type needs the
            // password, and an on-disk store also needs a file path.
            if (StringUtils.equalsIgnoreCase(holder.getProceso().getTipoDispositivo(), TipoDispositivoEnum.CEDULA_IDENTIDAD.getText()) ) {

                if (StringUtils.isBlank(txtPassword.getText())) {

                    alerta.displayAlertWarning(msgUtil.getValue("MSG_CONTRASENIA_EMPTY"));
                    return;
                }
            } 
            else if(
            		(
            		StringUtils.equalsIgnoreCase(holder.getProceso().getTipoDispositivo(), TipoDispositivoEnum.ARCHIVO_DISCO.getText())
	            	&&
	    	            StringUtils.isBlank(txtFile.getText()) 
	                )
	            	|| 
	    	            StringUtils.isBlank(txtPassword.getText())
                )
            {
            	alerta.displayAlertWarning(msgUtil.getValue("MSG_VALIDATION_REQUIRED") + " Archivo/Constraseña");
                return ;
            }

            
            // Stored in the shared process; the ARCHIVO_DISCO branch below reads the path back
            // from it.
            holder.getProceso().setPassword(txtPassword.getText());

            holder.getProceso().setPath(txtFile.getText());

            // determinar si existe certificados
            cboCertificados.getItems().clear();
            // Each load starts from an empty, hidden combo so certificates from an earlier attempt
            // do not linger.
            cboCertificados.setVisible(false);
            lblCertificado.setVisible(false);

            List<SofisCertificate> certs = new ArrayList<>();

            try {

                String passwordCertStore = null;

                if (holder.getProceso().getPassword() != null) {
                    passwordCertStore = holder.getProceso().getPassword();
                }

              
                // Unlike the checks above, these comparisons are case-sensitive; a device type
                // matching neither branch leaves certs empty.
                if (
            		holder.getProceso().getTipoDispositivo().equals(TipoDispositivoEnum.CEDULA_IDENTIDAD.getText())
                	|| 
                	holder.getProceso().getTipoDispositivo().equals(TipoDispositivoEnum.TOKEN_ABITAB.getText())           
                	||
                	holder.getProceso().getTipoDispositivo().equals(TipoDispositivoEnum.TOKEN_CORREO.getText())           
                ) {

                    // Token stores take no path, only the password.
                    certs = storeMg.getSignCertificateFromPKCS11(passwordCertStore, null,  
                        PKCS11CertStoreImpl.PKCS11CertStoreType.ETOKEN, "");
                } else if (
                		holder.getProceso().getTipoDispositivo().equals(TipoDispositivoEnum.ARCHIVO_DISCO.getText())
                		) {

                	String file = holder.getProceso().getPath();

                    // A missing or nonexistent file leaves certs empty, which leads to the
                    // no-certificates alert below.
                    if(file != null && file.length() > 0) {
                        File f = new File(file);
                        if (f.exists()) {
                            certs = storeMg.getSignCertificateFromPKCS11(passwordCertStore, holder.getProceso().getPath(),
                            		PKCS11CertStoreImpl.PKCS11CertStoreType.FILE, "");
                        }
                    }
                }
                // With no token detected and a password given, the invalid-password alert is
                // shown; the method does not return here and goes on to the certificate checks.
                if(!storeMg.isPKCS11_TOKEN_DETECTED() && passwordCertStore.trim().length() > 0)
                {
                    alerta.displayAlertError(msgUtil.getValue("MSG_ALERT_HEADER_ERROR"),
                            msgUtil.getValue("MSG_INGRESO_PASSWORD_INVALIDO"));

                }


            } catch (StoreInvalidPasswordException e) {
                logger.log(Level.SEVERE, "", e);
                alerta.displayAlertError(msgUtil.getValue("MSG_ALERT_HEADER_ERROR"),
                        msgUtil.getValue("MSG_CONTRASENIA_INVALIDA"));
                // Back to first-pass mode, so the next Firmar loads again with the newly typed
                // password.
                switchFirmar(false);
                return;
            } catch (DriverException ex)
            {
                logger.log(Level.SEVERE, "DriverException ", ex);
                
                
                // Shows the modal list of token models with their located libraries before the
                // connection error.
                displayPopupEtokenModel();
                alerta.displayAlertError(
                        msgUtil.getValue("MSG_ALERT_HEADER_ERROR"),
                        msgUtil.getValue("X_DEVICE_TOKEN_CONNECT"));
                switchFirmar(false);
                return;
            }


            // Only certificates reporting isOk() are offered; e.g. three found with one not ok
            // leaves two, so the combo is shown.
            for (SofisCertificate cert : certs) {

                if (cert.isOk()) {
                    cboCertificados.getItems().add(cert);
                }
            }

            holder.setCertificates(cboCertificados.getItems());

            // With nothing usable, the flag is reset so the next Firmar starts a fresh load.
            if (cboCertificados.getItems().isEmpty()) {
                alerta.displayAlertError(msgUtil.getValue("MSG_ALERT_HEADER_ERROR"),
                        msgUtil.getValue("MSG_EMPTY_CERTIFICADOS"));
                switchFirmar(false);
                return;
            }

            ClientService service = new ClientService();
            // Exactly one: the combo stays hidden. It signs at once only when
            // SIGN_IF_ONLY_ONE_CERTIFICATE_FOUND reads as true to BooleanUtils ("true", "yes" or
            // "on", any case); otherwise firmarSeleccionado stays false and the next Firmar loads
            // again.
            if (cboCertificados.getItems().size() == 1) {
                cboCertificados.setVisible(false);
                cboCertificados.setDisable(true);
                
                String firmar = cfgUtil.getValue("SIGN_IF_ONLY_ONE_CERTIFICATE_FOUND");

                if(BooleanUtils.toBoolean(firmar)) {
                    holder.setCertificateSeleceted(holder.getCertificates().get(0));
                    service.firmar(event , ke);
                    
                    btnSelectFile.setDisable(true);
                    btnFirmar.setDisable(true);
                    btnCancelar.setDisable(true);
                }
            } else {

                // Several: the user picks one, the first being preselected, and the next Firmar
                // signs with it.
                cboCertificados.setVisible(true);
                cboCertificados.setDisable(false);
                switchFirmar(true);
            }
        } catch (Exception e) {
        	// Any other failure, including one from ClientService.firmar, shows a generic
        	// application error.
        	logger.log(Level.SEVERE, "Exception ", e);
        	alerta.displayAlertError (msgUtil.getValue("MSG_APLICATION"), msgUtil.getValue("MSG_APLICATION_DES"));
        }
    }

    /**
     * true: the next Firmar signs with the combo's certificate, the first preselected; false: it
     * loads the certificates again.
     */
    private void switchFirmar(boolean habilitado) {
        firmarSeleccionado = habilitado;
        if (habilitado) {
            cboCertificados.getSelectionModel().selectFirst();
        }
    }

    private void initStoreManagment() {

        // STORE holds semicolon-separated store_types names, e.g. "PKCS11;PKCS12" adds a token
        // store, then a file store; valueOf matches names exactly.
        String stores = cfgUtil.getValue("STORE");
        StringTokenizer st = new StringTokenizer(stores, ";");
        while (st.hasMoreTokens()) {
            String store = st.nextToken();
            try {
                StoreManagment.store_types type = StoreManagment.store_types.valueOf(store);
                switch (type) {
                    case PKCS11:
                        // Both store kinds are PKCS11CertStoreImpl and differ only in their store
                        // type.
                        PKCS11CertStoreImpl tokenStore = new PKCS11CertStoreImpl(
                        	PKCS11CertStoreImpl.PKCS11CertStoreType.ETOKEN,
                            holder.getUserAgent(),
                        	null
                        );
                        storeMg.addCertStore(tokenStore);
                        break;

                    case PKCS12:
                        PKCS11CertStoreImpl fileStore = new PKCS11CertStoreImpl(PKCS11CertStoreImpl.PKCS11CertStoreType.FILE,
                        		holder.getUserAgent(),
                                null
                                );
                        storeMg.addCertStore(fileStore);
                        break;

                    default:
                        break;
                }
            } catch (Exception ex) {

                // An unknown name makes valueOf throw; it is logged and alerted, and the remaining
                // entries are still processed.
                logger.log(Level.SEVERE, "Exception ", ex);
                alerta.displayAlertError(
                        msgUtil.getValue("MSG_ALERT_HEADER_ERROR"),
                        "initStoreManagment() ---> store no soportado");
            }
        }

    }

	
	
	public void displayPopupEtokenModel() {
        
        PKCS11Util util = new PKCS11Util(cfgUtil, msgUtil);

        // Verificar si las librerias están instaladas
        String libAladdin = util.loadETokenLib(Constantes.MODELO_ALADDIN, holder.getUserAgent());
        // A non-empty library result is appended in parentheses, e.g. X gives "Aladdin (X)"; a
        // null or empty result adds nothing.
        libAladdin = libAladdin == null || libAladdin.length() == 0 ? "" : " (" + libAladdin + ")";

        String libEPass2003 = util.loadETokenLib(Constantes.MODELO_EPASS2003, holder.getUserAgent());
        libEPass2003 = libEPass2003 == null || libEPass2003.length() == 0 ? "" : " (" + libEPass2003 + ")";

        String libEPass3003auto = util.loadETokenLib(Constantes.MODELO_EPASS3003AUTO, holder.getUserAgent());
        libEPass3003auto = libEPass3003auto == null || libEPass3003auto.length() == 0 ? "" : " (" + libEPass3003auto
                + ")";

        String libGemalto = util.loadETokenLib(Constantes.MODELO_GEMALTO, holder.getUserAgent());
        libGemalto = libGemalto == null || libGemalto.length() == 0 ? "" : " (" + libGemalto + ")";

        String libAbitab = util.loadETokenLib(Constantes.MODELO_ACS_CRYTO_MATE, holder.getUserAgent());
        libAbitab = libAbitab == null || libAbitab.length() == 0 ? "" : " (" + libAbitab + ")";

        String empty = "---------";
        Object[] models = { 
				empty, Constantes.MODELO_ALADDIN + libAladdin,
				Constantes.MODELO_EPASS2003 + libEPass2003, Constantes.MODELO_EPASS3003AUTO + libEPass3003auto,
				"Cédula de Identidad Electrónica" + libGemalto, "Token de Abitab" + libAbitab, Constantes.MODELO_OTRO };
        // The dashed placeholder is the default choice; showAndWait blocks until the dialog
        // closes, so the caller's error alert comes after it.
        new ChoiceDialog<>(empty, models).showAndWait();
	}

}
