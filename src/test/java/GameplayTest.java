/*
 * End-to-end play through MicroEmulator with a live phone: keys go through the emulator's display,
 * and each Phone.press waits out two frames of the MIDlet's own loop so assertions read statics
 * between frames. Most tests start with saves wiped, use newGame to reach the overworld, and then
 * walk, fight, shop or use menus. meetBoss and fight carry a boss battle through to its results.
 * switchOff runs after every test to stop the loop, so the next Phone.start has the MIDlet thread
 * to itself, and the save test calls it mid-test before a restart that keeps the record store.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** One short test for each thing a player does, played with the phone's keys through the emulator. */
public class GameplayTest extends PhonePlay
{
    @After
    public void switchOff() throws Exception
    {
        // exitRequested is the same flag bench uses to stop the loop; the join waits up to 5
        // seconds for the MIDlet thread to end.
        phone.canvas.exitRequested = true;
        phone.thread().join(5000);
    }

    /** From the title, new game through the six story screens to the overworld. */
    void newGame() throws Exception
    {
        phone.title();
        // The first OK picks New Game and six more turn the story screens; the wait ends at
        // gameState 4, the overworld.
        phone.press(OK, OK, OK, OK, OK, OK, OK);
        phone.until(() -> RpgCanvas.gameState == 4);
    }

    /** Attacks with every hero, at whichever enemy the cursor starts on, until the results show. */
    void fight() throws Exception
    {
        // Bounded at 100 turns. It stops once gameState leaves 3, or once all three enemies are
        // under 1 HP, since no command menu follows then.
        for (int turn = 0; turn < 100 && RpgCanvas.gameState == 3; turn++)
        {
            phone.heroTurn();
            if (RpgCanvas.battleUnits[0][1] < 1 && RpgCanvas.battleUnits[1][1] < 1 && RpgCanvas.battleUnits[2][1] < 1)
                return;
            // Two OKs pick the first command and confirm the target the cursor starts on.
            phone.press(OK, OK);
        }
    }

    /** Walks up onto a boss's tile, turns its dialogue, and fights it from 1 HP to the results. */
    void meetBoss(int map, int x, int dialogue, int lines, int hp) throws Exception
    {
        // Each boss gets a fresh phone and new game, then the player is placed at (x, 5) on screen
        // tile (4, 3), so that UP steps onto the boss's tile.
        phone = Phone.start(false);
        newGame();
        phone.place(map, x, 5, 4, 3);
        phone.press(UP);
        phone.until(() -> RpgCanvas.screenState == dialogue);
        for (int i = 0; i < lines; i++)
            phone.press(OK);
        phone.until(() -> RpgCanvas.gameState == 3);
        // The middle slot must hold the boss's full HP, which is then cut to 1 so the party's
        // attacks finish it quickly.
        assertEquals(hp, RpgCanvas.battleUnits[1][1]);
        RpgCanvas.battleUnits[1][1] = 1;
        fight();
    }

