/*
 * Models the game's entities in one mutable class whose integer kind selects the behaviour: thrown
 * items (238), effects (239), kind 241 driven by tickCamera, terminals (242), barriers (243),
 * lifts (244), mines (245), pickups (246), triggers (250), guards (251) and the player (255).
 * update, draw, isOnScreen and canRemove branch on kind, and the player is driven separately
 * through tickPlayer and drawPlayer. Positions are 16.16 fixed point: posX >> 16 is a map column,
 * and one pixel is 4096 units, so a cell is 16 pixels. Sweep helpers in PrometheusMidlet return
 * collision bits and leave their corrected step in the shared statics hitX and hitY, so each sweep
 * must be followed at once by the line that reads them. The static lift is shared by all instances
 * and names the lift the player stands on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Several fields change meaning with kind. A lift keeps its travel bounds in kindIndex and
 * stateTimer and its previous posY in sequenceId. A lift and a kind-241 actor both keep a 0..65536
 * progress or sweep value in velocityY and its per-tick step in velocityX.
 */
public final class Actor {
   public int kind;
   /**
    * For the player and for guards the state number usually doubles as the animation sequence
    * index, through setStateAndRefresh. For terminals and barriers it is the frame that gets
    * drawn.
    */
   public int state;

   /**
    * Drawing and the default isOnScreen treat (posX, posY) as the bottom centre of the sprite.
    */
   public int posX;
   public int posY;
   /**
    * Distance moved per tick, in the same fixed-point units as the position.
    */
   public int velocityX;
   public int velocityY;

   public int spriteId;     // current sprite id; draw frame derived from (frameTableId, sequenceId, frameIndex)
   public int frameTableId; // current frame-table id
   public int sequenceId;   // current animation sequence id within the frame table

   /**
    * Bit 1 is the mirror flag. The high bits (Integer.MIN_VALUE, 1073741824, 536870912) mean
    * different things for each kind, as the tick methods show.
    */
   public int flags;
   /** Group of devices that a terminal switches: the low five bits of the spawn parameter. */
   public int deviceGroup;
   /**
    * Draw size of the first frame of the current sequence, in fixed units. probeMove and
    * probeCollision use scaledY as the box height.
    */
   public int scaledX;
   public int scaledY;
   /**
    * Anchor-relative offset of the frame's top-left corner. sees() adds offsetY to another actor's
    * posY to find the top of its box.
    */
   public int offsetX;
   public int offsetY;
   /**
    * Counts ticks since the last state change. Thrown items use it as a fuse that counts down, and
    * lifts use it to hold their end Y.
    */
   public int stateTimer;
   /** Current frame within the animation sequence. */
   public int frameIndex;
   /** Subtype of the actor kind. */
   public int kindIndex;
   /**
    * Filled from the sprite by setSpriteId, then overwritten by several init methods, for example
    * to 32768 (half a cell) for the player.
    */
   public int width;
   public int height;
   /** 0 = normal, 2 = mirrored. */
   public int facing;

   /**
    * Within this class it is only read, in initCamera's diagnostic print.
    */
   public int id;

   /**
    * Ticks until a kind-241 actor may spawn another guard. spotPlayer sets it to 120 and
    * tickCamera counts it down while active.
    */
   private int cooldown;

   /**
    * Indexed by a thrown item's kindIndex (0 or 1). initThrown loads the value into stateTimer.
    */
   public static final int[] fuseTicks = {24, 24};
   /**
    * Blast size in cells. explode shifts it left by 16, so type 1 gives 8 << 16 = 524288.
    */
   public static final int[] blastRadius = {1, 8};
   /**
    * Per-tick vertical steps. Pulling up (state 19) subtracts them in order; hanging down (state
    * 26) adds them in reverse order.
    */
   private static final int[] jumpOffsets = {30037, 27306, 13653};
   /** Lift the player currently rides on, or null. */
   public static Actor lift;
   /**
    * Guard health, set to 3 by initGuard and reduced by takeDamage.
    */
   public int hitPoints;
   /**
    * Ticks of investigation left for a guard, starting at 108.
    */
   public int retryCounter;
   /** Camera that called this guard, or null. */
   public Actor caller;
   /**
    * End point of the kind-241 sight line, clipped at the first solid cell by updateTargetPoint.
    */
   public int targetX;
   public int targetY;
   /**
    * Five kinds answer with a kind-specific test; any other kind answers true.
    */
   public final boolean canRemove() {
      if(kind == 241) {
         return isOpen();
      } else if(kind == 251) {
         return isAlive();
      } else if(kind == 242) {
         return isUnused();
      } else if(kind == 243) {
         return isStateZero();
      } else if(kind == 244) {
         return isBelowHalf();
      } else {
         return true;
      }
   }

   /**
    * Keeps only bits 0..4 (range 0..31). initCamera reads bits 5..7 of the same parameter as its
    * type.
    */
   private void setDeviceGroup(int deviceGroup) {
      this.deviceGroup = deviceGroup & 0x1f;
   }

   /**
    * The view box is 128 << 12 by 160 << 12, which is 128 by 160 pixels or 8 by 10 cells. Three
    * kinds use their own boxes; the default box hangs from the bottom centre.
    */
   public final boolean isOnScreen() {
      if(kind == 241) {
         return isInReach();
      } else if(kind == 243) {
         return isInPlayArea();
      } else if(kind == 244) {
         return isInZone();
      } else {
         int actorW = width;
         int actorH = height;
         int actorX0 = posX - actorW / 2;
         int actorY0 = posY - actorH;
         return PrometheusMidlet.rectsOverlap(PrometheusMidlet.viewX, PrometheusMidlet.viewY, 128 << 12, 160 << 12, actorX0, actorY0, actorW, actorH);
      }
   }

   /**
    * Refreshes width and height from the new sprite, so it must run before any line that reads
    * them; initTerminal and initEffect depend on this.
    */
   private void setSpriteId(int spriteId) {
      this.spriteId = spriteId;
      updateSpriteBounds();
   }

   /**
    * Starts at sequence 0, which also recomputes the frame bounds.
    */
   private void setFrameTable(int frameTableId) {
      this.frameTableId = frameTableId;
      setFrameSequence(0);
   }

   /**
    * The sprite is set first so that the bounds computed by setFrameTable come from the new image.
    */
   private void setSprite(int spriteId, int frameTableId) {
      setSpriteId(spriteId);
      setFrameTable(frameTableId);
   }

   /**
    * Bounds are recomputed only here, on a sequence change, and not on each advanceFrame, so
    * scaledX/Y and offsetX/Y describe frame 0 of the sequence.
    */
   private void setFrameSequence(int animIndex) {
      sequenceId = animIndex;
      frameIndex = 0;
      updateBoundsFromPos();
   }

   /**
    * Re-entering a state that uses the same sequence keeps the current frame instead of restarting
    * the animation.
    */
   private void setSequenceIfChanged(int animIndex) {
      if (sequenceId != animIndex) {
         setFrameSequence(animIndex);
      }
   }

   /**
    * Pixel sizes become fixed point: a 16-pixel frame gives (16 << 16) / 16 = 65536, one cell.
    * facing is passed, so mirrored images report their own size.
    */
   private void updateSpriteBounds() {
      int imageId = PrometheusMidlet.ensureFrameSet(spriteId);
      width = (PrometheusMidlet.frameSizeFor(imageId, facing) << 16) / 16;
      height = (PrometheusMidlet.frameSizeRotated(imageId, facing) << 16) / 16;
   }

   private void updateBoundsFromPos() {
      int imageId = PrometheusMidlet.ensureFrameSet(spriteId);
      int frameIdx = PrometheusMidlet.sequenceFrame(PrometheusMidlet.ensureAnimTable(frameTableId), sequenceId, frameIndex);
      int baseX = PrometheusMidlet.frameDrawWidth(imageId, frameIdx, facing);
      int baseY = PrometheusMidlet.frameDrawHeight(imageId, frameIdx, facing);
      scaledX = (baseX << 16) / 16;
      scaledY = (baseY << 16) / 16;
      int collX = -PrometheusMidlet.frameDrawX(imageId, frameIdx, facing);
      int collY = -PrometheusMidlet.frameDrawY(imageId, frameIdx, facing);
      // Subtracting half the base width and the full base height measures the offset from the
      // bottom-centre anchor that draw uses.
      collX -= PrometheusMidlet.frameBaseWidth(imageId) / 2;
      collY -= PrometheusMidlet.frameBaseHeight(imageId);
      offsetX = (collX << 16) / 16;
      offsetY = (collY << 16) / 16;
   }

