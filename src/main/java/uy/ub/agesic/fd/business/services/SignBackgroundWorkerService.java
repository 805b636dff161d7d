/*
 * Signs a list of PDF and XML documents off the UI thread, then either uploads them to a REST
 * service or writes them to a local directory, depending on whether external-systems mode is on.
 * doInBackground does the signing and delivery and records any failure in the shared exception
 * field instead of throwing. done then reads that field and the shared mensaje to publish a result
 * to ProcesoHolder, and on the JavaFX thread closes the stage and shows an alert or the
 * confirmation screen. When the user allows statistics, a usage record is attached to each file,
 * and in local mode queued records are sent and failed ones are kept in user preferences for a
 * later run.
 */
package uy.ub.agesic.fd.business.services;

import com.itextpdf.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Platform;

import javax.swing.SwingWorker;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import uy.ub.agesic.fd.business.validation.ClientValidation;
import uy.ub.agesic.fd.business.validation.UtilsValidation;
import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.controllers.FirmarController;
import uy.ub.agesic.fd.dto.FirmaDTO;
import uy.ub.agesic.fd.dto.MensajesDTO;
import uy.ub.agesic.fd.dto.UbicacionFirma;
import uy.ub.agesic.fd.endpoints.ClienteRest;
import uy.ub.agesic.fd.enums.EstadosEnum;
import uy.ub.agesic.fd.enums.MetodoEnum;
import uy.ub.agesic.fd.exceptions.BusinessException;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.holder.StageHolder;
import uy.ub.agesic.fd.pdf.PDFSignatureImpl;
import uy.ub.agesic.fd.store.SofisCertificate;
import uy.ub.agesic.fd.utils.AlertasUtil;
import uy.ub.agesic.fd.utils.SofisFile;
import uy.ub.agesic.fd.utils.StageUtil;
import uy.ub.agesic.fd.xml.XMLSignatureImpl;

public class SignBackgroundWorkerService extends SwingWorker<Object, Object> {
	private ProcesoHolder holder = ProcesoHolder.getInstance();
	private StageHolder stageHolder = StageHolder.getInstance();
	private static final Logger logger = Logger.getLogger(SignBackgroundWorkerService.class.getName());
	MessagesUtil msgUtil = new MessagesUtil(null);
	/**
	 * Chosen once at construction: a communication error text in external mode, a save error text
	 * otherwise. done uses it as the default error shown to the user.
	 */
	private final String errorSignedFiles = UtilsValidation.isSistemasExternos()
			? msgUtil.getValue("MSG_ERROR_COMUNICACION_DOCUMENTOS")
			: msgUtil.getValue("MSG_ERROR_SIGNED_DOCUMENTOS");

	List<SofisFile> documentosSigned;
	List<SofisFile> documentosToSign;
	SofisCertificate cert;
	String pass;
	String userData;
	String idTransaccion;
	/**
	 * Failure signal between the two phases: null means success, and done branches on it rather
	 * than on the returned value.
	 */
	Throwable exception = null;
	boolean usuarioDocumentoFirmado;
	HashMap opciones = null;
	String typeProvider = "";
	/**
	 * Starts non-null; sendFilesSigned overwrites it with each upload response, so done checks it
	 * for null before reusing it.
	 */
	MensajesDTO mensaje = new MensajesDTO();
	AlertasUtil alerta;

	public SignBackgroundWorkerService(SofisCertificate cert, String pass, List<SofisFile> documentosToSign,
			String userData, String idTransaccion, boolean usuarioDocumentoFirmado, HashMap opciones,
			String typeProvider, AlertasUtil alerta) {
		this.cert = cert;
		this.pass = pass;
		this.documentosToSign = documentosToSign;
		this.userData = userData;
		this.idTransaccion = idTransaccion;
		this.usuarioDocumentoFirmado = usuarioDocumentoFirmado;
		this.opciones = opciones;
		this.typeProvider = typeProvider;
		this.alerta = alerta;
	}

