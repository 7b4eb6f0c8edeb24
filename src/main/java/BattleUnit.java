/**
 * A fighter unit that keeps its own progression (level, experience, skill upgrade levels, unlocks)
 * and runs a tick-driven state machine for animation, movement and hits. The start methods
 * (startStrike, startMove, startCounter, queueDodge, startSkill) only set state, step and flags.
 * update then plays one frame per display advance, calls the world for hit tests and effects, and
 * ends each action through resetState back to state 0. The stat arrays, state, step, dir, display
 * and world are shared with the Fighter base class. saveState and loadState move progression to
 * and from the shared Soul.playerData object, and their behaviour depends on world.mode.
 */
public final class BattleUnit extends Fighter
{
    // Frame sequences, one row per facing direction
    private final byte[][] stanceFrames;

    private final byte[][] walkFrames;

    /**
     * Five frames. phase decides how many are played: phase 0 ends after two, phase 1 after three
     * and phase 2 after all five.
     */
    private final byte[][] strikeFrames;

    private final byte[][] flinchFrames;

    /**
     * Steps 0 to 5 show these six frames. Steps 6 to 9 keep the last frame, and at step 10 the
     * unit either dies or recovers.
     */
    private final byte[][] knockdownFrames;

    /**
     * Used by state 5. That state ends when step reaches hitFrames.length + 1, which is 3 because
     * the outer array has two rows.
     */
    private final byte[][] hitFrames;

    /**
     * Shown only at step 1 of state 5 when a dodge was queued.
     */
    private final byte[][] hitRecoverFrames;

    /**
     * Frames for state 6 (startSkill 0). switchStance also shows frame 0 of this table.
     */
    private final byte[][] castFrames;

    /**
     * Frames for state 7 (startSkill 1).
     */
    private final byte[][] pounceFrames;

    /**
     * Frames for state 8 (startSkill 2).
     */
    private final byte[][] skillFrames;

    /**
     * Frames for state 9 (startSkill 3).
     */
    private final byte[][] ultimateFrames;

    /**
     * Frames for state 10 (startSkill 4).
     */
    private final byte[][] comboFrames;

    /**
     * Frames for state 11 (startSkill 5).
     */
    private final byte[][] finishFrames;

    /**
     * Strike chain phase, from 0 to 2. startStrike sets or raises it, and resetState returns it to
     * 0.
     */
    public int phase;

    /**
     * One row per skill index 0 to 6 and four columns. getScaledStat scales columns 0 and 1 by the
     * upgrade level. This class reads columns 2 and 3 nowhere.
     */
    public final short[][] skillStats = new short[][] {
        { 0, 10, 0, 0 },
        { 20, 25, 3, 3 },
        { 30, 35, 3, 2 },
        { 25, 30, 3, 1 },
        { 40, 35, 3, 6 },
        { 90, 25, 3, 4 },
        { 70, 75, 3, 7 }
    };

    /**
     * Starts at 1 + mode * 4, and levelUp never raises it past 99.
     */
    public int level;

    public int experience;
    /**
     * Set to 50 * level at construction and to 100 * level - 100 after each level-up, so reaching
     * level 3 sets it to 200.
     */
    public int expToNext;
    /**
     * Each level-up adds 2, and each applyBonus call spends 1.
     */
    public int skillPoints;
    /**
     * Upgrade level for each skill, from 1 to 20. A value above 4 marks the skill as evolved, both
     * in upgradeStat and in loadState.
     */
    public int[] upgradeLevels = { 1, 1, 1, 1, 1, 1, 1 };
    /**
     * Each level-up adds 1, and each upgradeStat call spends 1.
     */
    public int pendingUpgrades;
    /**
     * Counts how many times effect 3 doubled attack. In modes other than 0, saveState takes 30
     * attack off per count.
     */
    public int reviveCount;
    /**
     * Set by queueDodge and cleared at step 1 of state 5, where it selects the recover frame and
     * the skill 0 hit.
     */
    public boolean queued;
    /**
     * Skill 0 starts open. levelUp opens skills 1 to 6 at levels 3, 5, 7, 9, 11 and 13.
     */
    public boolean[] unlocked = { true, false, false, false, false, false, false };
    /**
     * Once set, this flag is never cleared in this class.
     */
    public boolean[] evolved = new boolean[7];
    /**
     * armed[1] and armed[5] make states 6 and 10 replay once, facing the other way, through
     * switchStance. armed[2] is true only during the pounce hit call.
     */
    public boolean[] armed = new boolean[7];