   /**
    * Loops the sequence. With a count of 4, frame 3 steps to 0.
    */
   private void advanceFrame() {
      int count = PrometheusMidlet.sequenceLength(PrometheusMidlet.ensureAnimTable(frameTableId), sequenceId);
      frameIndex = (frameIndex + 1) % count;
   }

   /**
    * Steps backward through the sequence, wrapping within [0, count) through wrapIndex; ladder
    * descent uses it to play the climb backward.
    */
   private void retreatFrame() {
      int count = PrometheusMidlet.sequenceLength(PrometheusMidlet.ensureAnimTable(frameTableId), sequenceId);
      frameIndex = PrometheusMidlet.wrapIndex(frameIndex - 1, 0, count);
   }

   /**
    * Kind 250 draws nothing. Terminals draw the frame numbered by state. The default path draws
    * the current animation frame mirrored by facing.
    */
   public final void draw(Graphics graphics) {
      if(kind == 242) {
         drawFrame(graphics, state);
      } else if(kind == 241) {
         drawCamera(graphics);
      } else if(kind == 244) {
         drawLift(graphics);
      } else if(kind == 243) {
         drawBarrier(graphics);
      } else if(kind != 250) {
         int imageId = PrometheusMidlet.ensureFrameSet(spriteId);
         int frameIdx = PrometheusMidlet.sequenceFrame(PrometheusMidlet.ensureAnimTable(frameTableId), sequenceId, frameIndex);
         int drawX = PrometheusMidlet.toPixelX(posX) - PrometheusMidlet.frameBaseWidth(imageId) / 2;
         int drawY = PrometheusMidlet.toPixelY(posY) - PrometheusMidlet.frameBaseHeight(imageId);
         PrometheusMidlet.drawFrameScaled(imageId, graphics, frameIdx, drawX, drawY, facing);
      }
   }
   
   /**
    * The frame number is used as is, with no animation-table lookup, and the unscaled drawFrame
    * helper does the drawing.
    */
   private void drawFrame(Graphics graphics, int frameIndex) {
      int imageId = PrometheusMidlet.ensureFrameSet(spriteId);
      int drawX = PrometheusMidlet.toPixelX(posX) - PrometheusMidlet.frameBaseWidth(imageId) / 2;
      int drawY = PrometheusMidlet.toPixelY(posY) - PrometheusMidlet.frameBaseHeight(imageId);
      PrometheusMidlet.drawFrame(imageId, graphics, frameIndex, drawX, drawY);
   }

   /**
    * Kinds 242, 243, 246, 250 and 255 have no branch here; the player advances through tickPlayer.
    */
   public final void update() {
      if(kind == 251) {
         tickGuard();
      } else if(kind == 245) {
         tickMine();
      } else if(kind == 239) {
         tickEffect();
      } else if(kind == 244) {
         tickLift();
      } else if(kind == 241) {
         tickCamera();
      } else if(kind == 238) {
         tickThrown();
      }
   }

   /**
    * Keeps flag bit 1 and facing in step (2 means mirrored). Bounds are not recomputed until the
    * next sprite or sequence change.
    */
   public final void setFacing(boolean isFacingLeft) {
      setFlag(1, isFacingLeft);
      facing = isFacingLeft ? 2 : 0;
   }

   private void toggleFacing() {
      setFacing(!isFlipped());
   }

   public final boolean isFlipped() {
      return (flags & 1) != 0;
   }

   public final int facingSign() {
      return isFlipped() ? -1 : 1;
   }

   private void setPosition(int x, int y) {
      posX = x;
      posY = y;
   }

   /**
    * True when any bit of the mask is set, so a multi-bit mask such as 6 matches on either bit.
    */
   public final boolean hasFlag(int bit) {
      return (flags & bit) != 0;
   }

   private void setFlags(int mask) {
      flags |= mask;
   }

   public final void setFlag(int mask, boolean setBits) {
      if (setBits) {
         flags |= mask;
      } else {
         flags &= ~mask;
      }
   }

   private void clearFlags(int mask) {
      flags &= ~mask;
   }

   /**
    * Resets the timer but leaves the animation alone. setStateAndRefresh uses the state as the
    * sequence index, and setStateWith lets them differ.
    */
   private void startState(int newState) {
      state = newState;
      stateTimer = 0;
   }

   private void setStateAndRefresh(int newState) {
      state = newState;
      setSequenceIfChanged(newState);
      stateTimer = 0;
   }

   private void setStateWith(int newState, int animIndex) {
      state = newState;
      setSequenceIfChanged(animIndex);
      stateTimer = 0;
   }

   /**
    * Horizontal sweep of the box width by scaledY. Callers test bit 1 of the result as blocked and
    * add PrometheusMidlet.hitX to their step.
    */
   private int probeMove(int deltaX) {
      return PrometheusMidlet.sweepCollide(posX, posY, width, scaledY, deltaX);
   }

   /**
    * Vertical sweep. Callers test bit 1 or mask 3 for contact and add PrometheusMidlet.hitY to
    * their step.
    */
   private int probeCollision(int deltaY) {
      return PrometheusMidlet.sweepCollideAxis(posX, posY, width, scaledY, deltaY);
   }

   // Thrown item: its timer runs down every tick and it explodes once it has come to rest and the timer is spent.
   private void initThrown(int typeIndex, int posX, int posY, int velX,
                            int velY) {
      // Overwrites all flags with 8. The sequence equals the type index, and the fuse is loaded
      // last because setStateAndRefresh zeroes stateTimer.
      kind = 238;
      kindIndex = typeIndex;
      flags = 8;
      setSprite(16, 26);
      setStateAndRefresh(typeIndex);
      velocityX = velX;
      velocityY = velY;
      setPosition(posX, posY);
      stateTimer = fuseTicks[kindIndex];
   }

   /**
    * Bit Integer.MIN_VALUE marks an item at rest. The fuse runs down in both branches, but the
    * item explodes only once it is at rest and the fuse is below zero.
    */
   private void tickThrown() {
      stateTimer--;
      if(hasFlag(Integer.MIN_VALUE)) {
         if(stateTimer < 0) {
            explode();
         }
      } else {
         advanceFrame();
         int collision = probeMove(velocityX);
         posX = posX + velocityX + PrometheusMidlet.hitX;
         if((collision & 1) != 0) {
            velocityX = -velocityX;
         }

         // Gravity is 4096 (one pixel) per tick, clamped to one cell per tick either way.
         velocityY = PrometheusMidlet.clampInt(velocityY + 4096, -65536, 65536);
         collision = probeCollision(velocityY);
         posY = posY + velocityY + PrometheusMidlet.hitY;
         if((collision & 3) != 0) {
            // Bounces at half speed. For example, landing at 40000 rebounds at -20000 and keeps
            // flying, while landing at 20000 gives -10000, which isBetween accepts, so the item
            // stops and is marked at rest.
            velocityY = -velocityY / 2;
            if(PrometheusMidlet.isBetween(velocityY, -13107, 0)) {
               velocityX = velocityY = 0;
               setFlags(Integer.MIN_VALUE);
            }
         }
      }

   }

   /**
    * Type 0 spawns actor 0 and calls explodeAt with scale 1 << 16. Type 1 plays sound 47 and makes
    * noise over 524288 (8 cells). Removal comes last in both cases.
    */
   private void explode() {
      int scale = blastRadius[kindIndex] << 16;
      if(kindIndex == 0) {
         PrometheusMidlet.spawnActor(0, posX, posY);
         PrometheusMidlet.explodeAt(posX, posY, scale, 10);
      } else {
         PrometheusMidlet.queueSound(47);
         PrometheusMidlet.makeNoise(posX, posY, scale);
      }

      PrometheusMidlet.removeActor(this);
   }

   /**
    * Sets no sprite and gives a one-cell box; draw skips kind 250.
    */
   public final void initTrigger(int posX, int posY, int effectType) {
      kind = 250;
      kindIndex = effectType;
      setPosition(posX, posY);
      width = height = 65536;
   }