	@Override
	protected Object doInBackground() {
		// Stays null on every failure path; callers learn the outcome from exception, not from
		// this value.
		Object resu = null;
		try {
			documentosSigned = new ArrayList<>();
			PDFSignatureImpl pdfSignatureImpl = new PDFSignatureImpl(typeProvider);
			Preferences prefs = Preferences.userRoot().node("PREFERENCES");
			boolean enviarEstadisticas = prefs.getBoolean("AUTORIZO_ENVIO_ESTADISTICAS", false);
			logger.log(Level.INFO, "Valor del envio de estadisticas: {0}", enviarEstadisticas);
			// store de la estadistica
			String extension = "undefined";
			for (SofisFile fileToSign : documentosToSign) {
				SofisFile sf = fileToSign;
				if (fileToSign.getTipo().equalsIgnoreCase("pdf")) {
					extension = "pdf";
					// With no positions given, one default position is added whose page value is
					// the page count minus one, e.g. 2 for a three-page file, matching the
					// last-page rule.
					if (fileToSign.getUbicacionesFirma().isEmpty()) {
						List<UbicacionFirma> ubicacionesFirmasDoc = new ArrayList<>();
						PdfReader reader = new PdfReader(sf.getBytes());
						// siempre firmo la ultima pagina del documento
						ubicacionesFirmasDoc.add(new UbicacionFirma(reader.getNumberOfPages() - 1, 1, 1, 0, 0));
						fileToSign.setUbicacionesFirma(ubicacionesFirmasDoc);
					}
					// Each position signs the output of the previous pass, so two positions
					// produce two signatures applied in list order.
					for (UbicacionFirma uf : fileToSign.getUbicacionesFirma()) {
						sf = pdfSignatureImpl.signPDF(cert, pass, sf, userData, opciones, uf);
					}
					// In local mode the name gets a suffix before the extension, e.g. "acta.pdf"
					// becomes "acta-firmado.pdf"; in external mode the name is left unchanged.
					if (!UtilsValidation.isSistemasExternos()) {
						sf.setNombre(FilenameUtils.removeExtension(sf.getNombre()) + "-firmado."
								+ FilenameUtils.getExtension(sf.getNombre()));
					}
					documentosSigned.add(sf);
				} else if (fileToSign.getTipo().equalsIgnoreCase("xml")) {
					extension = "xml";
					XMLSignatureImpl xmlSignatureImpl = new XMLSignatureImpl();
					sf = xmlSignatureImpl.signXML(cert, pass, fileToSign, userData, opciones);
					if (!UtilsValidation.isSistemasExternos()) {
						sf.setNombre(FilenameUtils.removeExtension(sf.getNombre()) + "-firmado."
								+ FilenameUtils.getExtension(sf.getNombre()));
					}
					documentosSigned.add(sf);
				}
				// The FirmaDTO set here travels with the file, because sendFilesSigned passes it
				// along with each upload.
				if (enviarEstadisticas) {
					logger.info("Seteo estadisticas para enviar");
					
					//seteo la estadistica a enviar luego al ds
					FirmaDTO firma = new FirmaDTO();
					firma.setFecha(LocalDateTime.now());
					firma.setMetodo(MetodoEnum.APLICATIVO.getText());
					firma.setTipoDispositivo(holder.getProceso().getTipoDispositivo());
					sf.setFirma(firma);					
				}else {
					logger.info("No esta aceptado el envio de estadisticas");
				}
			}

			if (UtilsValidation.isSistemasExternos()) {
				if (sendFilesSigned()) {
					exception = null;
					holder.setSofisFilesSigned(documentosSigned);
					// Incremented once per run, however many files were signed; done compares it
					// with the number of signers to decide when to finalize.
					holder.getProceso().setCatidadFirmasAplicadas(holder.getProceso().getCatidadFirmasAplicadas() + 1);
					resu = documentosSigned;
				} else {
					stageHolder.getStage().close();
					exception = new Exception(errorSignedFiles);
					resu = null;
				}

			} else {
				// saveFilesSigned builds each path by plain concatenation of this directory and
				// the file name, so the directory value needs a trailing separator.
				if (!Files.isDirectory(Paths.get(holder.getDirectorySignedFiles()))) {
					stageHolder.getStage().close();
					exception = new Exception(msgUtil.getValue("MSG_FAIL_SAVE_DIRECTORY"));
					logger.log(Level.SEVERE, msgUtil.getValue("MSG_FAIL_SAVE_DIRECTORY"));
					resu = null;
				} else if (saveFilesSigned()) {
					exception = null;
					holder.setSofisFilesSigned(documentosSigned);
					resu = documentosSigned;
				} else {
					stageHolder.getStage().close();
					exception = new Exception(msgUtil.getValue("MSG_FAIL_SAVE_FILE"));
					resu = null;
				}
				
				// Queued statistics are sent only in local mode; in external mode they go with the
				// uploaded files instead.
				if (enviarEstadisticas) {
					// hago formato de fecha para enviar
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
					String fecha = LocalDateTime.now().format(formatter);

					String errores = "";
					int count = 1;

					String pendientes = prefs.get("ESTADISTICAS_PENDIENTES", "");
					// agrego la estadistica actual
					pendientes = MetodoEnum.APLICATIVO.getText() + "#" + holder.getProceso().getTipoDispositivo() + "#"
							+ extension + "#" + fecha + "," + pendientes;
					logger.log(Level.INFO, "pendientes: {0}", pendientes);

					// Every queued record is split on "#" into exactly four fields and sent on its
					// own. Only failed records are collected, and they replace the stored queue,
					// so sent ones are dropped and failed ones are retried on the next run.
					StringTokenizer st = new StringTokenizer(pendientes, ",");
					while (st.hasMoreTokens()) {
						String elem = st.nextToken();
						StringTokenizer tokensFirma = new StringTokenizer(elem, "#");
						String metodo = tokensFirma.nextToken();
						String dispositivo = tokensFirma.nextToken();
						String ext = tokensFirma.nextToken();
						String fechaFirma = tokensFirma.nextToken();
						ClienteRest restClient = new ClienteRest();
						boolean enviada = restClient.sendSignStatistics(metodo, dispositivo, ext, fechaFirma);
						if (!enviada) {
							// count starts at 1, so at most 999 failed records are kept; once the
							// cap is reached the loop stops.
							if (count >= 1000) {
								logger.log(Level.INFO, "Llegue al maximo de firmas que voy a guardar");
								break;
							}
							logger.log(Level.INFO,
									"Hubo errores al enviar las estadisticas, procedo a guardarla para enviarla despues");
							// The leading comma this builds is harmless, because StringTokenizer
							// skips empty tokens when the queue is read back.
							errores = errores + "," + elem;
							count++;
						}
					}
					logger.log(Level.INFO, "errores: {0}", errores);
					prefs.put("ESTADISTICAS_PENDIENTES", errores);		
					return resu;
				}
			}
			return resu;
		} catch (Exception e) {
			exception = e;
			logger.log(Level.SEVERE, SignBackgroundWorkerService.class.getName(), e);
			return null;
		}
	}

