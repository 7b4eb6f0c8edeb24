/*
 * Starts the emulator once for the class, builds battles, heroes and enemies directly from the
 * game's classes, and checks the numeric rules. These cover text wrapping, scaling, saving and
 * loading progress, levelling, stat spending, skill costs, enemy stats per stage and type, and
 * story script parsing. world, hero and enemy are fixture builders that share the blank hero
 * images made in start, so start must run before any of them.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on the game's own classes inside the running emulator. */
public class RulesTest extends GameDriver {

    /**
     * These 32 blank 40 by 44 frames feed every hero Animation built by hero().
     */
    private static Image[] heroImages;

    @BeforeClass
    public static void start() throws Exception {
        startGame();
        // The frames are created after startGame because Image.createImage needs the running
        // emulator behind lcdui.
        heroImages = new Image[32];
        for (int i = 0; i < heroImages.length; i++) {
            heroImages[i] = Image.createImage(40, 44);
        }
    }

    /**
     * Mode and stage are set before the hero is built, since his construction reads them: world(1,
     * 0) yields a level 5 hero.
     */
    private static BattleScreen world(int mode, int stage) {
        BattleScreen world = new BattleScreen();
        world.mode = mode;
        world.stage = stage;
        world.player = hero(world);
        return world;
    }

    private static BattleUnit hero(BattleScreen world) {
        return new BattleUnit(world, new Animation(heroImages, BattleScreen.heroOffsets, 2, 80, 150, 100));
    }

    private static Enemy enemy(BattleScreen world, int type) {
        // A 468-byte offset table and one blank frame give Enemy an Animation without real art;
        // the tests vary only the type and the world.
        byte[] offsets = new byte[468];
        Animation a = new Animation(type, new Image[]{Image.createImage(50, 40)}, offsets, 20, 150, 100);
        return new Enemy(world, a, type, 0);
    }

    /**
     * Lines break at spaces so that none exceeds 24 characters: "Stage 1. More enemies" is 21
     * characters, and adding " are" would make 25. A single word longer than 24 stays whole on its
     * own line. The timeout fails the test instead of letting it hang if wrapping never ends.
     */
    @Test(timeout = 10000)
    public void wrapTextBreaksAtSpacesWithin24Characters() {
        String[] lines = MainCanvas.wrapText("Stage 1. More enemies are waiting ahead.");
        assertArrayEquals(new String[]{"Stage 1. More enemies", "are waiting ahead."}, lines);
        assertArrayEquals(new String[]{"short"}, MainCanvas.wrapText("short"));
        assertArrayEquals("a word over 24 characters keeps its line",
                new String[]{"Mail", "support@brightplay.example,", "we will be always there"},
                MainCanvas.wrapText("Mail support@brightplay.example, we will be always there"));
    }

    /**
     * The expected values follow a * c / b, so 150 * 26 / 300 = 13 and 500 * 100 / 1000 = 50, and
     * a zero value gives 0.
     */
    @Test
    public void scaleValueKeepsTheProductSmall() {
        assertEquals(13, MainCanvas.scaleValue(150, 300, 26));
        assertEquals(50, MainCanvas.scaleValue(500, 1000, 100));
        assertEquals(0, MainCanvas.scaleValue(0, 300, 26));
    }

    /**
     * Saving slot 1 twice must keep only the later stage, 8. Loading fills and returns the shared
     * Soul.playerData itself, not a new object. Slot 0 holds nothing and loads as null.
     */
    @Test
    public void saveThenLoadGivesTheSameProgress() {
        PlayerData data = new PlayerData();
        data.stage = 7;
        data.level = 4;
        data.experience = 33;
        data.expToNext = 300;
        data.skillPoints = 2;
        data.pendingUpgrades = 1;
        data.skillLevels[3] = 5;
        data.skillUnlocked[3] = true;
        data.maxStats[1] = 60;
        data.stats[2] = 26;
        MainCanvas.saveData(1, data);
        data.stage = 8;
        MainCanvas.saveData(1, data);
        PlayerData loaded = MainCanvas.loadData(1);
        assertSame(Soul.playerData, loaded);
        assertEquals(8, loaded.stage);
        assertEquals(4, loaded.level);
        assertEquals(33, loaded.experience);
        assertEquals(300, loaded.expToNext);
        assertEquals(2, loaded.skillPoints);
        assertEquals(1, loaded.pendingUpgrades);
        assertEquals(5, loaded.skillLevels[3]);
        assertTrue(loaded.skillUnlocked[3]);
        assertEquals(60, loaded.maxStats[1]);
        assertEquals(26, loaded.stats[2]);
        assertNull("slot 0 reads nothing", MainCanvas.loadData(0));
    }

