/*
 * Runs a football competition from set-up to the last match: a set-up menu, a board for picking
 * teams, round menus, fixture lists, standings, save slots and the hand-over to the match screen.
 * setState enters a mode, fills menus and GameData, and stores the mode in GameData.screenState.
 * render draws by that stored mode and onKeyDown reads keys by it, and key handling calls setState
 * again, so together they form one state machine. Almost all competition state is static in
 * GameData and reaches the match code through SoccerGame fields. Each fixture is one int holding
 * home id, away id, home goals and away goals from the top byte down, and tieCodes hold two bits
 * per match slot. enter must run before the menus or board are shown, since it loads the texts,
 * font, tile sheet and board geometry they use.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.screen.Displayable;
import javax.screen.Painter;
import javax.screen.PixelImage;

/**
 * The code branches on four competition types: 0 is eight groups of four followed by a bracket, 1
 * a single match between two picked teams, 2 a knockout of 4, 8 or 16 teams, and 3 a league of 4
 * to 12 teams.
 */
public final class CompetitionScreen extends Screen {
    /**
     * Full team names indexed by team id 0 to 31, read from a text resource in enter and released
     * in exit.
     */
    private String[]  countryNames;
    private int screenWidth, screenHeight;
    /**
     * Two words of flags for team ids already taken on the picking board; the picking handler and
     * render work out the word and bit from the id.
     */
    private int[] selectedFlags = new int[2];
	/**
	 * Teams slot being chosen on the picking board; it also counts the picks made so far, since
	 * each confirmed pick advances it.
	 */
	private int cursor;
	/**
	 * Sprite sheet for the board and the fixture rows: frame id + 1 is the tile of team id, and
	 * frames 34, 36, 37 and 38 serve as cursor and markers.
	 */
	private PngSheetLoader  tileSet;
	/**
	 * x of the country info panel (screen centre in group mode, 32 otherwise) and the y of that
	 * panel, 16 pixels above the board.
	 */
	private int centerX, infoY;
	/**
	 * Picking board geometry: the board is 8 columns by 4 rows of cells, each cell one pixel wider
	 * and taller than tile frame 1.
	 */
	private short boardX, cellWidth, cellHeight, boardY;
	private TextRenderer font;
	/**
	 * previewImage holds the standings table, drawn once by setState and then only blitted by
	 * render.
	 */
	private PixelImage  habilityImage, previewImage;
	/**
	 * Team the current slot held before the last cursor move; setSlotValue gives it to slot 1 when
	 * a friendly's slot 0 lands on slot 1's team.
	 */
	private byte lastPick;
	/**
	 * Fixture list layout: rowsWidth is the total list height, rowTop its first y, and scrollY
	 * moves by scrollStep between -10 and scrollLimit when the list is taller than the free area.
	 * rowHeight is the menu row spacing.
	 */
	private int scrollY, scrollStep, scrollLimit, rowHeight, rowTop, rowsWidth;
	public String texts[];
	private short  listOffset;
	/**
	 * Opening width of each menu button; render grows it by 10 per frame until it reaches
	 * buttonHalfWidth, and buildMenu resets it to zero.
	 */
	private short[] itemY;
	/**
	 * Half sizes of the button image, which holds two stacked button looks; paintMenuItem shows
	 * the lower half for the selected row.
	 */
	private short buttonHalfWidth;
	private byte buttonHalfHeight;
	private PixelImage buttonsImage;
	/**
	 * menuItems[r] lists the choices of menu row r. submenuItems keeps the set-up menu's row 1
	 * choices for each competition type, and one of them is shared into menuItems[1].
	 */
	private String[][]  menuItems, submenuItems;
	/**
	 * Index of the shown choice in each menu row; moveCursor wraps it inside menuItems[r].
	 */
	private byte[] menuValues;
	/**
	 * disabledMask has bit r set for each menu row that is hidden and skipped by the up and down
	 * keys.
	 */
	private byte menuSize, menuCursor, disabledMask;
	/**
	 * For each save slot, 0 when empty, otherwise the saved competition type plus one, as written
	 * in byte 2 of the slot header.
	 */
	private byte[] slotUsed = new byte[4];
	/**
	 * True while menu rows are still opening; onKeyDown ignores every key until render clears it.
	 */
	private boolean disabled;
	private byte pendingAction;
    
	/**
	 * Reads the header record of each of the four save slots, so the load and save menus can label
	 * used slots without loading them in full; the other records are dropped at once.
	 */
	public CompetitionScreen() {
		byte[][] records;

		for (int i = 0; i < 4; i++) {
			if((records = GameLoop.loadRecords("slot" + i)) != null) {
				slotUsed[i] = records[0][2];

				for(int j = 0; j < records.length; j++)
					records[j] = null;
			}
		}
	}
    
    
    /**
     * Refreshes the screen size and re-centres the board, putting four cells on each side of the
     * middle. Example: width 176 and cellWidth 20 give 88 - 80 + 1 = 9. It uses whatever cellWidth
     * was last set.
     */
    public final boolean isReady() {
		screenWidth =  Displayable.getWidth();
		screenHeight = Displayable.getHeight();
        disabledMask = 0;
        boardX = (short)((screenWidth >> 1) - (cellWidth << 2) + 1);
        return true;
    }

    // The screen animates in render, so nothing happens per tick.
    public final void tick() {}

    public final void show() {}

    public final void hide() {}

	// Rebuilds the standings (points, wins, draws, losses, goal difference) up to the given round
	private static void scoreRound(int round) {
		int cmp;

		// Every table entry is reset first, so the standings depend only on the fixtures; the
		// tables are indexed by teams slot, not by team id.
		for(int j = 0; j < GameData.teamCount; j++) {
			GameData.points[j] = 0;
			GameData.wins[j] = 0;
			GameData.draws[j] = 0;
			GameData.losses[j] = 0;
			GameData.goalDifference[j] = 0;
		}

		byte[]  scores = new byte[2];
		// Groups have three matchdays, 0 to 2, so bracket rounds never count in a group table.
		if(GameData.competitionType == 0 && round > 2) round = 2;

		for(byte k = 0; k <= round; k++) {
			// The loop bound comes from fixtures[round]. In a league or a group every matchday has
			// the same number of matches, so it fits each earlier round k.
			for(int j = GameData.fixtures[round].length - 1 ; j >= 0; j--) {
				loadPair(GameData.pair, k, (byte)j);

				// Maps each team id to its slot in teams, and the tables are indexed by that
				// slot. A team id that is not in teams leaves the previous slot value in place.
				for(byte m = (byte)(GameData.teams.length - 1); m >= 0; m--)
					if( GameData.teams[m] == GameData.pair[0] )	scores[0] = m;

				for(byte m = (byte)(GameData.teams.length - 1); m >= 0; m--)
					if( GameData.teams[m] == GameData.pair[1] )	scores[1] = m;

				// Goal difference moves by the score margin for both sides. Example: a 2-1 home
				// win adds 1 to the home slot and -1 to the away slot.
				GameData.goalDifference[scores[0]] = (short)(GameData.goalDifference[scores[0]] + GameData.pair[2] - GameData.pair[3]);
				GameData.goalDifference[scores[1]] = (short)(GameData.goalDifference[scores[1]] + GameData.pair[3] - GameData.pair[2]);
				
				// Three points for a win and one each for a draw; a fixture whose score bytes are
				// still 0-0 counts as a draw.
				if((cmp = (GameData.pair[2] - GameData.pair[3])) > 0) {
					GameData.points[scores[0]] += 3;
					GameData.wins[scores[0]]++;
					GameData.losses[scores[1]]++;
				}
				else if(cmp < 0) {
					GameData.points[scores[1]] += 3;
					GameData.wins[scores[1]]++;
					GameData.losses[scores[0]]++;
				} else {
				    GameData.points[scores[0]]++;
                    GameData.points[scores[1]]++;

					GameData.draws[scores[0]]++;
					GameData.draws[scores[1]]++;
				}
			}
		}
	}
    
    /**
     * Allocates the group-mode fixture tables. Entries 0 to 7 are the eight groups, with three
     * matchdays of two matches each, and entry 8 is the bracket. The bracket leaves indices 0 to 2
     * empty, so its rounds use the same round numbers 3 to 6 as shownRound and hold 8, 4, 2 and 1
     * matches.
     */
    private static void allocateTables() {
		GameData.groupFixtures = new int[9][][];

		for(int i = 0; i < 8; i++) {
			GameData.groupFixtures[i] = new int[3][];

			for(int j = 0; j < 3; j++)
				GameData.groupFixtures[i][j] = new int[2];
		}

		GameData.groupFixtures[8] = new int[7][];
		GameData.groupFixtures[8][3] = new int[8];
		for(int k = 4; k < 7; k++) 
			GameData.groupFixtures[8][k] = new int[GameData.groupFixtures[8][k-1].length >> 1];
	}
    
    
    
    /**
     * Loads the text tables, font, tile sheet, button and ability images and the ability ratings,
     * then lays out the picking board. The board is placed so its four rows end five pixels above
     * resources.bottomY, and the info panel sits 16 pixels above the board.
     */
    public final void enter() {super.enter();

		countryNames = App.splitLines("/pais.txt", null, 0, null);
        texts = App.splitLines("/competition.txt", null, 0, null);
        font = App.getFont();
        
        try{
			tileSet = new PngSheetLoader().load("/select.s");
		} catch(IOException ioException) {
			
		}
		
        // Cell size is the flag frame plus a one-pixel gap; the byte cast keeps it in byte range.
        cellWidth = (short)(byte)(tileSet.frames[1].width + 1);
        cellHeight = (short)(byte)(tileSet.frames[1].height + 1);
        boardX = (short)((screenWidth >> 1) - (cellWidth << 2) + 1);
        boardY = (short)(App.resources.bottomY - 5 - (cellHeight << 2) + 1);
        infoY = (boardY - 16);
        
        buttonsImage = GameLoop.loadImage("/botones.png");
		buttonHalfHeight = (byte)(buttonsImage.height() >> 1);
		buttonHalfWidth = (short)(buttonsImage.width() >> 1);
		habilityImage = GameLoop.loadImage("/hab.png");
        // Two bytes per team id, each holding two 4-bit ratings; computeScores sums them and
        // paintCountry draws them as bars.
        GameData.abilities = GameLoop.instance.readResource("/hability.bin");
    }

    /**
     * Releases what enter loaded, along with the menu tables, then asks for a garbage collection.
     */
    public final void exit() { super.exit();
		try {
		    if (countryNames != null) {
				for (int i = 0; i < countryNames.length; i++)
			    	countryNames[i] = null;
			}
		
		    countryNames = null;
			if(tileSet != null)
				 tileSet.dispose();
			
			tileSet = null;
			font = null;
			habilityImage = null;
			previewImage = null;
			
			for(int i = 0; i < texts.length; i++)
				texts[i] = null;
				
			texts = null;
			buttonsImage = null;
			clearTables();			
		} catch (Exception e) {}
		
		
		System.gc();
    }   
    
    /**
     * Empties every menu row and submenu list. menuItems[1] can be the same array as a
     * submenuItems entry, so clearing either side also clears the shared strings.
     */
    private void clearTables() {
 		if(menuItems != null ) {
 			for (int i = 0; i < menuItems.length; i++) {
 				if(menuItems[i] != null) {
 					for(int j = 0; j < menuItems[i].length; j++)
 						menuItems[i][j] = null;
 				}
 				menuItems[i] = null;
 			}
 		}
 		
 		if(submenuItems != null) {
 			for(int i = 0; i < submenuItems.length; i++) {
 				if(submenuItems[i] != null) {
 					for(int j = 0; j < submenuItems[i].length; j++)
 						submenuItems[i][j] = null;
 				}
 				submenuItems[i] = null;
 			}
 		}
 		
 		System.gc();
 	}
    
