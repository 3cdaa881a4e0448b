/*
 * Keeps nine categories of four-short records (icon code, kind, item id, extra value) in the
 * static cells table and runs a paged 3-by-2 selection grid over one category. openGrid copies the
 * first slotCount records of a category into parallel arrays and lays out the panel; updateInput
 * then moves the cursor across pages, acts on the chosen record and sets the command labels, and
 * paint draws the copied arrays. buySelected and refundSelected work on selectedCell in
 * gridCategory and treat DogGame.timeLimit as the balance that prices are taken from and returned
 * to. putAway and the find helpers link records to the entity lists kept by EntityManager. All
 * state is static and shared, so initCells must run before any record lookup, and openGrid before
 * updateInput or paint.
 */
package orig;

import javax.microedition.lcdui.Graphics;

public abstract class ItemGrid extends EntityManager
{
	/**
	 * One row per category, sized ItemTable.categorySizes[cat] * 4; record r sits at offsets r*4
	 * to r*4+3 as icon code, kind, item id, extra value. A record counts as free when its icon
	 * code is -1.
	 */
	public static short[][] cells;
	/**
	 * Last number passed to showGridMessage; in mode 2, updateInput refreshes the command labels
	 * only while this is 1.
	 */
	public static int gridMessage;
	/**
	 * Record index in gridCategory chosen on confirm; showGridMessage, buySelected and
	 * refundSelected all read it.
	 */
	public static int selectedCell;
	/**
	 * Cursor position inside the current page, row-major from 0 to pageSize - 1, so the absolute
	 * record is pageIndex * pageSize + cursorIndex.
	 */
	public static int cursorIndex;
	public static int pageIndex;
	public static int slotCount;
	public static int columns;
	public static int rows;
	public static int pageSize;
	/**
	 * Pages needed for slotCount records, rounded up by openGrid: 7 records on 6-cell pages give
	 * 2.
	 */
	public static int pageCount;
	public static int titleText;
	public static int gridType;
	/**
	 * Pixel height of the panel: all grid rows plus two title heights, set by layoutGrid.
	 */
	public static int panelHeight;
	public static int contentWidth;
	/**
	 * Horizontal space left of each column and after the last one; zero when the title is no wider
	 * than the grid.
	 */
	public static int gapX;
	public static int gridX;
	public static int gridY;
	public static int cellWidth;
	public static int cellHeight;
	public static boolean hasExtra;
	public static int gridCategory;
	public static int titleHeight;
	/**
	 * Copied from the icon-code field of each record; paint uses the high byte as a draw mode and
	 * the low byte as an object-set index.
	 */
	public static short[] iconCodes;
	public static short[] recordKinds;
	public static short[] itemIds;
	public static short[] extraValues;
	/**
	 * Set by updateInput for category 8 when the item under the cursor is already held; the
	 * confirm step uses it to choose message 3 over message 2.
	 */
	public static boolean owned;
	/**
	 * Item id of the record that passed the price check in buySelected, stored even when the
	 * purchase later fails on a full category.
	 */
	public static int boughtItem;
	/**
	 * Frame number and centre point written by setMarker from the cursor cell on every updateInput
	 * pass.
	 */
	public static int markerFrame;
	public static int markerX;
	public static int markerY;
	
	public ItemGrid()
	{
	}
	
	/**
	 * Drops all nine rows; every lookup on cells fails until initCells rebuilds them.
	 */
	public static void clearAll()
	{
		for (int i = 0; i < 9; i++)
			cells[i] = null;
	}
	
	/**
	 * Rebuilds every category with all records free (icon -1, kind 0, id -1, extra 0) and then
	 * seeds four starting records through addCell.
	 */
	public static void initCells()
	{
		clearAll();

		for (int t = 0; t < 9; t++)
		{
			cells[t] = new short[ItemTable.categorySizes[t] * 4];

			for (int e = 0; e < ItemTable.categorySizes[t] * 4; e += 4)
			{
				cells[t][e + 0] = -1;
				cells[t][e + 1] = 0;
				cells[t][e + 2] = -1;
				cells[t][e + 3] = 0;
			}
		}

		// Category 0 gets icon 512 (object set 0), kind 1, id -4 and extra 7. A negative id is
		// painted through ItemTable.specialFrames[3].
		addCell(0, 512, 1, -4, 7);
		addCell(1, 513, 7, 20, 15);
		addCell(2, 515, 7, 4, 2);
		addCell(4, 1280, 7, 16, 10);
	}
	
