package unnamed;

import app.App;

import javax.screen.Displayable;
import javax.screen.Painter;
import javax.screen.PixelImage;

public final class MenuScreen extends Screen {

    private TextRenderer font;

    private byte state = 1;
    /**
     * Tick count for each logo phase, restarted at 20 when the splash phase begins.
     */
    private short timer = 20;

    private PixelImage image;

    private PixelImage bubbleImage;

    /**
     * Length of labels[1] before the sound suffix is added, so the sound toggle can cut the old
     * suffix off and append the new one.
     */
    private byte labelLength;
    /**
     * The menu cycles over label indices firstItem..lastItem: 0..4 for the main menu, 7..10 for
     * the submenu, or 8..10 when GameData.soundOn is false.
     */
    public byte selected = 0;
	private byte firstItem = 0;
	private byte lastItem = 4;
    private String labels[];


    /**
     * animTick bounces between -2 and 2: from 0 it goes 1, 2, then the direction flips and it goes
     * 1, 0, -1, -2, and flips again.
     */
    private byte animTick = 0;
    private byte animDir = 1;
    /**
     * top is the row where the selected label is drawn; viewTop and viewBottom bound the menu box.
     */
    private int top;
    private int viewTop;
    private int viewBottom;

    /**
     * Picks one of three 5-pixel-wide frames in bubbleImage and advances on every menu render.
     */
    private byte arrowFrame;
    private long startTime;

    private String[] lines;
    /**
     * Lowest value scrollY may take; scrollY stays between scrollMin and 0.
     */
    private int scrollMin;
    private int scrollY;
    private byte scrollVelocity;
    /**
     * Nonzero only while a menu slide runs: positive moves to the previous item, negative to the
     * next.
     */
    private int slideOffset;
    private PixelImage coronaImage;
    private int coronaX;

    private PixelImage logo;

    /**
     * Frames left before the logo wait ends.
     */
    private int waitFrames;

    public MenuScreen() {

        super();
        state = -1;
        // labels[5] and labels[6] are the sound on and off suffixes appended to labels[1].
        labels = App.splitLines("/menu.txt", null, 0, null);
        labelLength = (byte) labels[1].length();
        labels[1] = new StringBuffer().append(labels[1]).append(
                App.soundEnabled ? labels[5] : labels[6]).toString();
        selected = 0;

    }

    /**
     * Only sets state 1; the menu setup in tick runs again only when coronaImage is null.
     */
    public final void enterMenu() {

        state = (1);
    }

    /**
     * Prepara la pantalla para ejecutar
     */
    public final boolean isReady() {

        GameLoop.instance.keyState = 0;
		firstItem = 0;
		lastItem = 4;
		selected= (byte) firstItem;

        if (state == 1) {

            App.playMusic("menu", -1);
        }
        return true;
    }

    public final void enter() {

        super.enter();
        // tick and render in state 1 read font.maxHeight, so enter must run before the menu is
        // shown.
        font = App.getFont();

        bubbleImage = GameLoop.loadImage("/balon_t.png" );
    }

    public final void exit() {

        super.exit();

        font = null;
        image = null;
        // Clearing coronaImage makes the next menu tick reload it and repeat the layout setup.
        coronaImage = null;

        System.gc();
    }

    public final void onDetach() {


    }