    /**
     * Writes a team id into a teams slot: slot -1 means the slot under cursor, and slots at or
     * past teamCount are ignored. In a friendly, moving slot 0 onto slot 1's team gives slot 1 the
     * team slot 0 had, so the two sides stay different. Example: with slots 5 and 6, slot 0 moves
     * to 6, so slot 1 becomes lastPick 5.
     */
    private void setSlotValue(int slot, int value){
		try {
			if(slot >= GameData.teamCount) return;
			if(slot < 0) slot = cursor;
			
			if(GameData.competitionType == 1 && slot == 0 && value == GameData.teams[1])
				GameData.teams[1] = lastPick;
				
			GameData.teams[slot] = (byte)value;
    	} catch(Exception e ) {}
	}



    /**
     * Enters a mode: it sets the soft keys and message, builds menus or GameData tables, and
     * finally stores the mode in GameData.screenState. Case 6 falls into 7 and 7 falls into 3, so
     * starting a competition or a new round always ends on the round menu. Cases 7 and 12 rewrite
     * mode before it is stored, and case 15 returns without storing.
     */
    public final synchronized void setState(byte mode){ System.gc();
        
                switch(mode)
                {
				default:
					break;
				
					// Set-up menu: four rows for competition type, team count or size, match
					// minutes and legs. Sound is off while in menus.
					case 0:
						menuCursor = 0;
						GameData.soundOn = false;
						App.resources.setMessage(texts[6]);
						App.resources.softKeyMask = (byte)3;
						buildMenu(4, mode);
						break;
					
					case 1:
						{
							App.resources.setMessage(texts[8]);
							GameData.competitionOver = false;
							// Copies the set-up choices into GameData. What teamCount means
							// depends on the type, and the switch below turns it into a real
							// count.
							GameData.competitionType = menuValues[0];
							GameData.teamCount = menuValues[1];
							
							// Menu choice 0 to 3 maps to 2, 5, 10 or 15 minutes, the same values
							// the set-up labels show.
							switch(menuValues[2])
							{
							
							case 0:
								GameData.matchMinutes = 2;
								break;
							
							case 1:
								GameData.matchMinutes = 5;
								break;
							
							case 2:
								GameData.matchMinutes = 10;
								break;
							
							case 3:
								GameData.matchMinutes = 15;
								break;
							}
							
							// Choice 0 or 1 gives one or two legs.
							GameData.legs = (byte)(menuValues[3] + 1);
							selectedFlags[0] = 0;
							selectedFlags[1] = 0;
							cursor = 0;
							GameData.shownGroup = -1;
							
							GameLoop.instance.readResource("/select.tip");
							// teamOrder starts as ids 0 to 31 in order. Group mode may shuffle it,
							// and groups are read from it in blocks of four.
							GameData.teamOrder = new byte[32];
							
							for(byte i = 0; i < 32; i++)
								GameData.teamOrder[i] = i;
							
							GameData.currentRound = 0;
							
							switch(GameData.competitionType)
							{
							
							case 0:
								// For groups, row 1 holds choice 0 or 1 of the two group options,
								// so after the increment a value of 2 means the second option,
								// which draws random groups; with the first option the groups
								// follow the board order.
								GameData.teamCount++;
								
								if(GameData.teamCount == 2){
									// Shuffle the teams into random groups
									for(byte one = 0; one < 32; one = (byte)(one + 1))
									{
										byte two;
									
										// Each position swaps with the one a random distance
										// ahead, wrapped into 0..31. Example: position 30 and a
										// draw of 5 give 35, which wraps to 3.
										if ((two = (byte) (one + App.randomBelow(32))) > 31)
											two -= 32;
										
										byte tmp = GameData.teamOrder[one];
										GameData.teamOrder[one] = GameData.teamOrder[two];
										GameData.teamOrder[two] = tmp;
									}
								}
								
								// Each group of four has its own tables, and teamCount now means
								// one group's size. The seven rounds are three matchdays plus four
								// bracket rounds.
								centerX = screenWidth >> 1;
								GameData.points = new byte[4];
								GameData.wins = new byte[4];
								
								GameData.draws = new byte[4];
								GameData.losses = new byte[4];
								
								GameData.goalDifference = new short[4];
								GameData.teamCount = 4;
								GameData.roundCount = 7;
								GameData.roundsPerLeg = 7;
								break;
							
							case 1:
								// A friendly has two teams; centerX 32 places its two info panels
								// near each edge.
								centerX = 32;
								GameData.teamCount = 2;
								break;
							
							case 2:
								centerX = 32;
								// Knockout sizes: menu value 0, 1 or 2 gives 4, 8 or 16 teams.
								// Here + binds before <<, so the expression is 1 << (teamCount+2).
								GameData.teamCount = (byte)(1 << GameData.teamCount + 2);
								
								// roundsPerLeg is the number of knockout rounds, log2 of the team
								// count. Example: choice 1 gives 1 << 3 = 8 teams and 3 rounds, or
								// 6 rounds with two legs.
								switch(GameData.teamCount)
								{
								
								case 4:
									GameData.roundsPerLeg = 2;
									break;
								
								case 8:
									GameData.roundsPerLeg = 3;
									break;
								
								case 16:
									GameData.roundsPerLeg = 4;
									break;
								}
								
								// roundCount is the number of rounds. With two legs (legs 2) every
								// knockout round is played twice.
								GameData.roundCount = (byte)(GameData.legs != 1 ? GameData.roundsPerLeg << 1 : GameData.roundsPerLeg);
								break;
							
							case 3:
								centerX = 32;
								
								// League of 4 + 2 x menu value teams, from 4 up to 12. It plays
								// roundsPerLeg = teams-1 matchdays per half.
								GameData.points = new byte[GameData.teamCount = (byte)(4 + (GameData.teamCount << 1))];
								GameData.wins = new byte[GameData.teamCount];
								GameData.draws = new byte[GameData.teamCount];
								GameData.losses = new byte[GameData.teamCount];
								
								GameData.goalDifference = new short[GameData.teamCount];
								GameData.roundsPerLeg = (byte)(GameData.teamCount - 1);
								GameData.roundCount = (byte)(GameData.legs != 1 ? GameData.roundsPerLeg << 1 : GameData.roundsPerLeg);
								break;
							}
							
							// Slot 0 is the player's team and starts on team 0; a friendly's
							// opponent slot starts on team 28.
							GameData.teams = new byte[GameData.teamCount];
							setSlotValue(0, 0);
							
							if(GameData.competitionType == 1)
								setSlotValue(1, 28);
							
							break;
 						}
						
                    // Pre-match screen: render shows the player's next fixture, and confirming
                    // goes on to mode 16.
                    case 2:
                    	App.resources.setMessage(texts[40]);
                    	App.resources.softKeyMask = (byte)1;
                    	break;
                    
                    case 4:
                    	App.resources.softKeyMask = (byte)2;
                    	// Each match takes 36 pixels and the list is centred. Example: 8 matches
                    	// give 288 pixels; with 200 pixels free, scrollLimit is 88 and the list
                    	// scrolls.
                    	rowsWidth = GameData.fixtures[GameData.shownRound].length * 36;
                    	rowTop = App.resources.centerY - (rowsWidth >> 1);
                    	scrollLimit = rowsWidth - App.resources.spareSpace;
                    	
                    	// Scroll the list when it does not fit on screen
                    	if(scrollLimit > 0)
                    	{
                    		rowTop = App.resources.headerHeight;
                    		scrollStep = 1;
                    		// The list starts 20 pixels below the header and then moves up one
                    		// pixel per frame.
                    		scrollY = -20;
                    		break;
                    	}
                    	
                    	scrollStep = 0;
                    	scrollY = 0;
                    	break;
                    
                    case 5:
                    {
                    	App.resources.softKeyMask = (byte)2;
                    	
                    	try
                    	{
                    		// While the shown round is unplayed and the competition is still
                    		// running, its fixtures hold no results yet, so the standings stop one
                    		// round earlier.
                    		if(GameData.shownRound >= GameData.currentRound && !GameData.competitionOver)
                    			scoreRound(GameData.shownRound - 1);
                    		else
                    			scoreRound(GameData.shownRound);
                    		
                    		int[][] colors = {{466432, 863234}, {2049552, 3497767}};
                    		// A 10-pixel header and one 11-pixel line per team fit within
                    		// (teamCount + 1) * 11. Example: 4 teams give a 55-pixel image.
                    		int height = (GameData.teamCount + 1) * 11;
                    		PixelImage table;
                    		// The table is drawn once into a 132-pixel-wide image. Columns start
                    		// at x 0, 12, 67, 79, 91, 103 and 115 for place, name, points, wins,
                    		// draws, losses and goal difference.
                    		Painter g = (table = PixelImage.create(132, height)).getPainter();
                    		int y = 0;
                    		// order lists teams slots best first, so each line reads its figures
                    		// through order[i].
                    		byte[] order = rankOrder(GameData.points, GameData.goalDifference);
                    		TextRenderer f = font;
                    		
                    		g.setColor(colors[0][0]);
                    		g.fillRect(0, 0, 12, 10);
                    		paintLabel(g, "", colors[0][0], 0, 0, 12, 10, 0, 0, f);
                    		paintLabel(g, texts[22], colors[0][0], 12, 0, 55, 10, 3, 16, f);
                    		paintLabel(g, texts[23], colors[0][0], 67, 0, 55, 10, 6, 17, f);
                    		paintLabel(g, texts[24], colors[0][0], 79, 0, 55, 10, 6, 17, f);
                    		paintLabel(g, texts[25], colors[0][0], 91, 0, 55, 10, 6, 17, f);
                    		paintLabel(g, texts[26], colors[0][0], 103, 0, 55, 10, 6, 17, f);
                    		paintLabel(g, texts[27], colors[0][0], 115, 0, 55, 10, 8, 17, f);
                    		y += 10;
                    		
                    		for(int i = 0; i < GameData.teamCount; i++)
                    		{
                    			// Row colours switch between the two pairs in colors by the parity
                    			// of the place.
                    			byte row = (byte)(i & 1);
                    			byte team = order[i];
                    			
                    			paintLabel(g, (i + 1) + "", colors[row][0], 0, y, 12, 10, 6, 17, f);
                    			paintLabel(g, countryNames[GameData.teams[team]], colors[row][1], 12, y, 55, 10, 3, 16, f);
                    			paintLabel(g, GameData.points[team] + "", colors[row][0], 67, y, 12, 10, 6, 17, f);
                    			paintLabel(g, GameData.wins[team] + "", colors[row][1], 79, y, 12, 10, 6, 17, f);
                    			paintLabel(g, GameData.draws[team] + "", colors[row][0], 91, y, 12, 10, 6, 17, f);
                    			paintLabel(g, GameData.losses[team] + "", colors[row][1], 103, y, 12, 10, 6, 17, f);
                    			paintLabel(g, GameData.goalDifference[team] + "", colors[row][0], 115, y, 17, 10, 8, 17, f);
                    			y += 10;
                    			g.setColor(0);
                    			g.drawLine(0, y, 132, y);
                    			y++;
                    		}
                    		
                    		g.setColor(0);
                    		g.drawRect(0, 0, 131, height - 1);
                    		previewImage = table;
                    	}
                    	catch(Exception exception) {}
                    	
                    	break;
                    }
                    
                    case 6:
                    {
								// Starts the competition: it records the player's team and group,
								// allocates fixtures for the type, and falls through into mode 7
								// to build round 0.
								GameData.soundOn = true;
								GameData.playerTeam = GameData.teams[0];
        				
								for(byte i = 0; i < 32; i++)
									if(GameData.teamOrder[i] == GameData.playerTeam)
									{
    									// Each group is a block of four consecutive entries in
    									// teamOrder, so the position divided by 4 gives the player's
    									// group.
    									GameData.playerGroup = (byte)(i >> 2);
    									break;
									}
								GameData.shownRound = 0;
								GameData.currentRound = 0;
								
								byte teams = GameData.teamCount;
								byte rounds = GameData.roundCount;
								int[][] grid = new int[rounds][];
								
								switch(GameData.competitionType)
								{
								
								case 0:
									allocateTables();
									// Group mode uses the preallocated group tables and seven
									// tieCodes words, one per round.
									grid = GameData.groupFixtures[GameData.playerGroup];
									GameData.tieCodes = new int[7];
									break;
								
								case 2:
									grid = new int[rounds][];
									// Knockout: round 0 has one match per two teams, and tieCodes
									// has one word per knockout round, because the two legs of a
									// round share one word.
									grid[0] = new int[teams >> 1];
									GameData.tieCodes = new int[GameData.roundsPerLeg];
									
									if(GameData.legs == 1)
									{
										// With one leg each round has half the matches of the one
										// before. Example: 8 teams give 4, 2 and 1 matches.
										for(int i = 1; i < rounds; i++)
											grid[i] = new int[grid[i - 1].length >> 1];
										break;
									}
									
									// Two legs: the return leg keeps the size of the first leg
									grid[1] = new int[teams >> 1];
									// Even rounds halve the size and odd rounds copy it. Example:
									// 8 teams give 4, 4, 2, 2, 1, 1.
									for(int i = 2; i < rounds; i++)
									{
										if((i & 1) == 0)
											grid[i] = new int[grid[i - 1].length >> 1];
										else
											grid[i] = new int[grid[i - 1].length];
									}
									break;
								
								case 3:
									// League: every round has teams / 2 matches and its own
									// tieCodes word. Example: 6 teams with two legs give 10 rounds
									// of 3.
									grid = new int[rounds][teams >> 1];
									GameData.tieCodes = new int[rounds];
									break;
								}
								
								GameData.fixtures = grid;
                            	// selectGroup then points fixtures at the player's group and fills
                            	// teams from teamOrder.
                            	if(GameData.competitionType == 0)
                            		selectGroup(GameData.playerGroup);
                    }
                    
                    case 7:
                    	
                    	// Builds the current round and shows it on the round menu.
                    	GameData.shownRound = GameData.currentRound;
                    	
                    	// Standings are refreshed for league rounds and for the three group
                    	// matchdays.
                    	if(GameData.competitionType == 3 || GameData.competitionType == 0 && GameData.shownRound < 3)
							scoreRound(GameData.shownRound);
						
						if(GameData.competitionType == 0)
						{
							if(GameData.shownRound < 3)
							{	
								// All eight groups play each matchday, so every group's round is
								// built before the player's group is selected again.
								for(byte i = 0; i < 8; i++)
								{
									selectGroup(i);
									buildRound(GameData.shownRound);
								}
								
								selectGroup(GameData.playerGroup);
							}
							else
							{
								// From round 3 on the bracket is used; buildRound seeds it from
								// the group tables when the round is 3.
								selectGroup(8);
								buildRound(GameData.shownRound);
							}
						}
						else
	  						buildRound(GameData.shownRound);
	  					
						mode = 3;
						
                    // Round menu: six rows for round, group, fixture list, standings, save, and
                    // play or continue.
                    case 3:
                        menuCursor = 0;
                    	App.resources.setMessage(texts[GameData.competitionType]);
                    	App.resources.softKeyMask = (byte)3;
                    	disabledMask = 0;

                    	if(GameData.competitionType == 2)
                    		disabledMask = 10;

                    	if(GameData.competitionType == 0)
                    	{
                    		if(GameData.shownRound < 3)
                    			disabledMask = (byte)0;
                    		else
                    			disabledMask = (byte)10;
                    	}
		
                    	// updateFlags sets the final hidden rows from the shown round and group.
                    	updateFlags();
                    	buildMenu(6, mode);
                    	break;
                    
                    // Save menu over the four slots; back returns to the round menu.
                    case 8:
                    	App.resources.setMessage(texts[28]);
                    	App.resources.softKeyMask = (byte)3;
                    	menuCursor = 0;
                    	disabledMask = 0;
                    	buildMenu(4, mode);
                    	break;
                    
                    // Load menu over the four slots; only used slots load.
                    case 9:
                    	App.resources.setMessage(texts[32]);
                    	App.resources.softKeyMask = (byte)3;
                    	menuCursor = 0;
                    	buildMenu(4, mode);
                    	break;
                    
                    // Pause menu with four rows: row 1 is hidden, action 2 is handed to resources,
                    // and the mode is stored as 16.
                    case 12:
                    	menuCursor = 0;
                    	buildMenu(4, mode);
                    	disabledMask = (byte)(disabledMask | 2);
                    	App.resources.triggerAction((byte)2);
                    	mode = 16;
                    	break;
                    
                    case 11:
                    {
                    	// Runs after the player's match: the other matches of the round are
                    	// simulated, the player's real score is stored, and the code decides
                    	// whether the player goes through and whether the campaign is over.
                    	App.playMusic("menu", -1);
                    	App.resources.setMessage(texts[38]);
                    	App.resources.softKeyMask = (byte)1;
								
						if(GameData.competitionType == 0 && GameData.shownRound < 3)
						{
							for(byte i = 0; i < 8; i++)
							{
								selectGroup(i);
								// All eight groups play on a group matchday, so each group's round
								// is simulated.
								computeScores();
							}
    
							selectGroup(GameData.playerGroup);
						}
						else
							computeScores();
    					
    					byte index = findPlayerSlot();
						// computeScores also filled the player's fixture, so its score bytes are
						// cleared before SoccerGame's result goes in; the team bytes stay.
						GameData.fixtures[GameData.shownRound][index] &= 0xffff0000;
						GameData.fixtures[GameData.shownRound][index] |= (SoccerGame.scoreA & 0xff) << 8;
						GameData.fixtures[GameData.shownRound][index] |= SoccerGame.scoreB & 0xff;
						GameData.playerThrough = true;
    
						GameData.competitionOver = false;
						// Two bits per slot inside tieCodes, which matches the layout tieCode
						// reads.
						int shift = index << 1;
											
						// Keep the remaining bits
						int val = ~(3<<shift);
																									
						// A friendly is a single match, so it always ends the campaign.
						if(GameData.competitionType == 1)
						{
							GameData.competitionOver = true;
							GameData.soundOn = false;
						}
						else if(GameData.competitionType == 2 && (GameData.legs == 1 || (GameData.shownRound & 1) != 0) || GameData.competitionType == 0 && GameData.shownRound > 2)
						{
							// This branch covers rounds that decide a tie: single-leg knockout
							// rounds, the return legs of two-leg knockouts, and bracket rounds. A
							// set decision is stored as 1 when setsA is larger and 2 otherwise,
							// which are the values tieCode and buildRound read.
							if(SoccerGame.setsA != 0 || SoccerGame.setsB != 0)
							{
								// With two legs, only the odd (return) round stores a set
								// decision, and it stores it in the tie word shownRound>>1.
								if(GameData.legs == 2) {
									if((GameData.shownRound & 1) != 0){
										GameData.tieCodes[GameData.shownRound >> 1] = (GameData.tieCodes[GameData.shownRound >> 1] & val) | (SoccerGame.setsA > SoccerGame.setsB ? 1 << shift : 2 << shift);
									}
								
								} else
									GameData.tieCodes[GameData.shownRound] = (GameData.tieCodes[GameData.shownRound] & val) | (SoccerGame.setsA > SoccerGame.setsB ? 1 << shift : 2 << shift);
							}
        					
							GameData.playerThrough = false;
        					
							byte winner;
							// A return leg is won on aggregate, as the match's tie test counts it
							int lead = SoccerGame.lead();
        					
							// Winner 0 is the home side and 1 the away side; a level lead falls
							// back to the set counts.
							if(lead > 0)
								winner = 0;
							else if(lead < 0)
								winner = 1;
							else
								winner = (byte)(SoccerGame.setsA > SoccerGame.setsB ? 0 : 1);
        					
							// The fixture's top byte is the home id and the next byte is the away
							// id.
							if(GameData.fixtures[GameData.shownRound][index] >> 24 == GameData.playerTeam && winner == 0 || (GameData.fixtures[GameData.shownRound][index] >> 16 & 0xff) == GameData.playerTeam && winner == 1)
								GameData.playerThrough = true;
        					
							// competitionOver marks the campaign as over. That happens when the player is
							// knocked out or when the final round has been played.
							if(!GameData.playerThrough || GameData.shownRound == GameData.roundCount - 1)
								GameData.competitionOver = true;
        				}
						else if(GameData.competitionType == 0 && GameData.shownRound == 2 || GameData.competitionType == 3 && GameData.shownRound == GameData.roundCount - 1)
						{
							// On the last group matchday or the last league matchday, the final
							// table decides who goes through.
							GameData.playerThrough = false;
							scoreRound(GameData.shownRound);
							byte[]  order = rankOrder(GameData.points, GameData.goalDifference);
        						
							// In the group stage the first two places go through. In a league only
							// first place counts. In Java, && binds tighter than ||, so the competitionType
							// test applies only to second place.
							if(GameData.teams[order[0]] == GameData.playerTeam || GameData.teams[order[1]] == GameData.playerTeam && GameData.competitionType == 0)
								GameData.playerThrough = true;
							
							// A league ends after its last matchday whatever the place; a group
							// stage ends for the player only on elimination.
							if(GameData.competitionType == 3 || !GameData.playerThrough)
								GameData.competitionOver = true;
						}
						break;
                    }
					
					case 13:
						// Reached when the campaign is over with the player still through: it
						// shows the closing text and returns to the main screen. texts is reloaded
						// first if exit has already released it.
						GameData.soundOn = false;
        		
						if(texts == null)
							texts = App.splitLines("/competition.txt", null, 0, null);
         		
						System.gc();
						App.mainScreen.showText("/end.txt", texts[44]);
						 GameLoop.instance.setScreen(App.mainScreen);
						App.currentScreen = 0;
						App.mainScreen.selected = 0;
						break;
					
					case 14:
        				GameData.soundOn = false;
        				// Eliminated: menuItems[0] is reused to hold the message wrapped to the
        				// screen width less 10 pixels, which render prints centred.
        				clearTables();
						menuItems = new String[1][];
        				menuItems[0] = App.splitLines(null, font, screenWidth - 10, texts[41]);
        				break;
                	
                    case 10:
                    	try
                    	{
                    		// Sets up SoccerGame for the player's match and switches to screen 2.
                    		// loopEnabled is set for knockout and bracket rounds, and handicapMode
                    		// for the return match of a two-leg tie.
                    		App.stopMusic();
    						SoccerGame.loopEnabled = false;
    						SoccerGame.handicapMode = false;
    						
    						if(GameData.competitionType == 0)
                    		{
                    			if(GameData.shownRound < 3)
                    				selectGroup(GameData.playerGroup);
                    			else
                    			{
                    				SoccerGame.loopEnabled = true;
                    				selectGroup(8);
                    			}
                    		}
                    
                    	// findPlayerSlot also loads the player's fixture into GameData.pair.
                    	byte index = findPlayerSlot();
    						
						if(GameData.competitionType == 2)
						{
							SoccerGame.loopEnabled = true;
							if (GameData.legs == 2 && (GameData.shownRound & 1) != 0) {
																	
								SoccerGame.handicapMode = true;
								// This call overwrites GameData.pair with the first leg.
								loadPair(GameData.pair, (byte) (GameData.shownRound - 1), index);
																	
								// The first leg's goals as the home side's start, in the doubled
								// units of the match's tie test: its away goals twice, less the
								// other side's home goals.
								SoccerGame.handicap = (byte)(GameData.pair[3] << 1);
								SoccerGame.handicap -= GameData.pair[2];
								
							}
						}
							
    						// Reloads the current fixture into GameData.pair, since the handicap
    						// step may have replaced it with the first leg.
    						findPlayerSlot();
    						byte[] table = GameLoop.instance.readResource("/vs.pal");
    						byte home = GameData.pair[0];
    						byte away = GameData.pair[1];
                    	
                    		// playerSide 0 means the player is the home team.
                    		if(home == GameData.playerTeam)
                    			GameData.playerSide = 0;
                    		else
                    			GameData.playerSide = 1;
                    
                    		// The kit table holds two bits per home and away pair, with four away
                    		// ids per byte and eight bytes per home id. Example: home 3 and away
                    		// 10 read byte 24 + 2 = 26, shifted right by 4.
                    		byte match = (byte)(table[(home << 3) + away / 4] >> (away % 4 << 1) & 3);
                    		GameData.kits[0] = home;
                    		GameData.kits[1] = away;
                    	
                    		// Bit 0 moves the away team to kit id + 32, and bit 1 does the same
                    		// for the home team.
                    		if((match & 1) > 0)
                    			GameData.kits[1] += 32;
                    	
                    		if((match & 2) > 0)
                    			GameData.kits[0] += 32;
                    	
                    		// This local short-name list shadows the field and is cleared again
                    		// below.
                    		String[]  countryNames = App.splitLines("/spais.txt", null, 0, null);
						
                    	SoccerGame.labelPrefix = countryNames[GameData.pair[0]];
                    	SoccerGame.labelSuffix = countryNames[GameData.pair[1]];
                    
                    		table = GameLoop.instance.readResource("/system.sys");
                    		byte[]  formationOf = GameLoop.instance.readResource("/estra.sys");
                    		byte[][]  homeRows = new byte[11][2];
                    		byte[][]  awayRows = new byte[11][2];
                    		// Each formation is 20 bytes: ten row values, then ten column values,
                    		// for the outfield players. Entry 0 in the row tables stays 0, 0 for
                    		// the goalkeeper.
                    		int i = formationOf[GameData.pair[0]] * 20;
                    		int k = formationOf[GameData.pair[1]] * 20;
                                 				
                    	for(int j = 0; j < 10; j++)
                    	{
							homeRows[j+1][0] = table[i+j+10];
							homeRows[j+1][1] = table[i+j];
						
							awayRows[j+1][0] = table[k+j+10];
							awayRows[j+1][1] = table[k+j];
						
                    		}
					
                    	// layoutRows writes four shorts per player into the SoccerGame seed arrays
                    	// of each side.
                    	layoutRows(homeRows, 1, SoccerGame.unitSeedA);
                    	layoutRows(awayRows, 2, SoccerGame.unitSeedB);
                    	SoccerGame.clockScale = GameData.matchMinutes;
                    	
                    	
                    	for(int j = 0; j < countryNames.length; j++)
                    		countryNames[j] = null;
                	
				
                    	// Clears the key state so a key held on this screen does not act in the
                    	// match.
                    	GameLoop.instance.keyState = 0;
                    	System.gc();
                    	SoccerGame.exiting = false;
                    	App.switchScreen((byte)2);
                	
                    }
                    catch(Exception exception1)
                    {
                        exception1.printStackTrace();
                    }
                    break;
                    
                	// Returns before the mode is stored, so screenState keeps its previous value.
                	case 15:
						return;
                    
                    case 16:
                        App.stopMusic();
                        System.gc();
						App.resources.triggerAction((byte)3);
                        break;
                }
        
        GameData.screenState = mode;
    }
	