   /**
    * Fires once and removes itself. kindIndex 0 shows the briefing, 100 stores a checkpoint at its
    * own position, and any other value shows hint kindIndex - 1, so 3 shows hint 2.
    */
   public final void activate() {
      if(kindIndex == 0) {
         PrometheusMidlet.showBriefing();
      } else if(kindIndex == 100) {
         PrometheusMidlet.setCheckpoint(posX, posY);
      } else {
         PrometheusMidlet.showHint(kindIndex - 1);
      }

      PrometheusMidlet.removeActor(this);
   }

   /**
    * Uses the same frame table as thrown items (types 0 and 1), with sequence 2 while idle.
    */
   public final void initMine(int posX, int posY) {
      kind = 245;
      setSprite(16, 26);
      setStateAndRefresh(2);
      setPosition(posX, posY);
   }

   /**
    * stateTimer counts on every tick, but detonate zeroes it, so the mine explodes on the third
    * tick after detonate (timer 3 > 2).
    */
   private void tickMine() {
      advanceFrame();
      stateTimer++;
      if(state == 3 && stateTimer > 2) {
         PrometheusMidlet.spawnActor(0, posX, posY);
         PrometheusMidlet.explodeAt(posX, posY, 65536, 10);
         PrometheusMidlet.removeActor(this);
      }

   }

   /**
    * Replaces every flag with 8 and switches to state and sequence 3.
    */
   public final void detonate() {
      flags = 8;
      setStateAndRefresh(3);
   }

   /**
    * Sprite 14 + kindIndex with frame table 24 + kindIndex. For type 1 the position is moved left
    * half a width and down half a height, using the bounds setSprite has just loaded.
    */
   public final void initEffect(int kindIndex, int posX, int posY) {
      flags = 8;
      kind = 239;
      setSprite(14 + kindIndex, 24 + kindIndex);
      if(kindIndex == 1) {
         posX -= width / 2;
         posY += height / 2;
      }

      setPosition(posX, posY);
   }

   /**
    * The first tick shows frame 0 without advancing. The effect is removed when the timer reaches
    * the sequence length; with 3 frames it steps through 0, 1, 2 and goes on the third tick.
    */
   private void tickEffect() {
      int count = PrometheusMidlet.sequenceLength(PrometheusMidlet.ensureAnimTable(frameTableId), sequenceId);
      if(stateTimer > 0) {
         advanceFrame();
      }

      if(++stateTimer == count) {
         PrometheusMidlet.removeActor(this);
      }

   }

   /**
    * Width is half a cell. settle chooses standing state 0 when a half-cell probe upward finds
    * room, and crouched state 20 otherwise.
    */
   public final void initPlayer(int posX, int posY) {
      kind = 255;
      setPosition(posX, posY);
      setSprite(11, 21);
      width = 32768;
      settle(hasHeadroom());
   }

   /**
    * Maps states 0..13 to group 0 (ground), 14..16 to 2 (ladder), 17..19 to 3 (hanging) and 20 and
    * above to 1 (crouched); for example, state 21 gives 1.
    */
   private int pickFrameGroup() {
      return state < 14 ? 0 : (state < 17 ? 2 : (state < 20 ? 3 : 1));
   }

   /**
    * stateTimer is incremented before the length check, so a one-shot sequence of n frames ends on
    * tick n, just as its frame index wraps back to 0.
    */
   public final void tickPlayer() {
      stateTimer++;
      int count = PrometheusMidlet.sequenceLength(PrometheusMidlet.ensureAnimTable(frameTableId), sequenceId);
      // Dying: the animation advances until it stops on its last frame, startRestartDelay is
      // called once when stateTimer equals the length, and gravity keeps acting through moveStep.
      if(state == 28) {
         if(stateTimer < count) {
            advanceFrame();
         }

         if(stateTimer == count) {
            PrometheusMidlet.startRestartDelay();
         }

         moveStep(true);
      } else if(state == 30) {
         advanceFrame();
         moveStep(true);
         if(stateTimer > count) {
            settle(sequenceId == 30);
         }
      } else {
         int group;
         if((group = pickFrameGroup()) == 0) {
            tickGround();
         } else if(group == 1) {
            tickCrouched();
         } else if(group == 2) {
            tickLadder();
         } else if(group == 3) {
            tickHanging();
         }
      }

   }

   /**
    * State 18 only animates. State 19 rises by jumpOffsets each tick, then snaps to the cell
    * boundary (one column ahead when facing right) and crouches in state 20.
    */
   private final void tickHanging() {
      int count = PrometheusMidlet.sequenceLength(PrometheusMidlet.ensureAnimTable(frameTableId), sequenceId);
      advanceFrame();
      if(state == 19) {
         posY -= jumpOffsets[stateTimer - 1];
         if(stateTimer == count) {
            posY = PrometheusMidlet.floorFixed(posY);
            posX = PrometheusMidlet.floorFixed(posX + (isFlipped() ? 0 : 65536));
            setStateAndRefresh(20);
         }
      }

   }

   /**
    * Climbing up moves a third of a cell on even frames; climbing down plays the frames backward
    * and moves on odd frames. Reaching the floor going down gives state 15, and reaching a cell
    * whose value is exactly 18 going up gives state 16.
    */
   private final void climbStep() {
      int factor;
      if(hasFlag(1073741824)) {
         advanceFrame();
         factor = frameIndex % 2 == 0 ? -21845 : 0;
      } else {
         retreatFrame();
         factor = frameIndex % 2 != 0 ? 21845 : 0;
      }

      int collision = probeCollision(factor);
      posY += factor + PrometheusMidlet.hitY;
      if(factor > 0) {
         if((collision & 1) != 0) {
            setStateAndRefresh(15);
         }
      } else if(factor < 0 && PrometheusMidlet.getMapCell(posX >> 16, posY >> 16) == 18) {
         setStateAndRefresh(16);
      }

   }

   /**
    * In state 14 a step happens only when setClimbing has left the Integer.MIN_VALUE request bit
    * set, and the step consumes it, so each call gives one step. States 15 and 16 play out and
    * then stand or crouch.
    */
   private final void tickLadder() {
      if(state == 14) {
         if(hasFlag(Integer.MIN_VALUE)) {
            clearFlags(Integer.MIN_VALUE);
            climbStep();
         }

      } else {
         advanceFrame();
         int lastFrame = PrometheusMidlet.sequenceLength(PrometheusMidlet.ensureAnimTable(frameTableId), sequenceId);
         if(stateTimer == lastFrame) {
            if(state == 15) {
               setStateAndRefresh(0);
            } else if(state == 16) {
               posY = PrometheusMidlet.floorFixed(posY);
               setStateAndRefresh(20);
            }
         }

      }
   }

   /**
    * Bit 30 records the direction (set means up), and bit Integer.MIN_VALUE asks for a single
    * climbStep.
    */
   public final void setClimbing(boolean up) {
      setFlag(1073741824, up);
      setFlags(Integer.MIN_VALUE);
   }

   /**
    * States 26 and 27 return before moveStep, so gravity does not act during them. The other
    * crouched states end their one-shot animations and then move.
    */
   private final void tickCrouched() {
      int endFrame = PrometheusMidlet.sequenceLength(PrometheusMidlet.ensureAnimTable(frameTableId), sequenceId);
      advanceFrame();
      if(state == 27) {
         if(stateTimer == endFrame) {
            setStateAndRefresh(14);
         }
         return;
      } else if(state == 26) {
         // Hanging down reads jumpOffsets backward: with a 3-frame sequence, timers 1, 2 and 3 use
         // indexes 2, 1 and 0.
         posY += jumpOffsets[endFrame - stateTimer];
         if(stateTimer == endFrame) {
            setStateAndRefresh(18);
         }
         return;
      } else if(state == 22) {
         if(stateTimer == endFrame) {
            settle(false);
         }
      } else if(state == 21) {
         // At frames 1, 5, 9 and so on the crawl goes on only if stepCrawl set the request bit
         // again at frame 0, 4 and so on; otherwise the player stops, crouched.
         if(stateTimer > 1 && (frameIndex - 1) % 4 == 0) {
            if(hasFlag(Integer.MIN_VALUE)) {
               clearFlags(Integer.MIN_VALUE);
            } else {
               settle(false);
            }
         }
      } else if(state == 23) {
         if(stateTimer == endFrame) {
            setStateAndRefresh(20);
         }
      } else if(state == 24) {
         if(stateTimer == endFrame) {
            setStateAndRefresh(20);
         }
      } else if(state == 25 && stateTimer == endFrame) {
         setStateAndRefresh(0);
      }

      moveStep(false);
   }

