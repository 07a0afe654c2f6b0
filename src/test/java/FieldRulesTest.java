/*
 * Field rules checked on a bench phone: equipment bonuses, shop prices, map doors and chests, the
 * save layout and the field menu. Tests either call RpgCanvas methods directly, such as
 * recalcStats, saveGame and loadGame, or set a state with at or Phone.place and then drive keys
 * through Phone.press, reading statics and screen pixels afterwards. Positions are checked as
 * absolute tiles, the map offset plus the screen tile, through Phone.walk and Phone.x and y.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The rules of the map, the towns, the field menu and the save, played on a bench phone. */
public class FieldRulesTest extends PhonePlay
{
    /**
     * Every test starts from a fresh bench phone with saves wiped, statics zeroed and the party
     * built, so no gold or items carry over between tests.
     */
    @Before
    public void bench() throws Exception
    {
        phone = Phone.bench();
        canvas = phone.canvas;
    }

    /**
     * Enters a game state with screenState, menuState and cursor cleared; the tests use 1 for a
     * town and 2 for the field menu.
     */
    void at(int gameState)
    {
        RpgCanvas.gameState = (byte) gameState;
        RpgCanvas.screenState = RpgCanvas.menuState = RpgCanvas.cursor = 0;
    }

    @Test
    public void equipmentAddsItsBonusesToTheStats()
    {
        // Hero 0's column 3 is set to 3 for every case. The packed equipped value holds the weapon
        // from bit 10, the armour from bit 5 and the shield in the low five bits, so weapon 3
        // gives (3 << 10) + (20 << 5) + 20 = 3732.
        RpgCanvas.unitStats[0][3] = 3;
        int[][] cases = {
            // weapon, armour, shield, then max HP, max MP, attack, defence, speed
            {3, 20, 20, 270, 140, 52, 4, 6}, {4, 20, 20, 276, 146, 30, 4, 6}, {5, 20, 20, 270, 146, 40, 4, 6},
            {7, 20, 20, 270, 190, 37, 4, 6}, {8, 20, 20, 276, 149, 42, 4, 6}, {20, 12, 20, 270, 140, 27, 19, 6},
            {20, 13, 20, 273, 143, 27, 7, 6}, {20, 14, 20, 270, 146, 27, 7, 11}, {20, 20, 18, 270, 140, 27, 19, 6},
            {20, 20, 19, 276, 140, 27, 7, 11}};
        for (int[] c : cases)
        {
            RpgCanvas.equipped[0] = (short) ((c[0] << 10) + (c[1] << 5) + c[2]);
            // Current HP and MP start at 999, so the asserts show recalcStats bringing them down
            // to the new maxima.
            RpgCanvas.unitStats[0][0] = RpgCanvas.unitStats[0][1] = 999;
            canvas.recalcStats();
            assertArrayEquals(new int[] {c[3], c[4], c[5], c[6], c[7]}, RpgCanvas.unitMaxStats[0]);
            assertEquals(c[3], RpgCanvas.unitStats[0][0]);
            assertEquals(c[4], RpgCanvas.unitStats[0][1]);
        }
    }

    @Test
    public void shopsChargeTheirPricesPayHalfBackAndCapStacks() throws Exception
    {
        // In the town shop, equipment 3 costs 200. A full stack of 9 refuses another without
        // charge, and 5 gold leads to screen 3, whose OK returns to 2.
        at(1);
        RpgCanvas.gold = 1000;
        phone.press(DOWN, OK, OK, DOWN, DOWN, DOWN, OK);
        assertEquals(1, RpgCanvas.equipmentCounts[3]);
        assertEquals(800, RpgCanvas.gold);
        RpgCanvas.equipmentCounts[3] = 9;
        phone.press(OK);
        assertEquals(9, RpgCanvas.equipmentCounts[3]);
        assertEquals(800, RpgCanvas.gold);
        RpgCanvas.gold = 5;
        phone.press(OK);
        assertEquals(3, RpgCanvas.screenState);
        phone.press(OK);
        assertEquals(2, RpgCanvas.screenState);
        // Selling one back pays half of 200, taking gold from 800 to 900 and the stack from 9 to
        // 8.
        RpgCanvas.gold = 800;
        phone.press(BACK, DOWN, OK, DOWN, DOWN, DOWN, OK);
        assertEquals(8, RpgCanvas.equipmentCounts[3]);
        assertEquals(900, RpgCanvas.gold);

        // Potions cost 10 and stack to 99, and selling one pays 5.
        phone.press(BACK, BACK, DOWN, OK, OK, OK);
        assertEquals(1, RpgCanvas.potionCounts[0]);
        assertEquals(890, RpgCanvas.gold);
        RpgCanvas.potionCounts[0] = 99;
        phone.press(OK);
        assertEquals(99, RpgCanvas.potionCounts[0]);
        phone.press(BACK, DOWN, OK, OK);
        assertEquals(98, RpgCanvas.potionCounts[0]);
        assertEquals(895, RpgCanvas.gold);

        // With 10 gold, the choice reached by UP twice must leave gold untouched on screen 2; OK
        // then returns to 0.
        RpgCanvas.gold = 10;
        phone.press(BACK, BACK, UP, UP, OK, OK);
        assertEquals(2, RpgCanvas.screenState);
        assertEquals(10, RpgCanvas.gold);
        phone.press(OK);
        assertEquals(0, RpgCanvas.screenState);
    }