	/**
	 * Converts formation cells into four shorts per player: a weight k, x = col * 24, y = 216 -
	 * row * 24, and shirt number j + 1. k is 1, becomes 2 below row 7 and 4 below row 4, and is 8
	 * for the goalkeeper. Example: row 2, col 3 gives 4, 72 and 168. When match units already
	 * exist, their home points move too, scaled by 256, and the away side's y is mirrored.
	 */
	private static void layoutRows(byte[][] rows, int player, short[] units) {
		for(int j = 0; j < 11; j++)
		{
			byte col = rows[j][0];
			byte row = rows[j][1];
			byte k = 1;

			if(row < 7)
			{	
				k = 2;
				if(row < 4)
					k = 4;
			}

			if(j == 0)
				k = 8;

			units[j << 2] = k;
			units[(j << 2) + 1] = (short)(col * 24);
			units[(j << 2) + 2] = (short)(216 - row * 24);
			units[(j << 2) + 3] = (short)(j + 1);

			if(SoccerGame.units != null)
			{
				Player unit = Player.findByNumber(player, j + 1);
				if(unit != null) {
					unit.homeX = (units[(j << 2) + 1] << 8);
					unit.homeY = (units[(j << 2) + 2] << 8);
					if(unit.kind == SoccerGame.awaySide()) unit.homeY = -unit.homeY;
				}
			}
		}
	}
	
	
	// Simulates the results of the current round from the teams' ability ratings
	private static void computeScores() {
		// Fills the score bytes of every fixture in the shown round. Each side draws a random
		// value below its strength and halves it, which gives at most 29.
		byte ratingsA, ratingsB;
		for(int i = GameData.fixtures[GameData.shownRound].length - 1; i >= 0; i--) {
			loadPair(GameData.pair, GameData.shownRound, i);

			byte[] strength = new byte[2];
			byte[] scores = new byte[2];

			for(int j = 0; j < 2; j++)
			{
				ratingsA = GameData.abilities[GameData.pair[j] << 1];
				ratingsB = GameData.abilities[(GameData.pair[j] << 1) + 1];
				// Strength is the sum of the four 4-bit ability ratings in the team's two abilities
				// bytes, so it lies between 0 and 60. Example: 0x34 and 0x21 give 3+4+2+1 = 10.
				strength[j] = (byte)((ratingsA & 0xf) + ((ratingsA & 0xf0) >> 4) + (ratingsB & 0xf) + ((ratingsB & 0xf0) >> 4));

				scores[j] = (byte)(App.randomBelow(strength[j]) >> 1);
			}

			// The loser's value is halved and the winner's is divided by it, which pulls scores
			// down to small numbers. Example: 12 against 6 gives 3 for the loser and 12 / 3 = 4
			// for the winner, so 4-3. If the halved loser value is 0, the winner's value is halved
			// instead.
			if(scores[0] > scores[1])
			{
				scores[1] = (byte)(scores[1] >> 1);

				if(scores[1] > 0) scores[0] = (byte)(scores[0] / scores[1]);

				else
					scores[0] = (byte)(scores[0] >> 1);
			} else if(scores[1] > scores[0])
			{
				scores[0] = (byte)(scores[0] >> 1);

				if(scores[0] > 0) scores[1] = (byte)(scores[1] / scores[0]);

				else
					scores[1] = (byte)(scores[1] >> 1);
			} else
			{
				scores[0] = (byte)(scores[0] >> 1);
				scores[1] = (byte)(scores[1] >> 1);
			}
			
			// Scores are OR-ed in, so the fixture's score bytes must still be 0, as buildRound
			// leaves them.
			GameData.fixtures[GameData.shownRound][i] |= (scores[0] & 0xff) << 8 | scores[1] & 0xff;
			byte sets = (byte)(1+App.randomBelow(1));

			// A level single-leg knockout match or bracket match gets a set code in its two-bit
			// slot of the round's tieCodes word.
			if((GameData.competitionType == 0 && GameData.shownRound > 2 || GameData.competitionType == 2 && GameData.legs == 1) && scores[0] == scores[1])
				GameData.tieCodes[GameData.shownRound] |= (sets & 3) << (i << 1);

			// With two legs, on the second-leg rounds the two aggregates are compared. The return
			// fixture has home and away swapped, so the first leg's away goals (pair[3]) go
			// with this leg's home side.
			if(GameData.legs == 2 && (GameData.shownRound & 1) != 0) {
				// Goals scored away count double. The home total uses 2 x pair[3] and the away
				// total uses 2 x this leg's away goals. Example: first leg 1-2 and return 1-1
				// gives 1+4 = 5 against 1+2 = 3.
				scores[1] = (byte)(scores[1] << 1); 

				loadPair(GameData.pair, (byte)(GameData.shownRound - 1), i);

				scores[0] = (byte)(scores[0] + (GameData.pair[3] << 1));
				scores[1] = (byte)(scores[1] + GameData.pair[2]);

				// A level aggregate gets a set code in the word shared by the pair of rounds,
				// shownRound >> 1, at this match's slot.
				if(scores[0] == scores[1])
					GameData.tieCodes[GameData.shownRound >> 1] |= (sets & 3) << (i << 1);
			}
		}
	}
    
    
	// Returns the slot of the current round that holds the player's team, or -1
	private static byte findPlayerSlot() {
		// Searches from the last slot down, and on return GameData.pair holds the found fixture,
		// which callers read. Example: with 4 slots and the player in slot 1, slots 3, 2 and 1 are
		// loaded and j is 1.
		byte j;
		byte i = (byte)(GameData.fixtures[GameData.shownRound].length - 1);

		do
		{
			if(i < 0)
				return -1;

			loadPair(GameData.pair, GameData.shownRound, i);
			i--;

			j = (byte)(i + 1);
		} while((GameData.pair[0] != GameData.playerTeam) && (GameData.pair[1] != GameData.playerTeam));

		return j;
	}
    
