package it.rentadex.ediary;

/**
 * A task of the old diary, as DatabaseManager loads it. getTipo() is 1 for a class test, 0 for
 * homework; isCompleted() is 1 when the task is done, 0 otherwise. getIdOnServer() is 0 until the
 * server has given the task its id.
 */
public class Compito {
	private int id;
	private int idOnServer;
	private String nomeMateria;
	private long time;
	private String contenuto;
	private int tipo;
	private int completed;

	public Compito(int id, int idOnServer, String nomeMateria, long time, String contenuto, int tipo, int completed) {
		this.id = id;
		this.idOnServer = idOnServer;
		this.nomeMateria = nomeMateria;
		this.time = time;
		this.contenuto = contenuto;
		this.tipo = tipo;
		this.completed = completed;
	}

	public int getId() {
		return id;
	}

	public int getIdOnServer() {
		return idOnServer;
	}

	public String getNomeMateria() {
		return nomeMateria;
	}

	public long getTime() {
		return time;
	}

	public String getContenuto() {
		return contenuto;
	}

	public int getTipo() {
		return tipo;
	}

	public int isCompleted() {
		return completed;
	}
}
