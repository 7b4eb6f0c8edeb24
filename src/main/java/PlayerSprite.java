/**
 * Runs one player projectile or attack sprite. setup activates it with a mode, origin, direction,
 * lane and hit-check flag, and chooses its speed. Each ready tick, animate picks a frame by mode,
 * moves the sprite, ends it on a blocked move or on a hit recorded the tick before, and, when
 * autoFire is on, records a new hit result in blocked. The engine's player evolution flags change
 * the speed, whether mode 0 goes through hits, and the mode 4 area size.
 */
public final class PlayerSprite {

   
    public BattleScreen engine;

    // 精灵动画对象
    public Animation     sprite;

    // 传给 moveStop 的移动参数（按模式设定）
    public int           speed;

    /**
     * 帧索引映射表（行 = 模式 mode；列 = 方向 direction）：
     *  mode=4：列由 timer 的奇偶决定（两帧交替）
     * 该表配合 direction 决定当前帧索引
     */
    private static final byte[][] framesByMode = new byte[][] {
            { 0, 1 }, // mode=0
            { 2, 3 }, // mode=1
            { 4, 5 }, // mode=2
            { 6, 7 }, // mode=3
            { 8, 9 }, // mode=4
    };

 
    /**
     * When false, blocked stays false, so modes other than 4 end only when the move returns -1.
     */
    public boolean       autoFire; // 是否在 animate() 中进行命中检测

    /**
     * 当前模式
     */
    public int           mode;

    /**
     * 当前方向（0/1），影响：
     *  - 移动参数（见 animate()）
     *  - 命中判定偏移与范围（见 getBounds()）
     *  - 帧选择（framesByMode）
     */
    public int           direction;

    /**
     * 传递给 BattleScreen.tryAttackPoint/tryAttackTarget 或 tryHitGroup 的参数
     */
    public int           lane;

    /**
     * 通用计时器：
     *  - mode=4：用来控制帧切换与结束
     */
    public int           timer;

    /**
     * autoFire=true 时命中检测的结果，
     * 下一次 animate() 中据此决定是否结束。
     */
    public boolean       blocked = false;

    public PlayerSprite() {
    }

    
    /**
     * The sprite starts hidden; it becomes visible and active only through setup.
     */
    public PlayerSprite(BattleScreen engine, Animation sprite) {
        this.engine = engine;
        this.sprite = sprite; // 保存动画对象引用
        this.sprite.ready = false; // 初始默认不可用（激活由 setup 控制）
        this.timer = 0;
    }


    /**
     * This must be called before each use, because it resets timer and blocked from the previous
     * shot and recomputes speed.
     */
    public final void setup(int mode, int originX, int originY, int direction, int lane, boolean autoFire) {
        sprite.ready = true;
        sprite.setPosition(originX, originY);
        this.mode = mode;
        this.direction = direction;
        this.lane = lane;
        this.timer = 0;
        this.blocked = false;
        this.autoFire = autoFire;

        if (mode == 0) {
            if (engine.player.evolved[3] == false) {
 
                // Without evolved[3], mode 0 moves at 15 and ends on its first hit; with it, it
                // moves at 20 and keeps going.
                this.speed = 15;
            } else {
      
                this.speed = 20;
            }
        } else if (mode == 4) {
       
            this.speed = 20;
        } else {
         
            // Modes 1 to 3 speed up with the stage: stage 7 gives 10 + 3 = 13.
            this.speed = 10 + engine.stage / 2;
        }
    }


    public final void animate() {
        if (sprite.advance()) {

  
            byte texFrame;

            if (mode == 4) {
                // mode=4：使用 timer 的奇偶在两帧间切换
                timer++;
                // timer is raised before use, so frames go 9, 8, 9, 8 across ticks 1 to 4.
                texFrame = framesByMode[mode][timer % 2];
            } else {
                // 其它模式：根据方向 0/1 选择两帧中的一帧（0→第一帧；1→第二帧）
                texFrame = framesByMode[mode][direction];
            }

            // 设置动画当前显示帧
            sprite.frame = texFrame;

            // 执行一次移动（direction=0→2，direction=1→1）
            int result = sprite.moveStop(Math.abs(direction - 2), speed);

            // -1 from moveStop ends the shot before any hit check; the autoFire check below still
            // runs in the same tick.
            if (result == -1) {
                // 移动返回 -1 时结束
                deactivate();

            } else {
                // 非 0/4 模式：上次检测结果为 blocked 时结束
                if (mode != 0 && mode != 4 && blocked) {
                    deactivate();
                } else if (mode == 0 && blocked && engine.player.evolved[3] == false) {
                    deactivate();
                } else if (mode == 4) {
                    // mode=4：timer 超过 4 时结束，第 2 步时进行范围判定
                    if (timer > 4) {
                        // timer reaches 5 on the fifth tick, so a mode 4 effect lasts five ticks
                        // and deals its area hit once, on tick 2.
                        deactivate();
                        timer = 0; // 终止并清零计时器
                    } else if (timer == 2) {
                        if (engine.player.evolved[4] == true) {
                            // Evolution doubles the group hit range from 32 to 64.
                            engine.tryHitGroup(1, 64, lane);
                        } else {
                            engine.tryHitGroup(1, 32, lane);
                        }
                    }
                }
            }

            // 启用 autoFire 时进行一次命中检测，
            // 并将结果记录到 blocked（供下一帧使用）。
            if (autoFire) {
                if (mode == 0) {
                    // The result applies on the next tick, so a shot is drawn one more tick after
                    // the hit before it ends.
                    blocked = engine.tryAttackPoint(this, 1, lane);
                } else {
                    blocked = engine.tryAttackTarget(this, lane);
                }
            }
        }
    }

    public final boolean isActive() {
        return sprite.ready;
    }

    public final void deactivate() {
        sprite.ready = false;
    }

    /**
     * Returns a thin strip at the sprite's bottom. Mode 0 is 13 wide and 7 high, starting 9 above
     * the lower edge, shifted 13 right when direction is 1. Other modes are 10 narrower than the
     * sprite and 5 high at the lower edge; modes 1 to 3 shift it 10 right when direction is 0.
     */
    public final Rect getBounds() {
        Rect box = sprite.getBounds();

        int width, x, y, offset;

        if (mode == 0) {
            // mode=0：固定大小的命中盒，按方向偏移 13，贴近底部
            width = 13;
            x = direction == 0 ? 0 : 13;
            y = box.y + box.height - 9;
            offset = 7;

        } else {
             width = box.width - 10;

            // 其它模式：碰撞盒覆盖精灵的一部分宽度，并贴到精灵下沿附近（y偏移5）
            y = box.y + box.height - 5;
            offset = 5;

            // 依据方向决定 x 的调整
            if (direction == 0) {
                switch (mode) {
                    case 1:
                    case 2:
                        x = 10;
                        break;

                    case 3:
                        x = 10;
                        break;

                    default: // mode == 0 不会进入此分支
                        x = 0;
                        break;
                }
            } else {
                // 其它方向：不偏移
                x = 0;
            }
        }

        box.setBounds(box.x + x, y, width, offset);
        return box;
    }
}