	/**
	 * Suceso al pulsar una tecla
	 * @param keyCode  Código de la tecla
	 */
	public final void onKeyDown( int keyCode){

		// Exceptions thrown while handling a key are caught and ignored.
		try {

			// keymap entries 12, 13 and 4 act as confirm; they only have an effect in state 1.
			if (keyCode == GameLoop.instance.keymap[ 12 ]
	               || keyCode == GameLoop.instance.keymap[ 13 ]
	               || keyCode == GameLoop.instance.keymap[ 4 ]) {

	            switch (state) {

	                case 1:
	                    switch (selected) {
	                        case 0: // "Nuevo Juego",
					        	    
                            	// Opens the submenu; item 7 is left out of the range when
                            	// GameData.soundOn is false.
                            	firstItem=7;
                            	  if (!GameData.soundOn)
                        	 	firstItem++;
                          	lastItem = 10;
                            	selected = firstItem;

	                            break;

	                        case 1: // sonido

	                            App.soundEnabled = !App.soundEnabled;
	                            // Keeps the first labelLength characters of the label and appends
	                            // the suffix for the new sound setting.
	                            labels[1] = new StringBuffer().append(labels[1].substring(
	                                    0, labelLength)).append(
	                                    App.soundEnabled ? labels[5]
	                                    : labels[6]).toString();
	                            if (App.soundEnabled) {

	                                App.playMusic("menu", -1);
	                            } else {

	                                App.stopMusic();
	                            }
	                            break;

	                        case 2: // help

	                            showText( "/help.txt", labels[2] );
	                            break;
	                        case 3: // about
	                            showText( "/about.txt", labels[3] );
	                            break;

	                        case 4: // "SALIR",
	                            showCopyright();

	                            break;

	                      case 7: //
	                    	  App.switchScreen((byte) 1);
	                    	  	 // Resumes competition state 12 when GameData.screenState is 12,
	                    	  	 // otherwise starts at state 3.
	                    	  	 if (GameData.screenState == 12)
	                          App.competitionScreen.setState((byte) 12);
	                          else App.competitionScreen.setState((byte) 3);
	                        break;
					case 8: //
					      App.switchScreen((byte) 1);
						  App.competitionScreen.setState((byte) 0);
						break;
					case 9: // tutorial
					 	App.switchScreen((byte) 1);
				      App.competitionScreen.setState((byte) 9);
					break;	

					case 10: // Voltar
							// Returns to the main menu range 0..4.
							firstItem = 0;
							lastItem=4;
		            		selected = firstItem;
	                        break;
	                        
	                       

	                    }
	                    break;

	            }
	        }

				// keymap entry 14 acts as back and only leaves a text page; mask 0x01 brings back
				// the left soft-key label.
				if (keyCode == GameLoop.instance.keymap[ 14 ]) {
		
					switch (state) {
						case 3:
																					
							state = 1;
							// remover el mensaje
							App.resources.setMessage( null );
							// restaurar panel de teclas
							App.resources.softKeyMask = 0x01;
							break;

					}

				}

		} catch (Exception e) {
		}

	}        

    /**
     * Muestra la información de los copyrights
     */
    public final void showCopyright() {

        // detener musica
        App.stopMusic();

        // guardar la configuración
        App.saveConfig();

        // cargar logo de copyright
        image = GameLoop.loadImage("/copy.png");
        // Recorded so tick can quit 2000 ms later.
        startTime = System.currentTimeMillis();

        // Actualiza el estado
        state = 7;

        if (image == null)
            GameLoop.instance.quit(true);


    }

    public final void showText( final String path, final String title ) {

        // Wraps lines to the screen width minus 10, which matches the 5-pixel x offset used when
        // the lines are drawn.
        lines = App.splitLines( path, App.font, Displayable.getWidth() - 10, null );
        state = 3;
        scrollVelocity = 0;
        // scrollMin is the negative amount the text overflows the free area, and 0 when it fits.
        scrollMin = Math.min( 0, -( ( lines.length * App.font.maxHeight ) - App.resources.spareSpace ) );

        // Mask 0x02 shows only the right soft-key label.
        App.resources.softKeyMask = 0x02;

        App.resources.setMessage( title );
        scrollY = 0;
    }

