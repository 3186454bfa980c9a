/*
 * Reads tabbed item lists from the "SH" data stream and runs a list screen over them, with tabs,
 * touch zones, a scroll bar and a confirm dialog that equips or releases an entry through
 * canvas.playEngine. The constructor fills grid. loadShop must then load the images and zones
 * before update and drawScreen run each frame, and release drops them again. drawScreen rebuilds
 * the zones on each list frame, and update hit-tests the pointer against them, turning touches
 * into the same key flags the keypad sets. equippedRow and equippedIndex name the entry whose slot
 * came from playEngine.spawnItem.
 */
import javax.microedition.lcdui.Graphics;

public final class ShopMenu extends ItemListView {
   private boolean dialogOpen;
   private boolean infoOnly;
   private int equippedIndex;
   private int equippedRow;
   private boolean hasBonusTab;
   private MarqueeText notice;

   public ShopMenu(GameScreen game) {
      this.canvas = game;
      DataReader reader = this.canvas.openData("SH");
      // The first byte is the tab count. Each tab then has an id-base byte and an entry-count
      // byte, and each entry has an id-offset byte, an int value, a byte level, a short price, a
      // byte kind and a byte slot, 10 bytes per entry.
      this.grid = new ShopItem[reader.readByte()][];
      this.titleIds = new int[this.grid.length];

      for(int row = 0; row < this.grid.length; ++row) {
         // titleIds holds each tab's id base; item ids are this base plus a per-record byte
         // offset, and the base doubles as the tab's title text id.
         this.titleIds[row] = getTitleId(reader.readByte());
         byte count;
         // Row 3 keeps every record exactly as read: there is no availability check, no
         // achievement flag is set, and slot and level skip the normalization that addItem
         // applies.
         if(row == 3) {
            count = reader.readByte();
            this.grid[row] = new ShopItem[count];

            for(int i = 0; i < count; ++i) {
               this.grid[row][i] = new ShopItem();
               this.grid[row][i].itemId = this.titleIds[row] + reader.readByte();
               this.grid[row][i].value = reader.readInt();
               this.grid[row][i].level = reader.readByte();
               this.grid[row][i].price = reader.readShort();
               this.grid[row][i].kind = reader.readByte();
               this.grid[row][i].slot = reader.readByte();
            }
         } else {
            // Other rows start empty and grow by one entry per available record through addItem,
            // so their final length can be below count.
            this.grid[row] = new ShopItem[0];
            count = reader.readByte();

            for(int i = 0; i < count; ++i) {
               int itemId = this.titleIds[row] + reader.readByte();
               // An entry is available when achievementFlags at its id minus 37 is already set.
               // removeItem clears that flag, so an entry removed earlier is skipped the next time
               // the menu is built.
               if(this.canvas.achievementFlags[itemId - 37]) {
                  ShopItem item = new ShopItem();
                  item.itemId = itemId;
                  item.value = reader.readInt();
                  item.level = reader.readByte();
                  item.price = reader.readShort();
                  item.kind = reader.readByte();
                  item.slot = reader.readByte();
                  this.addItem(item, row);
               } else {
                  // skip the record of an item that is not available
                  reader.readInt();
                  reader.readByte();
                  reader.readShort();
                  reader.readByte();
                  reader.readByte();
               }
            }
         }
      }

      // -1 in both fields means no entry is equipped; the two are cleared together.
      this.equippedIndex = -1;
      this.equippedRow = -1;
      this.dialogOpen = false;
      this.infoOnly = false;
   }