	/**
	 * Uploads each signed file with its identifier and statistic, and returns false at the first
	 * response that fails validation or the first BusinessException, so later files are not sent;
	 * mensaje is left holding the last response.
	 */
	private boolean sendFilesSigned() {
		ClientValidation validation = new ClientValidation();
		ClienteRest restClient;
		try {
			for (SofisFile file : documentosSigned) {
				restClient = new ClienteRest();
				InputStream inputStream = new ByteArrayInputStream(file.getBytes());
				mensaje = restClient.sendFileSigned(inputStream, file.getIdentificadorFile(), file.getFirma());
				if (!validation.validationRequestSendFilesSigned(mensaje))
					return false;
			}
		} catch (BusinessException e) {
			Logger.getLogger(SignBackgroundWorkerService.class.getName()).log(Level.SEVERE, null, e);
			return false;
		}

		return true;
	}

	/**
	 * Writes files in list order and returns false at the first IOException, leaving files written
	 * earlier in place; Files.write with default options creates or truncates the target.
	 */
	private boolean saveFilesSigned() throws IOException {
		try {
			for (SofisFile file : documentosSigned) {
				Files.write(Paths.get(holder.getDirectorySignedFiles() + file.getNombre()), file.getBytes());
			}
			return true;
		} catch (IOException e) {
			logger.log(Level.SEVERE, "SaveFilesSigned::: ", e);
			return false;
		}
	}

