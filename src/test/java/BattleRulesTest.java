/*
 * Battle rules checked on a bench phone whose repaint thread is stopped. Each test sets RpgCanvas
 * statics directly, calls battle methods such as performAttack, endTurn, grantRewards and
 * applyItem, and reads back the statics they leave. The battle helper fills the three enemy slots
 * and sorts turns, and bench gives a fresh phone with a new party before every test. Key-driven
 * tests go through Phone.press, which paints two frames per key, so both state and screen pixels
 * can be checked afterwards.
 */
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules a battle rests on, played frame by frame on a bench phone. */
public class BattleRulesTest extends PhonePlay
{
    /**
     * Phone.bench starts the emulator with wiped saves and zeroed statics, stops its loop and
     * builds the party, so each test begins from the same state.
     */
    @Before
    public void bench() throws Exception
    {
        phone = Phone.bench();
        canvas = phone.canvas;
    }

    /** A battle against three enemies of one type with the given HP, hero 0 choosing a command. */
    void battle(int type, int hp0, int hp1, int hp2)
    {
        // Each battleUnits row is one enemy: column 0 holds the type, column 1 the HP and column 2
        // its own index i. An HP of 0 gives a fallen enemy for the turn and cursor tests.
        int[] hp = {hp0, hp1, hp2};
        for (int i = 0; i < 3; i++)
        {
            RpgCanvas.battleUnits[i][0] = (short) type;
            RpgCanvas.battleUnits[i][1] = (short) hp[i];
            RpgCanvas.battleUnits[i][2] = (short) i;
        }
        // Sprites load and turns are sorted before screenState and cursor go to 0, with gameState
        // 3, which these tests use as the battle state.
        canvas.loadBattleSprites((short) 0, (short) 0);
        canvas.sortTurnOrder();
        RpgCanvas.screenState = RpgCanvas.cursor = 0;
        RpgCanvas.gameState = 3;
    }

    @Test
    public void damageRollsStayInTheirRanges()
    {
        battle(0, 30, 30, 30);
        // Sets the 3-bit field at bits 6 to 8 of hero 0's flags to 3 before 300 random rolls, so
        // each range below is checked over many draws.
        RpgCanvas.statusFlags[0] = 3 << 6;
        for (int i = 0; i < 300; i++)
        {
            // menuState is written again before each call because performAttack leaves its own
            // value there; the enemy loop below reads that value back.
            RpgCanvas.menuState = 3;
            canvas.performAttack();
            // A command of 3 in the low bits must deal 0 to 3 * 31 = 93 damage.
            assertTrue(canvas.pendingDamage >= 0 && canvas.pendingDamage <= 3 * (28 + 3));
            // (2 << 7) + 3 = 259 puts 2 in the bits from 7 up; that move must deal 11 to 32.
            RpgCanvas.menuState = (2 << 7) + 3;
            canvas.performAttack();
            assertTrue(canvas.pendingDamage >= 11 && canvas.pendingDamage < 33);
        }
        // (3 << 4) + 3 = 51 makes unit 3, the first enemy slot, the actor, so the loop below rolls
        // enemy moves.
        RpgCanvas.screenState = (3 << 4) + 3;
        // Every hero gets 2 in the field at bits 3 to 5, the same field the guard test reads.
        for (int i = 0; i < 3; i++)
            RpgCanvas.statusFlags[i] = 2 << 3;
        RpgCanvas.unitStats[1][0] = 0;
        for (int i = 0; i < 300; i++)
        {
            canvas.performAttack();
            assertTrue((RpgCanvas.menuState & 7) != 1);
            // When the enemy's move has 2 above bit 7, damage is 2 * roll + 5, so it is unwound
            // first: damage 9 gives roll 2. Either way the roll must lie between 0 and 6.
            int roll = RpgCanvas.menuState >> 7 == 2 ? (canvas.pendingDamage - 5) / 2 : canvas.pendingDamage;
            assertTrue(roll >= 0 && roll <= 3 * (4 - 2));
        }
    }

