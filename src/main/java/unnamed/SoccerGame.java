/*
 * Runs one football match screen. enter loads the shared resources, isReady builds the 32-slot
 * units array (two teams of 11, a cursor unit and nine fixed objects), tick reads keys and drives
 * every unit plus the mode/state/timer machine, and render scrolls the tile map and draws units
 * and HUD. Nearly all match state lives in static fields that tick, render and the static helpers
 * share; mode and state are written only through setMode. stage moves through halves, extra time
 * and penalties via advanceStage, driven by the minute clock in tick or by the penalty countdown.
 * While exiting is set, exit, onDetach and isReady keep the units and tile map so a paused match
 * can resume.
 */
package unnamed;

import app.App;
import javax.screen.Displayable;
import javax.screen.Painter;
import javax.screen.PixelImage;

import java.io.IOException;
import java.io.InputStream;

public final class SoccerGame extends Screen {
	private static TextRenderer font;
	public static short[] stateData;	// 450 big-endian values read from "/st"; used as a sine/cosine table.

	/**
	 * Screen size cached by isReady for render.
	 */
	private static int width, height;

	public static boolean mirrored;				// whether the home side currently plays the other half of the pitch.
	/**
	 * When set, a unit with no direction key keeps walking along its current heading instead of
	 * stopping.
	 */
	private static boolean autoAim = true;
	/**
	 * Allows extra time after a level second stage; when false a level match ends there.
	 */
	public static boolean loopEnabled = true;
	/**
	 * Set by tick on the pause key, so exit, onDetach, isReady and enter keep the units and tile
	 * map for resuming.
	 */
	public static boolean exiting = false;

	public static byte mode;	// game mode
	/**
	 * timer is counted down by tick outside mode 1; its meaning depends on state.
	 */
	public static byte state;
	public static short timer;

	/**
	 * Step of the two-press penalty aim: 0 horizontal marker moving, 1 vertical marker moving, 2
	 * shot taken.
	 */
	private static byte bonusStage;
	/**
	 * Marker positions: x bounces in -40..40, y in 0..35.
	 */
	private static int bonusOffsetX, bonusOffsetY;
	private static byte bonusVelocity;
	public static boolean roundOver;
	public static byte phase;

	// views
	private TileMap tileMap;
	private PngSheetLoader arrows;
	private PngSheetLoader arrowsRecolor;
	private PngSheetLoader ui;
	private TextRenderer numFont;
	/**
	 * shotsLeft counts remaining penalty kicks; flashTimer delays the next kick after a shot.
	 */
	private static byte shotsLeft, flashTimer;
	/**
	 * 1 and 2 end at minutes 45 and 90, 3 and 4 at 15 and 30 of extra time, 5 and 6 are penalties.
	 */
	public static byte stage;
	/**
	 * Ticks of mode-1 play since the clock was last reset; minute is derived from it.
	 */
	private static int elapsedTicks;
	/**
	 * Larger values slow the match clock; 5 gives one minute every 53 or 54 ticks.
	 */
	public static int clockScale = 5;
	private static int minute;
	/**
	 * Loft angles in degrees chosen by aimIndex: flat, default, steep.
	 */
	public static final byte[] aimAngles = { 10, 40, 70 };
	private byte aimIndex;	// Index into aimAngles of current shot angle.
	/**
	 * Charge of the pending kick, 0 when idle; render shows the aim target above 1280.
	 */
	private int aimPower;
	private Vec3 aimVector = new Vec3();
	public static short[] unitSeedA = new short[4 * 11];	// 4 values per unit: role, x, y, shirt number
	public static short[] unitSeedB = new short[4 * 11];

	public static Player[] units;
	public static String labelPrefix, labelSuffix;
	public static boolean handicapMode = false;
	public static byte handicap;
	public static byte scoreA, scoreB, setsA, setsB;
	/**
	 * target is the unit holding the ball (player == target means the controlled unit has it);
	 * cursor is the kind-10 unit that follows it.
	 */
	public static Player previous, target, cursor;
	public static Player player, rival;	// current player controlled / current player on opposing team
	private static Player interceptor;	// friendly unit who can receive a pass.
	public static Player ball;
	public static Player nextPlayer;
	/**
	 * Ticks after a kick during which direction keys steer the cursor; decremented each tick.
	 */
	private static byte cooldown;
	public static byte carry;

	public static int blink = 0;

	public static int ballX, ballY;	// coords in 24.8 fixed point

	private static Object whistleMidi;
	/**
	 * Icon and remaining render frames of the centred popup.
	 */
	public static byte popupTimer, popupIcon;
	//--------------------------------------------------------------------------------

	/**
	 * Heading in degrees for each combination of direction bits (8 up, 4 down, 2 left, 1 right); -1 where unused.
	 */
	public static final short[] aimAngleTable = { -1, 0, 180, -1, 270, 315, 225, -1, 90, 45, 135};

	// arrow sprite frame for each combination of direction bits
	private static byte[] frameMap = {	-1, 0, 4, -1, 
										6, 7, 5, -1, 
										2, 1, 3  };

	/**
	 * Time of the last fire-key release, 0 when no charge window is open.
	 */
	private static long chargeStart;
	/**
	 * strongHit and holdReleased are recomputed every tick from the charge window.
	 */
	private static boolean strongHit;
	private static boolean holdReleased = false;
	private static String scoreText, scoreTitle, timeText = "min. 0";
	/**
	 * Banner images are repainted by the refresh methods, not every frame.
	 */
	private static PixelImage timeBanner, scoreBanner;
	private static int nearRange = 7680000;	// squared distance within which team-mate arrows are shown
	//--------------------------------------------------------------------------------	

	public static final void setMode(byte m, byte s, int t) {
		// Stores mode, state and timer, then applies state side effects; state 3 in mode 8 zeroes
		// the aim markers and their speed so they start again.
		mode = m;
		state = s;
		timer = (short) t;
		
		switch (state) {
		case 2:
			roundOver = true;
			return;

		case 3:
			if (m == 8) {
				bonusStage = 0;
				bonusOffsetY = 0;
				bonusOffsetX = 0;
				bonusVelocity = 0;
			}
			break;

		case 4:
			// State 4 whistles tune 1 and shows popup icon 19 for as many render frames as the
			// timer value.
			playSound(1);
			popupTimer = (byte) timer;
			popupIcon = 19;
			return;

		default:
			break;
		}
	}

