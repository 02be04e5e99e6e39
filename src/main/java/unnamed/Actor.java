package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Actor {
   public int kind;
   public int state;

   public int posX;
   public int posY;
   public int velocityX;
   public int velocityY;

   public int spriteId;     // current sprite id; draw frame derived from (frameTableId, sequenceId, frameIndex)
   public int frameTableId; // current frame-table id
   public int sequenceId;   // current animation sequence id within the frame table

   public int flags;
   /** Low five bits of the spawn parameter. */
   public int subFrame;
   public int scaledX;
   public int scaledY;
   public int offsetX;
   public int offsetY;
   public int stateTimer;
   /** Current frame within the animation sequence. */
   public int frameIndex;
   /** Subtype of the actor kind. */
   public int kindIndex;
   public int width;
   public int height;
   /** 0 = normal, 2 = mirrored. */
   public int facing;

   public int id;

   private int cooldown;

   public static final int[] frameTicks = {24, 24};
   public static final int[] stepSizes = {1, 8};
   private static final int[] jumpOffsets = {30037, 27306, 13653};
   /** Platform the actor currently rides on, or null. */
   public static Actor activeActor;
   public int hitPoints;
   public int retryCounter;
   /** Actor that spawned this one, or null. */
   public Actor linkedActor;
   public int targetX;
   public int targetY;
   public final boolean canRemove() {
      if(kind == 241) {
         return isOpen();
      } else if(kind == 251) {
         return isNotDead();
      } else if(kind == 242) {
         return isIdleState();
      } else if(kind == 243) {
         return isStateZero();
      } else if(kind == 244) {
         return isBelowHalf();
      } else {
         return true;
      }
   }

   private void setSubFrame(int subFrame) {
      this.subFrame = subFrame & 0x1f;
   }

   public final boolean overlapsBox() {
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
         return PrometheusMidlet.rectsOverlap(PrometheusMidlet.viewX, PrometheusMidlet.viewY, '\u0080' << 12, '\u00a0' << 12, actorX0, actorY0, actorW, actorH);
      }
   }

   private void setSpriteId(int spriteId) {
      this.spriteId = spriteId;
      updateSpriteBounds();
   }

   private void setFrameTable(int frameTableId) {
      this.frameTableId = frameTableId;
      setFrameSequence(0);
   }

   private void setSprite(int spriteId, int frameTableId) {
      setSpriteId(spriteId);
      setFrameTable(frameTableId);
   }

   private void setFrameSequence(int animIndex) {
      sequenceId = animIndex;
      frameIndex = 0;
      updateBoundsFromPos();
   }

   private void setSequenceIfChanged(int animIndex) {
      if (sequenceId != animIndex) {
         setFrameSequence(animIndex);
      }
   }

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
      collX -= PrometheusMidlet.frameBaseWidth(imageId) / 2;
      collY -= PrometheusMidlet.frameBaseHeight(imageId);
      offsetX = (collX << 16) / 16;
      offsetY = (collY << 16) / 16;
   }

   private void advanceFrame() {
      int count = PrometheusMidlet.sequenceLength(PrometheusMidlet.ensureAnimTable(frameTableId), sequenceId);
      frameIndex = (frameIndex + 1) % count;
   }

   private void retreatFrame() {
      int count = PrometheusMidlet.sequenceLength(PrometheusMidlet.ensureAnimTable(frameTableId), sequenceId);
      int next = frameIndex - 1;
      next = PrometheusMidlet.wrapIndex(next, 0, count);
      frameIndex = next;
   }

   public final void draw(Graphics graphics) {
      if(kind == 242) {
         drawFrame(graphics, state);
      } else if(kind == 241) {
         drawFlyer(graphics);
      } else if(kind == 244) {
         drawLatch(graphics);
      } else if(kind == 243) {
         drawLabel(graphics);
      } else if(kind != 250) {
         int imageId = PrometheusMidlet.ensureFrameSet(spriteId);
         int frameIdx = PrometheusMidlet.sequenceFrame(PrometheusMidlet.ensureAnimTable(frameTableId), sequenceId, frameIndex);
         int drawX = PrometheusMidlet.toPixelX(posX) - PrometheusMidlet.frameBaseWidth(imageId) / 2;
         int drawY = PrometheusMidlet.toPixelY(posY) - PrometheusMidlet.frameBaseHeight(imageId);
         PrometheusMidlet.drawFrameScaled(imageId, graphics, frameIdx, drawX, drawY, facing);
      }
   }
   
   private void drawFrame(Graphics graphics, int frameIndex) {
      int imageId = PrometheusMidlet.ensureFrameSet(spriteId);
      int drawX = PrometheusMidlet.toPixelX(posX) - PrometheusMidlet.frameBaseWidth(imageId) / 2;
      int drawY = PrometheusMidlet.toPixelY(posY) - PrometheusMidlet.frameBaseHeight(imageId);
      PrometheusMidlet.drawFrame(imageId, graphics, frameIndex, drawX, drawY);
   }

   public final void update() {
      if(kind == 251) {
         tickBoss();
      } else if(kind == 245) {
         tickWalk();
      } else if(kind == 239) {
         tickCount();
      } else if(kind == 244) {
         tickTween();
      } else if(kind == 241) {
         tickFlyerAnim();
      } else if(kind == 238) {
         tickDrop();
      }
   }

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

   private int probeMove(int deltaX) {
      return PrometheusMidlet.sweepCollide(posX, posY, width, scaledY, deltaX);
   }

   private int probeCollision(int deltaY) {
      return PrometheusMidlet.sweepCollideAxis(posX, posY, width, scaledY, deltaY);
   }

   // Thrown item: its timer runs down every tick and it explodes once it has come to rest and the timer is spent.
   private void init(int typeIndex, int posX, int posY, int velX,
                            int velY) {
      kind = 238;
      kindIndex = typeIndex;
      flags = 8;
      setSprite(16, 26);
      setStateAndRefresh(typeIndex);
      velocityX = velX;
      velocityY = velY;
      setPosition(posX, posY);
      stateTimer = frameTicks[kindIndex];
   }

   private void tickDrop() {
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

         velocityY = PrometheusMidlet.clampInt(velocityY + 4096, -65536, 65536);
         collision = probeCollision(velocityY);
         posY = posY + velocityY + PrometheusMidlet.hitY;
         if((collision & 3) != 0) {
            velocityY = -velocityY / 2;
            if(PrometheusMidlet.isBetween(velocityY, -13107, 0)) {
               velocityX = velocityY = 0;
               setFlags(Integer.MIN_VALUE);
            }
         }
      }

   }

   private void explode() {
      int scale = stepSizes[kindIndex] << 16;
      if(kindIndex == 0) {
         PrometheusMidlet.spawnActor(0, posX, posY);
         PrometheusMidlet.explodeAt(posX, posY, scale, 10);
      } else {
         PrometheusMidlet.queueSound(47);
         PrometheusMidlet.makeNoise(posX, posY, scale);
      }

      PrometheusMidlet.removeActor(this);
   }

   public final void initEffect(int posX, int posY, int effectType) {
      kind = 250;
      kindIndex = effectType;
      setPosition(posX, posY);
      width = height = 65536;
   }

   public final void runAction() {
      if(kindIndex == 0) {
         PrometheusMidlet.showBriefing();
      } else if(kindIndex == 100) {
         PrometheusMidlet.setCheckpoint(posX, posY);
      } else {
         PrometheusMidlet.showHint(kindIndex - 1);
      }

      PrometheusMidlet.removeActor(this);
   }

   public final void initSimple(int posX, int posY) {
      kind = 245;
      setSprite(16, 26);
      setStateAndRefresh(2);
      setPosition(posX, posY);
   }

   private void tickWalk() {
      advanceFrame();
      stateTimer++;
      if(state == 3 && stateTimer > 2) {
         PrometheusMidlet.spawnActor(0, posX, posY);
         PrometheusMidlet.explodeAt(posX, posY, 65536, 10);
         PrometheusMidlet.removeActor(this);
      }

   }

   public final void startIdle() {
      flags = 8;
      setStateAndRefresh(3);
   }

   public final void initThrow(int kindIndex, int posX, int posY) {
      flags = 8;
      kind = 239;
      setSprite(14 + kindIndex, 24 + kindIndex);
      if(kindIndex == 1) {
         posX -= width / 2;
         posY += height / 2;
      }

      setPosition(posX, posY);
   }

   private void tickCount() {
      int count = PrometheusMidlet.sequenceLength(PrometheusMidlet.ensureAnimTable(frameTableId), sequenceId);
      if(stateTimer > 0) {
         advanceFrame();
      }

      if(++stateTimer == count) {
         PrometheusMidlet.removeActor(this);
      }

   }

   public final void initBonus(int posX, int posY) {
      kind = 255;
      setPosition(posX, posY);
      setSprite(11, 21);
      width = 32768;
      setPhase(isWallClear());
   }

   private int pickFrameGroup() {
      return state < 14 ? 0 : (state < 17 ? 2 : (state < 20 ? 3 : 1));
   }

   public final void tickMove() {
      stateTimer++;
      int count = PrometheusMidlet.sequenceLength(PrometheusMidlet.ensureAnimTable(frameTableId), sequenceId);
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
            setPhase(sequenceId == 30);
         }
      } else {
         int group;
         if((group = pickFrameGroup()) == 0) {
            tickGround();
         } else if(group == 1) {
            tickClimb();
         } else if(group == 2) {
            tickAir();
         } else if(group == 3) {
            tickTwist();
         }
      }

   }

   private final void tickTwist() {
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

   private final void tickSwing() {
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

   private final void tickAir() {
      if(state == 14) {
         if(hasFlag(Integer.MIN_VALUE)) {
            clearFlags(Integer.MIN_VALUE);
            tickSwing();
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

   public final void setHeld(boolean held) {
      setFlag(1073741824, held);
      setFlags(Integer.MIN_VALUE);
   }

   private final void tickClimb() {
      int endFrame = PrometheusMidlet.sequenceLength(PrometheusMidlet.ensureAnimTable(frameTableId), sequenceId);
      advanceFrame();
      if(state == 27) {
         if(stateTimer == endFrame) {
            setStateAndRefresh(14);
         }
         return;
      } else if(state == 26) {
         posY += jumpOffsets[endFrame - stateTimer];
         if(stateTimer == endFrame) {
            setStateAndRefresh(18);
         }
         return;
      } else if(state == 22) {
         if(stateTimer == endFrame) {
            setPhase(false);
         }
      } else if(state == 21) {
         if(stateTimer > 1 && (frameIndex - 1) % 4 == 0) {
            if(hasFlag(Integer.MIN_VALUE)) {
               clearFlags(Integer.MIN_VALUE);
            } else {
               setPhase(false);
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

   public final boolean isBlockedAhead() {
      int cellX = PrometheusMidlet.floorFixed(posX) + 16384;
      int deltaX = posX - cellX;
      int col = posX >> 16;
      int row = posY >> 16;
      int tile = PrometheusMidlet.getMapCell(col, row);
      boolean blockedTile = tile == 18;
      return PrometheusMidlet.isBetween(deltaX, 0, '\u8000') && blockedTile;
   }

   public final void bump() {
      posY += 65536;
      posX = PrometheusMidlet.floorFixed(posX) + 32768;
      setStateAndRefresh(27);
   }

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
            posY -= 65536;
            posX = PrometheusMidlet.floorFixed(posX + (isFlipped() ? 0 : 65536));
            setStateAndRefresh(20);
         }
         return;
      } else if(state == 2) {
         if(stateTimer == endFrame) {
            setPhase(true);
         }
      } else if(state == 1) {
         if(stateTimer > 1 && (frameIndex - 1) % 4 == 0) {
            if(hasFlag(Integer.MIN_VALUE)) {
               clearFlags(Integer.MIN_VALUE);
            } else {
               setPhase(true);
            }
         }
      } else if(state == 8) {
         if(stateTimer > 1 && (frameIndex - 1) % 3 == 0) {
            if(hasFlag(Integer.MIN_VALUE)) {
               clearFlags(Integer.MIN_VALUE);
            } else {
               setPhase(true);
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
      if(state == 9 || state == 11) {
         if(isPathClear()) {
            snapToLedge();
         }
      }

   }

   public final boolean hasGroundBelow() {
      int col = posX >> 16;
      int row = (posY >> 16) - 1;
      int tile = PrometheusMidlet.getMapCell(col, row);
      return (tile & 32) != 0;
   }

   public final void startFall() {
      posX = PrometheusMidlet.floorFixed(posX) + 32768;
      setStateAndRefresh(6);
      setFlags(8);
   }

   public final void startStun() {
      setStateAndRefresh(10);
      clearFlags(8);
   }

   public final void startLaunch() {
      posX = PrometheusMidlet.floorFixed(posX) + 32768;
      setStateAndRefresh(12);
   }

   public final boolean isOnFloor() {
      int cellX = PrometheusMidlet.floorFixed(posX) + 16384;
      int deltaX = posX - cellX;
      int col = posX >> 16;
      int row = (posY >> 16) - 1;
      int tile = PrometheusMidlet.getMapCell(col, row);
      return PrometheusMidlet.isBetween(deltaX, 0, '\u8000') && (tile & 16) != 0;
   }

   public final boolean canStepUp() {
      int col = (posX >> 16) + facingSign();
      int row = (posY >> 16) - 1;
      int tileF = PrometheusMidlet.getMapCell(col, row);
      int tileG = PrometheusMidlet.getMapCell(col, row - 1);
      return (tileF & 1) != 0 && (tileG & 1) == 0;
   }

   public final void startBounce() {
      setStateAndRefresh(13);
   }

   public final boolean canClimbDown() {
      int col = (posX >> 16) + facingSign();
      int row = (posY >> 16) - 2;
      int tileF = PrometheusMidlet.getMapCell(col, row);
      int tileG5 = PrometheusMidlet.getMapCell(col, row - 1);
      int tileH = PrometheusMidlet.getMapCell(posX >> 16, row - 1);
      return ((tileF & 1) != 0 && (tileG5 & 1) == 0) && (tileH & 1) == 0;
   }

   private final boolean isPathClear() {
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

   private final void snapToLedge() {
      posY = PrometheusMidlet.floorFixed(posY + 65536);
      settleFall();
   }

   public final void settleFall() {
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

   public final void startHit() {
      setStateAndRefresh(19);
   }

   public final boolean isEdgeAhead() {
      int colF = posX >> 16;
      int colG = colF + (isFlipped() ? -1 : 1);
      int rowBase = (posY >> 16) - 3;
      boolean frontWall = (PrometheusMidlet.getMapCell(colG, rowBase) & 1) != 0;
      boolean backClear = (PrometheusMidlet.getMapCell(colF, rowBase) & 1) == 0;
      boolean frontBelowClear = (PrometheusMidlet.getMapCell(colG, rowBase - 1) & 1) == 0;
      boolean backBelowClear = (PrometheusMidlet.getMapCell(colF, rowBase - 1) & 1) == 0;
      return frontWall && frontBelowClear && backBelowClear && backClear;
   }

   public final void startDash() {
      releaseLead();
      velocityY = -26214;
      velocityX = 0;
      setStateAndRefresh(9);
   }

   public final boolean isWallAhead() {
      int speed = isFlipped() ? -32768 : 32768;
      int collision = probeMove(speed);
      return (collision & 1) == 0;
   }

   public final boolean isLedgeGrabbable() {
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

   public final void startJumpCorner() {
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

   public final void startThrust() {
      releaseLead();
      velocityY = -16384;
      velocityX = 21845 * facingSign();
      setStateAndRefresh(9);
   }

   public final void startSpin() {
      setStateAndRefresh(25);
   }

   public final void startFlip() {
      setStateAndRefresh(5);
   }

   public final void startHop() {
      velocityX = 21845 * facingSign();
      setStateAndRefresh(8);
   }

   public final void stepPatrol() {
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

   public final void startTurn(boolean grounded) {
      velocityX = 0;
      toggleFacing();
      setStateAndRefresh(grounded ? 2 : 22);
   }

   public final void stepAttack() {
      if(state == 20) {
         velocityX = 6553 * facingSign();
         setStateAndRefresh(21);
      } else if(state == 21) {
         if(frameIndex % 4 == 0) {
            setFlags(Integer.MIN_VALUE);
         }
      }

   }

   public final boolean isWallClear() {
      int collision = probeCollision(-32768);
      return (collision & 1) == 0;
   }

   private void setPhase(boolean gripping) {
      velocityX = velocityY = 0;
      if(hasFlag(536870912)) {
         setStateWith(28, 28 + (gripping ? 0 : 1));
      } else {
         setStateAndRefresh(gripping ? 0 : 20);
      }
   }

   public final void attachTo(Actor target) {
      releaseLead();
      activeActor = target;
      velocityY = 0;
      posY = target.posY;
      if(pickFrameGroup() == 0 && state > 1 && state != 8) {
         setPhase(true);
      }

   }

   private static void releaseLead() {
      if (activeActor != null) {
         activeActor.release();
         activeActor = null;
      }
   }

   public final boolean isTouchingLead() {
      return activeActor != null && activeActor.isAtRest() && PrometheusMidlet.rangesIntersect(posX - width / 2, posX + width / 2, activeActor.posX, activeActor.posX + activeActor.width);
   }

   public static boolean isLeadFree() {
      return activeActor != null && !activeActor.isAtRest();
   }

   public static void triggerLead() {
      activeActor.resumeFlip();
   }

   // ground is false while climbing; while riding a platform the vertical step follows the platform.
   private void moveStep(boolean ground) {
      boolean linked;
      if((linked = activeActor != null) && !activeActor.hasFlag(2)) {
         releaseLead();
         linked = false;
      }

      int speedX = velocityX;
      int speedY;
      if(linked) {
         speedY = activeActor.distanceFromTarget();
      } else {
         velocityY = PrometheusMidlet.clampInt(velocityY + 4096, -65536, 65536);
         speedY = velocityY;
      }

      probeMove(speedX);
      posX = posX + speedX + PrometheusMidlet.hitX;
      int collision = probeCollision(speedY);
      posY = posY + speedY + PrometheusMidlet.hitY;
      if(ground) {
         // Ground: landed if collision & 3; else airborne -> fall to state 11.
         if((collision & 3) != 0) {
            if(state == 11) {
               setPhase(true);
            } else if(state == 9) {
               startSlide();
            } else if(state <= 1) {
               velocityY = 0;
            }
         } else if(velocityY > 0 && state != 11) {
            setStateAndRefresh(11);
         }
      } else if((collision & 3) != 0) {
         velocityY = 0;
      } else if(velocityY > 0) {
         startSlide();
      }

   }

   public final void startSlide() {
      if(pickFrameGroup() == 1) {
         posY = PrometheusMidlet.floorFixed(posY + 65536);
      } else {
         velocityY = 4096;
         probeCollision(-1);
         posY = posY + PrometheusMidlet.hitY;
      }
      setStateAndRefresh(11);
   }

   public final void drawShadow(Graphics graphics) {
      int imageId = PrometheusMidlet.ensureFrameSet(spriteId);
      int frameIdx = PrometheusMidlet.sequenceFrame(PrometheusMidlet.ensureAnimTable(frameTableId), sequenceId, frameIndex);
      int drawX = PrometheusMidlet.toPixelX(posX) - PrometheusMidlet.frameBaseWidth(imageId) / 2;
      int drawY = PrometheusMidlet.toPixelY(posY) - PrometheusMidlet.frameBaseHeight(imageId);
      PrometheusMidlet.drawFrameScaled(imageId, graphics, frameIdx, drawX, drawY, facing);
   }

   public final void drawBar(Graphics graphics) {
      int handleId = PrometheusMidlet.ensureImage(4);
      int halfW = PrometheusMidlet.imageWidth(handleId) / 2;
      int h = PrometheusMidlet.imageHeight(handleId);
      int left = PrometheusMidlet.toPixelX(posX) - halfW / 2;
      int topY = PrometheusMidlet.toPixelY(posY - scaledY) - h;
      int fillLen = 1 + PrometheusMidlet.lerpFixed(0, 18, PrometheusMidlet.throwPower());
      PrometheusMidlet.drawImageRegion(handleId, graphics, 0, 0, halfW, h, left, topY, 20);
      PrometheusMidlet.drawImageRegion(handleId, graphics, halfW, 0, fillLen, h, left, topY, 20);
   }

   public final void handleTap(int direction) {
      if(!PrometheusMidlet.isCheatOn(0)) {
         PrometheusMidlet.vibrateIfOn();
         PrometheusMidlet.loseHealth(direction);
         if(PrometheusMidlet.health == 0) {
            handleTapAlt();
            return;
         }

         velocityX = 0;
         int group;
         if((group = pickFrameGroup()) == 0 || group == 1) {
            if(state == 11 || state == 9) {
               startSlide();
            } else {
               setStateWith(30, 30 + (group == 0 ? 0 : 1));
            }
            return;
         }

         startSlide();
      }
   }

   public final void enableGuard() {
      setFlags(8);
   }

   public final void disableGuard() {
      clearFlags(8);
   }

   private void handleTapAlt() {
      if(!PrometheusMidlet.isCheatOn(0)) {
         PrometheusMidlet.vibrateIfOn();
         setFlags(536870920);
         int group;
         if((group = pickFrameGroup()) == 0) {
            if(state == 11 || state == 9) {
               startSlide();
               return;
            }

            setPhase(true);
            return;
         }

         if(group == 1) {
            setPhase(false);
            return;
         }

         startSlide();
      }
   }

   public static boolean tryAction(int maxBonusStock) {
      boolean consumed;
      if(maxBonusStock == 3) {
         if(consumed = PrometheusMidlet.health < 5) {
            PrometheusMidlet.heal(5);
         }
      } else if(consumed = PrometheusMidlet.canAddAmmo(maxBonusStock)) {
         PrometheusMidlet.addWeapon(maxBonusStock);
      }

      return consumed;
   }

   public final void startShoot() {
      setStateAndRefresh(pickFrameGroup() == 0 ? 3 : 23);
      PrometheusMidlet.queueSound(44);
      int shotY = posY - (pickFrameGroup() == 1 ? 12 : 22) * 65536 / 16;
      PrometheusMidlet.fireShot(2, posX, shotY, posX + 262144 * facingSign(), shotY);
   }

   public final void spawnProjectile(int shotType, int fireMode) {
      setStateAndRefresh(pickFrameGroup() == 0 ? 4 : 24);
      int shotY = posY - (pickFrameGroup() == 1 ? 12 : 22) * 65536 / 16;
      int shotX = posX;
      int shotVX = facingSign() * PrometheusMidlet.lerpFixed(0, '\u8000', fireMode);
      int shotVY = -PrometheusMidlet.lerpFixed(0, '\u8000', fireMode);
      Actor projectile = new Actor();
      projectile.init(shotType, shotX, shotY, shotVX, shotVY);
      PrometheusMidlet.addActor(projectile);
   }

   public final boolean isDefeated() {
      return state == 7;
   }

   public final void initEnemy(int kindIndex, int posX, int posY) {
      kind = 246;
      this.kindIndex = kindIndex;
      setPosition(posX, posY);
      setSprite(13, 23);
      setSequenceIfChanged(kindIndex);
   }

   public final void initMover(int kindIndex, int posX, int posY) {
      kind = 251;
      this.kindIndex = kindIndex;
      setSprite(12, 22);
      setPosition(posX, posY);
      linkedActor = null;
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
   private final int scanAhead() {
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

   private void tickBoss() {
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
         int attackRange = scanAhead();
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

            setFlag(1073741824, attackRange == 1);
            if(inRange) {
               if(stateTimer > 7) {
                  launchAttack();
               }
            } else if(stateTimer > 84) {
               clearFlags(Integer.MIN_VALUE);
               setFlag(1073741824, false);
               setSequenceOrState(0);
            }
         } else if(inRange) {
            startRecover();
            setSequenceOrState(4);
         } else if(hasFlag(536870912)) {
            if(--retryCounter < 0) {
               clearFlags(536870912);
               if(kindIndex != 3) {
                  setSequenceOrState(0);
               } else {
                  setSequenceOrState(1);
               }
            } else if(stepAndCheck()) {
               setSequenceOrState(0);
            }
         } else if(kindIndex == 0) {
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
            } else if(state == 1 && stepAndCheck()) {
               setSequenceOrState(0);
            }
         }

      }
   }

   private final boolean stepAndCheck() {
      int speed = facingSign() * 8192;
      int collision = PrometheusMidlet.sweepCollide(posX, posY, width, height, speed);
      posX = posX + speed + PrometheusMidlet.hitX;
      return (collision & 1) == 0 && PrometheusMidlet.isSolidAhead(posX, posY, width, isFlipped()) ? false : true;
   }

   private final void die() {
      setSequenceOrState(3);
      flags = 8;
      if(linkedActor != null) {
         linkedActor.clearFlag30();
      }

      PrometheusMidlet.makeNoise(posX, posY, 458752);
   }

   public final void takeDamage(int damage) {
      hitPoints = hitPoints - damage;
      if(hitPoints <= 0) {
         die();
      } else {
         startRecover();
         setSequenceOrState(6);
      }
   }

   public final void pushBack(int damage, int threatX) {
      boolean sameDir = isFlipped();
      faceToward(threatX);
      if(sameDir != isFlipped()) {
         damage *= 5;
      }

      takeDamage(damage);
   }

   private void startRecover() {
      if(!hasFlag(Integer.MIN_VALUE)) {
         setFlags(Integer.MIN_VALUE);
         clearFlags(536870912);
         PrometheusMidlet.makeNoise(posX, posY, 458752);
      }
   }

   private void faceToward(int threatX) {
      setFacing(posX > threatX);
   }

   public final void trigger(int threatX) {
      if(!hasFlag(Integer.MIN_VALUE)) {
         faceToward(threatX);
         setFlags(536870912);
         setSequenceOrState(1);
         retryCounter = 108;
      }
   }

   private final void setSequenceOrState(int sequenceOrState) {
      if(sequenceOrState < 3) {
         setStateAndRefresh(sequenceOrState);
      } else {
         setStateWith(sequenceOrState, sequenceOrState + (hasFlag(1073741824) ? 4 : 0));
      }
   }

   private final void launchAttack() {
      PrometheusMidlet.queueSound(45);
      setSequenceOrState(5);
      int shotY = posY - (hasFlag(1073741824) ? 61440 : 94208);
      int endX = posX + 262144 * facingSign();
      PrometheusMidlet.fireShot(0, posX, shotY, endX, shotY);
   }

   private boolean isNotDead() {
      return state != 3 && state != 2;
   }

   public final void initPowerup(int posX, int posY, int subFrame, boolean state0) {
      kind = 242;
      setSubFrame(subFrame);
      setSpriteId(18);
      setPosition(posX, posY - (65536 - height) / 2);
      setFlags(64);
      state = state0 ? 0 : 1;
   }

   public final void setIdle() {
      state = 1;
   }

   public final boolean isIdleState() {
      return state == 0;
   }

   public final void initTween(int posX, int yStart, int yEnd, int subFrame, boolean outsideFlipped) {
      kind = 244;
      setSpriteId(19);
      setSubFrame(subFrame);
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

   private boolean isBelowHalf() {
      return velocityY < 65536;
   }

   private int distanceFromTarget() {
      return posY - sequenceId;
   }

   private void tickTween() {
      if(state == 0) {
         sequenceId = posY;
      } else if(state == 1) {
         stepTween();
         if(velocityY == 65536 || velocityY == 0) {
            state = 0;
         }
      }

   }

   private final void reverseSpeed() {
      velocityX = -velocityX;
   }

   private final void stepTween() {
      sequenceId = posY;
      velocityY = PrometheusMidlet.clampInt(velocityY + velocityX, 0, 65536);
      posY = PrometheusMidlet.lerpFixed(kindIndex, stateTimer, velocityY);
   }

   private boolean isAtRest() {
      return state == 0;
   }

   public final void resumeFlip() {
      reverseSpeed();
      state = 1;
   }

   private void drawLatch(Graphics graphics) {
      int screenY = PrometheusMidlet.toPixelY(posY - 53248);
      int screenX = PrometheusMidlet.toPixelX(posX);
      PrometheusMidlet.drawFrame(PrometheusMidlet.ensureFrameSet(spriteId), graphics, 0, screenX, screenY);
      if(state == 1) {
         graphics.setColor(65280);
         screenY += 9;
         screenX += 7;
         graphics.drawLine(screenX, screenY, screenX + 1, screenY);
         screenX += 16;
         graphics.drawLine(screenX, screenY, screenX + 1, screenY);
      }

   }

   private boolean isInZone() {
      return PrometheusMidlet.rectsOverlap(PrometheusMidlet.viewX, PrometheusMidlet.viewY, '\u0080' << 12, '\u00a0' << 12, posX, posY - 53248, width, height);
   }

   private void release() {
      clearFlags(6);
   }

   public final boolean overlapsOther(Actor other) {
      return other.velocityY < 0 && other.posY > posY ? false : PrometheusMidlet.rectsOverlap(posX, posY, width, 16384, other.posX - other.width / 2, other.posY - Math.abs(other.velocityY), other.width, Math.abs(other.velocityY));
   }

   public final void initTimed(int posX, int posY, int subFrame, boolean direction) {
      kind = 243;
      setSpriteId(17);
      setPosition(posX, posY);
      setSubFrame(subFrame);
      setFlags(8);
      setMarkers(1);
      if(!direction) {
         flipState();
      }

   }

   public final void toggleDirection() {
      setMarkers(state == 1 ? 0 : 1);
   }

   private void setMarkers(int i) {
      int col = posX >> 16;
      int row = posY >> 16;
      PrometheusMidlet.setMapCell(col, row - 1, i);
      PrometheusMidlet.setMapCell(col, row - 2, i);
   }

   public final void flipState() {
      if(state == 0) {
         startState(1);
         setMarkers(0);
      } else if(state == 1) {
         startState(0);
         setMarkers(1);
      }

   }

   private void drawLabel(Graphics graphics) {
      int imageId = PrometheusMidlet.ensureFrameSet(spriteId);
      PrometheusMidlet.drawFrame(imageId, graphics, state, PrometheusMidlet.toPixelX(posX), PrometheusMidlet.toPixelY(posY) - PrometheusMidlet.frameBaseHeight(imageId));
   }

   private boolean isStateZero() {
      return state == 0;
   }

   private boolean isInPlayArea() {
      return PrometheusMidlet.rectsOverlap(PrometheusMidlet.viewX, PrometheusMidlet.viewY, '\u0080' << 12, '\u00a0' << 12, posX, posY - height, width, height);
   }

   public final void initFlyer(int posX, int posY, int subFrame, boolean flight) {
      kind = 241;
      kindIndex = (subFrame & 224) >> 5;
      setSpriteId(20);
      setPosition(posX, posY);
      setSubFrame(subFrame);
      setFlags(-2147483584);
      if(kindIndex >= 3) {
         velocityY = 32768;
         velocityX = '\u4000';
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

   private void tickFlyerAnim() {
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

   private void drawFlyer(Graphics graphics) {
      int imageId = PrometheusMidlet.ensureFrameSet(spriteId);
      int screenX = PrometheusMidlet.toPixelX(posX);
      int screenY = PrometheusMidlet.toPixelY(posY);
      if(hasFlag(Integer.MIN_VALUE)) {
         graphics.setColor(hasFlag(536870912) ? 15601954 : (hasFlag(2) ? 6737151 : 30566));
         graphics.drawLine(screenX, screenY, PrometheusMidlet.toPixelX(targetX), PrometheusMidlet.toPixelY(targetY));
      }

      PrometheusMidlet.drawFrame(imageId, graphics, 0, screenX - PrometheusMidlet.frameBaseWidth(imageId) / 2, screenY);
   }

   public final void setIdleIfNotOn() {
      if(state != 1) {
         startState(1);
      }

   }

   public final void spawnTrail() {
      if(hasFlag(536870912)) {
         setIdleIfNotOn();
      } else if(cooldown == 0 && !hasFlag(1073741824)) {
         PrometheusMidlet.queueSound(50);
         Actor boss = new Actor();
         boss.initMover(3, posX, posY + 196608);
         boss.linkedActor = this;
         PrometheusMidlet.addActor(boss);
         cooldown = 120;
         setFlags(1073741824);
      }

   }

   private void clearFlag30() {
      clearFlags(1073741824);
   }

   private boolean isInReach() {
      if(hasFlag(Integer.MIN_VALUE)) {
         int reach = hasFlag(536870912) ? 262144 : 196608;
         return PrometheusMidlet.rectsOverlap(PrometheusMidlet.viewX, PrometheusMidlet.viewY, '\u0080' << 12, '\u00a0' << 12, posX - reach, posY, reach << 1, reach);
      } else {
         return PrometheusMidlet.rectsOverlap(PrometheusMidlet.viewX, PrometheusMidlet.viewY, '\u0080' << 12, '\u00a0' << 12, posX - width / 2, posY, width, height);
      }
   }

   public final void toggleMode() {
      if(hasFlag(536870912)) {
         toggleFacing();
         updateTargetPoint();
      } else {
         boolean direction;
         setFlag(Integer.MIN_VALUE, direction = !hasFlag(Integer.MIN_VALUE));
         setFlag(8, !direction);
      }

   }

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

   public final boolean canInteract(Actor other) {
      boolean otherIsBonus = other.kind == 255;
      boolean otherIsBoss = other.kind == 251;
      if(hasFlag(536870912)) {
         if(!otherIsBonus && !otherIsBoss) {
            return false;
         }
      } else if(!otherIsBonus) {
         return false;
      }

      return PrometheusMidlet.sweepRect(posX, posY, targetX, targetY, other.posX - other.width / 2, other.posY + other.offsetY, other.width, other.scaledY);
   }
}
