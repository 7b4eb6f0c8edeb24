/*
 * Runs one battle stage: it loads the stage's images and sprites, advances the player, monsters
 * and effects each tick, resolves hits between them, draws the field and HUD, and hands control to
 * a menu, the story scene or the next stage when the stage is won, lost or timed out. enter (or
 * setStage) fixes stage and mode, then onShow loads images for the distinct monster types of that
 * waveTable row and calls initSprites, which builds the player, the first monsters and the effect
 * and item sprites. update is the per-tick logic and renderOverlay draws each frame; the first
 * renderOverlay starts the five-minute clock that mode 0 counts down. The player and enemies
 * receive a reference to this screen and report contacts through the tryAttack and tryHit methods,
 * which share hitCount, targetIndex, the combo fields and the effect sprites. respawnMonster
 * refills a monster slot from waveTable and counts pendingSpawns down to the stage end, and onHide
 * drops every image and sprite reference.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 战斗场景
public final class BattleScreen extends Drawable {

    // HUD 覆盖层提示文本
    private static final String[] warningTexts = {"Hurry up", "Time is over"}; // 时间警告
    /**
     * Drawn by drawPauseMenu as two separate strings, the first 18 px left of centre and the
     * second 18 px right of it.
     */
    public static final String[] pauseTexts = {"Pause", "!"}; // 暂停提示
    public static final String[] missionTexts = {"Mission", "done"}; // 关卡结束
    /**
     * Allocated with 20 slots in initSprites; spriteCount marks the filled prefix, and sorting,
     * drawing and release only touch indices below it.
     */
    public Animation[] sprites; // 模型：所有精灵（角色、投射物、道具、怪物）
    public int spriteCount; // 模型：精灵总数量
    /**
     * Slots 0 to monsterCount−1 hold per-monster hit and skill effects and the last slot, at
     * timerEffectIndex, holds the head effect; effectCount covers all of them for drawing.
     */
    public Animation[] effectSprites; // 模型：特效精灵
    /**
     * The same objects as sprites[2..5], so hiding an item here also hides it in the sorted sprite
     * pass.
     */
    public Animation[] itemSprites; // 模型：道具精灵
    public MainCanvas canvas; // 控制器：游戏画布引用

    public int effectCount; // 模型：特效精灵数量
    /**
     * registerHit compares each new hit with this value; startTimer seeds it, so the first hit of
     * a stage measures its gap from that moment.
     */
    public long lastHitTime; // 模型：上次命中时间戳（毫秒），用于计算 combo 间隔
    /**
     * Equals the length of waveTable[mode][stage], for example 12 for waveTable[0][0].
     */
    public int waveSize; // 模型：当前关卡总怪物数
    /**
     * Also the wave position the next respawnMonster reads; it starts at monsterCount because
     * initSprites has already built positions 0 to monsterCount−1.
     */
    public int spawnedCount; // 模型：已生成的怪物数量
    /**
     * Counts down by one per call to respawnMonster, starting from waveSize. Reaching 0 ends the
     * stage unless time is already over.
     */
    public int pendingSpawns; // 模型：剩余怪物数，归零时关卡结束
    /**
     * Fixed by initWaveCounts as min(waveSize, 4) and equal to the length of monsters;
     * respawnMonster reloads an existing Enemy instead of adding one.
     */
    public int monsterCount; // 模型：同时在场的怪物数（最多4）
    /**
     * Set only by respawnMonster; onShow prints it but builds the image list from waveTable
     * directly.
     */
    public int currentMonsterType; // 模型：当前怪物类型（取自波次表）
    public BattleUnit player; // 模型：玩家战斗单位
    public PlayerData stageInfo; // 模型：玩家保存数据（存档）
    public Enemy[] monsters; // 模型：怪物数组

    // 战斗状态（只读外部）
    public int stage; // 模型：当前关卡
    public int mode; // 模型：游戏模式
    /**
     * Shares endTick with defeated; update calls finishStage once endTick passes 20, and a key
     * press after tick 5 calls it earlier.
     */
    public boolean stageEnding; // 模型：关卡结束中（20 tick 后进入下一关）
    /**
     * update counts endTick up while this is set and opens the game-over menu on the 21st tick.
     */
    public boolean defeated; // 模型：关卡失败（20 tick 后结束）
    /**
     * Also blocks tryAttack, so enemies cannot hurt the player once time has run out; cleared
     * again when the defeat sequence ends.
     */
    public boolean timeOver; // 模型：时间已到
    public boolean firstFrame; // 模型：首帧标志（用于启动计时器）
    public int[] levelData;
    /**
     * Copied from the save's deathCount in enter, raised by one on each tick of the defeat
     * sequence, and written back into the save by finishStage.
     */
    public int bonus; // 模型：与存档 deathCount 同步的计数
    /**
     * Four fixed points built by initSpawnPositions; initSprites places monster i on point i,
     * respawnMonster picks one at random.
     */
    public int[][] spawnPositions; // 怪物生成位置坐标数组（4个位置）
    /**
     * render clears it before drawing, so only the background pass of renderOverlay shows the
     * black cover.
     */
    public boolean screenFlash; // 为 true 时背景被黑色覆盖

    // 暂停/警告状态
    public boolean timerRunning; // 计时器启动（首帧后 true）
    public boolean paused; // 游戏暂停（冻结更新）
    /**
     * While set, update advances no unit, effect or timer; it is raised when exactly 29 seconds
     * remain.
     */
    public boolean warningPhase; // 时间警告（剩余 29 秒时触发）
    public boolean hurryShown; // "Hurry up" 文字可见（闪烁显示）
    /**
     * resetBattle zeroes it; the warning sequence itself counts it upward from its current value.
     */
    public int warningTick; // 警告计时器（0..15）
    public long nowSeconds; // 当前时间（秒）
    public int nowSecondsInt; // 当前时间（秒，整型）
    public int startSeconds; // 计时器启动瞬间（秒）
    public int pauseStartSeconds; // 暂停开始（秒）
    public int pauseEndSeconds; // 暂停结束（秒）
    /**
     * Grows by the seconds between each markPauseStart and the following markPauseEnd and is
     * subtracted from elapsed time, so time paused does not count against the limit.
     */
    public int pausedSeconds; // 累计暂停时间（秒）
    public int elapsedSeconds; // 经过时间（秒）— 所有暂停扣除
    public int minutesLeft; // 剩余分钟
    public int secondsLeft; // 剩余秒数
    public int effectTick; // 头顶特效上移计数
    public int endTick; // endTick（结束动画计时器）
    /**
     * One value for every effect sprite: triggerSkill and placeWaveEffect set 3, fireAt sets 1,
     * and whichever ran last governs all active effects in updateCooldowns.
     */
    public int attackDuration; // 特效持续 tick 数
    /**
     * Counts advances of effect sprite i since it was shown; updateCooldowns resets it to 0 once
     * it passes attackDuration.
     */
    public int[] cooldowns = new int[4]; // 模型：各怪物特效/攻击倒计时数组

    /**
     * Stays in 0..4, since placeWaveEffect wraps it to 0 after the fifth placement.
     */
    public int spawnSlot = 0; // 下一个使用的特效槽
    /**
     * Raised by skill 0 and cleared by the first effect that reaches attackDuration, so the skill
     * strikes once even when several effects are falling.
     */
    public boolean pendingAttack = false; // 待处理攻击标志（特效结束时触发）
    /**
     * While set, updateCooldowns places one wave effect on every second call until placeWaveEffect
     * finishes two rounds.
     */
    public boolean waveActive = false; // 连续特效攻击进行中
    /**
     * Marks that the first round of five wave placements is done; the second wrap strikes and
     * clears it.
     */
    public boolean switchFlag = false; // 状态切换标志
    /**
     * Alternates on each updateCooldowns call during a wave, halving the placement rate.
     */
    public boolean toggleState = true; // 模型：切换触发状态（在updateCooldowns中切换）
    public Rect hudRect;
    /**
     * Together with targetIndex, selects the monster whose portrait and HP bar the right HUD panel
     * shows; each successful hit overwrites them.
     */
    public boolean hasTarget = false; // 模型：目标锁定标志
    public int targetIndex = -1; // 模型：当前选中怪物索引
    /**
     * onShow allocates it with two entries and stores the monster types of the current stage in
     * first-seen order.
     */
    public int[] distinctTypes; // 模型：去重后的怪物类型列表
    /**
     * Lets setTimeUp act once; resetBattle re-enables it for a replay.
     */
    public boolean timeCheckEnabled = true; // 模型：时间检查启用标志
    // 怪物位置数据（从dat文件加载）
    private byte[] monsterLocData; // 模型：怪物位置数据（468字节）
    /**
     * Shared by tryAttack and tryAttackTarget, so melee contacts and projectile contacts count
     * toward the same third-hit knockdown.
     */
    public int hitCount; // 模型：玩家被击中计数
    public int comboCount; // 模型：当前连击数
    /**
     * renderOverlay advances it once per frame while the combo is shown and hides the number after
     * the fifth frame.
     */
    public int comboTick; // 模型：连击持续时间计数器（显示 5 tick）
    public boolean comboShowing; // 模型：连击显示中
    /**
     * addItem raises it and refuses a fifth item; only resetBattle lowers it again, to 0.
     */
    public int itemCount = 0; // 模型：当前道具数量（0-4）
    public int[] itemTypes = new int[4]; // 模型：道具类型数组
    /**
     * Equals monsterCount after initSprites, which is the last slot of effectSprites.
     */
    public int timerEffectIndex; // 模型：effectSprites 中头顶特效的索引
    // 图像
    public Image[] bgImages; // UI：背景图片
    public Image[][] monsterImages; // UI：怪物图片数组
    public Image[] heroImages; // UI：角色图片数组
    public Image[] missileImages; // UI：导弹图片数（10帧）
    public Image[] effectImages; // UI：特效图片数组
    public Image[] effect2Images; // UI：特效2图片数组
    public Image[] otherImages; // UI：其他图片数组
    public Image[] buttonImages; // UI：按钮图片数组
    // 常量
    public static final byte[][] heroOffsets = {
        {16, 38}, {17, 36}, {15, 37}, {15, 36}, {13, 33}, {1, 44}, {26, 42}, {19, 40},
        {14, 34}, {18, 17}, {36, 32}, {13, 39}, {-5, 59}, {-7, 55}, {18, 44}, {9, 42},
        {16, 38}, {16, 36}, {13, 37}, {35, 36}, {34, 33}, {30, 44}, {40, 42}, {13, 40},
        {15, 34}, {11, 17}, {9, 32}, {41, 39}, {43, 59}, {29, 55}, {29, 44}, {43, 42}
    };
    /**
     * One offset pair per missile frame, matching the ten missile images.
     */
    public static final byte[][] missileOffsets = {
        {0, 32}, {0, 32}, {0, 16}, {0, 16}, {0, 24}, {0, 24}, {5, 20}, {5, 20}, {10, 17}, {10, 23}
    };
    /**
     * Two pairs, matching the two effect images used by hit and skill effects.
     */
    public static final byte[][] itemOffsets = {
        {18, 36},
        {14, 80},
    };
    /**
     * Indexed as [mode][stage][wave position] and yielding a monster type; the row length is the
     * stage's monster total, with 16 stage rows for mode 0 and 24 for mode 1.
     */
    public static final byte[][][] waveTable = {
        { // 模式 0
            {
                5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5
            },
            {
                5, 5, 6, 5, 6, 5, 5, 5, 6, 5, 5, 5
            },
            {
                5, 5, 6, 5, 6, 5, 6, 5, 6, 5, 6, 5, 6, 5, 6, 5
            },
            {
                6, 6, 6, 6, 6, 6, 6, 0, 6, 6, 6, 6
            },
            {
                1, 1, 1, 3, 1, 1, 1, 3, 1, 1, 1, 3, 1, 1, 1, 3
            },
            {
                5, 5, 5, 3, 5, 5, 5, 3, 5, 5, 5, 3, 5, 5, 5, 3
            },
            {
                1, 1, 1, 8, 1, 1, 1, 8, 1, 1, 1, 8, 1, 1, 1, 8
            },
            {
                3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 12, 3, 3, 3
            },
            {
                10, 10, 10, 12, 10, 10, 10, 12, 10, 10, 10, 12, 10, 10, 10, 12, 10, 10, 10, 12
            },
            {
                0, 0, 0, 8, 0, 0, 0, 8, 0, 0, 0, 8, 0, 0, 0, 8, 0, 0, 0, 8
            },
            {
                6, 6, 1, 6, 6, 1, 6, 6, 1, 6, 6, 1, 6, 6, 1, 6, 6, 1, 6, 6
            },
            {
                10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 11, 10, 10, 10
            },
            {
                8, 3, 3, 8, 3, 3, 8, 3, 3, 8, 3, 3, 8, 3, 3, 8, 3, 3, 8, 3, 3, 8, 3, 3
            },
            {
                11, 10, 11, 10, 11, 10, 11, 10, 11, 10, 11, 10, 11, 10, 11, 10, 11, 10, 11, 10, 11, 10, 11, 10
            },
            {
                10, 10, 12, 10, 10, 12, 10, 10, 12, 10, 10, 12, 10, 10, 12, 10, 10, 12, 10, 10, 12, 10, 10, 12
            },
            {
                8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4, 8, 8, 8
            },}
        , { // 模式 1
            {
                5, 5, 5, 5
            },
            {
                5, 5, 6, 5, 5, 6
            },
            {
                5, 5, 6, 5, 5, 6, 6, 5
            },
            {
                6, 6, 11, 6, 6, 11
            },
            {
                6, 6, 11, 6, 6, 11, 11, 6
            },
            {
                11, 11, 1, 11, 11, 1
            },
            {
                11, 11, 1, 11, 11, 1, 1, 11
            },
            {
                1, 1, 3, 1, 1, 3
            },
            {
                1, 1, 3, 1, 1, 3, 3, 1
            },
            {
                3, 3, 12, 3, 3, 12
            },
            {
                3, 3, 12, 3, 3, 12, 12, 3
            },
            {
                12, 12, 8, 12, 12, 8
            },
            {
                12, 12, 8, 12, 12, 8, 8, 12
            },
            {
                6, 6, 1, 6, 6, 1, 1, 6
            },
            {
                8, 8, 1, 8, 8, 1, 1, 8, 1, 1, 8
            },
            {
                3, 3, 10, 3, 3, 10, 3, 3, 10, 3, 3
            },
            {
                0, 3, 3, 0, 3, 3, 0, 3, 3, 0, 3, 3, 0, 3, 3, 0
            },
            {
                6, 6, 8, 6, 6, 8, 6, 6, 8, 6, 6, 8, 6, 6
            },
            {
                10, 10, 0, 10, 10, 0, 0, 10, 0, 0, 10, 0, 0
            },
            {
                8, 0, 0, 8, 0, 0, 8, 0, 0, 8, 0, 0, 8, 0, 0, 8, 0, 0, 8, 0
            },
            {
                10, 10, 11, 10, 10, 11, 10, 10, 10, 11, 10, 10, 11, 10, 10, 11
            },
            {
                8, 3, 3, 8, 3, 3, 8, 3, 3, 8, 3, 3, 8, 3, 3, 8, 3, 3, 8, 3
            },
            {
                10, 10, 12, 10, 10, 12, 10, 10, 12, 10, 10, 12, 10, 10, 12, 10, 10, 12, 10, 10
            },
            {
                4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4
            },}
    };
    // 调试
    public boolean debugLog = true;
    /**
     * Indexed by wave position, not by type; the value is the index into monsterImages, and that
     * index plus one is the monster's entry in buttonImages.
     */
    public int[] imageIndexMap; // 模型：怪物类型到图片索引的映射表

    /**
     * Sorts ready sprites into ascending bottom order, so lower sprites are drawn later and
     * overlap higher ones. Entries that are not ready are neither compared nor moved. sprites is
     * reordered in place on every renderOverlay, so no code may rely on a fixed index into sprites
     * after the first frame. The player, the monsters and the items keep their own references.
     */
    private void sortSprites() {
        // 按底部坐标升序排列——底部靠下的精灵后绘制，覆盖在上面
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].ready) {
                for (int j = i + 1; j < spriteCount; j++) {
                    // Comparing entry i with each later ready entry and swapping whenever the
                    // later one sits higher leaves the smallest bottom at i, a selection pass of
                    // at most 190 comparisons for 20 sprites.
                    if (sprites[j].ready && sprites[i].getBottom() > sprites[j].getBottom()) {
                        Animation tmp = sprites[i];
                        sprites[i] = sprites[j];
                        sprites[j] = tmp;
                    }
                }
            }
        }
    }

    /**
     * Points 0 and 1 sit on the left edge, and 2 and 3 sit boxWidth − 5 to its right. Each side
     * has one point at a third and one at two thirds of the HUD height. Integer division rounds
     * first, so with a height of 100 the points sit 33 and 66 px below hudY.
     */
    private void initSpawnPositions() {
        // 4个固定生成位置——沿场地左右两侧均匀分布
        spawnPositions = new int[][]{
            {MainCanvas.leftX, MainCanvas.hudY + MainCanvas.hudHeight / 3},
            {MainCanvas.leftX, MainCanvas.hudY + MainCanvas.hudHeight / 3 * 2},
            {MainCanvas.leftX + MainCanvas.boxWidth - 5, MainCanvas.hudY + MainCanvas.hudHeight / 3},
            {MainCanvas.leftX + MainCanvas.boxWidth - 5, MainCanvas.hudY + MainCanvas.hudHeight / 3 * 2}
        };
    }

    // 关卡管理
    public final void setStage(int stage) {
        // Only one subtraction happens, so stage 24 becomes 1 with one incrementCounter call,
        // while 48 would become 25.
        if (stage > 23) {
            MainCanvas.incrementCounter();
            stage -= 23;
        }
        this.stage = stage;
        this.hudRect = new Rect();
        new Rect();
        new Rect();
    }

    /**
     * Must run before onShow, which reads canvas, mode and stage set here, and before initSprites,
     * which uses the spawn points built here; unlike setStage it wraps stages above 23 only in
     * mode 1.
     */
    public final void enter(MainCanvas canvas, int stage, int mode, PlayerData data, Image[] bgImages) {
        if (mode == 1 && stage > 23) {
            MainCanvas.incrementCounter();
            stage -= 23;
        }
        this.canvas = canvas;
        this.bgImages = bgImages;
        this.stage = stage;
        this.mode = mode;
        // With a null save the previous bonus is kept, while stageInfo becomes null and
        // initSprites then skips loadState.
        if (data != null) {
            this.bonus = data.deathCount;
        }
        this.stageInfo = data;
        // Only resets input mode and the combo base time; the countdown itself starts on the first
        // renderOverlay because firstFrame is set below.
        this.startTimer();
        this.hasTarget = false;
        this.hudRect = new Rect();
        new Rect();
        new Rect();
        this.pausedSeconds = 0;
        this.stageEnding = false;
        this.defeated = false;
        this.firstFrame = true;
        this.initSpawnPositions();
        canvas.setLoadingProgress(1);
        canvas.stopSound();
    }

    /**
     * Sets input mode 1, clears the inherited active flag and records the current time as the
     * combo reference.
     */
    public final void startTimer() {
        MainCanvas.setInputMode(1);
        this.active = false;
        // 记录 combo 窗口起始时间戳
        this.lastHitTime = System.currentTimeMillis();
    }

    /**
     * Prepares a replay of the same stage without reloading images or sprites; stage, player and
     * monster objects are left as they are.
     */
    public final void resetBattle() {
        this.stageEnding = false;
        this.defeated = false;
        this.firstFrame = true;
        this.timeCheckEnabled = true;
        this.pausedSeconds = 0;
        this.warningTick = 0;
        // Zeroing the count makes addItem fill item slots from 0 again.
        this.itemCount = 0;
        this.canvas.stopSound();
    }

    public final void restartWith(PlayerData data) {
        this.stageInfo = data;
        this.resetBattle();
    }

    // 绘制：背景（4行图片）
    private void drawBackground(Graphics g) {
        // Filling black first leaves any area the four strips don't cover black.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        if (this.bgImages == null) {
            System.out.println("imgBG is null.........");
        }
        // Anchor 20 is Graphics.TOP | LEFT; the four strips start 28, 76, 123 and 171 px below
        // panelY.
        g.drawImage(this.bgImages[0], MainCanvas.panelX, MainCanvas.panelY + 28, 20);
        g.drawImage(this.bgImages[1], MainCanvas.panelX, MainCanvas.panelY + 76, 20);
        g.drawImage(this.bgImages[2], MainCanvas.panelX, MainCanvas.panelY + 123, 20);
        g.drawImage(this.bgImages[3], MainCanvas.panelX, MainCanvas.panelY + 171, 20);

        // Drawn after the strips, so when set the whole screen ends up black for this frame.
        if (this.screenFlash) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
    }

    // 通用面板绘制
    public final void render(Graphics g) {
        // Clearing the flag before calling drawBackground means this path never shows the black
        // cover.
        if (this.screenFlash) {
            this.screenFlash = false;
        }

        // 步骤1：白色背景
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        // 步骤2：面板背景（深绿色）
        g.setColor(0, 128, 0);
        g.fillRect(MainCanvas.panelX, MainCanvas.panelY,
                MainCanvas.panelWidth, MainCanvas.panelHeight);

        // 步骤3：战场背景图
        if (this.bgImages != null) {
            this.drawBackground(g);
        }
    }

    /**
     * Order within a tick matters: pause stops everything, then the defeat and ending counters
     * advance, then a running warning freezes units and effects, and the countdown runs last and
     * only in mode 0.
     */
    public final synchronized void update() {
        // 暂停时跳过所有逻辑
        if (this.paused) {
            return;
        }

        // 失败——tick达到20时结束
        if (this.defeated) {
            // setDefeated starts endTick at 0, so the game-over menu opens on the 21st defeated
            // tick.
            this.endTick++;
            this.bonus++;
            if (this.endTick > 20) {
                // stageInfo is dropped and then rebuilt by saveProgress from the player's current
                // state.
                this.stageInfo = null;
                System.gc();
                // Clearing timeOver before leaving stops the "Time is over" text and the tryAttack
                // block from carrying into the menu.
                this.timeOver = false;
                this.saveProgress();
                Soul.battleMenu.start(this, 1);
                Soul.battleMenu.showGameOver();
                MainCanvas.pushScreen(Soul.battleMenu);
                return;
            }
        }

        // 关卡结束特效——tick达到20时进入下一关
        if (this.stageEnding) {
            // There is no return here, so units and effects keep updating during the stage-end
            // sequence.
            this.endTick++;
            if (this.endTick > 20) {
                this.finishStage();
            }
        }

        // 时间警告
        if (this.warningPhase) {
            // Trace: tick 2 shows the text and starts the pause clock, tick 15 hides it and adds
            // the pause, and tick 16 clears warningPhase in the same call, so units resume on that
            // tick after 15 frozen ones.
            this.warningTick++;
            if (this.warningTick > 15) {
                this.warningPhase = false;
            }

            switch (this.warningTick) {
                case 2: // tick 2
                    this.hurryShown = true;
                    this.markPauseStart();
                    break;
                case 15:// tick 15
                    this.hurryShown = false;
                    this.markPauseEnd();
                    break;
            }
        }

        // 英雄更新
        if (!this.warningPhase) {
            this.player.update();
        }

        // 怪物更新
        for (int i = 0; i < this.monsterCount; i++) {
            if (!this.warningPhase) {
                this.monsters[i].update();
            }
        }

        // 特效——警告期间不更新
        if (!this.warningPhase) {
            this.updateCooldowns();
            this.blinkHudEffect();
        }

        // 倒计时 / 游戏结束
        if (this.mode != 0 || !this.timerRunning || this.warningPhase || this.stageEnding) {
            return;
        }

        this.updateTimer();
    }

    /**
     * Runs from update after 21 ending ticks, or earlier from onKey after 5.
     */
    private void finishStage() {
        // Input mode 0 here mirrors the mode 1 set by startTimer when the stage began.
        MainCanvas.setInputMode(0);
        this.stageInfo = null;
        System.gc();
        this.stageInfo = this.player.saveState();
        // The save holds stage + 1 here, while saveProgress stores stage, so after a win the save
        // points at the next stage.
        this.stageInfo.stage = this.stage + 1;
        this.stageInfo.deathCount = this.bonus;
        // Only mode 0 writes the save, to slot 1; mode 1 keeps the result in stageInfo alone.
        if (this.mode == 0) {
            MainCanvas.saveData(1, this.stageInfo);
        }
        this.stage++;
        // Mode 0 leaves the screen switch to MainCanvas through screenChangePending; mode 1 shows
        // the pass screen of the battle menu.
        if (this.mode == 0) {
            MainCanvas.screenChangePending = true;
        } else {
            Soul.battleMenu.attach(this);
            Soul.battleMenu.showPass();
            MainCanvas.pushScreen(Soul.battleMenu);
        }
        this.stageEnding = false;
    }

    /**
     * Used on defeat; unlike finishStage it records the current stage, so the save resumes at the
     * stage that was lost.
     */
    private void saveProgress() {
        this.stageInfo = this.player.saveState();
        this.stageInfo.stage = this.stage;
        if (this.mode == 0) {
            MainCanvas.saveData(1, this.stageInfo);
        }
    }

    /**
     * Whole seconds only; a second markPauseStart before markPauseEnd overwrites the start, so
     * calls must alternate.
     */
    public final void markPauseStart() {
        this.pauseStartSeconds = (int) (System.currentTimeMillis() / 1000L);
    }

    public final void markPauseEnd() {
        this.pauseEndSeconds = (int) (System.currentTimeMillis() / 1000L);
        // Example: a pause marked at second 1000 and ended at 1012 adds 12 to pausedSeconds.
        this.pausedSeconds += this.pauseEndSeconds - this.pauseStartSeconds;
    }

    /**
     * Example: with 100 seconds elapsed, 200 remain, giving minutesLeft 3 and secondsLeft 20.
     */
    private void updateTimer() {
        this.nowSeconds = System.currentTimeMillis() / 1000L;
        this.nowSecondsInt = (int) this.nowSeconds;
        // 经过 = 当前 - 启动 - 累计暂停
        this.elapsedSeconds = this.nowSecondsInt - this.startSeconds - this.pausedSeconds;
        // Once past zero the display holds 0:00, and only the tick on which exactly −1 is seen
        // calls setTimeUp.
        if (300 - this.elapsedSeconds < 0) {
            this.minutesLeft = 0;
            this.secondsLeft = 0;
            if (300 - this.elapsedSeconds == -1) {
                this.setTimeUp();
                return;
            }
        } else {
            // 剩余 = 总 (300) − 经过
            if (300 - this.elapsedSeconds == 29 && !this.defeated) {
                this.warningPhase = true;
                return;
            }
            this.minutesLeft = (300 - this.elapsedSeconds) / 60; // 300 为总时间（秒）
            this.secondsLeft = (300 - this.elapsedSeconds) % 60; // 300 为总时间（秒）
        }
    }

    private void markStartTime() {
        this.startSeconds = (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Only slots below monsterCount are handled here; the head effect at timerEffectIndex is moved
     * by blinkHudEffect instead.
     */
    public final void updateCooldowns() {
        for (int i = 0; i < this.monsterCount; i++) {
            if (this.effectSprites[i].ready && this.effectSprites[i].advance()) {
                this.cooldowns[i]++;
                // Trace with attackDuration 3: advances 1 and 2 move the effect by move(3, 50),
                // advance 3 strikes if a skill is pending, and advance 4 resets the counter and
                // hides the effect.
                if (this.cooldowns[i] > this.attackDuration) {
                    this.cooldowns[i] = 0;
                    this.effectSprites[i].ready = false;
                } else if (this.cooldowns[i] == this.attackDuration) {
                    if (this.pendingAttack) {
                        this.strikeAllMonsters(this.player.getAttackPower(6));
                        this.pendingAttack = false;
                    }
                } else if (this.cooldowns[i] < this.attackDuration) {
                    this.effectSprites[i].move(3, 50);
                }
            }
        }

        // 连续特效攻击：每隔一帧放置一次特效
        if (this.waveActive) {
            if (this.toggleState) {
                this.toggleState = false;
            } else {
                this.placeWaveEffect();
                this.toggleState = true;
            }
        }
    }

    // 角色特效系统
    public final void triggerSkill(int skill) {
        // Skill 0 drops an effect 100 px above each visible monster and deals damage when the
        // effect reaches attackDuration. Any other skill starts the wave through placeWaveEffect.
        if (skill == 0) {
            this.pendingAttack = true;
            // attackDuration is set inside the loop, so if no monster is visible it keeps its old
            // value and pendingAttack stays raised.
            for (int i = 0; i < this.monsterCount; i++) {
                if (this.monsters[i].display.ready) {
                    this.effectSprites[i].frame = 1;
                    this.effectSprites[i].setPosition(
                            this.monsters[i].display.pos.x,
                            this.monsters[i].display.pos.y - 100);
                    this.effectSprites[i].ready = true;
                    this.attackDuration = 3;
                }
            }
        } else {
            this.waveActive = true;
            this.placeWaveEffect();
        }
    }

    /**
     * Monsters in state 4 or 5 are skipped; the rest are knocked down with the skill's power and
     * targetIndex ends on the highest-index monster struck.
     */
    private void strikeAllMonsters(int power) {
        this.screenFlash = false;
        for (int i = 0; i < this.monsterCount; i++) {
            if ((this.monsters[i].state != 4) && (this.monsters[i].state != 5)) {
                // Example: a monster at x 120 with the player at x 100 gets dir 0, one at x 80
                // gets dir 1.
                int dir = (this.monsters[i].display.pos.x >= this.player.display.pos.x) ? 0 : 1;
                this.monsters[i].knockDown(dir, power);
                this.monsters[i].reversed = true;
                this.targetIndex = i;
                this.hasTarget = true;
            }
        }
        // Clears the player's armed flag at index 4 once the strike has landed.
        this.player.armed[4] = false;
    }

    /**
     * Places the next effect of the wave at slot spawnSlot, two rounds of five placements in all,
     * and strikes every monster when the second round completes.
     */
    private void placeWaveEffect() {
        int half = MainCanvas.panelWidth / 5;
        // 依次在固定的位置放置特效
        int[] offsets = {1, 4, 2, 5, 2, 4, 1, 3};
        this.effectSprites[this.spawnSlot].frame = 1;
        // Example with panelWidth 176: half is 35, slot 0 uses offset 1 for (35, 80) and slot 1
        // uses offset 4 for (140, 110).
        this.effectSprites[this.spawnSlot].setPosition(half * offsets[this.spawnSlot], 70 + offsets[this.spawnSlot] * 10);
        this.effectSprites[this.spawnSlot].ready = true;
        this.attackDuration = 3;
        this.spawnSlot++;
        // After the fifth placement the slot wraps to 0; the first wrap only sets switchFlag, the
        // second strikes and ends the wave.
        if (this.spawnSlot > 4) {
            // 第一轮结束只做标记，第二轮结束时造成伤害并停止
            if (!this.switchFlag) {
                this.switchFlag = true;
            } else {
                this.strikeAllMonsters(this.player.getAttackPower(6));
                this.waveActive = false;
                this.switchFlag = false;
            }
            this.spawnSlot = 0;
        }
    }

    // 头顶特效上移
    private void blinkHudEffect() {
        if (this.effectSprites[this.timerEffectIndex].ready
                && this.effectSprites[this.timerEffectIndex].advance()) {
            this.effectSprites[this.timerEffectIndex].setPosition(
                    this.effectSprites[this.timerEffectIndex].pos.x,
                    this.effectSprites[this.timerEffectIndex].pos.y - 3);
            this.effectTick++;
            if (this.effectTick >= 4) {
                this.effectTick = 0;
                this.effectSprites[this.timerEffectIndex].ready = false;
            }
        }
    }

    // 重绘覆盖层：英雄+怪物+HUD+暂停+结束
    public final void renderOverlay(Graphics g) { // UX = x, UY = y, UW = w
        int UX = MainCanvas.panelX;
        int UY = MainCanvas.panelY;
        short UW = MainCanvas.panelWidth;
        // Starting the clock on the first drawn frame keeps image loading out of the five-minute
        // limit.
        if (this.firstFrame) {
            this.timerRunning = true;
            this.markStartTime();
            this.firstFrame = false;
        }

        // 背景
        if (this.bgImages != null) {
            this.drawBackground(g);
        }

        // 按底部坐标排序后绘制所有精灵
        this.sortSprites();
        for (int i = 0; i < this.spriteCount; i++) {
            if (this.sprites[i].ready) {
                this.sprites[i].draw(g);
            }
        }
        // Effects are drawn after every sprite, so they stay on top regardless of their bottom
        // edge.
        for (int i = 0; i < this.effectCount; i++) {
            if (this.effectSprites[i].ready) {
                this.effectSprites[i].draw(g);
            }
        }

        // 连击数字（当 comboShowing 为 true 时）
        if (this.comboShowing) {
            // Trace: on frames 1 to 5 the number rises 4 px per frame, from 46 to 62 px above the
            // player's y; frame 6 hides it and resets the counter.
            this.comboTick++;
            if (this.comboTick > 5) {
                this.comboShowing = false;
                this.comboTick = 0;
            } else {
                // 连击数字位置上移 4px/tick，显示十位和个位
                if (this.comboCount / 10 > 0) {
                    MainCanvas.drawNumber(g, this.player.display.pos.x - 14, this.player.display.pos.y - 42 - this.comboTick * 4, 1, this.comboCount / 10);
                }
                MainCanvas.drawNumber(g, this.player.display.pos.x - 8, this.player.display.pos.y - 42 - this.comboTick * 4, 1, this.comboCount % 10);
                g.drawImage(this.otherImages[5], this.player.display.pos.x, this.player.display.pos.y - 42 - this.comboTick * 4, 0);
            }
        }

        // HUD面板背景
        if (this.hudRect.y < MainCanvas.panelY + 26) {
            this.hudRect.y = MainCanvas.panelY + 26;
        }
        g.setColor(231, 187, 118);
        g.fillRect(UX, UY, UW, 26);
        g.setColor(255, 104, 4);
        g.drawRect(UX, UY, UW - 1, 26);

        // 状态条——左侧
        int hbx = MainCanvas.panelX + 2;
        int hby = MainCanvas.panelY + 2;
        BattleScreen.drawBox(g, hbx, hby);
        BattleScreen.drawBar(g, hbx + 24, hby, 31);
        BattleScreen.drawBar(g, hbx + 24, hby + 7, 31);
        BattleScreen.drawBar(g, hbx + 24, hby + 14, 24);

        // 英雄头像
        g.drawImage(this.buttonImages[0], hbx + 3, hby + 3, 20);

        // HP条
        int hpWidth;
        // barWidth(0, 26) gives the filled length; the bar runs from x+28 to x+26+width after a 3
        // px cap at x+27, so a width of 26 ends at x+52.
        if ((hpWidth = this.player.barWidth(0, 26)) > 0) {
            g.setColor(215, 19, 19);
            MainCanvas.drawThickLine(g, hbx + 27, hby + 3, hbx + 27, hby + 5);
            MainCanvas.drawThickLine(g, hbx + 28, hby + 5, hbx + 26 + hpWidth, hby + 5);
            g.setColor(255, 87, 87);
            MainCanvas.drawThickLine(g, hbx + 28, hby + 4, hbx + 26 + hpWidth, hby + 4);
        } else if (this.player.stats[0] > 0) {
            g.setColor(215, 19, 19);
            MainCanvas.drawThickLine(g, hbx + 27, hby + 3, hbx + 27, hby + 5);
        }

        // MP条
        int mpWidth;
        if ((mpWidth = this.player.barWidth(1, 26)) > 0) {
            g.setColor(44, 52, 212);
            MainCanvas.drawThickLine(g, hbx + 27, hby + 10, hbx + 27, hby + 12);
            MainCanvas.drawThickLine(g, hbx + 28, hby + 12, hbx + 26 + mpWidth, hby + 12);
            // 副线（亮边）
            g.setColor(81, 85, 255);
            MainCanvas.drawThickLine(g, hbx + 28, hby + 11, hbx + 26 + mpWidth, hby + 11);
        }

        // 经验条
        int expWidth;
        // The experience bar uses a scale of 19 and ends at x+25+width, fitting its 24 px frame.
        if ((expWidth = this.player.getExpBarWidth(19)) > 0) {
            g.setColor(228, 118, 0);
            MainCanvas.drawThickLine(g, hbx + 27, hby + 17, hbx + 27, hby + 19);
            MainCanvas.drawThickLine(g, hbx + 28, hby + 19, hbx + 25 + expWidth, hby + 19);
            g.setColor(255, 220, 130);
            MainCanvas.drawThickLine(g, hbx + 28, hby + 18, hbx + 25 + expWidth, hby + 18);
        }

        // 目标怪物面板——右侧
        int bbx = MainCanvas.panelX + MainCanvas.panelWidth - 58;
        int bby = MainCanvas.panelY + 2;
        BattleScreen.drawBar(g, bbx, bby, 31);
        BattleScreen.drawBox(g, bbx + 34, bby);

        // 目标怪物按钮+血条（当 hasTarget 为 true时）
        if (this.hasTarget && this.targetIndex != -1) {
            // Example: in waveTable[0][4] the type-3 monster at position 3 has imageIndexMap 1, so
            // its portrait is buttonImages[2]; index 0 holds the player's portrait.
            int btnIdx = 1 + this.imageIndexMap[this.monsters[this.targetIndex].waveIndex];
            g.drawImage(this.buttonImages[btnIdx], bbx + 37, bby + 3, 20);
            int monHp;
            if ((monHp = this.monsters[this.targetIndex].barWidth(0, 26)) > 0) {
                g.setColor(215, 19, 19);
                MainCanvas.drawThickLine(g, bbx + 3, bby + 3, bbx + 3, bby + 5);
                MainCanvas.drawThickLine(g, bbx + 4, bby + 5, bbx + 1 + monHp, bby + 5);
                g.setColor(255, 87, 87);
                MainCanvas.drawThickLine(g, bbx + 4, bby + 4, bbx + 1 + monHp, bby + 4);
            }
        }

        // 倒计时（仅模式 0）
        if (this.mode == 0) {
            this.drawTimer(g);
        }
        g.setFont(StoryScene.font);

        // 警告/时间耗尽文字
        if (this.hurryShown) {
            // hurryShown spans ticks 2 to 14, and warningTick % 5 > 1 shows the text on ticks 2–4,
            // 7–9 and 12–14 for a blinking effect.
            if (this.warningTick % 5 > 1) {
                g.setColor(221, 131, 255);
                // Anchor 0 draws from the top-left; the black copy one pixel right and down is
                // drawn last, over the coloured one.
                g.drawString(BattleScreen.warningTexts[0],
                        MainCanvas.centerX - 25, MainCanvas.centerY, 0);
                g.setColor(0, 0, 0);
                g.drawString(BattleScreen.warningTexts[0],
                        MainCanvas.centerX - 24, MainCanvas.centerY + 1, 0);
            }
        } else if (this.timeOver) {
            g.setColor(221, 131, 255);
            g.drawString(BattleScreen.warningTexts[1],
                    MainCanvas.centerX - 25, MainCanvas.centerY, 0);
            g.setColor(0, 0, 0);
            g.drawString(BattleScreen.warningTexts[1],
                    MainCanvas.centerX - 24, MainCanvas.centerY + 1, 0);
        }

        // 关卡结束文字 (endTick 1..19)
        if (this.stageEnding && this.endTick > 0 && this.endTick < 20) {
            BattleScreen.drawMissionText(g);
        }

        // 暂停提示
        if (this.paused) {
            BattleScreen.drawPauseMenu(g);
        }
    }

    /**
     * Draws three nested outlines of 23, 21 and 19 px, since drawRect covers width+1 pixels,
     * around a 16 px black interior at x+3, y+3.
     */
    private static void drawBox(Graphics g, int x, int y) {
        g.setColor(128, 128, 128);
        g.drawRect(x, y, 22, 22);
        g.setColor(192, 192, 192);
        g.drawRect(x + 1, y + 1, 20, 20);
        g.setColor(255, 255, 255);
        g.drawRect(x + 2, y + 2, 18, 18);
        g.setColor(0, 0, 0);
        g.fillRect(x + 3, y + 3, 16, 16);
    }

    /**
     * A width×8 grey block, a lighter block inset by 1 px and a black outline inset by 2 px form
     * the empty bar frame.
     */
    private static void drawBar(Graphics g, int x, int y, int width) {
        g.setColor(128, 128, 128);
        g.fillRect(x, y, width, 8);
        g.setColor(192, 192, 192);
        g.fillRect(x + 1, y + 1, width - 2, 6);
        g.setColor(0, 0, 0);
        g.drawRect(x + 2, y + 2, width - 4, 4);
    }

    // 计时器倒计时显示 (min:sec)
    private void drawTimer(Graphics g) {
        int tx = MainCanvas.panelX + MainCanvas.panelWidth - 58;
        int ty = MainCanvas.panelY + 13;
        MainCanvas.drawNumber(g, tx, ty, 1, 0);
        MainCanvas.drawNumber(g, tx + 7, ty, 1, this.minutesLeft);
        MainCanvas.tiles[20].drawWithOffset(g, tx + 14, ty);
        if (this.secondsLeft < 10) {
            MainCanvas.drawNumber(g, tx + 17, ty, 1, 0);
        }
        MainCanvas.drawNumber(g, tx + 17, ty, 2, this.secondsLeft);
        this.player.levelUp();
    }

    // 暂停提示框
    private static void drawPauseMenu(Graphics g) {
        MainCanvas.drawFrame(g, MainCanvas.centerX - 30, MainCanvas.centerY - 12, 60, 24, 1);
        g.setColor(207, 209, 228);
        g.setFont(StoryScene.font);
        g.drawString(BattleScreen.pauseTexts[0], MainCanvas.centerX - 18, MainCanvas.centerY - 6, 0);
        g.drawString(BattleScreen.pauseTexts[1], MainCanvas.centerX + 18, MainCanvas.centerY - 6, 0);
    }

    // 关卡结束文字
    private static void drawMissionText(Graphics g) {
        MainCanvas.drawFrame(g, MainCanvas.centerX - 44, MainCanvas.centerY - 12, 100, 24, 1);
        g.setColor(227, 186, 122);
        g.setFont(StoryScene.font);
        for (int i = 0; i < BattleScreen.missionTexts.length; i++) {
            g.drawString(BattleScreen.missionTexts[i],
                    MainCanvas.centerX - 30 + i * 45, MainCanvas.centerY - 6, 0);
        }
    }

    // 战斗回调 — 击杀奖励、伤害、物品拾取
    public final void addKillReward(int killValue) {
        this.player.experience += killValue;
        if (this.player.levelUp()) { // 升级时显示头顶特效
            this.spawnEffect(-1);
        }
    }

    /**
     * Zeroing comboCount drops any running combo; endTick restarts the 20-tick countdown watched
     * by update.
     */
    private void beginStageEnd() {
        this.stageEnding = true;
        this.endTick = 0;
        this.comboCount = 0;
    }

    public final void setDefeated() {
        this.defeated = true;
        this.endTick = 0;
        this.comboCount = 0;
    }

    /**
     * Guarded by timeCheckEnabled, so a timeout marks the stage lost only once until resetBattle.
     */
    private void setTimeUp() {
        if (this.timeCheckEnabled) {
            this.defeated = true;
            this.timeOver = true;
            this.endTick = 0;
            this.timeCheckEnabled = false;
        }
    }

    // 怪物生成——waveTable驱动
    public final boolean respawnMonster(Enemy monster) {
        this.pendingSpawns--;
        if (this.pendingSpawns == 0 && !this.timeOver) {
            this.beginStageEnd(); // 最后一只：触发关卡结束
        }
        if (this.spawnedCount < this.waveSize) {
            // 波次表查询：mode → stage → wave index
            this.currentMonsterType = BattleScreen.waveTable[this.mode][this.stage][this.spawnedCount];

            // 从4个固定生成点中随机选择一个位置
            int spawnIdx = Soul.randomInRange(0, 4);

            // 加载怪物精灵和位置数据
            monster.display.loadPacked(
                    this.currentMonsterType,
                    this.monsterImages[this.imageIndexMap[this.spawnedCount]],
                    this.monsterLocData,
                    this.spawnPositions[spawnIdx][0],
                    this.spawnPositions[spawnIdx][1],
                    100);

            // 初始化怪物属性
            monster.initForType(this.currentMonsterType, this.spawnedCount);

            // 类型 3、6、10 的怪物需要投射物精灵
            if ((this.currentMonsterType == 3) || (this.currentMonsterType == 6) || (this.currentMonsterType == 10)) {
                // Each Enemy gets at most one missile sprite. This keeps sprites within its 20
                // slots: 6 fixed entries plus at most 4 monsters and 4 missiles.
                if (monster.effect == null) {
                    this.sprites[this.spriteCount] = new Animation(
                            this.missileImages, BattleScreen.missileOffsets, 0, 0, 0, 100);
                    this.sprites[this.spriteCount].ready = false;
                    monster.effect = new PlayerSprite(this, this.sprites[this.spriteCount]);
                    this.spriteCount++;
                }
            }
            this.spawnedCount++;
            return true;
        }
        return false;
    }

    /**
     * Returns the type of the last item touched this call, or −1 when none; each collected item
     * shows the head effect, and itemCount is not lowered.
     */
    public final int collectItems() {
        int item = -1;
        Rect pRect = this.player.getStatusBox();
        for (int i = 0; i < this.itemCount; i++) {
            if (this.itemSprites[i].ready
                    && (BattleScreen.intersects(pRect, this.itemSprites[i].pos))) {
                item = this.itemTypes[i];
                this.spawnEffect(item);
                this.itemSprites[i].ready = false;
            }
        }
        return item;
    }

    /**
     * Hits every monster whose body box meets the player's hitbox for attackRange, skipping states
     * 4 and 5 and aggressive monsters that are delayed.
     */
    public final boolean tryHitGroup(int target, int attackRange, int damage) {
        boolean hit = false;
        int itemsFound = 0;
        Rect playerBox = this.player.hitbox(attackRange);
        for (int i = 0; i < this.monsterCount; i++) {
            if (this.monsters[i].state == 4
                    || this.monsters[i].state == 5
                    || (this.monsters[i].aggressive && this.monsters[i].delayed)) {
                continue;
            }
            this.monsters[i].getBodyBox();
            if (!BattleScreen.intersects(playerBox, this.monsters[i].getBodyBox())) {
                continue;
            }
            if (target == 0) {
                // With target 0 an aggressive monster only takes damage, flagged as flinching when
                // its HP was already at or below zero before this hit; others flinch.
                if (this.monsters[i].aggressive) {
                    this.monsters[i].flinching = this.monsters[i].stats[0] <= 0;
                    this.monsters[i].takeDamage(damage);
                } else {
                    this.monsters[i].flinch(this.player.dir, attackRange, damage);
                }
            } else {
                // Any other target flinches aggressive monsters and knocks the rest down.
                if (this.monsters[i].aggressive) {
                    this.monsters[i].flinch(this.player.dir, attackRange, damage);
                } else {
                    this.monsters[i].knockedDown = true;
                    this.monsters[i].knockDown(this.player.dir, damage);
                }
            }
            // Each hit shows a frame-0 effect in that monster's effect slot and makes it the HUD
            // target.
            this.fireAt(this.monsters[i].display, i);
            this.targetIndex = i;
            this.hasTarget = true;
            hit = true;
        }
        // One registerHit per call, however many monsters were hit, so a multi-hit swing adds one
        // to the combo.
        if (hit) {
            this.registerHit(); // 有命中时更新一次 combo
        }
        return hit;
    }

    /**
     * The guard uses non-short-circuit |, so every operand is evaluated, with the same result as
     * ||.
     */
    public final void tryAttack(Fighter enemy, int attackRange, int damage) {
        // 英雄处于不可被攻击的状态
        if ((this.player.state >= 5)
                | this.player.glowing | this.timeOver) {
            return;
        }
        if (!BattleScreen.intersects(this.player.getStatusBox(), enemy.hitbox(attackRange))) {
            return;
        }
        // hitCount is shared with tryAttackTarget. The first two contacts call flinch; the third
        // calls knockDown and restarts the count.
        this.hitCount++;
        // Trace: hits one and two make the player flinch, hit three knocks the player down and
        // resets the count to 0.
        if (this.hitCount < 3) {
            this.player.flinch(enemy.dir, attackRange, damage);
        } else {
            this.player.knockDown(enemy.dir, damage);
            this.hitCount = 0;
        }
    }

    /**
     * Like tryHitGroup but tested against the projectile's bounds; it shows no hit effect, adds no
     * combo and takes the direction from the player's facing.
     */
    public final boolean tryAttackPoint(PlayerSprite arrow, int target, int damage) {
        boolean hit = false;
        Rect arrowBox = arrow.getBounds();
        for (int i = 0; i < this.monsterCount; i++) {
            if ((this.monsters[i].state == 4)
                    || (this.monsters[i].state == 5)
                    || !BattleScreen.intersects(arrowBox, this.monsters[i].getBodyBox())) {
                continue;
            }
            if (target == 0) {
                this.monsters[i].flinch(this.player.dir, 0, damage);
            } else {
                this.monsters[i].knockDown(this.player.dir, damage);
                this.monsters[i].reversed = true;
            }
            this.targetIndex = i;
            this.hasTarget = true;
            hit = true;
        }
        return hit;
    }

    /**
     * Unlike tryAttack, a projectile still hits after time is over; direction comes from the
     * projectile itself.
     */
    public final boolean tryAttackTarget(PlayerSprite proj, int damage) {
        boolean hit = false;
        // 英雄处于不可被攻击的状态
        if ((this.player.state >= 5)
                | this.player.glowing) {
            return false;
        }
        Rect myBox = this.player.getStatusBox();
        Rect projBox = proj.getBounds();
        if (BattleScreen.intersects(myBox, projBox)) {
            this.hitCount++;
            if (this.hitCount < 3) {
                this.player.flinch(proj.direction, 0, damage);
            } else {
                this.player.knockDown(proj.direction, damage);
                this.hitCount = 0;
            }
            hit = true;
        }
        return hit;
    }

    /**
     * Example: with a target box at x 100 and width 30, dir 1 moves overlapping monsters to x 85
     * and any other dir to x 145.
     */
    public final void pushBack(int dir) {
        Rect attackRect = this.player.getTargetBox();
        for (int i = 0; i < this.monsterCount; i++) {
            if ((this.monsters[i].state == 4)
                    || (this.monsters[i].state == 5)) {
                continue;
            }
            if (!BattleScreen.intersects(attackRect, this.monsters[i].getBodyBox())) {
                continue;
            }
            if (dir == 1) {
                this.monsters[i].display.setX(attackRect.x - 15);
            } else {
                this.monsters[i].display.setX(attackRect.x + attackRect.width + 15);
            }
        }
    }

    /**
     * Strict comparisons mean touching edges don't count; a box at x 0 width 10 and one at x 10 do
     * not intersect.
     */
    private static boolean intersects(Rect a, Rect b) {
        return (b.x < a.x + a.width)
                && (b.x + b.width > a.x)
                && (b.y < a.y + a.height)
                && (b.y + b.height > a.y);
    }

    // 在怪物位置显示命中特效
    public final void fireAt(Animation sprite, int idx) {
        this.effectSprites[idx].frame = 0;
        this.effectSprites[idx].setPosition(sprite.pos.x, sprite.pos.y);
        this.effectSprites[idx].ready = true;
        this.attackDuration = 1;
    }

    // 战斗 — combo 系统（1.5s窗口）
    private void registerHit() {
        long prev = this.lastHitTime;
        this.lastHitTime = System.currentTimeMillis();
        if (this.lastHitTime - prev > 1500L) {
            // 超过 1.5s 间隔 = 新 combo 序列（combo 重置为 1）
            this.comboCount = 1;
        } else {
            this.comboCount++;
            this.comboShowing = true;
        }
        // Past 99 the count wraps to 2; every tenth hit (10, 20, …, 90) sets the player's
        // bonusPending.
        if (this.comboCount > 99) {
            this.comboCount = 2;
        } else if (this.comboCount % 10 == 0) {
            this.player.bonusPending = true;
        }
    }

    // 道具生成与拾取逻辑
    public final void addItem(int x, int y, int type) {
        if (this.itemCount < 4) {
            this.itemSprites[this.itemCount].ready = true;
            this.itemSprites[this.itemCount].setPosition(x, y);
            this.itemTypes[this.itemCount] = type;
            this.itemSprites[this.itemCount].frame = type;
            this.itemCount++;
        }
    }

    /**
     * The frame is 1 + type, so type −1 shows frame 0 and type 2 shows frame 3; blinkHudEffect
     * then lifts and hides it.
     */
    private void spawnEffect(int type) {
        this.effectSprites[this.timerEffectIndex].ready = true;
        this.effectSprites[this.timerEffectIndex].setPosition(this.player.display.pos.x,
                this.player.display.pos.y - 10);
        this.effectSprites[this.timerEffectIndex].frame = 1 + type;
        this.effectTick = 0;
    }

    // 查询与状态
    public final Rect getTargetRect() {
        return this.player.display.pos;
    }

    public final int getPlayerState() {
        return this.player.state;
    }

    /**
     * Commands 0–3 move, 4 strikes, 5–6 counter, 7–8 dodge, 9–14 use skills, and 20–22 open menus
     * or toggle pause; other values are ignored.
     */
    public final void onCommand(int command) {
        switch (command) {
            // ─── 移动 (0-3) ───
            case 0:
            case 1:
            case 2:
            case 3:
                this.player.startMove(command);
                return;

            // ─── 攻击与反击 (4-6) ───
            case 4:
                // A strike or counter is refused while the player is in state 4.
                if (this.player.state != 4) {
                    this.player.startStrike(0);
                }
                return;
            case 5:
            case 6:
                if (this.player.state != 4) {
                    this.player.startCounter(command - 5); // command-5 = 0 或 1
                }
                return;

            // ─── 闪避 (7-8) ───
            case 7:
            case 8: {
                // The countering flag is handed to the dodge once and then cleared.
                int dodgeFlag = this.player.countering ? 1 : 0;
                this.player.queueDodge(dodgeFlag);
                this.player.countering = false;
                return;
            }

            // ─── 技能 (9-14) ───
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                // Commands 9 to 14 map to skill shortcuts 0 to 5.
                int shortcutIdx = command - 9;
                this.player.startSkill(shortcutIdx, false);
                return;
            }

            // ─── 菜单按钮 (20-22) ───
            // 模式 20：打开加载界面；关卡结束时快速跳过
            case 20: {
                // During a stage end this only skips ahead: endTick 18 makes update call
                // finishStage three ticks later.
                if (this.stageEnding || this.defeated || this.paused) {
                    if (this.stageEnding) {
                        this.endTick = 18;
                    }
                } else {
                    // The pause clock starts before the menu opens so the menu's time can be
                    // subtracted by a later markPauseEnd.
                    this.markPauseStart();
                    Soul.battleMenu.start(this, 0);
                    MainCanvas.pushScreen(Soul.battleMenu);
                }
                return;
            }
            // 模式 21：打开加载界面
            case 21: {
                if (!this.stageEnding && !this.defeated && !this.paused) {
                    this.markPauseStart();
                    Soul.battleMenu.start(this, 1);
                    MainCanvas.pushScreen(Soul.battleMenu);
                }
                return;
            }
            // 模式 22：暂停切换
            case 22: {
                // Toggling records the pause start or adds the elapsed pause, so the countdown
                // ignores the paused time.
                if (this.paused) {
                    this.markPauseEnd();
                } else {
                    this.markPauseStart();
                }
                this.paused = !this.paused;
                return;
            }
        }
    }

    /**
     * True in player states 0, 1 and 2, and in state 5 while time has not run out.
     */
    public final boolean isReady() {
        return (this.player.state == 0)
                || (this.player.state == 1)
                || (this.player.state == 2)
                || ((this.player.state == 5)
                && !this.timeOver);
    }

    /**
     * True in player states 3, 4 and 13.
     */
    public final boolean ignoresKeys() {
        return (this.player.state == 3) || (this.player.state == 4) || (this.player.state == 13);
    }

    /**
     * Any key after the fifth stage-end tick finishes the stage at once; keyCode and type are not
     * read.
     */
    public final void onKey(int keyCode, int type) {
        if (this.stageEnding && this.endTick > 5) {
            this.finishStage();
        }
    }

    /**
     * Groups the stage's monster types, loads all battle images and then calls initSprites; it
     * needs mode, stage and canvas from enter.
     */
    public final void onShow() {
        // 构建去重后的怪物种类列表
        this.imageIndexMap = new int[BattleScreen.waveTable[this.mode][this.stage].length];
        this.distinctTypes = new int[2];
        int distinctCount = 0;
        for (int i = 0; i < BattleScreen.waveTable[this.mode][this.stage].length; i++) {
            byte monsterType = BattleScreen.waveTable[this.mode][this.stage][i];
            int j;
            // Example: waveTable[0][4] gives distinctTypes {1, 3} and imageIndexMap 0, 0, 0, 1
            // repeating.
            for (j = 0; j < distinctCount; j++) {
                if (monsterType == this.distinctTypes[j]) { // 找到重复类型
                    this.imageIndexMap[i] = j;
                    break;
                }
            }
            if (j == distinctCount) { // 新类型
                this.distinctTypes[distinctCount] = monsterType;
                this.imageIndexMap[i] = distinctCount;
                distinctCount++;
            }
        }

        // 载入背景图片
        this.canvas.setLoadingProgress(2);
        try {
            if (this.debugLog) {
                System.out.println("before main img load.......");
                Soul.collectGarbage();
            }
            // Mode 1 loads backgrounds for the stage here; mode 0 keeps the images passed to
            // enter.
            if (this.mode == 1) {
                this.bgImages = new Image[4];
                this.bgImages = MainCanvas.loadImages(this.stage, this.mode);
            }

            if (this.debugLog) {
                System.out.println("before imgUnit load...");
                Soul.collectGarbage();
            }

            // 载入角色图片（32帧：hero0、hero1 各16帧）
            this.heroImages = new Image[32];
            this.canvas.setLoadingProgress(3);
            // Side 0 loads hero0 files 0–15 into slots 0–15, side 1 loads hero1 files 0–15 into
            // slots 16–31, matching the 32 heroOffsets.
            for (int side = 0; side < 2; side++) {
                for (int i = 16 * side; i < 16 * (side + 1); i++) {
                    if (side == 0) {
                        this.heroImages[i] = BattleScreen.loadImage(
                                new StringBuffer("/img/hero").append(side)
                                        .append(".kbm_").append(i).append(".png").toString());
                        System.out.println(new StringBuffer("/img/hero").append(side)
                                .append(".kbm_").append(i).append(".png...ok").toString());
                    } else {
                        this.heroImages[i] = BattleScreen.loadImage(
                                new StringBuffer("/img/hero").append(side)
                                        .append(".kbm_").append(i - 16).append(".png").toString());
                        System.out.println(new StringBuffer("/img/hero").append(side)
                                .append(".kbm_").append(i - 16).append(".png...ok").toString());
                    }
                }
                System.out.println(new StringBuffer("begin to Enter canvas.DrawLoading(4)").append(side).toString());
            }
            System.out.println("begin to Enter canvas.DrawLoading(4) 2");
            this.canvas.setLoadingProgress(4);
            if (this.debugLog) {
                System.out.println("after unit[0] img load.......");
                Soul.collectGarbage();
            }
            if (this.debugLog) {
                System.out.println(new StringBuffer("before imgMon load...: ").append(this.currentMonsterType).toString());
                Soul.collectGarbage();
            }
            System.out.println("begin to load Moster's  image...: ");

            // 载入不同种类的怪物图片
            this.monsterImages = new Image[distinctCount][];
            for (int j = 0; j < distinctCount; j++) {
                System.out.println(new StringBuffer("idx_mon[").append(j).append("]:").append(this.distinctTypes[j]).toString());
                // Fifteen slots per type: frames 0–11 come from that type's files, and 12–14 are
                // filled below with the shared effect2 frames.
                this.monsterImages[j] = new Image[15];
                for (int k = 0; k < 12; k++) { // 12个基础怪物帧
                    this.monsterImages[j][k] = BattleScreen.loadImage(new StringBuffer("/img/m")
                            .append(this.distinctTypes[j]).append(".kbm_").append(k).append(".png").toString());
                    System.out.println(new StringBuffer("/img/m")
                            .append(this.distinctTypes[j]).append(".kbm_").append(k).append(".png...ok").toString());
                }
            }
            if (this.debugLog) {
                System.out.println("after mon img load.......");
                Soul.collectGarbage();
            }

            // 载入特效图片（2帧）
            this.canvas.setLoadingProgress(5);
            this.effectImages = new Image[2];
            for (int j = 0; j < 2; j++) {
                this.effectImages[j] = BattleScreen.loadImage(new StringBuffer("/img/eff.kbm_").append(j).append(".png").toString());
                System.out.println(new StringBuffer("/img/eff.kbm_").append(j).append(".png...ok").toString());
            }
            System.gc(); // 手动触发垃圾回收
            if (this.debugLog) {
                System.out.println("After..Eff..loading");
                Soul.collectGarbage();
            }

            // 载入特效2图片（3帧）
            this.effect2Images = new Image[3];
            for (int j = 0; j < 3; j++) {
                this.effect2Images[j] = BattleScreen.loadImage(new StringBuffer("/img/eff2.kbm_").append(j).append(".png").toString());
                System.out.println(new StringBuffer("/img/eff2.kbm_").append(j).append(".png...ok").toString());
            }
            // 将特效2帧添加到每个怪物图片数组的尾部（第13-15帧）
            for (int j = 0; j < distinctCount; j++) {
                for (int k = 0; k < 3; k++) {
                    this.monsterImages[j][12 + k] = this.effect2Images[k];
                }
            }
            System.gc(); // 手动触发垃圾回收
            // 其他图片（6张）
            try {
                // loadImage already catches image errors and returns null, so a failed file leaves
                // a null entry rather than reaching this catch.
                this.otherImages = new Image[6];
                for (int j = 0; j < 6; j++) {
                    this.otherImages[j] =
                            BattleScreen.loadImage(new StringBuffer("/img/o.kbm_").append(j).append(".png").toString());
                }
            } catch (Exception e) {
                System.out.println("imgOther loading..excep");
            }
            System.gc(); // 手动触发垃圾回收
            if (this.debugLog) {
                System.out.println("After..other..loading");
                Soul.collectGarbage();
            }

            // 载入按钮图片
            this.canvas.setLoadingProgress(6);
            this.buttonImages = new Image[1 + distinctCount];
            this.buttonImages[0] = BattleScreen.loadImage("/img/bt.kbm_0.png");
            // Type t uses button file t+1, so type 3 loads bt.kbm_4; a type outside 0–12 leaves
            // its entry null.
            for (int j = 1; j < distinctCount + 1; j++) {
                for (int k = 1; k < 14; k++) {
                    if (k - 1 == this.distinctTypes[j - 1]) { // 怪物种类按钮
                        this.buttonImages[j] = BattleScreen.loadImage(new StringBuffer("/img/bt.kbm_").append(k).append(".png").toString());
                        System.out.println(new StringBuffer("/img/bt.kbm_").append(k).append(".png...ok").toString());
                        break;
                    }
                }
                System.out.println(new StringBuffer("i = ").append(j).toString());
            }
            System.gc(); // 手动触发垃圾回收
            if (this.debugLog) {
                System.out.println("After..battle face..loading");
                Soul.collectGarbage();
            }

            // 载入投射武器图片（10帧）
            try {
                this.missileImages = new Image[10];
                for (int j = 0; j < 10; j++) {
                    this.missileImages[j] = BattleScreen.loadImage(new StringBuffer("/img/missile.kbm_").append(j).append(".png").toString());
                    System.out.println(new StringBuffer("/img/missile.kbm_").append(j).append(".png...ok").toString());
                }
                System.gc(); // 手动触发垃圾回收
            } catch (Exception e) {
                System.out.println(new StringBuffer("msl load excep..").append(e).toString());
            }
        } catch (Exception e) {
        }
        if (this.debugLog) {
            System.out.println("before loadData......... ");
            Soul.collectGarbage();
        }

        // 初始化精灵（英雄+怪物+物品）
        this.canvas.setLoadingProgress(7);
        this.initSprites();

        if (this.debugLog) {
            System.out.println("after loadData.......... ");
            Soul.collectGarbage();
        }
    }

    // 初始化等级数据与怪物标志
    private void initWaveCounts() {
        this.waveSize = BattleScreen.waveTable[this.mode][this.stage].length;
        this.monsterCount = this.waveSize;
        this.pendingSpawns = this.waveSize;

        // 屏幕上同时只显示最多4个怪物
        if (this.monsterCount > 4) {
            this.monsterCount = 4;
        }
        this.spawnedCount = this.monsterCount;
    }

    /**
     * sprites layout: 0 is the player, 1 the player's missile, 2–5 the item sprites. From 6 on,
     * each monster is followed by its missile if it has one. effectSprites holds one sprite per
     * monster plus the head effect at timerEffectIndex.
     */
    public final void initSprites() {
        this.initWaveCounts();

        // 初始化怪物特效精灵数组（最多4个怪物 + 1个头顶特效）
        this.effectSprites = new Animation[this.monsterCount + 1];
        this.effectCount = 0;
        for (int i = 0; i < this.monsterCount; i++) {
            this.effectSprites[i] = new Animation(
                    this.effectImages, BattleScreen.itemOffsets, 0, 0, 0, 100);
            this.effectSprites[i].ready = false;
            this.effectCount++;
        }
        // 添加头顶特效精灵
        this.effectSprites[this.effectCount] = new Animation(
                this.otherImages, null, 0, 0, 0, 100);
        this.effectSprites[this.effectCount].ready = false;
        this.timerEffectIndex = this.effectCount;
        this.effectCount++;
        if (this.debugLog) {
            System.out.println("after ani_ns");
            Soul.collectGarbage();
        }

        // 初始化角色精灵 + 道具精灵
        this.sprites = new Animation[20];
        // The player starts at the screen's horizontal centre, 30 px below hudY.
        this.sprites[0] = new Animation(
                this.heroImages, BattleScreen.heroOffsets, 2,
                MainCanvas.centerX, MainCanvas.hudY + 30, 100);
        this.sprites[1] = new Animation(
                this.missileImages, BattleScreen.missileOffsets, 0, 0, 0, 50);

        // 初始化玩家战斗单位
        this.player = new BattleUnit(this, this.sprites[0]);
        this.player.effect = new PlayerSprite(this, this.sprites[1]);

        // 如果存档存在，加载存档状态
        if (this.stageInfo != null) {
            // A save overrides the player's fresh stats; without one the new unit keeps its
            // defaults.
            this.player.loadState(this.stageInfo);
        }

        // 从 tiles[21..24] 提取道具帧
        Frame[] _tcoin = SpriteLoader.subRange(MainCanvas.tiles);
        for (int ti = 21; ti < 25; ti++) {
            _tcoin[ti - 21] = MainCanvas.tiles[ti];
        }

        // 初始化道具精灵数组（最多4个物品）
        this.itemSprites = new Animation[4];
        for (int i = 0; i < 4; i++) {
            this.sprites[2 + i] = new Animation(_tcoin, 0, 0, 0, 300);
            this.itemSprites[i] = this.sprites[2 + i];
            this.itemTypes[i] = 0;
        }
        System.gc();
        if (this.debugLog) {
            System.out.println("After..ani2...item");
            Soul.collectGarbage();
        }

        // 初始化怪物精灵（从类加载dat文件）
        this.spriteCount = 6;
        this.monsters = new Enemy[this.monsterCount];
        try {
            InputStream dataStream = this.getClass().getResourceAsStream("/dat/mon_loc.dat");
            // The whole layout table is read with one read call into a 468-byte buffer.
            this.monsterLocData = new byte[468];
            dataStream.read(this.monsterLocData);
            dataStream.close();
            System.gc();
        } catch (Exception e) {
            System.out.println(new StringBuffer("mon ani..excep").append(e).toString());
        }
        // The first monsters take spawn points 0 to monsterCount−1 in order rather than random
        // ones.
        for (int i = 0; i < this.monsterCount; i++) {
            byte monsterType = BattleScreen.waveTable[this.mode][this.stage][i];
            this.sprites[this.spriteCount] = new Animation(
                    monsterType, this.monsterImages[this.imageIndexMap[i]], this.monsterLocData,
                    this.spawnPositions[i][0], this.spawnPositions[i][1], 100);
            if (this.debugLog) {
                System.out.println("before mon");
                Soul.collectGarbage();
            }
            this.monsters[i] = new Enemy(this, this.sprites[this.spriteCount], monsterType, i);
            if (this.debugLog) {
                System.out.println("after mon");
                Soul.collectGarbage();
            }
            this.spriteCount++;
            // Types 3, 6 and 10 carry a missile sprite, the same rule as in respawnMonster.
            if ((monsterType == 3) || (monsterType == 6) || (monsterType == 10)) {
                this.sprites[this.spriteCount] = new Animation(
                        this.missileImages, BattleScreen.missileOffsets, 0, 0, 0, 70);
                this.sprites[this.spriteCount].ready = false;
                this.monsters[i].effect = new PlayerSprite(this, this.sprites[this.spriteCount]);
                this.spriteCount++;
            }
        }
        if (this.debugLog) {
            System.out.println("After..ani..mon..msl");
            Soul.collectGarbage();
        }
    }

    /**
     * Drops every image array and then the sprites via releaseSprites; onShow reloads all of them
     * for the next battle.
     */
    public final void onHide() {
        try {
            if (this.bgImages != null) {
                for (int i = 0; i < this.bgImages.length; i++) {
                    if (this.bgImages[i] != null) {
                        this.bgImages[i] = null;
                    }
                }
                this.bgImages = null;
            }
            System.gc();

            if (this.heroImages != null) {
                for (int i = 0; i < 32; i++) {
                    if (this.heroImages[i] != null) {
                        this.heroImages[i] = null;
                    }
                }
                this.heroImages = null;
            }
            System.gc();

            if (this.monsterImages != null) {
                for (int i = 0; i < this.monsterImages.length; i++) {
                    if (this.monsterImages[i] != null) {
                        this.monsterImages[i] = null;
                    }
                }
                this.monsterImages = null;
            }
            System.gc();

            if (this.effectImages != null) {
                for (int i = 0; i < 2; i++) {
                    if (this.effectImages[i] != null) {
                        this.effectImages[i] = null;
                    }
                }
                this.effectImages = null;
            }
            System.gc();

            if (this.effect2Images != null) {
                for (int i = 0; i < 3; i++) {
                    if (this.effect2Images[i] != null) {
                        this.effect2Images[i] = null;
                    }
                }
                this.effect2Images = null;
            }
            System.gc();

            if (this.missileImages != null) {
                for (int i = 0; i < 10; i++) {
                    if (this.missileImages[i] != null) {
                        this.missileImages[i] = null;
                    }
                }
                this.missileImages = null;
            }
            System.gc();

            if (this.buttonImages != null) {
                for (int i = 0; i < this.buttonImages.length; i++) {
                    if (this.buttonImages[i] != null) {
                        this.buttonImages[i] = null;
                    }
                }
                this.buttonImages = null;
            }
            System.gc();

            if (this.otherImages != null) {
                for (int i = 0; i < this.otherImages.length; i++) {
                    if (this.otherImages[i] != null) {
                        this.otherImages[i] = null;
                    }
                }
                this.otherImages = null;
            }
            System.gc();

            this.hudRect = null;
            System.gc();
        } catch (Exception e) {
            System.out.println("release ..exception");
        }
        this.releaseSprites();
    }

    /**
     * Clears effect, sprite and item references, then each monster's missile and the monster, and
     * finally the player's missile.
     */
    public final void releaseSprites() {
        // --- 释放怪物特效精灵
        try {
            if (this.effectSprites != null) {
                for (int i = 0; i < this.effectCount; i++) {
                    if (this.effectSprites[i] != null) {
                        this.effectSprites[i] = null;
                    }
                }
                this.effectSprites = null;
            }
            System.gc();
        } catch (Exception e) {
            System.out.println("ani_ns null exception");
        }

        // --- 释放角色精灵
        try {
            if (this.sprites != null) {
                for (int i = 0; i < this.spriteCount; i++) {
                    if (this.sprites[i] != null) {
                        this.sprites[i] = null;
                    }
                }
                this.sprites = null;
            }
            System.gc();
        } catch (Exception e) {
            System.out.println("ani release exception");
        }

        // --- 释放道具精灵
        try {
            if (this.itemSprites != null) {
                for (int i = 0; i < 4; i++) {
                    if (this.itemSprites[i] != null) {
                        this.itemSprites[i] = null;
                    }
                }
                this.itemSprites = null;
            }
            System.gc();
        } catch (Exception e) {
            System.out.println("ani_item exception");
        }

        // --- 释放怪物精灵及投射物
        for (int i = 0; i < this.monsterCount; i++) {
            if (this.monsters[i].effect != null) {
                this.monsters[i].effect = null;
            }
            if (this.monsters[i] != null) {
                this.monsters[i] = null;
            }
        }
        if (this.monsters != null) {
            this.monsters = null;
        }
        System.gc();

        // --- 释放角色投射物引用
        if (this.player.effect != null) {
            this.player.effect = null;
        }
        System.gc();
    }

    /**
     * Only mode 0 hands over to the story scene with the current stage and save; other modes do
     * nothing here.
     */
    public final void reset() {
        switch (this.mode) {
            case 0:
                Soul.storyScene.open(this.canvas, this.mode, this.stage, this.stageInfo);
                MainCanvas.setScreen(Soul.storyScene);
                break;
            default:
                break;
        }
    }

    /**
     * Returns null when the image cannot be created, after printing the path and stack trace.
     */
    private static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception val) {
            val.printStackTrace(); // Print the stack trace
            System.out.println(new StringBuffer("Image").append(path).append(" error!!!!!").toString());
        }
        return image;
    }
}