   public final boolean isAtLadderTop() {
      // deltaX lies in [0, 32768] only when posX is in the middle half of its cell, from a quarter
      // to three quarters across.
      int cellX = PrometheusMidlet.floorFixed(posX) + 16384;
      int deltaX = posX - cellX;
      int col = posX >> 16;
      int row = posY >> 16;
      return PrometheusMidlet.isBetween(deltaX, 0, 32768) && PrometheusMidlet.getMapCell(col, row) == 18;
   }

   /**
    * Moves down one cell and centres on the column before state 27.
    */
   public final void startClimbDown() {
      posY += 65536;
      posX = PrometheusMidlet.floorFixed(posX) + 32768;
      setStateAndRefresh(27);
   }

   /**
    * States 6, 10, 12 and 13 return early and skip moveStep, so the player does not move while
    * they play.
    */
   private final void tickGround() {
      int endFrame = PrometheusMidlet.sequenceLength(PrometheusMidlet.ensureAnimTable(frameTableId), sequenceId);
      advanceFrame();
      if(state == 6) {
         if(stateTimer == endFrame) {
            setStateAndRefresh(7);
         }
         return;
      } else if(state == 10) {
         if(stateTimer == endFrame) {
            setStateAndRefresh(0);
         }
         return;
      } else if(state == 12) {
         if(stateTimer == endFrame) {
            setStateAndRefresh(14);
         }
         return;
      } else if(state == 13) {
         if(stateTimer == endFrame) {
            // Stepping up moves one cell up and snaps x to the next column's edge when facing
            // right, or to the current column's edge when facing left.
            posY -= 65536;
            posX = PrometheusMidlet.floorFixed(posX + (isFlipped() ? 0 : 65536));
            setStateAndRefresh(20);
         }
         return;
      } else if(state == 2) {
         if(stateTimer == endFrame) {
            settle(true);
         }
      } else if(state == 1) {
         // Same continuation check as crawling, with a period of 4. stepWalk sets the request bit
         // on frames that are multiples of 4.
         if(stateTimer > 1 && (frameIndex - 1) % 4 == 0) {
            if(hasFlag(Integer.MIN_VALUE)) {
               clearFlags(Integer.MIN_VALUE);
            } else {
               settle(true);
            }
         }
      } else if(state == 8) {
         // Running uses a period of 3, matching the frameIndex % 3 test in stepWalk.
         if(stateTimer > 1 && (frameIndex - 1) % 3 == 0) {
            if(hasFlag(Integer.MIN_VALUE)) {
               clearFlags(Integer.MIN_VALUE);
            } else {
               settle(true);
            }
         }
      } else if(state == 3) {
         if(stateTimer == endFrame) {
            setStateAndRefresh(0);
         }
      } else if(state == 4) {
         if(stateTimer == endFrame) {
            setStateAndRefresh(0);
         }
      } else if(state == 5 && stateTimer == endFrame) {
         setStateAndRefresh(20);
      }

      moveStep(true);
      // A ledge can be caught only while jumping (9) or falling (11).
      if(state == 9 || state == 11) {
         if(canCatchLedge()) {
            catchLedge();
         }
      }

   }

   /**
    * Tests bit 32 of the map cell one row above the posY row, in the player's own column.
    */
   public final boolean isAtEdge() {
      int col = posX >> 16;
      int row = (posY >> 16) - 1;
      int tile = PrometheusMidlet.getMapCell(col, row);
      return (tile & 32) != 0;
   }

   /**
    * Centres in the cell and sets bit 8, the same bit makeUntouchable sets, until startUnhide
    * clears it.
    */
   public final void startHide() {
      posX = PrometheusMidlet.floorFixed(posX) + 32768;
      setStateAndRefresh(6);
      setFlags(8);
   }

   public final void startUnhide() {
      setStateAndRefresh(10);
      clearFlags(8);
   }

   public final void startClimbLadder() {
      posX = PrometheusMidlet.floorFixed(posX) + 32768;
      setStateAndRefresh(12);
   }

   /**
    * Same middle-half test as isAtLadderTop, but it checks bit 16 of the cell one row up instead
    * of an exact 18.
    */
   public final boolean isAtLadder() {
      int cellX = PrometheusMidlet.floorFixed(posX) + 16384;
      int deltaX = posX - cellX;
      int col = posX >> 16;
      int row = (posY >> 16) - 1;
      int tile = PrometheusMidlet.getMapCell(col, row);
      return PrometheusMidlet.isBetween(deltaX, 0, 32768) && (tile & 16) != 0;
   }

   /**
    * The cell ahead in the row above posY must have bit 1 set and the cell above it must not: a
    * wall one cell high.
    */
   public final boolean canStepUp() {
      int col = (posX >> 16) + facingSign();
      int row = (posY >> 16) - 1;
      int tileF = PrometheusMidlet.getMapCell(col, row);
      int tileG = PrometheusMidlet.getMapCell(col, row - 1);
      return (tileF & 1) != 0 && (tileG & 1) == 0;
   }

   public final void startStepUp() {
      setStateAndRefresh(13);
   }

   /**
    * The cell ahead two rows up has bit 1 set, while the cell above it and the cell three rows up
    * in the player's own column are clear.
    */
   public final boolean canGrabLedge() {
      int col = (posX >> 16) + facingSign();
      int row = (posY >> 16) - 2;
      int tileF = PrometheusMidlet.getMapCell(col, row);
      int tileG5 = PrometheusMidlet.getMapCell(col, row - 1);
      int tileH = PrometheusMidlet.getMapCell(posX >> 16, row - 1);
      return ((tileF & 1) != 0 && (tileG5 & 1) == 0) && (tileH & 1) == 0;
   }

   /**
    * Never catches while dying (bit 29). The tests use exact values, 0, 1 and 18, not bit masks.
    */
   private final boolean canCatchLedge() {
      if(hasFlag(536870912)) {
         return false;
      } else {
         int col = (posX >> 16) + facingSign();
         int row = (posY - 131072) >> 16;
         int tileF = PrometheusMidlet.getMapCell(col, row);
         int tileG = PrometheusMidlet.getMapCell(col, row + 1);
         int tileH = PrometheusMidlet.getMapCell(posX >> 16, row + 1);
         return (tileF == 0 && tileG == 1) && tileH != 18;
      }
   }

   private final void catchLedge() {
      // floorFixed(posY + 65536) moves down to the next cell boundary before hanging.
      posY = PrometheusMidlet.floorFixed(posY + 65536);
      startHang();
   }

   /**
    * Facing left, the player hangs a quarter cell into the current cell. Facing right, the player
    * hangs a quarter cell plus one pixel short of the next boundary: posX 242483 gives 262144 -
    * 16384 - 4096 = 241664. Then the player rises 5461 (about 1/12 of a cell).
    */
   public final void startHang() {
      int snapped;
      if(isFlipped()) {
         snapped = PrometheusMidlet.floorFixed(posX);
         posX = snapped + 16384;
      } else {
         snapped = PrometheusMidlet.floorFixed(posX + 65536);
         posX = snapped - 16384 - 4096;
      }
      posY -= 5461;

      velocityX = velocityY = 0;
      setStateAndRefresh(18);
   }

   public final void startPullUp() {
      setStateAndRefresh(19);
   }

   /**
    * Three rows up, the cell ahead is solid and the player's own cell is clear, and one row higher
    * both columns are clear.
    */
   public final boolean isHighLedgeAhead() {
      int colF = posX >> 16;
      int colG = colF + (isFlipped() ? -1 : 1);
      int rowBase = (posY >> 16) - 3;
      boolean frontWall = (PrometheusMidlet.getMapCell(colG, rowBase) & 1) != 0;
      boolean backClear = (PrometheusMidlet.getMapCell(colF, rowBase) & 1) == 0;
      boolean frontBelowClear = (PrometheusMidlet.getMapCell(colG, rowBase - 1) & 1) == 0;
      boolean backBelowClear = (PrometheusMidlet.getMapCell(colF, rowBase - 1) & 1) == 0;
      return frontWall && frontBelowClear && backBelowClear && backClear;
   }

   /**
    * Rises at 26214 (0.4 cell) per tick. moveStep adds 4096 per tick, so the upward speed is gone
    * after 7 ticks.
    */
   public final void startJumpUp() {
      leaveLift();
      velocityY = -26214;
      velocityX = 0;
      setStateAndRefresh(9);
   }

