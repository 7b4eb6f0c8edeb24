/**
 * Drives one enemy in a battle: it sets its stats from stage, type and mode, then runs a state
 * machine once per animation tick. initForType fixes the stats and the first target. update
 * converts pending flinch or knockdown flags into states 3 or 4 and then dispatches on state. From
 * state 0, think picks patrol, wander, move or strike. States 1 to 4 play frames from the frames
 * table and return to 0, except that a knockdown with no health left leads to state 5, which drops
 * items, pays the kill reward and asks the world to respawn this enemy. The enemy shares target,
 * selection and reward state with its BattleScreen through world.
 */
public final class Enemy extends Fighter {
    /**
     * Copied from animFlags[type] and passed to think as its seed; 1 makes the idle move roll
     * always pass, 0 needs a roll above 3.
     */
    public int                    animIndex;
    /**
     * Compared against world.targetIndex on death so that the shared selection is cleared only for
     * this enemy.
     */
    public int                    monsterIndex;
  
    /**
     * Set by initForType, which the constructor calls with monsterIndex as this value.
     */
    public int                    waveIndex;

   
    /**
     * While set, the knockdown animation takes its frames from row 5 instead of row 4; it is
     * cleared when the knockdown ends at step 10.
     */
    public boolean                reversed;

  
    /**
     * Set only for the four boss stage/type pairs; after surviving a knockdown such an enemy goes
     * straight back into its strike at step 2 instead of patrolling.
     */
    public boolean                aggressive;

    // === 属性基础值与成长值（按 kind * 4 + slot 取值） ===
    public static final short[]  baseValues = new short[] { 100, 7, 15, 7, 100, 7, 12, 5, 100, 7,
            15, 5, 300, 21, 25, 12 };

    /**
     * Like baseValues, this holds four entries per kind for kinds 0 to 3. Slot 0 feeds maxStats[0]
     * and stats[0], and slots 1 to 3 feed stats[1..3].
     */
    public static final short[]  scaleValues = new short[] { 50, 2, 8, 3, 40, 2, 6, 3, 50, 2, 8, 3,
            80, 6, 15, 5 };

    /**
     * This is indexed by type, so types run 0 to 12. Boss stage/type pairs
     * use kind 3 instead.
     */
    public static final byte[]   kindByType = new byte[] { 0, 0, 2, 1, 3, 0, 1, 2, 0, 0, 1, 0, 0 };

    // === 各类型传给 think() 的参数 ===
    public static final byte[]   animFlags = new byte[] {
        1, 0, 0, 0,
        1, 0, 0, 1,
        0, 1, 0, 0,
        0, 0
    };

    // === 每个状态的帧索引（[状态][朝向][帧]） ===
    private static final byte[][][] frames = new byte[][][]{
        // 0: 站立
        {
            { 5 },
            { 11 }
        },
        // 1: 移动
        {
            { 4, 5 },
            { 10, 11 }
        },
        // 2: 攻击
        {
            { 5, 3, 2, 2 },
            { 11, 9, 8, 8 }
        },
        // 3: flinching 触发的状态
        {
            { 1, 4 },
            { 7, 10 }
        },
        // 4: knockedDown 触发的状态
        {
            { 4, 1, 0, 0, 0, 0 },
            { 10, 7, 6, 6, 6, 6 }
        },
        // 5: reversed 时替代状态 4
        {
            { 12, 12, 0, 0, 0, 0 },
            { 13, 13, 6, 6, 6, 6 }
        },

        // 6: dashing 攻击
        {
            { 14, 14, 3, 3, 3, 2, 2 },
            { 14, 14, 9, 9, 9, 8, 8 }
        }
    };

    // 各状态的帧数
    public static final byte[] frameCounts = new byte[] { 1, 2, 4, 2, 6 };

    // === 运行状态 ===
    public boolean                turning;
    /**
     * Tick limit for state 1. think sets it only on some paths, so a move can reuse the previous
     * value.
     */
    public int                    waitTicks;
    /**
     * The world's current target rectangle, refreshed by startPatrol and on each move tick;
     * direction and distance are measured against it.
     */
    public Rect                   target;