    /**
     * Groups 0 to 7 copy their block of four ids from teamOrder into teams, while group 8 is the
     * bracket and leaves teams as they are. fixtures always ends up pointing at the chosen table,
     * so later round code works on that group only.
     */
    private static void selectGroup(int group){
		GameData.shownGroup = (byte)group;

		if(group < 8) {
			for(byte i = 0; i < 4; i = (byte)(i + 1)) 
				GameData.teams[i] = GameData.teamOrder[(group << 2) + i];
		}

		GameData.fixtures = GameData.groupFixtures[GameData.shownGroup];
	}


	/**
	 * Paints the shared background, then the view for the stored mode.
	 */
	public final void render(Painter g) {
		int mid;
		App.resources.paint(g);

		switch(GameData.screenState)
		{
		
		default:
			break;
		case 0:
		case 3:
		case 8:
		case 9:
		case 12:
		{
			// Only shown rows move top down, so hidden rows take no space.
			int top = listOffset;
			mid = screenWidth >> 1;
			disabled = false;
		
			for(int j = 0; j < menuSize; j++) 
			{
				if((disabledMask & 1 << j) != 0)
				{
					// A hidden row keeps growing, so the row after it still sees progress in the
					// opening test.
					if(itemY[j - 1] > 30) 
						itemY[j] = (short)(itemY[j] + 10);
				} else
				{
					// Items slide open one after another
					if(itemY[j] < buttonHalfWidth)
					{
						if(itemY[j] > 1)
						{
							// While a row is opening, the button is drawn as two clipped halves
							// that move out from the centre: the left half shows its left edge and
							// the right half shows its right edge.
							g.setClip(mid - itemY[j], top, itemY[j], buttonHalfHeight);
                            paintMenuItem(g, j, mid - itemY[j], top, menuCursor == j);

							g.setClip(mid, top, itemY[j], buttonHalfHeight);
                            paintMenuItem(g, j, (mid - (buttonHalfWidth << 1)) + itemY[j], top, menuCursor == j);
						}
						
						// Each row starts opening once the row above it has grown past 30.
						if(j > 0)
						{
							if(itemY[j - 1] > 30) 
								itemY[j] = (short)(itemY[j] + 10);
						} else
							itemY[j] = (short)(itemY[j] + 10);
						
						// disabled stays true while any row is still opening.
						disabled = true;
					} else
					{
						g.setClip(mid - buttonHalfWidth, top, (buttonHalfWidth << 1) + 1, buttonHalfHeight);
                        paintMenuItem(g, j, mid - buttonHalfWidth, top, menuCursor == j);
					}
					top += rowHeight;
				}
			} 
			break;
		}

		
		case 1:
		{
			// Draws a black board with a yellow frame one pixel outside it.
			g.setColor(0);
			g.fillRect(boardX - 2, boardY - 2, (cellWidth << 3) + 4, (cellHeight << 2) + 4);
			g.setColor(0xffff00);
			g.drawRect(boardX - 3, boardY - 3, (cellWidth << 3) + 4, (cellHeight << 2) + 4);
		
			mid = boardX;
			int yCounter = boardY;
		
			// Ids run down the columns: id i sits in column i >> 2 and row i & 3.
			for(int i = 0; i < 32; i++) 
			{
				if((selectedFlags[i >> 4] & 1 << (i > 16 ? i - 16 : i)) > 0)
				{
					// Picked teams show marker 36 for the player's team and marker 37 for the
					// others.
					if(i == GameData.teams[0])
						tileSet.draw(g, 36, mid, yCounter, 0);
					else
						tileSet.draw(g, 37, mid, yCounter, 0);
				} else
					tileSet.draw(g, i + 1, mid, yCounter, 0);

				yCounter += cellHeight;
				if((i + 1) % 4 == 0)
				{
					mid += cellWidth;
					yCounter = boardY;
				}
			}

			// Draws the cursor frame over the team the current slot holds.
			tileSet.draw(g, 34, boardX + cellWidth * (GameData.teams[cursor] >> 2), boardY + cellHeight * (GameData.teams[cursor] & 3), 0);

			switch(GameData.competitionType)
			{
			
			// Group mode shows only the player's team; a friendly shows both teams, one near each
			// edge.
			case 0:
	            paintCountry(g, centerX, infoY, GameData.teams[0]);
				break;
			
			case 1:
	            paintCountry(g, centerX, infoY, GameData.teams[0]);
				paintCountry(g, screenWidth - centerX, infoY, GameData.teams[1]);
	            break;
			
			case 2:
			case 3:
				// While slot 0 is being chosen, its team is shown centred. For later slots, the
				// current choice appears on the right and a grid of all slots on the left, in
				// columns of four, with filled slots as team tiles and open slots as frame 38.
				if(cursor == 0)
				{
					paintCountry(g, screenWidth >> 1, infoY, GameData.teams[0]);
					break;
				}
				paintCountry(g, screenWidth - centerX, infoY, GameData.teams[cursor]);
				int mid_ = infoY - (cellHeight << 2);
				mid = 2 - cellWidth;
				for(int index = 0; index < GameData.teamCount; index++) 
				{
					if((index & 3) == 0)
					{
						mid_ = infoY - (cellHeight << 2);
						mid += cellWidth;
					}
				
                    if(index >= cursor) {
                    	tileSet.draw(g, 38, mid, mid_, 0);
                    	
                    } else
                        tileSet.draw(g, GameData.teams[index] + 1, mid, mid_, 0);
					
					mid_ += cellHeight;
				}
				
				break;
			}
			break;
		}
		
		case 2: 
			// Shows the player's fixture without scores, 114 pixels wide and centred.
			paintRow(g, findPlayerSlot(), (screenWidth - 114) >> 1, App.resources.centerY - 8, false, 0);
			break;
		
		case 5: 
			if(previewImage != null)
				g.drawImage(previewImage, screenWidth >> 1, (screenHeight - previewImage.height()) >> 1, 17);
			
			break;
		
		case 11:
		{
			// Two-leg ties show a set code only on odd return rounds, where the code is stored in
			// word shownRound >> 1.
			byte code = 0;
			byte slot = findPlayerSlot();
		
			if(GameData.tieCodes != null)
			{
				if(GameData.legs == 1)
					code = tieCode(GameData.shownRound, slot);
				else if((GameData.shownRound & 1) != 0)
					code = tieCode(GameData.shownRound >> 1, slot);
			}
			paintRow(g, slot,  (screenWidth - 114) >> 1, App.resources.centerY - 8, true, code);
			break;
		}
		
		case 4:
		{
			g.setClip(0, App.resources.headerHeight - 2, screenWidth, App.resources.spareSpace);
			int y = rowTop;
			byte round = GameData.shownRound;
			
			// Scores show only for rounds already played, or for every round once the campaign is
			// over.
			boolean showScores = round < GameData.currentRound || GameData.competitionOver;
			byte count = (byte)GameData.fixtures[GameData.shownRound].length;
			
			byte k = 0;
			y -= scrollY;
			mid = (screenWidth - 114) >> 1;
			
			for(int j = 0; j < count; j++) 
			{
				// k is never set on even rounds of a two-leg competition, so those rows show no
				// star.
				if(GameData.tieCodes != null)
				    if (GameData.legs == 1) {
					
						k = tieCode(round, j);
					}
					else{
						if ((round & 1) != 0) {                  
							k = tieCode(round >> 1, j);
						}
					}

				paintRow(g, j, mid, y, showScores, k);
				y += 16;
				// Between matches, a divider of two lines is drawn, with the lower one yellow.
				if(j < count - 1)
				{
					y += 10;
					g.drawLine(mid, y, mid + 114, y);
					y--;
					g.setColor(0xffff00);
					g.drawLine(mid, y, mid + 114, y);
					y += 10;
				}
			}
			
            
			// The list moves one pixel per frame and turns back past scrollLimit at the bottom and
			// at -10 at the top; with scrollStep 0 it stands still.
			scrollY += scrollStep;
			if(scrollStep > 0 && scrollY > scrollLimit || scrollStep < 0 && scrollY <= -10)
				scrollStep = -scrollStep;
			break;
		}
		
		case 14:
		{
			// The lines are centred vertically around resources.centerY.
			int y = App.resources.centerY - (font.maxHeight * menuItems[0].length >>> 1);

			for(int j = 0; j < menuItems[0].length; j++) 
			{
				font.drawString(g, menuItems[0][j], screenWidth >> 1, y, 1);

				y += font.maxHeight;
			}
			
			break;
		}
		}
	}
	