    public final synchronized void tick() {

        switch (state) {

            case -1: // logo del operador
                if (image == null) {
                    try {
                        image = GameLoop.loadImage("/operador.png");
                    } catch (Exception e) {

                    }
                    // A missing logo sets timer to 0, so this phase ends on the same tick.
                    if (image == null) {

                        timer = 0;
                    }

                }

                // Post-decrement: from 20 the test is true when the value read is 0, so the logo
                // stays for 21 ticks.
                if (( timer-- ) <= 0) {

                    image = null;
                    state = 0;
                    timer = 20;
                }
                break;
            case 0: // splash

                if (image == null) {
                    image = GameLoop.loadImage("/splash.png");
                    if (image == null)
                        timer = 0;
                }
                // The splash uses the same 21-tick count, and a missing image ends it at once.
                if (timer-- == 0) {

                    image = null;

                    try {
                        logo = PixelImage.create("/m.png" );
                    } catch (Exception ex ) {
                    }

                    // establece la espera en 2 segundos
                    waitFrames = (int) ( ( 1000L / GameLoop.instance.frameMillis ) * 2L );

                    state = -2;
                }
                break;

            case -2:
                // Any held key ends the wait early.
                if (( --waitFrames == 0 ) || GameLoop.instance.keyState != 0) {

                    image = null;
                    logo = null;
                    
                       // Action 0 is given to App.resources, and state 6 only paints the overlay
                       // until it runs.
                       App.resources.triggerAction(( (byte) 0 ));                      
                       state = 6;
                }

                break;

            case 1:

                // One-time layout for the menu, rerun only after exit clears coronaImage.
                if (coronaImage == null) {

                    if (coronaImage == null) {
                        coronaImage = GameLoop.loadImage("/corona_scr.png");
                    }
                    coronaX = Displayable.getWidth() >> 1;

                    coronaImage.height();

                    // The crown is drawn at y 6, so the box starts 4 pixels below its bottom edge.
                    viewTop = 6 + coronaImage.height() + 4;
                    viewBottom = App.resources.bottomY - 4;

                    // + binds tighter than >>, so this is the midpoint: viewTop 40 and viewBottom
                    // 200 give 120.
                    top = viewTop + viewBottom >> 1;


                    App.playMusic("menu", -1);

                    App.resources.softKeyMask = 0x01;
                    App.resources.setMessage( null );
                }

                if (animTick == 2 || animTick == -2) {

                    animDir = (byte) -animDir;
                }

                animTick += animDir;

                // A slide starts only when none is running; key 8 moves up and key 9 moves down.
                if (GameLoop.instance.isKeyDown( 8 ) && slideOffset == 0) {

                    slideOffset = 2;
                }

                if (GameLoop.instance.isKeyDown( 9 ) && slideOffset == 0) {

                    slideOffset = -2;
                }

                if (slideOffset > 0) {

                    // With maxHeight 12 the offset goes 2, 4, ..., 12, so the change of item lands
                    // on the fifth tick after the key.
                    slideOffset += 2;

                    if (slideOffset >= font.maxHeight) {

                        slideOffset = 0;

                        selected--;
						// saltar el item 1 si no hay música
                            if (selected == 1 && !App.musicPlaying)
                                    selected--;
                            if (selected < firstItem)
                                selected = (byte) lastItem;
                    }

                }

                if (slideOffset < 0) {

                    slideOffset -= 2;

                    if (slideOffset <= -font.maxHeight) {

                        slideOffset = 0;

                        selected++;
						// saltar el item 1 si no hay música
                        if (selected == 1 && !App.musicPlaying)
                                selected++;

                            if (selected > lastItem)
                            {	
                                selected = (byte) firstItem;
                                return;
                            }
                    }
                }
                break;

            case 5:
            case 3:

                // Held keys change the speed by 1 per tick up to ±10; with no key the speed eases
                // back to 0.
                if (GameLoop.instance.isKeyDown( 9 )
                        || GameLoop.instance.isKeyDown( 1 )) {

                    if (( --scrollVelocity ) < -10) {
                        scrollVelocity = -10;
                    }
                } else
                    if (GameLoop.instance.isKeyDown( 8 )
                            || GameLoop.instance.isKeyDown( 0 )) {

                        if (( ++scrollVelocity ) > 10) {
                            scrollVelocity = 10;
                        }
                    } else {

                        if (scrollVelocity > 0) {
                            scrollVelocity--;
                        } else if (scrollVelocity < 0) {
                            scrollVelocity++;
                        }
                    }

                scrollY += scrollVelocity;
                // At either end the position is clamped and the speed is reset to zero.
                if (scrollY > 0) {
                    scrollY = 0;
                    scrollVelocity = 0;
                }
                if (scrollY < scrollMin) {
                    scrollY = scrollMin;
                    scrollVelocity = 0;
                }
                break;
            case 7:
                if (( System.currentTimeMillis() - startTime ) > 2000)
                    GameLoop.instance.quit(true);

                break;
            default:

                break;
        }
    }