    // 特殊的攻击标志
    public boolean                dashing;
    /**
     * Set when an aggressive enemy resumes striking after a knockdown; update clears it after
     * three ready ticks.
     */
    public boolean                delayed;
 
    /**
     * Counts ready ticks while delayed is set; it is reset to 0 together with the flag once it
     * passes 2.
     */
    public int                    delayTicks;

  

    public Enemy() {
    }

    /**
     * Uses monsterIndex both as the selection index and as the wave index handed to initForType.
     */
    public Enemy(BattleScreen view, Animation idleSprite, int type, int monsterIndex) {
        super(view, idleSprite);
        this.monsterIndex = monsterIndex;
        initForType(type, monsterIndex);
    }

    /**
     * The enemy type must index kindByType and animFlags. startPatrol at the
     * end sets target, which think and update read without a null check.
     */
    public final void initForType(int type, int waveIndex) {
        // type has to be set before anything reads animFlags, computeStat or the type checks in
        // think and performStrike.
        this.type = type;
        this.waveIndex = waveIndex;

        // For example, type 0 reads animFlags[0] = 1 and type 1 reads 0.
        this.animIndex = animFlags[type];

        // BOSS 判定：在指定阶段和类型时设置为 aggressive
        if ((world.stage == 3 && type == 0) ||
            (world.stage == 7 && type == 12) ||
            (world.stage == 11 && type == 11) ||
            (world.stage == 15 && type == 4)) {
        	// Mirrors the boss test in computeStat, so a boss enemy uses kind 3 stats and also
        	// gets this flag.
        	aggressive = true;
        }

        // 计算各个属性
        this.maxStats[0] = computeStat(0, world.stage, type, world.mode);
        // Health starts full. Stat slot 0 is checked against 0 by update to decide between flinch,
        // knockdown and death.
        this.stats[0]  = this.maxStats[0];                     // stats[0] = maxStats[0]

        this.stats[1] = computeStat(1, world.stage, type, world.mode);
        this.stats[2]  = computeStat(2, world.stage, type, world.mode);

        this.stats[3] = computeStat(3, world.stage, type, world.mode);

        // This must run last because it sets target, and think reads target without a null check.
        startPatrol();
    }

    /**
     * Returns base + scale * core, where core grows by 23 per counter step plus the stage, and is
     * halved when halfStats is 1.
     */
    private static int computeStat(int slot, int stage, int type, int halfStats) {
        int core = MainCanvas.getCounter() * 23 + stage;
        if (halfStats == 1) {
            core /= 2;
        }
        // Kind 3 overrides the type table for the boss pairs. The kinds run 0 to 3, so kind * 4 +
        // slot stays within the 16 entries of each table.
        byte kind = (byte) ((stage == 3 && type == 0) ||
                (stage == 7 && type == 12) ||
                (stage == 11 && type == 11) ||
                (stage == 15 && type == 4) ?
                3 : kindByType[type]);
        // Example: counter 0, stage 1, type 0, slot 0 gives core 1 and 100 + 50 * 1 = 150, or 100
        // when halved to core 0. A boss at stage 3 with type 0 and counter 0 gives 300 + 80 * 3 =
        // 540.
        return baseValues[kind * 4 + slot] + scaleValues[kind * 4 + slot] * core;
    }