	/**
	 * For four fixed type and category pairs, deactivates the entity when findSlot finds one and
	 * skips the pair otherwise.
	 */
	public static void closeCupboards()
	{
		int ei;
		if ((ei = EntityManager.findSlot(25, 0)) != -1)
		{	
			EntityManager.deactivate(0, ei);
		}
		
		if ((ei = EntityManager.findSlot(29, 2)) != -1)
		{	
			EntityManager.deactivate(2, ei);
		}
		
		if ((ei = EntityManager.findSlot(31, 1)) != -1)
		{	
			EntityManager.deactivate(1, ei);
		}
		
		if ((ei = EntityManager.findSlot(39, 4)) != -1)
		{	
			EntityManager.deactivate(4, ei);
		}
	}
	
	/**
	 * Writes the record into the first free slot of cat; when the row has no free slot the record
	 * is dropped without notice. Values are cast to short, so anything above 32767 wraps.
	 */
	public static final void addCell(int cat, int icon, int kind, int itemId, int extra)
	{
		int ei;
		// Empty-body scan that stops at the first record whose icon code is -1 or at the row end.
		for (ei = 0; ei < ItemTable.categorySizes[cat] && cells[cat][ei * 4 + 0] != -1; ei++);
		
		if (ei >= ItemTable.categorySizes[cat])
			return;
		
		cells[cat][ei * 4 + 0] = (short)icon;
		cells[cat][ei * 4 + 1] = (short)kind;
		cells[cat][ei * 4 + 2] = (short)itemId;
		cells[cat][ei * 4 + 3] = (short)extra;
	}
	
	/**
	 * Frees record ci and returns true only if it was in use. Kind, extra and id are reset before
	 * the check, so a record that was already free is still normalised and false is returned.
	 */
	public static final boolean releaseCell(int cat, int ci) 
	{
		cells[cat][ci * 4 + 1] = 0;
		cells[cat][ci * 4 + 3] = 0;
		cells[cat][ci * 4 + 2] = -1;
		if (cells[cat][ci * 4 + 0] == -1)
			return false;
		cells[cat][ci * 4 + 0] = -1;
		return true;
	}
	
	public static void clearCategory(int cat)
	{
		for (int i = 0; i < ItemTable.categorySizes[cat]; i++)
		{
			releaseCell(cat, i);
		}
	}
	
	/**
	 * Copies the four shorts at offset fromOffset of fromCat into toCat at offset toOffset, so data moves
	 * from the first pair to the second. Offsets are array positions, that is, record index times
	 * 4.
	 */
	public static final void copyCell(int fromCat, int fromOffset, int toCat, int toOffset)
	{
		for (int i = 0; i < 4; i++)
		{
			cells[toCat][toOffset + i] = cells[fromCat][fromOffset + i];
		}
	}
	
	/**
	 * Counts records whose icon code is not -1; kind and id are not looked at.
	 */
	public static final int countCells(int cat) 
	{
		int out = 0;

		for (int i = 0; i < ItemTable.categorySizes[cat]; i++)
		{
			if (cells[cat][i * 4 + 0] != -1)
				out++;
		}
		return out;
	}
	
	/**
	 * Matches only kind-7 records with the given item id and returns the record index, not the
	 * array offset; -1 when none matches.
	 */
	public static final int findItem(int cat, int val) 
	{
		for (int i = 0; i < ItemTable.categorySizes[cat]; i++)
		{
			if (cells[cat][i * 4 + 1] == 7 && cells[cat][i * 4 + 2] == val)
				return i;
		}
		return -1;
	}
	
	/**
	 * Puts away the first entity found by findUsable in cat; nothing happens when there is none.
	 */
	public static final void putAwayFirst(int cat) 
	{
		int ci;
		if ((ci = findUsable(cat)) != -1)
			ItemGrid.putAway(ci, cat);
	}
	