	//--------------------------------------------------------------------------------
	public final void enter() {
		System.gc();
		Player.loadSprites();
		try {
			// Values are read high byte first; 450 entries let stateData[h + 90], used as the
			// cosine, reach headings up to 359.
			stateData = new short[450];
			InputStream dataStream = getClass().getResourceAsStream( "/st" );
			for( int i = 0; i < 450; ++i ) {
				stateData[i] = (short) ( ( ( dataStream.read() & 0xff ) << 8 ) | ( dataStream.read() & 0xff ) );	// read Big-endian.
			}
			dataStream.close();

			font = new TextRenderer( "/fuente_micro.fnt" );
			numFont = new TextRenderer( "/num.fnt" );
			// Needs both versions.
			arrows = new PngSheetLoader().load( "/flechas.spr" );
			// The second load applies the alternate palette, giving render a normal and a
			// recoloured arrow sheet.
			arrowsRecolor = new PngSheetLoader().loadWithPalette( "/flechas.spr", "/flechas_a.pal", -1, -1 );

			ui = new PngSheetLoader().load( "/juego.spr" );	
			// whistleMidi stays null when sound is off; exit checks for null before closing it.
			if( App.soundEnabled ) whistleMidi = GameLoop.instance.loadSound( "/silbato.mid", "audio/midi" );

			// Widths come from the widest expected text; height 9 leaves a 5-row body between two
			// 2-row borders.
			timeBanner = PixelImage.create(font.stringWidth("min. 00") + 10, 9);
			scoreBanner = PixelImage.create(font.stringWidth("HHH 00-00 HHH") + 4, 9);
		}
		catch( IOException ioe ) {
		}

		// When resuming, the existing TileMap object is reused; exit dropped its tiles, so they
		// are loaded again either way.
		if(!exiting)
			tileMap = new TileMap();
		tileMap.load("/campo.map", "/tiles_campo.png" );
		super.enter();
	}


	public final void exit() {
		// Releases the tiles held by the TileMap.
		TileMap map = tileMap;
		int count = map.tiles.length;
		for ( int i = 0; i < count; ++i ) {
			map.tiles[i] = null;
		}
		map.tiles = null;
		
		// The TileMap object survives when exiting so enter can reuse it.
		if(!exiting)
			tileMap = null;
		
		Player.unloadSprites();

		stateData = null;
		numFont.fontImage = null;
		font.fontImage = null;
		numFont = null;
		font = null;
		
		arrowsRecolor.dispose();
		arrowsRecolor = null;
		
		arrows.dispose();
		arrows = null;
		ui.dispose();
		ui = null;
		
		if (whistleMidi != null) {
			GameLoop.closeSound(whistleMidi);
			whistleMidi = null;
		}
		
		scoreBanner = null;
		timeBanner = null;
		
		super.exit();
	}


	public final boolean isReady() {
		width = Displayable.getWidth();
		height = Displayable.getHeight();

		// Prevents a key still held from the previous screen acting in the first tick.
		GameLoop.instance.keyState = 0;	// clear keys.

		// Resuming after pause: units, scores and minute were kept, so only the two HUD banners
		// are repainted.
		if( exiting ) {
			refreshScoreText();
			refreshTimeText();
			return true;
		}

		// Drops every reference into the previous match before rebuilding units.
		interceptor = null;
		rival = null;
		player = null;
		cursor = null;
		target = null;
		previous = null;
		carry = 0;
		cooldown = 0;

		// Slots 0-10 team kind 1, 11-21 team kind 2, 22 cursor, 23-31 fixed objects; sortUnitsByY
		// later reorders the array, so code reaches the cursor and controlled units through
		// fields, not indexes.
		units = new Player[ 11 * 2 + 10 ];

		int dbPos = 0;

		// side[0] and side[1] pick each team's two-byte record in abilities, read as four nibbles.
		byte[] side = GameData.pair;
		byte[] skills = GameData.abilities;

		// Allocate side A units and init from the layout records (role, x, y, shirt number).
		for ( int i = 0; i < 11; ++i ) {
			Player sidekick = units[i] = new Player( 1 );
			sidekick.role = (byte) unitSeedA[dbPos];
			// Layout coordinates are whole units; << 8 converts them to 24.8 fixed point.
			sidekick.pos.set( unitSeedA[dbPos + 1] << 8, unitSeedA[dbPos + 2] << 8, 0 );

			// Each argument is one nibble plus 10, so values lie in 10..25; for record bytes 0x3A,
			// 0x51 the arguments are 11, 13, 15, 20.
			sidekick.configure( ( skills[(side[0] << 1) + 1] & 0xf ) + 10, ( ( skills[side[0] << 1] & 0xf0 ) >> 4 ) + 10,
								( ( skills[(side[0] << 1) + 1] & 0xf0 ) >> 4 ) + 10, ( skills[side[0] << 1] & 0xf ) + 10 );

			sidekick.shirtNumber = (byte) unitSeedA[dbPos + 3];
			sidekick.state = 2;
			sidekick.setAnim( 1 );

			dbPos += 4;
		}

		// Allocate side B units and init.
		int awayPos = 0;
		for ( int i = 0; i < 11; ++i ) {
			Player awayPlayer = units[i + 11] = new Player( 2 );
			awayPlayer.role = (byte) unitSeedB[awayPos];
			// Negating y mirrors team B's layout across y = 0, so both layout tables can describe
			// a formation on the same half.
			awayPlayer.pos.set( unitSeedB[awayPos + 1] << 8, -unitSeedB[awayPos + 2] << 8, 0 );

			awayPlayer.configure( ( skills[(side[1] << 1) + 1] & 0xf ) + 10, ( ( skills[side[1] << 1] & 0xf0 ) >> 4 ) + 10,
								( ( skills[(side[1] << 1) + 1] & 0xf0 ) >> 4 ) + 10, ( skills[side[1] << 1] & 0xf ) + 10 );

			awayPlayer.shirtNumber = (byte) unitSeedB[awayPos + 3];
			awayPlayer.state = 2;
			awayPlayer.setAnim( 1 );

			awayPos += 4;
		}

		// playerSide is expected to be 0 or 1, picking slot 0 of the matching team as the controlled
		// player and slot 0 of the other team as the rival.
		player = units[ GameData.playerSide * 11 ];
		rival = units[ 11 * (1-GameData.playerSide) ];

		// State 1 marks the controlled unit; the others start in state 2.
		player.state = 1;

		// the cursor unit
		cursor = units[22] = new Player( 10 );
		// Starts at the origin, where kick-offs take place.
		cursor.pos.set( 0, 0, 0 );

		// static objects: goal, flags and corners
		units[23] = Player.create( 13, 0, 57344, 0 );

		units[24] = Player.create( 14, 0, -55296, 0 );
		units[25] = Player.create( 15, 0, -55296, 0 );
		units[26] = Player.create( 16, 0, -55296, 0 );
		units[27] = Player.create( 17, 0, -57344, 0 );

		units[28] = Player.create( 25, -46080, -55296, 0 );
		units[29] = Player.create( 25, 45824, -55296, 0 );
		units[30] = Player.create( 25, -46080, 55040, 0 );
		units[31] = Player.create( 25, 45824, 55040, 0 );

		target = null;
		aimIndex = 1;
		aimPower = 0;
		interceptor = null;
		roundOver = false;
		phase = 0;

		// One ordering pass so the first frame draws roughly back to front.
		sortUnitsByY();
		scoreB = scoreA = 0;
		setsB = setsA = 0;
		refreshScoreText();

		stage = 1;
		mirrored = false;
		ballY = ballX = 0;
		// State 2 is the phase in which tick waits for every unit to be in place before kick-off.
		setMode( (byte) 2, (byte) 2, 0 );
		ball = Player.findNearestTo( homeSide(), 1, 0, 0 );

		nextPlayer = null;

		chargeStart = 0;
		minute = 0;
		elapsedTicks = 0;
		refreshTimeText();

		popupTimer = 0;

		System.gc();

		return true;
	}

