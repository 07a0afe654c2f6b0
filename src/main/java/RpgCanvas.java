/*
 * Runs a complete turn-based role-playing game on one full-screen canvas. paint draws the mode
 * held in gameState (story, title and boss screens, town, field menu, battle, or the scrolling
 * map), and keyPressed changes the same static fields that the next paint reads. screenState,
 * menuState and cursor are shared by every mode as packed sub-states, so each mode's drawing and
 * key handling must agree on the bit layout. Walking goes through tryMove and stepMove, which read
 * tiles that updateMapTiles unpacks from mapTiles into tileGrid, start random battles, open chests
 * and change maps. Battles run through setupBattle, sortTurnOrder, performAttack and endTurn, and
 * paintBattle moves each turn forward by one animation phase per paint. Party stats come from
 * recalcStats, which combines level with the packed equipment, and saveGame and loadGame copy
 * progress to a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all game progress is held in static fields, so every mode handler reads and writes one
 * shared state. Instance fields mostly hold images, timers and flags for the current screen. The
 * constructor fills images such as tileImages, and they stay loaded. The castle, king, intro, end,
 * start and title pictures are loaded on demand and set back to null once their screen is left.
 */
public class RpgCanvas extends FullCanvas
{
    /**
     * Help page shown by screen -1, from 0 to 2. Any key moves to the next page. A key on page 2
     * resets it to 0 and returns to the title menu at screen 9.
     */
    int tabIndex = 0;
    boolean villageNamePending = false;
    /**
     * While this is true, paint draws only the controls page and returns before any mode drawing.
     * The next key clears it and opens the title menu at screen 9.
     */
    boolean showControls = false;

    /**
     * Top-level mode, read by both paint and keyPressed: 0 is the story, title and boss dialogue
     * screens, 1 the town, 2 the field menu, 3 battle and 4 walking on the map.
     */
    static byte gameState;
    /**
     * Current map: 0 is the overworld and 1-4 are dungeons. It picks the packed tiles in
     * loadMapData, the tile images in paintMap, the walking rules in stepMove, the encounter rate
     * in tryMove, the region in updateRegion and the battle background in paintBattle.
     */
    static byte mapId;
    /**
     * Walking direction: 0 up, 1 right, 2 down, 3 left, the same numbers tryMove receives. paint
     * adds 4 on odd frames to pick the second walking frame from playerImages.
     */
    static byte facing;
    static byte lastMapId = 10;
    /**
     * Sub-state inside the current mode. In battle the acting unit sits above bit 4 (0-2 heroes,
     * 3-5 enemy slots) and the turn phase is in the low four bits, so 0x23 is hero 2 in phase 3.
     * In the other modes it is a plain screen number.
     */
    static int screenState;
    /**
     * Packed choices whose layout depends on the mode. In town, bits 0-1 hold the menu entry and
     * the bits from 2 up hold buy (0) or sell (1). In the field menu, bits 10-12 hold the top
     * entry and bits 4-7 the page row. In battle, the bits from 7 up hold the command, bits 3-6
     * the spell or item and bits 0-2 the target.
     */
    static int menuState;
    /**
     * Highlighted row, option or target. Its range comes from the bounds each key handler passes
     * to moveCursor. Most state changes reset it to 0 or to the row being returned to.
     */
    static int cursor;
    /**
     * Tile at the top-left of the view. The player's tile inside the view is tileCol and tileRow,
     * so the world tile is mapOffsetX + tileCol by mapOffsetY + tileRow. Regions, towns, chests,
     * doors and boss spots are all keyed on that sum.
     */
    static int mapOffsetX;
    static int mapOffsetY;
    static int tileCol;
    static int tileRow;
    /**
     * Position before the last step, written by stepMove before every move. It is copied back when
     * a step is refused (chest, blocked entrance, some town entrances) and when the player leaves
     * a town, so the player reappears on the tile they walked in from.
     */
    static int savedMapOffsetX;
    static int savedTileCol;
    static int savedMapOffsetY;
    static int savedTileRow;
    /**
     * Names for the negative key codes. In keyPressed, up and down (or KEY_NUM2 and KEY_NUM8) step
     * up and down, left and right (or KEY_NUM4 and KEY_NUM6) step left and right, the left soft key
     * confirms and the right soft key cancels.
     */
    public static final short KEY_UP = -1;
    public static final short KEY_DOWN = -2;
    public static final short KEY_LEFT = -3;
    public static final short KEY_RIGHT = -4;
    public static final short KEY_FIRE = -5;
    public static final short KEY_SOFT_LEFT = -6;
    public static final short KEY_SOFT_RIGHT = -7;
    /**
     * Per hero: [0] HP, [1] MP, [2] total experience, [3] level. These are saved; the maxima in
     * unitMaxStats are rebuilt from them.
     */
    static int[][] unitStats = new int[3][4];
    /**
     * Per hero, rebuilt by recalcStats: [0] max HP, [1] max MP, [2] attack used in hit damage, [3]
     * the value armour and shields raise, [4] speed used for turn order and escape.
     */
    static int[][] unitMaxStats = new int[3][5];
    static int[] unitHpAfterHit = new int[3];
    static int[] unitHpTurnStart = new int[3];
    /**
     * Owned count per equipment id 0-19, in equipmentNames order. The shop sells at most 9 of each.
     */
    static byte[] equipmentCounts = new byte[20];
    /**
     * Count per consumable id 0-8, in itemNames order. Shop purchases and drops stop at 99.
     */
    static byte[] potionCounts = new byte[9];
    static short[] equipped = new short[3];
    /**
     * Per hero, used three ways. During a battle it is a bit set of the enemy slots this hero
     * finished off (1, 2 and 4 for slots 0-2). grantRewards then replaces it with the experience
     * gained. On a level-up it holds that gain bit-inverted until paintResults restores it.
     * sortTurnOrder zeroes it when each battle starts.
     */
    static short[] experience = new short[3];
    /**
     * Shared result code. Chests set 0-8 and the closed row-29 entrance sets 9, which paint uses
     * for the map message. Battles set an itemNames id, or 64 plus a gold amount, which
     * grantRewards applies and paintResults shows.
     */
    static byte lastDropItem;
    static int gold;
    /**
     * Hero whose portrait panel paintBattle drew last. A spell aimed at this same hero is drawn at
     * the front spot, where the caster stands, rather than at the hero's usual place.
     */
    int activeIndex;
    /**
     * Set when a battle target is confirmed. In phase 5, paintBattle draws the alternate attack
     * frame once and clears the flag, so later phase-5 frames show the other pose.
     */
    boolean attackPending = false;
    /**
     * Unit indices 0-5 with the fastest first, built once per battle by sortTurnOrder. endTurn
     * walks it in a cycle and skips units with no HP.
     */
    static int[] turnOrder = new int[6];
    /**
     * Per hero. Bits 3-5 count turns of damage reduction and bits 6-8 turns of attack bonus; each
     * count is also the size of the bonus. Bits 9 and up hold a guard counter. Buffs set their
     * count to 3, and guard adds 512, which lasts until the hero's next turn.
     */
    static short[] statusFlags = new short[3];
    /**
     * Per enemy slot: [0] type (its enemyTable row is type % 12), [1] HP, [2] sprite slot 0-2 in
     * enemyImages. A slot whose HP is below 1 is not drawn and gets no turn.
     */
    static short[][] battleUnits = new short[3][3];
    /**
     * Progress bits. 1 and 2 are the map-1 chests at rows 13 and 7. 4 is the map-2 chest. 8 is set
     * when the dragon's reward screen is passed; it opens the row-29 entrance and changes what the
     * row-23-25 village says. 16 is the map-3 chest, and 32, 64, 128 and 256 are the map-4 chests
     * at rows 5, 11, 15 and 19.
     */
    static short questFlags;
    /**
     * Counts 0-29, one step per paint. Its low bit alternates the walking frame, and the map tone
     * plays each time it returns to 0. Map changes set it to 28, so the tone for the new map plays
     * two paints later.
     */
    static short frameTick;
    /**
     * Used two ways. On the map it counts steps toward a random encounter, capped at 127. In
     * battle, paintBattle rewrites it every frame with the positions index of the target. A battle
     * therefore leaves it at 6 or less, so at least 15 more steps pass before the next encounter
     * can start.
     */
    static byte selectedSlot;
    static boolean soundEnabled = true;
    /**
     * True once the save store is known to exist. saveGame uses it to choose setRecord over
     * addRecord, and both load entries call loadGame only when it is set.
     */
    static boolean saveRecordExists;
    /**
     * While true, the map shows the chest or blocked-entrance message. In map mode the next key
     * only clears it and does not move the player.
     */
    static boolean showItemMessage;
    /**
     * Whether enemy sprites have been loaded since initParty cleared it. setupBattle and the boss
     * screens load sprites when it is false.
     */
    static boolean battleReady;
    private boolean escaped;
    /**
     * True while paintBattle is drawing a hero's turn. The hit mark, spell effects on targets and
     * the rising damage number are drawn only when it is set.
     */
    private boolean heroActing;
    /**
     * Walking frames indexed by facing + 4 * frame: entries 0-3 are the first frame for the four
     * directions and 4-7 the second.
     */
    static Image[] playerImages = new Image[8];
    static Image[] hitImages = new Image[2];
    /**
     * One effect picture per spell index 0-11. Battles draw entry menuState >> 3 & 15 on the
     * target of a spell, and entry 5 for items.
     */
    static Image[] effectImages = new Image[12];
    static Image[] hudImages = new Image[3];
    static Image statusImage;
    static Image equipmentImage;
    static Image[] arrowImages = new Image[2];
    static Image[] portraitImages = new Image[3];
    Image activeCharImage;
    Image castleImage;
    Image kingImage;
    Image endImage;
    Image introImage;
    private Image backgroundImage;
    private Image hero0Sprite;
    private Image hero1Sprite;
    private Image hero2Sprite;
    private Image hero0Down;
    private Image hero1Down;
    private Image hero2Down;
    private Image startImage;
    private int unusedSeed = 4802901;

    /**
     * Hero index 0-2, shared by every per-hero array. The spell pages get the hero from cursor / 4
     * and the equipment page from cursor / 3.
     */
    static final String[] heroNames = {"\u53f2\u4e1c", "\u5229\u5a1c", "\u5766\u5c3c"};
    /**
     * Consumable ids 0-8, shared by potionCounts, the high byte of itemData, drawItemDesc and the
     * effects in applyItem. Id 8 restores the whole party, and the inn uses it too.
     */
    static final String[] itemNames = {"\u8349\u836f", "\u6062\u590d\u836f\u5242", "\u9b54\u6cd5\u53f6", "\u9b54\u6cd5\u679c\u5b9e", "\u5723\u6c34", "\u4e07\u7075\u836f", "\u6b7b\u8005\u7259\u9f7f", "\u9f9f\u58f3", "\u5e10\u7bf7"};
    /**
     * Equipment ids, grouped by the field recalcStats reads them from: 0-8 in the weapon field,
     * 9-14 in armour and 15-19 in shields. Id 20 is the empty name and marks an empty list row or
     * an empty slot.
     */
    static final String[] equipmentNames = {"\u77ed\u5251", "\u957f\u5251", "\u5927\u5251", "\u94a2\u5251", "\u529b\u91cf\u4e4b\u5251", "\u82f1\u52c7\u4e4b\u5251", "\u6728\u6756", "\u795e\u6756", "\u9b54\u6756", "\u5e03\u8863", "\u76ae\u8863", "\u9752\u94dc\u7532\u80c4", "\u94a2\u94c1\u7532\u80c4", "\u5149\u4e4b\u7532\u80c4", "\u795e\u5723\u76d4\u7532", "\u76ae\u76fe", "\u6728\u76fe", "\u9752\u94dc\u76fe", "\u94a2\u76fe", "\u94f6\u76fe", ""};
    /**
     * Spell index is hero * 4 + row, so each hero owns four consecutive entries. skillData,
     * effectImages and drawSkillTip use the same index.
     */
    static final String[] spellNames = {"\u706b\u7403     10", "\u51b0\u51bb     30", "\u529b\u91cf\u5347 20", "\u95ea\u7535     90", "\u66b4\u98ce\u96ea 10", "\u6062\u590d     20", "\u7948\u7977     50", "\u65cb\u98ce     90", "\u9668\u77f3     10", "\u80fd\u91cf\u9635 30", "\u9632\u5fa1\u5347 30", "\u5730\u72f1\u65a9 90"};
    /**
     * Packed per spell: the bits from 8 up are the base damage, bits 4-7 a damage multiplier and
     * bits 0-3 the MP cost in tens. A made-up value (12 << 8) | (3 << 4) | 2 = 3122 would roll
     * damage from 12 + level up to just below (12 + level) * 3 and cost 20 MP.
     */
    static final short[] skillData = {2609, 5171, 2, 7801, 5153, 2, 5, 10329, 3873, 7715, 3, 6553};
    /**
     * The low byte is the equipment price for equipmentNames ids 0-19, read by buySellOrEquip. The
     * high byte is the consumable price for itemNames ids 0-8, read by applyItem. Selling pays
     * half, rounded down by integer division.
     */
    static final short[] itemData = {2570, 5140, 2650, 5320, 12800, 0, 7700, 7770, 23040, 20, 50, 90, 200, 0, 0, 20, 50, 90, 200, 0};
    /**
     * One row per enemy type 0-11, read as bit fields. Bits 22-29 are the HP base, scaled by 5 and
     * a type multiplier. Bits 16-21 are the attack used for enemy damage and bits 12-15 the spell
     * an enemy may cast. Bits 6-11 are the speed used for turn order and escape, and bits 0-5 the
     * experience value.
     */
    static final int[] enemyTable = {12861633, 17174722, 42340739, 50876996, 63607365, 84706054, 126784456, 252744458, 211063948, 253269328, 422053244, 842140096};
    /**
     * Visible tile ids stored as [column][row], rebuilt by updateMapTiles from mapTiles. stepMove
     * tests neighbouring cells here, so the grid must be rebuilt after any scroll before the next
     * test.
     */
    static int[][] tileGrid = new int[12][14];

    /**
     * Entries 0-2 are hero labels, rebuilt on every battle frame. Entry 3 holds the damage text
     * that performAttack writes.
     */
    String[] statusLabels = new String[4];
    static Image[] titleImages = new Image[2];
    static Image[] tileImages = new Image[20];
    static Image[] mapImages = new Image[15];
    static Image[] enemyImages = new Image[6];

    int[][] partyLayout = new int[3][2];
    /**
     * Damage or healing rolled by performAttack and applied by endTurn, which then sets it back to
     * 0.
     */
    int pendingDamage = 0;

    /**
     * Encounter region 0-9, set by updateRegion. It picks the enemy set in setupBattle and the
     * drop table in grantRewards.
     */
    byte regionId;
    /**
     * Region whose enemy sprites are loaded, so back-to-back battles in one region skip reloading.
     */
    byte lastBattleRegion;
    /**
     * Packed tile rows from loadMapData. paint drops them outside map mode, and they are reloaded
     * when walking resumes.
     */
    int[][] mapTiles;
    /**
     * Map whose data is in mapTiles. The value 5 matches no map and forces a reload.
     */
    byte lastRenderedMap;
    Font hudFont;
    int fontHeight;
    /**
     * Layout size used by all drawing. It is fixed here rather than read from the canvas.
     */
    int screenWidth = 176;
    int screenHeight = 208;
    Image sceneImage = null;
    Image splashImage = null;
    boolean unusedFlagAl = false;
    long unusedTime;
    /**
     * Set on the first splash frame; the intro states 4-8 compare against it as well.
     */
    long stateStartTime;
    boolean splashFirst = true;
    boolean sceneFirst = true;
    long unusedTimeR;
    long sceneStartTime;
    long unusedTimeE;
    long titleStartTime;
    boolean titleFirst = true;
    int unusedIndex = 0;
    boolean unusedFlagV = true;
    /**
     * Set while the game-over prompt is drawn. keyPressed then sends every key to the prompt
     * before any other handling.
     */
    boolean quitPrompt = false;
    boolean exitRequested = false;
    boolean unusedFlagAV = true;
    boolean unusedFlagAU = true;
    long saveTimerStart;
    long saveTimerLast;
    /**
     * Town whose pictures are loaded, compared by reference with the town name literals. The
     * placeholder "a" matches none of them, so the next town visit loads its pictures.
     */
    String currentTownName = "a";
    // One generator for every roll: a new one per call is seeded from the clock on the phone, so
    // rolls within a millisecond repeat.
    Random random = new Random();

    /**
     * Loads up front the images every mode needs. All loads share one try block, so the first
     * missing file prints the exception and leaves every image after it null.
     */
    public RpgCanvas()
    {
        try {
            hudImages[0] = Image.createImage("/images/bm0.png");
            hudImages[1] = Image.createImage("/images/bm1.png");
            statusImage = Image.createImage("/images/bi1.png");
            equipmentImage = Image.createImage("/images/bi2.png");
            arrowImages[0] = Image.createImage("/images/h0.png");
            arrowImages[1] = Image.createImage("/images/h1.png");
            hitImages[0] = Image.createImage("/images/b0.png");
            for(int i = 0; i < 12; i++)
                effectImages[i] = Image.createImage("/images/m" + i + ".png");
            for(int i = 0; i < 8; i++)
                playerImages[i] = Image.createImage("/images/" + i + ".png");
            for(int i = 0; i < 20; i++)
                tileImages[i] = Image.createImage("/images/f" + i + ".png");
            for(int i = 0; i < 15; i++)
                mapImages[i] = Image.createImage("/images/c" + i + ".png");
            for(int i = 0; i < 3; i++)
                portraitImages[i] = Image.createImage("/images/hh" + i + ".png");
            splashImage = Image.createImage("/images/gl0.png");
            hero0Sprite = Image.createImage("/images/cc.png");
            hero1Sprite = Image.createImage("/images/bb.png");
            hero2Sprite = Image.createImage("/images/a.png");
            hero0Down = Image.createImage("/images/g1.png");
            hero1Down = Image.createImage("/images/g2.png");
            hero2Down = Image.createImage("/images/g3.png");
            // The boss dialogues draw it too, before any battle has loaded one.
            backgroundImage = Image.createImage("/images/fight_bg2.png");
        } catch (IOException e)
        {
            System.out.println(e);
        }
    }

    /**
     * Resets the party for a new game: level 1, the starting equipment, full HP and MP, and 250
     * gold.
     */
    void initParty()
    {
        battleReady = false;
        for(int i = 0; i < 3; i++)
        {
            // Only the level is set before recalcStats, because every maximum is derived from it.
            unitStats[i][3] = 1;
        }
        // Each value packs the weapon in bits 10-14, armour in 5-9 and shield in 0-4, the layout
        // recalcStats reads. 660 unpacks as 0, 20, 20, and 6804 = (6 << 10) + 660 unpacks as 6,
        // 20, 20. A 20 in the armour or shield field earns no bonus in recalcStats, and
        // buySellOrEquip does not put it back into the inventory.
        equipped[0] = 660;
        equipped[1] = 6804;
        equipped[2] = 660;
        // recalcStats runs before HP and MP are filled, so the copy below takes the fresh maxima.
        // Its clamp of the current values has no effect at this point.
        recalcStats();
        for(int i = 0; i < 3; i++)
        {
            unitStats[i][0] = unitMaxStats[i][0];
            unitStats[i][1] = unitMaxStats[i][1];
        }
        gold = 250;
    }

    /**
     * Sorts the player's world tile into an encounter region. On the overworld the tests run in
     * order and the first match wins. World tile (25, 45) is region 0. (40, 30) fails the first
     * test and becomes region 1. (10, 28) falls through to region 4.
     */
    void updateRegion() {
        int mapX = mapOffsetX + tileCol;
        int mapY = mapOffsetY + tileRow;
        switch(mapId)
        {
        case 0:
            if (mapX > 20 && mapY > 42)
                regionId = 0;
            else if (mapX > 35 && mapY > 24)
                regionId = 1;
            else if (mapX > 30 && mapY < 24)
                regionId = 2;
            else if (mapY < 24)
                regionId = 3;
            else if (mapY < 32)
                regionId = 4;
            else
                regionId = 5;
            break;

        // Each dungeon is a region of its own, 6 to 9; other map ids leave regionId unchanged.
        case 1:
        case 2:
        case 3:
        case 4:
            regionId = (byte)(mapId + 5);
            break;
        }
    }