    // Per-upgrade-level growth added to skillStats
    private static final byte[][] growthPerLevel = new byte[][] {
        { 0, 7 },
        { 8, 12 },
        { 5, 9 },
        { 6, 11 },
        { 7, 10 },
        { 10, 6 },
        { 9, 8 }
    };

    /**
     * When set, the next strike tick diverts into state 6.
     */
    public boolean bonusPending;
    /**
     * After a knockdown recovery, glowing stays on until animTimer passes 6, which is seven
     * advancing ticks.
     */
    public int animTimer;
    public boolean glowing;

    /**
     * Set by startCounter. While it is set, a queued dodge does not push the world back.
     */
    public boolean countering;

    /**
     * Copied from the free argument of startSkill. It suppresses the skill's hit and effect calls.
     */
    public boolean freeAction;

    /**
     * Builds only the frame tables. No stats are set, the progression fields keep their
     * initializers, and level stays 0.
     */
    public BattleUnit()
    {
        stanceFrames = new byte[][] {
                { 0, 1 }, { 16, 17 }
            };
        walkFrames = new byte[][] {
                { 2, 0 }, { 18, 16 }
            };
        strikeFrames = new byte[][] {
                { 3, 4, 5, 6, 1 }, { 19, 20, 21, 22, 17 }
            };
        flinchFrames = new byte[][] { { 7, 1 }, { 23, 17 } };
        knockdownFrames = new byte[][] {
                { 7, 8, 8, 9, 8, 9 }, { 23, 24, 24, 25, 24, 25 }
            };
        hitFrames = new byte[][] { { 10, 1, 1 }, { 26, 17, 17 } };
        hitRecoverFrames = new byte[][] { { 10, 6, 1 }, { 26, 22, 17 } };
        castFrames = new byte[][] {
                { 1, 11, 12, 13, 1 }, { 17, 27, 28, 29, 17 }
            };
        pounceFrames = new byte[][] {
                { 10, 14, 15, 14, 15, 1, 1 }, { 26, 30, 31, 30, 31, 17, 17 }
            };
        skillFrames = new byte[][] { { 5, 6, 1 }, { 21, 22, 17 } };
        ultimateFrames = new byte[][] {
                { 1, 11, 12, 12, 12, 13, 15, 15 },
                { 17, 27, 28, 28, 28, 29, 31, 31 }
            };
        comboFrames = new byte[][] {
                { 10, 6, 3, 4, 14, 15, 1, 11, 12, 13, 1 },
                { 26, 22, 19, 20, 30, 31, 17, 27, 28, 29, 17 }
            };
        finishFrames = new byte[][] {
                { 1, 11, 12, 12, 12, 13, 1, 5, 6, 1 },
                { 17, 27, 28, 28, 28, 29, 17, 21, 22, 17 }
            };
    }

    public BattleUnit(BattleScreen gameWorld, Animation animation)
    {
        super(gameWorld, animation);
        stanceFrames = new byte[][] {
            { 0, 1 }, { 16, 17 }
        };
        walkFrames = new byte[][] {
                { 2, 0 }, { 18, 16 }
            };
        strikeFrames = new byte[][] {
                { 3, 4, 5, 6, 1 }, { 19, 20, 21, 22, 17 }
            };
        flinchFrames = new byte[][] { { 7, 1 }, { 23, 17 } };
        knockdownFrames = new byte[][] {
                { 7, 8, 8, 9, 8, 9 }, { 23, 24, 24, 25, 24, 25 }
            };
        hitFrames = new byte[][] { { 10, 1, 1 }, { 26, 17, 17 } };
        hitRecoverFrames = new byte[][] { { 10, 6, 1 }, { 26, 22, 17 } };
        castFrames = new byte[][] {
                { 1, 11, 12, 13, 1 }, { 17, 27, 28, 29, 17 }
            };
        pounceFrames = new byte[][] {
                { 10, 14, 15, 14, 15, 1, 1 }, { 26, 30, 31, 30, 31, 17, 17 }
            };
        skillFrames = new byte[][] { { 5, 6, 1 }, { 21, 22, 17 } };
        ultimateFrames = new byte[][] {
                { 1, 11, 12, 12, 12, 13, 15, 15 },
                { 17, 27, 28, 28, 28, 29, 31, 31 }
            };
        comboFrames = new byte[][] {
                { 10, 6, 3, 4, 14, 15, 1, 11, 12, 13, 1 },
                { 26, 22, 19, 20, 30, 31, 17, 27, 28, 29, 17 }
            };
        finishFrames = new byte[][] {
                { 1, 11, 12, 12, 12, 13, 1, 5, 6, 1 },
                { 17, 27, 28, 28, 28, 29, 17, 21, 22, 17 }
            };
        phase = 0;
        // For example, mode 1 starts at level 5 with 380 health, 70 energy, 28 attack and 18
        // defense, and expToNext is 250.
        level = 1 + gameWorld.mode * 4;
        maxStats[0] = 280 + level * 20;
        stats[0] = maxStats[0];
        maxStats[1] = 45 + level * 5;
        stats[1] = maxStats[1];
        stats[2] = 18 + level * 2;
        stats[3] = 8 + level * 2;

        int i;
        for(i = 0; i < 2; ++i)
        {
            // baseMaxStats and baseStats keep the base values apart from the temporary changes to
            // maxStats and stats.
            baseMaxStats[i] = maxStats[i];
        }

        // All four current values are copied, after the two maxima above.
        for(i = 0; i < 4; ++i)
        {
            baseStats[i] = stats[i];
        }

        experience = 0;
        expToNext = 50 * level;
        skillPoints = 0;
        pendingUpgrades = 0;
        freeAction = false;
    }