    @Test
    public void startShowsTheSplashThenTheTitleMenu() throws Exception
    {
        phone = Phone.start(false);
        // Phone.start returns once the canvas is current, while screenState is still 0; title then
        // waits for state 9.
        assertEquals(0, RpgCanvas.screenState);
        phone.title();
        phone.press(DOWN, DOWN);
        assertEquals(2, RpgCanvas.cursor);
        phone.press(UP);
        assertEquals(1, RpgCanvas.cursor);
        // A pause and resume runs startApp again, and the one repaint loop goes on alone.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        phone.frames(2);
        // Threads with GameMidlet.run in their stack are the repaint loop, and exactly one may
        // remain after the two frames.
        assertEquals(1, Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.toString(stack).contains("GameMidlet.run")).count());
    }

    @Test
    public void newGameTellsSixStoryScreensThenStartsBesideTheCapital() throws Exception
    {
        phone = Phone.start(false);
        phone.title();
        phone.press(OK);
        // The first OK opens story screen 11. Five more stay in gameState 0, and the sixth starts
        // the map at tile (27, 53).
        assertEquals(11, RpgCanvas.screenState);
        phone.press(OK, OK, OK, OK, OK);
        assertEquals(0, RpgCanvas.gameState);
        phone.press(OK);
        phone.until(() -> RpgCanvas.gameState == 4);
        assertEquals(27, Phone.x());
        assertEquals(53, Phone.y());
    }

    @Test
    public void helpShowsThreePagesThenTheTitle() throws Exception
    {
        phone = Phone.start(false);
        phone.title();
        phone.press(DOWN, DOWN, OK);
        // Help is screenState -1 and tabIndex counts its pages from 0 to 2; OK on the last page
        // returns to title 9 with tabIndex back at 0.
        assertEquals(-1, RpgCanvas.screenState);
        phone.press(OK, OK);
        assertEquals(2, phone.canvas.tabIndex);
        phone.press(OK);
        assertEquals(9, RpgCanvas.screenState);
        assertEquals(0, phone.canvas.tabIndex);
    }

    @Test
    public void loadFromTheTitleWithAndWithoutASave() throws Exception
    {
        phone = Phone.start(false);
        phone.title();
        phone.press(DOWN, OK);
        // With no save, Load shows screen -2, and OK returns to the title.
        assertEquals(-2, RpgCanvas.screenState);
        phone.press(OK);
        assertEquals(9, RpgCanvas.screenState);

        phone.press(UP);
        newGame();
        // The field menu saves at (27, 53), the player steps LEFT to 26, and the menu's title
        // option leads back to the title. Load there must restore x 27 in gameState 2.
        phone.press(OK, DOWN, DOWN, DOWN, DOWN, OK, OK, OK, BACK);
        phone.press(LEFT);
        assertEquals(26, Phone.x());
        phone.press(OK, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, OK, OK);
        assertEquals(9, RpgCanvas.screenState);
        phone.press(DOWN, OK);
        assertEquals(27, Phone.x());
        assertEquals(2, RpgCanvas.gameState);
    }

    @Test
    public void exitEndsTheMidletAndItsLoop() throws Exception
    {
        phone = Phone.start(false);
        phone.title();
        // The fourth title option ends the MIDlet: its thread must stop within 3 seconds, leaving
        // the emulator's launcher as the current MIDlet.
        phone.press(DOWN, DOWN, DOWN, OK);
        phone.thread().join(3000);
        assertFalse(phone.thread().isAlive());
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void walkingMovesOneTileScrollsAndStopsAtBlockingTiles() throws Exception
    {
        phone = Phone.start(false);
        newGame();
        // Two LEFT steps from 27 reach x 25 on screen column 1. KEY_NUM4 moves left like LEFT, and
        // the next step scrolls so mapOffsetX becomes 22; further steps stop at x 22.
        phone.press(LEFT, LEFT);
        assertEquals(25, Phone.x());
        assertEquals(1, RpgCanvas.tileCol);
        phone.press(Canvas.KEY_NUM4, LEFT);
        assertEquals(23, Phone.x());
        assertEquals(22, RpgCanvas.mapOffsetX);
        phone.press(LEFT, LEFT);
        assertEquals(22, Phone.x());

        // On map 1, LEFT from (9, 20) is blocked, and KEY_NUM2 moves up to y 19.
        phone.place(1, 9, 20, 3, 6);
        phone.press(LEFT);
        assertEquals(9, Phone.x());
        phone.press(Canvas.KEY_NUM2);
        assertEquals(19, Phone.y());
    }

    @Test
    public void afterTwentyStepsAStepMayOpenABattleWithTheRegionsEnemies() throws Exception
    {
        phone = Phone.start(false);
        newGame();
        // Alternating LEFT and RIGHT keeps the player near the start. No battle may open before
        // step 20, 120 steps bound the wait, and the enemies must be types 0, 1 or 12.
        for (int step = 0; step < 120 && RpgCanvas.gameState == 4; step++)
        {
            phone.press(step % 2 == 0 ? LEFT : RIGHT);
            assertTrue(step >= 20 || RpgCanvas.gameState == 4);
        }
        phone.until(() -> RpgCanvas.gameState == 3);
        for (int i = 0; i < 3; i++)
            assertTrue(RpgCanvas.battleUnits[i][0] == 0 || RpgCanvas.battleUnits[i][0] == 1 || RpgCanvas.battleUnits[i][0] == 12);
    }

    @Test
    public void aBattleIsWonAndAKeyReturnsToTheMap() throws Exception
    {
        phone = Phone.start(false);
        newGame();
        // Setting gameState 0 with screenState 20 must lead into battle state 3.
        RpgCanvas.gameState = 0;
        RpgCanvas.screenState = 20;
        phone.until(() -> RpgCanvas.gameState == 3);
        int gold = RpgCanvas.gold;
        fight();
        // A win must give hero 0 experience and either gold or a potion; OK on the results returns
        // to the map.
        assertTrue(RpgCanvas.unitStats[0][2] > 0);
        assertTrue(RpgCanvas.gold > gold || RpgCanvas.potionCounts[0] > 0);
        phone.press(OK);
        assertEquals(4, RpgCanvas.gameState);
    }

    @Test
    public void theCapitalsInnAndShopThenLeaveBesideTheDoor() throws Exception
    {
        phone = Phone.start(false);
        newGame();
        // With hero 0 at 1 HP, UP enters the capital. The inn costs 15 (250 to 235) and refills
        // HP, a purchase then costs 10, and leaving puts the player back at (27, 53).
        RpgCanvas.unitStats[0][0] = 1;
        phone.press(UP);
        assertEquals(1, RpgCanvas.gameState);
        phone.press(OK, OK);
        assertEquals(235, RpgCanvas.gold);
        assertEquals(RpgCanvas.unitMaxStats[0][0], RpgCanvas.unitStats[0][0]);
        phone.press(DOWN, OK, OK, OK);
        assertEquals(1, RpgCanvas.equipmentCounts[0]);
        assertEquals(225, RpgCanvas.gold);
        phone.press(BACK, BACK, DOWN, DOWN, DOWN, OK);
        assertEquals(4, RpgCanvas.gameState);
        assertEquals(27, Phone.x());
        assertEquals(53, Phone.y());
    }

    @Test
    public void fieldMenuStatusAndEquipmentThenBackToTheMap() throws Exception
    {
        phone = Phone.start(false);
        newGame();
        // Equipping weapon 1 from stock adds 5 attack and leaves one of item 0 in stock; armour 10
        // then adds 6 defence and is read from bits 5 to 9.
        RpgCanvas.equipmentCounts[1] = 1;
        int attack = RpgCanvas.unitMaxStats[0][2];
        // In the status screen, RIGHT moves the cursor to hero 1.
        phone.press(OK, OK, RIGHT);
        assertEquals(1, RpgCanvas.cursor);
        phone.press(BACK, DOWN, DOWN, DOWN, OK, OK, DOWN, OK);
        assertEquals(1, RpgCanvas.equipped[0] >> 10);
        assertEquals(attack + 5, RpgCanvas.unitMaxStats[0][2]);
        assertEquals(1, RpgCanvas.equipmentCounts[0]);
        RpgCanvas.equipmentCounts[10] = 1;
        int defence = RpgCanvas.unitMaxStats[0][3];
        phone.press(DOWN, OK, DOWN, OK);
        assertEquals(10, RpgCanvas.equipped[0] >> 5 & 31);
        assertEquals(defence + 6, RpgCanvas.unitMaxStats[0][3]);
        phone.press(BACK, BACK);
        assertEquals(4, RpgCanvas.gameState);
    }

    @Test
    public void doorsChestsExitsAndTheLockedDoor() throws Exception
    {
        phone = Phone.start(false);
        newGame();
        // The door at (44, 32) leads to map 1 at (9, 20). The chest beside (14, 13) gives item 8
        // once with a message, and a later RIGHT neither moves the player nor gives another.
        phone.place(0, 44, 32, 4, 6);
        phone.walk(UP, 1, 9, 20);

        phone.place(1, 14, 13, 4, 4);
        phone.press(RIGHT);
        assertEquals(1, RpgCanvas.equipmentCounts[8]);
        assertTrue(RpgCanvas.showItemMessage);
        phone.press(OK, RIGHT);
        assertEquals(14, Phone.x());
        assertEquals(1, RpgCanvas.equipmentCounts[8]);

        phone.place(1, 9, 20, 3, 6);
        phone.walk(DOWN, 0, 44, 32);

        // Without flag 8, the door at (10, 30) keeps the player in place and shows a message with
        // lastDropItem 9.
        phone.place(0, 10, 30, 4, 6);
        phone.walk(UP, 0, 10, 30);
        assertTrue(RpgCanvas.showItemMessage);
        assertEquals(9, RpgCanvas.lastDropItem);
    }

    @Test
    public void theDragonGivesTheSwordAndUnlocksTheDoor() throws Exception
    {
        // Dragon: map 2 at x 14, dialogue 25 of 4 lines, 2000 HP. The win brings hero 0 to 300,
        // and screen 30 leads into a town with item 4 and flag 8.
        meetBoss(2, 14, 25, 4, 2000);
        assertEquals(300, RpgCanvas.unitStats[0][2]);
        phone.press(OK);
        assertEquals(30, RpgCanvas.screenState);
        phone.press(OK, OK, OK);
        phone.until(() -> RpgCanvas.gameState == 1);
        assertEquals(1, RpgCanvas.equipmentCounts[4]);
        assertEquals(8, RpgCanvas.questFlags & 8);
        phone.press(OK, OK, DOWN, DOWN, DOWN, OK, OK);
        assertEquals(0, RpgCanvas.screenState);
    }

    @Test
    public void theFinalBossEndsInTheEndingThenTheSplash() throws Exception
    {
        // Final boss: map 4 at x 27, dialogue 40 of 10 lines, 5000 HP. The ending runs screens 51
        // to 59 and then the title shows.
        meetBoss(4, 27, 40, 10, 5000);
        phone.press(OK);
        assertEquals(51, RpgCanvas.screenState);
        phone.press(OK, OK, OK, OK, OK, OK, OK);
        assertEquals(59, RpgCanvas.screenState);
        phone.press(OK, OK);
        phone.title();
    }

    @Test
    public void theSaveOutlivesARestartOfThePhone() throws Exception
    {
        phone = Phone.start(false);
        newGame();
        // Saves at x 26 with 777 gold, then switchOff ends the loop before a restart that keeps
        // the record store.
        phone.press(LEFT);
        RpgCanvas.gold = 777;
        phone.press(OK, DOWN, DOWN, DOWN, DOWN, OK, OK);
        switchOff();

        phone = Phone.start(true);
        // The new game resets gold to 250, and loading from the field menu must restore 777 and
        // (26, 53).
        newGame();
        assertEquals(250, RpgCanvas.gold);
        phone.press(OK, DOWN, DOWN, DOWN, DOWN, DOWN, OK, OK);
        assertEquals(2, RpgCanvas.gameState);
        assertEquals(0, RpgCanvas.screenState);
        assertEquals(26, Phone.x());
        assertEquals(53, Phone.y());
        assertEquals(777, RpgCanvas.gold);
    }
}