    /**
     * Runs in state 0 and picks the next behaviour. state is 0 patrol, 1 move, 2 strike, 3 and 4
     * reactions or 5 death, step holds the tick within it, and moveDir holds the direction passed
     * to display.move.
     */
    private void think(int seed) {
        int action = 0;

        // Squared distance with dy weighted by 5, or dy * 500 for types 3, 6 and 10. For instance
        // dx 30 and dy 10 give 900 + 500 = 1400, inside the 2000 strike band.
        int distXY = distanceScore(this.display.pos, this.target);

        // Becomes 1 only when the last moveDir was 2 with the enemy at or right of the target, or
        // 1 with the enemy left of it; otherwise it stays 0.
        int towards = 0;
        if (this.moveDir == 2) {
            towards = this.display.pos.x >= this.target.x ? 1 : 0;
        } else if (this.moveDir == 1) {
            towards = this.display.pos.x >= this.target.x ? 0 : 1;
        }

        int roll = Soul.randomInRange(0, 100);
        int dx = this.display.pos.x - this.target.x;
        int dy = this.display.pos.y - this.target.y;

        // 根据距离/状况选择行为
        if (distXY <= 3000 && world.getPlayerState() == 4) {
            // A player in state 4 within range 3000 makes the enemy move horizontally for 5 ticks,
            // with the direction chosen by which side of the target it stands on.
            action = 3;
            this.moveDir = (dx > 0) ? 2 : 1;
            this.waitTicks = 5;

        } else if (distXY <= 2000 && towards == 0) {
            // Strikes need a roll above 10 and a vertical gap under 8. Rolls of 10 or less wander
            // for 8 ticks. Anything else leaves action 0, which repatrols.
            if (roll > 10 && Math.abs(dy) < 8) {
                action = 2;
            } else if (roll <= 10) {
                action = 1;
                this.waitTicks = 8;
            }

        } else if (distXY <= 8000 && distXY >= 6000 && towards == 1) {
            // In the 6000 to 8000 ring, 60 percent of rolls move: vertically first when |dy| is
            // above 10, else horizontally when |dx| is above 10, otherwise moveDir is kept.
            if (roll > 40) {
                action = 3;
                if (Math.abs(dy) > 10) {
                    this.moveDir = dy > 0 ? 0 : 3;
                } else if (Math.abs(dx) > 10) {
                    this.moveDir = dx > 0 ? 1 : 2;
                }
                this.waitTicks = Soul.randomInRange(3, 5);
            }
        } else {
            // Alternates between horizontal and vertical steps through turning, so repeated idle
            // moves zigzag.
            if (Soul.randomInRange(1, 6) > Math.abs(seed - 1) * 3) {
                action = 3;
                if (this.turning) {
                    this.moveDir = (dx > 0) ? 1 : 2;
                } else {
                    this.moveDir = dy > 0 ? 0 : 3;
                }
                this.turning = !this.turning;
            }
            // 接近左右边界时横向移动
            if (this.display.pos.x < MainCanvas.leftX + 10 || this.display.pos.x + this.display.pos.width > MainCanvas.leftX + MainCanvas.boxWidth) {
                // This test runs after the random choice and overrides it when the sprite is
                // within 10 of the left edge or crosses the right edge of the box.
                action = 3;
                this.moveDir = (dx > 0) ? 1 : 2;
                this.waitTicks = Soul.randomInRange(2, 4);
            }
        }
        // 选择动作
        switch (action) {
        case 1:
            startWander();
            break;
        case 2:
            startStrike();
            break;
        case 3:
            startMove();
            break;
        case 0:
            startPatrol();
            break;
        }
    }

    /**
     * moveDir comes from randomInRange(0, 4); the tick count is the waitTicks value set by the
     * caller.
     */
    private void startWander() {
        this.state = 1;
        this.step = 0;
        this.moveDir = Soul.randomInRange(0, 4);
    }

    /**
     * Only type 8 can dash. When randomInRange(0, 10) is above 8, the move becomes a state 2
     * dashing strike handled by performStrike.
     */
    private void startMove() {
        // type 为 8 时按随机数可能进入 dashing 攻击
        if (this.type == 8) {
            if (Soul.randomInRange(0, 10) > 8) {
                this.dashing = true;
                this.state = 2;
            } else {
                this.state = 1;
            }
        } else {
            this.state = 1;
        }
        this.step = 0;
    }
    /**
     * A strike starts only when there is no effect or the effect is inactive, so a projectile type
     * does not fire again while its last shot still runs; otherwise it falls back to patrol.
     */
    private void startStrike() {
        if (this.effect == null || (this.effect != null && !this.effect.isActive())) {
            this.state = 2;
            this.step = 0;
        } else {
            startPatrol();
        }
    }