	//--------------------------------------------------------------------------------
	/**
	 * Releases the units, unless the screen is only being left temporarily.
	 */
	public final void onDetach() {
		// Leaving for the competition screen keeps the units so isReady can resume the match
		// unchanged.
		if( exiting )
			return;

		interceptor = null;
		rival = null;
		player = null;
		cursor = null;
		target = null;
		previous = null;
		carry = 0;
		cooldown = 0;

		// isReady fills all 32 slots, so every entry is non-null here.
		for ( int i = 0; i < units.length; ++i ) {
			Player unit = units[i];
			unit.home = null;
			unit.target = null;
			unit.vel = null;
			unit.pos = null;
			units[i] = null;
		}
		units = null;
	}


	public final void onKeyDown( int keyCode  ) {
	}


	//--------------------------------------------------------------------------------
	//! Triggered when a key is released.
	public final void onKeyUp( int keyCode  ) {
		// Set datum for charge-kick gesture.
		if( ( mode == 1 || state == 3 ) && ( keyCode == GameLoop.instance.keymap[12] || keyCode == GameLoop.instance.keymap[4] ) ) {
			// Only the first release opens the window; tick zeroes chargeStart once it has used
			// it.
			if( chargeStart == 0 )
				chargeStart = System.currentTimeMillis();
		}
	}


	public final void onPauseChange( boolean state ) {
		// The parameter shadows the static state field; entering pause drops held keys and clears
		// GameLoop's idle flag.
		if( state ) {
			GameLoop.instance.keyState = 0;
			GameLoop.instance.idle = false;
		}
	}
	//--------------------------------------------------------------------------------
	/**
	 * The side the home team currently plays; it changes whenever the sides are swapped.
	 */
	public static final int homeSide() {
		return mirrored ? 2 : 1;
	}


	//--------------------------------------------------------------------------------
	/**
	 * The currently opposing side.
	 */
	public static final int awaySide() {
		return mirrored ? 1 : 2;
	}
	//-------------------------------

	/**
	 * The home side's lead. In handicap mode it is on aggregate with away goals doubled: scoreA +
	 * handicap against 2*scoreB, where handicap carries the first leg in the same units.
	 */
	public static final int lead() {
		// Handicap example: handicap 2, scoreA 1, scoreB 1 gives 1 + 2 - 2 = 1, a home lead;
		// outside handicap mode the same score gives 0.
		return handicapMode ? scoreA + handicap - (scoreB << 1) : scoreA - scoreB;
	}

	private static void advanceStage() {
		// True on a level score; drives the extra-time and penalty choices below.
		boolean home = lead() == 0;
		
		// The switch sees the stage being left while stage is already one higher; at minute 45 of
		// stage 1 the sides swap and play continues as stage 2.
		switch( stage++ ) {
		
		case 1:
			swapSides();
			return;
			
		case 2:
			if( loopEnabled && home ) {	// draw: play extra time
				// Restarting the clock at 0 lets tick's stage 3-4 checks fire at minutes 15 and
				// 30.
				minute = 0;
				elapsedTicks = 0;
				refreshTimeText();
				swapSides();
				return;
			}
			// Not level, or loopEnabled false: the match ends through resetPlay, whose mode 100
			// countdown makes tick leave for the competition screen.
			resetPlay();
			return;
			
		case 3:
			swapSides();
			return;
		
		case 4:
			if( home ) {	// still a draw: go to penalties
				playSound(3);
				popupTimer = 32;
				popupIcon = 20;
				// Each kickOff flips mirrored, so the kicking team alternates: 10 kicks give five
				// per side.
				shotsLeft = 10;

				minute = 0;
				elapsedTicks = 0;
				refreshTimeText();
				refreshScoreText();
				kickOff();
				return;
			}
			resetPlay();
			return;
		
		case 5:
		case 6:
			// Case 5 leaves stage at 6 and case 6 would raise it to 7; the cap keeps later calls
			// in case 6, repeating two-kick rounds while setsA equals setsB.
			if( stage > 6 ) stage = 6;
			if( setsA == setsB ) {
				shotsLeft = 2;
				kickOff();
				return;
			}
			resetPlay();
			break;

		default:
			break;
		}
	}


	//--------------------------------------------------------------------------------
	/**
	 * Count active units of the given team and role.
	 * @param team team of the units.
	 * @param role wanted role, or -1 for any.
	 */
	public static final int countPlayers(int team, int role) {
		int count = 0;
		Player unit;
		for ( int i = units.length - 1; i >= 0; --i ) {
			unit = units[i];
			// Units with flag 0x40 are skipped; the unit asking is itself counted when it matches.
			if ( ( unit.kind == team ) && ( role == -1 || unit.role == role ) && ( ( unit.flags & 0x40 ) == 0 ) ) {
				++count;
			}
		}
		return count;
	}
	//--------------------------------------------------------------------------------
	/**
	 * Moves a team-mate into the role of the given unit if it was the last one left in it.
	 * @param unit the unit leaving its role.
	 */
	public static final void spawnReplacement(Player unit) {
		// Home x moves to ±51200 on whichever side of x = 0 the unit stands, before any role
		// change.
		unit.home.x = (unit.pos.x > 0 ) ? 51200 : -51200;

		// The leaving unit counts itself, so more than one means the role is still filled and
		// nothing moves.
		if (countPlayers( unit.kind, unit.role ) > 1) {
			return;
		}
		int role = 0;
		// Roles 1, 2 and 4 borrow from a role with more than two units, else from the other; a
		// last role-1 unit with three role-2 team-mates borrows a role 2. Other roles search role
		// 0.
		switch ( unit.role ) {
		case 1:
			if (countPlayers( unit.kind, 2 ) > 2) {
				role = 2;
			}
			else {
				role = 4;
			}
			break;
		case 2:
			if (countPlayers( unit.kind, 4 ) > 2) {
				role = 4;
			}
			else {
				role = 1;
			}
			break;
		case 4:
			if (countPlayers( unit.kind, 2 ) > 2) {
				role = 2;
			}
			else {
				role = 1;
			}
			break;
		default:
			break;
		}

		Player sub = Player.findAny( unit.kind, role, null, false );
		// The borrowed unit takes over the leaving unit's role and home position.
		sub.role = unit.role;
		sub.homeX = unit.homeX;
		sub.homeY = unit.homeY;
	}