	// Draws a team's name with its ability bars
	private void paintCountry(Painter painter, int xBase, int yCounter, int id) { yCounter -= 30;
		 // Draws the name above the ability image, then four bars from the team's two ability
		 // bytes. High nibbles grow left from xBase by twice their value, and low nibbles grow
		 // right by twice their value plus 3 or plus 2. Example: byte 0x52 gives 10 pixels left
		 // and (2 + 3) * 2 = 10 pixels right.
		 byte pos, len;
		byte margin;
		yCounter += 2;
		font.drawString(painter, countryNames[id], xBase, yCounter, 0x21);
		painter.drawImage(habilityImage, xBase, yCounter, 0x11);			
		painter.setColor(0xd48303);

		margin = 1;
        painter.fillRect(xBase - (len = (byte)(((GameData.abilities[id << 1] & 0xf0) >> 4) << 1)), yCounter + margin, len, 3);
		painter.fillRect(xBase + margin, yCounter + margin, pos = (byte)(((((GameData.abilities[id << 1] & 0xf) + 3) << 1))), 3);
			
		painter.fillRect(xBase - (len = (byte)(((GameData.abilities[(id << 1) + 1] & 0xf0) >> 4) << 1)), (yCounter + margin) + 6, len, 3);
        painter.fillRect(xBase + margin, (yCounter + margin) + 6, pos = (byte)(((GameData.abilities[(id << 1) + 1] & 0xf) + 2) << 1), 3);
	}      
    
	// Unpacks home team, away team and both scores of a match
	private static void loadPair(byte[] map, byte round, int slot){
		// Unpacks one fixture int into map. Example: 0x05030201 gives home 5, away 3 and a 2-1
		// score.
		map[0] = (byte)(GameData.fixtures[round][slot] >> 24);
		map[1] = (byte)(GameData.fixtures[round][slot] >> 16 & 0xff);
		map[2] = (byte)(GameData.fixtures[round][slot] >> 8 & 0xff);
		map[3] = (byte)(GameData.fixtures[round][slot] & 0xff);
	}
	
	/**
	 * Fills one table cell of width w and height 10, then draws the label labelX pixels in and 5
	 * pixels down.
	 */
	private static void paintLabel(Painter g, String lbl, int col, int x, int y, int w, int h, int labelX, int align, TextRenderer f)
	{
			g.setColor(col);
			g.fillRect(x, y, w, 10);
		
			f.drawString(g, lbl, x + labelX, y + 5, align);
	}
	
	 private void paintRow(Painter g, int slot, int xBase, int yBase, boolean showScores, int code) {
		int y = yBase, team = 0;
		loadPair(GameData.pair, GameData.shownRound, slot);
		g.setColor(0);

		for(byte i = 0; i < 2; i++)
		{
			team = GameData.pair[i];
            g.fillRect(xBase - 1, y - 6, 16, 12);
			tileSet.draw(g, (byte)(team + 1), xBase, y - (byte)(5), 0);

			font.drawString(g, countryNames[team], xBase + 18, y, 16);

			if(showScores)
			{
				font.drawString(g, GameData.pair[i + 2] + "", xBase + 114, y, 18);
				
				if(code == i + 1)
					font.drawString(g, " *", xBase + 114, y, 16);
			}

			y += 16;
		}
		
	}

	/**
	 * Code 1 means the home side won the deciding sets and 2 means the away side did, as the
	 * result step stores them; 0 means no code was stored.
	 */
	private static byte tieCode(int n, int k) {
		int m = GameData.tieCodes[n];
		k <<= 1;
		// Reads the two-bit tie code of slot k from tieCodes[n]. Example: word 0b1000 and k = 1
		// give 2.
		m = (byte)((m & 3 << k) >> k);

		return (byte)m;
	} 
	