    /**
     * Raises the level by at most one per call, so a large experience gain needs repeated calls.
     * It returns false when experience is short, the level is already 99 or the unit has no
     * health.
     */
    public final boolean levelUp()
    {
        if(experience < expToNext || level >= 99 || stats[0] <= 0)
        {
            return false;
        } else
        {
            ++level;
            // Leftover experience carries over. For example, 130 experience against 100 leaves 30.
            experience -= expToNext;
            expToNext = 100 * level - 100;
            // Both the live values and the base values grow and both bars refill, so the two stay
            // in step. Defense grows by 1 here, while the constructor gives 2 per level.
            maxStats[0] += 20;
            stats[0] = maxStats[0];
            baseMaxStats[0] += 20;
            baseStats[0] = baseMaxStats[0];
            maxStats[1] += 5;
            stats[1] = maxStats[1];
            baseMaxStats[1] += 5;
            baseStats[1] = baseMaxStats[1];
            stats[2] += 2;
            ++stats[3];
            baseStats[2] += 2;
            ++baseStats[3];
            skillPoints += 2;
            ++pendingUpgrades;
            // Only the odd levels listed open a skill. Any other level changes nothing.
            switch(level)
            {
            default:
                break;
            case 3:
                unlocked[1] = true;
                break;
            case 5:
                unlocked[2] = true;
                break;
            case 7:
                unlocked[3] = true;
                break;
            case 9:
                unlocked[4] = true;
                break;
            case 11:
                unlocked[5] = true;
                break;
            case 13:
                unlocked[6] = true;
            }

            return true;
        }
    }

    public final int getScaledStat(int skill, int stat)
    {
        // Only columns 0 and 1 are valid for stat, because growthPerLevel has two columns. Column
        // 0 is the energy cost (see startSkill) and column 1 is the power (see getAttackPower).
        // For example, skill 1 at upgrade level 3 costs 20 + 2*8 = 36 and hits for 25 + 2*12 = 49
        // before the base attack is added.
        return skillStats[skill][stat] + (upgradeLevels[skill] - 1) * growthPerLevel[skill][stat];
    }

    /**
     * Spends one pending upgrade on an unlocked skill below level 20. When the skill reaches level
     * 5 it becomes evolved.
     */
    public final void upgradeStat(int skill)
    {
        if(pendingUpgrades > 0 && unlocked[skill] && upgradeLevels[skill] < 20)
        {
            ++upgradeLevels[skill];
            --pendingUpgrades;
            if(upgradeLevels[skill] > 4)
            {
                evolved[skill] = true;
            }
        }

    }

    /**
     * Case 0 falls through into case 1, so a health bonus adds 15 to the maximum (10 + 5) and an
     * energy bonus adds 5. Only the maxima change, not the current bars. Any stat outside 0 to 3
     * still spends the point.
     */
    public final void applyBonus(int stat)
    {
        if(skillPoints > 0)
        {
            switch(stat)
            {
            case 0:
                maxStats[stat] += 10;
                baseMaxStats[stat] += 10;
            case 1:
                maxStats[stat] += 5;
                baseMaxStats[stat] += 5;
                break;
            case 2:
            case 3:
                ++stats[stat];
                baseStats[stat] += 1;
            }

            --skillPoints;
        }
    }

    /**
     * Restores 3% of maximum energy, rounded down by integer division. For example, a maximum of
     * 70 gives 2.
     */
    private void regenEnergy()
    {
        if(stats[1] < maxStats[1])
        {
            restoreEnergy(maxStats[1] * 3 / 100);
        }
    }

