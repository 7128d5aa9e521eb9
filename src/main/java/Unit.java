/*
 * Keeps each unit's recorded path as a Vector of PackedState steps, and lets the game replay,
 * extend and undo that path while tracking what the unit carries. In phase 0, handleInput turns
 * keys into a direction and action, commitAction appends steps through extendPath and marks
 * interactions on the target MapObject, and stepBack or rewind remove them again. Replay walks the
 * steps by stepIndex through loadStep and skipSteps. The static pathLength is shared by every
 * Unit; extendPath and stepBack keep steps.size() one more than pathLength, so the last element is
 * an open step. draw renders each unit differently depending on GameState.phase.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit implements LookupTables
{
    /**
     * 29 rows of 12 byte entries each; rows 15 to 25 and row 28 are all zero.
     */
    public static final byte[][] unitCosts;
    static 
    {
        unitCosts = new byte[29][];
        Unit.unitCosts[0] = new byte[] { 0, 0, 35, 80, 65, 20, 0, 0, 30, 15, 8, 0 };
        Unit.unitCosts[1] = new byte[] { 22, 18, 14, 30, 20, 0, 0, 0, 0, 15, 8, 0 };
        Unit.unitCosts[2] = new byte[] { 0, 55, 35, 55, 45, 25, 0, 0, 0, 15, 8, 0 };
        Unit.unitCosts[3] = new byte[] { 25, 20, 17, 15, 0, 0, 0, 0, 0, 15, 8, 0 };
        Unit.unitCosts[4] = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10 };
        Unit.unitCosts[5] = new byte[] { 14, 8, 0, 20, 0, 0, 0, 0, 0, 15, 8, 0 };
        Unit.unitCosts[6] = new byte[] { 0, 0, 0, 0, 0, 0, 50, 30, 15, 0, 0, 0 };
        Unit.unitCosts[7] = new byte[] { 15, 10, 8, 12, 0, 0, 30, 0, 0, 15, 8, 0 };
        Unit.unitCosts[8] = new byte[] { 25, 20, 17, 15, 0, 0, 0, 0, 0, 15, 8, 0 };
        Unit.unitCosts[9] = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 8, 0 };
        Unit.unitCosts[10] = new byte[] { 17, 11, 0, 20, 0, 0, 0, 0, 0, 15, 8, 0 };
        Unit.unitCosts[11] = new byte[] { 15, 10, 0, 0, 0, 0, 0, 0, 0, 15, 8, 0 };
        Unit.unitCosts[12] = new byte[] { 0, 0, 35, 70, 20, 15, 0, 0, 25, 15, 8, 0 };
        Unit.unitCosts[13] = new byte[] { 14, 8, 0, 20, 0, 0, 0, 0, 0, 15, 8, 0 };
        Unit.unitCosts[14] = new byte[] { 20, 15, 15, 30, 0, 0, 0, 0, 0, 15, 8, 0 };
        Unit.unitCosts[15] = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        Unit.unitCosts[16] = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        Unit.unitCosts[17] = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        Unit.unitCosts[18] = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        Unit.unitCosts[19] = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        Unit.unitCosts[20] = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        Unit.unitCosts[21] = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        Unit.unitCosts[22] = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        Unit.unitCosts[23] = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        Unit.unitCosts[24] = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        Unit.unitCosts[25] = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        Unit.unitCosts[26] = new byte[] { 17, 10, 0, 20, 0, 0, 0, 0, 0, 15, 8, 0 };
        Unit.unitCosts[27] = new byte[] { 17, 10, 0, 20, 0, 0, 0, 0, 0, 15, 8, 0 };
        Unit.unitCosts[28] = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        // Sized 5 and indexed by kind in loadStep and restart, so kind must stay below 5.
        Unit.turnCounts = new int[5];
    }
    
    public final byte kind;
    /**
     * reset leaves exactly one step here, placed at the base cell.
     */
    public final Vector steps;
    public byte x;
    public byte y;
    /**
     * Column index into GameState.directionDeltas; handleInput only ever sets 0 to 3.
     */
    public byte direction;
    /**
     * Action 1 advances the position by the direction delta in extendPath and makes draw slide the
     * unit; actions 3, 4 and 5 are the ones isInteraction treats as needing a target.
     */
    public byte action;
    public byte frame;
    public boolean busy;
    /**
     * While this is positive, draw drops the movement slide and takes its frame from frameTable
     * row 15 or 14.
     */
    public short effectTimer;
    public byte weight;
    /**
     * Set from weight inside draw while the selected unit stands on the base cell; commitAction
     * compares it against capacity.
     */
    public byte savedWeight;
    public short stepIndex;
    public MapObject target;
    /**
     * Indexed by target.content in transferGain, so content values must stay below 6.
     */
    public final short[] gains;
    public final byte[] items;
    public byte selectedItem;
    /**
     * Shared by every Unit: the count of committed steps in the path being edited, which is also
     * the index of its open trailing step.
     */
    public static short pathLength;
    /**
     * Written by canMove as a side effect, so callers can read the cell it just checked.
     */
    public static int targetX;
    public static int targetY;
    public static int[] turnCounts;
    
    /**
     * clearItems(false) runs once the arrays exist, so the slots start at 116 rather than 0 and
     * weight starts at 0, with no gold refunded.
     */
    public Unit(final byte kind) {
        this.steps = new Vector();
        this.gains = new short[6];
        this.items = new byte[3];
        this.kind = kind;
        this.clearItems(false);
    }
    
    /**
     * Only turnCounts[0] is cleared here; restart clears the entry for this unit's own kind.
     */
    public final void reset() {
        Unit.turnCounts[0] = 0;
        this.x = GameState.baseX;
        this.y = GameState.baseY;
        this.effectTimer = 0;
        this.steps.removeAllElements();
        this.steps.addElement(new PackedState(this.x, this.y, (byte)0, (byte)0, (byte)0));
    }
    
    /**
     * controlMode 3 forces action 2. controlMode 2 plays scriptedSteps[kind][turnCounts[kind]],
     * idling when the unit is on the base cell or once the count reaches 3. Any other mode reads
     * steps[stepIndex], moving the unit only when moveToStep is set, and falls back to action 0
     * past the end of the list.
     */
    public final void loadStep(final boolean moveToStep) {
        if (GameState.controlMode == 3) {
            this.action = 2;
            return;
        }
        if (GameState.controlMode == 2) {
            if (this.x == GameState.baseX && this.y == GameState.baseY) {
                this.action = 0;
                return;
            }
            if (Unit.turnCounts[this.kind] < 3) {
                this.action = GameState.scriptedSteps[this.kind][Unit.turnCounts[this.kind]].getAction();
                this.direction = GameState.scriptedSteps[this.kind][Unit.turnCounts[this.kind]].getDirection();
            }
            else {
                this.action = 0;
            }
        }
        else if (this.steps.size() > 0 && this.stepIndex < this.steps.size()) {
            final PackedState packedState = (PackedState)this.steps.elementAt(this.stepIndex);
            this.action = packedState.getAction();
            if (moveToStep) {
                this.x = packedState.x;
                this.y = packedState.y;
            }
            this.direction = packedState.getDirection();
            this.selectedItem = packedState.getItem();
        }
        else {
            this.action = 0;
        }
    }
    
    private PackedState currentStep() {
        return this.getStep(this.stepIndex);
    }
    
    /**
     * Returns null for an empty list or for an index at or past the end.
     */
    public final PackedState getStep(final int index) {
        if (this.steps.size() > 0 && index < this.steps.size()) {
            return (PackedState)this.steps.elementAt(index);
        }
        return null;
    }
    
    /**
     * Fills count steps starting at the open step steps[pathLength] with the current action,
     * direction, item and running position, appending a fresh open step after each one; only
     * action 1 advances the position. Example: size 1, pathLength 0, count 2, action 1: steps[0]
     * gets the start cell, the appended steps[1] is then filled with the cell one delta on, and
     * steps[2] is appended two deltas on, leaving size 3.
     */
    public final void extendPath(final byte count) {
        byte x = this.x;
        byte y = this.y;
        for (int i = 0; i < count; ++i) {
            final PackedState packedState = (PackedState)this.steps.elementAt(Unit.pathLength + i);
            packedState.x = x;
            packedState.y = y;
            packedState.setAction(this.action);
            packedState.setDirection(this.direction);
            packedState.setItem(this.selectedItem);
            if (this.action == 1) {
                x += GameState.directionDeltas[0][this.direction];
                y += GameState.directionDeltas[1][this.direction];
            }
            this.steps.addElement(new PackedState(x, y, (byte)0, this.direction, (byte)0));
        }
    }
    
    /**
     * Undoes the last committed run of identical steps. It first loads steps[pathLength - 1],
     * moving the unit there only if that is step 0. If that step is an interaction with a target,
     * it notes which of the target's step markers may need clearing; action 5 also unmarks and
     * removes the object placed on the unit's cell.
     */
    public final void stepBack() {
        this.stepIndex = (short)(Unit.pathLength - 1);
        final boolean atStart = this.stepIndex == 0;
        this.loadStep(atStart);
        final byte prevAction = this.action;
        final byte prevDirection = this.direction;
        final int oldLength = Unit.pathLength;
        int clearItemStep = 0;
        int clearTakenStep = 0;
        if (this.isInteraction()) {
            this.target = GameState.findTarget(this);
            if (this.target != null) {
                switch (this.action) {
                    case 3: {
                        clearTakenStep = 1;
                        break;
                    }
                    case 4: {
                        clearItemStep = 1;
                        break;
                    }
                    case 5: {
                        clearItemStep = 1;
                        this.target = (MapObject)GameState.placedObjects.get(GameState.cellKey(this.x, this.y));
                        GameState.markCells(this.x, this.y, true, true, this.stepIndex + 1 + 5, this.target.content == 114, false);
                        if (this.target.content == 114) {
                            GameState.markCells(this.x, this.y, true, true, this.stepIndex + 1 + 5, this.target.content == 114, true);
                        }
                        GameState.placedObjects.remove(GameState.cellKey(this.x, this.y));
                        break;
                    }
                }
            }
        }
        // The condition holds on entry because prevAction and prevDirection were just copied, so
        // every call removes at least one step, which rewind relies on to finish. Each pass drops
        // the open step, reloads the new last step and rewrites it as an open step with action 0.
        // For a move (action 1) the delta is added back so the open step holds the cell where that
        // move ended. Actions 1 and 2 end the run.
        while (this.action == prevAction && this.direction == prevDirection) {
            this.busy = true;
            --Unit.pathLength;
            this.steps.removeElementAt(Unit.pathLength);
            this.stepIndex = Unit.pathLength;
            if (this.stepIndex > 0) {
                --this.stepIndex;
            }
            this.loadStep(!atStart);
            if (this.action == 1) {
                this.stepIndex = Unit.pathLength;
                this.x += GameState.directionDeltas[0][this.direction];
                this.y += GameState.directionDeltas[1][this.direction];
            }
            if (this.action == 2) {
                this.stepIndex = Unit.pathLength;
            }
            final PackedState step = (PackedState)this.steps.elementAt(Unit.pathLength);
            step.x = this.x;
            step.y = this.y;
            step.setAction((byte)0);
            step.setDirection(this.direction);
            step.setItem(this.selectedItem);
            if (this.action == 1 || this.action == 2) {
                break;
            }
        }
        this.busy = false;
        // A marker is cleared only when it lies in the removed range (pathLength, oldLength]. With
        // oldLength 10 and pathLength now 7, an itemStep of 9 becomes 0 while an itemStep of 5 is
        // kept.
        if (clearItemStep != 0 && this.target.itemStep > Unit.pathLength && this.target.itemStep <= oldLength) {
            this.target.itemStep = 0;
        }
        if (clearTakenStep != 0 && this.target.takenStep > Unit.pathLength && this.target.takenStep <= oldLength) {
            this.target.takenStep = 0;
        }
    }
    
    /**
     * stepBack expects pathLength to point at the last element, so pathLength is recomputed from
     * the list size before each call. The loop stops with one step left, and reset then puts the
     * unit back on the base cell.
     */
    public final void rewind() {
        while (this.steps.size() > 1) {
            Unit.pathLength = (short)(this.steps.size() - 1);
            this.stepBack();
        }
        this.reset();
    }
    
    /**
     * Puts the unit on step 0 for replay and clears its transient state; if the path is empty,
     * position and frame are left as they were.
     */
    public final void restart() {
        Unit.turnCounts[this.kind] = 0;
        this.stepIndex = 0;
        final PackedState currentStep = this.currentStep();
        this.action = 0;
        if (currentStep != null) {
            this.x = currentStep.x;
            this.y = currentStep.y;
            this.frame = 0;
        }
        this.busy = false;
        this.target = null;
        this.effectTimer = 0;
        this.updateWeight();
    }
    
    /**
     * Loads a step and advances while the previously loaded step still matches the given action
     * and direction. The loop exits one past the first step that does not match, and the final
     * decrement leaves stepIndex on that step. If the current action does not match on entry,
     * nothing is loaded and stepIndex just drops by one.
     */
    public final void skipSteps(final byte stepAction, final byte stepDirection) {
        while (this.action == stepAction && this.direction == stepDirection) {
            this.loadStep(false);
            ++this.stepIndex;
        }
        --this.stepIndex;
    }
    
    /**
     * In phase 0, pathLength grows by count in total. The increase is split around recordAction,
     * so that call sees pathLength + count - 1. Interaction markers on the target then store the
     * new pathLength, and action 5 registers a new MapObject on the unit's cell with itemStep set
     * 5 beyond it.
     */
    public final void commitAction(final byte count, final boolean record) {
        this.busy = true;
        if (GameState.phase == 0) {
            // A second object cannot be placed on an occupied cell; a message is shown and no step
            // is recorded.
            if (this.action == 5 && GameState.placedObjects.containsKey(GameState.cellKey(this.x, this.y))) {
                Game.showMessage((byte)0, null, (short)172, null, new short[] { 126 }, (short)137);
                return;
            }
            this.extendPath(count);
            Unit.pathLength += count - 1;
            GameState.recordAction(this, record);
            ++Unit.pathLength;
            if (this.isInteraction() && this.target != null) {
                switch (this.action) {
                    case 3: {
                        this.target.takenStep = Unit.pathLength;
                        GameState.updateState();
                        // A warning is set only for a target that has content and a positive
                        // variant, whose resource count is used up, and whose weight would push
                        // savedWeight over capacity. Message 186 is chosen when the room left
                        // after current items is also too small, otherwise 185. Example: capacity
                        // 10, savedWeight 6, resource weight 5: 11 exceeds 10; items weighing 3
                        // leave 7, which fits, giving 185; items weighing 7 leave 3, giving 186.
                        if (this.target.content != 0 && this.target.variant > 0 && GameState.resourceCounts[this.target.content] <= 0 && this.savedWeight + GameState.resourceStats[this.target.content][1] > GameState.unitStats[this.kind][0]) {
                            if (GameState.unitStats[this.kind][0] - this.computeWeight() < GameState.resourceStats[this.target.content][1]) {
                                GameState.pendingMessage = 186;
                                break;
                            }
                            GameState.pendingMessage = 185;
                        }
                        break;
                    }
                    case 4: {
                        this.target.itemStep = Unit.pathLength;
                        GameState.updateState();
                        // Same warning as for action 3, applied only when the selected item code
                        // is 115.
                        if (this.items[this.selectedItem] == 115 && this.target.content != 0 && this.target.variant > 0 && GameState.resourceCounts[this.target.content] <= 0 && this.savedWeight + GameState.resourceStats[this.target.content][1] > GameState.unitStats[this.kind][0]) {
                            if (GameState.unitStats[this.kind][0] - this.computeWeight() < GameState.resourceStats[this.target.content][1]) {
                                GameState.pendingMessage = 186;
                                break;
                            }
                            GameState.pendingMessage = 185;
                        }
                        break;
                    }
                    case 5: {
                        this.target = new MapObject((byte)9, this.x, this.y, this.direction, (byte)1, this.items[this.selectedItem], (byte)0);
                        GameState.markCells(this.x, this.y, true, false, Unit.pathLength + 5, this.target.content == 114, false);
                        if (this.target.content == 114) {
                            GameState.markCells(this.x, this.y, true, false, Unit.pathLength + 5, this.target.content == 114, true);
                        }
                        GameState.placedObjects.put(GameState.cellKey(this.x, this.y), this.target);
                        this.target.itemStep = (short)(Unit.pathLength + 5);
                        GameState.updateState();
                        break;
                    }
                }
            }
        }
        // In phase 1, a placed object is created without touching the path, and count is stored in
        // its first counter.
        if (GameState.phase == 1 && this.action == 5) {
            this.target = new MapObject((byte)9, this.x, this.y, this.direction, (byte)0, this.items[this.selectedItem], (byte)0);
            GameState.placedObjects.put(GameState.cellKey(this.x, this.y), this.target);
            this.target.counts[0] = count;
        }
    }
    
    public final boolean isInteraction() {
        return this.action == 4 || this.action == 5 || this.action == 3;
    }
    
    /**
     * Adds the target's variant to gains[content] and the resource weight to weight when the free
     * capacity, unitStats[kind][0] - weight, is at least that weight; capacity 12, weight 8 and
     * resource weight 4 fit exactly. Otherwise it sets the target's second counter to 8, shows a
     * message and returns false. A target without content or variant returns false with no
     * message.
     */
    public final boolean transferGain() {
        if (this.target.content != 0 && this.target.variant > 0) {
            if (GameState.unitStats[this.kind][0] - this.weight >= GameState.resourceStats[this.target.content][1]) {
                this.gains[this.target.content] += this.target.variant;
                this.weight += GameState.resourceStats[this.target.content][1];
                return true;
            }
            this.target.counts[1] = 8;
            Game.showMessage((byte)0, new byte[] { 5, this.kind }, (short)184, null, new short[] { 126 }, (short)(41 + this.kind));
        }
        return false;
    }
    
    /**
     * Checks only that the next cell along the direction lies within the map; targetX and targetY
     * hold that cell even when it is out of bounds.
     */
    public final boolean canMove() {
        Unit.targetX = this.x + GameState.directionDeltas[0][this.direction];
        Unit.targetY = this.y + GameState.directionDeltas[1][this.direction];
        return Unit.targetX >= 0 && Unit.targetX < GameState.mapWidth && Unit.targetY >= 0 && Unit.targetY < GameState.mapHeight;
    }
    
    /**
     * With refund set, each slot holding neither 116 nor 0 returns column 0 of its itemTable row
     * to Game.gold before the slot is reset.
     */
    public final void clearItems(final boolean refund) {
        for (int i = 0; i < 3; ++i) {
            if (refund && this.items[i] != 116 && this.items[i] != 0) {
                Game.gold += Game.itemTable[Game.itemIndex(this.items[i])][0];
            }
            this.items[i] = 116;
        }
        this.weight = 0;
    }
    
    /**
     * Index 0 is left untouched.
     */
    public final void clearGains() {
        for (int i = 1; i < this.gains.length; ++i) {
            this.gains[i] = 0;
        }
    }
    
    public final void updateWeight() {
        this.weight = this.computeWeight();
    }
    
    /**
     * Sums column 1 of the itemTable row for every slot holding neither 0 nor 116.
     */
    public final byte computeWeight() {
        byte total = 0;
        for (int i = 0; i < 3; ++i) {
            if (this.items[i] != 0) {
                if (this.items[i] != 116) {
                    total += Game.itemTable[Game.itemIndex(this.items[i])][1];
                }
            }
        }
        return total;
    }
    
    /**
     * A moving unit slides from its cell by 24 * frame / 12 pixels along its direction, so frame 6
     * gives 12 pixels, half a 24-pixel cell. An interacting unit with a target instead shifts by
     * its target type's column 6 entry in byteTable, replacing the slide.
     */
    public final void draw(final Graphics graphics) {
        int dx = 0;
        int dy = 0;
        if (this.action == 1 && this.effectTimer <= 0) {
            dx = GameState.directionDeltas[0][this.direction] * (24 * this.frame / 12);
            dy = GameState.directionDeltas[1][this.direction] * (24 * this.frame / 12);
        }
        if (this.isInteraction() && this.target != null) {
            dx = GameState.directionDeltas[0][this.direction] * LookupTables.byteTable[this.target.type][6];
            dy = GameState.directionDeltas[1][this.direction] * LookupTables.byteTable[this.target.type][6];
        }
        final int screenX = GameState.originX + this.x * 24 + dx;
        final int screenY = GameState.originY + this.y * 24 + dy;
        // In phase 1, a unit standing still on the base cell is not drawn, and vertical motion
        // onto or off the base cell sets overlapUp or overlapDown.
        if (GameState.phase == 1) {
            if (GameState.baseX == this.x && GameState.baseY == this.y) {
                if (dx == 0 && dy == 0) {
                    return;
                }
                if (dy < 0) {
                    GameState.overlapUp = true;
                }
                else if (dy > 0) {
                    GameState.overlapDown = true;
                }
            }
            if (GameState.baseX == this.x + GameState.directionDeltas[0][this.direction] && GameState.baseY == this.y + GameState.directionDeltas[1][this.direction]) {
                if (dy < 0) {
                    GameState.overlapDown = true;
                }
                else if (dy > 0) {
                    GameState.overlapUp = true;
                }
            }
            // While effectTimer runs, the frame comes from row 15, or from row 14 unshifted when
            // the first entries of rows 14 and 15 are equal. Otherwise it comes from the action's
            // row, or for action 4 from the row named in column 3 of the held item's itemTable
            // entry. direction << 2 adds 4 frames per direction.
            GameUtil.drawGlyphAt(graphics, (byte)1, (this.effectTimer > 0) ? ((GameState.frameTable[15][0] == GameState.frameTable[14][0]) ? GameState.frameTable[14][0] : (GameState.frameTable[15][0] + (this.direction << 2))) : (GameState.frameTable[(this.action == 4) ? Game.itemTable[Game.itemIndex(this.items[this.selectedItem])][3] : this.action][this.frame] + (this.direction << 2)), screenX, screenY);
            if (GameState.selectedUnit != null && GameState.selectedUnit.kind == this.kind) {
                GameUtil.drawGlyphAt(graphics, (byte)1, 7, screenX, screenY);
            }
        }
        else {
            // Outside phase 1, each unit is offset by its kind in pixels so units on one cell do
            // not fully cover each other; the selection marker appears only once frameCounter
            // passes 6 and the unit is not busy.
            GameUtil.drawGlyphAt(graphics, (byte)50, this.direction, screenX + this.kind, screenY + this.kind);
            if (GameState.selectedUnit != null && GameState.selectedUnit.kind == this.kind && Game.frameCounter > 6 && !this.busy) {
                GameUtil.drawGlyphAt(graphics, (byte)51, GameState.selectedUnit.kind - 1, screenX + 12 - 3 + this.kind, screenY + 12 - 3 + this.kind);
                // savedWeight is refreshed here, during drawing, whenever the selected unit is on
                // the base cell.
                if (GameState.selectedUnit.x == GameState.baseX && GameState.selectedUnit.y == GameState.baseY) {
                    GameState.selectedUnit.savedWeight = GameState.selectedUnit.weight;
                }
            }
        }
    }
    
    /**
     * Returns true only when a move starts; the path stops growing at 599 committed steps.
     */
    public final boolean handleInput() {
        if (Unit.pathLength >= 599) {
            return false;
        }
        boolean hasDirection = false;
        int key;
        // 999999 marks that no key press is pending
        if (Game.pressedKey == 999999) {
            key = MM.canvas.mapHeldKey(Game.heldKey);
        }
        else {
            // A fresh press takes priority over a held key and clears the held key.
            Game.heldKey = 999999;
            key = MM.canvas.mapKey(Game.pressedKey);
        }
        // Game key codes 2, 3, 4 and 5 set directions 1, 3, 0 and 2; any other code leaves the
        // direction alone and sets action 2.
        switch (key) {
            case 2: {
                this.direction = 1;
                hasDirection = true;
                break;
            }
            case 3: {
                this.direction = 3;
                hasDirection = true;
                break;
            }
            case 4: {
                this.direction = 0;
                hasDirection = true;
                break;
            }
            case 5: {
                this.direction = 2;
                hasDirection = true;
                break;
            }
        }
        if (hasDirection) {
            // If the move is blocked while the unit is already moving, the unit stops and the
            // pending press is consumed; from rest, the block is passed to
            // GameState.handleBlocked. A free cell that canEnter rejects just stops the unit.
            if (GameState.isBlocked(this, GameState.phase == 0)) {
                if (this.action == 1) {
                    this.action = 2;
                    Game.pressedKey = 999999;
                }
                else {
                    GameState.handleBlocked(this);
                }
            }
            else if (GameState.canEnter(this, GameState.phase == 0)) {
                this.action = 1;
                return true;
            }
            else {
                this.action = 2;
            }
        }
        else {
            this.action = 2;
        }
        return false;
    }
}
