/*
 * Simulates and draws one building on the map. reset sets it up from the static tables for its
 * type and level, advance runs one simulation tick, and paint and paintDetail draw it on the map
 * and in its info dialog. On each tick, advance caps the per-slot supply in carried by
 * Game.reserves, turns that supply into a step size, and feeds the step to runStage for every
 * recipe at (type << 1) + level; runStage spends and credits Game.resources. A level 0 building is
 * under construction and resets itself to level 1 when its stage completes. load and save read and
 * write the same fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * iconData and iconCache are static, so every instance and the static painting helpers share one
 * set of loaded icon tables. A type has four icon rows, and row r of type t is entry (t << 2) + r.
 */
public final class Building extends GameResources {
  /* resourceSlots and costs are indexed by (type << 2) + (level << 1) + slot; a slot of -1 is unused. */
  public static final int[] limits = new int[]{0, 500, 0, 0, 20000, 0, 0, 0, 500, 0, 0, 0, 0, 0}, resourceSlots = new int[]{-1, -1, -1, -1, 0, 3, 0, 3, 0, 3, -1, -1, 0, 3, -1, -1, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 2, -1, 0, 3, 0, -1}, costs = new int[]{0, 0, 0, 0, 10, 3, 20, 10, 1, 1, 0, 0, 2, 1, 1, 0, 5, 1, 20, 4, 3, 1, 3, 1, 3, 1, 2, 1, 2, 1, 3, 1, 3, 1, 2, 1, 5, 2, 3, 1, 5, 2, 3, 0, 10, 5, 1, 0};

  
  /**
   * Rebuilds all per-instance state for a type and level. load calls it before overwriting the
   * saved fields, so anything it allocates must match what load then reads.
   */
  final void reset(int newType, int newLevel, int x, int y) {
    // Icon tables load once, on the first reset of any building; iconCache holds the four rows of
    // each of the 12 types and is filled lazily by paintIconFrame.
    if (iconData == null) {
      iconData = new byte [12][];
      for (int i = 0; i < 12; i++)
        iconData[i] = readResource(i + 3);
      iconCache = new byte [48][];
    }
    type = newType;
    produced = 0;
    posX = x;
    posY = y;
    level = newLevel;
    accumulator = 0;
    // A cart left over from the previous setup would keep running in Game, so it is removed before
    // the reference is dropped.
    if (cart != null) {
      Game.removeCart(cart);
      cart = null;
    }
    target = null;
    // Type 0 changes the shared recipes[1] entry, so every type 0 building reset afterwards sees
    // the era-dependent list, with a second recipe from era 3 onward.
    if (type == 0) {
      if (Game.era >= 3)
        recipes[1] = (new int[][] {{100, 1, 11, 20, 0, 1}, {200, 1, 12, 10000, 2, 1}});
      else
        recipes[1] = (new int[][] {{100, 1, 11, 20, 0, 1}});
    }
    for (int i = 0; i < 2; i++)
      carried[i] = 0;
    // Both arrays have one entry per recipe of the current type and level. runStage, paintDetail,
    // load and save all index them by recipe.
    stageProgress = new int[recipes[(type << 1) + level].length];
    stageCharges = new int[recipes[(type << 1) + level].length];
    for (int i = 0; i < recipes[(type << 1) + level].length; i++) {
      stageProgress[i] = 0;
      // At level 1, a stage whose first output id is below 5 starts with 0 charges and cannot
      // start until charges are granted. Every other stage gets -1, which runStage treats as
      // unlimited because it only decrements positive counts.
      if (level > 0 && recipes[(type << 1) + level][i][2 + (recipes[(type << 1) + level][i][1] << 1)] < 5)
        stageCharges[i] = 0;
      else
        stageCharges[i] = -1;
    }
    // The detail dialog's selection index depends on this building's slots and recipes, so it is
    // cleared when the selected building is rebuilt.
    if (Game.state == 4 && Game.units[Game.selectedUnit] == this)
      Game.selection = 0;
    if (level == 0)
      state = 0;
    else
      state = 1;
    animFrame = 0;
  }
  