   /**
    * Loads the shop images and picks the starting tab; must run before update or drawScreen, which
    * rely on these images and on zones.
    */
   public final void loadShop() {
      this.barImage = this.canvas.loadImage("SHAR");
      this.trackImage = this.canvas.loadImage("SHS");
      this.canvas.bannerImage = this.canvas.loadImage("SHB");
      // softKeyHeight is one fifth of the soft-key sheet height, the height of the soft-key strip
      // that is kept clear at the bottom of the list area.
      this.softKeyHeight = this.canvas.softKeyImage.getHeight() / 5;
      this.zones = new CommandBuffer();
      this.leftPressTicks = 0;
      this.rightPressTicks = 0;
      this.upPressTicks = 0;
      this.downPressTicks = 0;
      // The starting tab is 0 only under the same tutorial flag test that, in update, turns
      // selecting an entry of any kind other than 4 or 5 into an info-only dialog. Otherwise it is
      // tab 1.
      if(!this.canvas.flagsSet[18] && this.canvas.flagsSet[16] && this.canvas.tutorialsOn) {
         this.rowIndex = 0;
      } else {
         this.rowIndex = 1;
      }

      // Any unlocked flag adds a fifth tab. Row 3 then becomes a list whose navigable length
      // follows unlockedFlags, and index 4 is the notice tab. Without any unlocked flag, index 3
      // is the notice tab and row 3's entries are never listed.
      this.hasBonusTab = this.canvas.unlockedFlags[0] || this.canvas.unlockedFlags[1] || this.canvas.unlockedFlags[2];
      int index;
      // When brushSupply is zero or below, the first kind-14 entry of row 2 is dropped. The
      // assignment inside the condition runs only after the supply test passes.
      if(this.canvas.brushSupply <= 0 && (index = this.indexOfKind(14, 2)) != -1) {
         this.removeItem(index, 2);
      }

      // Likewise, when foodSupply is zero or below, the first kind-2 entry of row 1 is dropped.
      if(this.canvas.foodSupply <= 0 && (index = this.indexOfKind(2, 1)) != -1) {
         this.removeItem(index, 1);
      }

      if(this.canvas.noticeId != -1) {
         this.notice = new MarqueeText(this.canvas);
         // The margin is half of one third of the backdrop width, because / binds tighter than >>.
         // For example, a 48-pixel backdrop gives 48 / 3 = 16, then 8.
         int margin = this.canvas.backdropImage.getWidth() / 3 >> 1;
         // The marquee fills the list panel inside that margin. It starts below the top half of
         // the banner plus 2 pixels, and its height stops 2 pixels above the soft-key strip, less
         // the margin on both sides.
         this.notice.setup(GameScreen.replaceToken(this.canvas.str(this.canvas.noticeId), this.canvas.playerName), margin + 2, 2 + (this.canvas.bannerImage.getHeight() >> 1) + margin, this.canvas.screenWidth - 4 - (margin << 1), this.canvas.screenHeight - this.softKeyHeight - 2 - (2 + (this.canvas.bannerImage.getHeight() >> 1)) - (margin << 1), 8, 0, 1, 0);
      } else {
         this.notice = null;
      }

   }

   /**
    * Drops the images, the shared bannerImage, the notice and the zones. After this, loadShop has
    * to run again before this menu's next update or drawScreen, since both dereference zones and
    * the images.
    */
   public final void release() {
      this.barImage = null;
      this.trackImage = null;
      this.canvas.bannerImage = null;
      this.notice = null;
      this.zones = null;
   }

   /**
    * Appends a fresh copy of source to the row, so later changes to source do not reach the list.
    * A slot outside 80 to 89 becomes -1, a level of zero or below becomes -1, and selected and
    * owned start false.
    */
   public final void addItem(ShopItem source, int row) {
      ShopItem item = new ShopItem();
      item.itemId = source.itemId;
      item.price = source.price;
      item.kind = source.kind;
      item.tag = source.tag;
      item.value = source.value;
      item.selected = false;
      item.owned = false;
      item.slot = source.slot;
      if(item.slot < 80 || item.slot >= 90) {
         item.slot = -1;
      }

      if(source.level > 0) {
         item.level = source.level;
      } else {
         item.level = -1;
      }

      // Marks the entry available; the constructor reads this flag when it builds the menu.
      this.canvas.achievementFlags[item.itemId - 37] = true;
      // The row array is replaced by one a single element longer. For example, 3 entries become 4,
      // with the copy at index 3.
      ShopItem[] grown = new ShopItem[this.grid[row].length + 1];

      for(int i = 0; i < this.grid[row].length; ++i) {
         grown[i] = this.grid[row][i];
      }

      grown[this.grid[row].length] = item;
      this.grid[row] = grown;
   }

   /**
    * Two entries count as equal when itemId, price and kind match; value, level and slot are not
    * compared.
    */
   public final boolean containsItem(ShopItem item, int row) {
      for(int i = 0; i < this.grid[row].length; ++i) {
         if(this.grid[row][i].itemId == item.itemId && this.grid[row][i].price == item.price && this.grid[row][i].kind == item.kind) {
            return true;
         }
      }

      return false;
   }