	/**
	 * Returns the input slot for the deactivating cases, or whatever removeEntry returns for the
	 * removing ones; slot -1 returns -1 with no change.
	 */
	public static final int putAway(int slot, int cat)
	{
		int out = slot;

		if (slot != -1)
		{
			// Resets useStart before the type is inspected, so every branch leaves the entity with
			// a zero use start.
			EntityManager.objects[cat][slot].useStart = 0L;

			switch (EntityManager.objects[cat][slot].typeId)
			{
			 default:
				// The new record reads typeId from the slot, so it has to be built before
				// removeEntry gives the slot up. It gets kind 7 so findItem can find it again
				// by type id.
				addCell(cat, EntityManager.typeTable[EntityManager.objects[cat][slot].typeId][10] | EntityManager.typeTable[EntityManager.objects[cat][slot].typeId][11], 7, EntityManager.objects[cat][slot].typeId, 0);
				out = EntityManager.removeEntry(slot, cat);
				break;
			 case 22:
			 case 23:
			 case 24:
				// rewardPending covers one use only: the entity is dropped without going back to the
				// grid, and the flag is cleared.
				if (GameBase.dog.rewardPending)
				{	
					out = EntityManager.removeEntry(slot, cat);
					GameBase.dog.rewardPending = false;
				}
				else
				{
					// Same as the default branch: the record is built from typeTable columns 10
					// and 11 ORed together as the icon code before the slot is removed.
					addCell(cat, EntityManager.typeTable[EntityManager.objects[cat][slot].typeId][10] | EntityManager.typeTable[EntityManager.objects[cat][slot].typeId][11], 7, EntityManager.objects[cat][slot].typeId, 0);
					out = EntityManager.removeEntry(slot, cat);
				}
			 	break;
			 case 30:
			 case 34:
			 case 40:
				 // These types stay in the list: they get the current timer value as start time
				 // and are only deactivated.
				 EntityManager.objects[cat][slot].startTime = DogGame.timerClock;
				 EntityManager.deactivate(cat, slot);
				 break;
			 case 38:
				 out = EntityManager.removeEntry(slot, cat);
				 // Removing type 38 also sets flag bit value 1 on the type-37 entity of category
				 // 4.
				 int ei = EntityManager.findSlot(37, 4);
				 EntityManager.objects[4][ei].flags |= 1;
				 // falls through
			 case 41:
				 EntityManager.objects[cat][slot].flags |= 1;
				 EntityManager.objects[cat][slot].startTime = DogGame.timerClock;
				 EntityManager.deactivate(cat, slot);
				 break;
			}
			
			// The dog stops pointing at this slot and group, so it keeps no index to an entity
			// that was removed or deactivated.
			if (GameBase.dog.slotIndex == slot && GameBase.dog.slotGroup == cat)
			{
				GameBase.dog.slotIndex = -1;
				GameBase.dog.slotGroup = -1;
			}
		}
		
		return out;
	}
	
	/**
	 * Walks cat's list from headIndex through nextIndex and returns the first entity whose kind
	 * lies from 27 to 69 and is not 59 or 63; -1 when none qualifies.
	 */
	public static final int findUsable(int cat) 
	{
		for (int idx = EntityManager.headIndex[cat]; idx != -1; idx = EntityManager.nextIndex[cat][idx])
		{
			byte kind;
			if ((kind = EntityManager.objects[cat][idx].kind) >= 27 && kind < 70
				&& kind != 59 && kind != 63)
				return idx;
		}
		return -1;
	}
	
	/**
	 * First pass returns the first listed entity of a matching kind whose flags have value 2 set;
	 * the second pass looks for kind 65 with that bit clear.
	 */
	public static final int findActive(int cat) 
	{
		for (int idx = EntityManager.headIndex[cat]; idx != -1; idx = EntityManager.nextIndex[cat][idx])
		{
			byte kind;
			if (((kind = EntityManager.objects[cat][idx].kind) >= 27 && kind < 70 || kind == 61
					|| kind == 59 || kind == 63
					|| kind == 65) && (EntityManager.objects[cat][idx].flags & 2) != 0)
				return idx;
		}

		// A kind-65 entry with bit 2 clear is offered only once the dog's action-41 cooldown has passed.
		if (GameBase.dog.cooldownEnd < DogGame.gameTime)
		{
			for (byte idx = EntityManager.headIndex[cat]; idx != -1; idx = EntityManager.nextIndex[cat][idx])
			{
				byte kind;
				if ((kind = EntityManager.objects[cat][idx].kind) == 65 && (EntityManager.objects[cat][idx].flags & 2) == 0)
					return idx;
			}
		}
		
		return -1;
	}
	
	/**
	 * Stops at the first entity of the given type in cat and returns its isActive result; false
	 * when cat holds no such type.
	 */
	public static final boolean isActive(int cat, int type)
	{
		for (int i = EntityManager.headIndex[cat]; i != -1; i = EntityManager.nextIndex[cat][i])
		{
			int nt;
			if ((nt = EntityManager.objects[cat][i].typeId) == type)
				return EntityManager.objects[cat][i].isActive();
		}
		return false;
	}
	
	/**
	 * Sets up the grid from the start: cursor and page go to 0 and the layout is fixed at 3
	 * columns by 2 rows.
	 */
	public static final void openGrid(int category, int type, int max, int title, boolean withExtra) 
	{
		DogGame.menuOpen = true;
		GameBase.setOverlay(2);
		cursorIndex = 0;
		pageIndex = 0;
		gridType = type;
		slotCount = max;
		columns = 3;
		rows = 2;
		pageSize = columns * rows;
		// Integer division plus one for a remainder rounds up: max 8 gives 8 / 6 = 1, remainder 2,
		// so 2 pages.
		pageCount = slotCount / pageSize;
		if (slotCount % pageSize != 0)
			pageCount++;
		
		hasExtra = withExtra;
		gridCategory = category;
		titleText = title;
		
		iconCodes = null;
		recordKinds = null;
		itemIds = null;
		extraValues = null;
		
		// Fresh copies of the category's cells
		iconCodes = new short[slotCount];
		recordKinds = new short[slotCount];
		itemIds = new short[slotCount];
		
		if (withExtra)
			extraValues = new short[slotCount];
		
		// Reads the first max records of category, so max must not exceed categorySizes[category].
		// extraValues stays null unless withExtra is set.
		for (int ei = 0; ei < slotCount; ei++)
		{
			iconCodes[ei] = cells[category][ei * 4 + 0];
			recordKinds[ei] = cells[category][ei * 4 + 1];
			itemIds[ei] = cells[category][ei * 4 + 2];
			
			if (hasExtra)
				extraValues[ei] = cells[category][ei * 4 + 3];
		}
		
		// Runs last because the layout reads titleText and columns set above.
		layoutGrid();
	}
	
