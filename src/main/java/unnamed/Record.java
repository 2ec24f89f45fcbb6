package unnamed;

/**
 * Registro de datos espaciales cargado por <b>RecordTable</b>.
 */

public final class Record {

	/** Identificador único.       */
	public short id;

	/** Tipo de registro.         */
	public byte kind;

	/**  Contiene secuencias de datos espaciales, cinco bytes por secuencia.        */
	public byte[] data;

}
