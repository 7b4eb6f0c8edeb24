/*
 * Runs the overlay shown over a battle. When mode is 0 it shows a five-entry pause menu that hands
 * off to help and settings screens; when mode is 1 it shows a three-entry battle menu that leads
 * to status, skill list, skill preview and game-over screens, and a pass screen is also provided.
 * start (through attach) copies panel and screen sizes from MainCanvas and builds the preview
 * unit. Each show method then sets state, recomputes the centred box and raises clearPending and
 * redraw. onKey moves between states based on key results, update drives the skill-preview
 * timeline and the pass countdown, and render/renderOverlay paint the current state, clipped to
 * the box except on the first paint after a show method.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleMenu extends Drawable {

  /**
   * Entries of the battle menu; the index is menu.cursor, matching cases 0-2 of onKey state 0.
   */
  private static final String[] mainMenuLabels = { "Back to game", "Check status", "Check skills" };
  /**
   * Entries of the pause menu; the index is menu.cursor, matching cases 0-4 of onKey state 6.
   */
  private static final String[] menuItems = { "Continue", "Help", "Settings", "Menu", "Exit" };
  /**
   * Entry i is drawn beside the player's stats[i] on the status screen.
   */
  private static final String[] statLabels = { "Energy:", "Spirit:", "Attack:", "Defend:" };
  /**
   * Indexed by the cursor in the skill list and by selectedIndex in the preview.
   */
  private static final String[] skillNames = { "1.Powerful attack", "2.Dragon fire", "3.Double attack", "4.Thunder attack", "5.Grand effect" };
  private static final String[] statusLabels = { "Level:", "Experience:", "Next level:", "Upgrade point:", "Skill point:" };
  private static final String[] gameOverLetters = { "O", "V", "E", "R" };
  private static final String[] upgradeLabels = { "Upgrade skill", "Normal Skill", "Expend spirit:", "Power:", "Operation:", "Left key" };
  private static final String[] continueLabels = { "1.Continue", "2.Menu" };

  /**
   * Panel rectangle copied from MainCanvas in attach; every box except the pass screen is centred
   * inside it.
   */
  public int areaX;
  public int areaY;
  public int areaWidth;
  public int areaHeight;
  /**
   * Box of the current screen, recomputed by each show method and used as the clip rectangle after
   * the first paint.
   */
  public int boxX;
  public int boxY;
  public int boxWidth;
  public int boxHeight;
  public int screenWidth;
  public int screenHeight;
  /**
   * 0 battle menu, 1 status, 2 skills, 3 skill upgrade preview, 4 game over, 5 pass, 6 pause menu,
   * 7 and 8 help and settings screens owned by Soul.gameMenu.
   */
  public int state;
  /**
   * attach sets this to 2, but start overwrites it straight away with the caller's value.
   */
  public int mode;                     // 0=main menu, 1=battle panel
  /**
   * When true, the next renderOverlay clips to the whole screen instead of the box, so pixels left
   * by a previous box of another size get repainted; that same call clears it.
   */
  public boolean clearPending;
  public BattleScreen game;
  public BattleUnit panel;
  public MenuCursor menu;
  /**
   * renderOverlay paints nothing while false. paintMainMenu clears it, paintSkillsState sets it
   * again, and render forces it true.
   */
  public boolean redraw;
  /**
   * Skill row being previewed in state 3; row 0 is treated as the dodge.
   */
  public int selectedIndex;
  /**
   * Frame-time budget for advanceHold, with holdCount as the running total.
   */
  public int holdLimit;
  public int holdCount;
  /**
   * Counts update calls spent on the pass screen.
   */
  public int idleTicks;
  /**
   * Position in the preview timeline; it cycles through 1..25 once started.
   */
  public int step;
  /**
   * Snapshot of menu.cursor taken at paint time.
   */
  public int selected;
  /**
   * Set when help or settings closes, so the battle overlay is repainted once under the pause
   * menu.
   */
  public boolean clearBackground;

  public BattleMenu() {
    new MainCanvas();
  }

    public final void attach(BattleScreen targetGame) {
        MainCanvas.setInputMode(0);
        areaX = MainCanvas.panelX;
        areaY = MainCanvas.panelY;
        areaWidth = MainCanvas.panelWidth;
        areaHeight = MainCanvas.panelHeight;
        screenWidth = MainCanvas.screenWidth;
        screenHeight = MainCanvas.screenHeight;
        game = targetGame;
        // Hides the shared effect sprite; only step 20 of a preview for skill row 4 turns it back
        // on.
        game.effectSprites[0].ready = false;
        mode = 2;
    }

  public final void start(BattleScreen battleGame, int mode) {
    attach(battleGame);
    this.mode = mode;
    // Only the battle panel builds a preview unit. Status, preview and game over all dereference
    // panel, so they need start with mode 1.
    if (mode == 1) {
      BattleUnit battlePanel = new BattleUnit(battleGame, new Animation(battleGame.heroImages, 
                                                      BattleScreen.heroOffsets, 
                                                      0, 0, 0, 100));
      panel = battlePanel;
      
      PlayerSprite playerSprite = new PlayerSprite(battleGame, new Animation(battleGame.missileImages, 
                                               BattleScreen.missileOffsets, 
                                               0, 0, 0, 70));
      // The missile animation becomes the unit's effect, which the preview draws while it is
      // active.
      battlePanel.effect = playerSprite;
    }
    showMainMenu(0);
  }

    private void showMainMenu(int cursorIndex) {
        state = mode == 0 ? 6 : 0;
        // Drops the old cursor before allocating a new one so the collector can reclaim it.
        menu = null;
        System.gc();
        if (mode == 0) {
            // The entry count matches menuItems (5) or mainMenuLabels (3).
            menu = new MenuCursor(cursorIndex, 5);
        } else {
            menu = new MenuCursor(cursorIndex, 3);
        }
        boxWidth = 65;
        boxHeight = 42;
        // Centring example: an area of 176x208 at 0,0 puts the 65x42 box at x 55, y 83.
        boxY = areaY + (areaHeight - boxHeight) / 2;
        boxX = areaX + (areaWidth - boxWidth) / 2;
        clearPending = true;
        redraw = true;
    }

    private void showStatus(int cursorIndex) {
    state = 1;
        menu = null;
        System.gc();
    // The three-argument form starts the four-row cursor at cursorIndex.
    menu = new MenuCursor(0, 4, cursorIndex);
    boxWidth = 160;
    boxHeight = 160;
    boxY = (areaHeight - boxHeight) / 2 + areaY;
    boxX = (areaWidth - boxWidth) / 2 + areaX;
    // Resets the unit and parks it beside the stats with its effect off, so only the figure is
    // drawn.
    panel.resetState();
    panel.display.setPosition(boxX + 30, boxY + 70);
    panel.effect.deactivate();
        clearPending = true;
    redraw = true;
  }

  private void showSkills() {
    state = 2;
        menu = null;
        System.gc();
    menu = new MenuCursor(0, 5);
        boxWidth = 120;
        boxHeight = 106;
    boxY = (areaHeight - boxHeight) / 2 + areaY;
    boxX = (areaWidth - boxWidth) / 2 + areaX;
        clearPending = true;
        redraw = true;
    }

  private void showUpgrade(int cursorIndex) {
    state = 3;
    // Leaves a 4-pixel margin on each side: with areaX 0 and areaWidth 176, boxWidth is 168 and
    // boxX is 4.
    boxWidth = areaWidth - 8;
    boxHeight = areaHeight - 8;
    boxY = (areaHeight - boxHeight) / 2 + areaY;
    boxX = (areaWidth - boxWidth) / 2 + areaX;
    panel.resetState();
    panel.display.setPosition(boxX + 28, boxY + 48);
    panel.effect.deactivate();
        // Restarts the timeline. With holdLimit 100, advanceHold lets step advance only after
        // about 100 units of frame time.
        step = 0;
    holdLimit = 100;
    selectedIndex = cursorIndex;
    clearPending = true;
        redraw = true;
    }

    public final void showGameOver() {
    state = 4;
        boxWidth = 84;
        boxHeight = 80;
    // The extra -10 lifts the box above centre.
    boxY = (areaHeight - boxHeight) / 2 + areaY - 10;
    boxX = (areaWidth - boxWidth) / 2 + areaX;
    panel.display.setPosition(boxX + 43, boxY + 55);
    // Pins the unit's display to frame 9 while its effect is off.
    panel.display.frame = 9;
    panel.effect.deactivate();
        clearPending = true;
        redraw = true;
    }

  public final void showPass() {
    state = 5;
        // The box covers the whole screen; the centring only offsets it when the panel differs
        // from the screen.
        boxWidth = screenWidth;
        boxHeight = screenHeight;
    boxY = (areaHeight - boxHeight) / 2 + areaY - 10;
    boxX = (areaWidth - boxWidth) / 2 + areaX;
        clearPending = true;
        redraw = true;
    }

  public final void render(Graphics g) {
    // In the pause menu the battle is repainted underneath first, except under help (state 7),
    // where the game menu is only flagged to repaint itself.
    if (mode == 0) {
      if (state == 7) {
        Soul.gameMenu.needsRedraw = true;
      } else {
        Soul.battleScreen.render(g);
        Soul.battleScreen.renderOverlay(g);
      }
    }
    // Forces a full overlay repaint no matter what the last paint left in redraw.
    redraw = true;
    renderOverlay(g);
  }

    private boolean advanceHold() {
    // A zero limit turns off the wait, so every call fires.
    if (holdLimit == 0) {
      return true;
    }
    
    // Example with limit 100 and frameDelta 40: the count goes 40, 80, 120 with false each time,
    // then the fourth call sees 120 ≥ 100, resets and returns true.
    if (MainCanvas.frameDelta <= holdLimit && holdCount < holdLimit) {
      holdCount = (int) (holdCount + MainCanvas.frameDelta);
      return false;
    } else {
      // A single frame longer than the limit, or a full count, fires at once and restarts
      // counting.
      holdCount = 0;
      return true;
    }
    }

    public final void update() {
        if (mode == 1) {
            switch (state) {
        case 3:
                    if (advanceHold()) {
            // Step 4 starts the demo: row 0 queues a dodge, and any other row starts skill
            // selectedIndex-1 because row 0 of the list is the dodge.
            if (step == 4) {
              if (selectedIndex == 0) {
                panel.queueDodge(0);
              } else {
                int skillIndex = selectedIndex - 1;
                if (skillIndex >= 0) {
                  panel.startSkill(skillIndex, true);
                }
              }
            } else if (step == 20 && selectedIndex == 4) {
              game.effectSprites[0].frame = 1;
              game.effectSprites[0].setPosition(panel.display.pos.x + 50, panel.display.pos.y - 50);
              game.effectSprites[0].ready = true;
              game.attackDuration = 2;
            } else if (step == 25) {
              panel.display.setPosition(boxX + 28, boxY + 48);
                            step = 0;
                        }
            step++;
          }
          // With no break here, state 3 falls into case 1 and updates the unit on every call, as
          // the status screen does.
          game.updateCooldowns();
                case 1:
          panel.update();
                    break;
            default:
                    break;
            }
        } else if (game.mode == 1 && state == 5) {
          idleTicks++;
            // Leaves on the eleventh call, when idleTicks reaches 11, then restarts the count.
            if (idleTicks > 10) {
                returnToGame();
            idleTicks = 0;
            }
        }
    }

  public final void renderOverlay(Graphics g) {
    g.setFont(StoryScene.font);
    
    // The help and settings screens paint themselves, so none of the box logic below applies.
    if (state == 7 || state == 8) {
      Soul.gameMenu.render(g);
      return;
    }

    if (!redraw) {
        return;
    }
    
    // Set clipping region if first render
    if (clearPending) {
      g.setClip(0, 0, screenWidth, screenHeight);
      clearPending = false;
    } else {
      // Later paints are clipped to the box, so only that rectangle is touched.
      g.setClip(boxX, boxY, boxWidth, boxHeight);
    }

    // Special rendering for certain states
    if (state == 4) {
      // Game over blanks the whole panel area before the box content is drawn.
      g.setColor(0x000000);
      g.fillRect(areaX, areaY, areaWidth, areaHeight);
    } else if (game.mode == 1 && state == 5) {
      g.setColor(0x000000);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0xffffdc);
      g.drawString("Pass", MainCanvas.centerX - 33, MainCanvas.centerY - 15, 0);
      g.drawString(Integer.toString(MainCanvas.getCounter() * 23 + game.stage + 1), 
             MainCanvas.centerX + 22, MainCanvas.centerY - 15, 0);
    }

    // Render main menu if state 6
    paintMainMenu(g);
    
    // Render panel if mode 1
    if (mode == 1) {
      paintPanel(g);
    }

    if (clearPending) {
        clearPending = false;
    }
  }

  private void paintMainMenu(Graphics g) {
    if (state != 6) return;
    
    // Set when leaving help or settings, so the overlay under the pause menu is repainted once.
    if (clearBackground) {
      g.setClip(0, 0, screenWidth, screenHeight);
      Soul.battleScreen.renderOverlay(g);
      clearBackground = false;
    }
    
    // The pause menu always paints over the full screen, replacing the box clip set in
    // renderOverlay.
    g.setClip(0, 0, screenWidth, screenHeight);
    selected = menu.cursor;
    
    int centerX = screenWidth / 2;
    int centerY = screenHeight / 2;
    int startX = centerX - MainMenuScreen.circle.getWidth() / 2;
    int startY = centerY - 30;
    
    g.setFont(StoryScene.font);
    g.setColor(0x14191c);
    // Dark strip behind the label, which is drawn at 6/7 of the screen height.
    g.fillRect(startX - 15, screenHeight * 6 / 7 - 2, startY - 20, 15);
    
    // Each entry gets a circle and a 16x16 icon cut from bargraph, inset 3 pixels. The circles
    // form an arc: entry 0 on top, 1 and 4 out to the sides 20 lower, 2 and 3 at the bottom 50
    // lower. Anchor 0x11 is TOP|HCENTER, so the selected label is centred.
    for (int i = 0; i < menuItems.length; i++) {
      if (selected == i) {
        g.setColor(0xffffff); 
        g.drawString(menuItems[i], centerX, screenHeight * 6 / 7, 0x11);
      }
      
      switch (i) {
      case 0:
                    g.drawImage(MainMenuScreen.circle, startX, startY, 0);
                    g.drawRegion(MainMenuScreen.bargraph, 64, 0, 16, 16, 0, startX + 3, startY + 3, 0);
                    break;
      case 1:
                    g.drawImage(MainMenuScreen.circle, startX - 30, startY + 20, 0);
                    g.drawRegion(MainMenuScreen.bargraph, 128, 0, 16, 16, 0, startX - 30 + 3, startY + 20 + 3, 0);
            break;
      case 2:
                    g.drawImage(MainMenuScreen.circle, startX - 20, startY + 50, 0);
                    g.drawRegion(MainMenuScreen.bargraph, 112, 0, 16, 16, 0, startX - 20 + 3, startY + 50 + 3, 0);
            break;
      case 3:
                    g.drawImage(MainMenuScreen.circle, startX + 20, startY + 50, 0);
                    g.drawRegion(MainMenuScreen.bargraph, 144, 0, 16, 16, 0, startX + 20 + 3, startY + 50 + 3, 0);
            break;
      case 4:
                    g.drawImage(MainMenuScreen.circle, startX + 30, startY + 20, 0);
                    g.drawRegion(MainMenuScreen.bargraph, 96, 0, 16, 16, 0, startX + 30 + 3, startY + 20 + 3, 0);
            break;
            }
        }
        
    // The selected entry is redrawn with circleS, and its icon is painted again because the new
    // circle covers it.
    switch (selected) {
    case 0:
            g.drawImage(MainMenuScreen.circleS, startX, startY, 0);
            g.drawRegion(MainMenuScreen.bargraph, 64, 0, 16, 16, 0, startX + 3, startY + 3, 0);
            break;
    case 1:
            g.drawImage(MainMenuScreen.circleS, startX - 30, startY + 20, 0);
            g.drawRegion(MainMenuScreen.bargraph, 128, 0, 16, 16, 0, startX - 30 + 3, startY + 20 + 3, 0);
        break;
    case 2:
            g.drawImage(MainMenuScreen.circleS, startX - 20, startY + 50, 0);
            g.drawRegion(MainMenuScreen.bargraph, 112, 0, 16, 16, 0, startX - 20 + 3, startY + 50 + 3, 0);
        break;
    case 3:
            g.drawImage(MainMenuScreen.circleS, startX + 20, startY + 50, 0);
            g.drawRegion(MainMenuScreen.bargraph, 144, 0, 16, 16, 0, startX + 20 + 3, startY + 50 + 3, 0);
            break;
    case 4:
            g.drawImage(MainMenuScreen.circleS, startX + 30, startY + 20, 0);
            g.drawRegion(MainMenuScreen.bargraph, 96, 0, 16, 16, 0, startX + 30 + 3, startY + 20 + 3, 0);
            break;
        }
        
    // Stops further pause-menu paints until a key, render or the help/settings return sets redraw
    // again.
    redraw = false;
  }

  private void paintPanel(Graphics g) {
    MainCanvas.drawBackground(g);
    g.setFont(StoryScene.font);
    
    // States 5 to 8 draw nothing here; renderOverlay and the game menu handle them.
    switch (state) {
      case 0:
        paintMenuState(g);
                break;
      case 1:
                paintStatusState(g);
                break;
      case 2:
                paintSkillsState(g);
                break;
            case 3:
                paintSkillUpgradeState(g);
                break;
            case 4:
                paintGameOverState(g);
                break;
        }
    }

  private void paintMenuState(Graphics g) {
    selected = menu.cursor;
    int centerX = screenWidth / 2;
    int centerY = screenHeight / 2;
    // Same layout as the pause menu, but with three circles: one on top and two 30 lower to its
    // left and right.
    int startX = centerX - MainMenuScreen.circle.getWidth() / 2;
    int startY = centerY - 30;
    
    for (int i = 0; i < mainMenuLabels.length; i++) {
      if (selected == i) {
        g.setColor(0xffffff); 
        g.drawString(mainMenuLabels[i], centerX, screenHeight * 6 / 7, 0x11);
      }
      
      switch (i) {
      case 0:
                    g.drawImage(MainMenuScreen.circle, startX, startY, 0);
                    g.drawRegion(MainMenuScreen.bargraph, 64, 0, 16, 16, 0, startX + 3, startY + 3, 0);
            break;
      case 1:
                    g.drawImage(MainMenuScreen.circle, startX - 30, startY + 30, 0);
                    g.drawRegion(MainMenuScreen.bargraph, 128, 0, 16, 16, 0, startX - 30 + 3, startY + 30 + 3, 0);
                    break;
      case 2:
                    g.drawImage(MainMenuScreen.circle, startX + 30, startY + 30, 0);
                    g.drawRegion(MainMenuScreen.bargraph, 112, 0, 16, 16, 0, startX + 30 + 3, startY + 30 + 3, 0);
            break;
            }
        }
        
        switch (selected) {
        case 0:
            g.drawImage(MainMenuScreen.circleS, startX, startY, 0);
            g.drawRegion(MainMenuScreen.bargraph, 64, 0, 16, 16, 0, startX + 3, startY + 3, 0);
            break;
    case 1:
            g.drawImage(MainMenuScreen.circleS, startX - 30, startY + 30, 0);
            g.drawRegion(MainMenuScreen.bargraph, 128, 0, 16, 16, 0, startX - 30 + 3, startY + 30 + 3, 0);
        break;
    case 2:
            g.drawImage(MainMenuScreen.circleS, startX + 30, startY + 30, 0);
            g.drawRegion(MainMenuScreen.bargraph, 112, 0, 16, 16, 0, startX + 30 + 3, startY + 30 + 3, 0);
        break;
    }
  }

  private void paintStatusState(Graphics g) {
    // Framed block for level, experience and next level, 25 pixels below the box top.
    MainCanvas.drawFrame(g, boxX, boxY + 25, boxWidth, 58, 0);
    
    g.setColor(0x59c8c9);
    g.drawString(statusLabels[0], boxX + 55, boxY + 31, 0);
    g.setColor(0xbf963d);
    g.drawString(statusLabels[1], boxX + 55, boxY + 48, 0);
    g.setColor(0xfc7f04);
    g.drawString(statusLabels[2], boxX + 55, boxY + 65, 0);
    
    g.setColor(0xffffff);
    g.drawString(Integer.toString(getPlayer().level), boxX + 90, boxY + 31, 0);
    g.drawString(Integer.toString(getPlayer().experience), boxX + 115, boxY + 48, 0);
    g.drawString(Integer.toString(getPlayer().expToNext), boxX + 110, boxY + 65, 0);
    
    panel.display.draw(g);
    selected = menu.cursor;
    
    g.setColor(0xfcf9b2);
        int highlightX = 0;
        int highlightY = 0;
        // Row 3 (Defend) moves 57 right and 15 up so it sits beside row 2 instead of below it:
        // with selected 3 the bar lands at boxY+82+45-15 = boxY+112, the Attack row.
        if (selected == 3) {
            highlightX = 57;
            highlightY = 15;
        }
    g.fillRect(boxX + highlightX + 4, boxY + 82 + selected * 0xf - highlightY, 38, 14);
    
        for (int i = 0; i < statLabels.length; i++) {
      if (selected == i) {
        g.setColor(0x000000);
      } else {
        g.setColor(0xffffff);
      }
      
            int offsetX = 0;
            int offsetY = 0;
            if (i == 3) {
                offsetX = 58;
                offsetY = 15;
            }
      // Anchor 0x14 is TOP|LEFT. The Defend row uses the same shift as the highlight bar, with 58
      // instead of 57.
      g.drawString(statLabels[i], boxX + 5 + offsetX, boxY + 82 + i * 0xf - offsetY, 0x14);
      g.setColor(0xffffff);
      g.drawString(Integer.toString(getPlayer().stats[i]), boxX + 45 + offsetX, boxY + 82 + i * 0xf - offsetY, 0);
    }
    
    // Only energy and spirit, on rows boxY+82 and boxY+97, show a maximum.
    g.drawString("/ " + getPlayer().maxStats[0], boxX + 65, boxY + 82, 0);
    g.drawString("/ " + getPlayer().maxStats[1], boxX + 65, boxY + 97, 0);
    // The "Upgrade point:" label is paired with the player's skillPoints value.
    g.drawString(statusLabels[3], boxX + 5, boxY + 127, 0);
    g.drawString(Integer.toString(getPlayer().skillPoints), boxX + 85, boxY + 127, 0);
    MainCanvas.drawStatusIcon(g, 3);
  }

  private void paintSkillsState(Graphics g) {
    // The panel is 10 pixels shorter than the box, with scroll arrows drawn at its top and bottom.
    MainCanvas.drawPanel(g, boxX, boxY, boxWidth, boxHeight - 10, 1);
    MainCanvas.drawArrow(g, screenWidth / 2, boxY + 6, 0);
    MainCanvas.drawArrow(g, screenWidth / 2, boxY + 83, 1);
    
    selected = menu.cursor;
    g.setColor(0x3a6998);
    // Rows are 14 pixels apart; for example, selected 2 puts the bar at boxY+40.
    g.fillRect(boxX + 6, boxY + 12 + selected * 0xe, 94, 15);
    
    int row = 0;
    for (int i = 0; i < skillNames.length; i++) {
      // Colours: white for the cursor row, cyan for unlocked skills, grey for locked ones.
      if (selected == i) {
        g.setColor(0xffffff);
      } else if (getPlayer().unlocked[i]) {
        g.setColor(0x00ffff);
      } else {
        g.setColor(0x969696);
      }
      
      g.drawString(skillNames[i], boxX + 10, boxY + 13 + row * 0xe, 0);
      g.setColor(0x5988c9);
      g.drawString("L:", boxX + 101, boxY + 13 + row * 0xe, 0);
      g.setColor(0xffffff);
      g.drawString(Integer.toString(getPlayer().upgradeLevels[i]), boxX + 110, boxY + 13 + row * 0xe, 0);
      row++;
    }
    
    // "Skill point:" sits below the five rows and shows pendingUpgrades.
    g.drawString(statusLabels[4], boxX + 10, boxY + 13 + 85, 0);
    g.drawString(Integer.toString(getPlayer().pendingUpgrades), boxX + 62, boxY + 13 + 85, 0);
    MainCanvas.drawStatusIcon(g, 2);
    
    // Keeps the skill list repainting on every overlay paint.
    redraw = true;
  }

  private void paintSkillUpgradeState(Graphics g) {
    // The preview draws the unit, then its missile effect while active, then the shared sprite
    // once step 20 marks it ready.
    panel.display.draw(g);
    
    if (panel.effect.isActive()) {
      panel.effect.sprite.draw(g);
    }
    
    if (game.effectSprites[0].ready) {
      game.effectSprites[0].draw(g);
    }
    
    MainCanvas.drawFrame(g, boxX, boxY, boxWidth, 58, 0);
    g.setColor(0xa695f4);
    g.drawString(skillNames[selectedIndex], boxX + 5, boxY + 7, 0x14);
    g.setColor(0x5b9bfd);
    g.drawString(statusLabels[0], boxX + 112, boxY + 7, 0);
    g.setColor(0xffffff);
    g.drawString(Integer.toString(getPlayer().upgradeLevels[selectedIndex]), boxX + 145, boxY + 7, 0);
    
    // Levels above 4 show upgradeLabels[0], otherwise upgradeLabels[1], right-aligned (0x18 is
    // TOP|RIGHT) 25 pixels in from the right edge of the panel.
    if (getPlayer().upgradeLevels[selectedIndex] > 4) {
      g.setColor(0xc86839);
      g.drawString(upgradeLabels[0], areaX + areaWidth - 25, boxY + 39, 0x18);
    } else {
      g.setColor(0xb0a495);
      g.drawString(upgradeLabels[1], areaX + areaWidth - 25, boxY + 39, 0x18);
    }
    
    g.setColor(0xffffff);
    g.drawString(upgradeLabels[2], boxX + 20, boxY + 59, 0x14);
    // Columns 0 and 1 of getScaledStat supply the spirit cost and power values.
    g.drawString(Integer.toString(getPlayer().getScaledStat(selectedIndex, 0)), boxX + 100, boxY + 59, 0);
    g.drawString(upgradeLabels[3], boxX + 20, boxY + 73, 0x14);
    g.drawString(Integer.toString(getPlayer().getScaledStat(selectedIndex,1)), boxX + 78, boxY + 73, 0);
    g.drawString(upgradeLabels[4], boxX + 20, boxY + 87, 0x14);
    
    // Index 0 (the dodge) shows arrow keys and a key hint. Other skills show entries 2 and 3 of
    // their skillStats row.
    if (selectedIndex == 0) {
      MainCanvas.drawArrow(g, boxX + 78, boxY + 88, 3);
      MainCanvas.drawArrow(g, boxX + 85, boxY + 88, 3);
      g.drawString(upgradeLabels[5], boxX + 92, boxY + 87, 0);
    } else {
      g.drawString(getPlayer().skillStats[selectedIndex][2] + " ,", 
             boxX + 78, boxY + 87, 0);
      g.drawString(Integer.toString(getPlayer().skillStats[selectedIndex][3]), boxX + 97, boxY + 87, 0);
    }
    
    g.drawString(statusLabels[4], boxX + 20, boxY + 101, 0);
    g.drawString(Integer.toString(getPlayer().pendingUpgrades), boxX + 78, boxY + 101, 0);
    MainCanvas.drawStatusIcon(g, 3);
  }

  private void paintGameOverState(Graphics g) {
    g.setColor(0x000000);
    // Shadow pass: black letters 1 pixel right and down, then orange on top; letters are 12 pixels
    // apart.
    for (int i = 0; i < gameOverLetters.length; i++) {
      g.drawString(gameOverLetters[i], MainCanvas.centerX - 1 + i * 12, boxY + 9, 0);
    }
    
    g.setColor(0xff6921);
    for (int i = 0; i < gameOverLetters.length; i++) {
      g.drawString(gameOverLetters[i], MainCanvas.centerX - 2 + i * 12, boxY + 8, 0);
    }
    
    panel.display.draw(g);
    
    // The continue options are shown only when game.mode is 0, which is also the only case in
    // which key 1 reloads in onKey.
    if (game.mode == 0) {
      g.setColor(0xffffff);
      g.drawString(continueLabels[0], MainCanvas.centerX, boxY + 60, 0x11);
      g.drawString(continueLabels[1], MainCanvas.centerX, boxY + 74, 0x11);
    }
  }

    private BattleUnit getPlayer() {
        return game.player;
    }

  public final void onShow() {
  }

    public final void onHide() {
    // Drops the preview unit, its effect and the cursor so the collector can reclaim them; mode 0
    // never built a unit.
    if (mode == 1 && panel.effect != null) {
      panel.effect = null;
    }
    if (mode == 1 && panel != null) {
      panel = null;
    }
    menu = null;
        System.gc();
    }

  /**
   * Maps -4 to -2 and -3 to -1 before the cursor sees them; only the status screen uses it.
   */
  private static int normalizeKey(int key) {
    switch (key) {
      case -4:
        return -2;
      case -3:
        return -1;
      default:
        return key;
    }
  }

    public final void onKey(int keyCode, int eventType) {
        // The starting value -3 matches no case below, so other event types do nothing.
        int action = -3;

    switch (eventType) {
            case 0:
        if (mode == 1) {
          if (state == 1) {
                        int normalizedKey = normalizeKey(keyCode);
                        // Only codes -7 through -1 reach the cursor. Codes at or above 0, or below
                        // -7, become action 5, which no case handles.
                        if (keyCode < -7 || !(keyCode <= -1 | keyCode == -7)) {
              action = 5;
                        } else {
              action = menu.handleKey(normalizedKey);
                        }
                    } else if (state != 3) {
            action = menu.handleKey(keyCode);
          }

          switch (state) {
                        case 0:
              switch (action) {
                // A result of -1 acts on the cursor entry; entry 0 ends the pause and closes the
                // overlay.
                case -1:
                  switch (menu.cursor) {
                    case 0:
                      game.markPauseEnd();
                      MainCanvas.popScreen();
                      break;
                    case 1:
                      showStatus(0);
                      return;
                    case 2:
                      showSkills();
                      return;
                  }
                  break;
                // A result of 1 only requests a repaint.
                case 1:
                  redraw = true;
                  break;
                case -2:
                  game.markPauseEnd();
                    MainCanvas.popScreen();
                  break;
              }
              return;
                        case 1:
              switch (action) {
                case -1:
                  // Applies the bonus for the stat row under the cursor and stays on the status
                  // screen.
                  getPlayer().applyBonus(menu.cursor);
                  break;
                case -2:
                  showMainMenu(0);
                  return;
              }
              return;
            case 2:
              switch (action) {
                case -1:
                    // Selecting a locked skill does nothing.
                    if (getPlayer().unlocked[menu.cursor]) {
                        showUpgrade(menu.cursor);
                        return;
                    }
                    break;
                case 1:
                  redraw = true;
                  break;
                case -2:
                  // Backing out of the skill list returns to the battle menu with the cursor on
                  // entry 1.
                  showMainMenu(1);
                  return;
              }
              return;
            case 3:
              switch (keyCode) {
                // Keys -5 and -6 both upgrade the previewed skill; -7 returns to the skill list.
                case -5:
                case -6:
                  getPlayer().upgradeStat(selectedIndex);
                  return;
                case -7:
                  showSkills();
                  return;
              }
              return;
            case 4:
                        // Music is cleared first; only a successful reload sets it again.
                        MainCanvas.musicPending = false;
              switch (keyCode) {
                // 49 and 50 are the MIDP key codes for keys 1 and 2, matching continueLabels.
                case 49:
                  // On a good load of slot 1, the overlay is popped before the battle is rebuilt:
                  // old sprites are released, the battle restarts with the data, then new sprites
                  // are created.
                  PlayerData data2 = MainCanvas.loadData(1);
                  if (data2 != null && game.mode == 0) {
                    MainCanvas.popScreen();
                    game.releaseSprites();
                    game.restartWith(data2);
                    game.initSprites();
                    game.hasTarget = false;
                    MainCanvas.musicPending = true;
                    return;
                  }
                  break;
                case 50:
                  MainCanvas.popScreen();
                            MainCanvas.musicPending = false;
                    MainCanvas.disposeCurrentScreen();
                    Soul.mainMenu.resume(true);
                    MainCanvas.setScreen(Soul.mainMenu);
                    return;
                // Other keys leave only when game.mode is 1; in mode 0 the game-over screen waits
                // for key 1 or 2.
                default:
                  if (game.mode == 1) {
                    MainCanvas.popScreen();
                    MainCanvas.disposeCurrentScreen();
                    Soul.mainMenu.resume(true);
                    MainCanvas.setScreen(Soul.mainMenu);
                    return;
                  }
                    }
                    break;
            }
        } else if (mode == 0) {
                int result;
          // States 7 and 8 send keys to Soul.gameMenu with the flag false or true. The pause menu
          // uses its own cursor.
          if (state == 7) {
            result = Soul.gameMenu.handleKey(keyCode, false);
          } else if (state == 8) {
            result = Soul.gameMenu.handleKey(keyCode, true);
                } else {
            result = menu.handleKey(keyCode);
                }

          switch (state) {
            case 6:
              switch (result) {
              case -1:
                switch (menu.cursor) {
                case 0:
                  game.markPauseEnd();
                    MainCanvas.popScreen();
                  break;
                case 1:
                  // Help and Settings share the game menu screen, chosen by open(0) or open(1).
                  state = 7;
                    Soul.gameMenu.open(0);
                  break;
                case 2:
                  state = 8;
                    Soul.gameMenu.open(1);
                  break;
                case 3:
                            // Clears pending music before leaving for the main menu.
                            if (MainCanvas.musicPending) {
                    MainCanvas.musicPending = false;
                }
                    MainCanvas.popScreen();
                  MainCanvas.disposeCurrentScreen();
                    Soul.mainMenu.resume(true);
                    MainCanvas.setScreen(Soul.mainMenu);
                  break;
                case 4:
                    // Exit stops the canvas.
                    MainCanvas.stop();
                  break;
                }
                break;
              case 1:
                    redraw = true;
                break;
              case -2:
                game.markPauseEnd();
                    MainCanvas.popScreen();
                break;
              }
              break;
            case 7:
              switch (result) {
              case -1:
                return;
              case -2:
                // Backing out frees the game menu and redraws the pause menu over a repainted
                // background.
                Soul.gameMenu.release();
                clearBackground = true;
                  state = 6;
                redraw = true;
                return;
              }
              return;
            case 8:
              switch (result) {
              case -1:
                return;
              case -2:
                // Same as leaving help: frees the game menu, then repaints the background and the
                // pause menu.
                Soul.gameMenu.release();
                clearBackground = true;
                  state = 6;
                redraw = true;
                return;
              }
              return;
            }
        }
    }
    }

  /**
   * Replays the current stage: pops the overlay, disposes the current screen, resets the stage and
   * battle, then shows the battle screen.
   */
  private void returnToGame() {
      MainCanvas.popScreen();
      MainCanvas.disposeCurrentScreen();
      game.setStage(game.stage);
      game.resetBattle();
      MainCanvas.setScreen(Soul.battleScreen);
  }

    /**
     * Resumes the main menu and makes it the current screen.
     */
    public final void reset() {
        Soul.mainMenu.resume(true);
        MainCanvas.setScreen(Soul.mainMenu);
    }
}