	// Builds the pairings of one round-robin matchday
	private static byte[] buildPairings(int tmp, int n) {

		// Matchdays from roundsPerLeg onward are the return half of a double round-robin. They reuse the
		// first-half pairings with home and away reversed.
		boolean flag = tmp >= GameData.roundsPerLeg;

		if(flag) tmp -= GameData.roundsPerLeg;

		// tmp becomes the 1-based matchday within a half. Example: with roundsPerLeg 3, round 4 is
		// in the return half and becomes day 2.
		tmp++;

		byte num;
		byte[] combos = new byte[n];
		num = (byte)(n - 1);

		// permutations[i][j] is the matchday on which slot i meets slot i + j + 1. Each row takes
		// days in turn from 1 to n - 1, starting after the second entry of row i - 1, and skips
		// any day already used by an earlier row's match against slot i.
		byte[][] permutations = new byte[n - 1][];
		for(byte i = 0; i < n - 1; i++)
		{
			permutations[i] = new byte[num - i];
			byte k = i == 0 ? (byte)0 : permutations[i - 1][1];

			for(byte j = 0; j < permutations[i].length; j++)
			{
				boolean free = false;

				while(free == false)
				{
					free = true;
					k++;
					if(k > num) k = 1;
					// permutations[s][i - 1 - s] is the match between slot s and slot i.
					for(byte s = 0; s < i; s++) {
						byte n1 = (byte)(i - 1 - s);
						if(permutations[s][n1] == k)
							free = false;
					}

				}

				permutations[i][j] = k;
			}
		}

		// Example for 4 teams: day 1 is 0-1 and 2-3, day 2 is 0-2 and 1-3, and day 3 is 0-3 and
		// 1-2. Even days in the first half and odd days in the return half swap home and away, so
		// day 2 becomes 2-0 and 3-1.
		byte count = 0;
		for(byte i = 0; i < num; i++)
		{
			for(byte j = 0; j < permutations[i].length; j++)
			{
				if(permutations[i][j] == tmp)
				{
					combos[count++] = i;
					combos[count++] = (byte)(i + j + 1);

					if(!flag && (tmp & 1) == 0 || flag && (tmp & 1) != 0)
					{
						byte swap = combos[count - 2];
						combos[count - 2] = combos[count - 1];
						combos[count - 1] = swap;	
					}
				}
			}
		}
		return combos;
	}
	
	/**
	 * Writes the team bytes of one round's fixtures, with the score bytes left at 0. Knockout
	 * rounds and bracket rounds take winners from earlier rounds, while league and group matchdays
	 * come from buildPairings. Any exception leaves the round partly built.
	 */
	private void buildRound(int round) {
		try
		{
			int   secondTieHome, secondTieAway;
	        int i, j;
	        int l, k;
			int firstTieHome, firstTieAway;
			
			if(GameData.competitionType != 3 && (GameData.competitionType != 0 || round >= 3))
			{
				if(GameData.competitionType == 0 && round == 3)
				{
					// Group winners and runners-up meet in the first knockout round
					for(j = 0; j < 8; j++)
					{
	                    selectGroup(j);
						// scoreRound(2) rebuilds the selected group's final table before the
						// ranking.
						scoreRound(2);

	                    byte[]  order =  rankOrder(GameData.points, GameData.goalDifference);
	                    // Group j's winner is home in match j, and its runner-up is away in match
	                    // 7 - j. Example: group 0's winner meets group 7's runner-up in match 0.
	                    // The values are OR-ed into the zeroed bracket round.
	                    GameData.groupFixtures[8][3][j] |= (GameData.teams[order[0]] & 0xff) << 24;
	                    GameData.groupFixtures[8][3][7 - j] |= (GameData.teams[order[1]] & 0xff) << 16;
					}
	                selectGroup(8);
				} else
				{
                	if (round == 0) {
                		
                		// Round 0 pairs the picks in order: slots 0 and 1, then 2 and 3, and so
                		// on.
                		for(j = 0; j < GameData.fixtures[0].length; j++)
                		{
                			k = (j << 1) + 1;
                			GameData.fixtures[0][j] = (GameData.teams[j << 1] << 24 | GameData.teams[k] << 16);
                		}
                		
                	} else {
                		if (GameData.legs == 2) {
                			
                			for(j = 0; j < GameData.fixtures[round].length; j++) {
                				// A return leg repeats the same tie with home and away swapped.
                				if ((round & 1) == 1 ){
									loadPair(GameData.pair, (byte)(round - 1), (byte)j);
									GameData.fixtures[round][j] = GameData.pair[1] << 24 | GameData.pair[0] << 16;
								} else 	{
									// Even rounds after the first pair the winners of ties 2j and
									// 2j + 1, each judged over its two legs in rounds round - 2
									// and round - 1.
									loadPair(GameData.pair, (byte)(round - 2), (byte)(j << 1));
									firstTieHome = GameData.pair[2];
									firstTieAway = GameData.pair[3] << 1;
									// Example: first leg A 2-1 B, return B 1-1 A. firstTieHome is
									// 2 + 2 = 4 for A and firstTieAway is 2 + 1 = 3 for B, so the
									// test fails and k is pair[1], which is A.
									loadPair(GameData.pair, (byte)(round - 1), (byte)(j << 1));
									
									// Aggregate of both legs with away goals doubled. The second
									// leg's home side is the first leg's away side, so pair[0]
									// here is the team that was at home in the return leg. Level
									// aggregates fall back to the stored set code.
									if((firstTieHome += (short)(GameData.pair[3] << 1)) <= (firstTieAway += (short)(GameData.pair[2]))) {
										if(firstTieAway > firstTieHome)
											k = GameData.pair[0];
										else if(tieCode((int)(round - 1) >> 1, (int)(j << 1)) == 1)
											k = GameData.pair[0];
										else
											k = GameData.pair[1];
									} else
										k = GameData.pair[1];
									loadPair(GameData.pair, (byte)(round - 2), (byte)((j << 1) + 1));
									secondTieHome = GameData.pair[2];
									secondTieAway = GameData.pair[3] << 1;
									loadPair(GameData.pair, (byte)(round - 1), (byte)((j << 1) + 1));
									
									if((secondTieHome += (short)(GameData.pair[3] << 1)) <= (secondTieAway += (short)(GameData.pair[2]))) {
										if(secondTieAway > secondTieHome)
											l = GameData.pair[0];
										else if(tieCode((round - 1) >> 1, (j << 1) + 1) == 1)
											l = GameData.pair[0];
										else
											l = GameData.pair[1];
									} else
										l = GameData.pair[1];

									GameData.fixtures[round][j] = k << 24 | l << 16;
								}
                			}
                		} else {
                			
                    		for(j = 0; j < GameData.fixtures[round].length; j++)
                    		{
                    			loadPair(GameData.pair, (byte)(round - 1), (byte)(j << 1));

	                    		// Single leg: the home side goes through on more goals, or on
	                    		// level goals with set code 1; otherwise the away side goes
	                    		// through. Example: 1-1 with code 2 sends the away side through.
	                    		if((firstTieHome = (short)(GameData.pair[2])) > (firstTieAway = (short)(GameData.pair[3])))
									i = GameData.pair[0];
								else if(firstTieAway <= firstTieHome && tieCode(round - 1, j << 1) == 1)
									i = GameData.pair[0];
								else
									i = GameData.pair[1];

                            	loadPair(GameData.pair, (byte)(round - 1), (byte)((j << 1) + 1));

								if((secondTieHome = (short)(GameData.pair[2])) > (secondTieAway = (short)(GameData.pair[3])))
									l = GameData.pair[0];
								else if(secondTieAway <= secondTieHome && tieCode(round - 1, (j << 1) + 1) == 1)
									l = GameData.pair[0];
								else
									l = GameData.pair[1];

								GameData.fixtures[round][j] = i << 24 | l << 16;	
                    		}
                    	}
                	}
	            }
			} else
			{
				// League and group matchdays: pairs holds teams slot indices, two per match.
				byte[] pairs = buildPairings(round, GameData.teamCount);
				int n = 0;

				for(i = 0; i < pairs.length >> 1; i++)
				{
					// Each pairing index points to a teams slot. Team ids are stored in the top
					// two bytes and the score bytes start at zero.
					GameData.fixtures[round][i] = GameData.teams[pairs[n]] << 24 | GameData.teams[pairs[n + 1]] << 16;
					n += 2;
				}
			}
		} catch(Exception exception)
		{
		}
	}
    