  /**
   * Runs one tick and returns true only when a limited building has produced its full limit.
   */
  public final boolean advance() {
    int slotCount;
    // Counts the leading supply slots in use (0 to 2). The scan stops at the first -1, so a used
    // slot after an unused one is never counted.
    for (slotCount = 0; slotCount < 2 && resourceSlots[(type << 2) + (level << 1) + slotCount] >= 0; slotCount++) {
      /* empty */
    }
    int step;
    if (slotCount > 0) {
      // The step is the smallest supply, scaled to slot 0's cost. With type 1 at level 0 (costs 10
      // and 3) and carried {5, 3}, slot 0 gives 5 and slot 1 gives 3 * 10 / 3 = 10, so the step is
      // 5.
      step = 1000000;
      for (int i = 0; i < slotCount; i++) {
        // carried may never exceed what the shared reserve still holds, and the amount kept is
        // then taken out of that reserve, so later buildings in the same tick see less.
        if (carried[i] > (Game.reserves[resourceSlots[(type << 2) + (level << 1) + i]]))
          carried[i] = (Game.reserves
                [resourceSlots[(type << 2) + (level << 1) + i]]);
        if (step > (carried[i] * costs[(type << 2) + (level << 1)]
                    / costs[(type << 2) + (level << 1) + i]))
          step = (carried[i] * costs[(type << 2) + (level << 1)]
                  / costs[(type << 2) + (level << 1) + i]);
        Game.reserves[resourceSlots[(type << 2) + (level << 1) + i]] -= (carried
                                                                          [i]);
      }
      // A cart only exists while the second slot is supplied. A new one needs level > 0, a seek
      // type of at least 0, resource 3 in the second slot, and Bot.canMove returning at most 0 at
      // the spot above the building.
      if (cart != null && carried[1] <= 0) {
        Game.removeCart(cart);
        cart = null;
      } else if (level > 0 && cart == null && seekTypes[type] >= 0 && slotCount > 1
                 && (resourceSlots[(type << 2) + (level << 1) + 1] == 3)
                 && carried[1] > 0
                 && Bot.canMove(posX, posY - Game.unitHeights[type], 0, null) <= 0) {
        cart = new Bot();
        cart.x = posX;
        cart.y = posY - Game.unitHeights[type];
        Game.addCart(cart);
      }
      if (cart != null) {
        // The target is the building of the seek type with the smallest Manhattan distance; on a
        // tie the first one found is kept. Without a target, the cart is sent back to this
        // building.
        if (target == null) {
          for (int i = 0; i < Game.units.length; i++) {
            if (((Game.units[i]).type == seekTypes[type]
                 && (target == null
                     || (Math.abs(((Game.units[i]).posX) - posX)
                         + Math.abs((((Game.units[i]).posY) - posY))
                         < (Math.abs((target.posX) - posX)
                            + Math.abs((target.posY) - posY))))))
              target = Game.units[i];
          }
          if (target != null)
            cart.setTarget(target);
          else
            cart.setTarget(this);
        }
        // Once the cart reaches its current target point, it alternates between home and the
        // target. If it arrives home with no target, it is removed.
        if (cart.x == cart.targetX && cart.y == cart.targetY) {
          if (cart.target == this) {
            if (target != null)
              cart.setTarget(target);
            else {
              Game.removeCart(cart);
              cart = null;
            }
          } else
            cart.setTarget(this);
        }
      }
    } else
      step = 1;
    // For a level 0 building, stage 0 is its construction, and a zero progress after a true result
    // means the stage has just completed.
    if (level == 0) {
      if (runStage(0, step)) {
        if ((stageProgress[0]) == 0) {
          // Becoming level 1 rebuilds the stage arrays, and the recursive advance runs the new
          // level once in the same tick.
          reset(type, 1, posX, posY);
          accumulator = 0;
          advance();
        } else {
          state = 0;
          // The construction frame grows with progress from 1 to one below the row 0 frame count;
          // that last frame is the finished picture paintAt draws under other states. With 6
          // frames and progress 1000 of 2000, the frame is 1 + 4 * 1000 / 2000 = 3.
          animFrame = (1 + (((iconData[type][0]) - 2) * (stageProgress[0])
                            / (recipes[(type << 1) + level][0][0])));
        }
      }
    } else {
      boolean working = false;
      for (int i = 0; i < recipes[(type << 1) + level].length;
           i++) {
        if (runStage(i, step))
          working = true;
      }
      // The return happens after the stages have run, so the tick that reaches the limit still
      // credits its output.
      if (limits[type] > 0 && produced >= limits[type])
        return true;
      if (working) {
        // The working animation advances in hundredths of a frame. A full step equal to slot 0's
        // cost moves one frame per tick, and a step of 5 against a cost of 10 moves half a frame.
        if (state != 3) {
          state = 3;
          accumulator = 0;
        } else if (slotCount > 0)
          accumulator += step * 100 / costs[(type << 2) + 2 * level];
        else
          accumulator += 100;
        // The counter wraps at the row 3 frame count times 100. Math.max keeps the modulus from
        // being zero when the row has no frames.
        accumulator %= (Math.max(1, (iconData[type][3])) * 100);
        animFrame = accumulator / 100;
      } else {
        int idleState;
        // State 2 marks an idle building that still has supply in slot 0, and state 1 one that has
        // none.
        if (slotCount > 0 && carried[0] > 0)
          idleState = 2;
        else
          idleState = 1;
        // When the state changes, the animation restarts at frame 0. In state 2 it only advances
        // on values of frame whose parity matches posX's.
        if (state != idleState) {
          state = idleState;
          animFrame = 0;
        } else if (state != 2 || frame % 2 == Math.abs(posX) % 2)
          animFrame = (animFrame + 1) % Math.max(1, iconData[type][state]);
      }
    }
    return false;
  }
  