	/**
	 * Sizes cells from UI frame 9 plus a 2-pixel margin and makes the panel as wide as the larger
	 * of the grid and the title in font 1.
	 */
	public static final void layoutGrid()
	{
		titleHeight = DogGame.fonts[1].height + 2;
		cellWidth = GameBase.uiSprites.frameWidth(9) + 2;
		cellHeight = GameBase.uiSprites.frameHeight(9) + 2;
		panelHeight = rows * cellHeight + titleHeight * 2;

		// Grid width
		int w = columns * cellWidth;
		
		// Text width
		int tw = DogGame.measureText(DogGame.textFor(titleText), 1);

		// Spreads the title's surplus width over columns + 1 gaps: a 130-pixel title over three
		// 40-pixel cells gives (130 - 120) / 4 = 2.
		gapX = (tw - w) / (columns + 1);
		
		// Minimum gap
		if (gapX < 0)
			gapX = 0;
		
		if (tw > w)
			w = tw;
		
		contentWidth = w;
		// Centres the content horizontally; the vertical centring below also leaves room for one
		// font-1 line.
		gridX = (DogGame.screenWidth - contentWidth) >> 1;
		gridY = (DogGame.screenHeight - DogGame.fonts[1].height - panelHeight) >> 1;
	}
	
	public static void updateInput()
	{
		// Cursor coordinates
		int sx;
		// Here sx holds the cursor row and sy the first index of that row: with 3 columns, cursor
		// 4 gives row 1 and sy 3. The left and right handling uses this value from before the
		// move.
		int sy = (sx = cursorIndex / columns) * columns;
		
		// Input confirmed
		if (GameBase.controller.isNewlyPressed(14) || GameBase.controller.isNewlyPressed(5) || GameBase.controller.isNewlyPressed(21))
		{
			// Slot index
			int cell = pageIndex * pageSize + cursorIndex;
			int kind;
			short itemId;

			// A cursor of -1 falls back to gridType. Cells past slotCount give kind 0, which
			// the switch ignores.
			if (cursorIndex == -1)
			{	
				kind = gridType;
				itemId = 0;
			}
			else if (cell >= slotCount)
			{	
				kind = 0;
				itemId = 0;
			}
			else
			{
				kind = recordKinds[cell];
				itemId = itemIds[cell];
			}
			
			// Interpret item
			switch (kind)
			{
			 // Food for bowl 27
			 case 1:
				 // In mode 2 the choice only opens the price dialog; otherwise the record in
				 // category 0 is freed by icon, kind and extra, the type-27 entity is activated
				 // and the item id becomes bowlFood.
				 DogGame.menuOpen = false;
				
				 if (GameBase.currentMode == 2)
				 {
					 selectedCell = cell;
					 GameBase.setOverlay(1);
					 showGridMessage(2);
				 }
				else
				{
					 cells[0][cell * 4 + 0] = -1;
					 cells[0][cell * 4 + 1] = 0;
					 cells[0][cell * 4 + 3] = 0;
			
					 EntityManager.activate(0, EntityManager.findSlot(27, 0));
					 GameBase.dog.bowlFood = itemId;
					
					 GameBase.setOverlay(1);
					 DogGame.setCommands(62, 30);
					 return;
				}
				break;
			 // Drink for bowl 28
			 case 2:
				 // Same flow as kind 1, but it activates the type-28 entity and stores the item id
				 // as bowlDrink.
				 DogGame.menuOpen = false;
				
				 if (GameBase.currentMode == 2)
				 {
					 selectedCell = cell;
					 GameBase.setOverlay(1);
					 showGridMessage(2);
				 }
				else
				{
					 cells[0][cell * 4 + 0] = -1;
					 cells[0][cell * 4 + 1] = 0;
					 cells[0][cell * 4 + 3] = 0;
			
					 EntityManager.activate(0, EntityManager.findSlot(28, 0));
					 GameBase.dog.bowlDrink = itemId;
					
					 GameBase.setOverlay(1);
					 DogGame.setCommands(62, 30);
					 return;
				}
				break;
			 case 7:
				 DogGame.menuOpen = false;
				
				 // Remember selection
				 selectedCell = cell;

				 // In mode 2 an owned category-8 item opens message 3 and anything else opens
				 // message 2; the overlay switches back after the dialog is set up.
				 if (GameBase.currentMode == 2)
				 {
					 if (gridCategory == 8 && owned)
						 showGridMessage(3);
					 else
						 showGridMessage(2);
					 GameBase.setOverlay(1);
				 }
				 else
				 {
					 // Use first usable item
					 putAwayFirst(GameBase.dog.shownScene);

					 // The id is read from the shown scene's row in cells, not from the copied
					 // itemIds. Ids 6, 7, 54 and 56 take special paths; any other id is spawned
					 // with 0 in place of 196.
					 if ((itemId = cells[GameBase.dog.shownScene][cell * 4 + 2]) == 6)
						 EntityManager.spawnEntry(GameBase.dog.shownScene, itemId, 100, 196, 110, 7, DogGame.timerClock);
					 else if (itemId == 7)
						 EntityManager.spawnEntry(GameBase.dog.shownScene, itemId, 100, 196, 110, 1031, DogGame.timerClock);
					 else if (itemId == 54)
					 {
						 GameBase.dog.maxLevels();
						 GameBase.controller.play(5, 1);
					 }
					 else if (itemId == 56)
					 {
						 EntityManager.spawnEntry(GameBase.dog.shownScene, 6, 100, 196, 110, 7, DogGame.timerClock);
						 GameBase.controller.play(5, 1);
					 }
					 else
						 EntityManager.spawnEntry(GameBase.dog.shownScene, itemId, 100, 0, 110, 7, DogGame.timerClock);
						
					 // Frees the used record in the shown scene's row; the id field is left as
					 // read above.
					 cells[GameBase.dog.shownScene][cell * 4 + 0] = -1;
					 cells[GameBase.dog.shownScene][cell * 4 + 1] = 0;
					 cells[GameBase.dog.shownScene][cell * 4 + 3] = 0;
			
					 GameBase.setOverlay(1);
					 DogGame.setCommands(62, 30);
					 return;
				 }
				 break;
			 default:
				 break;
			}
		}
		
		// Back menu
		if (GameBase.controller.isNewlyPressed(22))
		{
			DogGame.menuOpen = false;
			
			// gridTypes 3, 4, 5 and 9 restore the default commands and overlay, 10 clears the
			// commands through message 0, and any other type only clears menuOpen.
			switch (gridType)
			{
			 case 3:
			 case 4:
			 case 5:
			 case 9:
				 DogGame.setCommands(62, 30);
				 GameBase.setOverlay(1);
				 return;
			
			 case 10:
				 GameBase.setOverlay(1);
				 showGridMessage(0);
				 return;
			}
		}
		
		// Left
		if (GameBase.controller.isNewlyPressed(17))
		{
			// Leaving column 0 moves one page back, wrapping to the last page. With 3 columns,
			// cursor 3 drops to 2, which is below sy 3, so it becomes 5: the last column of the
			// same row on the earlier page.
			if (cursorIndex % columns == 0)
			{
				pageIndex--;
				if (pageIndex < 0)
					pageIndex = pageCount - 1;
			}

			cursorIndex--;

			if (cursorIndex < sy)
			{
				cursorIndex += columns;

				if (cursorIndex >= pageSize)
					cursorIndex = pageSize - 1;
			}
		}
		
		// Right
		if (GameBase.controller.isNewlyPressed(18))
		{
			// Leaving the last column moves one page forward, wrapping to page 0. Cursor 5 becomes
			// 6, which is past pageSize, so it resets to sy 3; cursor 2 becomes 3, which equals sy
			// + columns, so it drops to 0.
			if (cursorIndex % columns == columns - 1)
			{
				pageIndex++;
				if (pageIndex >= pageCount)
					pageIndex = 0;
			}
				
			cursorIndex++;

			if (cursorIndex >= pageSize)
				cursorIndex = sy;
			if (cursorIndex >= sy + columns)
				cursorIndex -= columns;
		}
		
		// Up
		if (GameBase.controller.isNewlyPressed(15))
		{
			cursorIndex -= columns;
			// Adding pageSize before the modulo keeps the value positive: with 6 cells, cursor 1
			// becomes -2, then (4) % 6 = 4, the same column one row up with wrap.
			cursorIndex = (cursorIndex + pageSize) % pageSize;
		}
		
		// Down
		if (GameBase.controller.isNewlyPressed(16))
		{
			cursorIndex += columns;
			// Moves one row down and wraps within the page: cursor 4 becomes 7 % 6 = 1.
			cursorIndex %= pageSize;
		}
		
		// Selection coordinates
		sx = cursorIndex / columns * columns;
		sy = cursorIndex / columns;
		
		// Cursor 4 with 3 columns gives column 1 and row 1: x = gridX + gapX + (cellWidth + gapX),
		// y = gridY + titleHeight + cellHeight.
		int markX = gridX + gapX + (cursorIndex - sx) * (cellWidth + gapX);
		int markY = gridY + titleHeight + sy * cellHeight;
		
		setMarker(5, markX + (cellWidth >> 1), markY + (cellHeight >> 1));
			
		// The command labels are only refreshed in mode 0, or in mode 2 while message 1 is
		// current.
		if (GameBase.currentMode == 0
				|| GameBase.currentMode == 0
				|| GameBase.currentMode == 2 && gridMessage == 1)
		{
			// Set dialog message
			int cell = pageIndex * pageSize + cursorIndex;
			
			// An empty or out-of-range cell shows no commands in mode 2 and only command 13
			// otherwise.
			if (cell >= slotCount)
			{
				if (GameBase.currentMode == 2)
					DogGame.setCommands(DogGame.unsetValue, DogGame.unsetValue);
				else	
					DogGame.setCommands(DogGame.unsetValue, 13);
				return;
			}
			if (recordKinds[cell] == 0)
			{
				if (GameBase.currentMode == 2)
					DogGame.setCommands(DogGame.unsetValue, DogGame.unsetValue);
				else	
					DogGame.setCommands(DogGame.unsetValue, 13);
				return;
			}
				
			{
				// Category 2 holds ids up to 9 and category 4 the rest. owned is recomputed on
				// every pass. It is set when the item is in that grid or a world entry of that
				// type exists, the same lookup refundSelected uses.
				if (gridCategory == 8)
				{	
					
					short itemId;
					int i;
					owned = false;
					
					if ((itemId = cells[8][cell * 4 + 2]) <= 9)
						i = 2;
					else
						i = 4;
					
					boolean found = false;
					if (findItem(i, itemId) != -1)
						found = true;
					else if (EntityManager.findSlot(itemId, i) != -1)
						found = true;
					
					if (!found)
						DogGame.setCommands(105, DogGame.unsetValue);
					else
					{	
						owned = true;
						DogGame.setCommands(106, DogGame.unsetValue);
					}
				}	
				else if (gridCategory == 7 || gridCategory == 6)
					DogGame.setCommands(105, DogGame.unsetValue);
				else	
					DogGame.setCommands(171, 13);
			}
		}
	}
	