	public final synchronized void onKeyDown(int event){
		 if(disabled) 
		 { System.out.println("DISABLED");
		 
		 	return;
		 }
		
	    try
	    {
            // Maps the key to a direction code, then acts on it by screen state: 0 and 1 move up
            // and down, 2 and 3 move left and right, 4 confirms and 5 goes back. Keys are ignored
            // while menu rows are opening, and any exception ends the handling silently.
            int dir = -1;
            if(event == GameLoop.instance.keymap[8] || event == GameLoop.instance.keymap[0])
                dir = 0;
            else if(event == GameLoop.instance.keymap[9] || event == GameLoop.instance.keymap[1])
                dir = 1;
            else if(event == GameLoop.instance.keymap[11] || event == GameLoop.instance.keymap[3])
                dir = 3;
            else if(event == GameLoop.instance.keymap[10] || event == GameLoop.instance.keymap[2])
                dir = 2;
            else
            if(event == GameLoop.instance.keymap[14])
                dir = 5;
            else
            if(event == GameLoop.instance.keymap[12] || event == GameLoop.instance.keymap[13] || event == GameLoop.instance.keymap[4])
                dir = 4;
	
               switch(GameData.screenState)
	            { case 0: 
	            	 case 3: 
	            	  case 8: 
	            	 case 12: 
	            	 case 9:
	            	 case 2:
	            		 
	                // Up and down step through the rows, wrapping at both ends and skipping rows
	                // whose disabledMask bit is set.
	                int k = menuCursor;
	                if(dir == 0)
	                {
	                    do
	                    {
	                        k--;
	                        if(k < 0)
	                            k = menuSize - 1;
	                    } while((disabledMask & 1 << k) != 0);
	                    menuCursor = (byte)k;
	                } else
	                if(dir == 1)
	                {
	                    do
	                    {
	                        k++;
	                        if(k >= menuSize)
	                            k = 0;
	                    } while((disabledMask & 1 << k) != 0);
	                    menuCursor = (byte)k;
	                } else
	                if(dir == 2)
	                    moveCursor(menuCursor,-1);
	                else
	                if(dir == 3)
	                	moveCursor(menuCursor,1);
	                else
	                if(dir == 5) { 
	                	
	                    // Back from the save menu returns to the round menu. From the pause menu
	                    // it stops the music and goes to mode 16, and from the load menu it goes
	                    // to the main screen; elsewhere it queues action 0 for endFrame.
	                    switch(GameData.screenState){
	                    
	                    
		                    case 8: 
		                    	setState((byte)3);
		                    	break;
							case 12: App.stopMusic();
									 App.resources.triggerAction((byte)4);
									 GameData.screenState = 16;
									 break;
						
			                case 9:
			                	GameLoop.instance.setScreen(App.mainScreen);
			                	break;
			                	
			                default:
			                	pendingAction = 0;
			                	needsFrame = true;
			                	return;
						}					 
	                }

	                // Confirm acts by state: the pre-match screen goes on to mode 16 and the
	                // set-up menu goes to team picking.
	                if(dir == 4){
	                	
                        switch(GameData.screenState){
	                           
	                            case 2: setState((byte)16);
	                        		return;

	                            case 0: setState((byte)1);
	                            		return;

	                            // Round menu rows: 2 opens the fixture list, 3 the standings and 4
	                            // the save menu. Row 5 plays the next match, or, once the campaign
	                            // is over, shows the end text or the elimination text.
	                            case 3: switch(menuCursor){

		                                         case 2: setState((byte)4);
		                                        		 break;
		
		                                         case 3: setState((byte)5);
		                                        		 break;

		                                         case 4: setState((byte)8);
		                                        		 break;

		                                         case 5: if(!GameData.competitionOver)
		                                        		 	 setState((byte)2);
	                                            
		                                        		 else if(GameData.playerThrough)
		                                        			 setState((byte)13);
								
		                                        		 else
		                                        			 setState((byte)14);
		                                        		 return;

	                               				}
	                               				
	                            		   return;
	                           
	                           // Only a used slot loads; loadSlot rebuilds GameData and the round
	                           // menu is entered again.
	                           case 9:	if(slotUsed[menuCursor] > 0){
		                                    loadSlot(menuCursor);
		                                    setState((byte)3);
		                                    return;
		                                }
	
	    	                                break;
	        
	    	                   case 8: {
	    					   byte[][] records;
                            // Save layout: record 0 holds the header. Then come one record per
                            // round, where groups use 24 group rounds plus 4 bracket rounds, and
                            // finally the tieCodes record. The header stores the team order at
                            // offset 15 and teams from offset 48.
                            records = new byte[GameData.competitionType == 0 ? 30 : GameData.fixtures.length + 2][];
                            records[0] = new byte[48 + GameData.teamCount];
                        	records[0][0] = 0;
                        	records[0][1] = GameData.shownGroup;
                        	records[0][2] = (byte)(GameData.competitionType + 1);
                        	records[0][3] = GameData.matchMinutes;
                        	records[0][4] = GameData.legs;
                        	
                        	records[0][5] = (byte)(GameData.competitionOver ? 1 : 0);
                        	records[0][6] = (byte)(GameData.playerThrough ? 1 : 0);
                        	
                        	records[0][7] = GameData.currentRound;
								
                        	records[0][8] = GameData.playerTeam;
                        	records[0][9] = GameData.playerGroup;
                        	                        	
                    		// 0xff marks that no standings tables exist, and loadSlot reads it
                    		// back as -1.
                    		if(GameData.points != null) {
                    			records[0][10] = (byte)GameData.points.length;
                    			records[0][11] = (byte)GameData.wins.length;
                    			records[0][12] = (byte)GameData.draws.length;
           
                    			records[0][13] = (byte)GameData.losses.length;
                    			records[0][14] = (byte)GameData.goalDifference.length;
                    		} else
                        		records[0][10] = (byte)0xff;
                        	
			               	for(byte j = 0; j < 32; j++){
								if(GameData.teamOrder == null) 
									records[0][j + 15] = j;
								else
									records[0][j + 15] = GameData.teamOrder[j];
			               	}
                        	
                        	records[0][47] = GameData.teamCount;
                            
                        	for(int j = 0; j < GameData.teamCount; j++)
                    			records[0][j + 48] = GameData.teams[j];
			                         
                        	byte n = 0;
                        	
                            // In group mode, records 1 to 24 are three matchdays per group,
                            // switching group every third record, and records 25 to 28 are bracket
                            // rounds 3 to 6. For other types, record j is round j - 1.
                            for(int j = 1; j < records.length - 1; j++)
                            {
                                if(GameData.competitionType == 0)
                                {   
                                    if(j < 24 && (j - 1) % 3 == 0)
                                    {
                                        GameData.fixtures = GameData.groupFixtures[(j - 1) / 3];
                                        n = 0;
                                    }
                                    
	                                if(j == 25)
	                                {
	                                    GameData.fixtures = GameData.groupFixtures[8];
	                                    n = 3;
	                                }
                                }
					
                                records[j] = new byte[GameData.fixtures[n].length << 2];
	                            
                                for(int y = 0; y < GameData.fixtures[n].length; y++)
                            		GameLoop.writeInt(GameData.fixtures[n][y], records[j], y << 2);
						                        	
                                n++;
                            }
    								
                            int last = records.length - 1;
                            if(GameData.tieCodes != null)
                            {   
                                records[last] = new byte[GameData.tieCodes.length << 2];
	
	    		            	for(int j = 0; j < GameData.tieCodes.length; j++)
			                    	GameLoop.writeInt(GameData.tieCodes[j], records[last], j << 2);
	                            
                            }
                            
	                        // The loop repointed fixtures, so the shown group is selected again.
	                        if(GameData.competitionType == 0)
	                            selectGroup(GameData.shownGroup);
	    
	                        GameLoop.saveRecords("slot" + menuCursor, records);
	                    	slotUsed[menuCursor] = (byte)(GameData.competitionType + 1);
	    		            setState((byte)3);
	    		            return;
	    		           
	    				   }
	    	                              
	    	          	  
	    	                   // Pause rows: 0 stops the music and passes action 4 to resources, 1
	    	                   // enters mode 15, and 2 and 3 queue endFrame actions 2 and 1.
	    	                   case 12: switch(menuCursor)
	    	                        {
	    	                            case 0: App.stopMusic();
	    	                            		App.resources.triggerAction((byte)4);
	    	                           
	    	                                    GameData.screenState = 16;
	    	                                    return;
	    	                                
	    	                            case 1: setState((byte)15);
	    	                                    return;
	    	                                
	    	                            case 2: pendingAction = 2;
	    	                                    needsFrame = true;
	    	                                    return;
	    	                                
	    	                            case 3: pendingAction = 1;
	    	                                    needsFrame = true;
	    	                                    break;
	    	                                
	    	                            default:
	    	                                break;
	    	                        }
		                        	 
	    	                     break;
	    	                     
					}
	                
					 return;
	                }
	                
					 break;
	            

	            
		case 1: 
	                if(dir == 5)
	                {
	                    setState((byte)0);
	                    return;
	                }
	                
	                // Confirm takes the team in the current slot only if no earlier slot has it.
	                // The next slot then starts on the same team, except in a friendly, whose
	                // second slot was set up in advance.
	                if(dir == 4){
	                	
	                    int v = GameData.teams[cursor];
	                    
	                    if(cursor < GameData.teamCount)
	                    {
	                        int bit = (byte)(v > 16 ? (v - 16) : v);
	                        int word = (byte)(v >> 4);
	                        
	                        if((selectedFlags[word] & 1 << bit) <= 0)
		                    {
		                    	GameData.teams[cursor++] = (byte)v;
		                    	
		                        selectedFlags[word] |= 1 << bit;
		                        
		                        if(GameData.competitionType != 1)
		                            setSlotValue(cursor, GameData.teams[cursor - 1]);
		
		                        // Picking ends when every slot is filled, or after the first pick
		                        // in group mode, where only the player's team is chosen. A
		                        // friendly then gets its single fixture and goes straight to the
		                        // pre-match screen; the other types start the competition in mode
		                        // 6.
		                        if(cursor >= GameData.teamCount || GameData.competitionType == 0)
		                        {
			                        if(GameData.competitionType == 1)
					                {	
			                        	GameData.playerTeam = GameData.teams[0];
			                        	GameData.fixtures = new int[1][1];
			                        	GameData.shownRound = 0;
			                        	GameData.fixtures[0][0] = (GameData.teams[0] & 0xff) << 24 | (GameData.teams[1] & 0xff) << 16;
			                        	setState((byte)2);
			                        } else
			                        	setState((byte)6);
		                        }
		                    }
	            
	                    }
	                }
	                // dx follows the board layout: up and down move one id within a column, and
	                // left and right move four ids to the next column.
	                int dx = 0;

	                if(dir == 0)
	                    dx = -1;
	                
	                if(dir == 1)
	                    dx = 1;
	                
	                if(dir == 3)
	                    dx = 4;
	                
	                if(dir == 2)
	                    dx = -4;
	                
	                if(dx != 0)
	                {
	                	int step = dx;
	                	int slot = cursor;
	                	
	                    if(step != 0)
	                    {
	                        // Example: id 7 moving down wraps to 4, and id 2 moving left gives -2,
	                        // which wraps to 30.
	                        lastPick = GameData.teams[slot];
	                        // Wrap around inside the column of four
	                        if(step == -1 && GameData.teams[slot] % 4 == 0)
	                            GameData.teams[slot] = (byte)(GameData.teams[slot] + 3);
	                            
	                        else
		                    if(step == 1 && (GameData.teams[slot] + 1) % 4 == 0)
		                        
		                    	 GameData.teams[slot] = (byte)(GameData.teams[slot] - 3);
		
	                        else	
			                {	
	                    		GameData.teams[slot] = (byte)(GameData.teams[slot] + step);
										if(GameData.teams[slot] < 0) GameData.teams[slot] = (byte)(GameData.teams[slot] + 32);
										if(GameData.teams[slot] > 31) GameData.teams[slot] = (byte)(GameData.teams[slot] - 32);
		
			                }
	                        // Re-applies the slot value through setSlotValue, so a friendly's slot
	                        // 0 can never match slot 1.
	                        setSlotValue(-1, GameData.teams[slot]);
	                    }
	                }
	                    
	                break; 
	                
					
			 case 4: case 5:{
	                if(dir == 5)
	                    setState((byte)3);
	                
		                break;
		            }
		            
			 case 14:
	            if(dir == 4)
	                GameLoop.instance.setScreen(App.mainScreen);
	            break;
	            
	    	                   
			 // After a match, confirm leaves a friendly for screen 0 and returns to the round menu
			 // when the campaign is over. Otherwise it advances currentRound and builds the next
			 // round.
			 case 11: 
	            if(dir == 4)
	                if(GameData.competitionType == 1)
	                	App.switchScreen((byte)0);
	                else if(GameData.competitionOver)
	                	setState((byte)3);
	                else
	                {
	                    GameData.currentRound++;
	                    setState((byte)7);
	                }        
	            break;
	  
	 }
	            
    }catch(Exception exception) 
    {
    }
	
}
	
	public final void endFrame() {
        needsFrame = false;
        switch(pendingAction)
        {
        
        case 0: 
            App.switchScreen((byte)0);
            break;
        
        case 1:
	        App.mainScreen.showCopyright();
            GameLoop.instance.setScreen(App.mainScreen);
            break;
        
        case 2:
            App.resources.softKeyMask = 1;
            App.resources.setMessage(null);
            GameLoop.instance.setScreen(App.mainScreen);
            break;
        }

        
    }
    