	//--------------------------------------------------------------------------------
	//! Play a melody.
	public static final void playSound( int id ) {
		if( App.soundEnabled ) GameLoop.playSound(whistleMidi, id);
	}


	//--------------------------------------------------------------------------------
	//! Swap the halves of the pitch and restart with a kick-off.
	private static void swapSides() {
		// Flipping mirrored also swaps homeSide and awaySide; negating homeY for kinds up to 2
		// sends each team to the other half.
		mirrored = !mirrored;
		for ( int i = 0; i < units.length; ++i ) {
			Player unit = units[i];
			if ( unit.kind <= 2 ) {
				unit.homeY = -unit.homeY;
			}
		}

		target = null;
		// The home side's role-1 unit kicks off from the origin after a 32-tick state-1 countdown.
		ball = Player.findAny( homeSide(), 1, null, false );
		setMode( (byte) 2, (byte) 1, 32 );
		ballX = 0;
		ballY = 0;

		playSound( 3 );
		popupTimer = 32;
		popupIcon = 20;
	}


	//--------------------------------------------------------------------------------
	public static final void resetPlay() {
		playSound(3);
		// When this 48-tick countdown ends in state 1 with mode 100, tick switches to competition
		// screen state 11 instead of a kick-off.
		setMode((byte) 100, (byte) 1, 48);
	}


	//--------------------------------------------------------------------------------
	//! Swap sides and set up the next penalty kick.
	private static void kickOff() {
		// Same half swap as swapSides, so the kicking team alternates with each call.
		mirrored = !mirrored;

		// Alternate side of the field
		for ( int i = 0; i < units.length; ++i ) {
			Player unit = units[i];
			if ( unit.kind <= 2 ) {
				unit.homeY = -unit.homeY;
			}
		}

		target = null;

		int side = homeSide();

		// The kicker is the new home side's role-1 unit, at x 0 and y 41216 as mirrored by
		// Player.mirror; flashTimer 32 later schedules the next kick.
		setMode( (byte) 8, (byte) 1, 16 );
		ball = Player.findAny(side, 1, null, false);
		ballX = 0;
		ballY = ball.mirror(41216);
		flashTimer = 32;
	}