    @Test
    public void turnsGoFastestFirstAndPassOverTheFallen()
    {
        // Type 8 enemies with the middle one at 0 HP. The expected order puts enemy slots 3, 4, 5
        // first and then heroes 2, 0, 1, and the first actor lands in screenState as 3 << 4 = 48.
        battle(8, 50, 0, 50);
        canvas.sortTurnOrder();
        assertArrayEquals(new int[] {3, 4, 5, 2, 0, 1}, RpgCanvas.turnOrder);
        assertEquals(3 << 4, RpgCanvas.screenState);
        // Hero 0 acting and hero 1 down: endTurn must pass over 1, the last entry of the order,
        // and wrap round to unit 3.
        RpgCanvas.unitStats[1][0] = 0;
        RpgCanvas.screenState = 0;
        canvas.endTurn();
        assertEquals(3 << 4, RpgCanvas.screenState);
        // After 3 comes 4, the fallen enemy, so it is passed over and 5 acts: 5 << 4 = 80.
        canvas.endTurn();
        assertEquals(5 << 4, RpgCanvas.screenState);
    }

    @Test
    public void aWinSharesExperienceCreditsKillsLevelsUpAndDrops() throws Exception
    {
        // Three type 3 enemies at 0 HP make grantRewards pay out a win, with hero 0 holding 1
        // experience and hero 1 down.
        battle(3, 0, 0, 0);
        RpgCanvas.experience[0] = 1;
        RpgCanvas.unitStats[1][0] = 0;
        int gold = RpgCanvas.gold;
        canvas.grantRewards();
        // Hero 0 must end at 40 in column 2 and 2 in column 3; fallen hero 1 gets nothing, and
        // hero 2 gets 20 and 1.
        assertEquals(40, RpgCanvas.unitStats[0][2]);
        assertEquals(2, RpgCanvas.unitStats[0][3]);
        assertEquals(0, RpgCanvas.unitStats[1][2]);
        assertEquals(20, RpgCanvas.unitStats[2][2]);
        assertEquals(1, RpgCanvas.unitStats[2][3]);
        // The drop is random: either gold rises by 2 to 5 or one of potion 0 is given.
        assertTrue(RpgCanvas.gold - gold >= 2 && RpgCanvas.gold - gold <= 5 || RpgCanvas.potionCounts[0] == 1);
        // One painted frame must bring the experience array into line with column 2 for each hero.
        phone.frames(1);
        assertArrayEquals(new short[] {40, 0, 20}, RpgCanvas.experience);

        // A type 10 win gives no gold, brings hero 2's column 3 to 2 and, after a frame, its
        // experience to 300.
        battle(10, 0, 0, 0);
        gold = RpgCanvas.gold;
        canvas.grantRewards();
        assertEquals(gold, RpgCanvas.gold);
        assertEquals(2, RpgCanvas.unitStats[2][3]);
        phone.frames(1);
        assertEquals(300, RpgCanvas.experience[2]);
    }

    @Test
    public void targetCursorPassesOverFallenEnemies() throws Exception
    {
        // With only slot 3 standing, OK opens targeting on 3 and RIGHT has nowhere else to go.
        battle(0, 30, 0, 0);
        phone.press(OK);
        assertEquals(3, RpgCanvas.cursor);
        phone.press(RIGHT);
        assertEquals(3, RpgCanvas.cursor);

        // With slots 3 and 5 alive, RIGHT jumps over fallen slot 4 and LEFT jumps back over it.
        battle(0, 30, 0, 30);
        phone.press(OK, RIGHT);
        assertEquals(5, RpgCanvas.cursor);
        phone.press(LEFT);
        assertEquals(3, RpgCanvas.cursor);
    }