    /**
     * Allocates number rows with zero opening widths and zero choices, fills the labels for the
     * given mode, and centres the list vertically. disabled is set first, so keys wait for the
     * opening animation.
     */
    private void buildMenu(int number, byte mode) { disabled = true;
		int i = 0;
        
		try {
        clearTables();
        
        menuSize = (byte)number;
        itemY = new short[number];
        menuValues = new byte[number];
        menuItems = new String[number][];
        rowHeight = 20;
		
        	switch(mode) {
            
            default:
				break;
			
            case 0:
            	
						menuItems[0] = new String[4];
						
						// The type names, texts 0 to 3, also serve as round-menu titles and
						// save-slot labels.
						for(i = 3; i >= 0; i--)
			    			menuItems[0][i] = texts[i];
			    		
			    		menuItems[2] = new String[4];
			    		menuItems[2][0] = "2 " + texts[15];
			    		menuItems[2][1] = "5 " + texts[15];
			    		menuItems[2][2] = "10 " + texts[15];
			    		menuItems[2][3] = "15 " + texts[15];
			    		
			    		menuItems[3] = new String[2];
			    		menuItems[3][0] = texts[13];
			    		menuItems[3][1] = texts[14];
            		
			    		// Row 1 choices per type: two group options, two friendly options, 4, 8 or
			    		// 16 teams, and 4 to 12 teams in steps of 2. The row starts with the group
			    		// list.
			    		submenuItems = new String[menuItems[0].length][];
			    		submenuItems[0] = new String[2];
			    		submenuItems[0][0] = texts[11];
			    		submenuItems[0][1] = texts[12];
            		
			    		submenuItems[1] = new String[2];
			    		submenuItems[1][0] = texts[16];	
			    		submenuItems[1][1] = texts[17];
            		
			    		submenuItems[2] = new String[3];
			    		submenuItems[2][0] = "4 " + texts[10];	
			    		submenuItems[2][1] = "8 " + texts[10];
			    		submenuItems[2][2] = "16 " + texts[10];
            		
			    		submenuItems[3] = new String[5];
                		
			    		// Example: i = 2 gives 4 + 4 = 8 teams.
			    		for(i = 0; i < submenuItems[3].length; i++)
			    			submenuItems[3][i] = (4 + 2*i) + " " + texts[10];
                		
			    		menuItems[1] = submenuItems[0];
			    		
			    		break;  
			    		
			case 3:
				
					menuItems = new String[number][];
					
					menuItems[0] = new String[GameData.currentRound+1];
                		
					// There is one label per round reached so far. Group mode names bracket rounds
					// from texts 46 upward, and other rounds are numbered from 1.
					for(i = 0; i <= GameData.currentRound; i++)
					{
						if(GameData.competitionType == 0 && i > 2)
			    			menuItems[0][i] = texts[i + 46 - 3];
			    			
			    		else
			    			menuItems[0][i] = texts[18] + " " + (i + 1);
					}
                		
					menuValues[0] = GameData.shownRound;
                		
					menuItems[1] = new String[8];
                		
					// The groups are labelled A to H.
					for(i = 0; i < 8; i++)
						menuItems[1][i] = texts[39] + " " + (char)(65 + i);
			    			
			    	menuValues[1] = GameData.shownGroup;
			    		
					menuItems[2] = new String[1];
					menuItems[2][0] = texts[19];
					
					menuItems[3] = new String[1];
					menuItems[3][0] = texts[20];
			    		
					menuItems[4] = new String[1];
					menuItems[4][0] = texts[31];
                		
					menuItems[5] = new String[1];
					
					if(GameData.competitionOver == false)
						menuItems[5][0] = texts[21];
					else
						menuItems[5][0] = texts[42];
			    		
					// Six rows at 16 pixels keep the round menu compact.
					rowHeight = 16;
						
					break;
                
				case 8:
                	
                case 9:
					for(i = 0; i < 4; i++)
					{
						menuItems[i] = new String[1];
						
						// An empty slot shows the empty label and a used slot shows its
						// competition type name, both followed by the slot number.
						if(slotUsed[i] == 0) 
					    	menuItems[i][0] =  texts[30] + " " + (i + 1);
					    
					    else
                    		
					    	menuItems[i][0] = texts[slotUsed[i] - 1] + " " + (i + 1);
					}
                	break;
                
                case 12:
					for(i = 0; i < 4; i++)
					{
						menuItems[i] = new String[1];
						menuItems[i][0] = texts[i + 33];
					}
					
					break;
                }
                
                // Example: 6 rows at 16 pixels give 48, so the list starts 48 pixels above
                // centerY.
                i = menuSize * rowHeight >> 1;
                listOffset = (short)(App.resources.centerY - i);
                
        } catch(Exception exception)
            {
                exception.printStackTrace();
            }
		
        
	}

	/**
	 * Draws the button shifted up by half its height when selected, so the caller's clip shows the
	 * lower look. It then draws the current choice centred and, for the selected row, arrows 5
	 * pixels outside the text.
	 */
	private void paintMenuItem(Painter g, int n, int win_x, int win_y, boolean sel) {
		g.drawImage(buttonsImage, win_x, win_y - (byte)(sel ? 1 : 0) * buttonHalfHeight, 0);
		String msg = menuItems[n][menuValues[n]];
		font.drawString(g, msg, win_x + buttonHalfWidth, win_y + (buttonHalfHeight - font.maxHeight >> 1), 1);
		
		if(sel)
		{ 
			int offset = (font.stringWidth(msg) >> 1) + 5;

			font.drawString(g, "<", win_x + buttonHalfWidth - offset, win_y + (buttonHalfHeight - font.maxHeight >> 1), 2);
			font.drawString(g, ">", win_x + buttonHalfWidth + offset,  win_y + (buttonHalfHeight - font.maxHeight >> 1), 0);
		}
	}
	
	/**
	 * Changes row n's choice by mr, with wrap-around; mr 0 resets it. In set-up the legs row stays
	 * fixed while the type is 0, and in the round menu only rows 0 and 1 change.
	 */
	private void moveCursor(int n, int mr) {
		switch(GameData.screenState)
		{
		case 0:		
			if(n == 3 && menuValues[0] == 0) return;
			break;
			
		case 3:
			if(n > 1) return;
			break;
		}
		
		if(mr == 0) 
			menuValues[n] = 0;
		else 
			menuValues[n] += mr;
		
		if(menuValues[n] >= menuItems[n].length) 
			menuValues[n] = 0;
		
		if(menuValues[n] < 0) 
			menuValues[n] = (byte)(menuItems[n].length - 1);

		switch(GameData.screenState)
		{
		case 3:
			// Picking a round updates shownRound. In group mode, group rounds keep the chosen
			// group (going back to the player's group when coming from the bracket), and bracket
			// rounds select table 8.
			GameData.shownRound = menuValues[0];
			
			if(GameData.competitionType == 0)
			{
				if(GameData.shownRound < 3)
				{
					if(GameData.shownGroup > 7)
						menuValues[1] = GameData.playerGroup;
					
					selectGroup(menuValues[1]);
				} else
				{
					menuValues[1] = GameData.playerGroup;
					selectGroup(8);
				}
			}
			
			updateFlags();
			break;
			
		case 0:
			if(n == 0)
			{
				// A new type resets the team count and legs and swaps in its own row 1 list. A
				// friendly hides rows 1 and 3, since mask 10 is bits 1 and 3.
				menuValues[1] = 0;
				menuValues[3] = 0;
				menuItems[1] = submenuItems[menuValues[0]];
				
				if(menuValues[0] == 1)					
					disabledMask = (byte)10;
				else
					disabledMask = 0;
			}
			break;
		}
	}
	
	/**
	 * Hides round-menu rows. Bit 5 hides play for past rounds and for another group's matchday,
	 * bit 1 hides the group row outside group matchdays, and bit 3 hides standings for knockouts
	 * and bracket rounds. Example: a league with round 2 both shown and current gives 2.
	 */
	private void updateFlags() {
		disabledMask = 0;
		
		if(GameData.shownRound < GameData.currentRound || GameData.competitionType == 0 && GameData.shownRound < 3 && GameData.shownGroup != GameData.playerGroup)
			disabledMask = 32;
			
		if(GameData.competitionType != 0  || (GameData.competitionType == 0) && GameData.shownRound > 2)
			disabledMask = (byte)(disabledMask | 2);
			
		if(GameData.competitionType == 2 || GameData.competitionType == 0 && GameData.shownRound > 2)
			disabledMask = (byte)(disabledMask | 8);
	}
	
	/**
	 * Rebuilds GameData from a save slot in the layout the save handler writes; an empty slot gets
	 * its label reset and the method returns false.
	 */
	private boolean loadSlot(int slot) {
		int count;
		int j;
		int i;
		byte[][] records;

		if((records = GameLoop.loadRecords("slot" + slot)) == null) {
			menuItems[slot][0] = texts[30];
			slotUsed[slot] = 0;
			return false;
		}

		GameData.shownGroup = records[0][1];
		GameData.competitionType = (byte)(records[0][2] - 1);
		GameData.matchMinutes = records[0][3];
		GameData.legs = records[0][4];
		
		if(records[0][5] == 1)
			GameData.competitionOver = true;
		else
			GameData.competitionOver = false;
			
		if(records[0][6] == 1)
			GameData.playerThrough = true;
		
		else
			GameData.playerThrough = false;
		
		// Play resumes at the saved round, which becomes both the shown and the current round.
		GameData.shownRound = GameData.currentRound = records[0][7];
		GameData.playerTeam = records[0][8];
		GameData.playerGroup = records[0][9];
		
		// Byte 10 read back as -1 means no standings tables were saved.
		if(records[0][10] != -1) {
			GameData.points = new byte[records[0][10]];
			GameData.wins = new byte[records[0][11]];

			GameData.draws = new byte[records[0][12]];
			GameData.losses = new byte[records[0][13]];
			GameData.goalDifference = new short[records[0][14]];
		}
		
		GameData.teamOrder = new byte[32];
		
		for(i = 0; i < 32; i++) 
			GameData.teamOrder[i] = records[0][i + 15];
			
		GameData.teamCount = records[0][47];
		GameData.teams = new byte[GameData.teamCount];
		
		for(i = 0; i < GameData.teamCount; i++) 
			GameData.teams[i] = records[0][i + 48];
			
		byte n = 0;
		
		// Group mode reuses the fixed group and bracket tables. Other types size fixtures from the
		// record count less the header and the tieCodes record.
		if(GameData.competitionType == 0) {
			allocateTables();
			
			GameData.roundCount = 7;
		
		} else {
			GameData.fixtures = new int[GameData.roundCount = (byte)(records.length - 2)][];
			// The matchdays or rounds of one half, as the set-up counts them
			GameData.roundsPerLeg = (byte)(GameData.legs != 1 ? GameData.roundCount >> 1 : GameData.roundCount);
		}
			
		for(i = 1; i < records.length - 1; i++)
		{
			if(GameData.competitionType == 0) {
				if(i < 24 && (i - 1) % 3 == 0) {
					GameData.fixtures = GameData.groupFixtures[(i - 1) / 3];
					n = 0;
				}
				
				if(i == 25) {
					GameData.fixtures = GameData.groupFixtures[8];
					n = 3;
				}
			}
			
			count = records[i].length >> 2;
			// Each round array is sized from its record, at four bytes per match.
			GameData.fixtures[n] = new int[count];
			
			for(j = 0; j < GameData.fixtures[n].length; j++)
				GameData.fixtures[n][j] = GameLoop.readInt(records[i], j << 2);
			
			n++;
		}
		
		i = records.length - 1;
		
		if(records[i] != null) {
			int last = records.length - 1;
			byte id = (byte)(GameData.tieCodes = new int[records[last].length >> 2]).length;
			
			for(i = 0; i < id; i++)
				GameData.tieCodes[i] = GameLoop.readInt(records[last], i << 2);
		}
		
		// The player's group is shown for group matchdays and the bracket afterwards.
		if(GameData.competitionType == 0) {
			if(GameData.shownRound < 3)
				n = GameData.playerGroup;
			else
				n = 8;
			
			selectGroup(n);
		}
		
		slotUsed[slot] = records[0][2];
		return true;
	}
	
	// Sorts the teams by points, then by goal difference
	private static byte[] rankOrder(byte[] in, short[] s) {		
		// Selection sort by points, then by goal difference; when both are equal, the lower slot
		// comes first. Example: points 3, 3, 1, 0 and goal difference 0, 2, -1, -1 give order 1,
		// 0, 2, 3.
		short value;
		
		int n;
		byte[]  order;
		byte max = (byte)(order = new byte[n = (byte)(in.length)]).length;
		
        byte best;
        // taken is a bit set of the slots already placed, so it covers at most 32 entries.
        int taken = 0;
        int k = 0;
        
		for(int i = 0; i < max; i++)
		{
			best = -1;
			value = -1000;
			
			for(int j = 0; j < n; j++)
			{
				if((taken & 1 << j) == 0 && (in[j] > best || in[j] == best && s[j] > value))
				{
					best = in[j];
					value = s[j];
					k = j;
				}
			}
			
			order[i] = (byte)k;
			taken |= 1 << k;
		}

		return order;
	}
    
    /**
     * On true, clears GameLoop's key state, so keys from before the change are not read.
     */
    public final void onPauseChange(boolean unmutedState) {if (unmutedState) {
		GameLoop.instance.keyState = 0; GameLoop.instance.idle = (false); }
	}
	
}
