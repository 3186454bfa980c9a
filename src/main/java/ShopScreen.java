/*
 * Runs the shop screen. load fills grid with rows of ShopItem records from the "SH" data and marks
 * what the map already holds. update turns keys and taps into row switching, item selection with a
 * running selectedTotal, and a buy confirmation that places items on the map and deducts money.
 * paint draws banners, list, scroll bar and soft keys, and clears and re-registers every hit zone
 * each frame, so update's hit tests use the layout of the last paint. Tutorial flags in
 * canvas.flagsSet trim the stock and hold back some actions until they are set.
 */
import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends ItemListView {
	
	// 클래스 맴버 변수
	private int selectedTotal;
	/**
	 * While true, update only feeds the message panel and its soft keys, and paint draws that
	 * panel instead of the list.
	 */
	private boolean showingResult;
	/**
	 * Marks the open panel as a purchase confirmation, where soft left buys and soft right
	 * cancels; without it, soft left just dismisses the panel.
	 */
	private boolean confirmPending;
	/**
	 * Set to false by load; when true, rows cannot be switched, the shop opens on row 3, and
	 * select marks a hint instead of toggling an item.
	 */
	private boolean viewOnly;
	
	
	// 클래스 생성자.
    public ShopScreen(GameScreen gamescreen) {
		canvas = gamescreen;		// 부모클래스(ItemListView)의 맴버변수(GameScreen)
    }
		
	public final void load(boolean flag) {
		viewOnly = false;		

		barImage = canvas.loadImage("SHAR");					// 스크롤 바
		trackImage = canvas.loadImage("SHS");					// 스크롤 바 액센트
		canvas.bannerImage = canvas.loadImage("SHB");				// 랜드아이템 이름 배너, 아이템설명 배너, 과금 배너
		
		// The soft-key image holds five stacked frames, so one fifth of its height is one
		// button's height.
		softKeyHeight = canvas.softKeyImage.getHeight() / 5;			// 하단 버튼 한 칸의 높이
		
		// 상점 아이템을 추가 및 설정함.
		DataReader datareader = canvas.openData("SH");	
		// The first byte is the row count; each row then has a title byte, an item count byte, and
		// that many item records.
		grid = new ShopItem[datareader.readByte()][];
		titleIds = new int[grid.length];
		for (int i = 0; i < grid.length; i++) {
			titleIds[i] = getTitleId(datareader.readByte());			
			// Before flag 30 in the tutorial, row 1 gets one slot fewer. The kind-3 skip below
			// re-reads into the same slot, so 5 records whose second is kind 3 fill 4 slots with
			// records 1, 3, 4 and 5.
			if (canvas.tutorialsOn && !canvas.flagsSet[30] && (i == 1)) {
				grid[i] = new ShopItem[datareader.readByte() - 1];		 	    	
			} else {
				grid[i] = new ShopItem[datareader.readByte()];	 	    	
			}		
			for (int j = 0; j < grid[i].length; j++) {
				grid[i][j] = new ShopItem();							
				// Record fields are read as byte id offset, int value, byte level, short price,
				// byte kind and byte slot; this order must match the data or every later read
				// shifts.
				grid[i][j].itemId = titleIds[i] + datareader.readByte();
				grid[i][j].value = datareader.readInt();
				grid[i][j].level = datareader.readByte();
				grid[i][j].price = datareader.readShort();
				grid[i][j].kind = datareader.readByte();
				grid[i][j].slot = datareader.readByte();			
				boolean placed = false;								
				// Only rows 0 to 2 are checked against the map; an item the map already holds
				// starts both selected and owned.
				if (i < 3 && canvas.mapScreen != null) {
					placed = canvas.mapScreen.containsItem(grid[i][j], i);
				}
				
				// These kinds are consumables: they never start selected or owned, and the
				// purchase step deselects them again, so they can be bought any number of times.
				if (grid[i][j].kind == 3 || 
					grid[i][j].kind == 17 ||
					grid[i][j].kind == 15 ||
					grid[i][j].kind == 14 || 
					grid[i][j].kind == 2 ||
					grid[i][j].kind == 16 ||					
					grid[i][j].kind == 9) {				
					grid[i][j].selected = false;
					grid[i][j].owned = false;	
				} else {					
					grid[i][j].selected = placed;
					grid[i][j].owned = placed;
				}				
			
				// 튜토리얼 중에는 해당 항목을 건너뛰고 다음 항목을 같은 자리에 읽음.
				if (canvas.tutorialsOn && !canvas.flagsSet[30] && (grid[i][j].kind == 3)) {
					// Clearing the slot and stepping j back makes the loop's j++ land on the same
					// index for the next record.
					grid[i][j] = null;
					j--;				
				}			
			}
			// Before flag 30 the tutorial stock is cut down: rows from 2 up are emptied, and row 0
			// keeps only its first kind-4 item, or a blank ShopItem if it has none.
			if (!canvas.flagsSet[30] && canvas.tutorialsOn) {    
				if (((i != 1)) && (i != 0)) {
					grid[i] = new ShopItem[0];		
				}	
				if (i == 0) {
					ShopItem shopitem = new ShopItem();
					for (int k = 0; k < grid[i].length; k++) {	
						if (grid[i][k].kind == 4) { 
							shopitem = grid[i][k];
							break;
						}
					}					
					grid[i] = new ShopItem[1];
					grid[i][0] = shopitem;						
				}		
			}
		}		
		// Fresh zones, zero press ticks and the start row put the screen in its initial state;
		// since viewOnly was just cleared, the shop opens on row 1.
		resetScroll();
		zones = new CommandBuffer();
		leftPressTicks = 0;	
		rightPressTicks = 0;	
		upPressTicks = 0;		
		downPressTicks = 0;		
		rowIndex = (viewOnly) ? 3 : 1;
	}

	public final void update() {
		// With flag 9 set and flag 10 not, message 125 appears once the panel is closed, and flag
		// 10 prevents a repeat. Later, with flag 30 set, message 134 is shown once, guarded by
		// flag 31.
		if (!canvas.flagsSet[10] && canvas.flagsSet[9] && canvas.tutorialsOn) {
			if (!canvas.panelOpen) {
				canvas.showMessage(canvas.str(125));
				canvas.noticeId = 125;
				canvas.flagsSet[10] = true;
			}			
		}		
		else if (canvas.tutorialsOn && canvas.flagsSet[30] && !canvas.flagsSet[31] && !canvas.panelOpen) {		
				canvas.showMessage(canvas.str(134));				
				canvas.noticeId = 134;
				canvas.flagsSet[31] = true;
		}		
		
		// Input is skipped while stateTimer is below 2 or frameCount below 4; the row switches
		// below reset stateTimer to 0, so they also pass through this wait.
		if (canvas.stateTimer < 2 || canvas.frameCount < 4) {			
			return;
		}		
		// Press ticks are set to 5 on a press, and paint shows the pressed frame while they are
		// above 0, so a button stays lit for five handled updates.
		if (leftPressTicks > 0) {
			leftPressTicks--;			
		}
		if (rightPressTicks > 0) {
			rightPressTicks--;			
		}
		if (upPressTicks > 0) {
			upPressTicks--;			
		}
		if (downPressTicks > 0) {
			downPressTicks--;			
		}		
		if (!showingResult) {		
			// A tap acts on release, when the pointer is up now but was down before. Negative
			// codes are the buttons paint registered and become the matching key flags; any other
			// code except -100 and the track's -5 is taken as an item index and selects it.
			if (!canvas.pointerDown && canvas.wasTouchDown) {
				int hit = zones.hitTest(canvas.pointerX, canvas.pointerY);
				switch (hit) {
				case -13:
					canvas.backKey = true;									// 상점구매로 진입.
					break;

				case -12:
					canvas.softRight = true;				
					break;

				case -11:
					canvas.softLeft = true;				
					break;

				case -4:
					canvas.downKey = true;					
					break;

				case -3:
					canvas.upKey = true;					
					break;

				case -2:
					canvas.rightKey = true;					
					break;

				case -1:
					canvas.leftKey = true;					
					break;

				default:
					if (hit != -100 && hit != -5) {
						canvas.selectKey = true;					// 선택한 상품색을 변환하고, 오른쪽 텍스트에 적용.
						selectedIndex = hit;							
					}
					break;
				}				
			}			
			if (canvas.pointerDown) {
				// While the pointer is held, dragging on the track picks an item in proportion to
				// the track height: with trackTop 40, trackLength 100 and 10 items, pointer Y 75
				// gives (35*10)/100 = 3.
				int hit = zones.hitTest(canvas.pointerX, canvas.pointerY);
				if (hit == -5) {
					selectedIndex = (canvas.pointerY - trackTop) * grid[rowIndex].length / trackLength;					
					// The offset then moves just enough to show the item: index 7 with 4 visible
					// gives offset 7-4+1 = 4, clamped so the window never runs past the last item.
					if (selectedIndex >= scrollOffset + visibleCount) { 
						scrollOffset = (selectedIndex - visibleCount) + 1;
						if (scrollOffset + visibleCount > grid[rowIndex].length) {
							scrollOffset = grid[rowIndex].length - visibleCount;
						}
					}
					if (selectedIndex < scrollOffset) {
						scrollOffset = selectedIndex;
					}
				} else if (hit >= 0) {
					selectedIndex = hit;					
				}			
			}			
			// Left and right cycle rows 0 to 2 with wraparound, reset selection and scroll, and
			// return so nothing else is handled this update.
			if (!viewOnly) {
				if (canvas.leftKey) {
					canvas.leftKey = false;					
					canvas.stateTimer = 0;
					leftPressTicks = 5;					
					rowIndex--;
					if (rowIndex < 0) {
						rowIndex = 2;						
					}					
					selectedIndex = 0;
					scrollOffset = 0;
					resetScroll();
					canvas.stateTimer = 0;					
					return;
				}
				if (canvas.rightKey) { 
					canvas.rightKey = false;					
					canvas.stateTimer = 0;
					rightPressTicks = 5;					
					rowIndex++;					
					if (rowIndex >= 3) {
						rowIndex = 0;						
					}
					selectedIndex = 0;
					scrollOffset = 0;
					resetScroll();
					canvas.stateTimer = 0;
					return;
				}
			}
			
			if (canvas.upKey) {
				canvas.upKey = false; 				
				upPressTicks = 5;				
				selectedIndex--;
				if (selectedIndex < 0) {
					// Stepping up from the first item wraps to the last and scrolls it to the
					// bottom: with 10 items and 4 visible, this gives index 9 and offset 6.
					selectedIndex = grid[rowIndex].length - 1;
					scrollOffset = (selectedIndex - visibleCount) + 1;
				}
				if (selectedIndex < scrollOffset) {
					scrollOffset--;
				}
				resetScroll();
			}
			
			if (canvas.downKey) { 
				canvas.downKey = false;				
				downPressTicks = 5;				
				selectedIndex++;
				// Stepping down past the last item wraps to the first and scrolls to the top.
				if (selectedIndex >= grid[rowIndex].length) {
					selectedIndex = 0;
					scrollOffset = 0;
				}
				if (selectedIndex >= scrollOffset + visibleCount) {
					scrollOffset++;
				}
				resetScroll();
			}		
			// In view mode, select marks hints 0 to 2 when they are unlocked. Otherwise an item
			// toggles only if flag 11 is set, flag 10 is not, or its kind is 2, 4 or 5, and owned
			// items never toggle. selectedTotal follows the toggles: picking prices 120 and 80
			// gives 200, and dropping the 120 leaves 80.
			if (canvas.selectKey) {
				canvas.resetKeys();
				if (viewOnly) {
					if (selectedIndex >= 0 && selectedIndex < 3 && canvas.unlockedFlags[selectedIndex]) {
						canvas.setHintShown(selectedIndex, true);
					}
                } else if(canvas.flagsSet[11] || !canvas.flagsSet[10] || (grid[rowIndex][selectedIndex].kind == 2 || grid[rowIndex][selectedIndex].kind == 4 || grid[rowIndex][selectedIndex].kind == 5)) { 
                    if (!grid[rowIndex][selectedIndex].owned) {
					    grid[rowIndex][selectedIndex].selected = !grid[rowIndex][selectedIndex].selected;
					    if (grid[rowIndex][selectedIndex].selected) {
					    	selectedTotal += grid[rowIndex][selectedIndex].price;
					    } else {
					     	selectedTotal -= grid[rowIndex][selectedIndex].price;						
					    }
					}
				}
				else if(!canvas.panelOpen) {
					// A blocked toggle shows message 142 once the panel is closed and sets flag
					// 11, which lifts the block on later selects.
					canvas.showMessage(canvas.str(142));					
					canvas.flagsSet[11] = true;
				}
			}						
			// The labeled block lets a failed tutorial check leave without changing screen.
			enterMap: {
				if (canvas.backKey) { 
					canvas.resetKeys();				
					// Before flag 12, the map must hold a kind-2 item in row 1 and a kind-5 or
					// kind-4 item in row 0. After flag 31 and before flag 32, it needs a kind-3
					// item in row 1. Missing items show a hint and keep the shop open.
					if (!canvas.flagsSet[12] && canvas.flagsSet[10] && canvas.tutorialsOn) {
						if(!canvas.mapScreen.hasKind(2 ,1) || (!canvas.mapScreen.hasKind(5,0) && !canvas.mapScreen.hasKind(4,0))) {
							if(!canvas.panelOpen){
								canvas.showMessage(canvas.str(138));						
							}
							break enterMap;
						}
						canvas.flagsSet[12] = true;
						canvas.flagsSet[11] = true;
					} else if(canvas.tutorialsOn && canvas.flagsSet[31] && !canvas.flagsSet[32]){
						if(!canvas.mapScreen.hasKind(3,1)) {
							if(!canvas.panelOpen){
								canvas.showMessage(canvas.str(152));						
							}
							break enterMap;
						}
						canvas.flagsSet[32] = true;
					}
					// Passing the checks leaves the shop for screen 35 and resets the list row.
					canvas.pendingExit = false;				
					canvas.transitionPending = true;
					canvas.setScreen(35); 
					canvas.selectedRow = 0;
				}
			}
			if (canvas.softRight) {					// 우측 메뉴 항목. 옵션에 진입.
				canvas.resetKeys();
				canvas.openPauseMenu();				
			}			
			if (canvas.softLeft) {					// 좌측은 선택한 상품을 구매하여 맵에 적용. 이후 구매한 아이템은 선택되지 않음.
				canvas.resetKeys();				
				String message = "";
				// An empty selection shows message 57, and a total above moneyLevel shows 56; both
				// appear as a plain notice rather than a confirmation.
				if (selectedTotal == 0 || selectedTotal > canvas.moneyLevel) {
					confirmPending = false;					
					showingResult = true;
					message = canvas.str((selectedTotal == 0) ? 57 : 56);
					canvas.setSoftLabels(3, -1, -1, false);				
				} else if (!canvas.flagsSet[12] && canvas.tutorialsOn && 
					(!hasSelected(2 ,1) ||                                     
					(!hasSelected(5,0) && !hasSelected(4,0) ))) {
					// Before flag 12, the tutorial demands a kind-2 pick in row 1 and a kind-5 or
					// kind-4 pick in row 0. Messages 140 and 139 name which half is missing, 138
					// covers the rest, and returning skips the panel setup.
					if (!canvas.panelOpen) {
						if(!hasSelected(2 ,1) && (hasSelected(5,0) || hasSelected(4,0) )){
							canvas.showMessage(canvas.str(140));				
							return;
						}
						if(hasSelected(2 ,1) && !hasSelected(5,0) && !hasSelected(4,0)){
							canvas.showMessage(canvas.str(139));				
							return;
						}
						canvas.showMessage(canvas.str(138));				
						return;
					}
				} else {					
					confirmPending = true;
					showingResult = true;
					// count includes only selected items not yet owned, the same set the purchase
					// step acts on.
					int count = 0;
					for (int row = 0; row < titleIds.length; row++) {
						for (int col = 0; col < grid[row].length; col++) {
							if (grid[row][col].selected && !grid[row][col].owned) {
								count++;								
							}
						}
					}					
					// Message 55 takes the count for %1 and the dollar total for %2, so 2 items
					// for 300 give "2" and "$300".
					message = GameScreen.replaceOnce(GameScreen.replaceOnce(canvas.str(55), "%1", "" + count), "%2", "$" + selectedTotal);										
					canvas.setSoftLabels(1, 2, -1, false);
				}
				// pad is half a third of the backdrop width, for example 8 for a 48-pixel
				// backdrop, and insets the panel on all sides above the bottom bar.
				int pad = canvas.backdropImage.getWidth() / 3 >> 1;
				canvas.messagePanel.setup(message, pad, pad, (canvas.screenWidth - (pad << 1)), (canvas.screenHeight - (pad << 1)) - canvas.bottomBarHeight, 8, 0, 1, 0);
			}
		} else {
			canvas.messagePanel.update();
			if (confirmPending) {
				if (canvas.softLeft) {
					canvas.resetKeys();					
					showingResult = false;
					confirmPending = false;
					
					// Buying walks every selected, unowned item. Ordinary kinds are placed on the
					// map and marked owned. Consumables are deselected, placed only if the row
					// lacks that kind, and add stock: 20 balls for kind 3, and 5 each of water,
					// brushes and food for kinds 9, 14 and 2.
					for (int row = 0; row < titleIds.length; row++) {
						for (int col = 0; col < grid[row].length; col++) {
							if (grid[row][col].selected && !grid[row][col].owned) {
								switch (grid[row][col].kind) {
								default:
									canvas.mapScreen.addItem(grid[row][col], row);											// 맵에 아이템을 배치.																		
									grid[row][col].owned = true;
									break;

								case 2:
								case 3:
								case 9:
								case 14:
								case 15:
								case 16:
								case 17:
									grid[row][col].selected = false;
									if (!canvas.mapScreen.hasKind(grid[row][col].kind, row)) {
										canvas.mapScreen.addItem(grid[row][col], row);
									}								
									if (grid[row][col].kind == 3) 
										canvas.ballSupply += 20;
									else if(grid[row][col].kind == 9) 
										canvas.waterSupply += 5;
									else if(grid[row][col].kind == 14) 
										canvas.brushSupply += 5;
									else if(grid[row][col].kind == 2) 
										canvas.foodSupply += 5;																					
									break;
								}
							}
						}
					}					
					// Money drops once by the whole total, which is then zeroed to match the
					// cleared selection.
					canvas.moneyLevel -= selectedTotal;
					selectedTotal = 0;
					if (!canvas.flagsSet[13] && canvas.tutorialsOn && !canvas.panelOpen) {
						canvas.showMessage(canvas.str(143));						
						canvas.noticeId = 143;
						canvas.flagsSet[13] = true;
					}				
				}			
				// Cancel closes the panel but keeps the selections and the total.
				if (canvas.softRight) {
					canvas.resetKeys();					
					showingResult = false;
				}
			} else if (canvas.softLeft) {
				canvas.resetKeys();				
				showingResult = false;
			}
		}		
		// Soft labels are cleared only in state 22, with no panel open and no result showing.
		if (!showingResult && !canvas.panelOpen && canvas.state == 22) {
			canvas.setSoftLabels(-1, -1, -1, false);
		}
	}
	
	public final void paint(Graphics g) {
		canvas.drawScreen(g, "", false);		
		if (showingResult) {			
			GameScreen.drawCorners(g, canvas.backdropImage, 0, 0, canvas.screenWidth, canvas.screenHeight - canvas.bottomBarHeight);		
			canvas.messagePanel.paint(g);			
		} else {
			// Zones are rebuilt here each frame and read by update on the next tick, so a region
			// only answers taps once it has been drawn.
			zones.clear();			
			// barImage is a grid of two columns, normal and pressed, by four rows of buttons in
			// the order left, right, down, up; each button is picked by shifting the image by a
			// column or by whole rows.
			int buttonWidth = barImage.getWidth() >> 1;
			int buttonHeight = barImage.getHeight() >> 2;
			int bannerHalf = canvas.bannerImage.getHeight() >> 1;
			// Subtraction binds before the shift, so the button is centered in the top banner row:
			// a 60-pixel banner image gives 30, and a 20-pixel button sits at (30-20)>>1 = 5.
			int buttonY = bannerHalf - buttonHeight >> 1;
			
			// 항목선택에 있는 버튼을 그림.
			if (!viewOnly) {
				// 항목버튼 왼쪽 버튼을 그림.
				g.setClip(2, buttonY, buttonWidth, buttonHeight);				// (x, y, width, height)
				zones.addRegion(2, buttonY, buttonWidth, buttonHeight, -1);
				g.drawImage(barImage, 2 - (leftPressTicks > 0 ? buttonWidth : 0), buttonY, Graphics.LEFT | Graphics.TOP);
				
				// 항목버튼 오른쪽 버튼을 그림.
				int rightX = canvas.screenWidth - buttonWidth - 2;
				g.setClip(rightX, buttonY, buttonWidth, buttonHeight);
				zones.addRegion(rightX, buttonY, buttonWidth, buttonHeight, -2);
				g.drawImage(barImage, rightX - (rightPressTicks > 0 ? buttonWidth : 0), buttonY - buttonHeight, Graphics.LEFT | Graphics.TOP);
			}
			
			// 항목선택 배너를 그림.
			int titleRight = canvas.screenWidth - 2 - buttonWidth;
			int titleLeft = buttonWidth + 2;
			// Banners are drawn from thirds of the banner image: left cap, tiled middle, right cap,
			// each chosen by clipping and offsetting the image.
			int piece = canvas.bannerImage.getWidth() / 3;
			int rowHeight = canvas.bannerImage.getHeight() >> 1;
			g.setClip(titleLeft, 0, piece, rowHeight);
			g.drawImage(canvas.bannerImage, titleLeft, 0, Graphics.LEFT | Graphics.TOP);
			int capX = titleRight - piece;
			int fillX = titleLeft + piece;
			GameScreen.tileHorizontal(g, canvas.bannerImage, fillX, 0, piece, rowHeight, capX, 1, 0);
			g.setClip(capX, 0, piece, rowHeight);
			g.drawImage(canvas.bannerImage, capX - (piece << 1), 0, Graphics.LEFT | Graphics.TOP);
			GameScreen.tileHorizontal(g, canvas.bannerImage, fillX, 0, piece, rowHeight, capX, 1, 0);			
			
			// 항목선택 글씨를 그림.
			canvas.drawText(g, canvas.str(titleIds[rowIndex]), canvas.screenWidth - canvas.textWidth(canvas.str(titleIds[rowIndex]), 1, true) >> 1, rowHeight - canvas.bigLineHeight >> 1, 1, 0, 0, 0); 
			
			// 선택 합계와 보유 금액 배너를 그림.
			int moneyY = rowHeight;
			// The second banner row is split at the screen middle into two boxes, the left showing
			// selectedTotal and the right moneyLevel; the image is shifted up one row so its lower
			// half supplies these pieces.
			int moneyPiece = canvas.bannerImage.getWidth() / 3;
			int moneyWidth = canvas.screenWidth - (moneyPiece >> 1);
			// For a 240-pixel screen and a 90-pixel banner image, piece is 30, moneyWidth is 225,
			// and moneyLeft is (240-225)>>1 = 7.
			int moneyLeft = canvas.screenWidth - moneyWidth >> 1;
			g.setClip(moneyLeft, moneyY, moneyPiece, rowHeight);
			g.drawImage(canvas.bannerImage, moneyLeft, moneyY - rowHeight, Graphics.LEFT | Graphics.TOP);
			int halfPiece = moneyPiece >> 1;
			int middleX = canvas.screenWidth - halfPiece >> 1;
			GameScreen.tileHorizontal(g, canvas.bannerImage, moneyLeft + moneyPiece, moneyY, halfPiece, rowHeight, middleX, 2, 1);
			g.setClip(middleX, moneyY, halfPiece, rowHeight);
			g.drawImage(canvas.bannerImage, middleX - halfPiece * 3, moneyY - rowHeight, Graphics.LEFT | Graphics.TOP);
			int rightHalfX = middleX + halfPiece;
			int moneyCapX = moneyLeft + moneyWidth - canvas.bannerImage.getWidth() / 3;
			GameScreen.tileHorizontal(g, canvas.bannerImage, rightHalfX, moneyY, halfPiece, rowHeight, moneyCapX, 2, 1);
			int capPiece = canvas.bannerImage.getWidth() / 3;
			g.setClip(moneyCapX, moneyY, capPiece, rowHeight);
			g.drawImage(canvas.bannerImage, moneyCapX - (capPiece << 1), moneyY - rowHeight, Graphics.LEFT | Graphics.TOP);
			int textInset = capPiece >> 2;
			int ownedX = rightHalfX - textInset;
			int totalX = moneyLeft + textInset;
			int textWidth = (canvas.screenWidth - textInset >> 1) - totalX;
			int textY = moneyY + (rowHeight - canvas.bigLineHeight >> 1);
			String total = "$" + selectedTotal;					
			canvas.drawText(g, total, totalX, textY, 1, 0, 1, textWidth - canvas.textWidth(total, 1, true));
			String owned = "$" + canvas.moneyLevel;
			canvas.drawText(g, owned, ownedX, textY, 1, 0, 1, textWidth - canvas.textWidth(owned, 1, true));
			
			// 하단 배너에 선택한 상품의 가격을 그림.
			int keyWidth = canvas.softKeyImage.getWidth() >> 1;
			// The price banner spans from after the two left soft-key widths to before the right
			// one, with half the margin on each side.
			int priceWidth = canvas.screenWidth - keyWidth * 3 - canvas.margin;
			int priceX = (keyWidth << 1) + (canvas.margin >> 1);
			int priceY = canvas.screenHeight - rowHeight;
			int pricePiece = canvas.bannerImage.getWidth() / 3;						
			g.setClip(priceX, priceY, pricePiece, rowHeight);
			g.drawImage(canvas.bannerImage, priceX, priceY - rowHeight, Graphics.LEFT | Graphics.TOP);																																
			int priceCapX = canvas.screenWidth - keyWidth - (canvas.margin >> 1) - pricePiece;
			GameScreen.tileHorizontal(g, canvas.bannerImage, priceX + pricePiece, priceY, pricePiece >> 1, rowHeight, priceCapX, 2, 1);			
			int priceCapPiece = canvas.bannerImage.getWidth() / 3;
			g.setClip(priceCapX, priceY, priceCapPiece, rowHeight);
			g.drawImage(canvas.bannerImage, priceCapX - (priceCapPiece << 1), priceY - rowHeight, Graphics.LEFT | Graphics.TOP);						
			// The price is read only when the row has items, so an empty row is never indexed by
			// selectedIndex.
			if (grid[rowIndex] != null && grid[rowIndex].length > 0) {
				String price = "$" + grid[rowIndex][selectedIndex].price;
				canvas.drawText(g, price, (keyWidth << 1) + (canvas.margin >> 1), priceY + (rowHeight - canvas.bigLineHeight >> 1), 1, 0, 1, priceWidth - canvas.textWidth(price, 1, true));
			}
			
			// 아이템 항목 목록 및 스크롤 화살표를 그림.
			int listTop = (rowHeight << 1) + 2;
			int listWidth = canvas.screenWidth - 4;
			int listHeight = canvas.screenHeight - softKeyHeight - 2 - listTop;
			int padX = canvas.backdropImage.getWidth() / 3 >> 1;
			int innerY = listTop + ((canvas.backdropImage.getHeight() / 3 >> 1) + 2);         // 아이템구매 바의 설명 글자 시작 y좌표
			int innerWidth = listWidth - (padX << 1);                                          // 여백을 제외한 아이템구매의 가로 부분.
			int innerHeight = listHeight - (canvas.backdropImage.getHeight() / 3 + 4);        // 여백을 제외한 아이템구매의 세로 부분.
			int arrowWidth = barImage.getWidth() >> 1;
			int arrowHeight = barImage.getHeight() >> 2;			
			// drawRows runs first with a null Graphics and then with g; the second pass reserves
			// the arrow column only when visibleCount is smaller than the row's item count.
			if (grid[rowIndex] != null && grid[rowIndex].length > 0) {
				drawRows(null, padX, innerY, innerWidth - arrowWidth, innerHeight);				
				drawRows(g, padX, innerY, innerWidth - (visibleCount < grid[rowIndex].length ? arrowWidth : 0), innerHeight);
			} else {
				// An empty row shows message 58, centered below the middle of the screen, instead
				// of a list.
				canvas.drawText(g, canvas.str(58), canvas.screenWidth - canvas.textWidth(canvas.str(58), 0, false) >> 1, (canvas.screenHeight >> 1) + canvas.bigLineHeight, 0, 8, 1, 0);
			}			
			GameScreen.drawCorners(g, canvas.backdropImage, 2, listTop, listWidth, listHeight);
			// Scroll arrows and the track appear only when the row has more items than fit;
			// trackImage holds four columns: top cap, middle tile, bottom cap and thumb.
			if (grid[rowIndex] != null && visibleCount < grid[rowIndex].length) {
				// 항목 버튼 윗부분.
				int arrowX = padX + (innerWidth - arrowWidth);
				g.setClip(arrowX, innerY, arrowWidth, arrowHeight);
				zones.addRegion(arrowX, innerY, arrowWidth, arrowHeight, -3);
				g.drawImage(barImage, arrowX - (upPressTicks > 0 ? arrowWidth : 0), innerY - arrowHeight * 3, Graphics.LEFT | Graphics.TOP);
				// 항목 버튼 아랫부분.
				int downY = innerY + (innerHeight - arrowHeight);
				g.setClip(arrowX, downY, arrowWidth, arrowHeight);
				zones.addRegion(arrowX, downY, arrowWidth, arrowHeight, -4);
				g.drawImage(barImage, arrowX - (downPressTicks > 0 ? arrowWidth : 0), downY - (arrowHeight << 1), Graphics.LEFT | Graphics.TOP);

				// 항목 액센트.
				int trackY = innerY + arrowHeight;
				int trackX = padX + innerWidth - arrowWidth + (arrowWidth - (trackImage.getWidth() >> 2) >> 1);				
				int trackHeight = innerHeight - (arrowHeight << 1);
				int thumbWidth = trackImage.getWidth() >> 2;
				int height = trackImage.getHeight();
				// trackTop and trackLength are kept for update's drag mapping, which uses the
				// values from the last paint.
				trackTop = trackY;
				trackLength = trackHeight;
				
				// The touch zone is 2 pixels wider than the track on each side.
				zones.addRegion(trackX - 2, trackY, thumbWidth + 4, trackLength, -5);
				g.setClip(trackX, trackY, thumbWidth, height);				
				g.drawImage(trackImage, trackX, trackY, Graphics.LEFT | Graphics.TOP);
				int trackEndY = trackY + trackHeight - height;
				GameScreen.tileVertical(g, trackImage, trackX, trackY + height, thumbWidth, height, trackEndY, 1, 0);
				g.setClip(trackX, trackEndY, thumbWidth, height);
				g.drawImage(trackImage, trackX - (thumbWidth << 1), trackEndY, Graphics.LEFT | Graphics.TOP);
				// The thumb moves over the track length minus its own height: with trackHeight
				// 100, a 10-pixel thumb and 10 items, index 3 sits 3*90/9 = 30 below trackY.
				int thumbY = trackY + selectedIndex * (trackHeight - height) / (grid[rowIndex].length - 1);
				g.setClip(trackX, thumbY, thumbWidth, height);
				g.drawImage(trackImage, trackX - thumbWidth * 3, thumbY, Graphics.LEFT | Graphics.TOP);				
			}

			// 하단 소프트키 버튼을 그림.
			int softWidth = canvas.softKeyImage.getWidth() >> 1;
			// softKeyImage is two columns, normal and pressed, by five rows; the left, middle and
			// right keys use rows 1, 3 and 4. Each key's pressed look comes from a live hit test
			// against the zone just added.
			int softHeight = canvas.softKeyImage.getHeight() / 5;
			int softY = canvas.screenHeight - softHeight;						
			g.setClip(0, softY, softWidth, softHeight);		
			zones.addRegion(0, softY, softWidth, softHeight, -11);			
			int leftShift = 0;
			if (canvas.pointerDown && zones.hitTest(canvas.pointerX, canvas.pointerY) == -11) {
				leftShift = softWidth;
			}
			g.drawImage(canvas.softKeyImage, 0 - leftShift, softY - softHeight, Graphics.LEFT | Graphics.TOP);
			int middleKeyX = softWidth;
			g.setClip(middleKeyX, softY, softWidth, softHeight);
			zones.addRegion(middleKeyX, softY, softWidth, softHeight, -13);		
			int middleShift = 0;
			if (canvas.pointerDown && zones.hitTest(canvas.pointerX, canvas.pointerY) == -13) {
				middleShift = softWidth;
			}
			g.drawImage(canvas.softKeyImage, middleKeyX - middleShift, softY - softHeight * 3, Graphics.LEFT | Graphics.TOP);			
			canvas.drawText(g, "0" , middleKeyX + (softWidth * 3 >> 2), (softY + (softHeight * 3 >> 2)) - 2, 0, 8, 0, 0);			
			int rightKeyX = canvas.screenWidth - softWidth;
			g.setClip(rightKeyX, softY, softWidth, softHeight);
			zones.addRegion(rightKeyX, softY, softWidth, softHeight, -12);			
			int rightShift = 0;
			if (canvas.pointerDown && zones.hitTest(canvas.pointerX, canvas.pointerY) == -12) {
				rightShift = softWidth;
			}
			g.drawImage(canvas.softKeyImage, rightKeyX - rightShift, softY - (softHeight << 2), Graphics.LEFT | Graphics.TOP);
		}		
	}
	
	/**
	 * Scans one row for a selected item of the given kind; items already on the map count too,
	 * since load starts them selected.
	 */
	private boolean hasSelected(int type, int group) {
		for (int n = 0; n < grid[group].length; n++) {
			if (grid[group][n].kind == type && grid[group][n].selected) {
				return true;
			}
		}
		return false;
	}
}