    public final synchronized void render(final Painter g ) {
        // Resets the clip, because the menu branch leaves it narrowed to the arrow area.
        g.setClip(0, 0, Displayable.getWidth(), Displayable.getHeight());

        try {
            switch (state) {

                case -1:
                case 0:
                    g.setColor((int) 0xFFFFFF );
                    g.fillRect(0, 0, Displayable.getWidth(), Displayable.getHeight());

                    if (image != null) {

                        drawCentered(image, g);
                    }
                    break;

                case 7:
                    g.setColor(0);
                    g.fillRect(0, 0, Displayable.getWidth(), Displayable.getHeight());
                    drawCentered(image, g);
                    break;

                case -2:

                    g.setColor((int) 0xFF6600 );
                    g.fillRect(0, 0, Displayable.getWidth(), Displayable.getHeight());
                    g.drawImage(logo, ( Displayable.getWidth() - logo.width() ) >> 1,
                            ( Displayable.getHeight() - logo.height() ) >> 1, 0 );
					break;
                case 1:

                    App.resources.paint(g);
					

                    // y is the horizontal centre used for every label.
                    String label = labels[ selected];

					int s = top + slideOffset;
					
					int k = selected;
					int y = Displayable.getWidth() >> 1;
					int textWidth = font.stringWidth(label);

                    // caixa  
                    g.setColor(0);
                    // The yellow rectangle is offset 1 pixel up and left of the black one, which
                    // gives the box a drop shadow.
                    g.drawRect(5, viewTop, Displayable.getWidth() - 10, viewBottom - viewTop );
                    g.setColor(0xFFFF00);
                    g.drawRect(4, viewTop - 1, Displayable.getWidth() - 10, viewBottom - viewTop );




                    g.setClip(0, viewTop, Displayable.getWidth() - 10, viewBottom - viewTop - 2 );

					

					int drawCounter = s;
					int c = k;

					// layer down
					while (drawCounter < viewBottom + 12) {

					    label = labels[c];
					    if (c == 1)
					       if (!App.musicPlaying)
					              {
					                    c++;
					                    continue;
					              }	  

					    font.drawString(g, label, y, drawCounter, 17);

					    drawCounter += font.maxHeight;

					    c++;

					    if (c > lastItem)
					        c = firstItem;

					}

					drawCounter = s;
					c = k;

					// Upward pass: the index steps back before drawing, so the selected label is
					// not drawn twice, and a skipped item 1 leaves drawCounter unchanged.
					while (drawCounter > viewTop - 12) {

					    c--;

					    if (c < firstItem)
					        c = lastItem;
										    								                       
					    label = labels[c];
					    if (c == 1)
					       if (!App.musicPlaying)
					           continue;
					              							
					    drawCounter -= font.maxHeight;
					    font.drawString(g, label, y, drawCounter, 17);

					}

					// flechas animadas a ambos lados del item seleccionado
					int len = y - ( textWidth >> 1 ) - 10;

					s = top - ( bubbleImage.height() >> 1 );

					g.setClip(len + animTick, s, 5, 5);

					// The 5x5 clip shows one frame; shifting the image left by 5*arrowFrame
					// selects which one.
					g.drawImage(bubbleImage, len + animTick - ( 5 * arrowFrame ), s, 0);
					 y= len + (15+ textWidth);

					g.setClip(y - animTick, s, 5, 5);
					g.drawImage(bubbleImage, y - animTick - ( 5 * arrowFrame ), s, 0);


					arrowFrame++;
					if (arrowFrame > 2)
					    arrowFrame = 0;

					if (coronaImage != null) {

					    g.setClip(0, 0, Displayable.getWidth(), Displayable.getHeight());
					    g.drawImage(coronaImage, coronaX, 6, 17);

					}
					break;
                case 6:
					App.resources.paint(g);
					break;

                case 3:
                    App.resources.paint(g);
                    int initialYCoordinate = App.resources.headerHeight - 2;
                    g.setClip(0, initialYCoordinate, Displayable.getWidth(), App.resources.spareSpace);
                    // First visible line and its offset: with maxHeight 10 and scrollY -25, index
                    // is 2 and drawing starts 5 pixels above headerHeight.
                    int textYCoordinate = App.resources.headerHeight - ( -scrollY % font.maxHeight );
                    int index = -scrollY / App.font.maxHeight;

                    if (index < 0) {

                        index = 0;
                    }
                    // Stops at the bottom border or after the last line.
                    while (textYCoordinate < App.resources.bottomY && index < lines.length) {

                        font.drawString(g, lines[index++], 5, textYCoordinate, 0);
                        textYCoordinate += App.font.maxHeight;
                    }
                    break;

                default:
                    break;
            }

			
        } catch (Exception e) {
        }

    }

    private static void drawCentered(final PixelImage image, final Painter g ) {

        // Centres the image; >> 1 halves the leftover space.
        g.drawImage(image, (Displayable.getWidth() - image.width()) >> 1,
                (Displayable.getHeight() - image.height()) >> 1, 0);
    }

    public final void onPauseChange( boolean paused ) {

        GameLoop.instance.keyState = 0;
        // idle is the inverse of paused, and held keys are cleared on every pause change.
        GameLoop.instance.idle = !paused;
    }
}