	public static void showGridMessage(int msg)
	{
		gridMessage = msg;

		// The dialog fills the lower half of the screen: it starts 5 pixels in, is 10 pixels
		// narrower than the screen and one font-1 line shorter than half its height.
		int dialogY = DogGame.screenHeight >> 1;
		int dialogW = DogGame.screenWidth - 10;
		int dialogH = (DogGame.screenHeight >> 1) - DogGame.fonts[1].height;

		char[][] args = new char[4][];

		switch (msg)
		{
		case 0:
			DogGame.setCommands(-1, -1);
			break;

		case 1:
			DogGame.setCommands(105, 13);
			break;

		case 2:
		 {
			 char[] text;
			
			 // Item 55 uses text 220, every other item text 107; the single argument is the
			 // record's extra field, the price that buySelected charges.
			 if (itemIds[selectedCell] == 55)
				 text = DogGame.textFor(220);
			 else
				 text = DogGame.textFor(107);
			 
			 args[0] = Integer.toString(cells[gridCategory][selectedCell * 4 + 3]).toCharArray();
			
			 GameBase.controller.showDialog(text, args, 5, dialogY, dialogW, dialogH, null, 16);
			
			 // Command 166 is shown while the dialog has further pages; the final page offers 105
			 // and 13.
			 if (GameBase.controller.isLastPage())
				 DogGame.setCommands(105, 13);
			 else
				 DogGame.setCommands(166, DogGame.unsetValue);
		 }
		break;

		case 3:
		{
			char[] text = DogGame.textFor(110);
			args[0] = Integer.toString(cells[gridCategory][selectedCell * 4 + 3]).toCharArray();
			
			GameBase.controller.showDialog(text, args, 5, dialogY, dialogW, dialogH, null, 16);
			if (GameBase.controller.isLastPage())
				DogGame.setCommands(106, 13);
			else
				DogGame.setCommands(166, DogGame.unsetValue);			
		}
		break;

		case 4:
			args[0] = DogGame.ownerName;
			
			GameScene.enqueueMessage(108, args, null);
			// Queues the message and then clears the commands through message 0.
			showGridMessage(0);
			break;

		case 5:
			GameScene.enqueueMessage(109, null, null);
			showGridMessage(0);
			break;

		case 6:
			args[0] = DogGame.ownerName;

			// Text 99 or 100 is chosen by GameBase.night; unlike cases 4 and 5 the commands are
			// left unchanged.
			if (GameBase.night == 0)
				GameScene.enqueueMessage(99, args, null);
			else
				GameScene.enqueueMessage(100, args, null);
			break;
		}
	}
	