    /**
     * dir 1 means the enemy is at or right of the target and selects the second frame row;
     * frames[0][dir][0] is the standing frame 5 or 11.
     */
    private void startPatrol() {
        this.target = world.getTargetRect();
        this.state = 0;
        this.dir = this.display.pos.x >= this.target.x ? 1 : 0;
        this.display.frame = frames[state][dir][0];
    }
    /** 每帧推进动画并根据 state（行为状态）做相应处理 */
    public final void update() {
        // No state logic, timer or effect update runs on ticks where advance returns false.
        if (this.display.advance()) {
            // ready is cleared at death when no respawn happens, which stops all further logic for
            // this enemy.
            if (display.ready) {
                // delayed 计时，超过 2 后清除
                if (this.delayed) {
                    // After three ready ticks the value reaches 3, passes 2, and both the flag and
                    // the counter reset.
                    this.delayTicks++;
                    if (this.delayTicks > 2) {
                        this.delayed = false;
                        this.delayTicks = 0;
                    }
                }

                // 已标记 flinching 但 stats[0] 已为 0 时改为 knockedDown
                if (this.flinching && this.stats[0] <= 0) {
                    // A lethal hit is turned into a knockdown, so the death state is reached only
                    // through state 4.
                    this.flinching = false;
                    // Converting the flag here lets the branch below pick state 4, whose end at
                    // step 10 is the only check that leads to state 5.
                    this.knockedDown = true;
                }

                // 若设置了 flinching，本帧切换到状态 3
                if (this.flinching) {
                    // A new hit restarts the reaction from step 0 even when the enemy is
                    // mid-strike or mid-move, and the pending flag is consumed.
                    this.state = 3;
                    this.step = 0;
                    this.flinching = false;
                } else if (this.knockedDown) {
                    // 若设置了 knockedDown，本帧切换到状态 4
                    this.state = 4;
                    this.step = 0;
                    this.knockedDown = false;
                }

  
                // State 5 is not left once entered. Its step is pinned to 1, so after the first
                // tick it does nothing further.
                switch (this.state) {
                    case 0: {
                        // 常态巡逻/思考
                        think(this.animIndex);
                        break;
                    }

                    case 1: {
                        // 移动状态
                        this.target = world.getTargetRect();
                        // dir is recomputed each tick so the walk frames face the current target
                        // even while moveDir points elsewhere.
                        this.dir = this.display.pos.x >= this.target.x ? 1 : 0;
                        this.display.move(this.moveDir, 6); // 向 moveDir 方向移动

                        // The walk row has two frames, so step 0, 1, 2 shows frames 4, 5, 4 when
                        // dir is 0.
                        int animLen = frames[this.state][this.dir].length;
                        // step modulo the two walk frames loops the walk animation.
                        this.display.frame = frames[this.state][this.dir][this.step % animLen];

                        // 逻辑节拍自增，达到 waitTicks 则切回常态
                        this.step++;
                        // Paths into state 1 that do not set waitTicks reuse its last value; while it
                        // is still 0 the move ends after one tick.
                        if (this.step >= this.waitTicks) {
                            // The standing frame is set at once so the sprite does not keep the
                            // last walk frame during patrol.
                            this.state = 0;
                            this.step = 0;
                            this.display.frame = frames[this.state][this.dir][0];
                        }
                        break;
                    }

                    case 2: {
                        // 攻击动画进行中（多帧动画）
                        performStrike();
                        break;
                    }

                    case 3: {
                        // 按 frameCounts 播放状态 3 的帧
                        this.display.frame = frames[this.state][this.dir][this.step];
                        // The row has two frames and frameCounts[3] is 2, so the flinch lasts two
                        // ticks before returning to patrol.
                        this.step++;
                        if (this.step == frameCounts[this.state]) {
                            this.state = 0;
                            this.step = 0;
                        }
                        break;
                    }

                    case 4: {
                        // 状态 4：播放位移动画，结束后根据 stats[0] 决定后续
                        if (this.step < frameCounts[this.state]) {
                            // 按帧上下调整位置
                            switch (this.step) {
                                // Steps 2 to 5 lift by 10, drop by 10, lift by 5 and drop by 5, a
                                // net vertical change of zero over the six frames.
                                case 2:
                                    display.setY(display.pos.y - 10);
                                    break;
                                case 3:
                                    display.setY(display.pos.y + 10);
                                    break;
                                case 4:
                                    display.setY(display.pos.y - 5);
                                    break;
                                case 5:
                                    display.setY(display.pos.y + 5);
                                    break;
                            }

                            // 被标记 reversed 时使用帧表的第 5 行
                            display.frame = reversed ? frames[5][this.dir][this.step]
                                                    : frames[this.state][this.dir][this.step];

                            // 按朝向移动，第 1 帧时调用 fireAt
                            if (this.dir == 0) {
                                // The sprite is pushed 8 per tick on every frame but the last; dir
                                // 0 moves with direction 1 and dir 1 with direction 2.
                                if (this.step != frameCounts[this.state] - 1) {
                                    display.move(1, 8);
                                }
                                // Called once per knockdown, at step 1.
                                if (this.step == 1) {
                                    world.fireAt(display, 0);
                                }
                            } else if (this.dir == 1) {
                                if (this.step != frameCounts[this.state] - 1) {
                                    display.move(2, 8);
                                }
                                if (this.step == 1) {
                                    world.fireAt(display, 0);
                                }
                            }
                        }

                        // 第 10 步后:
                        this.step++;
                        // Steps 6 to 9 only count ticks, so the knockdown holds its last frame for
                        // four extra ticks before the outcome is decided.
                        if (this.step == 10) {
                            if (this.stats[0] <= 0) {
                                // 进入死亡
                                this.state = 5;
                                this.step = 0;
                            } else {
                                // Resuming at step 2 makes the next performStrike tick apply
                                // damage at once, because step 2 is the damage step of a normal
                                // strike.
                                if (aggressive) {
                                // 重启攻击行为
                                    this.delayed = true;
                                    this.state = 2;
                                    this.step = 2;
                                   
                                } else {
                                    // 普通继续巡逻
                                    this.state = 0;
                                    this.step = 0;
                                }
                                     // 刷新当前帧
                                    this.display.frame = frames[this.state][this.dir][this.step];
                                
                            }
         
                            // reversed lasts for one knockdown only.
                            if (this.reversed) {
                                this.reversed = !this.reversed;
                            }
                        }
                        break;
                    }

                    case 5: {
                        // 死亡处理
                        if (this.step == 0) {
                            // An item drops only when randomInRange(0, 10) returns above 8, with
                            // item type randomInRange(0, 4), offset up and left of the sprite.
                            if (Soul.randomInRange(0, 10) > 8) {
                                int effType = Soul.randomInRange(0, 4);
                                world.addItem(this.display.pos.x - 10, this.display.pos.y - 15, effType);
                            }
                            // The shared selection is cleared when this enemy's index is the
                            // selected one.
                            if (world.targetIndex == this.monsterIndex) {
                                world.targetIndex = -1;
                                world.hasTarget = false;
                            }
                            // The reward grows with the stage: stage 3 pays 3 * 2 + 5 = 11.
                            world.addKillReward(world.stage * 2 + 5);
                            // A successful respawn keeps this object active for reuse; otherwise
                            // hiding it stops its updates.
                            if (!world.respawnMonster(this)) {
                                this.display.ready = false;
                            }
                        }
                        // Pinning step to 1 keeps the one-time block above from running again.
                        this.step = 1;
                        break;
                    }
                }
            }

            // 将当前的特效推进一帧
            if (this.effect != null && this.effect.isActive()) {
                this.effect.animate();
            }
        }
    }
    /**
     * Places the sprite 40 to the right or left of the target and sets dir to match, with a
     * slightly better than even chance of the right side. It reads step for the dash frame.
     */
    private void jumpAside() {
        if (Soul.randomInRange(0, 11) > 5) {
            this.dir = 1;
            this.display.frame = frames[6][this.dir][this.step];
            this.display.setPosition(this.target.x + 40, this.target.y);
        } else {
            this.dir = 0;
            this.display.frame = frames[6][this.dir][this.step];
            this.display.setPosition(this.target.x - 40, this.target.y);
        }
    }
    /**
     * A bottom strip 7 high, starting 9 above the sprite's lower edge and 35 narrower than the
     * sprite; when dir is 0 it is shifted right by 35.
     */
    public final Rect hitbox(int which) {
        Rect box = this.display.getBounds();
        // 底部狭长区域，按 dir 决定是否偏移 35
        int x = (this.dir == 0) ? 35 : 0;
        box.setBounds(box.x + x, box.y + box.height - 9, box.width - 35, 7);
        return box;
    }

   
    /**
     * A bottom strip 10 high and 7 narrower than the sprite, shifted 7 right when dir is 1. During
     * a knockdown it returns a zero-size box.
     */
    public final Rect getBodyBox() {
        Rect box = this.display.getBounds();
        int x = (this.dir == 0) ? 0 : 7;

        if (this.state == 4) {
            box.setBounds(0, 0, 0, 0);
            return box;
        }
        box.setBounds(box.x + x, box.y + box.height - 10, box.width - 7, 10);
        return box;
    }

