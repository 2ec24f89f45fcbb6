package unnamed;

import app.App;

import javax.screen.Displayable;
import javax.screen.Painter;
import javax.screen.PixelImage;

/**
 * Recurso gráfico para mostrar mensajes superpuestos en cualquier pantalla,
 * dibuja una cabecera y un borde inferior, en medio mostrará algún mensaje.
 * Ocupa todo el alto de la pantalla.
 */

public final class Overlay {

	/** Imágen de la cabecera.  */
	public PixelImage headerImage;

	/** Fuente utilizada */
	public TextRenderer font;


	/** Posición sobre la que se encuentra el borde inferior, donde se iniciará el panel    */
	public int bottomY;


	/** Mensaje mostrado.         */
	private String message;

	/**        Indica si hay un mensaje para mostrar.        */
	private boolean hasMessage;

	/**
	 * Máscara de bits para las teclas de función que se mostrarán. Los bits están
	 * ordenados así: izquierda, derecha, seleccionar,abajo
	 */
	public byte softKeyMask;

	/** Texto en el Panel de teclas.    */
	public String[] softKeyLabels;

	/** Altura total de la imagen.             */
	public int headerHeight;

	/** Altura que sobra entre la cabecera y el borde inferior.       */
	public int spareSpace;

	/** La posición centrada sobre el espacio libre.           */
	public int centerY;


	/** Cuenta de dibujados desde que se pidió la acción; se ejecuta al llegar a 2. */
    private byte pendingState = 0;
	/** Acción pendiente de ejecutar. */
	private byte actionCode;



	/**  Crea un gestor de Recursos.        */
	public Overlay() {
	    // The assignment of message to itself has no effect; the try block never throws and only
	    // hasMessage is set here.
	    try {
			message = message;
		} catch (Exception e) {
		}
		hasMessage = false;
	}


	/** Carga los recursos necesarios. */
	public final void load() {
		softKeyLabels = App.splitLines("/back.txt", null, 0, null);
		font = new TextRenderer("/font_head.fnt");
		headerImage = GameLoop.loadImage("/cabecera.png");
			// The bottom border sits above the font height plus a 2-pixel margin; the header and
			// free space between them are derived from it.
			bottomY = Displayable.getHeight() - font.maxHeight - 2;
			headerHeight = headerImage.height();
			spareSpace = bottomY - headerHeight;
			// centerY is the middle of the free area, e.g. header 30 and bottomY 150 give
			// spareSpace 120 and centerY 90.
			centerY = headerHeight + (spareSpace >> 1);
		}


	/** Libera los recursos cargados por load(). */
	public final void clear() {
		softKeyLabels = null;
		font.clear();
		font = null;
		headerImage = null;
	}


	/**
	 * Dibuja los recursos en el gráfico.
	 *
	 * @param g
	 *                Gráfico donde se dibuja la pantalla.
	 */
	public final void paint(final Painter g) {
		int x;
		g.setColor(0x1A440C);
		g.fillRect(0, 0, Displayable.getWidth(), Displayable.getHeight());
		// The header and message are drawn only when a message exists and both resources are
		// loaded, so paint works before load().
		if (hasMessage && headerImage != null && this.font != null) {


			// Dibuja cabecera y texto
			g.drawImage(headerImage, 0, 0, 0);
			// Dibuja el mensaje en la cabecera
			x = 4;
			this.font.drawString(g, this.message, x, 10, 16);
		}


		// Soft keys need the font; a mask of 0 hides the border and all labels.
		if (softKeyMask != 0 && this.font != null) {
			int y =bottomY;
			// Dibuja el borde de color negro / amarillo
			g.setColor(0);
			g.drawLine(0, y, Displayable.getWidth(), y);
			g.setColor(0xFFFF00);
			// The yellow line goes one pixel above the black one, and labels are placed relative
			// to that upper line.
			y--;
			g.drawLine(0, y, Displayable.getWidth(), y);

			// Dibuja las teclas de función correspondientes a la máscara
			// izquierda
			if ((softKeyMask & 0x01) > 0)
				this.font.drawString(g, softKeyLabels[0], 2, y + 3, 0);
			// derecha
			if ((softKeyMask & 0x02) > 0)
				this.font.drawString(g, softKeyLabels[1], Displayable.getWidth() - 2, y + 3, 2);

			// seleccionar/continuar
			if ((softKeyMask & 0x08) > 0)
				this.font.drawString(g, softKeyLabels[2], Displayable.getWidth() - 2, y + 3, 2);

			// abajo
			if ((softKeyMask & 0x04) > 0)
				this.font.drawString(g, softKeyLabels[3], 2, y + 3, 0);
		}


		// hubo algún evento? cual? salida, ir al menu, seleccionar
		if (pendingState == 2) {
					// The counter is reset before dispatching, so an action that calls
					// triggerAction again schedules a fresh countdown.
					pendingState = 0;
					switch (actionCode) {
					case 0: // menu
						App.mainScreen.enterMenu();
						break;
					case 3: // continuar
						App.competitionScreen.setState( (byte) 10);
						break;
					case 4: // exit
						System.gc();
						App.switchScreen( (byte) 2);
						break;
					case 2: // tutorial
						// The tutorial case replaces the message with the secondary screen's text
						// 37 and shows the left and right keys.
						setMessage(App.competitionScreen.texts[37]);
						softKeyMask=  0x02 | 0x01;
						GameData.screenState = 12;
						break;
					}

		}

		// Advancing after the check means an action triggered at 1 runs on the second paint after
		// the request, giving the waiting message one frame on screen.
		if (pendingState > 0)
			pendingState++;
	}


	/**
	 * Muestra un mensaje en la cabecera.
	 *
	 * @param msg
	 *                Mensaje a mostrar.
	 */
	public final void setMessage(final String msg) {
		// The layout is recomputed on every call, since load() may not have run yet or the screen
		// height may have changed.
		if (font != null) {
			// borde inferior 2 pixels mas arriba de la fuente + el borde
			// (2 pixeles)
			bottomY = Displayable.getHeight() - font.maxHeight - 2;
		}

		if (headerImage != null) {
			headerHeight = headerImage.height();
			spareSpace = bottomY - headerHeight;
			centerY = headerHeight + (spareSpace >> 1);
		}

		// A null message hides the header text instead of drawing null.
		if (msg == null) {
			hasMessage = false;
			message = null;
		} else {
			hasMessage = true;
			message = msg;

		}

	}

	/**
	 * Programa una acción que se ejecutará al segundo dibujado siguiente.
	 *
	 * @param action
	 *                Código indicando la opción seleccionada.
	 */
	public final void triggerAction(final byte action) {
		actionCode = action;
		// The wait counter starts at 1; paint increments it and runs the action when it reaches 2.
		pendingState = 1;
		// Mostrar el mensaje de espera y ocultar las teclas
		setMessage(softKeyLabels[4]);
		softKeyMask = 0;
	}

}