	/**
	 * Returns 1 when the balance is below the price and 2 when the receiving category is full; in
	 * both cases nothing is charged. Otherwise it returns 0 after charging the price.
	 */
	public static int buySelected()
	{
		short price = cells[gridCategory][selectedCell * 4 + 3];
		
		if (DogGame.timeLimit < price)
			return 1;
		
		boughtItem = cells[gridCategory][selectedCell * 4 + 2];
		
		// Receiving category
		int target = -1;
		
		// Return value
		int out = 0;
		
		boolean release = true;
		
		// Determine receiving item type
		switch (gridCategory)
		{
		case 6:
			target = 0;
			break;
		case 7:
			target = 1;
			break;
		// In category 8, ids up to 9 go to category 2 and ids 10 to 19 to category 4 while staying
		// on offer. Ids 54 and 56 go to category 2 and leave the grid, 57 and other ids leave it
		// with no target, and 55 stays with no target.
		case 8:
		 {
			 short itemId;
			
			 if ((itemId = cells[gridCategory][selectedCell * 4 + 2]) <= 9)
			 {	
				 target = 2;
				 release = false;
			 }
			 else if (itemId <= 19)
			 {	
				 target = 4;
				 release = false;
			 }
			 else if (itemId == 54 || itemId == 56)
			 {
				 target = 2;
			 }
			 else if (itemId == 57)
			 {
			 }
			 else if (itemId == 55)
			 {
				 release = false;
			 }
		 }
		 break;
		default:
		break;
		}
		
		// Receive item
		if (target != -1)
		{
			// Scan for free slot
			int i;
			for (i = 0; i < ItemTable.categorySizes[target] && cells[target][i * 4 + 0] != -1; i++);
			
			if (i >= ItemTable.categorySizes[target])
			{
				GameBase.setOverlay(1);
				return 2;
			}
			
			// Copies the whole record, price field included, into the first free record of the
			// target.
			copyCell(gridCategory, selectedCell * 4, target, i * 4);
		}
		
		// Remove selection
		if (release)
			releaseCell(gridCategory, selectedCell);
		
		// Charged only on success: a price of 30 on a balance of 50 leaves 20.
		DogGame.timeLimit -= price;
		GameBase.setOverlay(1);
		
		return out;
	}
	