    /**
     * 计算伪距离分值：
     *  - 当 type 属于 {3, 6, 10} 时只看纵向差（×500）
     *  - 否则取纵向加权的距离平方
     */
    private int distanceScore(Rect a, Rect b) {
        int dx = Math.abs(a.x - b.x);
        int dy = Math.abs(a.y - b.y);
        // Example: dy 4 gives 2000 for these types whatever dx is, so they strike at any
        // horizontal distance.
        if (type == 3 || type == 6 || type == 10) {
            return dy * 500;            // 只看垂直方向
        }
        return dx * dx + dy * dy * 5;
    }


    /**
     * A normal strike plays four frames and deals damage at step 2. A dash plays seven frames: it
     * moves to y 500 on steps 1 and 2, jumps beside the target on step 3 and deals damage on step
     * 5 only if world.isReady().
     */
    private void performStrike() {
        // 基于方向播放攻击帧
        if (dashing) {
            this.display.frame = frames[6][this.dir][this.step];

            // Steps 1 and 2 put the sprite at y 500 before jumpAside places it beside the target.
            if (this.step > 0 && this.step < 3) {
                display.setPosition(display.pos.x, 500);
            } else if (this.step == 3) {
                jumpAside();
            }
        } else {
            this.display.frame = frames[this.state][this.dir][this.step];
        }

        // 在攻击中段判定一次伤害
        if ((!dashing && this.step == 2) || (dashing && this.step == 5 && world.isReady())) {
            // Types 3, 6 and 10, the ones scored on dy alone, use fireEffect instead of tryAttack.
            if (this.type == 6) {
                fireEffect(1, this.stats[2], true);
            } else if (this.type == 3) {
                fireEffect(2, this.stats[2], true);
            } else if (this.type == 10) {
                fireEffect(3, this.stats[2], true);
            } else {
                // Melee types attack through the world with range 9 and damage from stats[2].
                world.tryAttack(this, 9, this.stats[2]);
            }
        }

        // 攻击动画节拍前进
        this.step++;
        // The dash returns here so that its step 7 end is not also tested against the normal step
        // 4 end.
        if (dashing) {
            if (this.step == 7) {
                this.state = 0;       // 回到常态
                this.step = 0;
                this.display.frame = frames[this.state][this.dir][this.step];
                if (this.dashing) {
                    this.dashing = !this.dashing;
                }
                return;
            }
        } else if (this.step == 4) {
            // Step 4 ends a normal strike and restores the standing frame for the current dir.
            this.state = 0;           // 回到常态
            this.step = 0;
            this.display.frame = frames[this.state][this.dir][this.step];
        }
    }
}