    @Test
    public void aGuardOutlastsABuffUntilTheHerosNextTurn()
    {
        battle(0, 30, 30, 30);
        // Three effects are stacked on hero 0: its own move with 1 above bit 7, a move by unit 2
        // with 10 in bits 3 to 6, and item 6. Afterwards bit 9 must be 1 and both fields at bits 3
        // and 6 must be 3.
        RpgCanvas.screenState = 3;
        RpgCanvas.menuState = 1 << 7;
        canvas.performAttack();
        RpgCanvas.screenState = (2 << 4) + 3;
        RpgCanvas.menuState = (2 << 7) + (10 << 3);
        canvas.performAttack();
        RpgCanvas.potionCounts[6] = 1;
        RpgCanvas.menuState = (3 << 7) + (6 << 3);
        canvas.applyItem(1, 6);
        assertEquals(1, RpgCanvas.statusFlags[0] >> 9);
        assertEquals(3, RpgCanvas.statusFlags[0] >> 3 & 7);
        assertEquals(3, RpgCanvas.statusFlags[0] >> 6 & 7);

        // Finds hero 0 in the order and makes the unit just before it the actor; (position + 5) %
        // 6 is one step back round six slots, so position 0 gives 5.
        int position = 0;
        while (RpgCanvas.turnOrder[position] != 0)
            position++;
        RpgCanvas.screenState = RpgCanvas.turnOrder[(position + 5) % 6] << 4;
        RpgCanvas.menuState = 0;
        // Handing the turn to hero 0 must clear bit 9 while the field at bits 3 to 5 only drops
        // from 3 to 2.
        canvas.endTurn();
        assertEquals(0, RpgCanvas.screenState);
        assertEquals(0, RpgCanvas.statusFlags[0] >> 9);
        assertEquals(2, RpgCanvas.statusFlags[0] >> 3 & 7);
    }

    @Test
    public void theArrowOverThePartyStandsOnTheTargetedHero() throws Exception
    {
        // Takes the arrow image's top-left pixel, masked to 0xRRGGBB as Phone.pixel returns it, to
        // compare with the screen.
        int[] arrow = new int[1];
        Image.createImage("/images/h1.png").getRGB(arrow, 0, 1, 0, 0, 1, 1);
        RpgCanvas.potionCounts[0] = 5;
        battle(0, 30, 30, 30);
        phone.press(RIGHT, RIGHT, RIGHT, OK, OK);
        // The arrow must stand over the targeted hero, and two LEFT presses must move it to the
        // other spot.
        assertEquals(arrow[0] & 0xffffff, phone.pixel(113, 83));
        phone.press(LEFT, LEFT);
        assertEquals(arrow[0] & 0xffffff, phone.pixel(62, 139));
        phone.press(OK);
        // On the next hero's turn the same keys must start the cursor on hero 0 again, with the
        // arrow back at its first spot.
        phone.heroTurn();
        phone.press(RIGHT, RIGHT, RIGHT, OK, OK);
        assertEquals(0, RpgCanvas.cursor);
        assertEquals(arrow[0] & 0xffffff, phone.pixel(113, 83));
    }

    @Test
    public void shortMagicOrItemsShowTheirMessagesAndCastingCostsMagic() throws Exception
    {
        battle(0, 30, 30, 30);
        // With only 5 in column 1, the spell must end in screenState 9 rather than a cast, and OK
        // returns to 1; the item command likewise gives 10.
        RpgCanvas.unitStats[0][1] = 5;
        phone.press(RIGHT, RIGHT, OK, OK);
        assertEquals(9, RpgCanvas.screenState);
        phone.press(OK);
        assertEquals(1, RpgCanvas.screenState);
        phone.press(BACK, RIGHT, OK, OK);
        assertEquals(10, RpgCanvas.screenState);
        phone.press(OK);
        assertEquals(1, RpgCanvas.screenState);

        // With 130 the spell is cast; once the actor is no longer unit 0, column 1 must read 120,
        // a cost of 10.
        RpgCanvas.unitStats[0][1] = 130;
        phone.press(BACK, LEFT, OK, OK, OK);
        phone.until(() -> RpgCanvas.screenState >> 4 != 0);
        assertEquals(120, RpgCanvas.unitStats[0][1]);
    }