	/**
	 * Picks category 2 or 4 by the same id split as updateInput and removes a held kind-7 record
	 * first, or else a world entity of that type, then adds the price back. Returns false and
	 * changes nothing when neither exists.
	 */
	public static boolean refundSelected()
	{	
		short price = cells[gridCategory][selectedCell * 4 + 3];
		
		short itemId;
		int i;
		
		// The item id always comes from row 8, while the price comes from gridCategory.
		if ((itemId = cells[8][selectedCell * 4 + 2]) <= 9)
			i = 2;
		else
			i = 4;
		
		int ti;
		
		// Clear item from inventory
		if ((ti = findItem(i, itemId)) != -1)
		{
			releaseCell(i, ti);
			DogGame.timeLimit += price;
			return true;
		}
		
		// Clear entities from world
		if ((ti = EntityManager.findSlot(itemId, i)) != -1)
		{
			EntityManager.removeEntry(ti, i);
			DogGame.timeLimit += price;
			return true;
		}
		return false;
	}
	
	public static void setMarker(int pt, int px, int py)
	{
		markerFrame = pt;
		markerX = px;
		markerY = py;
	}
	
	/**
	 * Draws the background, the centred title, the price line in mode 2, page arrows when there is
	 * more than one page, and then the current page's pageSize cells in row-major order.
	 */
	public static void paint(Graphics g)
	{
		int left = gridX;
		int top = gridY;
		int cellX = left + gapX;
		int stepX = cellWidth + gapX;
		int stepY = cellHeight;
		
		g.setClip(0, 0, DogGame.screenWidth, DogGame.screenHeight);

		// Proper background and frame
		paintBackground(g);

		int w = DogGame.measureText(DogGame.textFor(titleText), 1);
		DogGame.drawText(g, DogGame.textFor(titleText), 1, gridX + (contentWidth - w >> 1), top);
		
		int i;
		
		// Description message
		if (GameBase.currentMode == 2)
		{
			if ((i = pageIndex * pageSize + cursorIndex) >= slotCount)
				i = -1;
			else if (recordKinds[i] == 0)
				i = -1;
		
			// Price
			if (i != -1)
			{
				char[][] args = new char[1][];
				args[0] = Integer.toString(cells[gridCategory][i * 4 + 3]).toCharArray();
				char[] line;
				 
				// Only the first wrapped line of text 207, with the price as its argument, is
				// drawn near the bottom of the panel.
				w = DogGame.measureText(line = TextResource.wrapText(DogGame.fonts[1], DogGame.textFor(207), DogGame.screenWidth, args)[0], 1);
				DogGame.drawText(g, line, 1, gridX + (contentWidth - w >> 1), gridY + panelHeight - DogGame.fonts[0].height + 0);
			}
		}
		
		// Page marks
		if (pageCount > 1)
		{
			int arrowX = GameBase.uiSprites.frameWidth(0);
			// UI frames 0 and 1 sit one frame width in from each screen edge, centred on the panel
			// vertically.
			GameBase.uiSprites.drawFrame(g, 0, arrowX, gridY + panelHeight / 2, false);
			GameBase.uiSprites.drawFrame(g, 1, DogGame.screenWidth - arrowX, gridY + panelHeight / 2, false);
		}
		
		int column = 0;
		int cellY = top + titleHeight;
		
		// Current page index
		int slot;
		int pageEnd = (slot = pageIndex * pageSize) + pageSize;
		while (slot < pageEnd)
		{
			// Cell background
			int frameW = GameBase.uiSprites.frameWidth(9);
			int frameH = GameBase.uiSprites.frameHeight(9);
			GameBase.uiSprites.drawFrame(g, 9, cellX + frameW / 2, cellY + frameH / 2, false);

			// Cells past slotCount get only their background frame; the position still advances so
			// the grid keeps its shape.
			if (slot >= slotCount)
			{
				cellX += stepX;
				if (++column == columns)
				{
					cellX = left + gapX;
					cellY += stepY;
					column = 0;
				}

				slot++;
			}
			else
			{
				// Access inventory grid
				short drawMode;
				short setIndex;
				
				// Icon 513 splits into mode 512 and object set 1; 1280 gives mode 1280 and set 0.
				// Any other mode draws only the cell background.
				drawMode = (short)(iconCodes[slot] & 0xff00);
				setIndex = (short)(iconCodes[slot] & 0xff);

				// Draw item of different type
				switch (drawMode)
				{
				case 512:
				{
					short frame;

					// Negative ids index ItemTable.specialFrames from 1, so -4 reads specialFrames[3]. A
					// negative frame draws nothing.
					if (itemIds[slot] >= 0)
						frame = EntityManager.typeTable[itemIds[slot]][2];
					else
						frame = ItemTable.specialFrames[Math.abs(itemIds[slot]) - 1];
					
					if (frame >= 0)
						GameScene2.objectSets[setIndex].drawFrame(g, frame, cellX + frameW / 2, cellY + frameH / 2, false);
				}
				break;
				case 1280:
				{
					final int radius = 7;
					int x = 0;
					
					g.setColor(0xf8a28c);
					// Mode 1280 draws a filled disc of radius 7 in the cell centre, then a white
					// 80-degree arc starting at 20 degrees on a smaller circle of radius 4.
					g.fillArc(cellX + frameW / 2 - radius, cellY + frameH / 2 - radius, radius << 1, radius << 1, x, 360);
					
					g.setColor(0xffffff);
					g.drawArc(cellX + frameW / 2 - 4, cellY + frameH / 2 - 4, 8, 8, 20, 80);
				}
				break;
				default:
					break;
				}
				
				cellX += stepX;
				if (++column == columns)
				{
					cellX = left + gapX;
					cellY += stepY;
					column = 0;
				}
				
				slot++;
			}
		}
	}