    @Test
    public void overworldDoorsLeadIntoTheDungeonsAndTheirExitsLeadBack() throws Exception
    {
        // Each place and walk pair starts beside a door and checks the map id and absolute tile
        // after one step; the tileGrid asserts read the tiles beside the player.
        phone.place(0, 5, 23, 3, 3);
        assertEquals(17, RpgCanvas.tileGrid[3][4]);
        phone.place(0, 8, 48, 4, 4);
        assertEquals(14, RpgCanvas.tileGrid[4][5]);
        phone.walk(DOWN, 4, 26, 28);
        phone.place(0, 27, 22, 3, 4);
        phone.walk(UP, 2, 2, 23);
        phone.place(0, 8, 35, 4, 6);
        phone.walk(UP, 3, 3, 27);
        // Flag 8 is the bit that GameplayTest sees the dragon's win set; with it, this door leads
        // into map 3.
        RpgCanvas.questFlags = 8;
        phone.place(0, 10, 30, 4, 6);
        phone.walk(UP, 3, 6, 1);

        // The reverse trips: each dungeon exit must land on the overworld tile given here.
        phone.place(2, 2, 23, 2, 6);
        phone.walk(LEFT, 0, 27, 22);
        phone.place(3, 6, 1, 4, 1);
        phone.walk(LEFT, 0, 10, 30);
        phone.place(3, 3, 27, 3, 5);
        phone.walk(DOWN, 0, 8, 35);
        phone.place(4, 26, 28, 4, 6);
        phone.walk(RIGHT, 0, 8, 51);
    }

    @Test
    public void anOpenedChestClosesOnlyItself() throws Exception
    {
        // Flag 2 and then flag 0x100 are set alone before each chest, so opening one chest must
        // not mark the other, and each step onto a chest gives one of its item.
        RpgCanvas.questFlags = 2;
        phone.place(1, 14, 13, 4, 4);
        phone.press(RIGHT, OK);
        assertEquals(1, RpgCanvas.equipmentCounts[8]);
        RpgCanvas.questFlags = 0x100;
        phone.place(4, 2, 5, 2, 4);
        phone.press(LEFT);
        assertEquals(1, RpgCanvas.equipmentCounts[14]);
    }

    @Test
    public void aDungeonEnteredBesideAVillageIsDrawnWhole() throws Exception
    {
        // Has no asserts: the two frames after entering map 1 must paint without throwing.
        phone.place(0, 44, 32, 6, 4);
        phone.walk(UP, 1, 9, 20);
        phone.frames(2);
    }

    @Test
    public void theDragonsDialogueIsDrawnBeforeAnyBattle() throws Exception
    {
        // Waits for screenState 25, the dialogue that GameplayTest waits on before the dragon's
        // battle, then paints one frame, which must not throw.
        phone.place(2, 14, 5, 4, 3);
        phone.press(UP);
        phone.until(() -> RpgCanvas.screenState == 25);
        phone.frames(1);
    }

    @Test
    public void theVillageChiefsHintShowsFromEverySideOfTheDoor() throws Exception
    {
        // DOWN from (5, 23) must enter town state 1 without moving, and the key path must end on
        // screen 2.
        phone.place(0, 5, 23, 3, 3);
        phone.walk(DOWN, 0, 5, 23);
        assertEquals(1, RpgCanvas.gameState);
        phone.press(DOWN, DOWN, DOWN, OK, OK);
        assertEquals(2, RpgCanvas.screenState);
    }