	//--------------------------------------------------------------------------------
	/**
	 * Processes key input, updates the units and advances the match.
	 */
	public final void tick() {
		if( ( GameLoop.instance.keyState & 0x2000 ) != 0 ) {	// Pause
			// Exiting keeps units and tile map alive while the competition screen shows state 12.
			exiting = true;
			App.switchScreen((byte) 1);
			App.competitionScreen.setState((byte) 12);
			return;
		}

		SoccerGame myGame = this;

		short keyPad = GameLoop.instance.keyState;

		// The first fire press freezes the horizontal marker, the second shoots; the fire bits are
		// cleared so one press is not seen twice.
		if( mode == 8 && state == 3 ) {
			if( ( keyPad & 0x1010 ) != 0 ) {
				if( ++bonusStage == 2 ) {
					// Aim point: horizontal marker shifted to 24.8 for x, 55296 mirrored for the
					// kicker for y; bonusOffsetY is shootAt's second argument, and mode 1 state 0
					// hands play back.
					Player.scratch.setXY(bonusOffsetX << 8, player.mirror(55296) );

					cooldown = 10;
					player.shootAt( Player.scratch, bonusOffsetY );
					setMode( (byte) 1, (byte) 0, 0 );
				}
				else {
					// Zeroing makes the next tick recompute the speed with the vertical base of 5.
					bonusVelocity = 0;
				}
				GameLoop.instance.keyState &= ~0x1010;
			}
		}
		else {
			holdReleased = false;
			strongHit = false;

			if( chargeStart != 0 ) {	// a kick is being charged
				// A fire press within 50 ms of the release gives a strong hit; otherwise the
				// window just closes with holdReleased, which still lets the kick code fire once.
				if( ( keyPad & 0x1010 ) != 0 ) {
					holdReleased = true;
					strongHit = true;
					chargeStart = 0;
				}
				else if( System.currentTimeMillis() - chargeStart > 50 ) {
					holdReleased = true;
					chargeStart = 0;
				}
			}

			// Input acts only before penalties, in mode 1 or in state 3 while ball is the
			// controlled unit.
			if( stage < 5 && ( mode == 1 || ( state == 3 && ball == player ) ) ) {
				// Right after a kick with no holder, direction keys push the cursor's velocity by
				// 102 per tick instead of moving the player.
				if( cooldown != 0 && target == null ) {
					// move the cursor
					int dx = 0, dy = 0;
					if( ( keyPad & 0x101 ) != 0 )
						dy = -102;
					else if( ( keyPad & 0x202 ) != 0 )
						dy = 102;

					if( ( keyPad & 0x404 ) != 0 )
						dx = -102;
					else if( ( keyPad & 0x808 ) != 0 )
						dx = 102;

					cursor.vel.x += dx;
					cursor.vel.y += dy;
				}
				else {
					// stateFlags bit 4 gates both movement and kicking below.
					boolean hasControl = ( ( player.stateFlags & 4 ) != 0 );

					if( player.pos.z == 0 ) {

						if( hasControl && cooldown == 0 ) {
							// direction bits: 8 up, 4 down, 2 left, 1 right
							int dir = 0;
							if( mode != 5 ) {
								if( ( keyPad & 0x101 ) != 0 )
									dir = 8;
								else if( ( keyPad & 0x202 ) != 0 )
									dir = 4;

								if( ( keyPad & 0x404 ) != 0 )
									dir |= 2;
								else if( ( keyPad & 0x808 ) != 0 )
									dir |= 1;
							}

							// With autoAim and no keys, dir becomes the index whose angle equals
							// the heading (heading 45 gives 9), so the unit keeps moving.
							if( autoAim && dir == 0 ) {
								// keep the current heading
								for( dir = 10; aimAngleTable[ dir ] != player.heading; --dir ) {
								}
							}

							if( dir != 0 ) {
								switch( mode ) {
								case 1:
									player.setVelocity( aimAngleTable[ dir ], player.range, 11, true );
									break;
								case 3:
									player.setVelocity( aimAngleTable[ dir ], 0, 51, true );
									break;
								default:
									player.setVelocity( aimAngleTable[ dir ], 0, 1, true );
									break;
								}
							}
							else {
								if( !autoAim ) player.targetHeading = player.heading;

								if( mode != 3 ) {
									player.setAnim( 1 );
								}
								else {
									player.setAnim( 51 );
								}

								// stop moving
								player.vel.set( 0, 0, player.vel.z );
							}
						}

						// Fire acts on a held fire bit or on the charge release found above, and
						// only from animations 1, 11 or 51.
						if( ( holdReleased || ( keyPad & 0x1010 ) != 0 ) && hasControl ) {
							switch( player.animId ) {
							case 1:
							case 11:
							case 51:
								if( player == target ) {
									// the controlled player has the ball: aim a pass or shot
									if( mode == 5 ) {
										// Mode 5 aims from the cursor toward y 46336 on the
										// mirrored side, normalised to length 256.
										myGame.aimVector.set( 0, player.mirror(46336), 0 );
										myGame.aimVector.subtract( cursor.pos );
										myGame.aimVector.setLength( 256 );
										cooldown = 20;
									}
									else {
										cooldown = 10;
										// Other modes aim along the heading: cosine as x, negated
										// sine as y.
										myGame.aimVector.set( stateData[ player.heading + 90 ], -stateData[ player.heading ], 0 );
									}

									// The flat direction is scaled by the cosine of the loft angle
									// and z takes its sine; aimIndex 1 means 40 degrees.
									myGame.aimVector.scale( stateData[ aimAngles[ myGame.aimIndex ] + 90 ] );
									myGame.aimVector.z = stateData[ aimAngles[ myGame.aimIndex ] ];

									// the power grows while the key is held.
									if( !holdReleased && ( keyPad & 0x1010 ) != 0 ) {
										if( myGame.aimPower == 0 )
											myGame.aimPower = 1024;
										else
											myGame.aimPower += 128;
									}

									// While the key is still held, no kick happens until the power
									// reaches player.radius.
									if( !holdReleased && myGame.aimPower < player.radius ) {
										break;
									}

									int aimPow = myGame.aimPower;

									if( player == target ) {
										myGame.aimIndex = 1;

										// A strong hit below 1280 becomes the steep 70-degree loft
										// at a minimum power; at or above it uses the flat 10
										// degrees.
										if( strongHit ) {
											if( aimPow < 1280 ) {
												aimPow = 1280 + player.radius >> 1;
												myGame.aimIndex = 2;
											}
											else {
												myGame.aimIndex = 0;
											}
											target.pass(aimPow, aimAngles[myGame.aimIndex]);
										}
										else if( aimPow < 1280 ) {
											// A weak kick becomes a pass to the interceptor when
											// one is in reach, otherwise a minimum-strength kick
											// at 40 degrees.
											if( interceptor != null ) {
												if( ( player == target ) && ( interceptor != null ) ) {
													cooldown = 0;
													target.passBall( interceptor );
													GameLoop.instance.keyState &= ~0x1010;
												}
												myGame.aimPower = 0;
											}
											else {	// minimum kick strength
												aimPow = 1280 + player.radius >> 1;
												target.pass(aimPow, aimAngles[myGame.aimIndex]);
											}
										}
										else if( mode == 5 ) {
											// Mode 5 stores the aimed vector times power in the
											// holder's target and sets carry instead of calling
											// pass.
											target.target.copyFrom( myGame.aimVector );
											target.target.scale( aimPow );
											target.selectPose();

											carry = 1;
											target.flags |= 0x10;
										}
										else {
											target.pass(aimPow, aimAngles[myGame.aimIndex]);
										}
									}
									GameLoop.instance.keyState &= ~0x1010;
								}
								else {
									// Without the ball, fire lobs when the cursor is above 3840
									// and otherwise calls kickBall.
									if( ( keyPad & 0x1010 ) == 0 ) {
										break;
									}
									if( cursor.pos.z > 3840 ) {
										player.lob(0);
									}
									else {
										player.kickBall();
									}
								}
								GameLoop.instance.keyState &= ~0x1010;
								break;

							default:
								break;
							}
						}
					}
					else if( ( keyPad & 0x1010 ) != 0
							&& cursor.pos.z > 2048 && ( player.pos.z > 2560 || player.vel.z > 0 ) )
					{
						// the controlled player is in the air
						switch( player.animId ) {
						// In the air with animation 91, a unit with no horizontal velocity dives;
						// a moving one heads.
						case 91:
							if( player.vel.x == 0 && player.vel.y == 0 ) {
								player.dive();
								break;
							}
							player.header();
							break;

						default:
							break;
						}
					}
				}
			}
		}

		// Update all units and find the nearest candidates around the cursor.
		int picked = Integer.MAX_VALUE;
		Player nearest = null;
		int free = Integer.MAX_VALUE;
		Player unattached = null;
		int foe = Integer.MAX_VALUE;
		Player rivalCandidate = null;
		int interception = Integer.MAX_VALUE;
		// interceptor is rebuilt every tick as the closest own-team unit that player.canReach.
		interceptor = null;

		int lim = units.length;

		for ( int i = 0; i < lim; ++i ) {
			Player unit = units[i];
			unit.think();
			unit.update();

			if ( unit.kind < 3 && ( unit.flags & 0x40 ) == 0 ) {
				int dist = unit.pos.distanceSquared( cursor.pos );
				if ( ( dist < picked ) && ( target == null || target != unit ) ) {
					picked = dist;
					nearest = unit;
				}

				// Switch candidates are sought only while neither target nor nextPlayer is on the
				// controlled team; a unit with cooldown replaces the pick only beyond 147456, an
				// idle one by being closer or within 147456 of a pick with cooldown.
				if ( unit.kind == player.kind && ( target == null || target.kind != player.kind ) && ( nextPlayer == null || nextPlayer.kind != player.kind )
						&& ( ( unit.cooldown != 0 ) ? ( dist < free && free > 147456 ) : ( dist < free || ( dist < 147456 && unattached.cooldown != 0 ) ) ) ) {
					free = dist;
					unattached = unit;
				}

				if ( dist < foe && unit.kind == rival.kind && ( target == null || target.kind != rival.kind ) ) {
					foe = dist;
					rivalCandidate = unit;
				}

				if ( unit.kind == player.kind && dist < interception && player.canReach( unit ) ) {
					interception = dist;
					interceptor = unit;
				}
			}
		}

		// the kick-off can be taken once every unit is in place.
		if( state == 2 ) {
			// Kick-off waits until every unit of kind up to 3 is in state 2 and faces its
			// targetHeading.
			boolean ready = true;
			for( int check = units.length - 1; check >= 0; --check ) {
				Player unit = units[check];
				if( unit.kind <= 3 && ( unit.state != 2 || unit.heading != unit.targetHeading ) ) {
					ready = false;
					break;
				}
			}

			if( ready ) {
				// Modes 2, 5, 8 and 9, and mode 7 from phase 3, pass through state 4 for 16 ticks;
				// others go straight to state 3.
				switch (mode) {
				case 2:
				case 5:
				case 8:
				case 9:
					setMode( mode, (byte) 4, 16 );
					break;
				case 7:
					if( phase >= 3 ) {
						setMode( mode, (byte) 4, 16 );
						break;
					}
					// fall through
				default:
					setMode( mode, (byte) 3, 0 );
					break;
				}
			}
		}

		// Clears the flag setMode raises for state 2, so roundOver lasts only until the next tick
		// still in state 2.
		if( state == 2 ) {
			roundOver = false;
		}

		// A pending nextPlayer of the controlled team overrides the switch candidate unless it has
		// role 8.
		if( nextPlayer != null && nextPlayer.role != 8 && nextPlayer.kind == player.kind ) {
			unattached = nextPlayer;
		}

		// blink cycles 8 down to 0 and reloads, a period of nine ticks.
		if( blink != 0 ) {
			--blink;
		}
		else {
			blink = 8;
		}

		// the nearest unit claims the ball when it is close enough.
		if ( ( target == null || nearest.kind != target.kind ) && nearest.cooldown == 0
				&& ( ( ( nearest.flags & 0x10 ) == 0 && mode == 1 ) || ( state != 1 && nearest == ball && nearest.state == 2 ) )
				&& (Math.abs( cursor.pos.x - nearest.pos.x ) < 1152) && (Math.abs( cursor.pos.y - nearest.pos.y ) < 1152) && cursor.pos.z >= nearest.pos.z - 768 && cursor.pos.z <= nearest.pos.z + 4096
				&& ( target == null || nearest.vel.x != 0 || nearest.vel.y != 0 ) )
		{
			// Claiming needs cooldown 0, the cursor within 1152 on x and y and from 768 below to
			// 4096 above the unit, and either mode 1 with flag 0x10 clear or, outside state 1, the
			// ball unit in state 2.
			nearest.claimBall();
		}

		// switch the controlled players.
		if ( mode == 1 || state == 3 ) {
			// Control moves to the candidate when it holds the ball, is nextPlayer, or is not role
			// 8 while the player is beyond squared distance 230400 from the cursor.
			if( unattached != null && unattached != player && ( unattached == target || unattached == nextPlayer || ( unattached.role != 8 && player.pos.distanceSquared(cursor.pos) > 230400 ) ) ) {
				player.state = 2;
				player = unattached;
				unattached.state = 1;
				if( ( player.stateFlags & 4 ) != 0 ) player.setAnim(1);
			}

			if ( rivalCandidate != null && rivalCandidate != rival ) {
				rival.state = 2;
				rival = rivalCandidate;
				rivalCandidate.state = 2;
				if( ( rival.stateFlags & 4 ) != 0 ) rival.setAnim(1);
			}
		}

		// the cursor follows the ball holder.
		if( target != null ) {
			// In mode 1 the cursor eases toward the holder; otherwise it snaps, then is clamped
			// with Player.drawPos.
			if( mode == 1 ) {
				cursor.pos.lerpTo( target.pos );
			}
			else {
				cursor.pos.copyFrom( target.pos );
			}

			cursor.pos.clampTo( Player.drawPos );
		}

		// flashTimer counts only while mode is not 8, so its 32 ticks start after the shot; at
		// zero the next kick is set up, or advanceStage decides once no kicks remain.
		if( stage >= 5 && mode != 8 && flashTimer != 0 ) {
			if( --flashTimer == 0 ) {
				if( --shotsLeft != 0 ) {
					kickOff();
				}
				else {
					advanceStage();
				}
			}
		}

		// At zero the state moves on only if every unit of kind up to 3 is idle (animation 1, 121
		// or 51, zero velocity); otherwise ++timer sets 1 to retry next tick.
		if ( mode != 1 && timer > 0 ) {
			if( --timer == 0 ) {
				// move on only once every unit is standing still.
				boolean ready = true;
				for( int check = units.length - 1; check >= 0; --check ) {
					Player unit = units[check];
					if( unit.kind <= 3 ) {
						if( ( unit.animId != 1 && unit.animId != 121 && unit.animId != 51 ) || ( unit.vel.x != 0 || unit.vel.y != 0 || unit.vel.z != 0 ) ) {
							ready = false;
							break;
						}
					}
				}

				if( ready ) {
					// With no holder the cursor returns to the stored ball spot; with one, the
					// spot is taken from the holder.
					if( target == null ) {
						cursor.pos.set( ballX, ballY, 0 );
						cursor.vel.set( 0, 0, 0 );
					}
					else {
						ballX = target.pos.x;
						ballY = target.pos.y;
					}

					// State 1 leads to state 2, or for mode 100 to the competition screen; state 4
					// leads to 3; any other state ends at 0.
					int spin = 0;
					switch( state ) {
					case 1:
						if( mode != 100 ) {
							spin = 2;
							break;
						}
						App.switchScreen((byte) 1);
						App.competitionScreen.setState((byte) 11);
						break;

					case 4:
						spin = 3;
						break;

					default:
						break;
					}
					setMode( mode, (byte) spin, 0 );
				}
				else ++timer;
			}
		}

		if( mode == 8 && state == 3 ) {
			if( bonusStage == 0 ) {
				// Marker speed falls as ball.skill rises: skill 14 gives 8 + 3 = 11 per tick
				// horizontally and 5 + 3 = 8 vertically.
				if( bonusVelocity == 0 ) bonusVelocity = (byte) (8 + ((20 - ball.skill)>>1) );

				bonusOffsetX += bonusVelocity;

				if( bonusOffsetX > 40 ) {
					bonusVelocity = (byte) -bonusVelocity;
					bonusOffsetX = 40;
				}
				if( bonusOffsetX < -40 ) {
					bonusVelocity = (byte) -bonusVelocity;
					bonusOffsetX = -40;
				}
			}
			else if( bonusStage == 1 ) {
				if( bonusVelocity == 0 ) bonusVelocity = (byte) (5 + ((20 - ball.skill)>>1) );

				bonusOffsetY += bonusVelocity;

				// After a bounce the marker lands one step inside: velocity 8 overshooting to 40
				// becomes 35 - 8 = 27.
				if( bonusOffsetY > 35 ) {
					bonusVelocity = (byte) -bonusVelocity;
					bonusOffsetY = 35 + bonusVelocity;
				}
				if( bonusOffsetY < 0 ) {
					bonusVelocity = (byte) -bonusVelocity;
					bonusOffsetY = bonusVelocity;
				}
			}
		}

		// Charge is dropped whenever nobody holds the ball, hiding the aim target in render.
		if( target == null ) aimPower = 0;
		if( cooldown != 0 ) --cooldown;

		// advance the match clock.
		if( mode == 1 && stage < 5 ) {
			int refTime = minute;
			// Equals 86400 * ticks / (clockScale * 960) / 960 in integer steps; with clockScale 5
			// that is 18 * ticks / 960, so minute 45 arrives at tick 2400.
			minute = ++elapsedTicks != 0 ? ( 86400 * elapsedTicks / ( clockScale * 60 << 4 ) ) : 0;
			minute /= 960;
			if( minute != refTime ) {
				refreshTimeText();

				// Stages 1-2 end at 45 and 90; after a level stage 2 the clock restarts and stages
				// 3-4 end at 15 and 30.
				if( stage < 3 ) {
					if( minute == 45 || minute == 90 ) {
						advanceStage();
						return;
					}
				}
				else if( stage < 5 ) {
					if( minute == 15 || minute == 30 ) {
						advanceStage();
					}
				}
			}
		}
	}