    /**
     * Adds health and clamps it to the maximum.
     */
    private void restoreHealth(int amount)
    {
        stats[0] += amount;
        if(stats[0] > maxStats[0])
        {
            stats[0] = maxStats[0];
        }

    }

    /**
     * Adds energy and clamps it to the maximum.
     */
    private void restoreEnergy(int amount)
    {
        stats[1] += amount;
        if(stats[1] > maxStats[1])
        {
            stats[1] = maxStats[1];
        }

    }

    /**
     * Takes all of the amount or none of it, so a skill costing 20 with 19 energy leaves energy at
     * 19 and fails.
     */
    private boolean spendEnergy(int amount)
    {
        if(stats[1] >= amount)
        {
            stats[1] -= amount;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Each amount equals the health maximum, and restoreHealth and restoreEnergy clamp at the
     * maximum. Effect 3 doubles current attack and records the count for saveState.
     */
    private void applyEffect(int effectId)
    {
        switch(effectId)
        {
        case 0:
            restoreHealth(maxStats[0]);
            break;
        case 1:
            restoreEnergy(maxStats[0]);
            break;
        case 2:
            restoreHealth(maxStats[0]);
            restoreEnergy(maxStats[0]);
            break;
        case 3:
            stats[2] *= 2;
            ++reviveCount;
        }

    }

    /**
     * -1 means a plain strike at current attack. Skills add scaled power to baseStats[2], so
     * doubled attack and levelData bonuses do not raise skill damage.
     */
    public final int getAttackPower(int skill)
    {
        return skill == -1 ? stats[2] : getScaledStat(skill, 1) + baseStats[2];
    }

    /**
     * Returns current defense, including any levelData bonus from loadState.
     */
    public final int refreshDefense()
    {
        return stats[3];
    }

    public final PlayerData saveState()
    {
        // This writes into the shared Soul.playerData object rather than a new one, so earlier
        // references see the change. The field mapping must match loadState exactly.
        PlayerData data = Soul.playerData;
        data.level = level;
        data.experience = experience;
        data.expToNext = expToNext;
        data.skillPoints = skillPoints;
        System.arraycopy(upgradeLevels, 0, data.skillLevels, 0, upgradeLevels.length);
        System.arraycopy(unlocked, 0, data.skillUnlocked, 0, unlocked.length);
        data.pendingUpgrades = pendingUpgrades;
        // Only the base maxima are saved, so the levelData additions to maxStats are left out.
        System.arraycopy(baseMaxStats, 0, data.maxStats, 0, maxStats.length);
        int[] source;
        // Mode 0 stores baseStats, which hold the values without any levelData additions. Other
        // modes store the current stats.
        if(world.mode == 0)
        {
            source = baseStats;
        } else
        {
            if(reviveCount > 0)
            {
                // Removes the attack added by effect 3 before saving. This also changes the live
                // unit.
                stats[2] -= reviveCount * 30;
            }

            if(world.levelData != null)
            {
                if(world.levelData[1] > 0)
                {
                    // Halves live energy when the level gave an energy bonus.
                    stats[1] /= 2;
                }

                // Attack and defense go back to their base values, which drops the levelData
                // bonus.
                for(int i = 2; i < 4; ++i)
                {
                    stats[i] = baseStats[i];
                }
            }

            source = stats;
        }

        System.arraycopy(source, 0, data.stats, 0, stats.length);
        return data;
    }

    /**
     * Restores progression from data. The order matters: base values are copied from the loaded
     * numbers before any levelData is added.
     */
    public final void loadState(PlayerData data)
    {
        level = data.level;
        experience = data.experience;
        expToNext = data.expToNext;
        skillPoints = data.skillPoints;
        System.arraycopy(data.skillLevels, 0, upgradeLevels, 0, upgradeLevels.length);

        // evolved is rebuilt from the loaded levels. It is only ever set, never cleared.
        for(int i = 0; i < upgradeLevels.length; ++i)
        {
            if(upgradeLevels[i] > 4)
            {
                evolved[i] = true;
            }
        }

        System.arraycopy(data.skillUnlocked, 0, unlocked, 0, unlocked.length);
        pendingUpgrades = data.pendingUpgrades;
        System.arraycopy(data.maxStats, 0, maxStats, 0, maxStats.length);
        System.arraycopy(data.stats, 0, stats, 0, stats.length);
        // Base values match the saved numbers and exclude the levelData additions made below.
        System.arraycopy(maxStats, 0, baseMaxStats, 0, maxStats.length);
        System.arraycopy(stats, 0, baseStats, 0, stats.length);
        // In mode 0, levelData is added on top of the loaded maxima and both bars are refilled. In
        // mode 1, current health and energy are restored from the saved values. In other modes,
        // stats keep the saved stats values.
        if(world.mode == 0)
        {
            if(world.levelData != null)
            {
                maxStats[0] += world.levelData[0];
                maxStats[1] += world.levelData[1];
                stats[2] += world.levelData[2];
                stats[3] += world.levelData[3];
            }

            stats[0] = maxStats[0];
            stats[1] = maxStats[1];
        } else if(world.mode == 1)
        {
            stats[0] = data.stats[0];
            stats[1] = data.stats[1];
        }

        // At level 5, skills 1 and 2 are always opened, whatever data held.
        if(level == 5)
        {
            unlocked[1] = true;
            unlocked[2] = true;
        }

    }

    /**
     * Called every tick, but state changes only happen when display.advance() returns true. The
     * effect animation runs on every call.
     */
    public final void update()
    {
        if(display.advance())
        {
            // Counts advancing ticks while glowing, and turns it off on the seventh.
            if(glowing)
            {
                ++animTimer;
                if(animTimer > 6)
                {
                    glowing = false;
                    animTimer = 0;
                }
            }

            // Order matters here. A flinch with no health left is turned into a knockdown before the
            // next check, so it ends up in state 4, which leads to state 12 at step 10 instead of
            // starting state 3.
            if(flinching && stats[0] <= 0)
            {
                flinching = false;
                knockedDown = true;
            }

            // While state is 4 the flags stay set, because resetState does not clear them. A
            // flinch or knockdown that arrives mid-knockdown therefore starts once the knockdown
            // ends.
            if(flinching && state != 4)
            {
                state = 3;
                step = 0;
                flinching = false;
            }

            if(knockedDown && state != 4)
            {
                state = 4;
                step = 0;
                knockedDown = false;
            }

            // state holds the current action and step the tick within it. dir
            // picks row 0 or 1 of each frame table, and row 1 frame numbers are row 0 plus 16.
            switch(state)
            {
            case 0:
                // The stance alternates between its two frames and checks for item pickups each
                // tick.
                display.frame = stanceFrames[dir][step];
                step = step < 1 ? step + 1 : 0;
                applyPendingEffect();
                break;
            case 1:
                // A result of -1 ends the walk at once. A result of 0 flips moving, and the check
                // below ends the walk when moving is false.
                switch(display.moveStop(moveDir, 10))
                {
                case -1:
                    resetState();
                    break;
                case 0:
                    moving = !moving;
                }

                display.frame = walkFrames[dir][step];
                step = step < walkFrames[dir].length - 1 ? step + 1 : 0;
                applyPendingEffect();
                if(!moving)
                {
                    resetState();
                }
                break;
            case 2:
                // Even after switching, this tick still plays strike frame 0 and its hit, and step
                // becomes 1. State 6 therefore begins at its second frame.
                if(bonusPending)
                {
                    state = 6;
                    step = 0;
                    bonusPending = false;
                }

                display.frame = strikeFrames[dir][step];
                // The second branch hits at step 0 in every phase, and at step 1 when phase is 1
                // or more. The first branch hits only at step 3 in phase 2. Every successful hit
                // restores energy and moves the unit 1 in its facing direction.
                if((phase < 1 || step != 1) && step != 0)
                {
                    if(phase == 2 && step == 3)
                    {
                        if(world.tryHitGroup(1, 0, getAttackPower(-1)))
                        {
                            regenEnergy();
                        }

                        if(dir == 0)
                        {
                            display.moveStop(2, 1);
                        } else if(dir == 1)
                        {
                            display.moveStop(1, 1);
                        }
                    }
                } else
                {
                    if(world.tryHitGroup(0, 3, getAttackPower(-1)))
                    {
                        regenEnergy();
                    }

                    if(dir == 0)
                    {
                        display.moveStop(2, 1);
                    } else if(dir == 1)
                    {
                        display.moveStop(1, 1);
                    }
                }

                ++step;
                // startStrike can raise phase mid-chain. For example, a chain at phase 0 that is
                // raised to 1 after step 1 runs to step 3 instead of ending at step 2.
                switch(phase)
                {
                case 0:
                    if(step == 2)
                    {
                        resetState();
                    }
                    break;
                case 1:
                    if(step == 3)
                    {
                        resetState();
                    }
                    break;
                case 2:
                    if(step == 5)
                    {
                        resetState();
                    }
                }
                break;
            case 3:
                // On the first frame the unit is pushed by pushback against its facing. The flinch
                // ends after two frames.
                display.frame = flinchFrames[dir][step];
                if(step == 0)
                {
                    if(dir == 0)
                    {
                        display.moveStop(1, pushback);
                    } else if(dir == 1)
                    {
                        display.moveStop(2, pushback);
                    }
                }

                ++step;
                if(step == 2)
                {
                    resetState();
                }
                break;
            case 4:
                // Steps 1 to 4 slide the unit 20, 5, 10 and 5 in direction dir + 1, which is 40 in
                // total against its facing.
                if(step < 6)
                {
                    switch(step)
                    {
                    case 1:
                        display.moveStop(dir + 1, 20);
                        break;
                    case 2:
                        display.moveStop(dir + 1, 5);
                        break;
                    case 3:
                        display.moveStop(dir + 1, 10);
                        break;
                    case 4:
                        display.moveStop(dir + 1, 5);
                    }

                    display.frame = knockdownFrames[dir][step];
                }

                ++step;
                // At step 10, a unit with no health enters state 12. Otherwise it stands up
                // glowing.
                if(step == 10)
                {
                    if(stats[0] <= 0)
                    {
                        state = 12;
                        step = 0;
                    } else
                    {
                        glowing = true;
                        resetState();
                    }
                }
                break;
            case 5:
                try
                {
                    // Step 0 lunges 50 in the facing direction. startCounter enters here, while
                    // queueDodge can enter at step 1 and skip this.
                    if(step == 0)
                    {
                        if(dir == 0)
                        {
                            display.moveStop(2, 50);
                        } else if(dir == 1)
                        {
                            display.moveStop(1, 50);
                        }

                        display.frame = hitFrames[dir][step];
                    } else if(step == 1)
                    {
                        // A queued dodge enters at step 1. It plays the recover frame and hits
                        // with skill 0 power. It also pushes back unless the dodge came from
                        // startCounter (countering).
                        if(queued)
                        {
                            if(evolved[0] && !countering)
                            {
                                world.pushBack(dir);
                            }

                            display.frame = hitRecoverFrames[dir][step];
                            if(!freeAction)
                            {
                                world.tryHitGroup(1, 0, getAttackPower(0));
                            }

                            queued = false;
                        } else
                        {
                            display.frame = hitFrames[dir][step];
                            countering = false;
                        }
                    }

                    ++step;
                    if(step == hitFrames.length + 1)
                    {
                        // Clears countering before returning to stance.
                        if(countering)
                        {
                            countering = !countering;
                        }

                        resetState();
                    }
                } catch (Exception ignored)
                {
                }
                break;
            case 6:
                display.frame = castFrames[dir][step];
                // The condition reduces to step 2 without freeAction, so the hit lands on the
                // third frame with skill 1 power.
                if(step != 1 && step == 2 && !freeAction)
                {
                    world.tryHitGroup(1, 10, getAttackPower(1));
                }

                ++step;
                if(step != castFrames[dir].length)
                {
                    break;
                }

                // After the last frame the unit moves 21 in its facing direction. If armed[1] is
                // set, the cast plays once more facing the other way.
                display.moveStop(2 - dir * 1, 21);
                if(armed[1])
                {
                    switchStance(1);
                } else
                {
                    resetState();
                }
                break;
            case 7:
                // The unit moves 25 at steps 0, 2, 3 and 4, and 10 at step 5.
                display.frame = pounceFrames[dir][step];
                if(step == 0)
                {
                    display.moveStop(2 - dir * 1, 25);
                } else if(step == 2 || step == 3 || step == 4)
                {
                    display.moveStop(2 - dir * 1, 25);
                } else if(step == 5)
                {
                    display.moveStop(2 - dir * 1, 10);
                }

                // Hits land on steps 2 and 4. When evolved[2] is set, armed[2] is true only while
                // tryHitGroup runs.
                if((step == 2 || step == 4) && !freeAction)
                {
                    if(evolved[2])
                    {
                        armed[2] = true;
                    }

                    world.tryHitGroup(1, 10, getAttackPower(2));
                    if(armed[2])
                    {
                        armed[2] = false;
                    }
                }

                ++step;
                if(step == pounceFrames[dir].length)
                {
                    resetState();
                }
                break;
            case 8:
                // Fires effect 0 at the second frame with skill 3 power. It passes !freeAction
                // instead of skipping the call.
                display.frame = skillFrames[dir][step];
                if(step == 1)
                {
                    fireEffect(0, getAttackPower(3), !freeAction);
                }

                ++step;
                if(step == skillFrames[dir].length)
                {
                    resetState();
                }
                break;
            case 9:
                // The flash flag is set on every tick of this state. The cleanup below clears it.
                world.screenFlash = true;
                display.frame = ultimateFrames[dir][step];
                // Steps 2, 3 and 4 raise the unit by 15, 10 and 5, which is 30 in total. Step 6
                // lowers it by 20, and the final block lowers it by another 10, so it ends at its
                // starting height.
                if(step == 0 && !freeAction)
                    ;
                else
                if(step == 2 | step == 3 | step == 4)
                    display.setY(display.pos.y - (25 - step * 5));
                else
                if(step == 6)
                    display.setY(display.pos.y + 20);
                ++step;
                if(step == ultimateFrames[dir].length)
                {
                    // The effect always fires, with freeAction false, even for a free skill.
                    fireEffect(4, getAttackPower(4), false);
                    display.setY(display.pos.y + 10);
                    display.moveStop(2 - dir * 1, 20);
                    resetState();
                }
                break;
            case 10:
                // The unit moves in its facing direction: 30 at step 0, 10 at steps 4 and 5, and
                // 23 at step 6.
                display.frame = comboFrames[dir][step];
                if(step == 0)
                {
                    if(dir == 0)
                    {
                        display.moveStop(2, 30);
                    } else if(dir == 1)
                    {
                        display.moveStop(1, 30);
                    }
                } else if(step == 4 || step == 5)
                {
                    if(dir == 0)
                    {
                        display.moveStop(2, 10);
                    } else if(dir == 1)
                    {
                        display.moveStop(1, 10);
                    }
                } else if(step == 6)
                {
                    if(dir == 0)
                    {
                        display.moveStop(2, 23);
                    } else if(dir == 1)
                    {
                        display.moveStop(1, 23);
                    }
                }

                // Steps 1, 2, 3, 5 and 7 hit group 0 with skill 5 power, and step 8 hits group 1.
                // A free action makes no hits.
                if(step == 1 || step == 2 || step == 3 || step == 5 || step == 7 || step == 8)
                {
                    if(step == 8)
                    {
                        if(!freeAction && world.tryHitGroup(1, 10, getAttackPower(5)))
                            ;
                    } else if(!freeAction)
                    {
                        world.tryHitGroup(0, 10, getAttackPower(5));
                    }
                }

                ++step;
                if(step != comboFrames[dir].length)
                {
                    break;
                }

                // After the last frame the unit moves 21 in its facing direction. armed[5] replays
                // the combo once, facing the other way.
                display.moveStop(2 - dir * 1, 21);
                if(armed[5])
                {
                    switchStance(5);
                } else
                {
                    resetState();
                }
                break;
            case 11:
                world.screenFlash = true;
                // Steps 2 to 4 raise the unit by 30 in total, and step 6 lowers it by 30 and moves
                // it 21. Step 7 triggers world skill 1 when evolved[6] is set, otherwise skill 0.
                display.frame = finishFrames[dir][step];
                if(step == 1)
                    ;
                else
                if(step == 2 | step == 3 | step == 4)
                    display.setY(display.pos.y - (25 - step * 5));
                else
                if(step == 6)
                {
                    display.setY(display.pos.y + 30);
                    display.moveStop(2 - dir * 1, 21);
                } else
                if(step == 7 && !freeAction)
                    world.triggerSkill(evolved[6] ? 1 : 0);
                ++step;
                if(step == finishFrames[dir].length)
                {
                    resetState();
                }
                break;
            case 12:
                // setDefeated runs once. After that, step is held at 1, so later ticks do nothing.
                if(step == 0)
                {
                    world.setDefeated();
                    display.ready = false;
                }

                step = 1;
            }
        }

        // Once the effect stops and its mode is 4, the flash flag is cleared. State 11 keeps it
        // set because that state sets it on every tick.
        if(effect.isActive())
        {
            effect.animate();
        } else if(effect.mode == 4 && state != 11)
        {
            world.screenFlash = false;
        }

    }

    /**
     * A negative result from collectItems means nothing was collected.
     */
    private void applyPendingEffect()
    {
        int effectId = world.collectItems();
        if(effectId >= 0)
        {
            applyEffect(effectId);
        }

    }

    public final int startStrike(int startPhase)
    {
        // striking is set while a strike chain runs. A repeated call extends the chain by one phase,
        // up to phase 2. The return value is always 1.
        if(striking)
        {
            if(phase >= 2)
            {
                return 1;
            }

            ++phase;
        } else
        {
            state = 2;
            step = 0;
            striking = true;
            moving = false;
            phase = startPhase;
        }

        return 1;
    }

    /**
     * Returns -1 when the call is refused. Otherwise it returns the new moveDir.
     */
    public final int startMove(int direction)
    {
        // The call is refused while moving or striking, but the facing still follows the
        // direction. moveDir 2 faces row 0 and moveDir 1 faces row 1; other values keep dir.
        if(moving || striking)
        {
            moveDir = direction;
            if(moveDir == 2)
            {
                dir = 0;
            } else if(moveDir == 1)
            {
                dir = 1;
            }

            return -1;
        } else
        {
            state = 1;
            step = 0;
            moveDir = direction;
            if(moveDir == 2)
            {
                dir = 0;
            } else if(moveDir == 1)
            {
                dir = 1;
            }

            moving = true;
            striking = false;
            return moveDir;
        }
    }

    /**
     * Enters state 5 at step 0, so the lunge frame plays. Side 0 maps to moveDir 2 and side 1 to
     * moveDir 1. dir is set to side in every case.
     */
    public final void startCounter(int side)
    {
        countering = true;
        state = 5;
        step = 0;
        if(side == 0)
        {
            moveDir = 2;
        } else if(side == 1)
        {
            moveDir = 1;
        }

        dir = side;
    }

    /**
     * Does nothing until skill 0 is unlocked. The frame becomes the starting step, and only step 1
     * reads queued.
     */
    public final void queueDodge(int frame)
    {
        if(unlocked[0])
        {
            try
            {
                state = 5;
                step = frame;
                queued = true;
            } catch (Exception ignored)
            {
            }
        }

    }

    /**
     * Skill 0 to 5 uses table row skill + 1 and state 6 + skill, so skill 0 is the cast and skill
     * 5 is the finish. For example, skill 0 at upgrade level 1 costs 20 energy. A free call skips
     * both the unlock check and the energy cost.
     */
    public final void startSkill(int skill, boolean free)
    {
        if(skill > 5)
        {
            return;
        }

        if(!free)
        {
            if(!unlocked[skill + 1] || !spendEnergy(getScaledStat(skill + 1, 0)))
            {
                return;
            }
        }

        freeAction = free;
        state = 6 + skill;
        step = 0;
        // An evolved cast or combo is armed to repeat once in the opposite facing.
        if(evolved[1] && skill == 0 || evolved[5] && skill == 4)
        {
            armed[skill + 1] = true;
        }

    }

    /**
     * Returns to the first stance frame and clears movement, striking and phase. The flinching and
     * knockedDown flags are left set.
     */
    public final void resetState()
    {
        try
        {
            display.frame = stanceFrames[dir][0];
            state = 0;
            step = 0;
            moving = false;
            striking = false;
            phase = 0;
        } catch (Exception ignored)
        {
        }

    }

    /**
     * Math.abs(dir - 1) swaps dir between 0 and 1. The armed flag is cleared so the repeat happens
     * only once. Both cases show cast frame 0 first.
     */
    private void switchStance(int skill)
    {
        switch(skill)
        {
            case 1:
                dir = Math.abs(dir - 1);
                display.frame = castFrames[dir][0];
                state = 6;
                step = 0;
                armed[1] = false;
                break;

            case 5:
                dir = Math.abs(dir - 1);
                display.frame = castFrames[dir][0];
                state = 10;
                step = 0;
                armed[5] = false;
        }

    }

    public final int getExpBarWidth(int width)
    {
        return MainCanvas.scaleValue(experience, expToNext, width);
    }

    /**
     * A size above 10 gives a wide area that reaches size beyond each side. For example, bounds
     * (100, 50, 40, 60) with size 20 gives (80, 100, 80, 52). A smaller size gives a strip 7 high
     * near the bottom edge, shifted 20 right when dir is 0.
     */
    public final Rect hitbox(int size)
    {
        Rect bounds = display.getBounds();
        if(size > 10)
        {
            bounds.setBounds(bounds.x - size, bounds.y + bounds.height - size / 2, bounds.width + size * 2, size + 32);
        } else
        {
            int offset = dir == 0 ? 20 : 0;
            bounds.setBounds(bounds.x + offset, bounds.y + bounds.height - 9, bounds.width - 20, 7);
        }

        return bounds;
    }

    /**
     * During a knockdown this returns an empty box at the origin. Otherwise it returns the bottom
     * band of the bounds, 10 high.
     */
    public final Rect getStatusBox()
    {
        Rect bounds = display.getBounds();
        if(state == 4)
        {
            bounds.setBounds(0, 0, 0, 0);
        } else
        {
            bounds.setBounds(bounds.x, bounds.y + bounds.height - 10, bounds.width, 10);
        }

        return bounds;
    }

    /**
     * Always returns the bottom band, 10 high, including during a knockdown.
     */
    public final Rect getTargetBox()
    {
        Rect bounds;
        (bounds = display.getBounds()).setBounds(bounds.x, bounds.y + bounds.height - 10, bounds.width, 10);
        return bounds;
    }

}