  /**
   * Advances one recipe by the given amount and returns true if the stage was running this call.
   * Inputs are paid once, when a run starts from zero progress, and outputs are paid once, when
   * progress reaches the duration.
   */
  private boolean runStage(int stage, int amount) {
    int[] recipe = (recipes[((type << 1) + level)][stage]);
    // A stage with no charges left can still finish a run that has already started.
    if (amount <= 0 || stageCharges[stage] == 0 && stageProgress[stage] <= 0)
      return false;
    // All inputs are checked before any is spent, so a shortage spends nothing and leaves the
    // stage idle.
    if (stageProgress[stage] == 0) {
      int k;
      for (k = 0; k < recipe[1]
             && (recipe[2 + (k << 1) + 1]
                 <= Game.resources[recipe[2 + (k << 1)]]);
           k++) {
        /* empty */
      }
      if (k < recipe[1])
        return false;
      if (stageCharges[stage] > 0)
        stageCharges[stage]--;
      int input = 0;
      while (input < recipe[1]) {
        Game.resources[recipe[2 + (input << 1)]] -= recipe[2 + (input << 1) + 1];
        input++;
      }
    }
    stageProgress[stage] += amount;
    // Progress beyond the duration is dropped. For example, {80, 1, 9, 35, 3, 1} fed 5 per tick
    // spends 35 of resource 9 on the first tick and credits 1 of resource 3 on the 16th.
    if (stageProgress[stage] >= recipe[0]) {
      for (int k = 2 + (recipe[1] << 1); k < recipe.length; k += 2)
        Game.resources[recipe[k]] += recipe[k + 1];
      stageProgress[stage] = 0;
      // produced counts only the first output's amount, and only for level 1 buildings whose type
      // has a limit.
      if (level > 0 && limits[type] > 0)
        produced += recipe[2 + (recipe[1] << 1) + 1];
    }
    return true;
  }
  
  /**
   * Draws only when the building's box overlaps the view; posY is the bottom anchor, so the box
   * spans unitAnchors[type] pixels above it.
   */
  final void paint(Graphics graphics) {
    if (posX + Game.unitWidths[type] > Game.viewX
        && posX < Game.viewX + screenWidth
        && (posY - Game.unitAnchors[type] < Game.viewY + Game.viewHeight)
        && posY > Game.viewY)
      paintAt(graphics, posX - Game.viewX,
	      posY - Game.unitAnchors[type] - Game.viewY);
  }
  
  /**
   * Any state past construction first draws the finished row 0 frame, then overlays the current
   * state's row and frame.
   */
  private void paintAt(Graphics graphics, int x, int y) {
    paletteMode = 0;
    if (state > 0)
      paintIcon(graphics, x, y, type, 0,
		(iconData[type][0]) - 1);
    paintIcon(graphics, x, y, type, state, animFrame);
  }
  