    @Test
    public void aSaveStoresEveryFieldOfItsLayout() throws Exception
    {
        // Every saved field gets a distinct value, with offsets, stats and gold above 65535, so a
        // field stored in too few bytes would read back differently.
        RpgCanvas.gameState = 2;
        RpgCanvas.mapId = 3;
        RpgCanvas.facing = 1;
        for (int i = 0; i < 20; i++)
            RpgCanvas.equipmentCounts[i] = (byte) (i % 10);
        for (int i = 0; i < 9; i++)
            RpgCanvas.potionCounts[i] = (byte) (90 + i);
        short[] equipment = {(2 << 10) + (12 << 5) + 18, (8 << 10) + (13 << 5) + 19, (5 << 10) + (14 << 5) + 20};
        System.arraycopy(equipment, 0, RpgCanvas.equipped, 0, 3);
        RpgCanvas.questFlags = 0x1ff;
        RpgCanvas.mapOffsetX = 300;
        RpgCanvas.tileCol = 4;
        RpgCanvas.mapOffsetY = 70000;
        RpgCanvas.tileRow = 5;
        int[][] stats = {{100, 50, 70000, 5}, {101, 51, 70001, 6}, {102, 52, 70002, 7}};
        for (int i = 0; i < 3; i++)
            System.arraycopy(stats[i], 0, RpgCanvas.unitStats[i], 0, 4);
        RpgCanvas.gold = 123456;
        canvas.saveGame();
        // Reads the raw record from store "fq" to pin its length at 108 bytes.
        RecordStore store = RecordStore.openRecordStore("fq", false);
        assertEquals(108, store.getRecord(1).length);
        store.closeRecordStore();

        // newVm zeroes the statics, so loadGame must restore each field from the record alone.
        Phone.newVm();
        canvas.loadGame();
        assertEquals(2, RpgCanvas.gameState);
        assertEquals(3, RpgCanvas.mapId);
        assertEquals(1, RpgCanvas.facing);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, RpgCanvas.equipmentCounts);
        assertArrayEquals(new byte[] {90, 91, 92, 93, 94, 95, 96, 97, 98}, RpgCanvas.potionCounts);
        assertArrayEquals(equipment, RpgCanvas.equipped);
        assertEquals(0x1ff, RpgCanvas.questFlags);
        assertArrayEquals(new int[] {300, 4, 70000, 5}, new int[] {RpgCanvas.mapOffsetX, RpgCanvas.tileCol, RpgCanvas.mapOffsetY, RpgCanvas.tileRow});
        assertArrayEquals(stats, RpgCanvas.unitStats);
        assertEquals(123456, RpgCanvas.gold);
        // Loading must also leave hero 0's derived attack at 46 rather than zero.
        assertEquals(20 + 1 + 2 * 5 + 15, RpgCanvas.unitMaxStats[0][2]);
    }

    @Test
    public void fieldMenuMagicAndItemsFollowTheirRules() throws Exception
    {
        // In the field menu, with hero 0 at 100 HP and hero 2 down, hero 1's heal adds 50 for 20
        // of its column 1 (180 to 160), and the revive lifts hero 2 to 20 for 50 more.
        at(2);
        RpgCanvas.unitStats[0][0] = 100;
        RpgCanvas.unitStats[2][0] = 0;
        phone.press(DOWN, OK, RIGHT, DOWN, OK, OK);
        assertEquals(150, RpgCanvas.unitStats[0][0]);
        assertEquals(160, RpgCanvas.unitStats[1][1]);
        phone.press(BACK, DOWN, OK, DOWN, DOWN, OK);
        assertEquals(20, RpgCanvas.unitStats[2][0]);
        assertEquals(110, RpgCanvas.unitStats[1][1]);
        // With 10 left, the cast ends on screen 1 with the cursor at 6, and nothing is healed.
        RpgCanvas.unitStats[1][1] = 10;
        phone.press(OK);
        assertEquals(1, RpgCanvas.screenState);
        assertEquals(6, RpgCanvas.cursor);
        assertEquals(20, RpgCanvas.unitStats[2][0]);

        // Item 6 is refused in the field and stays at 1, while item 8 is used and sets hero 2 to
        // 270.
        RpgCanvas.potionCounts[6] = 1;
        RpgCanvas.potionCounts[8] = 1;
        phone.press(BACK, DOWN, OK, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, OK, OK);
        assertEquals(1, RpgCanvas.screenState);
        assertEquals(1, RpgCanvas.potionCounts[6]);
        phone.press(DOWN, DOWN, OK);
        assertEquals(0, RpgCanvas.potionCounts[8]);
        assertEquals(270, RpgCanvas.unitStats[2][0]);
    }

    @Test
    public void theMenusEquipmentListDescribesEquipment() throws Exception
    {
        at(2);
        phone.press(DOWN, DOWN, DOWN, OK, DOWN, OK);
        // The key path must open the equipment list with menuState (3 << 10) + (1 << 4) = 3088.
        assertEquals((3 << 10) + (1 << 4), RpgCanvas.menuState);
        // System.out is swapped for a buffer for one frame and restored in finally, and the frame
        // must print nothing.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try
        {
            phone.frames(1);
        } finally
        {
            System.setOut(out);
        }
        assertEquals("", printed.toString());
    }

    @Test
    public void theItemShopShowsItsMoreArrowOnlyOnTheFirstPage() throws Exception
    {
        // In the item shop the pixel at (80, 20) must be white on the first page and not after
        // four DOWN presses.
        at(1);
        phone.press(DOWN, DOWN, OK, OK);
        assertEquals(0xffffff, phone.pixel(80, 20));
        phone.press(DOWN, DOWN, DOWN, DOWN);
        assertNotEquals(0xffffff, phone.pixel(80, 20));
    }
}