	//--------------------------------------------------------------------------------
	/**
	 * Paint a HUD banner with the given text.
	 */
	private static void drawBanner(String text, PixelImage img) {
		Painter g;
		int mx = img.width();
		int my = img.height();

		g = img.getPainter();
		// Each edge gets a coloured line with a black line inside it; the body fills the middle
		// rows and the text is drawn from the horizontal centre.
		g.setColor( 0x447E );
		g.fillRect( 0, 0, mx, 1 );
		g.fillRect( 0, my - 1, mx, 1 );

		g.setColor( 0x0 );
		g.fillRect( 0, 1, mx, 1 );
		g.fillRect( 0, my - 2, mx, 1 );

		g.setColor( 0x101D7E );
		g.fillRect( 0, 2, mx, my - 4 );

		font.drawString(g, text, img.width() >> 1, 1, 1);
	}

	private static void refreshTimeText() {
		// Repaints the time banner; tick calls this whenever the minute changes.
		StringBuffer timestring = new StringBuffer("min. ");
		timeText = timestring.append( minute ).toString();
		drawBanner( timeText, timeBanner );	
	}


	//--------------------------------------------------------------------------------
	public static void refreshScoreText() {
		// Before penalties the banner shows goals; from stage 5 it shows the shoot-out tally.
		if ( stage < 5 ) {
			scoreText = new StringBuffer().append( scoreA ).append( "-" ).append( scoreB ).toString();
		}
		else {
			scoreText = new StringBuffer().append( setsA ).append( "-" ).append( setsB ).toString();
		}
		scoreTitle = new StringBuffer().append( labelPrefix ).append( ' ' ).append( scoreText ).append( ' ' ).append( labelSuffix ).toString();

		drawBanner( scoreTitle, scoreBanner );	
	}