  /**
   * Bytes 0 to 3 of a type's icon data are the frame counts of its four rows. From byte 4 on,
   * groups of six map a (row, frame) pair to up to two other (row, frame) parts, and a part with a
   * negative row is skipped.
   */
  public static void paintIcon(Graphics graphics, int x, int y,
			       int iconType, int row, int iconFrame) {
    byte[] frames;
    if ((frames = iconData[iconType])[row] <= 0)
      return;
    int k = 4;
    // The scan stops at the first group not below the wanted (row, frame), so groups must be
    // sorted by row and then by frame.
    for (;
	 (k <= frames.length - 6
	  && ((row > frames[k])
	      || ((row == frames[k]) && iconFrame > frames[k + 1])));
	 k += 6) {
      /* empty */
    }
    if (k <= frames.length - 6 && row == frames[k]
	&& iconFrame == frames[k + 1]) {
      for (int part = 2; part <= 4; part += 2) {
	if (frames[k + part] >= 0)
	  paintIconFrame(graphics, iconType, frames[k + part],
			 frames[k + part + 1], x, y);
      }
    } else
      paintIconFrame(graphics, iconType, row, iconFrame, x, y);
  }
  
  /**
   * Draws image frameStarts[index] + iconFrame, moved by bytes 2 and 3 of the frame's four-byte
   * record in the row's cached data. For type 2 row 1, the index is 9, the data resource is 24 and
   * the first image is 253.
   */
  private static void paintIconFrame(Graphics graphics, int iconType, int row,
				     int iconFrame, int x, int y) {
    int index = (iconType << 2) + row;
    if ((iconCache[index]) == null)
      iconCache[index] = readResource(index + 15);
    drawImage(graphics, frameStarts[index] + iconFrame,
	      x + (iconCache[index])[(iconFrame << 2) + 2],
	      y + (iconCache[index])[(iconFrame << 2) + 3], Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Lays out and draws the info dialog. Sizes are measured first in the same order the drawing
   * code later walks, so the two halves must change together.
   */
  final void paintDetail(Graphics graphics) {
    paletteMode = 0;
    // Small screens put the limit caption on one line with its value; large ones use wider gaps
    // and a fixed picture box sized from type 1 plus 28.
    int compact = screenHeight < 140 ? 1 : 0;
    int large = screenWidth >= 176 && screenHeight > 180 ? 1 : 0;
    int gap = large != 0 ? 7 : 1;
    int pad = large != 0 ? 4 : 1;
    int pictureWidth = (Game.unitWidths[large != 0 ? 1 : type]
		 + (large != 0 ? 28 : 0));
    int pictureHeight = (Game.unitAnchors[large != 0 ? 1 : type]
		 + (large != 0 ? 28 : 0));
    int iconSize = getImageWidth(147);
    int slotCount;
    for (slotCount = 0; slotCount < 2
	   && resourceSlots[(type << 2) + (level << 1) + slotCount] >= 0;
	 slotCount++) {
      /* empty */
    }
    int rowHeight = iconSize + 3;
    int sideWidth = 0;
    int sideHeight = 0;
    if (slotCount > 0) {
      sideWidth = getTextWidth(getText(164), 0);
      // The supply column holds a caption and one bar row per used slot.
      sideHeight = slotCount * rowHeight + slotCount * gap + getGlyphHeight(0);
    }
    int recipeCount = recipes[(type << 1) + level].length;
    boolean hasInstant = false;
    for (int r = 0; r < recipeCount; r++) {
      int[] recipe;
      // Recipes with a duration of 1 are not listed as rows; their output icon and amount sit in
      // the column above the supply rows.
      if ((recipe = recipes[(type << 1) + level][r])[0] == 1) {
	hasInstant = true;
	sideWidth = Math.max(sideWidth, (iconSize + getTextWidth((new StringBuffer("")
						       .append(recipe[3])
						       .toString()),
						      0)
				 + 1));
	if (sideHeight > 0)
	  sideHeight += gap + iconSize;
	else
	  sideHeight = iconSize;
      }
    }
    int listHeight = ((recipeCount - (hasInstant ? 1 : 0)) * (rowHeight + gap)
		 + ((recipeCount - (hasInstant ? 1 : 0)) > 0 ? getGlyphHeight(0) + gap
		    : 0));
    int dialogWidth = gap * 2 + pictureWidth + (sideWidth > 0 ? sideWidth + gap : 0);
    for (int r = 0; r < recipeCount; r++) {
      int[] recipe;
      // A row's width allows one icon and a "+" for each id/amount pair, digits for every amount
      // above 1 (odd indices from 3), and the widest right-hand status.
      if ((recipe = recipes[(type << 1) + level][r])[0] > 1) {
	int rowWidth = (gap * 2
		     + ((recipe.length - 2) / 2
			* (iconSize + getTextWidth("+", 0) + 1)));
	for (int k = 3; k < recipe.length; k += 2) {
	  if (recipe[k] > 1)
	    rowWidth += (getTextWidth((new StringBuffer("").append(recipe[k])
				    .toString()),
				   0)
			   + 1);
	}
	int fullWidth = (rowWidth
		     + (Math.max(getImageWidth(175),
				 getTextWidth(getText(135), 0))
			+ 1));
	dialogWidth = Math.max(fullWidth, dialogWidth);
      }
    }
    // The production limit adds a bar row, plus a caption line when the screen is not compact.
    if (limits[type] > 0 && level > 0) {
      if (compact != 0) {
	dialogWidth = Math.max(dialogWidth,
			 getTextWidth((new StringBuffer().append(getText(166)).append
				       (" ").append
				       (limits[type])
				       .toString()),
				      0));
	listHeight += rowHeight + gap;
      } else
	listHeight += getGlyphHeight(0) + rowHeight + gap;
    }
    int dialogHeight = (Math.max(pictureHeight, sideHeight) + gap * 2 + listHeight);
    int dialogX = (screenWidth - dialogWidth) / 2;
    int dialogY = Game.getCenteredY(dialogHeight);
    drawDialog(graphics, dialogX, dialogY, dialogWidth, dialogHeight,
	       getText(105 + type));
    if (large != 0)
      drawBevelBox(graphics,
		   (dialogX + gap
		    + ((dialogWidth - pictureWidth - sideWidth)
		       / (sideWidth > 0 ? 3 : 2))),
		   dialogY + gap * 2, pictureWidth - gap * 2,
		   Math.max(pictureHeight, sideHeight) - gap * 2);
    // Free width is split into thirds when there is a supply column, otherwise in half, and the
    // picture is centred in its share.
    paintAt(graphics,
	      ((dialogX + (pictureWidth - Game.unitWidths[type]) / 2
		+ (dialogWidth - pictureWidth - sideWidth) / (sideWidth > 0 ? 3 : 2))),
	      dialogY + gap + (Math.max(pictureHeight, sideHeight) - Game.unitAnchors[type]) / 2);
    int textOffset = iconSize - getGlyphHeight(0);
    if (slotCount > 0) {
      int sideX = (dialogX + dialogWidth - ((dialogWidth - pictureWidth - sideWidth) / 3 + sideWidth));
      int sideY = dialogY + gap + Math.max(0, pictureHeight - sideHeight) / 2;
      // Room above the supply caption is kept for an instant recipe's output icon.
      if (hasInstant)
	sideY += gap + iconSize;
      graphics.setColor(16777215);
      drawText(graphics, getText(164), sideX + sideWidth / 2, sideY, Graphics.TOP | Graphics.HCENTER, 0);
      sideY += gap + getGlyphHeight(0);
      // Selection indices run over the supply slots first, then over the recipes offset by
      // slotCount.
      for (int s = 0; s < slotCount; s++) {
	if (Game.selection == s)
	  drawFrame(graphics, sideX - pad, sideY - pad,
		    sideWidth + pad * 2, rowHeight + pad * 2);
	paintBar(graphics, sideX, sideY, sideWidth, rowHeight, carried[s],
		 costs[(type << 2) + 2 * level + s]);
	drawImage(graphics,
		  147 + resourceSlots[((type << 2) + (level << 1)
				       + s)],
		  sideX, sideY, Graphics.TOP | Graphics.LEFT);
	// The count's colour shows whether the slot is empty (16733440), partly filled while the
	// reserve still holds some (65280), or otherwise (white).
	if (carried[s] <= 0)
	  graphics.setColor(16733440);
	else if (((carried[s] < (costs[(type << 2) + 2 * level + s]))
		  && (Game.reserves[resourceSlots
				 [(type << 2) + (level << 1) + s]]
		      > 0)))
	  graphics.setColor(65280);
	else
	  graphics.setColor(16777215);
	drawText(graphics, (new StringBuffer("").append(carried[s])
			    .append("/")
			    .append (costs[(type << 2) + 2 * level + s])
			    .toString()),
		 sideX + sideWidth, sideY + textOffset, Graphics.TOP | Graphics.RIGHT, 0);
	sideY += gap + rowHeight;
      }
    }
    int rowY = dialogY + dialogHeight - listHeight;
    int left = dialogX + gap;
    int innerWidth = dialogWidth - gap * 2;
    graphics.setColor(16777215);
    if (listHeight > 0) {
      drawText(graphics, getText(level > 0 ? 165 : 167), screenWidth / 2,
	       rowY, Graphics.TOP | Graphics.HCENTER, 0);
      rowY += getGlyphHeight(0) + gap;
    }
    for (int r = 0; r < recipeCount; r++) {
      int[] recipe;
      // An instant recipe's output is shown only when every used slot is supplied to its full
      // cost.
      if ((recipe = recipes[(type << 1) + level][r])[0] == 1) {
	if (slotCount <= 0
	    || (carried[0] >= costs[(type << 2) + (level << 1)]
		&& (slotCount <= 1
		    || (carried[1]
			>= costs[(type << 2) + (level << 1) + 1]))))
	  {
	    int outY = dialogY + gap + Math
					  .max(0, pictureHeight - sideHeight) / 2;
	    int outX = (left
			 + (((innerWidth - pictureWidth - sideWidth) << 1) / 3
			    + pictureWidth
			    + ((sideWidth - iconSize
				+ (getTextWidth((new StringBuffer("")
						 .append(recipe[3])
						 .toString()),
						0))
				   - 1)
			       / 2)));
	    graphics.setColor(16777215);
	    if (recipe[3] > 1)
	      drawText(graphics, (new StringBuffer("").append(recipe[3])
				  .toString()),
		       outX, outY + textOffset, Graphics.TOP | Graphics.RIGHT, 0);
	    drawImage(graphics, 147 + recipe[2], outX + 1, outY, Graphics.TOP | Graphics.LEFT);
	  }
      } else {
	int cursor = left;
	if (Game.selection == slotCount + r)
	  drawFrame(graphics, cursor - pad, rowY - pad,
		    innerWidth + pad * 2, rowHeight + pad * 2);
	paintBar(graphics, cursor, rowY, innerWidth, rowHeight, stageProgress[r],
		 recipe[0]);
	for (int k = 0; k < recipe[1]; k++) {
	  if (k > 0) {
	    graphics.setColor(16777215);
	    drawText(graphics, "+", cursor, rowY + textOffset, Graphics.TOP | Graphics.LEFT, 0);
	    cursor += getTextWidth("+", 0) + 1;
	  }
	  if (recipe[2 + (k << 1) + 1] > 1) {
	    // An input amount is highlighted when the next run could not start for lack of it; during
	    // a run the inputs are already paid.
	    if (((stageProgress[r] == 0)
		 && (Game.resources[recipe[2 + (k << 1)]]
		     < recipe[2 + (k << 1) + 1])))
	      graphics.setColor(16733440);
	    else
	      graphics.setColor(16777215);
	    drawText(graphics, (new StringBuffer("").append(recipe[2 + (k << 1) + 1])
				.toString()),
		     cursor, rowY + textOffset, Graphics.TOP | Graphics.LEFT, 0);
	    cursor += ((getTextWidth((new StringBuffer("")
				     .append(recipe[2 + (k << 1) + 1])
				     .toString()),
				    0)) + 1);
	  }
	  drawImage(graphics, 147 + recipe[2 + (k << 1)], cursor,
		    rowY, Graphics.TOP | Graphics.LEFT);
	  cursor += iconSize + 1;
	}
	// Outputs are listed only above level 0, joined by "=" after the inputs and by "+" between
	// each other.
	if (level > 0) {
	  for (int k = 2 + 2 * recipe[1]; k < recipe.length; k += 2) {
	    String label = "";
	    if (k > 2 + 2 * recipe[1])
	      label = "+";
	    else if (recipe[1] > 0)
	      label = "=";
	    if (recipe[k + 1] > 1)
	      label = ((new StringBuffer(label).append
			 (recipe[k + 1]).toString()));
	    graphics.setColor(16777215);
	    drawText(graphics, label, cursor, rowY + textOffset, Graphics.TOP | Graphics.LEFT, 0);
	    cursor += (getTextWidth(label, 0)) + 1;
	    drawImage(graphics, 147 + recipe[k], cursor, rowY, Graphics.TOP | Graphics.LEFT);
	    cursor += iconSize + 1;
	  }
	}
	int right = left + innerWidth;
	graphics.setColor(65280);
	// At level 0 the right edge shows the percentage done, for example 1000 of 2000 as "50%",
	// unless nothing is running and no charges remain.
	if (level == 0) {
	  if (stageProgress[r] == 0 && stageCharges[r] == 0)
	    drawImage(graphics, 175, right, rowY, Graphics.TOP | Graphics.RIGHT);
	  else
	    drawText(graphics,
		     (new StringBuffer("").append
		      (100 * stageProgress[r] / recipe[0]).append("%").toString()),
		     right, rowY + textOffset, Graphics.TOP | Graphics.RIGHT, 0);
	} else {
	  String label = null;
	  // A running stage has already spent its charge, so it is counted back. A count of 0 shows
	  // image 175, and a negative (unlimited) count shows text 135.
	  int remaining = stageCharges[r];
	  if (stageProgress[r] > 0 && remaining >= 0)
	    remaining++;
	  if (remaining > 0)
	    label = (new StringBuffer("").append(remaining).toString());
	  else if (remaining == 0)
	    drawImage(graphics, 175, right, rowY, Graphics.TOP | Graphics.RIGHT);
	  else
	    label = getText(135);
	  if (remaining != 0)
	    drawText(graphics, label, right, rowY + textOffset, Graphics.TOP | Graphics.RIGHT, 0);
	}
	rowY += gap + rowHeight;
      }
    }
    // The limit bar shows what is left to produce, limit minus produced, against the full limit.
    if (level > 0 && limits[type] > 0) {
      if (compact == 0) {
	graphics.setColor(16777215);
	drawText(graphics, getText(166), screenWidth / 2, rowY, Graphics.TOP | Graphics.HCENTER, 0);
	rowY += getGlyphHeight(0);
      }
      paintBar(graphics, left, rowY, innerWidth, rowHeight,
	       limits[type] - produced, limits[type]);
      graphics.setColor(16777215);
      if (compact != 0)
	drawText(graphics,
		 (new StringBuffer().append(getText(166)
				   ).append(" ")
		  .append(limits[type] - produced).toString()),
		 screenWidth / 2, rowY, Graphics.TOP | Graphics.HCENTER, 0);
      else
	drawText(graphics,
		 (new StringBuffer("").append(limits[type] - produced)
		  .append("/").append(limits[type]).toString()),
		 screenWidth / 2, rowY + textOffset, Graphics.TOP | Graphics.HCENTER, 0);
    }
  }
  
  /**
   * Draws a two-pixel bar along the bottom of the given box, filled in proportion to value over
   * total. Width 40 with 3 of 10 fills 12 pixels.
   */
  public static void paintBar(Graphics graphics, int x, int y, int width,
			      int height, int value, int total) {
    y += height - 2;
    graphics.setColor(0);
    graphics.fillRect(x, y, width, 2);
    int filled;
    if ((filled = width * value / total) > 0) {
      graphics.setColor(7601984);
      graphics.fillRect(x, y, filled, 1);
      graphics.setColor(5949232);
      graphics.fillRect(x, y + 1, filled, 1);
    }
  }
  
  /**
   * Reads exactly what save writes, in the same order. reset runs first so the arrays have the
   * right length for the saved type and level.
   */
  final void load(DataInputStream stream) throws IOException {
    type = stream.readByte();
    level = stream.readByte();
    posX = stream.readShort();
    posY = stream.readShort();
    // reset also clears produced and carried, so values missing from the stream stay at zero.
    reset(type, level, posX, posY);
    if (limits[type] > 0)
      produced = stream.readShort();
    for (int i = 0; i < 2; i++) {
      if (resourceSlots[(type << 2) + (level << 1) + i] >= 0)
	carried[i] = stream.readByte();
    }
    for (int i = 0; i < recipes[2 * type + level].length; i++) {
      stageProgress[i] = stream.readShort();
      stageCharges[i] = stream.readByte();
    }
    // Only the cart's position is stored. Its target is not, so the next advance finds the nearest
    // target again because reset cleared it.
    if (stream.readBoolean()) {
      cart = new Bot();
      cart.x = stream.readShort();
      cart.y = stream.readShort();
      Game.addCart(cart);
    }
  }
  
  final void save(DataOutputStream stream) throws IOException {
    stream.writeByte(type);
    stream.writeByte(level);
    stream.writeShort(posX);
    stream.writeShort(posY);
    // produced is stored only for limited types. A short holds the largest limit, 20000.
    if (limits[type] > 0)
      stream.writeShort(produced);
    for (int i = 0; i < 2; i++) {
      if (resourceSlots[(type << 2) + (level << 1) + i] >= 0)
	stream.writeByte(carried[i]);
    }
    for (int i = 0; i < recipes[2 * type + level].length; i++) {
      stream.writeShort(stageProgress[i]);
      stream.writeByte(stageCharges[i]);
    }
    // A flag byte tells load whether cart coordinates follow.
    stream.writeBoolean(cart != null);
    if (cart != null) {
      stream.writeShort(cart.x);
      stream.writeShort(cart.y);
    }
  }
  
  /* Per (type << 1) + level: {duration, input count, input id, input amount, ..., output id, output amount, ...}. */
  public static final int[][][] recipes
      = (new int[][][] {null, null, {new int[] {2000, 0}},
			{new int[] {100, 0, 7, 1}},
			{new int[] {60, 1, 7, 30}},
			{new int[] {1, 0, 5, 10}},
			{new int[] {100, 1, 7, 50}},
			{new int[] {80, 1, 9, 35, 3, 1}, new int[] {100, 1, 9, 50, 4, 1},
												{1, 0, 6, 10}},
			{new int[] {500, 1, 8, 2}},
			{new int[] {200, 0, 8, 30}},
			{new int[] {100, 1, 7, 40}},
			{new int[] {18, 1, 8, 3, 10, 3, 9, 80}},
			{new int[] {150, 1, 7, 100}},
			{new int[] {4, 1, 10, 3, 11, 60}},
			{new int[] {100, 1, 7, 50}},
			{new int[] {9, 1, 9, 150, 12, 27}},
			{new int[] {150, 1, 7, 75}},
			{new int[] {40, 0, 13, 1}},
			{new int[] {150, 1, 7, 75}},
			{new int[] {60, 1, 13, 15, 14, 1}},
			{new int[] {150, 1, 7, 75}},
			{new int[] {120, 2, 0, 1, 14, 1, 1, 1}, new int[] {300, 2, 1, 1, 4, 1, 2, 1}},
														{new int[] {6000, 1, 13, 1000}},
														{new int[] {1, 0, 16, 250000}}});
  /**
   * World position; posY is the building's bottom anchor.
   */
  int posX;
  
  int posY;
  
  int type;
  
  int level;
  
  private int produced;
  
  /**
   * 0 under construction, 1 idle, 2 idle with supply in slot 0, 3 working; it also selects the
   * icon row being animated.
   */
  int state;
  
  private int animFrame;
  
  /**
   * Working animation position in hundredths of a frame.
   */
  private int accumulator;
  
  /**
   * The building type each type's cart travels to; a negative value means the type never gets a
   * cart.
   */
  private static int[] seekTypes
      = {-1, -1, -1, -1, -1, 4, 5, 5, -1, 8, -1, -2};
  
  /**
   * Per-slot supply kept from one tick to the next, capped each tick by the matching Game.reserves
   * entry.
   */
  int[] carried = new int [2];
  
  int[] stageProgress;
  
  /**
   * Runs left per recipe stage, with a negative value meaning unlimited.
   */
  int[] stageCharges;
  
  Bot cart;
  
  /**
   * The building the cart shuttles to. It stays set until reset clears it.
   */
  Building target;
  
  public static byte[][] iconData;
  
  /**
   * Per type and row, the four-byte-per-frame records read on first use by paintIconFrame.
   */
  private static byte[][] iconCache;
  
  /**
   * The first image number of each type and row, indexed like iconCache.
   */
  public static final int[] frameStarts
      = {217, 218, 222, 222, 226, 236, 236, 239, 243, 253, 253, 253, 257, 270,
	 271, 271, 274, 277, 278, 283, 287, 299, 301, 305, 310, 321, 324, 327,
	 331, 341, 341, 344, 348, 359, 360, 363, 367, 379, 379, 383, 387, 398,
	 402, 405, 409, 420, 425, 425, 425, 489};
}