   /**
    * Probes a half-cell move ahead without moving and uses only the blocked bit.
    */
   public final boolean isClearAhead() {
      int speed = isFlipped() ? -32768 : 32768;
      int collision = probeMove(speed);
      return (collision & 1) == 0;
   }

   public final boolean canHide() {
      // facingSign() * 32768 / 2 is ±16384, a quarter cell toward the facing side.
      int probeX = posX + facingSign() * 32768 / 2;
      int minX;
      int maxX;
      if(isFlipped()) {
         minX = PrometheusMidlet.floorFixed(probeX) + 16384;
         maxX = PrometheusMidlet.ceilFixed(probeX);
      } else {
         minX = PrometheusMidlet.floorFixed(probeX);
         maxX = PrometheusMidlet.floorFixed(probeX) + 49152;
      }

      // The probe must lie within the allowed part of its cell. The column behind the probe must
      // be clear on three rows (bits 1 and 2 on the middle row), and the probe's own column at
      // posY's row must have bit 1 set.
      if(!PrometheusMidlet.isBetween(probeX, minX, maxX)) {
         return false;
      } else {
         int col = (probeX >> 16) - facingSign();
         int row = posY >> 16;
         int tileF = PrometheusMidlet.getMapCell(col, row - 1);
         int tileG = PrometheusMidlet.getMapCell(col, row);
         int tileH = PrometheusMidlet.getMapCell(col, row + 1);
         int tileJ = PrometheusMidlet.getMapCell(probeX >> 16, row);
         return (tileF & 1) == 0 && (tileG & 3) == 0 && (tileH & 1) == 0 && (tileJ & 1) != 0;
      }
   }

   /**
    * Mirrors startHang's horizontal snap on the other side of the edge. Dropping 60075 = 65536 -
    * 5461 leaves the player one cell lower, at the same raised height as startHang.
    */
   public final void startHangDown() {
      int probeX = posX + facingSign() * 32768 / 2;
      int snapCol;
      if(isFlipped()) {
         snapCol = PrometheusMidlet.floorFixed(probeX + 65536);
         posX = snapCol + 16384;
      } else {
         snapCol = PrometheusMidlet.floorFixed(probeX);
         posX = snapCol - 16384 - 4096;
      }
      posY += 60075;

      setStateAndRefresh(26);
   }

   public final void startJumpForward() {
      leaveLift();
      // Jumps at 16384 upward and a third of a cell per tick forward.
      velocityY = -16384;
      velocityX = 21845 * facingSign();
      setStateAndRefresh(9);
   }

   public final void startStandUp() {
      setStateAndRefresh(25);
   }

   public final void startCrouch() {
      setStateAndRefresh(5);
   }

   public final void startRun() {
      velocityX = 21845 * facingSign();
      setStateAndRefresh(8);
   }

   /**
    * From standing, starts walking at 8192 per tick. While walking or running, it only sets the
    * continuation request bit on the right frames.
    */
   public final void stepWalk() {
      if(state == 0) {
         velocityX = 8192 * facingSign();
         setStateAndRefresh(1);
      } else if(state == 1) {
         if(frameIndex % 4 == 0) {
            setFlags(Integer.MIN_VALUE);
            return;
         }
      } else if(state == 8) {
         if(frameIndex % 3 == 0) {
            setFlags(Integer.MIN_VALUE);
         }
      }

   }

   /**
    * Stops and flips. The turn animation (2 standing, 22 crouched) then settles in the matching
    * posture.
    */
   public final void startTurn(boolean grounded) {
      velocityX = 0;
      toggleFacing();
      setStateAndRefresh(grounded ? 2 : 22);
   }

   public final void stepCrawl() {
      if(state == 20) {
         // 6553 is about a tenth of a cell per tick.
         velocityX = 6553 * facingSign();
         setStateAndRefresh(21);
      } else if(state == 21) {
         if(frameIndex % 4 == 0) {
            setFlags(Integer.MIN_VALUE);
         }
      }

   }

   /**
    * Probes half a cell upward; free means the player can stand.
    */
   public final boolean hasHeadroom() {
      int collision = probeCollision(-32768);
      return (collision & 1) == 0;
   }

   /**
    * While the dying bit (29) is set, the player goes to death state 28 with sequence 28
    * (standing) or 29 (crouched) instead of idling.
    */
   private void settle(boolean standing) {
      velocityX = velocityY = 0;
      if(hasFlag(536870912)) {
         setStateWith(28, 28 + (standing ? 0 : 1));
      } else {
         setStateAndRefresh(standing ? 0 : 20);
      }
   }

   /**
    * Any previous lift is released first. Ground states other than 0, 1 and 8, including jumping
    * and falling, are reset to standing.
    */
   public final void attachTo(Actor target) {
      leaveLift();
      lift = target;
      velocityY = 0;
      posY = target.posY;
      if(pickFrameGroup() == 0 && state > 1 && state != 8) {
         settle(true);
      }

   }

   /**
    * Clears bits 2 and 4 on the lift it leaves, then drops the shared link.
    */
   private static void leaveLift() {
      if (lift != null) {
         lift.release();
         lift = null;
      }
   }

   public final boolean canStartLift() {
      // The lift's span starts at its posX, while the player's span is centred on posX.
      return lift != null && lift.isAtRest() && PrometheusMidlet.rangesIntersect(posX - width / 2, posX + width / 2, lift.posX, lift.posX + lift.width);
   }

   public static boolean isLiftMoving() {
      return lift != null && !lift.isAtRest();
   }

   public static void startLift() {
      // Assumes lift is set; callers check canStartLift first.
      lift.startMoving();
   }

   // ground is false while climbing; while riding a lift the vertical step follows the lift.
   private void moveStep(boolean ground) {
      // Drops the lift once its bit 2 is cleared. While linked, the vertical step is the lift's
      // last displacement and velocityY is left unchanged.
      boolean linked;
      if((linked = lift != null) && !lift.hasFlag(2)) {
         leaveLift();
         linked = false;
      }

      int speedX = velocityX;
      int speedY;
      if(linked) {
         speedY = lift.lastStep();
      } else {
         velocityY = PrometheusMidlet.clampInt(velocityY + 4096, -65536, 65536);
         speedY = velocityY;
      }

      // The blocked bit is ignored here; only the hitX correction matters.
      probeMove(speedX);
      posX = posX + speedX + PrometheusMidlet.hitX;
      int collision = probeCollision(speedY);
      posY = posY + speedY + PrometheusMidlet.hitY;
      if(ground) {
         // Ground: landed if collision & 3; else airborne -> fall to state 11.
         if((collision & 3) != 0) {
            // Landing from a fall settles; contact during a jump turns it into a fall; walking or
            // standing just zeroes the accumulated gravity.
            if(state == 11) {
               settle(true);
            } else if(state == 9) {
               startFall();
            } else if(state <= 1) {
               velocityY = 0;
            }
         } else if(velocityY > 0 && state != 11) {
            setStateAndRefresh(11);
         }
      } else if((collision & 3) != 0) {
         velocityY = 0;
      } else if(velocityY > 0) {
         startFall();
      }

   }

   /**
    * Crouched players drop to the next cell boundary. Otherwise a one-pixel downward speed is set
    * and a one-unit upward probe applies its hitY correction before falling.
    */
   public final void startFall() {
      if(pickFrameGroup() == 1) {
         posY = PrometheusMidlet.floorFixed(posY + 65536);
      } else {
         velocityY = 4096;
         probeCollision(-1);
         posY = posY + PrometheusMidlet.hitY;
      }
      setStateAndRefresh(11);
   }

   public final void drawPlayer(Graphics graphics) {
      int imageId = PrometheusMidlet.ensureFrameSet(spriteId);
      int frameIdx = PrometheusMidlet.sequenceFrame(PrometheusMidlet.ensureAnimTable(frameTableId), sequenceId, frameIndex);
      int drawX = PrometheusMidlet.toPixelX(posX) - PrometheusMidlet.frameBaseWidth(imageId) / 2;
      int drawY = PrometheusMidlet.toPixelY(posY) - PrometheusMidlet.frameBaseHeight(imageId);
      PrometheusMidlet.drawFrameScaled(imageId, graphics, frameIdx, drawX, drawY, facing);
   }

