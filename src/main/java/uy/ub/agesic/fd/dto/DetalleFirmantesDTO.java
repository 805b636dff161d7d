package uy.ub.agesic.fd.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Signer details sent by the server; the program reads none of them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DetalleFirmantesDTO {
}