    void playSound(int soundId)
    {
        if (soundEnabled)
        {
            // A short tone, one semitone higher for each soundId above middle C.
            try {
                // Any failure to play the tone is swallowed, so an audio problem does not stop the
                // painting that called it.
                Manager.playTone(60 + soundId, 100, 80);
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * Record layout, 108 bytes: gameState, mapId, facing; 20 equipment counts; 9 consumable
     * counts; 3 equipment shorts; questFlags; then mapOffsetX, tileCol, mapOffsetY, tileRow; 12
     * stat ints (HP, MP, experience, level per hero); gold. writeShort and writeInt here match
     * loadGame's readShort and readInt, so the order here and in loadGame must stay identical.
     * unitMaxStats is not stored.
     */
    boolean saveGame()
    {
        try {
            // Opening with true creates the store on the first save. Record 1 is the only record
            // used.
            RecordStore rs = RecordStore.openRecordStore(""+'f'+'q', true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.write(gameState);
            dos.write(mapId);
            dos.write(facing);
            for(int i = 0; i < 20; i++)
                dos.write(equipmentCounts[i]);
            for(int i = 0; i < 9; i++)
                dos.write(potionCounts[i]);
            for(int i = 0; i < 3; i++)
                dos.writeShort(equipped[i]);
            dos.writeShort(questFlags);
            dos.writeInt(mapOffsetX);
            dos.writeInt(tileCol);
            dos.writeInt(mapOffsetY);
            dos.writeInt(tileRow);
            for(int i = 0; i < 3; i++)
                for(int j = 0; j < 4; j++)
                    dos.writeInt(unitStats[i][j]);
            dos.writeInt(gold);
            byte b[] = baos.toByteArray();
            // On a fresh store the first addRecord gets id 1, the id that setRecord and loadGame
            // use afterwards.
            if(saveRecordExists)
                rs.setRecord(1, b, 0, b.length);
            else
                rs.addRecord(b, 0, b.length);
            // Any exception above skips the rest and returns false, so the flag is only set after
            // a successful write.
            saveRecordExists = true;
            rs.closeRecordStore();
            return true;
        } catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Reads record 1 field by field in the order saveGame writes it. It then clears the sub-state
     * and rebuilds the maxima, which are not stored. Any exception is swallowed.
     */
    void loadGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore(""+'f'+'q', false);
            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);

            gameState = dis.readByte();
            mapId = dis.readByte();
            facing = dis.readByte();
            for(int i = 0; i < 20; i++)
                equipmentCounts[i] = dis.readByte();
            for(int i = 0; i < 9; i++)
                potionCounts[i] = dis.readByte();
            for(int i = 0; i < 3; i++)
                equipped[i] = dis.readShort();
            questFlags = dis.readShort();
            mapOffsetX = dis.readInt();
            tileCol = dis.readInt();
            mapOffsetY = dis.readInt();
            tileRow = dis.readInt();
            for(int i = 0; i < 3; i++)
                for(int j = 0; j < 4; j++)
                    unitStats[i][j] = dis.readInt();
            gold = dis.readInt();
            // The saved gameState is kept but no sub-state is, so play resumes at the top of the
            // saved mode.
            screenState = 0;
            menuState = 0;
            cursor = 0;
            recalcStats();
            rs.closeRecordStore();
        } catch (Exception e)
        {
        }
    }

    /**
     * Only checks whether the store exists. Opening with false throws when it does not, which
     * leaves saveRecordExists as it was.
     */
    void openSaveStore()
    {
        try {
            RecordStore rs = RecordStore.openRecordStore(""+'f'+'q', false);
            saveRecordExists = true;
            rs.closeRecordStore();
        } catch (Exception e)
        {
        }
    }

    /**
     * Loads again the five menu and battle images that the constructor also loads. A failure stops
     * at that file and leaves the remaining images as they were.
     */
    public void reloadImages()
    {
        try {
            statusImage = Image.createImage("/images/bi1.png");
            equipmentImage = Image.createImage("/images/bi2.png");
            arrowImages[0] = Image.createImage("/images/h0.png");
            arrowImages[1] = Image.createImage("/images/h1.png");
            hitImages[0] = Image.createImage("/images/b0.png");
        } catch (IOException e)
        {
        }
    }

    /**
     * Draws the screens of mode 0. Several cases advance screenState by themselves on each paint,
     * either after a two-second timer or after a single frame, so the sequence moves on only while
     * paint keeps being called.
     */
    void paintScene(Graphics gr)
    {
        gr.setColor(0);
        gr.fillRect(0, 0, screenWidth, screenHeight);
        switch(screenState)
        {
        default:
            break;

        case -2: // no saved game
            gr.setColor(0, 0, 0);
            gr.fillRect(0, 0, this.screenWidth, this.screenHeight);
            gr.setColor(255, 255, 255);
            gr.drawString("\u65e0\u8fdb\u5ea6",
                    this.screenWidth / 2, this.screenHeight / 2 - 10,
                    Graphics.TOP | Graphics.HCENTER);
            gr.drawString("--\u6309\u4efb\u610f\u952e\u7ee7\u7eed--",
                    this.screenWidth / 2, this.screenHeight / 2 + 10,
                    Graphics.TOP | Graphics.HCENTER);
            break;

        case -1: // help pages
            gr.setColor(255, 255, 255);
            // Translating the origin lets the help lines use offsets within the text area. The
            // reverse translate after the pages must stay paired with this one.
            gr.translate(24, 40);
            if(tabIndex == 0)
            {
                gr.drawString("\u6e38\u620f\u7b80\u4ecb", 64, 5, Graphics.TOP | Graphics.HCENTER);
                gr.drawString("\u8ff7\u4e4b\u5927\u9646\u6709\u4e00\u4e2a\u90aa", 12, 5 + (fontHeight + 2) * 1, Graphics.TOP | Graphics.LEFT);
                gr.drawString("\u6076\u7684\u9b54\u738b,\u4f20\u8bf4\u4e2d\u53ea", 12, 5+(fontHeight+2)*2, Graphics.TOP | Graphics.LEFT);
                gr.drawString("\u6709\u8bc5\u5492\u4e4b\u5251\u624d\u80fd\u6253", 12, 5+(fontHeight+2)*3, Graphics.TOP | Graphics.LEFT);
                gr.drawString("\u8d25\u4ed6,\u53f2\u4e1c\u7684\u7236\u4eb2\u5bfb", 12, 5+(fontHeight+2)*4, Graphics.TOP | Graphics.LEFT);
                gr.drawString("\u627e\u6b64\u5251\u5374\u4e0b\u843d\u4e0d\u660e.", 12, 5+(fontHeight+2)*5, Graphics.TOP | Graphics.LEFT);
                gr.drawString("\u4e8e\u662f\u53f2\u4e1c\u51fa\u53bb\u5bfb\u627e...", 12, 5+(fontHeight+2)*6, Graphics.TOP | Graphics.LEFT);
                gr.drawString("--\u6309\u4efb\u610f\u952e\u7ee7\u7eed--", 64, 5+(fontHeight+2)*7, Graphics.TOP | Graphics.HCENTER);
            }
            else if(tabIndex == 1)
            {
                gr.drawString("\u6e38\u620f\u64cd\u4f5c", 64, 5, Graphics.TOP | Graphics.HCENTER);
                gr.drawString("\u6e38\u620f\u4e2d\u65b9\u5411\u952e\u548c\u6570\u5b57", 12, 5 + (fontHeight + 2) * 1, Graphics.TOP | Graphics.LEFT);
                gr.drawString("\u952e2468\u63a7\u5236\u65b9\u5411", 12, 5 + (fontHeight + 2) * 2, Graphics.TOP | Graphics.LEFT);
                gr.drawString("\u5de6\u8f6f\u952e\u547c\u51fa\u83dc\u5355", 12, 5 + (fontHeight + 2) * 3, Graphics.TOP | Graphics.LEFT);
                gr.drawString("--\u6309\u4efb\u610f\u952e\u7ee7\u7eed--", 12, 5 + (fontHeight + 2) * 4, Graphics.TOP | Graphics.LEFT);
            }
            else if(tabIndex == 2)
            {
                gr.drawString("\u5173\u4e8e", 64, 5, Graphics.TOP | Graphics.HCENTER);
                gr.drawString("\u53d1\u884c:\u793a\u4f8b\u5de5\u4f5c\u5ba4", 64, 5 + (fontHeight + 2) * 1, Graphics.TOP | Graphics.HCENTER);
                gr.drawString("\u793a\u4f8b\u53d1\u884c\u5546", 64, 5 + (fontHeight + 2) * 2, Graphics.TOP | Graphics.HCENTER);
                gr.drawString("\u5ba2\u670d\u70ed\u7ebf:010-00000000", 64, 5 + (fontHeight + 2) * 3, Graphics.TOP | Graphics.HCENTER);
                gr.drawString("\u516c\u53f8\u7f51\u7ad9:www.publisher.example", 64, 5 + (fontHeight + 2) * 4, Graphics.TOP | Graphics.HCENTER);
                gr.drawString("\u5ba2\u670d\u4f20\u771f:010-00000001", 64, 5 + (fontHeight + 2) * 5, Graphics.TOP | Graphics.HCENTER);
                gr.drawString("\u5ba2\u670d\u90ae\u7bb1:service@publisher.example", 64, 5 + (fontHeight + 2) * 6, Graphics.TOP | Graphics.HCENTER);
                gr.drawString("--\u6309\u4efb\u610f\u952e\u7ee7\u7eed--", 64, 5 + (fontHeight + 2) * 7, Graphics.TOP | Graphics.HCENTER);
            }
            gr.translate(-24, -40);
            break;

        case 0: // splash screen
            // The tone is requested on every splash frame, not only the first one.
            playSound(0);
            gr.setColor(255, 255, 255);
            gr.fillRect(0, 0, screenWidth, screenHeight);
            gr.drawImage(splashImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            // The timer starts on the first painted frame, not when the state was entered. Nothing
            // sets splashFirst back to true, so a later return to state 0 measures from the first
            // start time and moves on at once.
            if(splashFirst)
            {
                splashFirst = false;
                stateStartTime = System.currentTimeMillis();
            }
            if(System.currentTimeMillis() - stateStartTime > 2000L)
                screenState = 8;
            break;

        // Shows the title picture for two seconds, timed from its first frame, then moves to 2.
        case 1:
            gr.drawImage(titleImages[0], 88, 95, Graphics.HCENTER | Graphics.VCENTER);
            gr.setColor(0xffffff);
            gr.drawString("",
                    88, 113,
                    Graphics.TOP | Graphics.HCENTER);
            gr.drawString("",
                    88, 127,
                    Graphics.TOP | Graphics.HCENTER);
            if(titleFirst)
            {
                titleFirst = false;
                titleStartTime = System.currentTimeMillis();
            }
            if(System.currentTimeMillis() - titleStartTime > 2000L)
                screenState++;
            break;

        // The same two-second pattern for the scene picture, then moves to 3.
        case 2:
            gr.setColor(255, 255, 255);
            gr.fillRect(0, 0, screenWidth, screenHeight);
            gr.drawImage(sceneImage, 88, 95, Graphics.HCENTER | Graphics.VCENTER);
            if(sceneFirst)
            {
                sceneFirst = false;
                sceneStartTime = System.currentTimeMillis();
            }
            if(System.currentTimeMillis() - sceneStartTime > 2000L)
                screenState++;
            break;

        // One-frame setup: resets the party and checks for a save, then falls into the intro
        // picture in the same paint.
        case 3:
            gr.setColor(255, 255, 255);
            gr.fillRect(0, 0, screenWidth, screenHeight);
            initParty();
            openSaveStore();
            screenState++;
            // fall through

        case 4: // title image, shown until the splash timer expires
        case 5:
        case 6:
        case 7:
        case 8:
            // The intro picture is loaded on first use and set back to null on leaving, so it does
            // not stay referenced during play.
            if(introImage == null)
                try {
                    introImage = Image.createImage("/images/gl00.png");
                }
                catch(Exception e)
                {
                }
            gr.drawImage(introImage, 0, 0, 0);
            // This reuses the splash timer. That timer had already passed two seconds when the
            // splash handed over, so the check is true on arrival and the picture shows for one
            // paint before the title menu.
            if(System.currentTimeMillis() - stateStartTime > 2000L)
            {
                screenState = 9;
                introImage = null;
            }
            break;

        case 9: // main title menu
            gr.setColor(0);
            gr.fillRect(0, 0, screenWidth, screenHeight);
            // Loaded lazily and set to null when the title is left to start or load a game.
            if(titleImages[1] == null)
            {
                try {
                    titleImages[1] = Image.createImage("/images/gl.png");
                }
                catch(Exception e) {}
            }
            gr.drawImage(titleImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
            // Only the highlighted entry's label is drawn. Up and down in keyPressed move the
            // cursor between 0 and 3.
            switch(cursor)
            {
            case 0: // Start New Game
                drawOutlinedText(gr, screenWidth / 2, screenHeight - 40, "\u5f00\u59cb\u6e38\u620f");
                break;

            case 1: // Continue / Load
                drawOutlinedText(gr, screenWidth / 2, screenHeight - 40, "\u8bfb\u53d6\u6e38\u620f");
                break;

            case 2: // Help
                drawOutlinedText(gr, screenWidth / 2, screenHeight - 40, "\u6e38\u620f\u5e2e\u52a9");
                break;

            case 3: // Exit
                drawOutlinedText(gr, screenWidth / 2, screenHeight - 40, "\u9000\u51fa\u6e38\u620f");
                break;
            }
            gr.setColor(0);
            gr.drawString("\u786e\u5b9a", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            // These run on every title frame, so a new game starts from a freshly reset party and
            // the load entry sees an up-to-date saveRecordExists.
            initParty();
            openSaveStore();
            break;

        // Story screens 11-16 each show one caption over the start picture, and any key moves to
        // the next.
        case 11: // opening story intro #1
            paintStartImage(gr);
            drawDialogText("\u7236\u4eb2\u5df2\u7ecf", "\u79bb\u5f002\u5e74\u4e86", "", gr, true);
            break;

        case 12: // opening story intro #2
            paintStartImage(gr);
            drawDialogText("\u7a81\u7136\u51fa\u73b0\u5f88\u591a", "\u51f6\u6076\u7684\u602a\u7269..", "", gr, true);
            break;

        case 13: // opening story intro #3
            paintStartImage(gr);
            drawDialogText("\u4eba\u4eec\u5f00\u59cb", "\u53d8\u5f97\u60f6\u6050\u4e0d\u5b89,", "\u8c23\u8a00\u9010\u6e10\u8513\u5ef6", gr, true);
            break;

        case 14: // opening story intro #4
            paintStartImage(gr);
            drawDialogText("\u4e3a\u4e86\u67e5\u660e", "\u771f\u76f8,\u6211\u8e0f\u4e0a\u4e86", "\u5bfb\u627e\u7236\u4eb2\u7684\u65c5\u9014", gr, true);
            break;

        case 15: // opening story intro #5
            paintStartImage(gr);
            drawDialogText("\u5728\u56fd\u738b\u965b\u4e0b", "\u7684\u5e2e\u52a9\u4e0b\u4e0e\u738b\u56fd", "\u7b2c\u4e00\u9a91\u58eb\u5766\u5c3c\u540c\u884c..", gr, true);
            break;

        case 16: // opening story intro #6
            paintStartImage(gr);
            drawDialogText("\u738b\u56fd\u5927\u796d\u53f8\u7684\u5973\u513f", "\u5229\u5a1c\u4e5f\u5077\u51fa\u57ce", "\u4e0e\u6211\u540c\u884c..", gr, true);
            break;

        // Places the party at world tile (27, 53), facing down, and switches to map mode; the
        // screenState 0 set here becomes the map's sub-state.
        case 17: // game start
            mapId = 0;
            mapOffsetX = 24;
            tileCol = 3;
            mapOffsetY = 51;
            tileRow = 2;
            facing = 2;
            gameState = 4;
            screenState = 0;
            startImage = null;
            break;

        // The banner is visible for a single paint before state 21 starts the battle.
        case 20: // random encounter
            gr.setColor(0xffffff);
            gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            gr.drawString("\u5f00\u59cb\u6218\u6597!!",
                    screenWidth / 2, screenHeight / 2 - 10,
                    Graphics.TOP | Graphics.HCENTER);
            gr.setFont(hudFont);
            setSmallFont(gr);
            screenState++;
            break;

        // setupBattle switches gameState to 3, so the next paint draws the battle.
        case 21: // update region and setup battle
            updateRegion();
            setupBattle();
            break;

        // Dragon encounter, entered from stepMove. Sprites load only if none have been loaded
        // since initParty. 8842 is the same type word that regionTable holds for region 7.
        case 22: // dragon encounter
            if(!battleReady)
                loadBattleSprites((short)8842, (short)8842);
            // fall through
        case 23:
        case 24:
            // States 22, 23 and 24 each add one, so the banner stays for three paints before
            // dialogue 25.
            gr.setColor(0xffffff);
            gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            gr.drawString("\u9f99!!",
                    screenWidth / 2, screenHeight / 2 - 10,
                    Graphics.TOP | Graphics.HCENTER);
            setSmallFont(gr);
            screenState++;
            break;

        // Dialogue screens 25-28 wait for a key, which keyPressed uses to advance them.
        case 25:
            paintDialogBackground(gr);
            drawDialogText("\u7279\u5c14\u5b54\u300e\u8c01\u628a", "\u6211\u5435\u9192", "\u4e86?!", gr, false);
            break;

        case 26:
            paintDialogBackground(gr);
            drawDialogText("\u5229\u5a1c\u300e\u554a..\u9192", "\u6765\u4e86, \u600e\u4e48\u529e?", "", gr, true);
            break;

        case 27:
            paintDialogBackground(gr);
            drawDialogText("\u7279\u5c14\u5b54\u300e\u4f4e\u8d31\u7684\u4eba\u7c7b\u5c45\u7136", "\u80c6\u6562\u95ef\u5165", "\u6211\u7684\u5730\u76d8?", gr, false);
            break;

        case 28:
            paintDialogBackground(gr);
            drawDialogText("\u52c7\u6c14\u53ef\u5609...", "\u8ba9\u6211\u4e00\u53e3\u541e\u6389\u4f60\u4eec\u5c31", "\u6ca1\u6709\u75db\u82e6\u4e86!", gr, false);
            break;

        // All three slots get type 10 so that sortTurnOrder can read a speed for each. Only slot 1
        // keeps HP, so it is the only enemy drawn and the only one to act. After the win,
        // keyPressed checks slot 1's type to go to screen 30, and grantRewards gives each living
        // hero a fixed gain for this type.
        case 29: // dragon battle
            gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            gr.drawString("\u5f00\u59cb\u6218\u6597!!",
                    screenWidth / 2, screenHeight / 2 - 10,
                    Graphics.TOP | Graphics.HCENTER);
            setSmallFont(gr);
            for(int i = 0; i < 3; i++)
            {
                battleUnits[i][0] = 10;
                battleUnits[i][1] = 2000;
                battleUnits[i][2] = 2;
            }
            battleUnits[0][1] = 0;
            battleUnits[2][1] = 0;
            // sortTurnOrder sets screenState to the first living actor and clears menuState, so
            // the fight begins in phase 0.
            sortTurnOrder();
            gameState = 3;
            break;

        case 30:
            paintDialogBackground(gr);
            drawDialogText("\u7279\u5c14\u5b54\u300e\u6211\u7adf\u7136\u8f93\u4e86", "\u4e0d\u9519\u554a..", "", gr, false);
            break;

        case 31:
            paintDialogBackground(gr);
            drawDialogText("\u7279\u5c14\u5b54\u300e\u8fd9\u5251\u4f5c\u4e3a\u793c\u7269", "\u9001\u7ed9\u4f60\u4eec..", "", gr, false);
            break;

        // Shows the reward. The key that leaves this screen sets quest bit 8 and gives one of
        // equipment 4 (see keyPressed).
        case 32:
            paintDialogBackground(gr);
            drawDialogBox(gr);
            gr.drawString("\u83b7\u5f97\u82f1\u52c7\u4e4b\u5251", screenWidth / 2, screenHeight / 2 - 7, Graphics.TOP | Graphics.HCENTER);
            break;

        // Returns to the overworld in town mode at screen 4. The saved position is world tile (6,
        // 25), where leaving the town puts the player. Row mapOffsetY + tileRow = 25 makes
        // paintTown pick the row-23-25 village.
        case 33: // back to the village after the dragon
            mapId = 0;
            savedMapOffsetX = 3;
            savedTileCol = 3;
            savedMapOffsetY = 23;
            savedTileRow = 2;
            mapOffsetY = 23;
            tileRow = 2;
            gameState = 1;
            screenState = 4;
            break;

        // Final boss encounter, the same pattern as 22 with the type word regionTable holds for
        // region 9.
        case 37: // final boss encounter
            if(!battleReady)
                loadBattleSprites((short)20139, (short)20139);
            // fall through
        case 38:
        case 39:
            gr.setColor(0xffffff);
            gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            gr.drawString("\u5df4\u62c9\u8d21!!",
                    screenWidth / 2, screenHeight / 2 - 10,
                    Graphics.TOP | Graphics.HCENTER);
            setSmallFont(gr);
            screenState++;
            break;

        case 40:
            paintDialogBackground(gr);
            drawDialogText("\u53f2\u4e1c\u300e\u554a! \u8fd9\u662f!", "", "", gr, true);
            break;

        case 41:
            paintDialogBackground(gr);
            drawDialogText("\u5df4\u62c9\u8d21\u300e..\u53c8\u662f", "\u4eba\u7c7b..", "", gr, false);
            break;

        case 42:
            paintDialogBackground(gr);
            drawDialogText("\u5229\u5a1c\u300e\u90a3.. \u90a3\u662f", "\u4ec0\u4e48?", "", gr, true);
            break;

        case 43:
            paintDialogBackground(gr);
            drawDialogText("\u5766\u5c3c\u300e\u770b\u4ed6\u7684\u6837\u5b50..", "\u80af\u5b9a\u662f\u5df4\u62c9\u8d21", "", gr, true);
            break;

        case 44:
            paintDialogBackground(gr);
            drawDialogText("\u5766\u5c3c\u300e..\u5df4\u62c9\u8d21!\u53e4\u4ee3", "\u7684\u6076\u9b54! \u4ee5\u4e3a\u90a3", "\u53ea\u662f\u4f20\u8bf4\u5462..", gr, true);
            break;

        case 45:
            paintDialogBackground(gr);
            drawDialogText("\u5df4\u62c9\u8d21\u300e\u55ef? \u5c45\u7136\u9664\u4e86", "\u90a3\u7537\u4eba\u8fd8\u6709\u8ba4\u8bc6\u6211\u7684", "\u4eba\u7c7b,\u800c\u4e14\u662f\u4e24\u4e2a\u4eba..", gr, false);
            break;

        case 46:
            paintDialogBackground(gr);
            drawDialogText("\u957f\u4e45\u6c89\u7761", "\u5728\u8fd9\u91cc..", "\u592a\u610f\u5916\u4e86..", gr, false);
            break;

        case 47:
            paintDialogBackground(gr);
            drawDialogText("\u53f2\u4e1c\u300e\u90a3\u7537\u4eba?", "\u96be\u9053..\u628a\u7236\u4eb2!", "", gr, true);
            break;

        case 48:
            paintDialogBackground(gr);
            drawDialogText("\u5df4\u62c9\u8d21\u300e\u554a\u54c8, \u539f\u6765\u4ed6\u6709", "\u513f\u5b50\u554a.. \u96be\u9053", "\u8fd9\u5c31\u662f\u547d\u8fd0?", gr, false);
            break;

        case 49:
            paintDialogBackground(gr);
            drawDialogText("\u53f2\u4e1c\u300e\u4f60\u628a\u6211\u7236\u4eb2", "\u8fd9\u4e48\u6837\u4e86!!", "", gr, true);
            break;

        // As in 29 but with type 11 and 5000 HP in slot 1. keyPressed looks at slot 2's type after
        // the win, which is also 11 here.
        case 50: // final boss battle
            gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            gr.drawString("\u5f00\u59cb\u6218\u6597!!",
                    screenWidth / 2, screenHeight / 2 - 10,
                    Graphics.TOP | Graphics.HCENTER);
            setSmallFont(gr);
            for(int i = 0; i < 3; i++)
            {
                battleUnits[i][0] = 11;
                battleUnits[i][1] = 5000;
                battleUnits[i][2] = 2;
            }
            battleUnits[0][1] = 0;
            battleUnits[2][1] = 0;
            sortTurnOrder();
            gameState = 3;
            break;

        case 51:
            paintDialogBackground(gr);
            drawDialogText("\u5df4\u62c9\u8d21\u300e\u547c\u547c..\u597d", "\u5389\u5bb3. \u4eba\u7c7b\u6709\u65f6", "\u4e5f\u633a\u6709\u7528\u561b..", gr, false);
            break;

        case 52:
            paintDialogBackground(gr);
            drawDialogText("\u53f2\u4e1c\u300e\u6211\u7236\u4eb2", "\u5728\u54ea\u513f!", "", gr, true);
            break;

        case 53:
            paintDialogBackground(gr);
            drawDialogText("\u5df4\u62c9\u8d21\u300e\u5c0f\u670b\u53cb..", "\u544a\u8bc9\u771f\u76f8\u8fd8\u4e0d\u662f", "\u65f6\u5019\u56e0\u4e3a\u4f60\u5e74\u7eaa\u8fd8\u5c0f..", gr, false);
            break;

        case 54:
            paintDialogBackground(gr);
            drawDialogText("\u53bb\u9b54\u5e7b\u5927\u9646\u5427..", "\u90a3\u91cc\u6709\u4f60\u7236\u4eb2", "\u548c\u6b8b\u9177\u7684\u672a\u6765..", gr, false);
            break;

        case 55:
            paintDialogBackground(gr);
            drawDialogText("\u53f2\u4e1c\u300e\u4f60\u5728\u8bf4", "\u4ec0\u4e48?", "", gr, true);
            break;

        case 56:
            paintDialogBackground(gr);
            drawDialogText("\u5df4\u62c9\u8d21\u300e\u5475\u5475..\u4f60\u4eec", "\u7236\u5b50\u4fe9\u662f\u5426", "\u9009\u62e9\u540c\u6837\u7684\u672a\u6765\u5462..", gr, false);
            break;

        case 57:
            paintDialogBackground(gr);
            drawDialogText("\u4e0d\u80fd\u770b\u5230", "\u592a\u53ef\u60dc\u5566..", "", gr, false);
            break;

        // Loads the ending picture and moves on after one paint; states 59 and 60 draw it again
        // together with their captions.
        case 58: // ending image
            try {
                endImage = Image.createImage("/images/end.png");
                gr.drawImage(endImage, 0, 0, 0);
            } catch(Exception ex) {
            }
            screenState++;
            break;

        case 59:
            drawDialogText("\u4e0e\u5df4\u62c9\u8d21\u7684\u6218\u6597\u7ed3\u675f", "\u540e..\u6751\u6c11\u4eec\u5e86\u795d\u6076\u9b54\u88ab", "\u6d88\u706d", gr, false);
            gr.drawImage(endImage, 0, 0, 0);
            break;

        case 60:
            drawDialogText("\u53f2\u4e1c\u4e00\u884c\u5728\u805a\u4f1a\u8fc7\u540e", "\u544a\u522b\u4e86\u6751\u6c11\u4eec", "\u8e0f\u4e0a\u65b0\u7684\u5192\u9669\u65c5\u7a0b..", gr, false);
            gr.drawImage(endImage, 0, 0, 0);
            break;

        // Releases the ending picture and returns to the splash.
        case 61: // back to the splash screen
            screenState = 0;
            endImage = null;
            break;

        // Game-over prompt after the whole party falls. The arrow sits at x 62 + 36 * cursor,
        // under the first or second option, and keyPressed handles the choice through quitPrompt.
        case 70: // game over prompt
        case 71:
        case 72:
        case 73:
            gr.setColor(0xffffff);
            drawDialogBox(gr);
            gr.drawString("\u6e38\u620f\u7ed3\u675f", 88, 87, Graphics.TOP | Graphics.HCENTER);
            gr.drawString(" \u662f      \u5426", screenWidth / 2, screenHeight / 2 + 9, Graphics.TOP | Graphics.HCENTER);
            drawArrow(38 + 36 * cursor + 24, screenHeight / 2 + 14, 1, 0xffffff, gr);
            setSmallFont(gr);
            quitPrompt = true;
            break;

        // Only raises exitRequested; nothing is drawn.
        case 74:
            exitRequested = true;
            break;
        }
    }

    /**
     * Backdrop for the boss dialogues: the battle background, the three heroes in standing frames
     * at their battle spots, and enemy sprite slot 2 at the top left. The enemy picture is the one
     * loadBattleSprites loaded, which the boss states do before their dialogue begins.
     */
    void paintDialogBackground(Graphics gr)
    {
        gr.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawClippedImage(gr, 109, 96, 0, 0, 15, 27, hero1Sprite);
        drawClippedImage(gr, 81, 120, 0, 0, 15, 29, hero2Sprite);
        drawClippedImage(gr, 134, 67, 29, 99, 15, 29, hero0Sprite);
        gr.drawImage(enemyImages[2], 38, 31, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Loads start.png on every call; state 17 drops the reference when play begins. A failed load
     * draws nothing.
     */
    void paintStartImage(Graphics gr)
    {
        try {
            startImage = Image.createImage("/images/start.png");
            gr.drawImage(startImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } catch(Exception ex) {
        }
    }

    /**
     * Draws the town. The background and speaker are chosen by the world row, followed by the
     * five-entry town menu, the gold bar and the sub-screen for screenState: 1 a submenu or
     * prompt, 2 a list or message, 3 a message, 4 and 5 the row-23-25 village dialogue. Every
     * choice comes from menuState's low bits as the town key handler wrote them.
     */
    void paintTown(Graphics gr)
    {
        String townString = "\u738b\u56fd\u9996\u90fd";
        String insufficientGold = "\u8d44\u91d1\u4e0d\u591f";
        if(villageNamePending)
        {
            townString = "\u64a4\u5fb7\u6751";
            villageNamePending = false;
        }
        // Rows 6-8, 23-25 and 35-37 are the three villages; any other row keeps the default name.
        switch(mapOffsetY + tileRow)
        {
        case 6:
        case 7:
        case 8:
            townString = "\u827e\u5361\u6751";
            break;

        case 23:
        case 24:
        case 25:
            townString = "\u6295\u5fb7\u6751";
            break;

        case 35:
        case 36:
        case 37:
            townString = "\u8d39\u6b27\u91cc\u6751";
            break;
        }
        // the names are compared by reference; they are all the same literals
        if(currentTownName != townString)
        {
            if(townString == "\u738b\u56fd\u9996\u90fd")
                try {
                    castleImage = Image.createImage("/images/castle.png");
                    kingImage = Image.createImage("/images/king0.png");
                } catch(Exception ex) {
                }
            else
            if(townString == "\u827e\u5361\u6751")
                try {
                    castleImage = Image.createImage("/images/village.png");
                    kingImage = Image.createImage("/images/king1.png");
                } catch(Exception ex) {
                }
            else
            if(townString == "\u6295\u5fb7\u6751")
                try {
                    castleImage = Image.createImage("/images/village.png");
                    kingImage = Image.createImage("/images/king2.png");
                } catch(Exception ex) {
                }
            else
            if(townString == "\u8d39\u6b27\u91cc\u6751")
                try {
                    castleImage = Image.createImage("/images/village.png");
                    kingImage = Image.createImage("/images/king3.png");
                } catch(Exception ex) {
                }
            // Remembered so the pictures load only when the town changes; leaving the town resets
            // it to the placeholder.
            currentTownName = townString;
        }
        gr.drawImage(castleImage, 0, 0, 0);
        gr.setColor(0);
        drawPanel(screenWidth - 42, 0, 42, 77, gr);
        gr.setColor(255, 182, 0);
        // At the top level the highlight follows the cursor. Inside a submenu it stays on the
        // entry stored in menuState bits 0-1.
        if(screenState == 0)
            gr.fillRect(screenWidth - 40, 4 + cursor * 14, 38, 13);
        else
            gr.fillRect(screenWidth - 40, 4 + (menuState & 3) * 14, 38, 13);
        drawPanel(0, 0, 70, 21, gr);
        gr.drawString("\u65c5\u9986", screenWidth - 38, 4, Graphics.TOP | Graphics.LEFT);
        gr.drawString("\u6b66\u5668\u5e97", screenWidth - 38, 18, Graphics.TOP | Graphics.LEFT);
        gr.drawString("\u9053\u5177\u5e97", screenWidth - 38, 32, Graphics.TOP | Graphics.LEFT);
        gr.drawString("\u5bf9\u8bdd", screenWidth - 38, 46, Graphics.TOP | Graphics.LEFT);
        gr.drawString("\u9000\u51fa", screenWidth - 38, 60, Graphics.TOP | Graphics.LEFT);
        gr.drawString(townString, 36, 4, Graphics.TOP | Graphics.HCENTER);
        // drawGoldBar draws near the bottom of the screen; shifting up by 158 pixels places it
        // just under the town name panel.
        gr.translate(0, -158);
        drawGoldBar(gr);
        gr.translate(0, 158);
        switch(screenState)
        {
        default:
            break;

        case 1:
            // Inn prompt: two options, with the arrow under the one the cursor picks.
            if((menuState & 3) == 0)
            {
                drawDialogBox(gr);
                gr.drawString("\u4f4f\u5bbf\u8d39 : 15 GOLD", screenWidth / 2, screenHeight / 2 - 21, Graphics.TOP | Graphics.HCENTER);
                gr.drawString("\u4f60\u8981\u4f4f\u5bbf\u5417?", screenWidth / 2, screenHeight / 2 - 6, Graphics.TOP | Graphics.HCENTER);
                gr.drawString(" \u662f      \u5426", screenWidth / 2, screenHeight / 2 + 9, Graphics.TOP | Graphics.HCENTER);
                drawArrow(38 + 36 * cursor + 24, screenHeight / 2 + 14, 1, 0xffffff, gr);
                break;
            }
            // Talk: the text depends on the village row. The row-23-25 village says something
            // different once quest bit 8 is set.
            if((menuState & 3) == 3)
            {
                switch(mapOffsetY + tileRow)
                {
                case 6:
                case 7:
                case 8:
                    drawDialogText("\u6751\u6c11\u300e\u8d8a\u9ed1\u6697", "\u8d8a\u4e0d\u80fd\u653e\u5f03", "\u5e0c\u671b..", gr, true);
                    gr.drawImage(kingImage, 125, 151, 0);
                    return;

                case 23:
                case 24:
                case 25:
                    if((questFlags & 8) == 8)
                        drawDialogText("\u6751\u957f\u300e\u6211\u4eec\u628a", "\u672a\u6765\u4ea4\u7ed9", "\u4f60\u4eec..", gr, true);
                    else
                        drawDialogText("\u6751\u957f\u300e\u662f\u6211\u5c01\u5370\u4e86", "\u901a\u5f80\u57fa\u65af\u7279\u5c9b", "\u7684\u6d1e\u7a74..", gr, true);
                    gr.drawImage(kingImage, 125, 151, 0);
                    return;

                case 35:
                case 36:
                case 37:
                    drawDialogText("\u6751\u6c11\u300e\u897f\u5317\u65b9\u5411\u7684", "\u5e7d\u7075\u6d1e\u7a74\u91cc\u6709", "\u795e\u5947\u7684\u76d4\u7532", gr, true);
                    gr.drawImage(kingImage, 125, 151, 0);
                    return;
                }
                drawDialogText("\u56fd\u738b\u300e\u4e00\u8def\u5c0f\u5fc3", "\u4e00\u5b9a\u8981\u5e26\u56de", "\u4f60\u7236\u4eb2..", gr, true);
                gr.drawImage(kingImage, 125, 151, 0);
                return;
            }
            // Equipment or item shop: three rows (buy, sell, exit), with the highlight following
            // the cursor.
            drawPanel(0, 21, 42, 49, gr);
            gr.setColor(255, 182, 0);
            gr.fillRect(2, 25 + cursor * 14, 38, 13);
            gr.setColor(0xffffff);
            gr.drawString("\u8d2d\u4e70", 4, 25, Graphics.TOP | Graphics.LEFT);
            gr.drawString("\u5356\u51fa", 4, 39, Graphics.TOP | Graphics.LEFT);
            gr.drawString("\u9000\u51fa", 4, 53, Graphics.TOP | Graphics.LEFT);
            break;

        case 2:
        {
            // menuState & 3 equal to 0 here means the inn was chosen without enough gold.
            if((menuState & 3) == 0)
            {
                drawDialogBox(gr);
                gr.drawString(insufficientGold, screenWidth / 2, screenHeight / 2 - 7, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            // Exactly 3 means talk with the buy bit clear: the extra row-23-25 screen shown before
            // the dragon.
            if(menuState == 3)
            {
                drawDialogText("\u5982\u679c\u6d88\u706d\u6751\u5b50", "\u4e1c\u9762\u7684\u9f99\u5c31", "\u76f8\u4fe1\u4f60\u4eec\u7684\u80fd\u529b", gr, true);
                break;
            }
            drawPanel(0, 21, 42, 49, gr);
            gr.setColor(255, 182, 0);
            // While the list is open, the buy/sell highlight stays on the row stored in menuState
            // >> 2.
            gr.fillRect(2, 25 + (menuState >> 2) * 14, 38, 13);
            gr.setColor(0xffffff);
            gr.drawString("\u8d2d\u4e70", 4, 25, Graphics.TOP | Graphics.LEFT);
            gr.drawString("\u5356\u51fa", 4, 39, Graphics.TOP | Graphics.LEFT);
            gr.drawString("\u9000\u51fa", 4, 53, Graphics.TOP | Graphics.LEFT);
            if((menuState & 3) == 1)
            {
                // Shop stock in cursor order: 14 equipment ids, then two 20 fillers so the last
                // page reads four rows. keyPressed buys from an identical table, so the two must
                // change together.
                int index[] = {
                    0, 1, 2, 3, 6, 7, 9, 10, 11, 12,
                    15, 16, 17, 18, 20, 20
                };
                drawPanel(38, 5, 78, 95, gr);
                gr.drawRect(40, 82, 74, 1);
                drawEquipmentDesc(47, 85, index[cursor], gr);
                // Pages of four: cursor / 4 * 4 is the first row of the current page, so cursor 6
                // shows rows 4-7. Filler ids are skipped.
                for(int i = 0; i < 4; i++)
                    if(index[cursor / 4 * 4 + i] < 20)
                    {
                        gr.drawString(equipmentNames[index[cursor / 4 * 4 + i]], 47, 24 + 14 * i, Graphics.TOP | Graphics.LEFT);
                        gr.drawString(formatNumber(equipmentCounts[index[cursor / 4 * 4 + i]], 1), 101, 24 + 14 * i, Graphics.TOP | Graphics.LEFT);
                    }
                drawPanel((screenWidth - 71) - 2, (screenHeight - hudFont.getHeight()) - 6 - 10, 73, hudFont.getHeight() + 6, gr);
                // The price is the low byte of itemData, divided by 1 when buying and by 2 when
                // selling, since menuState >> 2 is 0 or 1. A 90-gold item shows 45 on the sell
                // page, which matches what buySellOrEquip pays.
                gr.drawString("\u4ef7\u683c:" + formatNumber((itemData[index[cursor]] & 0xff) / ((menuState >> 2) + 1), 3) + "G", screenWidth - 34, screenHeight - 14, Graphics.BOTTOM | Graphics.HCENTER);
                // A down arrow shows while a later page exists (cursor 0-11), and an up arrow
                // after the first page.
                if(cursor < 12)
                    drawArrow(80, 14, 0, 0xffffff, gr);
                if(cursor > 3)
                    drawArrow(58, 15, 2, 0xffffff, gr);
                gr.drawString("\u6570\u91cf", 90, 10, Graphics.TOP | Graphics.LEFT);
                drawArrow(43, 30 + (cursor % 4) * 14, 1, 0xffffff, gr);
                break;
            }
            // Item shop stock: every consumable except id 5. It must match itemIndex in
            // keyPressed.
            int index[] = {
                0, 1, 2, 3, 4, 6, 7, 8
            };
            drawPanel((screenWidth - 71) - 2, (screenHeight - hudFont.getHeight()) - 6 - 10, 71, hudFont.getHeight() + 6, gr);
            // Consumable prices are the high byte of itemData, halved on the sell page in the same
            // way.
            gr.drawString("\u4ef7\u683c:" + formatNumber((itemData[index[cursor]] >> 8) / ((menuState >> 2) + 1), 3) + "G", screenWidth - 34, screenHeight - 14, Graphics.BOTTOM | Graphics.HCENTER);
            drawPanel(38, 10, 78, 98, gr);
            gr.drawRect(40, 87, 74, 1);
            // Eight entries in two pages of four, so the page start is 0 or 4.
            for(int i = 0; i < 4; i++)
            {
                gr.drawString(itemNames[index[cursor / 4 * 4 + i]], 47, 29 + 14 * i, Graphics.TOP | Graphics.LEFT);
                gr.drawString(formatNumber(potionCounts[index[cursor / 4 * 4 + i]], 1), 101, 29 + 14 * i, Graphics.TOP | Graphics.LEFT);
            }

            drawItemDesc(77, 91, index[cursor], gr);
            // cursor < 4 means the second page still follows.
            if(cursor < 4)
                drawArrow(80, 20, 0, 0xffffff, gr);
            if(cursor > 3)
                drawArrow(58, 21, 2, 0xffffff, gr);
            gr.drawString("\u6570\u91cf", 90, 15, Graphics.TOP | Graphics.LEFT);
            drawArrow(43, 35 + (cursor % 4) * 14, 1, 0xffffff, gr);
            break;
        }

        case 3:
            // Message screens after an inn or shop attempt. menuState & 3 of 0 is the inn without
            // gold, exactly 3 is the talk follow-up, and anything else is a refused shop purchase.
            if((menuState & 3) == 0)
            {
                drawDialogBox(gr);
                gr.drawString(insufficientGold, screenWidth / 2, screenHeight / 2 - 7, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            if(menuState == 3)
            {
                drawDialogText("\u89e3\u9664\u5c01\u5370..", "", "", gr, true);
                break;
            }
            drawDialogBox(gr);
            gr.drawString(insufficientGold, screenWidth / 2, screenHeight / 2 - 7, Graphics.TOP | Graphics.HCENTER);
            break;

        // Village dialogue after the dragon: screen 4 comes from state 33 in paintScene, then 5,
        // and a key there returns to the menu.
        case 4:
            drawDialogText("\u6751\u957f\u300e\u90a3\u80af\u5b9a\u662f", "\u82f1\u52c7\u4e4b\u5251!", "\u628a\u8fd9\u94a5\u5319\u62ff\u8d70", gr, true);
            break;

        case 5:
            drawDialogText("\u6211\u4eec\u7684\u672a\u6765", "\u5c31\u9760\u4f60\u4eec\u4e86..", "", gr, true);
            break;
        }
    }

    /**
     * Draws the grid that updateMapTiles has just rebuilt, one 24-pixel tile per cell. The
     * overworld uses tileImages over a wider area; dungeons use mapImages over 9 by 9 cells.
     */
    void paintMap(Graphics gr)
    {
        // Rebuilding on every paint keeps opened chests and scrolling in step with questFlags and
        // the view offsets.
        updateMapTiles();
        if(mapId == 0)
        {
            for(int i = 0; i < 11; i++)
            {
                for(int j = 0; j < 13; j++)
                    gr.drawImage(tileImages[tileGrid[i][j]], i * 24, j * 24, Graphics.TOP | Graphics.LEFT);

            }

            return;
        }
        for(int i = 0; i < 9; i++)
        {
            for(int j = 0; j < 9; j++)
                gr.drawImage(mapImages[tileGrid[i][j]], i * 24, j * 24, Graphics.TOP | Graphics.LEFT);

        }

    }

    /**
     * Field menu: seven top entries on the left, a party summary on the right, and the page for
     * the chosen entry. screenState 0 is the top list, 1 the chosen page, 2 a target or result
     * step, and 3 the message shown when a picked equipment row has no stock.
     */
    void paintMenu(Graphics gr)
    {
        gr.setColor(0);
        gr.fillRect(0, 0, screenWidth, screenHeight);
        drawPanel(45, 0, (screenWidth - 53) + 5 + 3, screenHeight - 10, gr);
        drawPanel(0, 0, 45, 124, gr);
        gr.setColor(0xffffff);
        gr.setFont(hudFont);
        gr.drawString("\u72b6\u6001", 11, 2, Graphics.TOP | Graphics.LEFT);
        gr.drawString("\u9b54\u6cd5", 11, 4 + fontHeight * 1, Graphics.TOP | Graphics.LEFT);
        gr.drawString("\u9053\u5177", 11, 6 + fontHeight * 2, Graphics.TOP | Graphics.LEFT);
        gr.drawString("\u88c5\u5907", 11, 8 + fontHeight * 3, Graphics.TOP | Graphics.LEFT);
        gr.drawString("\u50a8\u5b58", 11, 10 + fontHeight * 4, Graphics.TOP | Graphics.LEFT);
        gr.drawString("\u8bfb\u53d6", 11, 12 + fontHeight * 5, Graphics.TOP | Graphics.LEFT);
        gr.drawString("\u9000\u51fa", 11, 14 + fontHeight * 6, Graphics.TOP | Graphics.LEFT);
        // The active arrow is white. Once a page is open it turns grey and stays at the entry
        // stored in bits 10-12.
        if(screenState == 0)
            drawArrow(6, 7 + (fontHeight + 2) * cursor, 1, 0xffffff, gr);
        else
        {
            drawArrow(6, 7 + (fontHeight + 2) * (menuState >> 10 & 7), 1, 0xb6b6ab, gr);
            gr.setColor(0xffffff);
        }
        // The party summary is hidden only on the single-hero status page, which draws over the
        // same area.
        if(screenState != 1 || (menuState >> 10 & 7) != 0)
        {
            for(int i = 0; i < 3; i++)
            {
                gr.drawString(heroNames[i], 48, 2 + 38 * i, Graphics.TOP | Graphics.LEFT);
                gr.drawString("\u7b49\u7ea7" + formatNumber(unitStats[i][3], 2), 82, 2 + 38 * i, Graphics.TOP | Graphics.LEFT);
                gr.drawString("\u751f\u547d" + formatNumber(unitStats[i][0], 3) + "/" + formatNumber(unitMaxStats[i][0], 0), 55, 17 + 38 * i - 2, Graphics.TOP | Graphics.LEFT);
                gr.drawString("\u9b54\u6cd5" + formatNumber(unitStats[i][1], 3) + "/" + formatNumber(unitMaxStats[i][1], 0), 55, 30 + 38 * i - 2, Graphics.TOP | Graphics.LEFT);
            }

        }
        switch(screenState)
        {
        case 1:
            switch(menuState >> 10 & 7)
            {
            default:
                break;

            // Status page: one hero's full details, with the cursor 0-2 picking the hero.
            case 0:
                gr.drawString(heroNames[cursor], 48, 2, Graphics.TOP | Graphics.LEFT);
                gr.drawString("\u7b49\u7ea7" + formatNumber(unitStats[cursor][3], 2), 82, 2, Graphics.TOP | Graphics.LEFT);
                gr.drawString("\u751f\u547d" + formatNumber(unitStats[cursor][0], 3) + "/" + formatNumber(unitMaxStats[cursor][0], 0), 55, 14, Graphics.TOP | Graphics.LEFT);
                gr.drawString("\u9b54\u6cd5" + formatNumber(unitStats[cursor][1], 3) + "/" + formatNumber(unitMaxStats[cursor][1], 0), 55, 26, Graphics.TOP | Graphics.LEFT);
                gr.drawString("\u653b\u51fb" + formatNumber(unitMaxStats[cursor][2], 7), 55, 38, Graphics.TOP | Graphics.LEFT);
                gr.drawString("\u9632\u5fa1" + formatNumber(unitMaxStats[cursor][3], 7), 55, 50, Graphics.TOP | Graphics.LEFT);
                gr.drawString("\u7ecf\u9a8c" + formatNumber(unitStats[cursor][2], 7), 55, 62, Graphics.TOP | Graphics.LEFT);
                break;

            case 1:
                // Spell page: cursor 0-11 with four spells per hero. The left and right arrows
                // show whether another hero's page exists.
                drawPanel(41, 10, screenWidth - 53, screenHeight - 20 - 12 + 2 - 15, gr);
                gr.drawRect(41, 76, 73, 1);
                gr.drawString(heroNames[cursor / 4], 53, 14, Graphics.TOP | Graphics.LEFT);
                drawSkillTip(78, 78, cursor, gr);
                if(cursor < 8)
                    drawArrow(86, 19, 1, 0xffffff, gr);
                if(cursor > 3)
                    drawArrow(46, 19, 3, 0xffffff, gr);
                for(int k = 0; k < 4; k++)
                    gr.drawString(spellNames[cursor / 4 * 4 + k], 53, 26 + 12 * k, Graphics.TOP | Graphics.LEFT);

                gr.drawString("\u9b54\u6cd5", 91, 14, Graphics.TOP | Graphics.LEFT);
                drawArrow(48, 32 + (cursor % 4) * 12, 1, 0xffffff, gr);
                break;

            case 2:
                drawPanel(41, 10, 75, 88, gr);
                gr.drawRect(41, 81, 73, 1);
                // Items page: cursor 0-8. Page one shows 0-3 and page two 4-7; cursor 8 shows only
                // item 8, since a full third page would run past the nine items.
                drawItemDesc(72, 83, cursor, gr);
                if(cursor != 8)
                {
                    for(int i = 0; i < 4; i++)
                    {
                        gr.drawString(itemNames[cursor / 4 * 4 + i], 53, 26 + 14 * i, Graphics.TOP | Graphics.LEFT);
                        gr.drawString(formatNumber(potionCounts[cursor / 4 * 4 + i], 1), 101, 26 + 14 * i, Graphics.TOP | Graphics.LEFT);
                    }
                } else
                {
                    gr.drawString(itemNames[8], 53, 26, Graphics.TOP | Graphics.LEFT);
                    gr.drawString(formatNumber(potionCounts[8], 1), 101, 26, Graphics.TOP | Graphics.LEFT);
                }
                if(cursor < 8)
                    drawArrow(68, 19, 0, 0xffffff, gr);
                if(cursor > 3)
                    drawArrow(58, 20, 2, 0xffffff, gr);
                gr.drawString("\u6570\u91cf", 91, 14, Graphics.TOP | Graphics.LEFT);
                drawArrow(46, 31 + (cursor % 4) * 14, 1, 0xffffff, gr);
                break;

            case 3:
                drawPanel(41, 30, 75, 66, gr);
                gr.drawImage(equipmentImage, 51, 53, 0);
                gr.drawString(heroNames[cursor / 3], 80, 35, Graphics.TOP | Graphics.HCENTER);
                // Equipment page: cursor / 3 picks the hero and cursor % 3 the row. The weapon,
                // armour and shield ids are unpacked from equipped, and the shield is skipped
                // when its id is 20 or more.
                gr.drawString(equipmentNames[equipped[cursor / 3] >> 10], 67, 51, Graphics.TOP | Graphics.LEFT);
                gr.drawString(equipmentNames[equipped[cursor / 3] >> 5 & 31], 67, 65, Graphics.TOP | Graphics.LEFT);
                System.out.println("xxxx");
                if((equipped[cursor / 3] & 31) < 20)
                {
                    gr.drawString(equipmentNames[equipped[cursor / 3] & 31], 52, 79, Graphics.TOP | Graphics.LEFT);
                }
                if(cursor < 6)
                    drawArrow(102, 40, 1, 0xffffff, gr);
                if(cursor > 2)
                    drawArrow(56, 40, 3, 0xffffff, gr);
                drawArrow(47, 56 + (cursor % 3) * 14, 1, 0xffffff, gr);
                break;

            // Save or load confirmation; cursor 0 is the first option and 1 the second.
            case 4:
            case 5:
                drawDialogBox(gr);
                if((menuState >> 10 & 7) == 4)
                    gr.drawString("\u8981\u50a8\u5b58\u6e38\u620f\u5417?", screenWidth / 2, screenHeight / 2 - 17, Graphics.TOP | Graphics.HCENTER);
                else
                    gr.drawString("\u8981\u8bfb\u53d6\u6e38\u620f\u5417?", screenWidth / 2, screenHeight / 2 - 17, Graphics.TOP | Graphics.HCENTER);
                gr.drawString(" \u662f      \u5426", screenWidth / 2, screenHeight / 2 + 9, Graphics.TOP | Graphics.HCENTER);
                drawArrow(38 + 36 * cursor + 24, screenHeight / 2 + 14, 1, 0xffffff, gr);
                break;

            // Confirmation for returning to the title, using the same two-option arrow.
            case 6:
                drawDialogBox(gr);
                gr.drawString("\u9000\u51fa\u5230\u4e3b\u83dc\u5355?", 88, 87, Graphics.TOP | Graphics.HCENTER);
                gr.drawString(" \u662f      \u5426", screenWidth / 2, screenHeight / 2 + 9, Graphics.TOP | Graphics.HCENTER);
                drawArrow(38 + 36 * cursor + 24, screenHeight / 2 + 14, 1, 0xffffff, gr);
                break;
            }
            break;

        case 2:
            switch(menuState >> 10 & 7)
            {
            default:
                break;

            case 1:
                // Only spells 5 and 6 can be cast from this menu. Any other spell shows a refusal
                // that the next key closes.
                if((menuState >> 4 & 15) != 5 && (menuState >> 4 & 15) != 6)
                {
                    drawDialogBox(gr);
                    gr.drawString("\u4e0d\u80fd\u4f7f\u7528", screenWidth / 2, screenHeight / 2 - 7, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                // Both spells are paid from hero 1's MP, 20 for spell 5 and 50 for spell 6,
                // matching confirmSelection. With enough MP, the target hero's name is
                // highlighted.
                if(((menuState >> 4 & 15) != 5 || unitStats[1][1] <= 19) && ((menuState >> 4 & 15) != 6 || unitStats[1][1] <= 49))
                {
                    drawDialogBox(gr);
                    gr.drawString("\u9b54\u6cd5\u4e0d\u591f", screenWidth / 2, screenHeight / 2 - 7, Graphics.TOP | Graphics.HCENTER);
                } else
                {
                    gr.setColor(171);
                    gr.fillRect(40, 4 + 42 * cursor, 30, 12);
                    gr.setColor(0xffff55);
                    gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    gr.drawString(heroNames[cursor], 40, 4 + 42 * cursor, Graphics.TOP | Graphics.LEFT);
                    setSmallFont(gr);
                }
                break;

            case 2:
                // Items 6 and 7 are refused here; confirmSelection refuses them as well.
                if((menuState >> 4 & 15) == 6 || (menuState >> 4 & 15) == 7)
                {
                    drawDialogBox(gr);
                    gr.drawString("\u4e0d\u80fd\u4f7f\u7528", screenWidth / 2, screenHeight / 2 - 7, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                // With stock left, the chosen target hero is highlighted, and the cursor 0-2 moves
                // between heroes.
                if(potionCounts[menuState >> 4 & 15] > 0)
                {
                    gr.setColor(171);
                    gr.fillRect(60, 4 + 38 * cursor, 30, hudFont.getHeight());
                    gr.setColor(0xffff55);
                    gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    gr.drawString(heroNames[cursor], 48, 2 + 38 * cursor, Graphics.TOP | Graphics.LEFT);
                    setSmallFont(gr);
                    break;
                } else
                {
                    drawDialogBox(gr);
                    gr.drawString("\u9053\u5177\u4e0d\u591f", screenWidth / 2, screenHeight / 2 - 7, Graphics.TOP | Graphics.HCENTER);
                    break;
                }

            case 3:
            {
                // equipment ids for the chosen slot; 20 marks an empty row
                int index[] = {
                    20, 20, 20, 20, 20, 20, 20, 20
                };
                // Candidate list for the slot picked on the equipment page: (menuState >> 4 & 15)
                // % 3 is the slot and / 3 the hero. Each slot lists four or six common ids, plus
                // one hero-specific id only while one is owned. confirmSelection rebuilds the same
                // list and keyPressed derives its cursor limit from the same rules, so all three
                // must change together.
                switch((menuState >> 4 & 15) % 3)
                {
                case 0:
                    index[0] = 0;
                    index[1] = 1;
                    index[2] = 2;
                    index[3] = 3;
                    index[4] = 6;
                    index[5] = 7;
                    if((menuState >> 4 & 15) / 3 == 0 && equipmentCounts[4] > 0)
                        index[6] = 4;
                    else
                    if((menuState >> 4 & 15) / 3 == 1 && equipmentCounts[8] > 0)
                        index[6] = 8;
                    else
                    if((menuState >> 4 & 15) / 3 == 2 && equipmentCounts[5] > 0)
                        index[6] = 5;
                    break;

                case 1:
                    index[0] = 9;
                    index[1] = 10;
                    index[2] = 11;
                    index[3] = 12;
                    if((menuState >> 4 & 15) / 3 == 0 && equipmentCounts[13] > 0)
                        index[4] = 13;
                    else
                    if((menuState >> 4 & 15) / 3 == 2 && equipmentCounts[14] > 0)
                        index[4] = 14;
                    break;

                case 2:
                    index[0] = 15;
                    index[1] = 16;
                    index[2] = 17;
                    index[3] = 18;
                    if((menuState >> 4 & 15) / 3 == 1 && equipmentCounts[19] > 0)
                        index[4] = 19;
                    break;
                }
                drawPanel(41, 15, 75, 91, gr);
                gr.drawRect(41, 91, 75, 1);
                // The description, page arrows and row arrow follow the cursor as in the shop.
                drawEquipmentDesc(50, 93, index[cursor], gr);
                for(int l = 0; l < 4; l++)
                    if(index[cursor / 4 * 4 + l] < 20)
                    {
                        gr.drawString(equipmentNames[index[cursor / 4 * 4 + l]], 50, 34 + 14 * l, Graphics.TOP | Graphics.LEFT);
                        gr.drawString(formatNumber(equipmentCounts[index[cursor / 4 * 4 + l]], 1), 99, 34 + 14 * l, Graphics.TOP | Graphics.LEFT);
                    }

                if(cursor < 4)
                    drawArrow(78, 24, 0, 0xffffff, gr);
                if(cursor > 3)
                    drawArrow(61, 26, 2, 0xffffff, gr);
                gr.drawString("\u6570\u91cf", 91, 20, Graphics.TOP | Graphics.LEFT);
                drawArrow(46, 39 + (cursor % 4) * 14, 1, 0xffffff, gr);
                break;
            }

            // Result after a save (top entry 4) or after a load with no data (top entry 5); any
            // key returns to the top list.
            case 4:
            case 5:
                drawDialogBox(gr);
                if((menuState >> 10 & 7) == 4)
                    gr.drawString("\u50a8\u5b58\u7ed3\u675f", screenWidth / 2, screenHeight / 2 - 7, Graphics.TOP | Graphics.HCENTER);
                else
                    gr.drawString("\u6ca1\u6709\u6570\u636e", screenWidth / 2, screenHeight / 2 - 7, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            break;

        // Shown when the picked row has no stock; any key returns to the list.
        case 3:
            drawDialogBox(gr);
            gr.drawString("\u6ca1\u6709\u88c5\u5907", screenWidth / 2, screenHeight / 2 - 7, Graphics.TOP | Graphics.HCENTER);
            break;
        }
        drawGoldBar(gr);
    }

    /**
     * Victory screen: each hero's level and experience gained, plus the drop unless the fight was
     * a boss. Heroes who levelled up are drawn in yellow.
     */
    void paintResults(Graphics gr)
    {
        drawPanel(0, 0, screenWidth, screenHeight, gr);
        gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for(int i = 0; i < 3; i++)
        {
            // a negative value marks a level-up
            if(experience[i] < 0)
            {
                experience[i] = (short)~experience[i];
                gr.setColor(0xffff00);
            }
            gr.drawString(heroNames[i], 14, 8 + 28 * i, Graphics.TOP | Graphics.LEFT);
            gr.drawString("\u7b49\u7ea7" + formatNumber(unitStats[i][3], 2), 56, 8 + 28 * i, Graphics.TOP | Graphics.LEFT);
            gr.drawString("  \u7ecf\u9a8c" + formatNumber(experience[i], 4) + " \u83b7\u5f97", 14, 22 + 28 * i, Graphics.TOP | Graphics.LEFT);
            gr.setColor(0xffffff);
        }

        // Boss fights grant no drop, as in grantRewards. Above 64, the low six bits are the gold
        // amount.
        if(battleUnits[1][0] != 10 && battleUnits[1][0] != 11)
            if(lastDropItem > 64)
                gr.drawString(formatNumber(lastDropItem & 0x3f, 4) + " \u91d1\u5e01 \u83b7\u5f97", 34, 102, Graphics.TOP | Graphics.LEFT);
            else
            {
                gr.drawString(itemNames[lastDropItem] + " \u83b7\u5f97", 104, 102, Graphics.TOP | Graphics.RIGHT);
            }
    }

    /**
     * Draws one battle frame and moves the turn on one step. It draws heroes and enemies by turn
     * phase, then the command or list panels, then runs the phase step: performAttack in phase 3,
     * the animation in 4-7 and endTurn in 8. Effects and the floating damage number come last.
     * Because the phases advance inside paint, each paint moves a turn forward by one step.
     */
    void paintBattle(Graphics gr)
    {
        // packed positions: x in the high byte, y in the low byte
        short positions[] = {
            28458, 24379, 19270, 3373, 9759, 16406, 16178
        };
        // positions indexes 0-2 are party spots, 3-5 the enemy slots, and 6 the front spot; 28458 =
        // 0x6F2A places a figure at (111, 42). lastMapId starts at 10, so the first battle always
        // loads a background.
        if(lastMapId != mapId)
        {
            try {
                if(mapId == 1 || mapId == 2 || mapId == 3)
                    backgroundImage = Image.createImage("/images/fight_bg2.png");
                else
                if(mapId == 0)
                    backgroundImage = Image.createImage("/images/fight_bg1.png");
                else
                if(mapId == 4)
                    backgroundImage = Image.createImage("/images/fight_bg3.png");
            } catch(Exception ex) {
            }
            lastMapId = mapId;
        }
        gr.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawPanel(0, 150, screenWidth, 58, gr);
        // Only the acting hero's portrait, HP and MP are shown. During an enemy turn no index
        // matches, and activeIndex keeps the last hero.
        for(int j = 0; j < 3; j++)
        {
            statusLabels[j] = heroNames[j] + ":";
            if(j == screenState >> 4)
            {
                gr.setColor(0xffffff);
                activeCharImage = portraitImages[j];
                gr.drawImage(activeCharImage, 5, 155, Graphics.TOP | Graphics.LEFT);
                gr.drawString(statusLabels[j], 55, 155, Graphics.TOP | Graphics.LEFT);
                gr.drawString("\u751f\u547d: " + formatNumber(unitStats[j][0], 3), 55, 170, Graphics.TOP | Graphics.LEFT);
                gr.drawString("\u9b54\u6cd5: " + formatNumber(unitStats[j][1], 3), 55, 185, Graphics.TOP | Graphics.LEFT);
                activeIndex = j;
            }
        }

        // Command icons. The yellow box follows the cursor while a command is chosen in phase 0,
        // and afterwards a green box stays on the chosen command.
        gr.drawImage(statusImage, 2, 139, 0);
        if((screenState & 15) < 1)
        {
            gr.setColor(0xffff00);
            gr.drawRect(1 + 10 * cursor, 139, 9, 9);
        } else
        {
            gr.setColor(0x00ff00);
            gr.drawRect(1 + 10 * (menuState >> 7 & 7), 139, 9, 9);
        }
        gr.setColor(0xffffff);
        // Target for the hit mark and damage number: the target's positions index, or 6 (the front
        // spot) when a hero targets itself.
        if(screenState >> 4 == (menuState & 7))
            selectedSlot = 6;
        else
            selectedSlot = (byte)(menuState & 7);
        // Escape (command 4) skips this block; the second switch below draws the party for that
        // command.
        if(menuState >> 7 != 4)
        {
            // Hero 0 acting: the other two stand or lie down by HP, and hero 0 steps to the front
            // spot in phases 4-6 with an attack pose in phase 5. Guard keeps it standing in place.
            // The branches for heroes 1 and 2 follow the same pattern.
            if((screenState >> 4 & 7) == 0)
            {
                heroActing = true;
                if(unitStats[1][0] > 0)
                    drawClippedImage(gr, 109, 96, 0, 0, 15, 27, hero1Sprite);
                else
                    drawClippedImage(gr, 109, 96, 59, 14, 27, 15, hero1Down);
                if(unitStats[2][0] > 0)
                    drawClippedImage(gr, 81, 120, 0, 0, 15, 29, hero2Sprite);
                else
                    drawClippedImage(gr, 81, 120, 58, 13, 29, 16, hero2Down);
                if(menuState >> 7 == 1)
                    drawClippedImage(gr, 134, 67, 29, 99, 15, 29, hero0Sprite);
                else
                switch(screenState & 0xf)
                {
                case 0:
                case 1:
                case 2:
                case 3:
                case 7:
                case 8:
                    drawClippedImage(gr, 134, 67, 29, 99, 15, 29, hero0Sprite);
                    break;

                case 4:
                    drawClippedImage(gr, 82, 64, 29, 99, 15, 29, hero0Sprite);
                    break;

                case 5:
                    if(attackPending)
                    {
                        drawClippedImage(gr, 73, 63, 90, 0, 18, 29, hero0Down);
                        attackPending = false;
                    } else
                    {
                        drawClippedImage(gr, 72, 63, 0, 0, 25, 29, hero0Down);
                    }
                    break;

                case 6:
                    drawClippedImage(gr, 82, 64, 29, 99, 15, 29, hero0Sprite);
                    break;
                }
            } else
            if((screenState >> 4 & 7) == 1)
            {
                heroActing = true;
                if(unitStats[0][0] > 0)
                    drawClippedImage(gr, 134, 67, 29, 99, 15, 29, hero0Sprite);
                else
                    drawClippedImage(gr, 134, 67, 58, 11, 29, 18, hero0Down);
                if(unitStats[2][0] > 0)
                    drawClippedImage(gr, 81, 120, 0, 0, 15, 29, hero2Sprite);
                else
                    drawClippedImage(gr, 81, 120, 58, 13, 29, 16, hero2Down);
                if(menuState >> 7 == 1)
                    drawClippedImage(gr, 109, 96, 0, 0, 15, 27, hero1Sprite);
                else
                switch(screenState & 0xf)
                {
                case 0:
                case 1:
                case 2:
                case 3:
                case 7:
                case 8:
                    drawClippedImage(gr, 109, 96, 0, 0, 15, 27, hero1Sprite);
                    break;

                case 4:
                    drawClippedImage(gr, 82, 64, 0, 0, 15, 27, hero1Sprite);
                    break;

                case 5:
                    if(attackPending)
                    {
                        drawClippedImage(gr, 73, 63, 93, 0, 17, 29, hero1Down);
                        attackPending = false;
                    } else
                    {
                        drawClippedImage(gr, 74, 63, 2, 0, 23, 29, hero1Down);
                    }
                    break;

                case 6:
                    drawClippedImage(gr, 82, 64, 0, 0, 15, 27, hero1Sprite);
                    break;
                }
            } else
            if((screenState >> 4 & 7) == 2)
            {
                heroActing = true;
                if(unitStats[0][0] > 0)
                    drawClippedImage(gr, 134, 67, 29, 99, 15, 29, hero0Sprite);
                else
                    drawClippedImage(gr, 134, 67, 58, 11, 29, 18, hero0Down);
                if(unitStats[1][0] > 0)
                    drawClippedImage(gr, 109, 96, 0, 0, 15, 27, hero1Sprite);
                else
                    drawClippedImage(gr, 109, 96, 59, 14, 27, 15, hero1Down);
                if(menuState >> 7 == 1)
                    drawClippedImage(gr, 81, 120, 0, 0, 15, 29, hero2Sprite);
                else
                switch(screenState & 0xf)
                {
                case 0:
                case 1:
                case 2:
                case 3:
                case 7:
                case 8:
                    drawClippedImage(gr, 81, 120, 0, 0, 15, 29, hero2Sprite);
                    break;

                case 4:
                    drawClippedImage(gr, 82, 64, 0, 0, 15, 29, hero2Sprite);
                    break;

                case 5:
                    if(attackPending)
                    {
                        drawClippedImage(gr, 73, 63, 92, 0, 16, 29, hero2Down);
                        attackPending = false;
                    } else
                    {
                        drawClippedImage(gr, 73, 63, 2, 0, 24, 29, hero2Down);
                    }
                    break;

                case 6:
                    drawClippedImage(gr, 82, 64, 0, 0, 15, 29, hero2Sprite);
                    break;
                }
            } else
            {
                // Enemy turn: a hero whose HP fell in the last enemy hit shows the struck pose,
                // the hit mark and the damage text.
                heroActing = false;
                if(unitStats[0][0] > 0)
                {
                    if(unitHpAfterHit[0] < unitHpTurnStart[0])
                    {
                        drawClippedImage(gr, 134, 67, 35, 0, 16, 29, hero0Down);
                        gr.drawImage(hitImages[0], 134, 73, Graphics.TOP | Graphics.LEFT);
                        gr.drawString(statusLabels[3], 135, 53, Graphics.TOP | Graphics.LEFT);
                    } else
                    {
                        drawClippedImage(gr, 134, 67, 29, 99, 15, 29, hero0Sprite);
                    }
                } else
                {
                    drawClippedImage(gr, 134, 67, 58, 11, 29, 18, hero0Down);
                }
                if(unitStats[1][0] > 0)
                {
                    if(unitHpAfterHit[1] < unitHpTurnStart[1])
                    {
                        drawClippedImage(gr, 109, 96, 38, 0, 16, 29, hero1Down);
                        gr.drawImage(hitImages[0], 109, 105, Graphics.TOP | Graphics.LEFT);
                        gr.drawString(statusLabels[3], 110, 82, Graphics.TOP | Graphics.LEFT);
                    } else
                    {
                        drawClippedImage(gr, 109, 96, 0, 0, 15, 27, hero1Sprite);
                    }
                } else
                {
                    drawClippedImage(gr, 109, 96, 59, 14, 27, 15, hero1Down);
                }
                if(unitStats[2][0] > 0)
                {
                    if(unitHpAfterHit[2] < unitHpTurnStart[2])
                    {
                        drawClippedImage(gr, 81, 120, 35, 0, 16, 29, hero2Down);
                        gr.drawImage(hitImages[0], 81, 131, Graphics.TOP | Graphics.LEFT);
                        gr.drawString(statusLabels[3], 83, 111, Graphics.TOP | Graphics.LEFT);
                    } else
                    {
                        drawClippedImage(gr, 81, 120, 0, 0, 15, 29, hero2Sprite);
                    }
                } else
                {
                    drawClippedImage(gr, 81, 120, 58, 13, 29, 16, hero2Down);
                }
            }
            // The acting enemy is drawn at its own spot while choosing and at the front spot,
            // positions[6], while attacking, using its attack picture (sprite slot + 3) in phases
            // 4-6. Other enemies are drawn only while alive.
            for(int k = 0; k < 3; k++)
                if((screenState >> 4 & 7) == k + 3)
                {
                    switch(screenState & 0xf)
                    {
                    case 0:
                    case 1:
                    case 2:
                    case 8:
                        gr.drawImage(enemyImages[battleUnits[(screenState >> 4 & 7) - 3][2]], positions[screenState >> 4 & 7] >> 8, positions[screenState >> 4 & 7] & 0xff, Graphics.HCENTER | Graphics.VCENTER);
                        break;

                    case 3:
                    case 7:
                        gr.drawImage(enemyImages[battleUnits[(screenState >> 4 & 7) - 3][2]], positions[6] >> 8, positions[6] & 0xff, Graphics.HCENTER | Graphics.VCENTER);
                        break;

                    case 4:
                    case 5:
                    case 6:
                        gr.drawImage(enemyImages[battleUnits[(screenState >> 4 & 7) - 3][2] + 3], positions[6] >> 8, positions[6] & 0xff, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    }
                } else
                if(battleUnits[k][1] > 0)
                    gr.drawImage(enemyImages[battleUnits[k][2]], positions[3 + k] >> 8, positions[3 + k] & 0xff, Graphics.HCENTER | Graphics.VCENTER);

        }
        // Phase step for this frame. Every case that changes screenState does so before the
        // effects switch below reads it.
        switch(screenState & 0xf)
        {
        case 0:
            // An enemy needs no input, so it jumps from phase 0 to phase 3 and acts on the next
            // paint. For a hero, the arrow marks who is choosing.
            if(screenState >> 4 > 2)
                screenState += 3;
            if(screenState >> 4 < 3)
                switch(screenState >> 4 & 7)
                {
                case 0:
                    gr.drawImage(arrowImages[1], 110, 80, 0);
                    break;

                case 1:
                    gr.drawImage(arrowImages[1], 85, 110, 0);
                    break;

                case 2:
                    gr.drawImage(arrowImages[1], 59, 136, 0);
                    break;
                }
            break;

        case 1:
            drawPanel(23, 9, 78, 98, gr);
            gr.drawRect(25, 86, 74, 1);
            // The spell list shows the acting hero's four spells; otherwise the item list is
            // shown, paged by four.
            if(menuState >> 7 == 2)
            {
                drawSkillTip(62, 90, cursor, gr);
                gr.drawString(heroNames[screenState >> 4], 50, 14, Graphics.TOP | Graphics.HCENTER);
                for(int k = 0; k < 4; k++)
                    gr.drawString(spellNames[(screenState >> 4) * 4 + k], 32, 28 + 14 * k, Graphics.TOP | Graphics.LEFT);

                gr.drawString("\u9b54\u6cd5", 71, 14, Graphics.TOP | Graphics.LEFT);
            } else
            {
                drawItemDesc(62, 90, cursor, gr);
                for(int l = 0; l < 4; l++)
                {
                    gr.drawString(itemNames[cursor / 4 * 4 + l], 32, 28 + 14 * l, Graphics.TOP | Graphics.LEFT);
                    gr.drawString(formatNumber(potionCounts[cursor / 4 * 4 + l], 1), 86, 29 + 14 * l, Graphics.TOP | Graphics.LEFT);
                }

                if(cursor < 4)
                    drawArrow(65, 20, 0, 0xffffff, gr);
                else
                    drawArrow(43, 20, 2, 0xffffff, gr);
                gr.drawString("\u6570\u91cf", 76, 14, Graphics.TOP | Graphics.LEFT);
            }
            drawArrow(28, 34 + (cursor % 4) * 14, 1, 0xffffff, gr);
            break;

        case 2:
            if(cursor > 2)
            {
                // Cursor 3-5 points at an enemy placed through positions. Below 3 the arrow marks a
                // party member instead.
                gr.drawImage(arrowImages[0], (positions[cursor] >> 8) + 12, (positions[cursor] & 0xff) + 3, 0);
                break;
            }
            switch(cursor)
            {
            case 0:
                gr.drawImage(arrowImages[1], 110, 80, 0);
                break;

            case 1:
                gr.drawImage(arrowImages[1], 85, 110, 0);
                break;

            case 2:
                gr.drawImage(arrowImages[1], 59, 136, 0);
                break;
            }
            break;

        // performAttack runs exactly once per turn, because the phase moves on in the same frame.
        case 3:
            performAttack();
            screenState++;
            break;

        // Outside escape, phase 5 adds one here and one more in the shared case, so it goes to 7
        // and phase 6 is skipped. Escape passes through 6, where the second switch settles the
        // outcome.
        case 5:
            if(menuState >> 7 != 4)
            {
                screenState++;
            }
            // fall through
        case 4:
        case 6:
        case 7:
            screenState++;
            break;

        // endTurn applies pendingDamage and picks the next actor.
        case 8:
            endTurn();
            break;

        // Phases 9 and 10 show a refusal until a key returns to the list.
        case 9:
            drawDialogBox(gr);
            gr.drawString("\u9b54\u6cd5\u4e0d\u591f", 88, 97, Graphics.TOP | Graphics.HCENTER);
            break;

        case 10:
            drawDialogBox(gr);
            gr.drawString("\u9053\u5177\u4e0d\u591f", 88, 97, Graphics.TOP | Graphics.HCENTER);
            break;
        }
        // Effects for the current phase; this switch sees the value after the step above.
        switch(screenState & 0xf)
        {
        default:
            break;

        case 4:
        case 5:
        case 6:
            switch(menuState >> 7)
            {
            // Plain attack: the hit mark on the target from phase 5, with a tone on phase 5.
            case 0:
                if((screenState & 0xf) > 4 && heroActing)
                    gr.drawImage(hitImages[0], positions[selectedSlot] >> 8, positions[selectedSlot] & 0xff, Graphics.HCENTER | Graphics.VCENTER);
                if((screenState & 0xf) == 5)
                    playSound(6);
                break;

            case 2:
                // A spell at an enemy is drawn on that enemy's spot, a spell at the caster on the
                // front spot, and a spell at another hero on that hero's spot.
                if(heroActing)
                    if(cursor > 2)
                    {
                        gr.drawImage(effectImages[menuState >> 3 & 0xf], positions[selectedSlot] >> 8, positions[selectedSlot] & 0xff, Graphics.HCENTER | Graphics.VCENTER);
                    } else
                    if(cursor == activeIndex)
                        gr.drawImage(effectImages[menuState >> 3 & 0xf], 82, 77, Graphics.HCENTER | Graphics.VCENTER);
                    else
                    switch(cursor)
                    {
                    case 0:
                        gr.drawImage(effectImages[menuState >> 3 & 0xf], 142, 81, Graphics.HCENTER | Graphics.VCENTER);
                        break;

                    case 1:
                        gr.drawImage(effectImages[menuState >> 3 & 0xf], 117, 110, Graphics.HCENTER | Graphics.VCENTER);
                        break;

                    case 2:
                        gr.drawImage(effectImages[menuState >> 3 & 0xf], 89, 134, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    }
                // Spells 2, 5, 6 and 10, the ones aimed at heroes, share one tone; the rest use
                // another.
                if((screenState & 0xf) == 5)
                    if((menuState >> 3 & 0xf) == 2 || (menuState >> 3 & 0xf) == 5 || (menuState >> 3 & 0xf) == 6 || (menuState >> 3 & 0xf) == 10)
                        playSound(7);
                    else
                        playSound(9);
                break;

            // Items show effect 5 on the target, with the same tone as the hero spells.
            case 3:
                gr.drawImage(effectImages[5], positions[selectedSlot] >> 8, positions[selectedSlot] & 0xff, Graphics.HCENTER | Graphics.VCENTER);
                if((screenState & 0xf) == 5)
                    playSound(7);
                break;

            // Escape: the party is drawn standing in phases 4 and 5. At phase 6 a successful
            // escape returns to the map; otherwise endTurn passes the turn.
            case 4:
                if((screenState & 0xf) < 6)
                {
                    drawClippedImage(gr, 109, 96, 0, 0, 15, 27, hero1Sprite);
                    drawClippedImage(gr, 81, 120, 0, 0, 15, 29, hero2Sprite);
                    drawClippedImage(gr, 134, 67, 29, 99, 15, 29, hero0Sprite);
                    break;
                }
                // escaped is set by performAttack when the escape roll succeeds. The
                // player returns to the map with the menu cleared.
                if(escaped)
                {
                    gameState = 4;
                    cursor = 0;
                    menuState = 0;
                    screenState = 0;
                    escaped = false;
                    break;
                } else
                {
                    drawClippedImage(gr, 109, 96, 0, 0, 15, 27, hero1Sprite);
                    drawClippedImage(gr, 81, 120, 0, 0, 15, 29, hero2Sprite);
                    drawClippedImage(gr, 134, 67, 29, 99, 15, 29, hero0Sprite);
                }
                endTurn();
                break;
            }
            break;
        }
        // The rising number is skipped for guard, items, escape and the hero-targeted spells;
        // menuState >> 3 of 34, 37, 38 and 42 is command 2 with spell 2, 5, 6 or 10. The number
        // rises three pixels per phase.
        if(menuState >> 7 != 1 && menuState >> 3 != 34 && menuState >> 3 != 37 && menuState >> 3 != 38 && menuState >> 3 != 42 && menuState >> 7 != 3 && menuState >> 7 != 4)
            if((screenState & 0xf) > 4 && (screenState & 0xf) < 9 && heroActing)
                gr.drawString(statusLabels[3], positions[selectedSlot] >> 8, (positions[selectedSlot] & 0xff) - (screenState & 0xf) * 3, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Runs for every frame. It sets the small font, advances frameTick, releases map data outside
     * map mode, then draws the mode in gameState.
     */
    public void paint(Graphics gr)
    {
        hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        gr.setFont(hudFont);
        fontHeight = hudFont.getHeight();
        frameTick = (short)((frameTick + 1) % 30);
        // Outside map mode the tile data is released and lastRenderedMap set to 5, which matches
        // no map, so updateMapTiles reloads it when walking resumes. The mapId test makes this
        // happen once per absence.
        if(gameState != 4 && mapId == lastRenderedMap)
        {
            lastRenderedMap = 5;
            mapTiles = null;
        }
        if (showControls)
        {
            gr.setColor(0x000000);
            gr.fillRect(0, 0, screenWidth, screenHeight);
            gr.setColor(255, 255, 255);
            gr.drawString("\u5de6\u8f6f\u952e\uff1a\u786e\u8ba4/\u653b\u51fb", screenWidth/2, 37, Graphics.TOP | Graphics.HCENTER);
            gr.drawString("\u53f3\u8f6f\u952e\uff1a\u53d6\u6d88/\u83dc\u5355", screenWidth/2, 57, Graphics.TOP | Graphics.HCENTER);
            gr.drawString("\u65b9\u5411\u952e\uff1a\u79fb\u52a8/\u9009\u53d6", screenWidth/2, 77, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        switch(gameState)
        {
        case 0:
            paintScene(gr);
            if(screenState >= 9 && screenState <= 16)
            {
            }
            break;

        case 1:
            paintTown(gr);
            gr.drawImage(hudImages[0], 0, 198, 0);
            gr.drawImage(hudImages[1], 155, 198, 0);
            break;

        case 2:
            paintMenu(gr);
            gr.drawImage(hudImages[0], 0, 198, 0);
            gr.drawImage(hudImages[1], 155, 198, 0);
            break;

        case 3:
            // With every enemy down, the results screen replaces the battle until a key is
            // pressed.
            if(battleUnits[0][1] < 1 && battleUnits[1][1] < 1 && battleUnits[2][1] < 1)
            {
                paintResults(gr);
                gr.drawImage(hudImages[0], 0, 198, 0);
            } else
            {
                paintBattle(gr);
                gr.drawImage(hudImages[0], 0, 198, 0);
                gr.drawImage(hudImages[1], 155, 198, 0);
            }
            break;

        case 4:
            paintMap(gr);
            // The sprite is drawn 4 pixels right of and 14 pixels above its cell, and the
            // translate is undone afterwards.
            gr.translate(4, -14);
            gr.drawImage(playerImages[facing + 4 * (frameTick % 2)], tileCol * 24, tileRow * 24, 0);
            gr.translate(-4, 14);
            if(showItemMessage)
            {
                String message = "\u95e8\u88ab\u9501\u4f4f\u4e86";
                drawDialogBox(gr);
                // Values above 8 mean the blocked entrance; 0-8 name the chest contents that
                // stepMove has just given.
                if(lastDropItem > 8)
                    gr.drawString(message, screenWidth / 2, screenHeight / 2 - 7, Graphics.TOP | Graphics.HCENTER);
                else
                {
                    switch(lastDropItem)
                    {
                    case 0:
                        message = equipmentNames[8];
                        break;

                    case 1:
                        message = equipmentNames[13];
                        break;

                    case 2:
                    case 6:
                    case 7:
                        message = itemNames[5];
                        break;

                    case 4:
                        message = equipmentNames[5];
                        break;

                    case 5:
                        message = equipmentNames[14];
                        break;

                    case 8:
                        message = equipmentNames[19];
                        break;
                    }
                    gr.drawString(message + " \u83b7\u5f97", screenWidth / 2, screenHeight / 2 - 7, Graphics.TOP | Graphics.HCENTER);
                }
            }
            // A tone every 30 paints, with a different pitch for the overworld and the dungeons.
            if(frameTick == 0)
                if(mapId == 0)
                    playSound(5);
                else
                    playSound(4);
            gr.setColor(255, 255, 255);
            gr.drawString("\u83dc\u5355", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            break;
        }
    }

    /**
     * Unpacks the view from mapTiles into tileGrid, loading the map first when needed. It then
     * applies the tile changes that depend on position or quest progress.
     */
    public void updateMapTiles()
    {
        if(mapId != lastRenderedMap)
            loadMapData(mapId);
        switch(mapId)
        {
        case 1:
        case 2:
        case 3:
        case 4:
            for(int i = 0; i < 9; i++)
            {
                for(int j = 0; j < 9; j++)
                {
                    // Each int holds eight 4-bit tiles, most significant first. For world column
                    // 10 the int is index 1 and the shift is 28 - 4 * 2 = 20. Subtraction binds
                    // before the shift, and the shift before & 0xf.
                    tileGrid[j][i] = mapTiles[mapOffsetY + i][(mapOffsetX + j) / 8] >> 28 - 4 * ((mapOffsetX + j) % 8) & 0xf;
                    // tile 13 is a chest; 14 is an opened one
                    if(tileGrid[j][i] == 13)
                        if(mapId == 1 && mapOffsetY + i == 13 && (questFlags & 1) == 1)
                            tileGrid[j][i] = 14;
                        else
                        if(mapId == 1 && mapOffsetY + i == 7 && (questFlags & 2) == 2)
                            tileGrid[j][i] = 14;
                        else
                        if(mapId == 2 && (questFlags & 4) == 4)
                            tileGrid[j][i] = 14;
                        else
                        if(mapId == 3 && (questFlags & 0x10) == 16)
                            tileGrid[j][i] = 14;
                        else
                        if(mapId == 4 && mapOffsetY + i == 5 && (questFlags & 0x20) == 32)
                            tileGrid[j][i] = 14;
                        else
                        if(mapId == 4 && mapOffsetY + i == 11 && (questFlags & 0x40) == 64)
                            tileGrid[j][i] = 14;
                        else
                        if(mapId == 4 && mapOffsetY + i == 15 && (questFlags & 0x80) == 128)
                            tileGrid[j][i] = 14;
                        else
                        if(mapId == 4 && mapOffsetY + i == 19 && (questFlags & 0x100) == 256)
                            tileGrid[j][i] = 14;
                }
            }
            break;

        case 0:
            for(int i = 0; i < 9; i++)
            {
                for(int j = 0; j < 12; j++)
                {
                    tileGrid[j][i] = mapTiles[mapOffsetY + i][(mapOffsetX + j) / 8] >> 28 - 4 * ((mapOffsetX + j) % 8) & 0xf;
                    // Overworld tiles 6-9 are remapped by position. Above row 40 they become
                    // 17-20, the entrances stepMove tells apart by row. Below row 40, while the
                    // view's left edge is under column 10, they become 13-16, the entrance to map
                    // 4. Anywhere else they stay 6-9, which stepMove treats as a town.
                    if(mapOffsetY + i < 40 && inRange(tileGrid[j][i], 6, 9) == 1)
                        tileGrid[j][i] += 11;
                    if(mapOffsetY + i > 40 && mapOffsetX < 10 && inRange(tileGrid[j][i], 6, 9) == 1)
                        tileGrid[j][i] += 7;
                }
            }
            break;
        }
    }

    /**
     * Fills the three enemy slots for a random encounter in the current region and starts the
     * battle. Each regionTable entry packs three 5-bit enemy types; a made-up value (3 << 10) | (5
     * << 5) | 7 would give types 3, 5 and 7 for picks 0, 1 and 2.
     */
    void setupBattle()
    {
        short regionTable[] = {
            1036, 1092, 5188, 5328, 5319, 9415, 13775, 8842, 19047, 20139
        };
        // Sprites are reloaded when the region changes, or after initParty has cleared
        // battleReady.
        if(regionId != lastBattleRegion || !battleReady)
        {
            loadBattleSprites(regionTable[regionId], regionTable[lastBattleRegion]);
            lastBattleRegion = regionId;
        }
        for(int i = 0; i < 3; i++)
        {
            // Each slot rolls which of the three types to use, and the same number is the sprite
            // slot. Regions 7 and 9 map picks 0, 1 and 2 to 1, 0 and 1, so only the first two
            // types appear there.
            int j = randomRange(0, 3);
            if(regionId == 7 || regionId == 9)
                j = (j + 1) % 2;
            int k = regionTable[regionId] >> (2 - j) * 5 & 0x1f;
            battleUnits[i][0] = (short)k;
            // HP = HP base * (2 + type / 12) * 5. Types 12 and above reuse the enemyTable row of
            // type % 12 but get a larger multiplier. The sprite slot is kept in [2] so paintBattle
            // draws the matching image.
            battleUnits[i][1] = (short)(((enemyTable[k % 12] >> 22) & 0xff) * (2 + k / 12) * 5);
            battleUnits[i][2] = (short)j;
        }

        // Turn order needs the types set above, because enemy speed comes from enemyTable.
        sortTurnOrder();
        gameState = 3;
    }

    /**
     * Loads the normal and attack pictures for the three type fields of a word, using the same
     * 5-bit layout as regionTable. Slot i holds field i, and slot i + 3 holds its attack picture.
     */
    void loadBattleSprites(short types, short lastTypes)
    {
        try {
            battleReady = true;
            for(int i = 0; i < 3; i++)
            {
                int j = (types >> (2 - i) * 5 & 0x1f) % 12;
                enemyImages[i] = Image.createImage("/images/e" + j + ".png");
                enemyImages[i + 3] = Image.createImage("/images/te" + j % 12 + ".png");
            }

        } catch(IOException exception)
        {
        }
    }

    /**
     * Counts the step and, once past 20 steps, rolls for a random encounter instead of moving: 20
     * percent on the overworld and 30 percent in dungeons. The step that starts a battle is not
     * taken.
     */
    void tryMove(int dir)
    {
        int j = 20;
        if(selectedSlot < 127)
            selectedSlot++;
        if(mapId > 0)
            j = 30;
        if(selectedSlot > 20 && randomRange(0, 100) < j)
        {
            gameState = 0;
            screenState = 20;
            playSound(2);
        } else
        {
            stepMove(dir);
        }
    }

    /**
     * Moves one tile in direction dir if the target tile allows it, scrolling the view at the
     * edges. It then reacts to the tile reached: towns, entrances, exits, chests and boss spots.
     */
    void stepMove(int dir) {
        facing = (byte)dir;
        savedMapOffsetX = mapOffsetX;
        savedTileCol = tileCol;
        savedMapOffsetY = mapOffsetY;
        savedTileRow = tileRow;

        if(mapId == 0)
        {
            switch (dir) {
            case 0:
                // Overworld walls are tiles 10-12. The player stays on view rows 1-7 and columns
                // 1-6, and at those edges the view scrolls instead; moving up from row 1
                // decrements mapOffsetY and leaves tileRow at 1.
                if (inRange(tileGrid[tileCol][tileRow - 1], 10, 12) != 1) {
                    if (inRange(tileRow, 2, 7) == 1)
                        tileRow--;
                    else
                        mapOffsetY--;
                }
                break;

            case 1:
                if (inRange(tileGrid[tileCol + 1][tileRow], 10, 12) != 1) {
                    if (inRange(tileCol, 1, 5) == 1)
                        tileCol++;
                    else
                        mapOffsetX++;
                }
                break;

            case 2:
                if (inRange(tileGrid[tileCol][tileRow + 1], 10, 12) != 1) {
                    if (inRange(tileRow, 1, 6) == 1)
                        tileRow++;
                    else
                        mapOffsetY++;
                }
                break;

            case 3:
                if (inRange(tileGrid[tileCol - 1][tileRow], 10, 12) != 1) {
                    if (inRange(tileCol, 2, 6) == 1)
                        tileCol--;
                    else
                        mapOffsetX--;
                }
                break;
            }
            // The grid is rebuilt after a scroll so the arrival test below reads the new view.
            if(savedMapOffsetX != mapOffsetX || savedMapOffsetY != mapOffsetY)
                updateMapTiles();

            // Tiles 6-9 are towns, 13-16 lead into map 4, and 17-20 are entrances told apart by
            // world row.
            if (inRange(tileGrid[tileCol][tileRow], 6, 9) == 1)
                gameState = 1;
            else if (inRange(tileGrid[tileCol][tileRow], 13, 16) == 1) {
                frameTick = 28;
                facing = 3;
                mapId = 4;
                mapOffsetX = 22;
                mapOffsetY = 22;
                tileCol = 4;
                tileRow = 6;
            } else if (inRange(tileGrid[tileCol][tileRow], 17, 20) == 1) {
                switch(mapOffsetY + tileRow)
                {
                // Rows 7, 24 and 36 open a town but put the player back on the tile they came
                // from.
                case 7:
                    gameState = 1;
                    mapOffsetX = savedMapOffsetX;
                    tileCol = savedTileCol;
                    mapOffsetY = savedMapOffsetY;
                    tileRow = savedTileRow;
                    break;

                case 21:
                    frameTick = 28;
                    facing = 1;
                    mapId = 2;
                    mapOffsetX = 0;
                    mapOffsetY = 17;
                    tileCol = 2;
                    tileRow = 6;
                    break;

                case 24:
                    gameState = 1;
                    mapOffsetX = savedMapOffsetX;
                    tileCol = savedTileCol;
                    mapOffsetY = savedMapOffsetY;
                    tileRow = savedTileRow;
                    break;

                // The row-29 entrance opens only after quest bit 8. Before that, the step is
                // undone and the message for code 9 is shown.
                case 29:
                    if ((questFlags & 8) == 8) {
                        frameTick = 28;
                        facing = 2;
                        mapId = 3;
                        mapOffsetX = 2;
                        mapOffsetY = 0;
                        tileCol = 4;
                        tileRow = 1;
                    } else {
                        lastDropItem = 9;
                        showItemMessage = true;
                        mapOffsetX = savedMapOffsetX;
                        tileCol = savedTileCol;
                        mapOffsetY = savedMapOffsetY;
                        tileRow = savedTileRow;
                    }
                    break;

                case 31:
                    frameTick = 28;
                    facing = 0;
                    mapId = 1;
                    mapOffsetX = 6;
                    mapOffsetY = 14;
                    tileCol = 3;
                    tileRow = 6;
                    break;

                case 34:
                    frameTick = 28;
                    facing = 0;
                    mapId = 3;
                    mapOffsetX = 0;
                    mapOffsetY = 22;
                    tileCol = 3;
                    tileRow = 5;
                    break;

                case 36:
                    gameState = 1;
                    mapOffsetX = savedMapOffsetX;
                    tileCol = savedTileCol;
                    mapOffsetY = savedMapOffsetY;
                    tileRow = savedTileRow;
                    break;
                }
            }
        }
        // --- Dungeon movement ---
        else
        {
            // In dungeons only tiles 0-3 and the chest tile 13 can be entered, so an opened chest
            // (14) blocks like a wall. Edge scrolling works as on the overworld.
            switch (dir) {
            case 0:
                if ((inRange(tileGrid[tileCol][tileRow - 1], 0, 3) == 1 || tileGrid[tileCol][tileRow - 1] == 13)) {
                    if (inRange(tileRow, 2, 7) == 1)
                        tileRow--;
                    else
                        mapOffsetY--;
                }
                break;

            case 1:
                if ((inRange(tileGrid[tileCol + 1][tileRow], 0, 3) == 1 || tileGrid[tileCol + 1][tileRow] == 13)) {
                    if (inRange(tileCol, 1, 5) == 1)
                        tileCol++;
                    else
                        mapOffsetX++;
                }
                break;

            case 2:
                if ((inRange(tileGrid[tileCol][tileRow + 1], 0, 3) == 1 || tileGrid[tileCol][tileRow + 1] == 13)) {
                    if (inRange(tileRow, 1, 6) == 1)
                        tileRow++;
                    else
                        mapOffsetY++;
                }
                break;

            case 3:
                if ((inRange(tileGrid[tileCol - 1][tileRow], 0, 3) == 1 || tileGrid[tileCol - 1][tileRow] == 13)) {
                    if (inRange(tileCol, 2, 6) == 1)
                        tileCol--;
                    else
                        mapOffsetX--;
                }
                break;
            }
            if(savedMapOffsetX != mapOffsetX || savedMapOffsetY != mapOffsetY)
                updateMapTiles();
            // Tile 3 is the way out. Each dungeon puts the player at a fixed overworld spot, and
            // map 3 chooses between two spots by which exit row was used.
            if (tileGrid[tileCol][tileRow] == 3) {
                switch (mapId) {
                case 1:
                    mapOffsetX = 40;
                    mapOffsetY = 26;
                    tileCol = 4;
                    tileRow = 6;
                    break;

                case 2:
                    mapOffsetX = 23;
                    mapOffsetY = 16;
                    tileCol = 4;
                    tileRow = 6;
                    break;

                case 3:
                    if(mapOffsetY + tileRow == 1)
                    {
                        mapOffsetX = 6;
                        mapOffsetY = 24;
                        tileCol = 4;
                        tileRow = 6;
                    }
                    else
                    {
                        mapOffsetX = 4;
                        mapOffsetY = 29;
                        tileCol = 4;
                        tileRow = 6;
                    }
                    break;

                case 4:
                    mapOffsetX = 4;
                    mapOffsetY = 45;
                    tileCol = 4;
                    tileRow = 6;
                    break;
                }
                frameTick = 28;
                facing = 2;
                mapId = 0;
            } else if (tileGrid[tileCol][tileRow] == 13) {
                switch (mapId) {
                case 1:
                    if(mapOffsetY + tileRow == 7)
                    {
                        questFlags |= 2;
                        lastDropItem = 1;
                        equipmentCounts[13] = 1;
                    }
                    else
                    {
                        questFlags |= 1;
                        lastDropItem = 0;
                        equipmentCounts[8] = 1;
                    }
                    break;

                case 2:
                    questFlags |= 4;
                    lastDropItem = 2;
                    potionCounts[5]++;
                    break;

                case 3:
                    questFlags |= 0x10;
                    lastDropItem = 4;
                    equipmentCounts[5] = 1;
                    break;

                case 4:
                    if(mapOffsetY + tileRow == 5)
                    {
                        questFlags |= 0x20;
                        lastDropItem = 5;
                        equipmentCounts[14] = 1;
                    }
                    else
                    if(mapOffsetY + tileRow == 11)
                    {
                        questFlags |= 0x40;
                        lastDropItem = 6;
                        potionCounts[5]++;
                    }
                    else
                    if(mapOffsetY + tileRow == 15)
                    {
                        questFlags |= 0x80;
                        lastDropItem = 7;
                        potionCounts[5]++;
                    }
                    else
                    {
                        questFlags |= 0x100;
                        lastDropItem = 8;
                        equipmentCounts[19] = 1;
                    }
                    break;
                }
                showItemMessage = true;
                playSound(8);
                mapOffsetX = savedMapOffsetX;
                tileCol = savedTileCol;
                mapOffsetY = savedMapOffsetY;
                tileRow = savedTileRow;
            } else if (mapId == 2 && mapOffsetX + tileCol == 14 && mapOffsetY + tileRow < 5 && (questFlags & 8) != 8) {
                gameState = 0;
                screenState = 22;
            } else if (mapId == 4 && mapOffsetX + tileCol == 27 && mapOffsetY + tileRow < 5) {
                gameState = 0;
                screenState = 37;
            }
        }
    }

    /**
     * When action is 0, the item is bought (menuState >> 2 of 0) or sold in the shop. Any other
     * action uses it on a party member: the target comes from menuState in battle and from the
     * cursor elsewhere.
     */
    void applyItem(int action, int item)
    {
        // Buying needs the price and a stock below 99; selling returns half the price, so a
        // 20-gold item sells for 10. The tone plays even when nothing changed.
        if(action == 0)
        {
            if(menuState >> 2 == 0)
            {
                if(gold >= itemData[item] >> 8 && potionCounts[item] < 99)
                {
                    potionCounts[item]++;
                    gold -= itemData[item] >> 8;
                }
            } else
            if(potionCounts[item] > 0)
            {
                potionCounts[item]--;
                gold += (itemData[item] >> 8) / 2;
            }
            playSound(11);
        } else
        {
            int k;
            // In battle the target is the low three bits of menuState; elsewhere it is the cursor
            // row.
            if(gameState == 3)
                k = menuState & 7;
            else
                k = cursor;
            // Stock is taken before the effect. Items 0 and 1 skip a hero at 0 HP, while item 4
            // also raises a fallen hero. Item 5 refills one hero and item 8 everyone.
            if(potionCounts[item] > 0)
            {
                potionCounts[item]--;
                switch(item)
                {
                case 0:
                    if(unitStats[k][0] > 0)
                        unitStats[k][0] = Math.min(unitMaxStats[k][0], unitStats[k][0] + 50);
                    break;

                case 1:
                    if(unitStats[k][0] > 0)
                        unitStats[k][0] = Math.min(unitMaxStats[k][0], unitStats[k][0] + 150);
                    break;

                case 2:
                    unitStats[k][1] = Math.min(unitMaxStats[k][1], unitStats[k][1] + 50);
                    break;

                case 3:
                    unitStats[k][1] = Math.min(unitMaxStats[k][1], unitStats[k][1] + 150);
                    break;

                case 4:
                    unitStats[k][0] = Math.min(unitMaxStats[k][0], unitStats[k][0] + 20);
                    break;

                case 5:
                    unitStats[k][0] = unitMaxStats[k][0];
                    unitStats[k][1] = unitMaxStats[k][1];
                    break;

                case 6:
                    // The mask clears the old attack count (bits 6-8) and the guard bits above bit
                    // 9 before 3 << 6 is added, so using the item again resets the count to 3
                    // instead of stacking.
                    statusFlags[k] = (short)((statusFlags[k] & 0x23f) + 192);
                    break;

                case 7:
                    // The same pattern for the damage-reduction count in bits 3-5: clear it, then
                    // add 3 << 3.
                    statusFlags[k] = (short)((statusFlags[k] & 0x3c7) + 24);
                    break;

                case 8:
                    for(int l = 0; l < 3; l++)
                    {
                        unitStats[l][0] = unitMaxStats[l][0];
                        unitStats[l][1] = unitMaxStats[l][1];
                    }

                    break;
                }
                // Only the field menu plays a tone here; in battle the effect animation plays its
                // own.
                if(gameState == 2)
                    playSound(7);
            }
        }
    }

    /**
     * Action 0 buys or sells equipment the way applyItem does for consumables. Any other action
     * equips item in the slot chosen on the equipment page and returns the old item to the
     * inventory. For hero 1 with equipped 6804, slot 0 and item 1: weapon 6 goes back, 6804 &
     * (0x7fff - (31 << 10)) = 660 clears the field, and adding 1 << 10 gives 1684.
     */
    void buySellOrEquip(int action, int item)
    {
        if(action == 0)
        {
            if(menuState >> 2 == 0)
            {
                if(gold >= (itemData[item] & 0xff) && equipmentCounts[item] < 9)
                {
                    equipmentCounts[item]++;
                    gold -= itemData[item] & 0xff;
                }
            } else
            if(equipmentCounts[item] > 0)
            {
                equipmentCounts[item]--;
                gold += (itemData[item] & 0xff) / 2;
            }
            playSound(11);
        } else
        if(equipmentCounts[item] > 0)
        {
            // A shift of 10 - 5 * slot selects the weapon (10), armour (5) or shield (0) field.
            int k = equipped[(menuState >> 4 & 0xf) / 3] >> 10 - 5 * ((menuState >> 4 & 0xf) % 3) & 31;
            if(k < 20)
                equipmentCounts[k]++;
            equipmentCounts[item]--;
            equipped[(menuState >> 4 & 0xf) / 3] = (short)((equipped[(menuState >> 4 & 0xf) / 3] & 0x7fff - (31 << 10 - 5 * ((menuState >> 4 & 0xf) % 3))) + (item << 10 - 5 * ((menuState >> 4 & 0xf) % 3)));
        }
    }

    /**
     * Orders all six units by speed and starts the battle with the fastest living one. Each key is
     * index << 10 plus speed, sorted in descending order of the low 10 bits. Hero speeds 3, 2, 4
     * and enemy speeds 5, 1, 3 give turnOrder 3, 2, 0, 5, 1, 4.
     */
    void sortTurnOrder()
    {
        int tempArray[] = new int[6];
        int tmp = 0;

        for(int i = 0; i < 3; i++)
        {
            tempArray[i] = (i << 10) + unitMaxStats[i][4];
            tempArray[i + 3] = ((i + 3) << 10) + (enemyTable[battleUnits[i][0] % 12] >> 6 & 0x3f);
            // Status counters and the kill bits in experience start clean for each battle.
            statusFlags[i] = 0;
            experience[i] = 0;
        }

        for(int i = 0; i < 6; i++)
            for(int j = i; j < 6; j++)
                if((tempArray[i] & 0x3ff) < (tempArray[j] & 0x3ff))
                {
                    tmp = tempArray[i];
                    tempArray[i] = tempArray[j];
                    tempArray[j] = tmp;
                }

        for(int i = 0; i < 3; i++)
        {
            turnOrder[i] = tempArray[i] >> 10;
            turnOrder[i + 3] = tempArray[i + 3] >> 10;
            tempArray[i] = unitStats[i][0];
            tempArray[i + 3] = battleUnits[i][1];
        }

        // Scanning from the back and keeping the last living unit found gives the earliest living
        // unit in turnOrder.
        for(int i = 6; i > 0; i--)
            if(tempArray[turnOrder[i - 1]] > 0)
                tmp = turnOrder[i - 1];

        // Phase 0 of that unit's turn, with no command chosen yet.
        screenState = tmp << 4;
        menuState = 0;
    }

    /**
     * Applies the effect of the turn just animated and picks the next living unit after the
     * current one in turnOrder. It then ticks down that hero's status counters and ends the battle
     * if every hero or every enemy is down.
     */
    void endTurn()
    {
        int tempArray[] = new int[6];
        int tmp = 0;
        int nextIndex = 0;
        if(screenState >> 4 >= 3)
        {
            // HP is recorded before the hit so paintBattle can compare unitHpAfterHit with
            // unitHpTurnStart and draw the struck pose with the damage number.
            for(int i = 0; i < 3; i++)
                unitHpTurnStart[i] = unitStats[i][0];

            if((battleUnits[1][0] >> 4 == 10 && (menuState >> 3 & 0xf) == 5) || (battleUnits[1][0] >> 4 == 11 && (menuState >> 3 & 0xf) == 5))
            {
                if(battleUnits[1][0] >> 4 == 10)
                    battleUnits[1][1] += 300;
                else
                    battleUnits[1][1] += 500;
            } else
            {
                // An enemy hit lowers the target hero's HP, stopping at 0.
                unitStats[menuState & 7][0] = Math.max(unitStats[menuState & 7][0] - pendingDamage, 0);
            }
        } else
        {
            // A hero's attack or spell on enemy slot 3-5 lowers that enemy's HP. The kill bit for
            // the slot (1, 2 or 4) is added only when this hit took its HP from above 0 to below
            // 1.
            if((menuState & 7) > 2)
            {
                battleUnits[(menuState & 7) - 3][1] -= pendingDamage;
                if(battleUnits[(menuState & 7) - 3][1] < 1 && battleUnits[(menuState & 7) - 3][1] + pendingDamage > 0)
                    switch(menuState & 7)
                    {
                    case 3:
                        experience[screenState >> 4]++;
                        break;

                    case 4:
                        experience[screenState >> 4] += 2;
                        break;

                    case 5:
                        experience[screenState >> 4] += 4;
                        break;
                    }
            } else
            if(menuState >> 7 == 2)
            {
                // Healing spells on a hero: spell 5 heals 50 only if the target is standing, while
                // spell 6 heals 20 even at 0 HP. An item command applies its item now, through the
                // battle path of applyItem.
                if((menuState >> 3 & 0xf) == 5)
                {
                    if(unitStats[menuState & 7][0] > 0)
                        unitStats[menuState & 7][0] = Math.min(unitStats[menuState & 7][0] + 50, unitMaxStats[menuState & 7][0]);
                } else
                if((menuState >> 3 & 0xf) == 6)
                    unitStats[menuState & 7][0] = Math.min(unitStats[menuState & 7][0] + 20, unitMaxStats[menuState & 7][0]);
            } else
            if(menuState >> 7 == 3)
                applyItem(1, menuState >> 3 & 0xf);
            // The spell's MP cost is charged after its effect; selectNext has already checked that
            // the caster can pay.
            if(menuState >> 7 == 2)
                unitStats[screenState >> 4][1] -= (skillData[menuState >> 3 & 0xf] & 0xf) * 10;
        }
        for(int i = 0; i < 3; i++)
            unitHpAfterHit[i] = unitStats[i][0];

        // nextIndex is the turnOrder position right after the current actor.
        for(int i = 0; i < 6; i++)
        {
            int j = turnOrder[i];
            if(j == screenState >> 4)
                nextIndex = (i + 1) % 6;
            if(i < 3)
                tempArray[i] = unitStats[i][0];
            else
                tempArray[i] = battleUnits[i - 3][1];
        }

        // Scanning positions 11 down to nextIndex covers each unit once from nextIndex onward,
        // with % 6 wrapping, and ends on the current actor. The last living match is the nearest
        // one. With turnOrder 3, 2, 0, 5, 1, 4 and actor 0, nextIndex is 3, so unit 5 acts next if
        // alive, then 1, 4, 3, 2, and finally 0 again.
        for(int i = 11; i > nextIndex - 1; i--)
        {
            int k = turnOrder[i % 6];
            if(tempArray[k] > 0)
                tmp = k;
        }

        pendingDamage = 0;
        screenState = tmp << 4;
        menuState = 0;
        cursor = 0;
        // Status counters tick down only when a hero's turn begins: the guard counter by 512, and
        // the attack and damage-reduction counts by one each.
        if(tmp < 3)
        {
            if(statusFlags[tmp] >> 9 > 0)
                statusFlags[tmp] -= 512;
            if((statusFlags[tmp] >> 6 & 7) > 0)
                statusFlags[tmp] -= 64;
            if((statusFlags[tmp] >> 3 & 7) > 0)
                statusFlags[tmp] -= 8;
        }
        // If every hero is down, play goes to the game-over screens. A win runs grantRewards and
        // then recalcStats for any level gained, and screenState 0 leaves the results screen
        // showing.
        if(unitStats[0][0] < 1 && unitStats[1][0] < 1 && unitStats[2][0] < 1)
        {
            gameState = 0;
            screenState = 70;
        } else
        if(battleUnits[0][1] < 1 && battleUnits[1][1] < 1 && battleUnits[2][1] < 1)
        {
            screenState = 0;
            grantRewards();
            playSound(3);
            recalcStats();
        }
    }

    /**
     * Rolls the acting unit's action into pendingDamage, statusFlags or escaped, then writes the
     * damage text. Heroes use the command stored in menuState. An enemy picks its own target and
     * maybe a spell, and writes them into menuState in the battle layout.
     */
    void performAttack()
    {
        if(screenState >> 4 < 3)
        {
            switch(menuState >> 7)
            {
            case 0:
                // Attack damage is 0 to 3 times the sum of attack and the attack count; attack 30
                // with a count of 3 rolls 0-99.
                pendingDamage = randomRange(0, 3 * (unitMaxStats[screenState >> 4][2] + (statusFlags[screenState >> 4] >> 6 & 7)) + 1);
                break;

            case 1:
                // Guard adds 1 to the counter in bits 9 and up. While that counter is above 0,
                // enemy hits on this hero are zeroed 8 times in 10.
                statusFlags[screenState >> 4] += 512;
                break;

            case 2:
                switch(menuState >> 3 & 0xf)
                {
                case 0:
                case 1:
                case 3:
                case 4:
                case 7:
                case 8:
                case 9:
                case 11:
                    // Damaging spells roll from base + level up to just below (base + level) *
                    // multiplier.
                    pendingDamage = randomRange((skillData[menuState >> 3 & 0xf] >> 8) + unitStats[screenState >> 4][3], ((skillData[menuState >> 3 & 0xf] >> 8) + unitStats[screenState >> 4][3]) * (skillData[menuState >> 3 & 0xf] >> 4 & 0xf));
                    break;

                // Spells 2 and 10 set the attack and damage-reduction counts on the target hero,
                // just as items 6 and 7 do.
                case 2:
                    statusFlags[menuState & 7] = (short)((statusFlags[menuState & 7] & 0x23f) + 192);
                    break;

                case 10:
                    statusFlags[menuState & 7] = (short)((statusFlags[menuState & 7] & 0x3c7) + 24);
                    break;
                }
                break;

            case 4:
                // Escape is refused when slot 1 holds type 10 or 11. Otherwise it succeeds with
                // the party's speed over the total speed: hero speeds summing to 12 and enemy
                // speeds to 18 roll 0-29 and succeed below 12, 40 percent of the time.
                if(battleUnits[1][0] != 10 && battleUnits[1][0] != 11 && randomRange(0, unitMaxStats[0][4] + unitMaxStats[1][4] + unitMaxStats[2][4] + (enemyTable[battleUnits[0][0] % 12] >> 6 & 0x3f) + (enemyTable[battleUnits[1][0] % 12] >> 6 & 0x3f) + (enemyTable[battleUnits[2][0] % 12] >> 6 & 0x3f)) < unitMaxStats[0][4] + unitMaxStats[1][4] + unitMaxStats[2][4])
                    escaped = true;

                break;
            }
        } else
        {
            // The target is a random hero. A fallen pick moves on to the next hero, then the one
            // after; the last pick is not checked, which relies on endTurn ending the battle as
            // soon as every hero is down.
            menuState = randomRange(0, 3);
            if(unitStats[menuState][0] < 1)
                if(unitStats[(menuState + 1) % 3][0] < 1)
                    menuState = (menuState + 2) % 3;
                else
                    menuState = (menuState + 1) % 3;
            // Enemy damage is 0 to 3 times the enemy's attack minus the target's damage-reduction
            // count.
            pendingDamage = randomRange(0, 3 * ((enemyTable[battleUnits[(screenState >> 4) - 3][0] % 12] >> 16 & 0x3f) - (statusFlags[menuState] >> 3 & 7)) + 1);
            // Bosses always cast one of four fixed spells. 256 is command 2 and the rest is the
            // spell index times 8, so 264 is spell 1 and 344 is spell 11. Other enemies cast their
            // table spell one time in three.
            if(battleUnits[(screenState >> 4) - 3][0] == 10)
            {
                switch(randomRange(0, 4))
                {
                case 0:
                    menuState += 256;
                    break;

                case 1:
                    menuState += 264;
                    break;

                case 2:
                    menuState += 312;
                    break;

                case 3:
                    menuState += 344;
                    break;
                }
            } else
            if(battleUnits[(screenState >> 4) - 3][0] == 11)
            {
                switch(randomRange(0, 4))
                {
                case 0:
                    menuState += 280;
                    break;

                case 1:
                    menuState += 288;
                    break;

                case 2:
                    menuState += 312;
                    break;

                case 3:
                    menuState += 328;
                    break;
                }
            } else
            if(randomRange(0, 3) == 1)
                menuState += 256 + ((enemyTable[battleUnits[(screenState >> 4) - 3][0] % 12] >> 12 & 0xf) << 3);
            if(statusFlags[menuState & 7] >> 9 > 0 && randomRange(0, 10) < 8)
                pendingDamage = 0;
            // A cast spell turns the roll into 5 + 2 * roll, so a roll of 10 deals 25.
            if(menuState >> 7 == 2)
                pendingDamage = 5 + 2 * pendingDamage;
        }
        statusLabels[3] = Integer.toString(pendingDamage);
    }

    /**
     * Rolls a drop for the region and gives it unless the fight was a boss. It then adds
     * experience to each living hero below level 99, raising the level by one when the threshold
     * is crossed.
     */
    void grantRewards()
    {
        // roll is 0-9. In most regions 0-6 give gold, 8 gives one consumable, and 7 or 9 give
        // another.
        int roll = randomRange(0, 10);
        lastDropItem = 0;
        // values above 64 are gold, lower ones are item ids
        switch(regionId)
        {
        case 0:
            // Region 0: rolls 0-7 give 2-5 gold (stored as 66-69), and 8 or 9 give item 0. The
            // other regions follow the same pattern with their own gold ranges and items.
            if(roll < 8)
                lastDropItem = (byte)(64 + randomRange(2, 6));
            else
                lastDropItem = 0;
            break;

        case 1:
            if(roll < 7)
                lastDropItem = (byte)(64 + randomRange(3, 6));
            else
            if(roll == 8)
                lastDropItem = 0;
            else
                lastDropItem = 2;
            break;

        case 2:
            if(roll < 7)
                lastDropItem = (byte)(64 + randomRange(5, 11));
            else
            if(roll == 8)
                lastDropItem = 1;
            else
                lastDropItem = 2;
            break;

        case 3:
            if(roll < 7)
                lastDropItem = (byte)(64 + randomRange(7, 16));
            else
            if(roll == 8)
                lastDropItem = 1;
            else
                lastDropItem = 3;
            break;

        case 4:
        case 5:
            if(roll < 7)
                lastDropItem = (byte)(64 + randomRange(10, 21));
            else
            if(roll == 8)
                lastDropItem = 4;
            else
                lastDropItem = 3;
            break;

        case 6:
            if(roll < 7)
                lastDropItem = (byte)(64 + randomRange(3, 7));
            else
            if(roll == 8)
                lastDropItem = 0;
            else
                lastDropItem = 6;
            break;

        case 7:
            if(roll < 7)
                lastDropItem = (byte)(64 + randomRange(10, 21));
            else
            if(roll == 8)
                lastDropItem = 3;
            else
                lastDropItem = 7;
            break;

        case 8:
            if(roll < 8)
                lastDropItem = (byte)(64 + randomRange(10, 31));
            else
                lastDropItem = 8;
            break;

        case 9:
            if(roll < 7)
                lastDropItem = (byte)(64 + randomRange(10, 41));
            else
            if(roll == 8)
                lastDropItem = 4;
            else
                lastDropItem = 7;
            break;
        }
        // Drop values above 10 are gold, and the low six bits are the amount. Item stock stops at
        // 99.
        if(battleUnits[1][0] != 10 && battleUnits[1][0] != 11)
            if(lastDropItem > 10)
                gold += lastDropItem & 0x3f;
            else
            if(potionCounts[lastDropItem] < 99)
                potionCounts[lastDropItem]++;
        for(int i = 0; i < 3; i++)
        {
            if(unitStats[i][0] > 0 && unitStats[i][3] < 99)
            {
                // Every eligible hero gets the average of the three enemies' values, each being
                // the enemyTable experience times 5 + type / 12. The kill bits then add each
                // finished enemy's full value. Three enemies worth 20 each give 20, and the hero
                // who finished slot 0 gets 40.
                int j = ((enemyTable[battleUnits[0][0] % 12] & 0x3f) * (5 + battleUnits[0][0] / 12) + (enemyTable[battleUnits[1][0] % 12] & 0x3f) * (5 + battleUnits[1][0] / 12) + (enemyTable[battleUnits[2][0] % 12] & 0x3f) * (5 + battleUnits[2][0] / 12)) / 3;
                if((experience[i] & 1) == 1)
                    j += (enemyTable[battleUnits[0][0] % 12] & 0x3f) * (5 + battleUnits[0][0] / 12);
                if((experience[i] & 2) == 2)
                    j += (enemyTable[battleUnits[1][0] % 12] & 0x3f) * (5 + battleUnits[1][0] / 12);
                if((experience[i] & 4) == 4)
                    j += (enemyTable[battleUnits[2][0] % 12] & 0x3f) * (5 + battleUnits[2][0] / 12);
                experience[i] = (short)j;
                // Fixed gains for the boss fights: 300 for type 10 in slot 1, and 0 for type 11.
                if(battleUnits[1][0] == 10)
                    experience[i] = 300;
                else
                if(battleUnits[1][0] == 11)
                    experience[i] = 0;
            } else
            {
                experience[i] = 0;
            }
            unitStats[i][2] += experience[i];
            // A hero at level L goes up when total experience exceeds (L + 1)^3 + 25L - 1, so
            // level 1 needs more than 32. Only one level is gained per battle.
            if(unitStats[i][2] > (unitStats[i][3] + 1) * (unitStats[i][3] + 1) * (unitStats[i][3] + 1) + 25 * unitStats[i][3] - 1)
            {
                unitStats[i][3]++;
                // The negative value flags the level-up for paintResults, which restores the gain
                // with the same ~.
                experience[i] = (short)~experience[i];
            }
        }

    }

    /**
     * Rebuilds each hero's maxima from level, hero index and the three equipment fields. It then
     * clamps current HP and MP so that unequipping cannot leave them above the new maxima. At
     * level 1, hero 0 gets 250 HP, 130 MP and attack 23 before equipment.
     */
    void recalcStats()
    {
        for(int i = 0; i < 3; i++)
        {
            unitMaxStats[i][0] = 40 + 10 * i - 13 * (i % 2) + (10 - 2 * (i % 2)) * unitStats[i][3] + 50 + 150;
            unitMaxStats[i][1] = (5 + 3 * (i % 2) + i / 2 + (1 + i % 2) * unitStats[i][3]) * 5 + 50 + 50;
            unitMaxStats[i][2] = 20 + (1 + i / 2) + (2 - i % 2) * unitStats[i][3];
            unitMaxStats[i][3] = 1 - i % 2 + i / 2 + unitStats[i][3];
            // Speed starts at the [3] value plus 2; armour 14 and shield 19 add 5 more.
            unitMaxStats[i][4] = unitMaxStats[i][3] + 2;
            // weapon in bits 10-14, armour in bits 5-9, shield in bits 0-4
            switch(equipped[i] >> 10)
            {
            case 0:
            case 1:
            case 2:
            case 3:
                // Weapons 0-3 add 5(w + 1) + 5(w / 3) attack: 5, 10, 15 and 25.
                unitMaxStats[i][2] += 5 * ((equipped[i] >> 10) + 1) + 5 * ((equipped[i] >> 10) / 3);
                break;

            // Weapons 4, 5 and 8 grow with level rather than giving a fixed bonus, which
            // drawEquipmentDesc reflects by showing a level-based figure.
            case 4:
                unitMaxStats[i][0] += 2 * unitStats[i][3];
                unitMaxStats[i][1] += 2 * unitStats[i][3];
                unitMaxStats[i][2] += unitStats[i][3];
                break;

            case 5:
                unitMaxStats[i][1] += 2 * unitStats[i][3];
                unitMaxStats[i][2] += unitStats[i][3] + 10;
                break;

            // Weapons 6 and 7 add 30 and 50 MP, and 5 and 10 attack.
            case 6:
            case 7:
                unitMaxStats[i][1] += 30 + 20 * ((equipped[i] >> 10) - 6);
                unitMaxStats[i][2] += 5 * ((equipped[i] >> 10) - 5);
                break;

            case 8:
                unitMaxStats[i][0] += 2 * unitStats[i][3];
                unitMaxStats[i][1] += 3 * unitStats[i][3];
                unitMaxStats[i][2] += 15;
                break;
            }
            switch(equipped[i] >> 5 & 31)
            {
            case 9:
            case 10:
            case 11:
            case 12:
                // Armour 9-12 adds 3, 6, 9 and 15: 3 per step, plus 3 more for 12.
                unitMaxStats[i][3] += 3 * ((equipped[i] >> 5 & 31) - 8) + 3 * ((equipped[i] >> 5 & 31) / 12);
                break;

            case 13:
                unitMaxStats[i][0] += unitStats[i][3];
                unitMaxStats[i][1] += unitStats[i][3];
                unitMaxStats[i][3] += unitStats[i][3];
                break;

            case 14:
                unitMaxStats[i][1] += 2 * unitStats[i][3];
                unitMaxStats[i][3] += unitStats[i][3];
                unitMaxStats[i][4] += 5;
                break;
            }
            switch(equipped[i] & 31)
            {
            case 15:
            case 16:
            case 17:
            case 18:
                // Shields 15-18 add 3, 6, 9 and 15 in the same way.
                unitMaxStats[i][3] += 3 * ((equipped[i] & 31) - 14) + 3 * ((equipped[i] & 31) / 18);
                break;

            case 19:
                unitMaxStats[i][0] += 2 * unitStats[i][3];
                unitMaxStats[i][3] += unitStats[i][3];
                unitMaxStats[i][4] += 5;
                break;
            }
            unitStats[i][0] = Math.min(unitStats[i][0], unitMaxStats[i][0]);
            unitStats[i][1] = Math.min(unitStats[i][1], unitMaxStats[i][1]);
        }

    }

    /**
     * Builds the packed tile rows for one map, eight tiles per int, which updateMapTiles reads
     * with 4-bit shifts. Assigning mapTiles drops the previous map's array.
     */
    void loadMapData(int map)
    {
        // each int packs eight 4-bit tile ids
        switch(map)
        {
        default:
            break;

        case 0:
        {
            mapTiles = new int[][] {
                {
                    -1431655766, -1431655766, -1431655766, -1431655749, -1145324613, -1145324613, -1145324613, -1145372672
                }, {
                    -1431655766, -1431655766, -1431677526, -1431655749, -1145324613, -1145324613, -1145324613, -1145372672
                }, {
                    -1431655766, -1431655851, 1431655850, -1431655749, -1145324613, -1145324613, -1145324613, -1145372672
                }, {
                    -1431655766, -1431677611, 1431655765, -1431651397, -1145324613, -1145324613, -1145324613, -1145372672
                }, {
                    -1431655766, -1437248256, 85, -1430537285, -1145324613, -1145324613, -1145324613, -1145372672
                }, {
                    -1431655766, 5570560, 21845, -1430537285, -1145324613, -1145324613, -1145324613, -1145372672
                }, {
                    -1431655766, 512, 5592490, 196852656, 17895435, -1145324613, -1145324613, -1145372672
                }, {
                    -1431657131, 1342177314, 576017829, 1354480384, 6750208, -1145324613, -1145324613, -1145372672
                }, {
                    -1431657131, 1342177314, 572662437, 1342177280, 204, -1145324613, -1145324613, -1145372672
                }, {
                    -1437249536, 83886626, 539107840, 2, 2097339, -1145324613, -1145324613, -1145372672
                }, {
                    -1440602880, 546, 536870912, 52226, 572662304, -1145324613, -1145324613, -1145372672
                }, {
                    -1574821888, 8224, 33554602, 10533634, 539107872, -1145324613, -1145324613, -1145372672
                }, {
                    -1521135611, 0, 170, -1432306740, -1062592512, 196852667, -1145324613, -1145372672
                }, {
                    -1521135070, 536870912, 170, -1432306757, -1331560448, 12303291, -1145324613, -1145372672
                }, {
                    -1521135070, 570425856, 0, -1442837573, -1342174208, 768955, -1145324613, -1145372672
                }, {
                    -1521135531, 1377968128, 0, 3003, -1127429376, 187, -1145324613, -1145372672
                }, {
                    -1521482411, 1377968128, 838860, -858993733, -1145324790, 8704, -1145324613, -1145372672
                }, {
                    -1521134251, 572653568, 13351867, -1145324613, -1145324790, -1610612704, -1145324613, -1145372672
                }, {
                    -1437248086, 1377959936, 213629883, -1145324613, -1145327534, 572522496, 12303291, -1145372672
                }, {
                    -1437226462, 570425344, 196852667, -1145324613, -1145371230, 572522496, 187, -1145372672
                }, {
                    -1442818782, 570425344, 1817531, -1146443264, -1145371232, 1, 286261259, -1145372672
                }, {
                    -1432332971, 0, 1162170, 178823682, 196855210, -1609957359, 286330891, -1145372672
                }, {
                    -1431699371, 0, 72448, 89137698, 12301578, -1432354543, 286331083, -1145372672
                }, {
                    -1432215040, 0, 1024, 83886114, 549174272, 11141137, 286331067, -1145372672
                }, {
                    -1432222096, 0, 214748096, 546, 549174220, -1063256064, 286331323, -1145372672
                }, {
                    -1440743424, 32, 196852656, 514, 12303291, -1331014400, 17895680, -1145372672
                }, {
                    -1437268736, 1426411522, 196852668, 0, -860111941, -1341479600, 1118480, 196804608
                }, {
                    -1437249536, 1431654400, 196852667, -858993460, -1145324613, -1342135040, 1118481, 12255232
                }, {
                    -1432354816, 5570560, -876889157, -1145324613, -1145324613, -1127568811, 1342247184, 12255232
                }, {
                    -858993460, 8388812, -1145324613, -1145324613, -1145324613, -1145395883, -1610608368, 213581824
                }, {
                    -1145324613, -1073689413, -1145324613, -1145324613, -1145324613, -1163221670, 1426067728, -876937216
                }, {
                    -1145324613, -1127433285, -1145324613, -1145324613, -1145324613, -1146780251, 1342247184, -1145372672
                }, {
                    -1145324613, -1145324613, -1145324613, -1145324613, -1145324613, -1146805726, 69904, -1145372672
                }, {
                    -1145324613, 12303291, -1145324613, -1145324613, -1145324613, -1146464990, 4352, -1145372672
                }, {
                    -1145327616, -2146714693, -1145324613, -1145324613, -1145324613, -1146445278, 536870912, -1145372672
                }, {
                    -1145325056, 11254715, -1145324613, -1145324613, -1145324613, -1146477278, 536870912, 196804608
                }, {
                    -1145330432, 89832379, -1145324613, -1145324613, -1145324613, -1145429470, 1728053250, 12255232
                }, {
                    -1145330432, 89832379, -1145324613, -1145324613, -1145324613, -1145416368, 32, 213581824
                }, {
                    -1145329152, 95075259, -1145324613, -1145324613, -1145324613, -1146793899, 12, -876937216
                }, {
                    -1145329152, 179026875, -1145324613, -1145324613, -1145324613, -1169159520, 1342873611, -1145372672
                }, {
                    -1145329152, 179026875, -1145324613, -1145324613, -1145324613, -1163916800, 696331, -1145372672
                }, {
                    -1145329152, 179026875, -1145324613, -1145324613, -1145324613, -1163916800, 699051, -1145372672
                }, {
                    -1145329104, 984333243, -1145324613, -1145324613, -1145324613, -1431655936, 350880, -1145372672
                }, {
                    -1145329151, 178961339, -1145324613, -1145324613, -1145324613, -1431983584, 141984, 196804608
                }, {
                    -1145329151, 178961339, -1145324613, -1145324613, -1145324630, -1437246944, 8864, 196804608
                }, {
                    -1145329151, 61520827, -1145324613, -1431655766, -1431655766, 1432003872, 672, 196804608
                }, {
                    -1145330863, 322616251, -1145324886, -1436898646, -1431655766, 1432003072, 0, -876937216
                }, {
                    -1145330944, 322616251, -1145394518, 1431657130, -1431655766, 1386914304, 204, -1145372672
                }, {
                    -1145330944, 3849147, -1145394518, 350890, -1431655771, 623509536, 4539, -1145372672
                }, {
                    -1145330426, 1882897339, -1145394523, 48059, -1168812630, 572653568, 72635, -1145372672
                }, {
                    -1145330424, -1873101893, -1145394523, 3003, 2445866, 572522496, 1162171, -1145372672
                }, {
                    -1145330384, 56277947, -1145394606, 6750384, 33563136, -1577058304, 18594747, -1145372672
                }, {
                    -1145329067, 1437252539, -1145394606, 8978610, 572662272, 0, 196852667, -1145372672
                }, {
                    -1145328982, -1431651397, -1145394606, 188, 139296, 204, -876889157, -1145372672
                }, {
                    -1145324613, -1145324613, -1145394651, 536871099, -859701248, 187, -1145324613, -1145372672
                }, {
                    -1145324613, -1145324613, -1145394526, 1342177456, 4194304, 3259, -1145324613, -1145372672
                }, {
                    -1145324613, -1145324613, -1145394654, 64, 11537612, -858993733, -1145324613, -1145372672
                }, {
                    -1145324613, -1145324613, -1145254708, -858993476, -860042309, -1145324613, -1145324613, -1145372672
                }, {
                    -1145324613, -1145324613, -1145324613, -1145324613, -1145324613, -1145324613, -1145324613, -1145372672
                }, {
                    -1145324613, -1145324613, -1145324613, -1145324613, -1145324613, -1145324613, -1145324613, -1145372672
                }
            };
            break;
        }

        case 1:
        {
            mapTiles = new int[][] {
                {
                    -858993462, -1429418804, -859045888
                }, {
                    -861230496, 22858956, -859045888
                }, {
                    -1006632960, 6081740, -859045888
                }, {
                    -1005995080, 22858956, -859045888
                }, {
                    -972567356, 164416716, -859045888
                }, {
                    1073831108, 97307852, -859045888
                }, {
                    1073765572, 128625868, -859045888
                }, {
                    1073765572, 54732, -859045888
                }, {
                    1073765580, -1207953972, -859045888
                }, {
                    -938881844, -860111668, -859045888
                }, {
                    -1006252852, -858993460, -859045888
                }, {
                    -1006252852, -858993460, -859045888
                }, {
                    -1006130518, -1429419350, -859045888
                }, {
                    -1006632960, 22823181, 1556873216
                }, {
                    -1005516360, 6045697, 1556873216
                }, {
                    -860111676, 6045851, -859045888
                }, {
                    -858993468, 8020060, -859045888
                }, {
                    -858993468, 92, -859045888
                }, {
                    -858993460, -2137277492, -859045888
                }, {
                    -858993460, 1079823564, -859045888
                }, {
                    -858993460, 1079823564, -859045888
                }, {
                    -858993460, 1130155212, -859045888
                }, {
                    -858993460, -875770676, -859045888
                }, {
                    -858993460, -858993460, -859045888
                }
            };
            break;
        }

        case 2:
        {
            mapTiles = new int[][] {
                {
                    -858993460, -859002198, -1429471232
                }, {
                    -858993460, -859570176, 22806528
                }, {
                    -858993460, -859570176, 6029312
                }, {
                    -858993460, -859570176, 6029312
                }, {
                    -858993460, -858998775, -1144258560
                }, {
                    -858993460, -858995707, -859045888
                }, {
                    -858993460, -858995707, -859045888
                }, {
                    -858993460, -858995195, -859045888
                }, {
                    -858993460, -859029243, -859045888
                }, {
                    -858993460, -859021307, -859045888
                }, {
                    -858993460, -859566075, -859045888
                }, {
                    -859133268, -859570171, -859045888
                }, {
                    -868102123, -859012964, -859045888
                }, {
                    -868220921, -1395900324, -859045888
                }, {
                    -868220928, 97149050, -1429471232
                }, {
                    -859063368, 88145920, 6029312
                }, {
                    -858993468, 123731968, 6029312
                }, {
                    -858993468, 155, -2141454336
                }, {
                    -858993460, -1145324596, 1079771136
                }, {
                    -858993460, -858993460, 1079771136
                }, {
                    -858993460, -859133270, 1616642048
                }, {
                    -858993460, -868220928, 6029312
                }, {
                    -894784308, -868181061, -1144258560
                }, {
                    1124074956, -868197172, -859045888
                }, {
                    -877132340, -868197172, -859045888
                }, {
                    -859568214, -1436525364, -859045888
                }, {
                    -859570176, 23756, -859045888
                }, {
                    -858997829, -1145320244, -859045888
                }, {
                    -858993460, -858993460, -859045888
                }
            };
            break;
        }

        case 3:
        {
            mapTiles = new int[][] {
                {
                    -859133270, -859045888
                }, {
                    -868220160, 1556873216
                }, {
                    -868155392, 1556873216
                }, {
                    -859063424, 1556873216
                }, {
                    -859002272, 1556873216
                }, {
                    -859570176, 1556873216
                }, {
                    -859567685, -859045888
                }, {
                    -859568692, -859045888
                }, {
                    -861534772, -859045888
                }, {
                    -1006631476, -859045888
                }, {
                    -1005994804, -859045888
                }, {
                    -1006252852, -859045888
                }, {
                    -1006252852, -1429471232
                }, {
                    -1006252860, 492568576
                }, {
                    -1006130522, 6029312
                }, {
                    -1006632960, 22806528
                }, {
                    -860112887, -1144258560
                }, {
                    -858995707, -859045888
                }, {
                    -858995707, -859045888
                }, {
                    -858995705, -1429471232
                }, {
                    -858995712, 6029312
                }, {
                    -859134455, -2141454336
                }, {
                    -868220923, 1096548352
                }, {
                    -868181060, -875823104
                }, {
                    -868197172, -859045888
                }, {
                    -868197172, -859045888
                }, {
                    -899646772, -859045888
                }, {
                    1090519132, -859045888
                }, {
                    1073938780, -859045888
                }, {
                    -876889140, -859045888
                }, {
                    -858993460, -859045888
                }
            };
            break;
        }

        case 4:
        {
            mapTiles = new int[][] {
                {
                    -894784820, -858993460, -858993460, 1073741916
                }, {
                    1073742172, -858993494, -1429418804, -1006631476
                }, {
                    1073742172, -858995166, 576507084, -868066100
                }, {
                    1090519132, -859151831, -2105750324, -868066100
                }, {
                    1073741916, -868080996, 1109904588, -868066100
                }, {
                    1291849820, -868049972, -937264470, -1436394292
                }, {
                    -880763956, -865968948, -863886814, 572677324
                }, {
                    -868197172, -1005552982, -1395934277, -1145320244
                }, {
                    -868197172, -1006632960, 365743308, -858993460
                }, {
                    -899646804, -1006632960, 128764586, -1431515956
                }, {
                    1090519045, -1005584384, 483584, 1428684
                }, {
                    1073741845, -993001472, 0, 380108
                }, {
                    -877131332, -860112896, 637824, 380108
                }, {
                    -859568692, -858995712, 1428544, 380108
                }, {
                    -859568214, -1431656951, -1145254709, -2137208116
                }, {
                    -859570176, 5, -858993460, 1079790940
                }, {
                    -858997829, -1145324612, -858993460, 1079787612
                }, {
                    -858993460, -858993460, -858993460, 1079787612
                }, {
                    -858993462, -1431515956, -858994006, 1618632796
                }, {
                    -858993599, 14011596, -859029248, 92
                }, {
                    -861230496, 380108, -859029504, 348
                }, {
                    -1005584384, 380108, -859021312, 637900
                }, {
                    -1006632960, 1428684, -859570176, 380108
                }, {
                    -1005584375, -1145254710, -1431961600, 380108
                }, {
                    -860127227, -858993600, 0, 18205900
                }, {
                    -859029499, -858993600, -1682195525, -1145254708
                }, {
                    -859029499, -858993600, 1556925644, -858993460
                }, {
                    -859029497, -1431655840, 2058005162, -1431647028
                }, {
                    -859029248, 0, 0, 220364
                }, {
                    -858993733, -1145324613, -1145324613, -1145320244
                }, {
                    -858993460, -858993460, -858993460, -858993460
                }
            };
            break;
        }

        }
        // Recorded for the reload check in updateMapTiles; an unknown id keeps the old mapTiles.
        lastRenderedMap = mapId;
    }

    /**
     * Left-pads i with spaces to j + 1 characters when it has at most j + 1 digits.
     * formatNumber(7, 2) gives two spaces then 7, and formatNumber(42, 2) gives one space then 42.
     * Longer numbers get no padding.
     */
    String formatNumber(int i, int j)
    {
        int k = 0;
        String s = Integer.toString(i);
        while(i / 10 != 0)
        {
            i /= 10;
            k++;
        }
        for(int l = 0; l < j - k; l++)
            s = " " + s;

        return s;
    }

    /**
     * Returns 1 when min <= value <= max and 0 otherwise, so callers compare the result with 1.
     */
    int inRange(int value, int min, int max)
    {
        if(value > min - 1 && value < max + 1)
            return 1;
        else
            return 0;
    }

    int roundDownBits(int value, int bits)
    {
        // Clears that many low bits, so roundDownBits(0x1234, 8) is 0x1200. The menus use it to
        // drop every level below the one being returned to.
        return value >> bits << bits;
    }

    /**
     * Returns a value from floor_val up to ceiling_val - 1; randomRange(0, 10) gives 0-9.
     * ceiling_val must be larger than floor_val, since equal bounds divide by zero.
     */
    int randomRange(int floor_val, int ceiling_val)
    {
      int rndValue = Math.abs(random.nextInt());
      return floor_val + rndValue % (ceiling_val - floor_val);
    }

    /**
     * Restores white small text after a screen switched to the large banner font.
     */
    void setSmallFont(Graphics g)
    {
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    /**
     * Blue band 70 pixels tall, centred on the screen, with white rules at the top and bottom. The
     * caller draws the message on it.
     */
    void drawDialogBox(Graphics gr)
    {
        gr.setColor(171);
        gr.fillRect(0, screenHeight / 2 - 35, screenWidth, 70);
        gr.setColor(0xffffff);
        gr.drawRect(0, screenHeight / 2 - 34, screenWidth, 1);
        gr.drawRect(0, screenHeight / 2 + 32, screenWidth, 1);
    }

    /**
     * Three caption lines in the bottom strip, 14 pixels apart. drawBox adds the panel behind
     * them; the boss lines pass false and draw straight over the picture.
     */
    void drawDialogText(String s1, String s2, String s3, Graphics gr, boolean drawBox)
    {
        gr.setColor(0xffffff);
        if(drawBox)
            drawPanel(0, (screenHeight - 48) - 10, screenWidth, 48, gr);
        gr.drawString(s1, 4, (screenHeight - 44) - 10, Graphics.TOP | Graphics.LEFT);
        gr.drawString(s2, 4, (screenHeight - 30) - 10, Graphics.TOP | Graphics.LEFT);
        gr.drawString(s3, 4, (screenHeight - 16) - 10, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Blue box with a white border. The fill is inset by one pixel, the border lines stop two
     * pixels short of each corner, and small squares at the corners round them off.
     */
    void drawPanel(int x, int y, int width, int height, Graphics gr)
    {
        gr.setColor(171);
        gr.fillRect(x + 1, y + 1, width - 2, height - 2);
        gr.setColor(0xffffff);
        gr.drawRect(x + 2, y, width - 5, 1);
        gr.drawRect(x + 2, (y + height) - 2, width - 5, 1);
        gr.drawRect(x, y + 2, 1, height - 5);
        gr.drawRect((x + width) - 2, y + 2, 1, height - 5);
        gr.drawRect(x + 1, y + 1, 1, 1);
        gr.drawRect((x + width) - 3, y + 1, 1, 1);
        gr.drawRect(x + 1, (y + height) - 3, 1, 1);
        gr.drawRect((x + width) - 3, (y + height) - 3, 1, 1);
    }

    /**
     * Small filled triangle at (x, y) built from four shrinking lines: direction 0 points down, 1
     * right, 2 up and 3 left.
     */
    void drawArrow(int x, int y, int direction, int color, Graphics gr)
    {
        gr.setColor(color);
        for(int i = 0; i < 4; i++)
            switch(direction)
            {
            case 0:
                gr.drawLine((x - 3) + i, (y - 1) + i, (x + 3) - i, (y - 1) + i);
                break;

            case 1:
                gr.drawLine((x - 1) + i, (y - 3) + i, (x - 1) + i, (y + 3) - i);
                break;

            case 2:
                gr.drawLine((x - 3) + i, (y + 1) - i, (x + 3) - i, (y + 1) - i);
                break;

            case 3:
                gr.drawLine((x + 1) - i, (y - 3) + i, (x + 1) - i, (y + 3) - i);
                break;
            }

    }

    /**
     * Gold panel in the bottom-left corner, sized to the font height, with the amount
     * right-aligned inside it.
     */
    void drawGoldBar(Graphics gr)
    {
        drawPanel(0, (screenHeight - hudFont.getHeight()) - 6 - 10, 45, hudFont.getHeight() + 6, gr);
        gr.drawString(gold + "\u91d1", 42, (screenHeight - 3) - 11, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Text under the spell list. Damaging spells show the range that performAttack rolls, base +
     * level up to that times the multiplier; spells 2, 5, 6 and 10 show a fixed line.
     */
    void drawSkillTip(int x, int y, int skill, Graphics gr)
    {
        String s = "";
        switch(skill)
        {
        default:
            s = "\u635f\u4f24 " + ((skillData[cursor] >> 8) + unitStats[skill / 4][3]) + "~" + ((skillData[cursor] >> 8) + unitStats[skill / 4][3]) * (skillData[cursor] >> 4 & 15);
            break;

        case 5:
            s = "\u751f\u547d +50";
            break;

        case 2:
            s = "\u653b\u51fb +5";
            break;

        case 6:
            s = "\u590d\u6d3b";
            break;

        case 10:
            s = "\u9632\u5fa1 +5";
            break;
        }
        gr.drawString(s, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Description for a consumable id. An id outside 0-8 throws inside the try, and the values are
     * printed instead of drawn.
     */
    void drawItemDesc(int x, int y, int item, Graphics gr)
    {
        String descriptions[] = {
            "\u751f\u547d +50", "\u751f\u547d +150", "\u9b54\u6cd5 +50", "\u9b54\u6cd5 +150", "\u590d\u6d3b", "\u8865\u8840", "\u653b\u51fb \u4e0a\u5347", "\u9632\u5fa1 \u4e0a\u5347", "\u6062\u590d"
        };
        try
        {
            gr.drawString(descriptions[item], x, y, Graphics.TOP | Graphics.HCENTER);
        }
        catch(Exception exception)
        {
            System.out.println(item);
            System.out.println(x);
            System.out.println(y);
        }
    }

    /**
     * Bonus line for an equipment id. The fixed numbers match recalcStats. Ids 4, 5, 13, 14 and 19
     * show the level of the one hero whose list offers them, since recalcStats scales them by
     * level. Ids of 20 and above draw an empty string.
     */
    void drawEquipmentDesc(int x, int y, int item, Graphics gr)
    {
        String s = "";
        switch(item)
        {
        case 0:
            s = "  \u653b\u51fb   +  5";
            break;

        case 1:
            s = "  \u653b\u51fb   + 10";
            break;

        case 2:
            s = "  \u653b\u51fb   + 15";
            break;

        case 3:
            s = "  \u653b\u51fb   + 25";
            break;

        case 4:
            s = "  \u653b\u51fb   +" + formatNumber(unitStats[0][3], 2);
            break;

        case 5:
            s = "  \u653b\u51fb   +" + formatNumber(unitStats[2][3] + 10, 2);
            break;

        case 6:
            s = "  \u653b\u51fb   +  5";
            break;

        case 7:
            s = "  \u653b\u51fb   + 10";
            break;

        case 8:
            s = "  \u653b\u51fb   + 15";
            break;

        case 9:
            s = "  \u9632\u5fa1   +  3";
            break;

        case 10:
            s = "  \u9632\u5fa1   +  6";
            break;

        case 11:
            s = "  \u9632\u5fa1   +  9";
            break;

        case 12:
            s = "  \u9632\u5fa1   + 15";
            break;

        case 13:
            s = "  \u9632\u5fa1   +" + formatNumber(unitStats[0][3], 2);
            break;

        case 14:
            s = "  \u9632\u5fa1   +" + formatNumber(unitStats[2][3], 2);
            break;

        case 15:
            s = "  \u9632\u5fa1   +  3";
            break;

        case 16:
            s = "  \u9632\u5fa1   +  6";
            break;

        case 17:
            s = "  \u9632\u5fa1   +  9";
            break;

        case 18:
            s = "  \u9632\u5fa1   + 15";
            break;

        case 19:
            s = "  \u9632\u5fa1   +" + formatNumber(unitStats[1][3], 2);
            break;
        }
        gr.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Directions 0 (up) and 3 (left) step back and any other value steps forward, both kept within
     * min and max inclusive. Some callers pass 1 for the left key where higher indices are drawn
     * further left.
     */
    void moveCursor(int min, int max, int dir)
    {
        if(dir == 0 || dir == 3)
        {
            if(cursor > min)
                cursor--;
        } else
        if(cursor < max)
            cursor++;
    }

    /**
     * Confirm key in the field menu. From screenState 0 it stores the top entry in bits 10-12 and
     * opens its page. From 1 it stores the page row in bits 4-7 and moves to the target step. From
     * 2 it carries out the spell, item or equipment change.
     */
    void confirmSelection()
    {
        switch(screenState)
        {
        default:
            break;

        case 0:
            menuState = cursor << 10;
            screenState = 1;
            cursor = 0;
            break;

        case 1:
            // Item 8 needs no target, so it is used straight from the list.
            if((menuState >> 10 & 7) == 2 && cursor == 8 && potionCounts[8] > 0)
            {
                applyItem(1, 8);
                break;
            }
            screenState = 2;
            menuState += cursor << 4;
            cursor = 0;
            break;

        case 2:
            switch(menuState >> 10 & 7)
            {
            default:
                break;

            case 1:
                // Spells 5 and 6 sit on hero 1's page and are paid from hero 1's MP. Without
                // enough MP, or for any other spell, the menu returns to the list with that
                // spell's row selected.
                if((menuState >> 4 & 15) == 5 && unitStats[1][1] > 19)
                {
                    if(unitStats[cursor][0] > 0)
                        unitStats[cursor][0] = Math.min(unitMaxStats[cursor][0], unitStats[cursor][0] + 50);
                    unitStats[1][1] -= 20;
                } else
                if((menuState >> 4 & 15) == 6 && unitStats[1][1] > 49)
                {
                    unitStats[cursor][0] = Math.min(unitMaxStats[cursor][0], unitStats[cursor][0] + 20);
                    unitStats[1][1] -= 50;
                } else
                {
                    // Back to the page: the cursor returns to the row, and roundDownBits keeps
                    // only the top entry.
                    cursor = menuState >> 4 & 15;
                    menuState = roundDownBits(menuState, 8);
                    screenState--;
                }
                break;

            case 2:
                // Items stay on the target step after use, so several can be given in a row.
                if(potionCounts[menuState >> 4 & 15] > 0 && (menuState >> 4 & 15) != 6 && (menuState >> 4 & 15) != 7)
                {
                    applyItem(1, menuState >> 4 & 15);
                } else
                {
                    cursor = menuState >> 4 & 15;
                    menuState = roundDownBits(menuState, 8);
                    screenState--;
                }
                break;

            case 3:
            {
                int index[] = {
                    20, 20, 20, 20, 20, 20, 20, 20
                };
                switch((menuState >> 4 & 15) % 3)
                {
                case 0:
                    index[0] = 0;
                    index[1] = 1;
                    index[2] = 2;
                    index[3] = 3;
                    index[4] = 6;
                    index[5] = 7;
                    if((menuState >> 4 & 15) / 3 == 0 && equipmentCounts[4] > 0)
                        index[6] = 4;
                    else
                    if((menuState >> 4 & 15) / 3 == 1 && equipmentCounts[8] > 0)
                        index[6] = 8;
                    else
                    if((menuState >> 4 & 15) / 3 == 2 && equipmentCounts[5] > 0)
                        index[6] = 5;
                    break;

                case 1:
                    index[0] = 9;
                    index[1] = 10;
                    index[2] = 11;
                    index[3] = 12;
                    if((menuState >> 4 & 15) / 3 == 0 && equipmentCounts[13] > 0)
                        index[4] = 13;
                    else
                    if((menuState >> 4 & 15) / 3 == 2 && equipmentCounts[14] > 0)
                        index[4] = 14;
                    break;

                case 2:
                    index[0] = 15;
                    index[1] = 16;
                    index[2] = 17;
                    index[3] = 18;
                    if((menuState >> 4 & 15) / 3 == 1 && equipmentCounts[19] > 0)
                        index[4] = 19;
                    break;
                }
                // A row with stock is equipped and the menu returns to the equipment page. An
                // empty row opens the no-stock message, and a key there returns here.
                if(equipmentCounts[index[cursor]] > 0)
                {
                    buySellOrEquip(1, index[cursor]);
                    recalcStats();
                    cursor = menuState >> 4 & 15;
                    menuState = roundDownBits(menuState, 8);
                    screenState--;
                } else
                {
                    screenState = 3;
                }
                break;
            }
            }
            break;
        }
    }

    /**
     * Back key in the field menu: from a target step to the page, from a page to the top list, and
     * from the top list to the map.
     */
    void cancelSelection()
    {
        switch(screenState)
        {
        default:
            break;

        case 2:
            switch(menuState >> 10 & 7)
            {
            default:
                return;

            case 1:
            case 2:
            case 3:
                screenState = 1;
                cursor = menuState >> 4 & 15;
                menuState = roundDownBits(menuState, 8);
                break;
            // Save and load results go straight back to the top list, with the cursor on the entry
            // used.
            case 4:
            case 5:
                screenState = 0;
                cursor = menuState >> 10 & 7;
                menuState = roundDownBits(menuState, 13);
                break;
            }
            break;

        case 1:
            screenState = 0;
            cursor = menuState >> 10 & 7;
            menuState = roundDownBits(menuState, 13);
            break;

        case 0:
            gameState = 4;
            screenState = 0;
            cursor = 0;
            menuState = 0;
            break;
        }
    }

    /**
     * Confirm key in battle, one step per phase. Phase 0 stores the command in the bits from 7 up,
     * phase 1 the spell or item in bits 3-6, and phase 2 the target in bits 0-2; phase 3 then
     * carries it out.
     */
    void selectNext()
    {
        switch(screenState & 15)
        {
        default:
            break;

        case 0:
            menuState = cursor << 7;
            switch(cursor)
            {
            // Attack goes to target choice with the cursor on the first living enemy.
            case 0:
                screenState += 2;
                if(battleUnits[0][1] > 0)
                    cursor = 3;
                else
                if(battleUnits[1][1] > 0)
                    cursor = 4;
                else
                    cursor = 5;
                break;

            // Guard and escape need no choice and go straight to phase 3.
            case 1:
            case 4:
                screenState += 3;
                cursor = 0;
                break;

            // The spell list starts at the hero's first spell, hero * 4.
            case 2:
                screenState++;
                cursor = (screenState >> 4) * 4;
                break;

            case 3:
                screenState++;
                cursor = 0;
                break;
            }
            break;

        case 1:
            // Too little MP, or no stock, jumps to phase 9 or 10, where a refusal is shown.
            if(menuState >> 7 == 2 && unitStats[screenState >> 4][1] < (skillData[cursor] & 0xf) * 10)
            {
                screenState += 8;
                break;
            }
            if(menuState >> 7 == 3 && potionCounts[cursor] < 1)
            {
                screenState += 9;
                break;
            }
            menuState += cursor << 3;
            // Items and spells 2, 5, 6 and 10 target heroes, so the cursor starts on hero 0; the
            // others start on the first living enemy.
            if(menuState >> 7 == 3 || (menuState >> 3 & 15) == 2 || (menuState >> 3 & 15) == 5 || (menuState >> 3 & 15) == 6 || (menuState >> 3 & 15) == 10)
                cursor = 0;
            else
            if(battleUnits[0][1] > 0)
                cursor = 3;
            else
            if(battleUnits[1][1] > 0)
                cursor = 4;
            else
                cursor = 5;
            screenState++;
            break;

        case 2:
            menuState += cursor;
            screenState++;
            break;

        // Both refusals go back to phase 1.
        case 10:
            screenState -= 9;
            break;

        case 9:
            screenState -= 8;
            break;
        }
    }

    /**
     * Back key in battle. From target choice, an attack returns to phase 0 while a spell or item
     * returns to its list with that row selected. From a list it returns to phase 0 with the
     * command highlighted.
     */
    void selectBack()
    {
        switch(screenState & 15)
        {
        default:
            break;

        case 2:
            if(menuState >> 7 == 0)
            {
                screenState -= 2;
                cursor = 0;
                menuState = 0;
            } else
            {
                screenState--;
                cursor = menuState >> 3 & 15;
                menuState = roundDownBits(menuState, 7);
            }
            break;

        case 1:
            screenState--;
            cursor = menuState >> 7 & 7;
            menuState = 0;
            break;
        }
    }

    /**
     * Keys arrive as the device's negative codes, KEY_UP to KEY_SOFT_RIGHT, or as the digit keys
     * KEY_NUM2, KEY_NUM4, KEY_NUM5, KEY_NUM6 and KEY_NUM8. The quit prompt and the controls screen
     * take every key before any per-state handling.
     */
    public void keyPressed(int key)
    {
        if(quitPrompt) {
            // The left soft key confirms the arrow's choice: 0 exits, 1 returns to the splash and
            // closes the prompt.
            if(key == KEY_SOFT_LEFT) {
                if(cursor == 0) {
                    exitRequested = true;
                } else {
                    screenState = 0;
                    quitPrompt = false;
                }
            }
            // Left and right move between the two options.
            if(key == KEY_LEFT) {
                moveCursor(0, 1, 3);
            }
            if(key == KEY_RIGHT) {
                moveCursor(0, 1, 1);
            }
            return;
        }
        // The controls page closes on any key.
        if (showControls) {
            screenState = 9;
            showControls = false;
            return;
        }
        switch(gameState)
        {
        default:
            break;

        case 0:
            // Screen 31 plays the reward tone. Leaving 32 gives one of equipment 4 and sets quest
            // bit 8 before the advance below.
            if(screenState == 31)
                playSound(8);
            if(screenState == 32)
            {
                questFlags |= 8;
                equipmentCounts[4] = 1;
            }
            // Screens -2 and -1 are key-driven, and 9 is the title menu.
            switch(screenState)
            {
            case -2:
                screenState = 9;
                break;

            case -1:
                if(tabIndex != 2)
                {
                    tabIndex++;
                    break;
                }
                tabIndex = 0;
                screenState = 9;
                break;

            // Title: start goes to story screen 11. Load resumes the saved mode at its top, or
            // shows -2 without a save. Help opens screen -1, and exit sets exitRequested.
            case 9:
                if(key == KEY_UP)
                    moveCursor(0, 3, 0);
                if(key == KEY_DOWN)
                    moveCursor(0, 3, 2);
                if(key == KEY_SOFT_LEFT)
                {
                    if(cursor == 0)
                    {
                        screenState += 2;
                        if(titleImages[1] != null)
                            titleImages[1] = null;
                    }
                    if(cursor == 1)
                    {
                        if(saveRecordExists)
                        {
                            loadGame();
                            screenState = 0;
                            menuState = 0;
                            cursor = 0;
                            if(titleImages[1] != null)
                                titleImages[1] = null;
                        } else
                        {
                            screenState = -2;
                        }
                    }
                    if(cursor == 2)
                        screenState = -1;
                    if(cursor == 3)
                        exitRequested = true;
                }
                break;

            default:
                // advance story and dialogue screens
                if(screenState > 10 && screenState < 17)
                    screenState++;
                // These ranges stop below 17, 33 and 61, which paint handles by itself, and skip
                // 29 and 50, which start battles.
                if(screenState > 24 && screenState < 33 && screenState != 29)
                    screenState++;
                if(screenState > 39 && screenState < 61 && screenState != 50)
                    screenState++;
                break;
            }
            break;

        // Map mode: the first key after a chest or entrance message only closes it.
        case 4:
            if(showItemMessage)
            {
                showItemMessage = false;
                break;
            }
            // The arrow keys or 2, 8, 4 and 6 walk, using facing's numbering: 0 up, 2 down, 3
            // left, 1 right.
            if(key == KEY_UP || key == KEY_NUM2)
                tryMove(0);
            if(key == KEY_DOWN || key == KEY_NUM8)
                tryMove(2);
            if(key == KEY_LEFT || key == KEY_NUM4)
                tryMove(3);
            if(key == KEY_RIGHT || key == KEY_NUM6)
                tryMove(1);
            // The left soft key opens the field menu.
            if(key == KEY_SOFT_LEFT)
                gameState = 2;
            break;

        // Battle mode.
        case 3:
            // After a win, the key leaves the results. The dragon and final fights continue their
            // story at 30 and 51; other fights return to the map.
            if(battleUnits[0][1] < 1 && battleUnits[1][1] < 1 && battleUnits[2][1] < 1)
            {
                if(battleUnits[1][0] == 10)
                {
                    gameState = 0;
                    screenState = 30;
                    break;
                }
                if(battleUnits[2][0] == 11)
                {
                    gameState = 0;
                    screenState = 51;
                    break;
                }
                gameState = 4;
                break;
            }
            switch(screenState & 15)
            {
            // Phase 0: choose among five commands, on a hero's turn only.
            case 0:
                if((screenState >> 4 & 7) < 3)
                {
                    if(key == KEY_LEFT || key == KEY_NUM4)
                        moveCursor(0, 4, 3);
                    if(key == KEY_RIGHT || key == KEY_NUM6)
                        moveCursor(0, 4, 1);
                    if(key == KEY_SOFT_LEFT || key == KEY_NUM5)
                        selectNext();
                }
                break;

            case 1:
            {
                int i, j;
                // Spell lists are limited to the acting hero's four spells, and item lists to ids
                // 0-7.
                if(menuState >> 7 == 2)
                {
                    i = (screenState >> 4) * 4;
                    j = (screenState >> 4) * 4 + 3;
                } else
                {
                    i = 0;
                    j = 7;
                }
                if(key == KEY_UP || key == KEY_NUM2)
                    moveCursor(i, j, 0);
                if(key == KEY_DOWN || key == KEY_NUM8)
                    moveCursor(i, j, 2);
                if(key == KEY_SOFT_LEFT || key == KEY_NUM5)
                    selectNext();
                if(key == KEY_SOFT_RIGHT)
                    selectBack();
                break;
            }

            case 2:
                // Hero targets: left and right are swapped, because higher hero indices are drawn
                // further left (heroes 0, 1 and 2 at x 110, 85 and 59).
                if(menuState >> 7 == 3 || menuState >> 3 == 34 || menuState >> 3 == 37 || menuState >> 3 == 38 || menuState >> 3 == 42)
                {
                    if(key == KEY_LEFT || key == KEY_NUM4)
                        moveCursor(0, 2, 1);
                    if(key == KEY_RIGHT || key == KEY_NUM6)
                        moveCursor(0, 2, 3);
                    if(key == KEY_SOFT_LEFT || key == KEY_NUM5)
                    {
                        selectNext();
                        attackPending = true;
                    }
                    if(key == KEY_SOFT_RIGHT)
                        selectBack();
                } else
                {
                    // Enemy targets: left and right step between living enemy slots and jump over
                    // a fallen middle slot.
                    if(key == KEY_LEFT || key == KEY_NUM4)
                    {
                        if(cursor == 5 && battleUnits[1][1] > 0)
                            cursor = 4;
                        else
                        if(cursor == 5 && battleUnits[1][1] < 1 && battleUnits[0][1] > 0)
                            cursor = 3;
                        else
                        if(cursor == 4 && battleUnits[0][1] > 0)
                            cursor = 3;
                    }
                    if(key == KEY_RIGHT || key == KEY_NUM6)
                        if(cursor == 3 && battleUnits[1][1] > 0)
                            cursor = 4;
                        else
                        if(cursor == 3 && battleUnits[1][1] < 1 && battleUnits[2][1] > 0)
                            cursor = 5;
                        else
                        if(cursor == 4 && battleUnits[2][1] > 0)
                            cursor = 5;
                    if(key == KEY_SOFT_LEFT || key == KEY_NUM5)
                    {
                        selectNext();
                        attackPending = true;
                    }
                    if(key == KEY_SOFT_RIGHT)
                        selectBack();
                }
                break;

            case 9:
            case 10:
                selectNext();
                break;
            }
            break;

        // Field menu mode; each page sets its own cursor range.
        case 2:
            switch(screenState)
            {
            default:
                break;

            case 0:
                if(key == KEY_UP || key == KEY_NUM2)
                    moveCursor(0, 6, 0);
                if(key == KEY_DOWN || key == KEY_NUM8)
                    moveCursor(0, 6, 2);
                if(key == KEY_SOFT_LEFT || key == KEY_NUM5)
                    confirmSelection();
                if(key == KEY_SOFT_RIGHT)
                    cancelSelection();
                break;

            case 1:
                // Handled by the top entry whose page is open.
                switch(menuState >> 10 & 7)
                {
                // Status page: the cursor picks hero 0-2, and both soft keys close the page.
                case 0:
                    if(key == KEY_NUM4 || key == KEY_LEFT)
                        moveCursor(0, 2, 3);
                    if(key == KEY_NUM6 || key == KEY_RIGHT)
                        moveCursor(0, 2, 1);
                    if(key == KEY_SOFT_LEFT || key == KEY_NUM5)
                        cancelSelection();
                    if(key == KEY_SOFT_RIGHT)
                        cancelSelection();
                    break;

                // Spell grid: left and right switch hero pages in steps of 4, and up and down move
                // within a page.
                case 1:
                    if((key == KEY_LEFT || key == KEY_NUM4) && cursor > 3)
                        cursor -= 4;
                    if((key == KEY_RIGHT || key == KEY_NUM6) && cursor < 8)
                        cursor += 4;
                    if((key == KEY_UP || key == KEY_NUM2) && cursor % 4 > 0)
                        cursor--;
                    if((key == KEY_DOWN || key == KEY_NUM8) && cursor % 4 < 3)
                        cursor++;
                    if(key == KEY_SOFT_LEFT || key == KEY_NUM5)
                        confirmSelection();
                    if(key == KEY_SOFT_RIGHT)
                        cancelSelection();
                    break;

                case 2:
                    if(key == KEY_UP || key == KEY_NUM2)
                        moveCursor(0, 8, 0);
                    if(key == KEY_DOWN || key == KEY_NUM8)
                        moveCursor(0, 8, 2);
                    if(key == KEY_SOFT_LEFT || key == KEY_NUM5)
                        confirmSelection();
                    if(key == KEY_SOFT_RIGHT)
                        cancelSelection();
                    break;

                // Equipment grid: three slots per hero, with left and right stepping by 3.
                case 3:
                    if((key == KEY_LEFT || key == KEY_NUM4) && cursor > 2)
                        cursor -= 3;
                    if((key == KEY_RIGHT || key == KEY_NUM6) && cursor < 6)
                        cursor += 3;
                    if((key == KEY_UP || key == KEY_NUM2) && cursor % 3 > 0)
                        cursor--;
                    if((key == KEY_DOWN || key == KEY_NUM8) && cursor % 3 < 2)
                        cursor++;
                    if(key == KEY_SOFT_LEFT || key == KEY_NUM5)
                        confirmSelection();
                    if(key == KEY_SOFT_RIGHT)
                        cancelSelection();
                    break;

                // Save or load prompt. A save that fails stays on the prompt, and a load without a
                // save shows the no-data result.
                case 4:
                case 5:
                    if(key == KEY_LEFT || key == KEY_NUM4)
                        moveCursor(0, 1, 3);
                    if(key == KEY_RIGHT || key == KEY_NUM6)
                        moveCursor(0, 1, 1);
                    if(key == KEY_SOFT_LEFT || key == KEY_NUM5)
                    {
                        if(cursor == 0)
                        {
                            if((menuState >> 10 & 7) == 4)
                            {
                                if(saveGame())
                                    confirmSelection();
                            } else
                            if((menuState >> 10 & 7) == 5)
                            {
                                if(saveRecordExists)
                                {
                                    loadGame();
                                    screenState = 0;
                                    menuState = 0;
                                    cursor = 0;
                                } else
                                {
                                    confirmSelection();
                                }
                            }
                        } else
                        {
                            cancelSelection();
                        }
                    }
                    if(key == KEY_SOFT_RIGHT)
                        cancelSelection();
                    break;

                // Return to title: gameState 0 at the title menu.
                case 6:
                    if(key == KEY_LEFT || key == KEY_NUM4)
                        moveCursor(0, 1, 3);
                    if(key == KEY_RIGHT || key == KEY_NUM6)
                        moveCursor(0, 1, 1);
                    if(key == KEY_NUM5 || key == KEY_SOFT_LEFT)
                    {
                        if(cursor == 0)
                        {
                            if((menuState >> 10 & 7) == 6)
                            {
                                gameState = 0;
                                screenState = 9;
                            }
                        } else
                        {
                            cancelSelection();
                        }
                    }
                    if(key == KEY_SOFT_RIGHT)
                        cancelSelection();
                    break;
                }
                break;

            case 2:
                switch(menuState >> 10 & 7)
                {
                default:
                    break;

                // Target step of a castable spell. For any other spell, any key cancels the
                // refusal.
                case 1:
                    if((menuState >> 4 & 15) == 5 || (menuState >> 4 & 15) == 6)
                    {
                        if(key == KEY_UP || key == KEY_NUM2)
                            moveCursor(0, 2, 0);
                        if(key == KEY_DOWN || key == KEY_NUM8)
                            moveCursor(0, 2, 2);
                        if(key == KEY_SOFT_LEFT || key == KEY_NUM5)
                            confirmSelection();
                        if(key == KEY_SOFT_RIGHT)
                            cancelSelection();
                    } else
                    {
                        cancelSelection();
                    }
                    break;

                case 2:
                    if(key == KEY_UP || key == KEY_NUM2)
                        moveCursor(0, 2, 0);
                    if(key == KEY_DOWN || key == KEY_NUM8)
                        moveCursor(0, 2, 2);
                    if(key == KEY_SOFT_LEFT || key == KEY_NUM5)
                        confirmSelection();
                    if(key == KEY_SOFT_RIGHT)
                        cancelSelection();
                    break;

                // Cursor limit for the equipment list: 3 for four rows, or 4, or 5 plus the owned
                // count, when a hero-specific id is listed. It mirrors the lists in paintMenu and
                // confirmSelection.
                case 3:
                {
                    int maxCursor = 3;
                    switch((menuState >> 4 & 15) / 3)
                    {
                    case 0:
                        if((menuState >> 4 & 15) % 3 == 0)
                            maxCursor = 5 + equipmentCounts[4];
                        else
                        if((menuState >> 4 & 15) % 3 == 1 && equipmentCounts[13] == 1)
                            maxCursor = 4;
                        break;

                    case 1:
                        if((menuState >> 4 & 15) % 3 == 0)
                            maxCursor = 5 + equipmentCounts[8];
                        else
                        if((menuState >> 4 & 15) % 3 == 2 && equipmentCounts[19] == 1)
                            maxCursor = 4;
                        break;

                    case 2:
                        if((menuState >> 4 & 15) % 3 == 0)
                            maxCursor = 5 + equipmentCounts[5];
                        else
                        if((menuState >> 4 & 15) % 3 == 1 && equipmentCounts[14] == 1)
                            maxCursor = 4;
                        break;
                    }
                    if(key == KEY_UP || key == KEY_NUM2)
                        moveCursor(0, maxCursor, 0);
                    if(key == KEY_DOWN || key == KEY_NUM8)
                        moveCursor(0, maxCursor, 2);
                    if(key == KEY_SOFT_LEFT || key == KEY_NUM5)
                        confirmSelection();
                    if(key == KEY_SOFT_RIGHT)
                        cancelSelection();
                    break;
                }

                case 4:
                case 5:
                    cancelSelection();
                    break;
                }
                break;

            // The no-stock message returns to the list.
            case 3:
                screenState = 2;
                break;
            }
            break;

        // Mode 5 walks the same way as map mode, without the menu key or the message check.
        case 5:
            if(key == KEY_UP || key == KEY_NUM2)
                tryMove(0);
            if(key == KEY_DOWN || key == KEY_NUM8)
                tryMove(2);
            if(key == KEY_LEFT || key == KEY_NUM4)
                tryMove(3);
            if(key == KEY_RIGHT || key == KEY_NUM6)
                tryMove(1);
            break;

        // Town mode.
        case 1:
            switch(screenState)
            {
            default:
                break;

            // Town menu with entries 0-4. Exit (4) or the back key restores the saved map position
            // and drops the town pictures.
            case 0:
                if(key == KEY_UP)
                    moveCursor(0, 4, 0);
                if(key == KEY_DOWN)
                    moveCursor(0, 4, 2);
                if(key == KEY_SOFT_LEFT)
                {
                    if(cursor == 4)
                    {
                        facing = 2;
                        cursor = 0;
                        gameState = 4;
                        castleImage = null;
                        kingImage = null;
                        currentTownName = "a";
                        mapOffsetX = savedMapOffsetX;
                        tileCol = savedTileCol;
                        mapOffsetY = savedMapOffsetY;
                        tileRow = savedTileRow;
                    } else
                    {
                        menuState = cursor;
                        screenState++;
                        cursor = 0;
                    }
                }
                if(key == KEY_SOFT_RIGHT)
                {
                    facing = 2;
                    cursor = 0;
                    gameState = 4;
                    castleImage = null;
                    kingImage = null;
                    currentTownName = "a";
                    mapOffsetX = savedMapOffsetX;
                    tileCol = savedTileCol;
                    mapOffsetY = savedMapOffsetY;
                    tileRow = savedTileRow;
                }
                break;

            case 1:
                if((menuState & 3) == 0)
                {
                    // inn
                    if(key == KEY_LEFT)
                        cursor = 0;
                    if(key == KEY_RIGHT)
                        cursor = 1;
                    if(key == KEY_SOFT_LEFT)
                    {
                        // Paying 15 gold stocks one item 8 and uses it at once, refilling the
                        // whole party; the inn reuses the item's effect.
                        if(cursor == 0)
                            if(gold > 14)
                            {
                                potionCounts[8]++;
                                applyItem(1, 8);
                                gold -= 15;
                                cursor = 0;
                                screenState = 0;
                            } else
                            {
                                screenState++;
                            }
                        else
                        {
                            cursor = 0;
                            screenState = 0;
                        }
                    }
                    if(key == KEY_SOFT_RIGHT)
                    {
                        cursor = 0;
                        screenState = 0;
                    }
                } else
                if((menuState & 3) == 3)
                {
                    // Before the dragon is beaten, talking in the village of rows 23-25 shows
                    // extra screens.
                    if((questFlags & 8) != 8 && inRange(mapOffsetY + tileRow, 23, 25) == 1)
                    {
                        screenState++;
                    } else
                    {
                        cursor = menuState;
                        menuState = 0;
                        screenState = 0;
                    }
                } else
                {
                    // Shop submenu with three rows. Buy and sell store the row in menuState from
                    // bit 2 up and open the list; the third row returns to the town menu.
                    if(key == KEY_UP || key == KEY_NUM2)
                        moveCursor(0, 2, 0);
                    if(key == KEY_DOWN || key == KEY_NUM8)
                        moveCursor(0, 2, 2);
                    if(key == KEY_SOFT_LEFT || key == KEY_NUM5)
                        if(cursor == 2)
                        {
                            cursor = menuState;
                            menuState = 0;
                            screenState--;
                        } else
                        {
                            menuState += cursor << 2;
                            cursor = 0;
                            screenState++;
                        }
                    if(key == KEY_SOFT_RIGHT)
                    {
                        cursor = menuState;
                        menuState = 0;
                        screenState = 0;
                    }
                }
                break;

            // Shop list, or the message screens that follow the inn and talk.
            case 2:
                if((menuState & 3) == 0)
                {
                    cursor = 0;
                    screenState = 0;
                } else
                if((menuState & 3) == 3)
                {
                    screenState++;
                } else
                {
                    // The cursor limit is 13 for the equipment shop's 14 entries and 7 for the
                    // item shop.
                    if(key == KEY_UP || key == KEY_NUM2)
                        moveCursor(0, 7 + 6 * inRange(menuState & 3, 1, 1), 0);
                    if(key == KEY_DOWN || key == KEY_NUM8)
                        moveCursor(0, 7 + 6 * inRange(menuState & 3, 1, 1), 2);
                    if(key == KEY_SOFT_LEFT || key == KEY_NUM5)
                    {
                        int index[] = {
                            0, 1, 2, 3, 6, 7, 9, 10, 11, 12,
                            15, 16, 17, 18, 20, 20
                        };
                        int itemIndex[] = {
                            0, 1, 2, 3, 4, 6, 7, 8
                        };
                        // Buying with too little gold opens the refusal at screen 3. Selling
                        // always goes through, and applyItem and buySellOrEquip check the stock.
                        if(menuState >> 2 == 0)
                        {
                            if((menuState & 3) == 1 && gold >= (itemData[index[cursor]] & 0xff))
                                buySellOrEquip(0, index[cursor]);
                            else
                            if((menuState & 3) == 2 && gold >= itemData[itemIndex[cursor]] >> 8)
                                applyItem(0, itemIndex[cursor]);
                            else
                                screenState++;
                        } else
                        if((menuState & 3) == 1)
                        {
                            buySellOrEquip(0, index[cursor]);
                        } else
                        {
                            applyItem(0, itemIndex[cursor]);
                        }
                    }
                    // Back returns to the buy/sell choice with the cursor on the row used.
                    if(key == KEY_SOFT_RIGHT)
                    {
                        cursor = menuState >> 2;
                        menuState &= 3;
                        screenState--;
                    }
                }
                break;

            // Screen 3 returns to the list after a refusal, or to the town menu with talk
            // highlighted after talk.
            case 3:
                if((menuState & 3) == 3)
                {
                    cursor = menuState;
                    menuState = 0;
                    screenState = 0;
                } else
                {
                    screenState--;
                }
                break;

            // Village dialogue after the dragon, one key per screen.
            case 4:
                screenState = 5;
                break;

            case 5:
                screenState = 0;
                break;
            }
            break;
        }
    }

    /**
     * Draws the srcW by srcH rectangle at (srcX, srcY) of a sprite sheet at (dstX, dstY). The clip
     * limits drawing to the target rectangle, and the whole sheet is offset so the wanted part
     * lands there. The clip is then reset to the full screen, replacing any clip the caller had
     * set.
     */
    void drawClippedImage(Graphics gr, int dstX, int dstY, int srcX, int srcY, int srcW, int srcH, Image img)
    {
        gr.setClip(dstX, dstY, srcW, srcH);
        gr.drawImage(img, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
        gr.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Same clip, but the point (dstX - srcX, dstY - srcY) becomes the sheet's bottom-right corner
     * instead of its top-left.
     */
    void drawClippedImageOffset(Graphics gr, int dstX, int dstY, int srcX, int srcY, int srcW, int srcH, Image img)
    {
        gr.setClip(dstX, dstY, srcW, srcH);
        gr.drawImage(img, dstX - srcX, dstY - srcY, Graphics.BOTTOM | Graphics.RIGHT);
        gr.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Eight black copies, each offset by one pixel in a different direction, then the white text
     * on top, give an outline that stays readable on the title picture.
     */
    public void drawOutlinedText(Graphics gr, int x, int y, String s)
    {
        gr.setColor(0);
        gr.drawString(s, x + 1, y, Graphics.TOP | Graphics.HCENTER);
        gr.drawString(s, x - 1, y, Graphics.TOP | Graphics.HCENTER);
        gr.drawString(s, x, y + 1, Graphics.TOP | Graphics.HCENTER);
        gr.drawString(s, x, y - 1, Graphics.TOP | Graphics.HCENTER);
        gr.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
        gr.drawString(s, x - 1, y - 1, Graphics.TOP | Graphics.HCENTER);
        gr.drawString(s, x + 1, y - 1, Graphics.TOP | Graphics.HCENTER);
        gr.drawString(s, x - 1, y + 1, Graphics.TOP | Graphics.HCENTER);
        gr.setColor(255, 255, 255);
        gr.drawString(s, x, y, Graphics.TOP | Graphics.HCENTER);
    }
}