	/**
	 * Chooses fill colour and border tile from the shown scene's group; a group other than 0 to 2
	 * keeps the defaults set here.
	 */
	public static void paintBackground(Graphics g)
	{
		int color = 0xa3b1a1;
		int tile = 6;

		switch (GameScene2.sceneGroup(GameBase.dog.shownScene))
		{
		case 0:
			color = 0xa3b1a1;
			tile = 7;
			break;
		case 1:
			color = 0xbeb398;
			tile = 8;
			break;
		case 2:
			color = 0x82676d;
			tile = 6;
			break;

		}

		g.setColor(color);
		// Fills a full-width band exactly as high as the panel.
		g.fillRect(0, gridY, DogGame.screenWidth, panelHeight);

		int tileW = GameBase.uiSprites.frameWidth(tile);
		int tileH = GameBase.uiSprites.frameHeight(tile);
		int left = 0;
		int y0 = gridY - tileH / 2;
		int y1 = gridY + panelHeight + tileH / 2 - 1;
		// With a 176-pixel screen and 16-pixel tiles, tiles is 12; the loop runs up to and
		// including that value, so each edge gets 13 tiles.
		int tiles = DogGame.screenWidth / tileW + 1;

		// Loop for x-axis
		int i = 0;
		while (i <= tiles)
		{
			// Top/bottom frame
			GameBase.uiSprites.drawFrame(g, tile, left + tileW * i, y0, false);
			GameBase.uiSprites.drawFrame(g, tile, left + tileW * i, y1, false);

			i++;
		}
	}
	
	static 
	{
	    // Creates the nine category rows as nulls; initCells allocates and fills them.
	    cells = new short[9][];
	}
}