	/**
	 * A goal has been scored by the given team.
	 * @param team
	 */
	public static void addPoint(int team) {
		if ( stage < 5 ) {
			if ( team == 1 ) {
				++scoreA;
			}
			else {
				++scoreB;
			}
		}
		else {
			if ( team == 1 ) {
				++setsA;
			}
			else {
				++setsB;
			}
		}
		refreshScoreText();

		if ( stage < 5 ) {
			// The other team restarts from the origin after a 48-tick mode 9 countdown.
			ball = Player.findAny( team == 1 ? 2 : 1, 1, null, false );
			setMode( (byte) 9, (byte) 1, 48 );

			ballX = 0;
			ballY = 0;
			target = null;
			return;
		}
		// In the shoot-out, mode 0 state 0 disables input; flashTimer then runs out and sets up
		// the next kick.
		setMode( (byte) 0, (byte) 0, 0 );
	}


	//--------------------------------------------------------------------------------
	public final void render( Painter gfx ) {
		// The view size is set on the first frame from the size isReady cached.
		if( tileMap.viewWidth == 0 ) {
			tileMap.setViewSize( width, height );
		}

		// scroll the pitch towards the point of interest
		int focusX, focusY, speed;

		// Outside states 2 and 3 the camera follows the holder at a speed from its range, or the
		// cursor at 7; otherwise it centres on the stored ball spot at 10.
		if( state != 2 && state != 3 ) {
			if ( target == null ) {
				focusX = cursor.pos.x >> 8;
				focusY = cursor.pos.y >> 8;
				speed = 7;
			}
			else {
				focusX = target.pos.x >> 8;
				focusY = target.pos.y >> 8;
				speed = (target.range >> 8) + 1;
			}
		}
		else {
			focusX = ballX >> 8;
			focusY = ballY >> 8;
			speed = 10;
		}

		// In mode 8 the view shifts by 3/8 of the screen height, signed by ball.mirror; height 208
		// gives 3 * 26 = 78.
		if( mode == 8 ) focusY += ball.mirror( 3*( (height>>1)>>2 ) );

		tileMap.updateScroll( App.approach( tileMap.offsetX, focusX, speed ), App.approach( tileMap.offsetY, focusY, speed ) );
		tileMap.paint( gfx, 0, 0 );

		// One ordering pass per frame keeps the array near y order as units move.
		sortUnitsByY();

		// visible range in world coordinates.
		final int xmin = ( tileMap.shiftX - 5 ) << 8;
		// Pixel margins (5 sideways, 3 above, 20 below) keep partly visible units drawn; shifting
		// to 24.8 lets them compare with pos.
		final int xmax = ( tileMap.maxX + 5 ) << 8;

		final int ymin = ( tileMap.shiftY - 3 ) << 8;
		final int ymax = ( tileMap.maxY + 20 ) << 8;

		int count = units.length;
		PngSheetLoader spr;
		Player unit;

		gfx.setClip( 0, 0, width, height );

		// Paint the aim target
		if( aimPower > 1280 && target != null ) {
			// The target sits at the cursor offset by the flat aim direction times power, scaled
			// again by the vertical part times 856/256.
			int tpx = ( aimVector.x * aimPower ) >> 8;
			int tpy = ( aimVector.y * aimPower ) >> 8;
			int tpz = ( ( aimVector.z * aimPower ) >> 8 ) * 856 >> 8;

			int offX = ( tpx * tpz ) >> 8;
			int offY = ( tpy * tpz ) >> 8;

			int tx = ( cursor.pos.x + offX ) >> 8;
			int ty = ( cursor.pos.y + offY ) >> 8;

			ui.draw(gfx, 9, tileMap.leftBound + tx, tileMap.topBound + ty, 0);
		}

		for ( int i = 0; i < count; ++i ) {
			unit = units[i];
			int ux = tileMap.leftBound + (unit.pos.x >> 8);
			int uy = tileMap.topBound + (unit.pos.y >> 8);
			int uz = unit.pos.z >> 8;

			if( unit.kind == 10 ) {
				// the cursor: shadow grows with height
				unit.flags |= 8;

				// Shadow frame grows with height: uz 10 gives (10 >> 3) + 1 = 2, frame 6; frame 10
				// is raised by uz.
				final int shadowMesh = Math.min( ( uz >> 3 ) + 1, 3);
				ui.draw(gfx, shadowMesh + 4, ux, uy, 0);
				ui.draw(gfx, 10, ux, uy - uz, 0 );
			}
			else if( unit.kind == 20 ) {
				// Frame comes from shotPower; bit 8 is set from a box test against the view.
				FrameData frame = ui.frames[ unit.shotPower ];
				int left = ux - ( frame.dx << 8 );
				int right = left + frame.width - 1;
				int top = uy - ( frame.dy << 8 );
				int bottom = top + frame.height - 1;

				if( left <= tileMap.maxX << 8 && right >= tileMap.shiftX << 8 && top <= tileMap.maxY << 8 && bottom <= tileMap.shiftY << 8 ) {
					unit.flags |= 8;
				}
				else {
					unit.flags &= ~8;
				}
				ui.draw(gfx, unit.shotPower, ux, uy - uz, 0);
			}
			else if( unit.pos.x >= xmin && unit.pos.x <= xmax && unit.pos.y >= ymin && unit.pos.y <= ymax ) {
				unit.flags |= 8;	// on screen

				final int shadowMesh = Math.min( uz >> 3, 3);
				ui.draw(gfx, shadowMesh + 4, ux, uy, 0);

				// ui frame 3 marks the controlled unit only while input is active, in mode 1 or
				// state 3.
				if( ( mode == 1 || state == 3 ) && unit == player ) {
					ui.draw(gfx, 3, ux, uy, 0);
				}

				// Role 8 units use keeperSprite; others use the team-1 or alternate sheet with
				// frame shotPower and facing.
				if ( unit.role != 8 ) {
					if( unit.kind == 1 ) {
						Player.playerSprite.draw(gfx, unit.shotPower, ux, uy - uz, unit.facing);
					}
					else {
						Player.playerSpriteAlt.draw(gfx, unit.shotPower, ux, uy - uz, unit.facing);
					}
				}
				else {
					Player.keeperSprite.draw(gfx, unit.shotPower, ux, uy - uz, unit.facing);
				}
				// The low three flag bits count down: while nonzero, frame 23 is drawn above the
				// unit and --flags lowers only those bits, 0x0B becoming 0x0A.
				if( ( unit.flags & 7 ) != 0 ) {
					ui.draw(gfx, 23, ux, uy - uz - 18, 0);
					--unit.flags;
				}

				// Frame 9 marks the pass receiver while the controlled unit holds the ball.
				if( ( mode == 1 || state == 3 ) && unit == interceptor && player == target ) {
					ui.draw(gfx, 9, ux, uy, 0);
				}
			}
			else {
				unit.flags &= ~8;
			}
		}

		gfx.setClip( 0, 0, width, height );

		// HUD
		gfx.drawImage(timeBanner, 0, 5, 0);
		// Icons 24 and 2 sit at the inner ends of the time and score banners.
		ui.draw(gfx, 24, timeBanner.width(), 5, 0 );

		gfx.drawImage(scoreBanner, width - scoreBanner.width(), 5, 0);
		ui.draw(gfx, 2, width - scoreBanner.width(), 5, 0);

		// Mode overlays: the score after kick-offs and resets, the two penalty markers, and icon 1
		// with the score after a goal.
		switch( mode ) {
		case 2:
		case 100:
			if( state != 3 )
				numFont.drawString( gfx, scoreText, width >> 1, height >> 2, 17 );
			break;
		case 8:
			if( state == 3 && ball == player && bonusStage < 2 ) {
				int sx = tileMap.leftBound + (player.pos.x >> 8);
				int sy = tileMap.topBound + (player.pos.y >> 8);

				if( bonusStage >= 0 ) {
					ui.draw(gfx, 11, sx, sy + 10, 0);
					// Offsets map -40..40 to -16..16 pixels and 0..35 to 0..16; bonusOffsetX 20
					// gives 16 * 20 / 40 = 8.
					int offset = 16 * bonusOffsetX / 40;
					arrows.draw(gfx, frameMap[ 8 ], sx + offset, sy + 10 + 4, 0);

					if( bonusStage == 1 ) {
						ui.draw(gfx, 12, sx + 15, sy, 0);
						offset = 16 * bonusOffsetY / 35;
						arrows.draw(gfx, frameMap[ 2 ], sx + 15 + 4, sy - offset, 0);
					}
				}
			}
			break;
		case 9:
			if( state != 1 && state != 2 ) {
				break;
			}
			ui.draw( gfx, 1, width >> 1, ( height >> 1 ) - 5, 0 );
			numFont.drawString( gfx, scoreText, width >> 1, ( height >> 1 ) + 5, 1 );
			break;
		default:
			break;
		}

		// The popup lasts popupTimer frames, counted in render rather than tick.
		if( popupTimer != 0 ) {
			ui.draw(gfx, popupIcon, width >> 1, 0, 0);
			--popupTimer;
		}

		// arrows pointing to team-mates that are off screen
		if ( stage < 5 ) {
			// Before penalties, team-mates off the view or below its bottom edge, near the cursor
			// or the controlled unit itself, get an edge arrow.
			int i = units.length;

			while ( --i >= 0 ) {
				unit = units[i];
				if ( player.kind == unit.kind && ( ( unit.flags & 8 ) == 0 || unit.pos.y > tileMap.maxY << 8 ) && ( unit == player || unit.pos.distanceSquared(cursor.pos) < nearRange ) ) {

					// The normal sheet marks the receiver when the controlled unit holds the ball,
					// or the controlled unit otherwise; other team-mates get the recoloured sheet.
					spr = ( player == target && unit == interceptor ) || player != target && unit == player ? arrows : arrowsRecolor;
					int ux = tileMap.leftBound + (unit.pos.x >> 8);
					int uy = tileMap.topBound + (unit.pos.y >> 8);
					int d = 0;

					// Clamping builds direction bits like the key bits (2 left, 1 right, 8 top, 4
					// bottom); off the top-left gives 10 and frameMap[10] = 3.
					if( ux < 0 ) {
						ux = 0;
						d = 2;
					}
					else if( ux >= width ) {
						ux = width - 1;
						d = 1;
					}
					if( uy < 0 ) {
						uy = 0;
						d |= 8;
					}
					else if( uy >= height ) {
						uy = height - 1;
						d |= 4;
					}

					spr.draw(gfx, frameMap[d], ux, uy, 0);
				}
			}
		}
	}


	//--------------------------------------------------------------------------------
	/**
	 * One bubble pass ordering the units by y, for drawing back to front.
	 */
	private static void sortUnitsByY() {
		// Each out-of-order neighbour pair is swapped walking from the end, so the smallest y can
		// reach slot 0: y 5, 3, 1 becomes 1, 5, 3; the rest settle over later calls.
		int i = units.length - 1;
		Player temp;
		for ( ; i != 0; --i ) {
			if ( units[i].pos.y < units[i - 1].pos.y ) {
				temp = units[i];
				units[i] = units[i - 1];
				units[i - 1] = temp;
			}
		}
	}
}