    /**
     * A level 1 hero levels up only with enough experience. With 60 experience, 10 remains
     * afterwards, so the first level costs 50 and the next threshold becomes 100. The level raises
     * max health to 320 and refills health, and it grants 2 skill points and 1 pending upgrade.
     */
    @Test
    public void levelUpNeedsExperienceAndHealthAndUnlocksSkills() {
        BattleUnit hero = world(0, 0).player;
        assertEquals(1, hero.level);
        assertFalse(hero.levelUp());
        hero.experience = 60;
        assertTrue(hero.levelUp());
        assertEquals(2, hero.level);
        assertEquals(10, hero.experience);
        assertEquals(100, hero.expToNext);
        assertEquals(320, hero.maxStats[0]);
        assertEquals(320, hero.stats[0]);
        assertEquals(55, hero.maxStats[1]);
        assertEquals(22, hero.stats[2]);
        assertEquals(2, hero.skillPoints);
        assertEquals(1, hero.pendingUpgrades);
        hero.experience = 100;
        hero.stats[0] = 0;
        // Even with enough experience, zero health blocks the level up.
        assertFalse("no level up without health", hero.levelUp());
        hero.stats[0] = 1;
        assertTrue(hero.levelUp());
        // Reaching level 3 unlocks skill slot 1 but not slot 2.
        assertTrue(hero.unlocked[1]);
        assertFalse(hero.unlocked[2]);
        assertEquals(5, world(1, 0).player.level);
    }

    @Test
    public void applyBonusSpendsOnePointPerStat() {
        // Three calls use up the three points, and index 1 raises the energy maximum from 50 to
        // 55. The fourth call comes with no points left, and stats[3] is expected to read 10 after
        // it.
        BattleUnit hero = world(0, 0).player;
        hero.skillPoints = 3;
        hero.applyBonus(0);
        assertEquals(315, hero.maxStats[0]);
        hero.applyBonus(1);
        assertEquals(55, hero.maxStats[1]);
        hero.applyBonus(2);
        assertEquals(21, hero.stats[2]);
        assertEquals(0, hero.skillPoints);
        hero.applyBonus(3);
        assertEquals(10, hero.stats[3]);
    }

    @Test
    public void upgradeStatNeedsAPointAndAnUnlockedSlotAndEvolvesAtFive() {
        // Each upgrade spends one pending upgrade on an unlocked slot. Slot 0 starts unlocked at
        // level 1, while slot 1 is locked and stays at 1. Level 5 sets evolved, and levels stop at
        // 20. From 30 pending, 19 are spent to reach 20, leaving 11. With none pending, the newly
        // unlocked slot 2 also stays at 1.
        BattleUnit hero = world(0, 0).player;
        hero.pendingUpgrades = 30;
        hero.upgradeStat(1);
        assertEquals("locked", 1, hero.upgradeLevels[1]);
        for (int i = 0; i < 3; i++) {
            hero.upgradeStat(0);
        }
        assertEquals(4, hero.upgradeLevels[0]);
        assertFalse(hero.evolved[0]);
        hero.upgradeStat(0);
        assertTrue(hero.evolved[0]);
        for (int i = 0; i < 20; i++) {
            hero.upgradeStat(0);
        }
        assertEquals(20, hero.upgradeLevels[0]);
        assertEquals(11, hero.pendingUpgrades);
        hero.pendingUpgrades = 0;
        hero.unlocked[2] = true;
        hero.upgradeStat(2);
        assertEquals(1, hero.upgradeLevels[2]);
    }

    @Test
    public void startSkillSpendsEnergyOnlyWhenUnlockedAndAffordable() {
        // Skill 0 needs slot 1 unlocked; it puts the hero in state 6 and takes energy from 50 to
        // 30. Skill 1 needs slot 2; it takes energy from 30 to 0 and uses state 7. At 0 energy,
        // skill 1 is refused unless the second argument is true, and then it starts with energy
        // still at 0.
        BattleUnit hero = world(0, 0).player;
        hero.startSkill(0, false);
        assertEquals("locked", 0, hero.state);
        assertEquals(50, hero.stats[1]);
        hero.unlocked[1] = true;
        hero.startSkill(0, false);
        assertEquals(6, hero.state);
        assertEquals(30, hero.stats[1]);
        hero.resetState();
        hero.unlocked[2] = true;
        hero.startSkill(1, false);
        assertEquals(0, hero.stats[1]);
        assertEquals(7, hero.state);
        hero.resetState();
        hero.startSkill(1, false);
        assertEquals("not enough energy", 0, hero.state);
        hero.startSkill(1, true);
        assertEquals(7, hero.state);
        assertEquals(0, hero.stats[1]);
    }