   /**
    * Image 4 holds two halves: the left half is drawn whole and the right half is cropped to the
    * fill. Anchor 20 is TOP | LEFT. The fill is 1 + lerpFixed(0, 18, power) pixels, for example 1
    * + 9 = 10 at power 32768.
    */
   public final void drawPowerMeter(Graphics graphics) {
      int handleId = PrometheusMidlet.ensureImage(4);
      int halfW = PrometheusMidlet.imageWidth(handleId) / 2;
      int h = PrometheusMidlet.imageHeight(handleId);
      int left = PrometheusMidlet.toPixelX(posX) - halfW / 2;
      int topY = PrometheusMidlet.toPixelY(posY - scaledY) - h;
      int fillLen = 1 + PrometheusMidlet.lerpFixed(0, 18, PrometheusMidlet.throwPower());
      PrometheusMidlet.drawImageRegion(handleId, graphics, 0, 0, halfW, h, left, topY, 20);
      PrometheusMidlet.drawImageRegion(handleId, graphics, halfW, 0, fillLen, h, left, topY, 20);
   }

   /**
    * Does nothing while cheat 0 is on. Otherwise, at zero health the player starts dying. A player
    * who is airborne, on a ladder or hanging falls; standing or crouched players recoil in state
    * 30 with sequence 30 or 31.
    */
   public final void takeHit(int direction) {
      if(!PrometheusMidlet.isCheatOn(0)) {
         PrometheusMidlet.vibrateIfOn();
         PrometheusMidlet.loseHealth(direction);
         if(PrometheusMidlet.health == 0) {
            startDying();
            return;
         }

         velocityX = 0;
         int group;
         if((group = pickFrameGroup()) == 0 || group == 1) {
            if(state == 11 || state == 9) {
               startFall();
            } else {
               setStateWith(30, 30 + (group == 0 ? 0 : 1));
            }
            return;
         }

         startFall();
      }
   }

   public final void makeUntouchable() {
      setFlags(8);
   }

   public final void makeTouchable() {
      clearFlags(8);
   }

   /**
    * 536870920 is bit 29 (dying) plus bit 8. Airborne players keep falling, and the landing settle
    * in moveStep then becomes death state 28.
    */
   private void startDying() {
      if(!PrometheusMidlet.isCheatOn(0)) {
         PrometheusMidlet.vibrateIfOn();
         setFlags(536870920);
         int group;
         if((group = pickFrameGroup()) == 0) {
            if(state == 11 || state == 9) {
               startFall();
               return;
            }

            settle(true);
            return;
         }

         if(group == 1) {
            settle(false);
            return;
         }

         startFall();
      }
   }

   /**
    * Kind 3 heals by 5, but only when health is below 5. Other kinds are taken only when
    * canAddAmmo allows. The return value reports whether the pickup was used.
    */
   public static boolean pickUp(int pickupKind) {
      boolean consumed;
      if(pickupKind == 3) {
         if(consumed = PrometheusMidlet.health < 5) {
            PrometheusMidlet.heal(5);
         }
      } else if(consumed = PrometheusMidlet.canAddAmmo(pickupKind)) {
         PrometheusMidlet.addWeapon(pickupKind);
      }

      return consumed;
   }

   public final void startShoot() {
      // The group is read again after the state change. From a ladder or hanging the new state is
      // 23, so the shot leaves 12 pixels up instead of 22.
      setStateAndRefresh(pickFrameGroup() == 0 ? 3 : 23);
      PrometheusMidlet.queueSound(44);
      int shotY = posY - (pickFrameGroup() == 1 ? 12 : 22) * 65536 / 16;
      PrometheusMidlet.fireShot(2, posX, shotY, posX + 262144 * facingSign(), shotY);
   }

   /**
    * Launches at equal horizontal and vertical speed, 45 degrees, scaled from 0 to half a cell by
    * fireMode. shotType indexes fuseTicks, so only 0 and 1 are valid.
    */
   public final void throwItem(int shotType, int fireMode) {
      setStateAndRefresh(pickFrameGroup() == 0 ? 4 : 24);
      int shotY = posY - (pickFrameGroup() == 1 ? 12 : 22) * 65536 / 16;
      int shotX = posX;
      int shotVX = facingSign() * PrometheusMidlet.lerpFixed(0, 32768, fireMode);
      int shotVY = -PrometheusMidlet.lerpFixed(0, 32768, fireMode);
      Actor projectile = new Actor();
      projectile.initThrown(shotType, shotX, shotY, shotVX, shotVY);
      PrometheusMidlet.addActor(projectile);
   }

   public final boolean isHidden() {
      return state == 7;
   }

   public final void initPickup(int kindIndex, int posX, int posY) {
      kind = 246;
      this.kindIndex = kindIndex;
      setPosition(posX, posY);
      setSprite(13, 23);
      setSequenceIfChanged(kindIndex);
   }

   /**
    * Type 2 starts facing left and type 3 faces right, with a zeroed state timer. Types 0 and 1
    * keep the default facing.
    */
   public final void initGuard(int kindIndex, int posX, int posY) {
      kind = 251;
      this.kindIndex = kindIndex;
      setSprite(12, 22);
      setPosition(posX, posY);
      caller = null;
      width = 65536;
      hitPoints = 3;
      if(kindIndex == 2) {
         setFacing(true);
      } else if(kindIndex == 3) {
         setFacing(false);
         setStateAndRefresh(0);
      }

   }

   // 2 if the upper probe line hits, 1 if only the lower one does, else 0.
   private final int scanForPlayer() {
      // The rays run 23 pixels (94208) and 15 pixels (61440) above posY, reach 4 cells ahead and
      // are cut at the first solid cell through hitX.
      int topY = posY - 94208;
      int fullEndX = posX + 262144 * facingSign();
      int endX = fullEndX;
      if(PrometheusMidlet.lineHitsSolid(posX, topY, endX, topY)) {
         endX = PrometheusMidlet.hitX;
      }

      if(PrometheusMidlet.overlapsActor(posX, topY, endX, topY, PrometheusMidlet.playerActor)) {
         return 2;
      } else {
         topY = posY - 61440;
         endX = fullEndX;
         if(PrometheusMidlet.lineHitsSolid(posX, topY, endX, topY)) {
            endX = PrometheusMidlet.hitX;
         }

         return PrometheusMidlet.overlapsActor(posX, topY, endX, topY, PrometheusMidlet.playerActor) ? 1 : 0;
      }
   }

   /**
    * State 2 removes the body after 108 ticks, and state 3 plays through to 2. Bit
    * Integer.MIN_VALUE marks an alerted guard, bit 29 an investigating guard and bit 30 a low aim.
    */
   private void tickGuard() {
      stateTimer++;
      advanceFrame();
      int endFrame = PrometheusMidlet.sequenceLength(PrometheusMidlet.ensureAnimTable(frameTableId), sequenceId);
      if(state == 2) {
         if(stateTimer > 108) {
            PrometheusMidlet.removeActor(this);
         }

      } else if(state == 3) {
         if(stateTimer == endFrame) {
            setSequenceOrState(2);
         }

      } else {
         int attackRange = scanForPlayer();
         boolean inRange = attackRange != 0;
         if(hasFlag(Integer.MIN_VALUE)) {
            if(state == 5) {
               if(stateTimer == endFrame) {
                  setSequenceOrState(4);
               }

               return;
            }

            if(state == 6) {
               if(stateTimer == endFrame) {
                  setSequenceOrState(4);
               }

               return;
            }

            // Aims low when only the lower ray sees the player. Shooting resets the timer through
            // state 5, so shots come about every sequence length plus 8 ticks.
            setFlag(1073741824, attackRange == 1);
            if(inRange) {
               if(stateTimer > 7) {
                  shoot();
               }
            } else if(stateTimer > 84) {
               clearFlags(Integer.MIN_VALUE);
               setFlag(1073741824, false);
               setSequenceOrState(0);
            }
         } else if(inRange) {
            alert();
            setSequenceOrState(4);
         } else if(hasFlag(536870912)) {
            if(--retryCounter < 0) {
               clearFlags(536870912);
               if(kindIndex != 3) {
                  setSequenceOrState(0);
               } else {
                  setSequenceOrState(1);
               }
            } else if(stepPatrol()) {
               setSequenceOrState(0);
            }
         } else if(kindIndex == 0) {
            // Type 0 turns around every 49 ticks. Type 3 stands for 49 ticks, turns, then walks
            // until stepPatrol stops it.
            if(stateTimer > 48) {
               toggleFacing();
               stateTimer = 0;
            }
         } else if(kindIndex == 3) {
            if(state == 0) {
               if(stateTimer > 48) {
                  toggleFacing();
                  setSequenceOrState(1);
               }
            } else if(state == 1 && stepPatrol()) {
               setSequenceOrState(0);
            }
         }

      }
   }