    @Test
    public void healingPassesOverFallenHeroesButRevivingRaisesThem()
    {
        // Field use on fallen hero 1 spends potion 0 but heals nothing, while potion 4 raises it
        // to 20, potion 1 adds 150, potion 3 adds 80 to column 1, and potion 8 sets hero 0 to 250
        // and hero 1 to 245.
        RpgCanvas.gameState = 2;
        RpgCanvas.cursor = 1;
        RpgCanvas.unitStats[1][0] = 0;
        RpgCanvas.potionCounts[0] = 1;
        canvas.applyItem(1, 0);
        assertEquals(0, RpgCanvas.unitStats[1][0]);
        assertEquals(0, RpgCanvas.potionCounts[0]);
        RpgCanvas.potionCounts[4] = 1;
        canvas.applyItem(1, 4);
        assertEquals(20, RpgCanvas.unitStats[1][0]);
        RpgCanvas.potionCounts[1] = 1;
        canvas.applyItem(1, 1);
        assertEquals(170, RpgCanvas.unitStats[1][0]);
        RpgCanvas.unitStats[1][1] = 100;
        RpgCanvas.potionCounts[3] = 1;
        canvas.applyItem(1, 3);
        assertEquals(180, RpgCanvas.unitStats[1][1]);
        RpgCanvas.unitStats[0][0] = 1;
        RpgCanvas.potionCounts[8] = 1;
        canvas.applyItem(1, 8);
        assertEquals(250, RpgCanvas.unitStats[0][0]);
        assertEquals(245, RpgCanvas.unitStats[1][0]);

        // The same rule holds for battle spells: 5 in bits 3 to 6 leaves fallen hero 2 at 0, 6
        // raises it to 20, and hero 1's column 1 drops from 180 by 20 and then 50.
        battle(0, 30, 30, 30);
        RpgCanvas.unitStats[2][0] = 0;
        RpgCanvas.menuState = (2 << 7) + (5 << 3) + 2;
        RpgCanvas.screenState = 1 << 4;
        canvas.endTurn();
        assertEquals(0, RpgCanvas.unitStats[2][0]);
        RpgCanvas.menuState = (2 << 7) + (6 << 3) + 2;
        RpgCanvas.screenState = 1 << 4;
        canvas.endTurn();
        assertEquals(20, RpgCanvas.unitStats[2][0]);
        assertEquals(180 - 20 - 50, RpgCanvas.unitStats[1][1]);
    }

    @Test
    public void escapeWorksSometimesButNeverFromABoss() throws Exception
    {
        // Escape is random, so up to 40 tries are allowed for one success, shown by gameState 4.
        boolean escaped = false;
        for (int i = 0; i < 40 && !escaped; i++)
        {
            battle(0, 30, 30, 30);
            phone.press(RIGHT, RIGHT, RIGHT, RIGHT, OK);
            phone.frames(1);
            escaped = RpgCanvas.gameState == 4;
        }
        assertTrue(escaped);
        for (int i = 0; i < 40; i++)
        {
            // A type 10 group with 2000 HP in the middle slot must stay in gameState 3 on all 40
            // tries.
            battle(10, 0, 2000, 0);
            phone.press(RIGHT, RIGHT, RIGHT, RIGHT, OK);
            phone.frames(1);
            assertEquals(3, RpgCanvas.gameState);
        }
    }

    @Test
    public void aWipeAsksToQuitAndTheAnswerFollowsTheArrow() throws Exception
    {
        // Runs for answer 1, then 0. All heroes are set to 0 HP, and screenState (3 << 4) + 8 = 56
        // must reach 70, the quit question, within two frames.
        for (int answer = 1; answer >= 0; answer--)
        {
            battle(0, 30, 30, 30);
            for (int i = 0; i < 3; i++)
                RpgCanvas.unitStats[i][0] = 0;
            RpgCanvas.screenState = (3 << 4) + 8;
            phone.frames(2);
            assertEquals(70, RpgCanvas.screenState);
            if (answer == 1)
                phone.press(RIGHT);
            phone.press(OK);
            // OK on the first answer requests exit; after RIGHT it must leave screen 70 instead.
            assertEquals(answer == 0, canvas.exitRequested);
            assertEquals(answer == 1, RpgCanvas.screenState != 70);
        }
    }
}