    @Test
    public void enemyStatsGrowWithTheStageAndBossesAreStronger() {
        // Type 5 has 100 health at stage 0 and 250 at stage 3, so it gains 50 per stage; stats[2]
        // goes from 15 to 39. In mode 1 stage 3 counts as 1, giving 150. Type 0 at stage 3 is
        // aggressive with 540 health and 70 in stats[2], but at stage 4 it is not and has 300.
        // Type 3 gains 40 health per stage.
        Enemy grunt = enemy(world(0, 0), 5);
        assertEquals(100, grunt.maxStats[0]);
        assertEquals(100, grunt.stats[0]);
        assertEquals(15, grunt.stats[2]);
        assertFalse(grunt.aggressive);
        Enemy later = enemy(world(0, 3), 5);
        assertEquals(250, later.stats[0]);
        assertEquals(39, later.stats[2]);
        assertEquals("pass mode halves the stage", 150, enemy(world(1, 3), 5).stats[0]);
        Enemy boss = enemy(world(0, 3), 0);
        assertTrue(boss.aggressive);
        assertEquals(540, boss.stats[0]);
        assertEquals(70, boss.stats[2]);
        Enemy notBoss = enemy(world(0, 4), 0);
        assertFalse(notBoss.aggressive);
        assertEquals(300, notBoss.stats[0]);
        assertTrue(enemy(world(0, 7), 12).aggressive);
        assertEquals(100 + 40 * 7, enemy(world(0, 7), 3).stats[0]);
    }

    @Test
    public void enemyMoveWithoutASetLengthEnds() {
        // An enemy in state 1, with a ready animation and no cycle length set, returns to state 0
        // on its next update instead of staying in state 1.
        Enemy moving = enemy(world(0, 0), 5);
        moving.display.cycle = 0;
        moving.display.ready = true;
        moving.state = 1;
        moving.update();
        assertEquals("back to patrol", 0, moving.state);
    }

    @Test
    public void enemyDefenseCountsAgainAfterTheHerosSkill() {
        // While the hero is in state 7, the state skill 1 puts him in, refreshDefense yields 0;
        // once he leaves it, the enemy's full defense returns.
        BattleScreen world = world(0, 3);
        Enemy grunt = enemy(world, 5);
        int defense = grunt.stats[3];
        assertTrue(defense > 0);
        world.player.state = 7;
        assertEquals(0, grunt.refreshDefense());
        world.player.state = 0;
        assertEquals(defense, grunt.refreshDefense());
    }

    @Test
    public void scriptLinesGivePortraitIdsBySide() throws Exception {
        StoryScene scene = new StoryScene();
        // parseScript is private, so it is reached through reflection.
        Method parse = StoryScene.class.getDeclaredMethod("parseScript", String.class);
        parse.setAccessible(true);
        // The second id of each pair comes from the name in parentheses: Kate gives 2 and Yao
        // gives 3. An unknown name, or a line without the parentheses, gives -1. The stored dialog
        // text keeps everything from the bracketed name on. The static uniqueCharIds holds the
        // distinct ids of all four lines in ascending order.
        parse.invoke(scene, "(0/Kate)[Lucy]Hello there.\n(1/Yao)[Monster]Grr.\n(0/Nobody)[Leo]Who?\n[Yao]Me.\n");
        assertEquals(4, scene.lineCount);
        assertArrayEquals(new int[]{9, 2}, scene.lineRefs[0]);
        assertArrayEquals(new int[]{15, 3}, scene.lineRefs[1]);
        assertArrayEquals(new int[]{11, -1}, scene.lineRefs[2]);
        assertArrayEquals("a line without (S/Name) keeps the side", new int[]{15, -1}, scene.lineRefs[3]);
        assertArrayEquals(new int[]{2, 3, 9, 11, 15}, StoryScene.uniqueCharIds);
        assertEquals("[Lucy]Hello there.", scene.dialogLines[0]);
    }
}
