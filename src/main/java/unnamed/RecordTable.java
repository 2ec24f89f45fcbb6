package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Contiene la definición de los datos espaciales que definen los <b>SpritePartMap</b>
 * de <b>Sprite</b>
 *
 **/

public final class RecordTable {

	/** Registros de datos para cada <b>SpritePartMap</b> */
	public Record[] records;

	/**
	 * Carga los datos para los registros con los datos indicados, e inicializa las
	 * secuencias.
	 *
	 * @param path
	 *                Ruta del recurso donde están estos datos.
	 * @param m
	 *                Mapeador de imagenes necesario para leer los sprites correspondientes
	 *                a cada imagen.
	 * @return esta misma tabla
	 */
	public final RecordTable load(String path, PngSheetLoader m) throws IOException {
		InputStream is;
		// A missing resource leaves records unchanged and still returns this table.
		if ((is = this.getClass().getResourceAsStream(path)) != null) {
			DataInputStream dis = new DataInputStream(is);
			Record r;
			short y;
			short px;
			short py;
			int ptr;
			final short nr = dis.readShort();
			// Crea un array de registros de datos
			records = new Record[nr];
			for (int a = 0; a < nr; a++) {
				r = new Record();
				// id
				r.id = dis.readShort();
				// kind
				r.kind = dis.readByte();
				// lee las secuencias necesarias de este registro de datos
				final short ns = dis.readShort();

				px = 0;
				py = 0;
				if (ns > 0) {
					// Each sequence takes five bytes: frame index, delta x, delta y, width and
					// height.
					r.data = new byte[ns * 5];
					ptr = 0;

					for (int b = 0; b < ns; b++, ptr += 5) {
						// buscar el índice de action en el formato de
						// imagenes
						r.data[ptr] = (byte) m.findFrameIndex(dis.readShort());
						// delta x sobre la posicion x anterior
						y = dis.readShort();
						// Positions are stored as differences from the previous sequence and cast
						// to a byte, so a step outside -128..127 wraps.
						r.data[ptr + 1] = (byte) (y - px);
						px = y;
						// delta y sobre y
						y = dis.readShort();
						r.data[ptr + 2] = (byte) (y - py);
						py = y;
						// el canal de ancho
					 r.data[ptr + 3] = dis.readByte();
						// el canal de alto
					 r.data[ptr + 4] = dis.readByte();
					}// fin ciclo de registros
				} // fin de si hay datos
				// Records with no sequences keep data as null.
				records[a] = r;
			}// fin ciclo de aciones
			dis.close();
		}// fin de si se encontró el archivo
		return this;
	}

		public final void clear() {
			int a;
			if (records != null) {
				for (a = records.length - 1; a >= 0; a--) {
					// Every slot must be non-null here; a partly filled array from a failed load
					// would throw.
					records[a].data = null;
					records[a] = null;
				}
				records = null;
			}
		}
	
		/** Búsqueda binaria del registro con el id indicado; -1 si no existe. */
		public final int indexOf(final int id) {
			int a = 0;
			int ql = records.length - 1;
			int q;
			while (a <= ql) {
				// Shift binds looser than addition, so this is (a + ql) / 2.
				q = a + ql >> 1;
				if (records[q].id == id)
					return q;
				if (id > records[q].id)
					a = q + 1;
				else
					ql = q - 1;
			}
			return -1;
		}


	}