   public final boolean hasKind(int kind, int row) {
      for(int i = 0; i < this.grid[row].length; ++i) {
         if(this.grid[row][i].kind == kind) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns the first matching index, counting from the start of the row, or -1 when nothing
    * matches, including on an empty row.
    */
   public final int indexOfKind(int kind, int row) {
      for(int i = 0; i < this.grid[row].length; ++i) {
         if(this.grid[row][i].kind == kind) {
            return i;
         }
      }

      return -1;
   }

   public final void removeItem(int index, int row) {
      // An equipped item removed is put away; one after it moves down with the entries.
      if(row == this.equippedRow && index <= this.equippedIndex) {
         if(index == this.equippedIndex) this.releaseEquipped(); else --this.equippedIndex;
      }
      // Clearing the flag keeps the entry out of the next menu build.
      this.canvas.achievementFlags[this.grid[row][index].itemId - 37] = false;
      // Later entries shift one place left within the old array, then the first length - 1 entries
      // are copied into a new array. With 4 entries and index 1, entries 2 and 3 move to 1 and 2,
      // and the old last element is left out.
      ShopItem[] shrunk = new ShopItem[this.grid[row].length - 1];

      int i;
      for(i = index; i < this.grid[row].length - 1; ++i) {
         this.grid[row][i] = this.grid[row][i + 1];
      }

      for(i = 0; i < shrunk.length; ++i) {
         shrunk[i] = this.grid[row][i];
      }

      this.grid[row] = shrunk;
   }

   /**
    * Gives the equipped entry's slot back to playEngine, marks the entry as having no slot and
    * clears the pair. It does nothing when no entry is equipped.
    */
   public final void releaseEquipped() {
      if(this.equippedIndex != -1) {
         this.canvas.playEngine.release(this.grid[this.equippedRow][this.equippedIndex].slot);
         this.grid[this.equippedRow][this.equippedIndex].slot = -1;
         this.equippedIndex = -1;
         this.equippedRow = -1;
      }

   }

   /**
    * Selects the first kind-3 entry of row 1, moving the tab and cursor there, and equips it in
    * the same way as the confirm dialog. It returns false and changes nothing when row 1 has no
    * such entry. Otherwise it returns true, even when spawnItem returns -1 and the pair is cleared
    * again.
    */
   public final boolean equipItem(int index, int row) {
      boolean notFound = true;

      for(int i = 0; i < this.grid[1].length; ++i) {
         if(this.grid[1][i].kind == 3) {
            notFound = false;
            this.rowIndex = 1;
            this.selectedIndex = i;
            break;
         }
      }

      if(notFound) {
         return false;
      } else {
         // The previously equipped entry's engine slot is released before the new one is spawned,
         // so this path leaves at most one spawned entry.
         if(this.equippedIndex != -1) {
            this.canvas.playEngine.release(this.grid[this.equippedRow][this.equippedIndex].slot);
            this.grid[this.equippedRow][this.equippedIndex].slot = -1;
         }

         this.equippedIndex = this.selectedIndex;
         this.equippedRow = this.rowIndex;
         this.grid[this.equippedRow][this.equippedIndex].slot = this.canvas.playEngine.spawnItem(this.grid[this.equippedRow][this.equippedIndex].value, this.grid[this.equippedRow][this.equippedIndex].level, this.grid[this.equippedRow][this.equippedIndex].kind, -2247.058F, 10.0F, -2600.536F);
         // A slot of -1 means spawning failed, so the pair is reset. Otherwise the new slot
         // becomes playEngine's active slot and cue 12 plays.
         if(this.grid[this.equippedRow][this.equippedIndex].slot != -1) {
            this.canvas.playEngine.activeSlot = this.grid[this.equippedRow][this.equippedIndex].slot;
            this.canvas.playEngine.playCue(12);
         } else {
            this.equippedIndex = -1;
            this.equippedRow = -1;
         }

         return true;
      }
   }

   public final void update() {
      // Input is ignored until stateTimer reaches 2 and frameCount reaches 4. Tab switches set
      // stateTimer back to 0, so this gate also holds off input while stateTimer is below 2 again.
      if(this.canvas.stateTimer >= 2 && this.canvas.frameCount >= 4) {
         // Each press counter is set to 5 by its key and counts down once per accepted update.
         // drawScreen shows the pressed frame of that arrow while the counter is above 0.
         if(this.leftPressTicks > 0) {
            --this.leftPressTicks;
         }

         if(this.rightPressTicks > 0) {
            --this.rightPressTicks;
         }

         if(this.upPressTicks > 0) {
            --this.upPressTicks;
         }

         if(this.downPressTicks > 0) {
            --this.downPressTicks;
         }

         if(!this.dialogOpen) {
            // Each tutorial message is shown only once: its flag is set right after showing it,
            // and nothing is shown while a panel is open.
            if(!this.canvas.flagsSet[45] && this.canvas.tutorialsOn && !this.canvas.panelOpen) {
               this.canvas.showMessage(this.canvas.str(236));
               this.canvas.flagsSet[45] = true;
            }

            // the last tab shows the notice text instead of an item list
            if((this.hasBonusTab?4:3) == this.rowIndex && !this.canvas.flagsSet[44] && this.canvas.tutorialsOn && !this.canvas.panelOpen) {
               this.canvas.showMessage(this.canvas.str(165));
               this.canvas.flagsSet[44] = true;
            }

            int hit;
            // A touch acts on release, when the pointer was down before and is now up. The zone
            // under it becomes the matching key flag, using the codes drawScreen registers: -1 to
            // -4 for the arrows, -11 for the left soft key, -12 for the right soft key and -13 for
            // the centre key. -100 and the track code -5 do nothing here, and any other code is
            // taken as an entry index and selects that entry.
            if(!this.canvas.pointerDown && this.canvas.wasTouchDown) {
               switch(hit = this.zones.hitTest(this.canvas.pointerX, this.canvas.pointerY)) {
               case -13:
                  this.canvas.backKey = true;
                  break;
               case -12:
                  this.canvas.softRight = true;
                  break;
               case -11:
                  this.canvas.softLeft = true;
                  break;
               case -4:
                  this.canvas.downKey = true;
                  break;
               case -3:
                  this.canvas.upKey = true;
                  break;
               case -2:
                  this.canvas.rightKey = true;
                  break;
               case -1:
                  this.canvas.leftKey = true;
                  break;
               default:
                  if(hit != -100 && hit != -5) {
                     this.canvas.selectKey = true;
                     this.selectedIndex = hit;
                  }
                  break;
               }
            }

            // While the pointer is held, dragging on the scroll track moves the selection, and a
            // non-negative zone moves the cursor without selecting.
            if(this.canvas.pointerDown) {
               if((hit = this.zones.hitTest(this.canvas.pointerX, this.canvas.pointerY)) == -5 && (this.hasBonusTab?4:3) != this.rowIndex) {
                  // Maps the pointer's position along the track linearly to an index. For example,
                  // with 10 grid, a 100-pixel track and the pointer 45 pixels down, the index is
                  // 450 / 100 = 4.
                  this.selectedIndex = (this.canvas.pointerY - super.trackTop) * this.grid[this.rowIndex].length / super.trackLength;
                  // The scroll window follows the dragged index. Past the bottom, the window moves
                  // so the index is its last row, capped at the list end; above the top, the
                  // window starts at the index. With 10 entries, visibleCount 4 and index 8,
                  // scrollOffset becomes 5.
                  if(this.selectedIndex >= super.scrollOffset + super.visibleCount) {
                     super.scrollOffset = this.selectedIndex - super.visibleCount + 1;
                     if(super.scrollOffset + super.visibleCount > this.grid[this.rowIndex].length) {
                        super.scrollOffset = this.grid[this.rowIndex].length - super.visibleCount;
                     }
                  }

                  if(this.selectedIndex < super.scrollOffset) {
                     super.scrollOffset = this.selectedIndex;
                  }
               } else if(hit >= 0) {
                  this.selectedIndex = hit;
               }
            }

            // Left and right cycle through the tabs with wrap-around, reset the cursor and scroll,
            // and return at once, so no other key is handled in the same frame.
            if(this.canvas.leftKey) {
               this.canvas.leftKey = false;
               this.canvas.stateTimer = 0;
               this.leftPressTicks = 5;
               --this.rowIndex;
               if(this.rowIndex < 0) {
                  this.rowIndex = this.hasBonusTab?4:3;
               }

               this.selectedIndex = 0;
               super.scrollOffset = 0;
               this.resetScroll();
               this.canvas.stateTimer = 0;
               return;
            }

            if(this.canvas.rightKey) {
               this.canvas.rightKey = false;
               this.canvas.stateTimer = 0;
               this.rightPressTicks = 5;
               ++this.rowIndex;
               if(this.rowIndex > (this.hasBonusTab?4:3)) {
                  this.rowIndex = 0;
               }

               this.selectedIndex = 0;
               super.scrollOffset = 0;
               this.resetScroll();
               this.canvas.stateTimer = 0;
               return;
            }

            // Up and down act only on list tabs; on the notice tab the marquee advances instead.
            if((this.hasBonusTab?4:3) != this.rowIndex) {
               if(this.canvas.upKey) {
                  this.canvas.upKey = false;
                  this.upPressTicks = 5;
                  --this.selectedIndex;
                  if(this.selectedIndex < 0) {
                     // Row 3 is a list only when hasBonusTab is set. Wrapping up there lands on
                     // the last entry the unlocked flags allow: 2 when flag 2 is set, else 1 or 0.
                     if(this.rowIndex == 3) {
                        if(this.canvas.unlockedFlags[2]) {
                           this.selectedIndex = 2;
                        } else if(this.canvas.unlockedFlags[1]) {
                           this.selectedIndex = 1;
                        } else if(this.canvas.unlockedFlags[0]) {
                           this.selectedIndex = 0;
                        }

                        super.scrollOffset = 0;
                     } else {
                        // On other rows, moving up from the top wraps to the last entry and
                        // scrolls so it is the bottom visible row. With 10 entries and
                        // visibleCount 4, this gives index 9 and scrollOffset 6.
                        this.selectedIndex = this.grid[this.rowIndex].length - 1;
                        super.scrollOffset = this.selectedIndex - super.visibleCount + 1;
                     }
                  }

                  // A single step up past the top of the window scrolls it up by one row.
                  if(this.selectedIndex < super.scrollOffset) {
                     --super.scrollOffset;
                  }

                  this.resetScroll();
               }

               if(this.canvas.downKey) {
                  this.canvas.downKey = false;
                  this.downPressTicks = 5;
                  ++this.selectedIndex;
                  // Row 3's length for wrapping comes from unlockedFlags, not from the array. With
                  // flag 1 set and flag 2 clear, count is 2, so moving down from index 1 wraps to
                  // 0.
                  if(this.rowIndex == 3) {
                     int count = 0;
                     if(this.canvas.unlockedFlags[2]) {
                        count = 3;
                     } else if(this.canvas.unlockedFlags[1]) {
                        count = 2;
                     } else if(this.canvas.unlockedFlags[0]) {
                        count = 1;
                     }

                     if(this.selectedIndex >= count) {
                        this.selectedIndex = 0;
                        super.scrollOffset = 0;
                     }
                  } else if(this.selectedIndex >= this.grid[this.rowIndex].length) {
                     this.selectedIndex = 0;
                     super.scrollOffset = 0;
                  }

                  // Moving below the window scrolls it down by one row.
                  if(this.selectedIndex >= super.scrollOffset + super.visibleCount) {
                     ++super.scrollOffset;
                  }

                  this.resetScroll();
               }
            } else if(this.notice != null) {
               this.notice.update();
            }

            // Back returns to lastScreenId and drops this menu's resources.
            if(this.canvas.backKey) {
               this.canvas.resetKeys();
               this.canvas.state = this.canvas.lastScreenId;
               this.release();
            }

            // The right soft key opens the pause menu. The key flags are cleared first so they do
            // not carry into the pause menu.
            if(this.canvas.softRight) {
               this.canvas.resetKeys();
               this.canvas.openPauseMenu();
            }

            // Select or the left soft key on a non-empty list tab either sets a hint or opens a
            // dialog. The branches are tried in order, so the tutorial info texts take priority
            // over the kind-2 timing check, and only the last branch opens a confirm dialog.
            if((this.hasBonusTab?4:3) != this.rowIndex && (this.canvas.softLeft || this.canvas.selectKey) && this.grid[this.rowIndex].length > 0) {
               this.canvas.resetKeys();
               // On the bonus tab's row 3, the cursor index goes to setHintShown instead, unless a
               // panel is open.
               if(this.hasBonusTab && this.rowIndex == 3) {
                  if(!this.canvas.panelOpen) {
                     this.canvas.setHintShown(this.selectedIndex, true);
                  }
               } else if(!this.canvas.flagsSet[18] && this.canvas.flagsSet[16] && this.canvas.tutorialsOn && this.grid[this.rowIndex][this.selectedIndex].kind != 4 && this.grid[this.rowIndex][this.selectedIndex].kind != 5) {
                  this.dialogOpen = true;
                  this.infoOnly = true;
                  int margin = this.canvas.backdropImage.getWidth() / 3 >> 1;
                  this.canvas.messagePanel.setup(this.canvas.str(201), margin, margin, this.canvas.screenWidth - (margin << 1), this.canvas.screenHeight - (margin << 1) - this.canvas.bottomBarHeight, 8, 0, 1, 0);
                  this.canvas.setSoftLabels(1, -1, -1, false);
               } else if(!this.canvas.flagsSet[16] && this.canvas.flagsSet[15] && this.canvas.tutorialsOn && this.grid[this.rowIndex][this.selectedIndex].kind != 2) {
                  this.dialogOpen = true;
                  this.infoOnly = true;
                  int margin = this.canvas.backdropImage.getWidth() / 3 >> 1;
                  this.canvas.messagePanel.setup(this.canvas.str(201), margin, margin, this.canvas.screenWidth - (margin << 1), this.canvas.screenHeight - (margin << 1) - this.canvas.bottomBarHeight, 8, 0, 1, 0);
                  this.canvas.setSoftLabels(1, -1, -1, false);
               } else if(this.grid[this.rowIndex][this.selectedIndex].kind == 2 && Math.abs(this.canvas.gameTime - this.canvas.lastMealTime) < 180.0F) {
                  this.dialogOpen = true;
                  this.infoOnly = true;
                  int margin = this.canvas.backdropImage.getWidth() / 3 >> 1;
                  this.canvas.messagePanel.setup(this.canvas.str(203), margin, margin, this.canvas.screenWidth - (margin << 1), this.canvas.screenHeight - (margin << 1) - this.canvas.bottomBarHeight, 8, 0, 1, 0);
                  this.canvas.setSoftLabels(1, -1, -1, false);
               } else {
                  // The confirm dialog offers two soft labels. Its text is 239 when the entry has
                  // no slot and 240 when it has one.
                  this.dialogOpen = true;
                  this.infoOnly = false;
                  int margin = this.canvas.backdropImage.getWidth() / 3 >> 1;
                  int textId = this.grid[this.rowIndex][this.selectedIndex].slot == -1?239:240;
                  this.canvas.messagePanel.setup(this.canvas.str(textId), margin, margin, this.canvas.screenWidth - (margin << 1), this.canvas.screenHeight - (margin << 1) - this.canvas.bottomBarHeight, 8, 0, 1, 0);
                  this.canvas.setSoftLabels(1, 2, -1, false);
               }
            }
         } else {
            // While a dialog is open, only the panel runs; list keys and touches are not handled.
            this.canvas.messagePanel.update();
            // On a confirm dialog, the left soft key releases the entry when its slot is neither
            // -1 nor in 80 to 89. An entry whose slot is -1 or in 80 to 89 is equipped instead.
            if(this.canvas.softLeft && !this.infoOnly) {
               if(this.grid[this.rowIndex][this.selectedIndex].slot != -1 && (this.grid[this.rowIndex][this.selectedIndex].slot < 80 || this.grid[this.rowIndex][this.selectedIndex].slot >= 90)) {
                  // When the index matches equippedIndex, the pair is cleared, since that slot is
                  // released just below.
                  if(this.equippedIndex == this.selectedIndex) {
                     this.equippedIndex = -1;
                     this.equippedRow = -1;
                  }

                  this.canvas.playEngine.release(this.grid[this.rowIndex][this.selectedIndex].slot);
                  this.grid[this.rowIndex][this.selectedIndex].slot = -1;
                  this.canvas.playEngine.playCue(12);
                  this.canvas.resetKeys();
                  // After a release, the state goes back only when lastScreenId is 39. In either
                  // case, release then drops the menu's images and zones.
                  if(this.canvas.lastScreenId == 39) {
                     this.canvas.state = this.canvas.lastScreenId;
                  }

                  this.release();
                  this.dialogOpen = false;
               } else {
                  if(this.equippedIndex != -1) {
                     this.canvas.playEngine.release(this.grid[this.equippedRow][this.equippedIndex].slot);
                     this.grid[this.equippedRow][this.equippedIndex].slot = -1;
                  }

                  this.equippedIndex = this.selectedIndex;
                  this.equippedRow = this.rowIndex;
                  this.grid[this.equippedRow][this.equippedIndex].slot = this.canvas.playEngine.spawnItem(this.grid[this.equippedRow][this.equippedIndex].value, this.grid[this.equippedRow][this.equippedIndex].level, this.grid[this.equippedRow][this.equippedIndex].kind, -2247.058F, 10.0F, -2600.536F);
                  if(this.grid[this.equippedRow][this.equippedIndex].slot != -1) {
                     this.canvas.playEngine.activeSlot = this.grid[this.equippedRow][this.equippedIndex].slot;
                     this.canvas.playEngine.playCue(12);
                  } else {
                     this.equippedIndex = -1;
                     this.equippedRow = -1;
                  }

                  this.canvas.resetKeys();
                  // After equipping, the state goes back to 39 only if lastScreenId is 39 and the
                  // current state is 24.
                  if(this.canvas.lastScreenId == 39 && this.canvas.state == 24) {
                     this.canvas.state = this.canvas.lastScreenId;
                  }

                  this.release();
                  this.dialogOpen = false;
               }
            } else if(this.canvas.softRight && !this.infoOnly || this.infoOnly && this.canvas.softLeft) {
               this.dialogOpen = false;
               this.canvas.resetKeys();
            }

            // On the frame the dialog closes, whether by choice, after equipping or after a
            // release, the soft labels are cleared and playEngine menu 0 is set.
            if(!this.dialogOpen) {
               this.canvas.setSoftLabels(-1, -1, -1, false);
               this.canvas.playEngine.setMenu(0);
            }

         }
      }
   }

   public final void drawScreen(Graphics g) {
      // The shared backdrop is drawn first. List mode then clears and re-adds every touch zone, so
      // update tests against the layout of the latest list frame.
      this.canvas.drawScreen(g, "", false);
      if(!this.dialogOpen) {
         this.zones.clear();
         // barImage is a sheet of 2 columns by 4 rows. The clip shows one cell, the x shift picks
         // the pressed column while the press counter runs, and the y shift picks the row: 0 for
         // left, 1 for right, 3 for up and 2 for down. Anchor 20 is Graphics.TOP | Graphics.LEFT.
         int arrowWidth = this.barImage.getWidth() >> 1;
         int arrowHeight = this.barImage.getHeight() >> 2;
         int titleHeight = this.canvas.bannerImage.getHeight() >> 1;
         // The arrows are centred vertically in the title strip, as (titleHeight - arrowHeight) >>
         // 1, since - binds tighter than >>.
         int arrowY = titleHeight - arrowHeight >> 1;
         g.setClip(2, arrowY, arrowWidth, arrowHeight);
         this.zones.addRegion(2, arrowY, arrowWidth, arrowHeight, -1);
         g.drawImage(this.barImage, 2 - (this.leftPressTicks > 0?arrowWidth:0), arrowY, 20);
         int rightX = this.canvas.screenWidth - arrowWidth - 2;
         g.setClip(rightX, arrowY, arrowWidth, arrowHeight);
         this.zones.addRegion(rightX, arrowY, arrowWidth, arrowHeight, -2);
         g.drawImage(this.barImage, rightX - (this.rightPressTicks > 0?arrowWidth:0), arrowY - arrowHeight, 20);
         int titleRight = this.canvas.screenWidth - 2 - arrowWidth;
         int titleLeft = arrowWidth + 2;
         // bannerImage is split into 3 columns and 2 rows. The top row's left cell is the left
         // cap, its right cell is shifted in as the right cap, and GameScreen.tileHorizontal fills
         // the span between them.
         int capWidth = this.canvas.bannerImage.getWidth() / 3;
         int capHeight = this.canvas.bannerImage.getHeight() >> 1;
         g.setClip(titleLeft, 0, capWidth, capHeight);
         g.drawImage(this.canvas.bannerImage, titleLeft, 0, 20);
         int rightCapX = titleRight - capWidth;
         int middleX = titleLeft + capWidth;
         GameScreen.tileHorizontal(g, this.canvas.bannerImage, middleX, 0, capWidth, capHeight, rightCapX, 1, 0);
         g.setClip(rightCapX, 0, capWidth, capHeight);
         g.drawImage(this.canvas.bannerImage, rightCapX - (capWidth << 1), 0, 20);
         GameScreen.tileHorizontal(g, this.canvas.bannerImage, middleX, 0, capWidth, capHeight, rightCapX, 1, 0);
         // Titles are centred: on a 240-pixel screen, a 100-pixel title starts at (240 - 100) >> 1
         // = 70. The notice tab uses text 235, and list tabs use their titleIds base.
         if((this.hasBonusTab?4:3) == this.rowIndex) {
            this.canvas.drawText(g, this.canvas.str(235), this.canvas.screenWidth - this.canvas.textWidth(this.canvas.str(235), 1, true) >> 1, capHeight - this.canvas.bigLineHeight >> 1, 1, 0, 0, 0);
         } else {
            this.canvas.drawText(g, this.canvas.str(this.titleIds[this.rowIndex]), this.canvas.screenWidth - this.canvas.textWidth(this.canvas.str(this.titleIds[this.rowIndex]), 1, true) >> 1, capHeight - this.canvas.bigLineHeight >> 1, 1, 0, 0, 0);
         }

         // The list panel runs from 2 pixels under the title strip to 2 pixels above the soft-key
         // strip. The inner area is inset by half a backdrop cell on each side, plus 2 pixels at
         // the top and bottom.
         int listTop = capHeight + 2;
         int listWidth = this.canvas.screenWidth - 4;
         int listHeight = this.canvas.screenHeight - this.softKeyHeight - 2 - listTop;
         int innerX = this.canvas.backdropImage.getWidth() / 3 >> 1;
         int innerY = listTop + ((this.canvas.backdropImage.getHeight() / 3 >> 1) + 2);
         int innerWidth = listWidth - (innerX << 1);
         int innerHeight = listHeight - (this.canvas.backdropImage.getHeight() / 3 + 4);
         int buttonWidth = this.barImage.getWidth() >> 1;
         int buttonHeight = this.barImage.getHeight() >> 2;
         if((this.hasBonusTab?4:3) != this.rowIndex) {
            if(this.grid[this.rowIndex].length > 0) {
               // drawRows runs twice. The first call has no Graphics and uses the width that
               // leaves room for the scroll buttons. The second call draws, narrowing the rows
               // only when the list is longer than visibleCount and the tab is not row 3.
               this.drawRows(null, innerX, innerY, innerWidth - buttonWidth, innerHeight);
               this.drawRows(g, innerX, innerY, innerWidth - (super.visibleCount < this.grid[this.rowIndex].length && this.rowIndex != 3?buttonWidth:0), innerHeight);
            } else {
               // An empty list shows text 58, centred vertically in the inner area.
               this.canvas.drawText(g, this.canvas.str(58), 0, innerY + (innerHeight - this.canvas.smallLineHeight >> 1), 0, 8, 1, this.canvas.screenWidth - this.canvas.textWidth(this.canvas.str(58), 0, false));
            }
         } else if(this.notice != null) {
            this.notice.paint(g);
         }

         GameScreen.drawCorners(g, this.canvas.backdropImage, 2, listTop, listWidth, listHeight);
         // The scroll bar appears only on a list tab other than row 3 whose length exceeds
         // visibleCount. Its buttons register -3 and -4, and its track registers -5, widened by 2
         // pixels on each side for touch.
         if((this.hasBonusTab?4:3) != this.rowIndex && super.visibleCount < this.grid[this.rowIndex].length && this.rowIndex != 3) {
            int buttonX = innerX + (innerWidth - buttonWidth);
            g.setClip(buttonX, innerY, buttonWidth, buttonHeight);
            this.zones.addRegion(buttonX, innerY, buttonWidth, buttonHeight, -3);
            g.drawImage(this.barImage, buttonX - (this.upPressTicks > 0?buttonWidth:0), innerY - buttonHeight * 3, 20);
            int downY = innerY + (innerHeight - buttonHeight);
            g.setClip(buttonX, downY, buttonWidth, buttonHeight);
            this.zones.addRegion(buttonX, downY, buttonWidth, buttonHeight, -4);
            g.drawImage(this.barImage, buttonX - (this.downPressTicks > 0?buttonWidth:0), downY - (buttonHeight << 1), 20);
            int trackY = innerY + buttonHeight;
            // trackImage is 4 cells wide. Cell 0 is the top cap, cell 2 the bottom cap and cell 3
            // the thumb, picked by shifting x left by 2 or 3 cell widths. The track is centred in
            // the button column.
            int thumbX = innerX + innerWidth - buttonWidth + (buttonWidth - (this.trackImage.getWidth() >> 2) >> 1);
            int trackHeight = innerHeight - (buttonHeight << 1);
            int thumbWidth = this.trackImage.getWidth() >> 2;
            int thumbHeight = this.trackImage.getHeight();
            // trackTop and trackLength, saved here, feed the drag mapping in update.
            super.trackTop = trackY;
            super.trackLength = trackHeight;
            this.zones.addRegion(thumbX - 2, trackY, thumbWidth + 4, super.trackLength, -5);
            g.setClip(thumbX, trackY, thumbWidth, thumbHeight);
            g.drawImage(this.trackImage, thumbX, trackY, 20);
            int trackEndY = trackY + trackHeight - thumbHeight;
            GameScreen.tileVertical(g, this.trackImage, thumbX, trackY + thumbHeight, thumbWidth, thumbHeight, trackEndY, 1, 0);
            g.setClip(thumbX, trackEndY, thumbWidth, thumbHeight);
            g.drawImage(this.trackImage, thumbX - (thumbWidth << 1), trackEndY, 20);
            // The thumb moves in proportion to the selected index. This needs at least two grid,
            // which holds here because the bar is drawn only when the list is longer than
            // visibleCount.
            int thumbY = trackY + this.selectedIndex * (trackHeight - thumbHeight) / (this.grid[this.rowIndex].length - 1);
            g.setClip(thumbX, thumbY, thumbWidth, thumbHeight);
            g.drawImage(this.trackImage, thumbX - thumbWidth * 3, thumbY, 20);
         }

         // softKeyImage has 2 columns and 5 rows, with the left, centre and right keys in rows 2,
         // 0 and 4. Each key shows its pressed column while the pointer is down over it, tested
         // against the zone just added.
         int softWidth = this.canvas.softKeyImage.getWidth() >> 1;
         int softHeight = this.canvas.softKeyImage.getHeight() / 5;
         int softY = this.canvas.screenHeight - softHeight;
         g.setClip(0, softY, softWidth, softHeight);
         this.zones.addRegion(0, softY, softWidth, softHeight, -11);
         int pressedOffset = 0;
         if(this.canvas.pointerDown && this.zones.hitTest(this.canvas.pointerX, this.canvas.pointerY) == -11) {
            pressedOffset = softWidth;
         }

         g.drawImage(this.canvas.softKeyImage, 0 - pressedOffset, softY - (softHeight << 1), 20);
         int centerX = softWidth;
         g.setClip(centerX, softY, softWidth, softHeight);
         this.zones.addRegion(centerX, softY, softWidth, softHeight, -13);
         pressedOffset = 0;
         if(this.canvas.pointerDown && this.zones.hitTest(this.canvas.pointerX, this.canvas.pointerY) == -13) {
            pressedOffset = softWidth;
         }

         g.drawImage(this.canvas.softKeyImage, centerX - pressedOffset, softY, 20);
         // A "0" label is placed three quarters of the way across and down the centre key.
         this.canvas.drawText(g, "0", centerX + (softWidth * 3 >> 2), softY + (softHeight * 3 >> 2) - 2, 0, 8, 0, 0);
         int rightSoftX = this.canvas.screenWidth - softWidth;
         g.setClip(rightSoftX, softY, softWidth, softHeight);
         this.zones.addRegion(rightSoftX, softY, softWidth, softHeight, -12);
         pressedOffset = 0;
         if(this.canvas.pointerDown && this.zones.hitTest(this.canvas.pointerX, this.canvas.pointerY) == -12) {
            pressedOffset = softWidth;
         }

         g.drawImage(this.canvas.softKeyImage, rightSoftX - pressedOffset, softY - (softHeight << 2), 20);
      } else {
         // In dialog mode, only the framed panel is drawn, covering the screen minus the bottom
         // bar, and the zones are left unchanged.
         GameScreen.drawCorners(g, this.canvas.backdropImage, 0, 0, this.canvas.screenWidth, this.canvas.screenHeight - this.canvas.bottomBarHeight);
         this.canvas.messagePanel.paint(g);
      }
   }
}