   /**
    * Moves 8192 per tick and returns true when the guard should stop: when it is blocked or when
    * isSolidAhead reports false.
    */
   private final boolean stepPatrol() {
      int speed = facingSign() * 8192;
      int collision = PrometheusMidlet.sweepCollide(posX, posY, width, height, speed);
      posX = posX + speed + PrometheusMidlet.hitX;
      return (collision & 1) == 0 && PrometheusMidlet.isSolidAhead(posX, posY, width, isFlipped()) ? false : true;
   }

   /**
    * Resetting flags to 8 drops the alert, investigate and aim bits. The caller is told, so that
    * it can spawn again, and noise spreads 7 cells (458752).
    */
   private final void die() {
      setSequenceOrState(3);
      flags = 8;
      if(caller != null) {
         caller.guardGone();
      }

      PrometheusMidlet.makeNoise(posX, posY, 458752);
   }

   public final void takeDamage(int damage) {
      hitPoints = hitPoints - damage;
      if(hitPoints <= 0) {
         die();
      } else {
         alert();
         setSequenceOrState(6);
      }
   }

   /**
    * Damage is multiplied by 5 when turning to face the threat changed the facing, so a hit of 1
    * from behind deals 5 and beats the 3 starting hit points.
    */
   public final void takeShot(int damage, int threatX) {
      boolean sameDir = isFlipped();
      faceToward(threatX);
      if(sameDir != isFlipped()) {
         damage *= 5;
      }

      takeDamage(damage);
   }

   /**
    * Runs only on the first sighting. It cancels investigation and makes noise over 7 cells.
    */
   private void alert() {
      if(!hasFlag(Integer.MIN_VALUE)) {
         setFlags(Integer.MIN_VALUE);
         clearFlags(536870912);
         PrometheusMidlet.makeNoise(posX, posY, 458752);
      }
   }

   private void faceToward(int threatX) {
      setFacing(posX > threatX);
   }

   /**
    * Ignored while alerted. The guard faces the threat and walks for up to 108 ticks.
    */
   public final void investigate(int threatX) {
      if(!hasFlag(Integer.MIN_VALUE)) {
         faceToward(threatX);
         setFlags(536870912);
         setSequenceOrState(1);
         retryCounter = 108;
      }
   }

   /**
    * States 0..2 share their sequence number. States 3 and above use sequence + 4 when aiming low,
    * so 5 becomes sequence 9.
    */
   private final void setSequenceOrState(int sequenceOrState) {
      if(sequenceOrState < 3) {
         setStateAndRefresh(sequenceOrState);
      } else {
         setStateWith(sequenceOrState, sequenceOrState + (hasFlag(1073741824) ? 4 : 0));
      }
   }

   private final void shoot() {
      PrometheusMidlet.queueSound(45);
      setSequenceOrState(5);
      int shotY = posY - (hasFlag(1073741824) ? 61440 : 94208);
      int endX = posX + 262144 * facingSign();
      PrometheusMidlet.fireShot(0, posX, shotY, endX, shotY);
   }

   private boolean isAlive() {
      return state != 3 && state != 2;
   }

   /**
    * The height just loaded from sprite 18 centres it in the cell: an 8-pixel (32768) sprite is
    * raised (65536 - 32768) / 2 = 16384. Its state is also the frame drawn.
    */
   public final void initTerminal(int posX, int posY, int deviceGroup, boolean state0) {
      kind = 242;
      setDeviceGroup(deviceGroup);
      setSpriteId(18);
      setPosition(posX, posY - (65536 - height) / 2);
      setFlags(64);
      state = state0 ? 0 : 1;
   }

   public final void markUsed() {
      state = 1;
   }

   public final boolean isUnused() {
      return state == 0;
   }

   /**
    * kindIndex holds yStart and stateTimer holds yEnd. For example, a travel of 196608 (3 cells)
    * gives 196608 / 10922 = 18 and a step of 65536 / 18 = 3640, so a trip takes about 18 ticks.
    * Either start negates the step so that startMoving's reversal heads for the other end.
    */
   public final void initLift(int posX, int yStart, int yEnd, int deviceGroup, boolean outsideFlipped) {
      kind = 244;
      setSpriteId(19);
      setDeviceGroup(deviceGroup);
      kindIndex = yStart;
      stateTimer = yEnd;
      velocityX = 65536 / (Math.abs(yEnd - yStart) / 10922);
      if(outsideFlipped) {
         velocityY = 0;
         sequenceId = yStart;
         reverseSpeed();
      } else {
         velocityY = 65536;
         sequenceId = yEnd;
      }

      setPosition(posX, sequenceId);
   }

   /**
    * True unless the progress stands at 65536, the yEnd end.
    */
   private boolean isBelowHalf() {
      return velocityY < 65536;
   }

   /**
    * Displacement since the previous tick. moveStep gives it to a rider as its vertical step.
    */
   private int lastStep() {
      return posY - sequenceId;
   }

   private void tickLift() {
      if(state == 0) {
         // Keeping the previous Y equal to posY makes lastStep 0 while the lift is at rest.
         sequenceId = posY;
      } else if(state == 1) {
         stepLift();
         if(velocityY == 65536 || velocityY == 0) {
            state = 0;
         }
      }

   }

   private final void reverseSpeed() {
      velocityX = -velocityX;
   }

   private final void stepLift() {
      sequenceId = posY;
      // Progress is clamped to [0, 65536], and tickLift stops the lift when either bound is
      // reached.
      velocityY = PrometheusMidlet.clampInt(velocityY + velocityX, 0, 65536);
      posY = PrometheusMidlet.lerpFixed(kindIndex, stateTimer, velocityY);
   }

   private boolean isAtRest() {
      return state == 0;
   }

   public final void startMoving() {
      reverseSpeed();
      state = 1;
   }

   private void drawLift(Graphics graphics) {
      // Drawn 13 pixels (53248) above posY, with two green pixels shown only while moving.
      int screenY = PrometheusMidlet.toPixelY(posY - 53248);
      int screenX = PrometheusMidlet.toPixelX(posX);
      PrometheusMidlet.drawFrame(PrometheusMidlet.ensureFrameSet(spriteId), graphics, 0, screenX, screenY);
      if(state == 1) {
         graphics.setColor(0x00ff00);
         screenY += 9;
         screenX += 7;
         graphics.drawLine(screenX, screenY, screenX + 1, screenY);
         screenX += 16;
         graphics.drawLine(screenX, screenY, screenX + 1, screenY);
      }

   }

   private boolean isInZone() {
      return PrometheusMidlet.rectsOverlap(PrometheusMidlet.viewX, PrometheusMidlet.viewY, 128 << 12, 160 << 12, posX, posY - 53248, width, height);
   }

   private void release() {
      // Clears bits 2 and 4; without bit 2, moveStep detaches a rider.
      clearFlags(6);
   }

   public final boolean overlapsOther(Actor other) {
      // A rising actor below the lift's top never matches. Otherwise the actor's vertical sweep
      // for this tick, |velocityY| tall above its feet, is tested against a quarter-cell strip
      // under the lift's posY.
      return other.velocityY < 0 && other.posY > posY ? false : PrometheusMidlet.rectsOverlap(posX, posY, width, 16384, other.posX - other.width / 2, other.posY - Math.abs(other.velocityY), other.width, Math.abs(other.velocityY));
   }

   /**
    * Closed (state 0) writes value 1 into the two cells above posY. Passing false opens it at
    * once.
    */
   public final void initBarrier(int posX, int posY, int deviceGroup, boolean direction) {
      kind = 243;
      setSpriteId(17);
      setPosition(posX, posY);
      setDeviceGroup(deviceGroup);
      setFlags(8);
      setBlockCells(1);
      if(!direction) {
         toggleOpen();
      }

   }

   /**
    * Rewrites both cells to match the current state without changing it.
    */
   public final void restoreCells() {
      setBlockCells(state == 1 ? 0 : 1);
   }

   private void setBlockCells(int i) {
      int col = posX >> 16;
      int row = posY >> 16;
      PrometheusMidlet.setMapCell(col, row - 1, i);
      PrometheusMidlet.setMapCell(col, row - 2, i);
   }