	/**
	 * Reports the process as finished with state FN to the REST service; any exception is logged
	 * and turned into false.
	 */
	private boolean finalizarProceso() {
		try {
			ClienteRest restClient = new ClienteRest();
			restClient.finalizar(EstadosEnum.FN.getNombre());
		} catch (Exception e) {
			Logger.getLogger(FirmarController.class.getName()).log(Level.SEVERE, null, e);
			return false;
		}
		return true;
	}

	@Override
	protected void done() {
		// SwingWorker runs this on the Swing event thread after doInBackground; all stage and
		// alert work is handed to the JavaFX thread through Platform.runLater.
		if (exception != null) {
			// mensaje can be null here only if an upload returned null; that case shows an error
			// alert, while the other branch shows a warning.
			if (mensaje == null) {
				mensaje = new MensajesDTO();
				mensaje.setMensajeError(errorSignedFiles);
				
				// An expired CA root message is shown as it stands; every other failure shows the
				// generic errorSignedFiles text.
				if (msgUtil.getValue("MSG_CAROOT_EXPIRED").equalsIgnoreCase(exception.getMessage()))
					mensaje.setMensajeError(exception.getMessage());
				
					// Runs whether or not the preceding if matched; only the single statement
					// after the if is conditional.
					mensaje.setMensaje("Excepcion");
				holder.setMensajes(mensaje);
				Platform.runLater(new Runnable() {
		            @Override public void run() {
		                stageHolder.getStage().close();
						alerta.displayAlertError(msgUtil.getValue("MSG_WS_INVOCATION_GENERAL"),
								mensaje.getMensajeError());
		            }
		        });
				
				
			} else {
				mensaje.setMensajeError(errorSignedFiles);
				
				if (msgUtil.getValue("MSG_CAROOT_EXPIRED").equalsIgnoreCase(exception.getMessage()))
					mensaje.setMensajeError(exception.getMessage());
				
					// Runs unconditionally as well, marking the message as an error after its text
					// has been chosen.
					mensaje.setMensaje("Error");
				holder.setMensajes(mensaje);
				Platform.runLater(new Runnable() {
		            @Override public void run() {
		            	
						stageHolder.getStage().close();
						alerta.displayAlertWarning(mensaje.getMensajeError());
						
		            }
		        });
				
			}
		} else {
			mensaje.setMensaje("ok");
			mensaje.setMensajeError(null);
			holder.setMensajes(mensaje);

			boolean finalizado = true;
			// Finalization happens only when the system parameter is EXTERNOS: with a null, 0 or 1
			// signer count it always finalizes; with more signers, only when the applied count
			// equals the signer count, e.g. on the third run for three signers.
			if (!StringUtils.isBlank(holder.getParemeterSistema())
					&& holder.getParemeterSistema().equalsIgnoreCase("EXTERNOS")) {
				if (holder.getProceso().getCantidadFirmantes() != null) {
					if ((holder.getProceso().getCantidadFirmantes().intValue() == 0)
							|| holder.getProceso().getCantidadFirmantes().intValue() == 1) {
						finalizado = finalizarProceso();
					} else if ((holder.getProceso().getCantidadFirmantes().intValue() > 1)
							&& (holder.getProceso().getCatidadFirmasAplicadas() == holder.getProceso()
									.getCantidadFirmantes())) {
						finalizado = finalizarProceso();
					}

				} else {
					finalizado = finalizarProceso();
				}
			}
			// A failed finalization is reported like any other failure, not confirmed.
			if (!finalizado) {
				// Setting exception and calling done again sends control into the error branch;
				// mensaje is non-null there because it was set to "ok" above, so the warning path
				// shows errorSignedFiles.
				exception = new Exception(errorSignedFiles);
				done();
				return;
			}

			Platform.runLater(new Runnable() {

				@Override
				public void run() {
	
					try {
						stageHolder.getStage().close();
						// On success, the progress stage closes and the "Confirmacion" view opens
						// using the event kept in StageHolder; an IOException here is only logged.
						new StageUtil().open(stageHolder.getEvent(), "Confirmacion");
					
					} catch (IOException ex) {
						Logger.getLogger(SignBackgroundWorkerService.class.getName()).log(Level.SEVERE, null, ex);
					}
					
				}
			});

			

		}
	}
}
