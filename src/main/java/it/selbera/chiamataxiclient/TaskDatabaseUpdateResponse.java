/*
 * Outcome of the database update: success with a null error, or failure with the exception
 * message, which is empty rather than null when there is no message.
 */
package it.selbera.chiamataxiclient;

import java.io.Serializable;

public class TaskDatabaseUpdateResponse implements Serializable {
	private static final long serialVersionUID = -349973070564926937L;
	public final boolean successo;
	public final String errore;
	
	public TaskDatabaseUpdateResponse() {
		successo = true;
		errore = null;
	}
	
	public TaskDatabaseUpdateResponse(Exception e) {
		successo = false;
		errore = e.getMessage() == null ? "" : e.getMessage(); 
	}
	
}