   /**
    * Each toggle resets the timer and rewrites the cells; since state is the drawn frame, the look
    * changes with it.
    */
   public final void toggleOpen() {
      if(state == 0) {
         startState(1);
         setBlockCells(0);
      } else if(state == 1) {
         startState(0);
         setBlockCells(1);
      }

   }

   private void drawBarrier(Graphics graphics) {
      int imageId = PrometheusMidlet.ensureFrameSet(spriteId);
      // Unlike other kinds, the frame is drawn with its left edge at posX, not centred.
      PrometheusMidlet.drawFrame(imageId, graphics, state, PrometheusMidlet.toPixelX(posX), PrometheusMidlet.toPixelY(posY) - PrometheusMidlet.frameBaseHeight(imageId));
   }

   private boolean isStateZero() {
      return state == 0;
   }

   private boolean isInPlayArea() {
      return PrometheusMidlet.rectsOverlap(PrometheusMidlet.viewX, PrometheusMidlet.viewY, 128 << 12, 160 << 12, posX, posY - height, width, height);
   }

   /**
    * Bits 5..7 of the parameter give the type and bits 0..4 the device group. -2147483584 is
    * Integer.MIN_VALUE | 64. Types 3 and up sweep from the midpoint 32768 at 16384 per tick. Below
    * 3, type 0 aims fixed at +3 cells, type 1 at -3 cells, and type 2 sweeps by 1365 per tick,
    * about 48 ticks end to end.
    */
   public final void initCamera(int posX, int posY, int deviceGroup, boolean flight) {
      kind = 241;
      kindIndex = (deviceGroup & 224) >> 5;
      setSpriteId(20);
      setPosition(posX, posY);
      setDeviceGroup(deviceGroup);
      setFlags(-2147483584);
      if(kindIndex >= 3) {
         velocityY = 32768;
         velocityX = 16384;
         setFlags(536870912);
         setFacing(kindIndex == 4);
         if(!flight) {
            System.err.println(new StringBuffer().append("robie flipa chociaz nie powinienem: ").append(id).toString());
            toggleFacing();
         }
      } else {
         setFlag(Integer.MIN_VALUE, flight);
         setFlag(8, !flight);
         if(kindIndex == 0) {
            velocityY = 65536;
         } else if(kindIndex == 2) {
            velocityX = 1365;
         }
      }

      updateTargetPoint();
   }

   /**
    * A burst plays sound 46 on timers 0, 2, 4 and 6 and fires on timers 1 to 7, seven shots. On
    * tick 8 it recentres, clears bits 2 and 4 and returns to state 0.
    */
   private void tickCamera() {
      if(hasFlag(536870912)) {
         if(state == 1) {
            if(stateTimer % 2 == 0) {
               PrometheusMidlet.queueSound(46);
            }

            stateTimer++;
            velocityY = PrometheusMidlet.clampInt(velocityY + velocityX, 0, 65536);
            if(velocityY == 0 || velocityY == 65536) {
               velocityX = -velocityX;
            }

            if(stateTimer > 7) {
               clearFlags(6);
               velocityY = 32768;
               startState(0);
            } else {
               PrometheusMidlet.fireShot(1, posX, posY, targetX, targetY);
            }

            updateTargetPoint();
         }
      } else if(hasFlag(Integer.MIN_VALUE)) {
         stateTimer++;
         if(cooldown > 0) {
            --cooldown;
         }

         if(kindIndex == 2) {
            velocityY = PrometheusMidlet.clampInt(velocityY + velocityX, 0, 65536);
            if(velocityY == 65536 || velocityY == 0) {
               velocityX = -velocityX;
            }
         }

         updateTargetPoint();
      }
   }

   /**
    * Types 3 and up aim 4 cells ahead, shifted ±1 cell by the sweep, and 4 cells down. The others
    * aim ±3 cells across and 3 cells down. Both are clipped at the first solid cell.
    */
   private void updateTargetPoint() {
      int cosOffset;
      int sinOffset;
      if(hasFlag(536870912)) {
         cosOffset = facingSign() * 262144 + PrometheusMidlet.lerpFixed(-65536, 65536, velocityY);
         sinOffset = 262144;
      } else {
         cosOffset = PrometheusMidlet.lerpFixed(-196608, 196608, velocityY);
         sinOffset = 196608;
      }
      targetX = posX + cosOffset;
      targetY = posY + sinOffset;
      if(PrometheusMidlet.lineHitsSolid(posX, posY, targetX, targetY)) {
         targetX = PrometheusMidlet.hitX;
         targetY = PrometheusMidlet.hitY;
      }
   }

   private void drawCamera(Graphics graphics) {
      int imageId = PrometheusMidlet.ensureFrameSet(spriteId);
      int screenX = PrometheusMidlet.toPixelX(posX);
      int screenY = PrometheusMidlet.toPixelY(posY);
      if(hasFlag(Integer.MIN_VALUE)) {
         // Red for types 3 and up, light blue while bit 2 is set, dark green otherwise. The line
         // appears only while active.
         graphics.setColor(hasFlag(536870912) ? 0xee1122 : (hasFlag(2) ? 0x66ccff : 0x007766));
         graphics.drawLine(screenX, screenY, PrometheusMidlet.toPixelX(targetX), PrometheusMidlet.toPixelY(targetY));
      }

      PrometheusMidlet.drawFrame(imageId, graphics, 0, screenX - PrometheusMidlet.frameBaseWidth(imageId) / 2, screenY);
   }

   /**
    * Does not restart a burst that is already running.
    */
   public final void startFiring() {
      if(state != 1) {
         startState(1);
      }

   }

   /**
    * Types 3 and up fire. The others spawn a type-3 guard 3 cells below, only when the cooldown
    * has run out and no earlier guard is still alive; bit 30 stays set until guardGone.
    */
   public final void spotPlayer() {
      if(hasFlag(536870912)) {
         startFiring();
      } else if(cooldown == 0 && !hasFlag(1073741824)) {
         PrometheusMidlet.queueSound(50);
         Actor guard = new Actor();
         guard.initGuard(3, posX, posY + 196608);
         guard.caller = this;
         PrometheusMidlet.addActor(guard);
         cooldown = 120;
         setFlags(1073741824);
      }

   }

   private void guardGone() {
      clearFlags(1073741824);
   }

   /**
    * While active, the box covers the sight area, 2 × reach wide and reach tall below posY.
    */
   private boolean isInReach() {
      if(hasFlag(Integer.MIN_VALUE)) {
         int reach = hasFlag(536870912) ? 262144 : 196608;
         return PrometheusMidlet.rectsOverlap(PrometheusMidlet.viewX, PrometheusMidlet.viewY, 128 << 12, 160 << 12, posX - reach, posY, reach << 1, reach);
      } else {
         return PrometheusMidlet.rectsOverlap(PrometheusMidlet.viewX, PrometheusMidlet.viewY, 128 << 12, 160 << 12, posX - width / 2, posY, width, height);
      }
   }

   /**
    * Types 3 and up turn around and re-aim. The others toggle active, with bit 8 set exactly when
    * inactive.
    */
   public final void toggleActive() {
      if(hasFlag(536870912)) {
         toggleFacing();
         updateTargetPoint();
      } else {
         boolean direction;
         setFlag(Integer.MIN_VALUE, direction = !hasFlag(Integer.MIN_VALUE));
         setFlag(8, !direction);
      }

   }

   /**
    * Types 3 and up answer true while facing the way their type starts when flight is true (left
    * for 4, right for 3). The others answer whether they are active.
    */
   private boolean isOpen() {
      boolean result;
      if(hasFlag(536870912)) {
         if(kindIndex == 4) {
            result = isFlipped();
         } else {
            result = !isFlipped();
         }
      } else {
         result = hasFlag(Integer.MIN_VALUE);
      }

      return result;
   }

   /**
    * Types 3 and up detect the player and guards; the others detect only the player. The check
    * sweeps the sight line against the target's box, whose top is posY + offsetY and whose height
    * is scaledY.
    */
   public final boolean sees(Actor other) {
      boolean otherIsPlayer = other.kind == 255;
      boolean otherIsGuard = other.kind == 251;
      if(hasFlag(536870912)) {
         if(!otherIsPlayer && !otherIsGuard) {
            return false;
         }
      } else if(!otherIsPlayer) {
         return false;
      }

      return PrometheusMidlet.sweepRect(posX, posY, targetX, targetY, other.posX - other.width / 2, other.posY + other.offsetY, other.width, other.scaledY);
   }
}
