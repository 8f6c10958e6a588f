/*
 * Runs a three-seat card game on a small phone screen as a state machine keyed by screenState. Key
 * handling and timer ticks never change state directly: they record a target in nextScreen through
 * requestScreen, and the change takes effect only when switchScreen commits it, resets frameTimer
 * and subTimer, and loads or drops images for the new state. updateFrame advances the splash
 * timers and rewrites statusText during dealing, bidding and play. paint draws whatever state is
 * current from the shared deck object, the packed seat layout and the sprite sheets. Card data is
 * read from and updated through the CardGamePlayer held in deck, while this class moves the
 * cursor, hand codes and turn order around it.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CardGameScreen {
    private GameDisplay display;
    /**
     * Replaced by a fresh CardGamePlayer when a match ends, so every per-match score array starts
     * over with it.
     */
    private CardGamePlayer deck;
    /**
     * Fetched lazily from the first Graphics that paint receives and reused afterwards; fillQuad
     * depends on it, so no fill can happen before the first paint.
     */
    private DirectGraphics directGraphics;

    /**
     * The two splash logos are dropped when the title screen is entered, because only the splash
     * states draw them.
     */
    private Image logo1Image;
    private Image logo2Image;
    /**
     * Loaded lazily when the title or main menu is entered and released on entering state 12, so
     * the play screens hold only tableImage.
     */
    private Image coverImage;
    private Image spareImage;
    private Image tableImage;

    private SpriteSheet bodySprite;
    private SpriteSheet numberSprite;
    private SpriteSheet bubbleSprite;
    private SpriteSheet cardSprite;
    private SpriteSheet iconSprite;

    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public SoundCue titleCue;
    public SoundCue menuCue;
    public SoundCue errorCue;
    public SoundCue playCue;

    /**
     * The state being updated and drawn. It changes only inside switchScreen, so one frame's
     * update and paint always agree on it.
     */
    public int screenState;
    /**
     * Pending state, or -1 when no change is queued. A second requestScreen before switchScreen
     * runs overwrites the first.
     */
    public int nextScreen = -1;
    /**
     * General per-state tick counters. switchScreen zeroes both on every change, so each state
     * starts its timing from 0.
     */
    public int frameTimer;
    public int subTimer;
    public int slideOffset;
    /**
     * Pixel offset of the cap image from a body sprite's top-left corner. It is shared by the seat
     * picker and by the leader marker during play.
     */
    public int capOffsetX = -1;
    public int capOffsetY = -5;
    /**
     * One time-seeded generator shared by randomRange and nextRandom.
     */
    public static Random random = new Random(System.currentTimeMillis());

    private HelpText helpText;

    // 游戏状态变量
    private byte menuSelection; // 通用菜单选择
    /**
     * Help paging: helpPage is zero-based and helpPageCount is the number of pages that are
     * linesPerPage lines long, rounded up.
     */
    private int helpPage;
    private int helpPageCount;
    private int linesPerPage = 8;
    private int helpLineCount;
    /**
     * Set just before the help page is entered, so its right soft key returns to either the main
     * menu or the game in progress.
     */
    private int returnScreen; // 从帮助返回的状态
    private byte[] seatStates;
    private int currentSeat;
    /**
     * Shared step counter. It holds the deal position in state 12, the key-press count in state
     * 15, the computer's turn countdown and the human's post-play delay in state 14.
     */
    private int stepCounter; // 通用步骤计数器
    /**
     * Index into deck.handCodes for the human's cursor. drawCursor wraps it back into range each
     * time it draws.
     */
    private int cursorIndex; // 手牌光标索引
    /**
     * Seat 0 is the local player and seats 1 and 2 are the left and right opponents. After a match
     * ends it holds the seat whose score fell to zero or below.
     */
    private byte activeSeat; // 当前出牌的座位
    /**
     * Set by handlePlayKey and consumed by updatePlayStatus on its next tick, which shows the
     * matching error text for 20 ticks.
     */
    private boolean invalidPlayFlag;
    private boolean passBlockedFlag;
    private Image capImage; // 地主帽子图片

    /**
     * No update or paint case matches -1, so nothing happens until loadAssets queues STATE_LOGO
     * and switchScreen commits it.
     */
    private static final int STATE_LOAD_INIT = -1;

    // 启动画面
    private static final int STATE_LOGO = 60;
    /**
     * The splash runs 60, 61, 62 and then the title screen, each advanced by updateFrame.
     */
    private static final int STATE_LOGO_SLIDE = 61;
    private static final int STATE_LOADING_LOOP = 62;

    // 游戏屏幕
    private static final int STATE_TITLE = 0;
    private static final int STATE_GAME_MENU = 1;
    private static final int STATE_SEAT_SELECT = 2;
    private static final int STATE_ABOUT = 3;
    private static final int STATE_HELP_PAGE = 4;
    /**
     * Round flow also uses unnamed states: 12 deals, 22 ends dealing, 13 takes bids, 15 shows the
     * bids, 16 picks the leader and 7 hands over the extra cards, then 14 is play. State 9 closes
     * a round and 23 closes the match.
     */
    private static final int STATE_PLAY_TURN = 14;
    private static final int STATE_MATCH_OVER = 23;
    private static final int STATE_ROUND_RESULT = 9;
    private static final int STATE_SETTINGS_MENU = 19;
    private static final int STATE_EXIT_CONFIRM = 20;
    private static final int STATE_PASS_CONFIRM = 21; // PASS 确认

    // 高 16 位为 x，低 16 位为 y
    private final int[] seatPositions = { 3014708, 25, 6029337, 3014708, 25, 6029337 };
    /**
     * Badge drawn above each opponent; the number of cards they hold is written onto it.
     */
    public Image numCardImg;
    /**
     * Body sprite frame for each seat, 0 to 5. Index 0 is the player's pick, and handleSeatKey
     * fills 1 and 2 with random values distinct from the other seats.
     */
    private byte[] seatChoices = new byte[4];

    /**
     * bubbleTimer counts paint calls down from 20. pendingBubble is the bubble frame to show, and
     * -1 hides it.
     */
    private int bubbleTimer;
    private int pendingBubble;

    /**
     * Vertex buffers reused on every fillQuad call, so filling a panel allocates no arrays.
     */
    private int[] polygonX = new int[4];
    private int[] polygonY = new int[4];

    /**
     * Stops any playing sound through GameDisplay and parks in the inert load state. loadAssets
     * must run before any screen appears.
     */
    public CardGameScreen(GameDisplay display) {
        this.display = display;
        GameDisplay.stopAll();
        this.screenState = STATE_LOAD_INIT;
    }

    /**
     * Inclusive range. For example, randomRange(1, 4) takes abs(nextInt()) % 4, which is 0 to 3,
     * and adds 1 to give 1 to 4.
     */
    public static int randomRange(int min, int max) {
        if (min == max)
            return min;
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    public static int nextRandom() {
        return random.nextInt();
    }

    /**
     * Loads every image, sprite sheet, help text and sound cue, resets the play fields, and queues
     * the logo screen.
     */
    public void loadAssets() {
        logo1Image = loadImage("/logo1.png");
        logo2Image = loadImage("/logo2.png");

        // 初始化帮助文本资源
        helpText = new HelpText("/help.txtf");
        helpLineCount = helpText.lineCount;

        // Ceiling division: 20 help lines at 8 per page gives 2 with a remainder of 4, so the
        // count is bumped to 3 pages.
        helpPageCount = helpLineCount / linesPerPage;
        if (helpLineCount % linesPerPage != 0)
            helpPageCount++;

        seatStates = new byte[3];

        tableImage = loadImage("/img/bg.png");
        numCardImg = loadImage("/img/numcard.png");
        bodySprite = new SpriteSheet("/img/body.png", 30, 44);
        numberSprite = new SpriteSheet("/img/num1.png", 7, 10);
        bubbleSprite = new SpriteSheet("/img/bubble.png", 25, 19);
        cardSprite = new SpriteSheet("/img/puke.png", 11, 17);
        capImage = loadImage("/img/cap.png");
        iconSprite = new SpriteSheet("/img/icons.png", 9, 9);

        for (int i = 0; i < 3; i++) {
            seatStates[i] = 2;
        }

        currentSeat = 0;
        // A new deck object at load time, so the first match starts from whatever scores a fresh
        // CardGamePlayer holds.
        deck = new CardGamePlayer();
        cursorIndex = 0;
        activeSeat = 0;
        frameTimer = 0;
        subTimer = 0;
        invalidPlayFlag = false;
        passBlockedFlag = false;

        titleCue = new SoundCue(SoundCue.TITLE);
        menuCue = new SoundCue(SoundCue.MENU);
        errorCue = new SoundCue(SoundCue.ERROR);
        playCue = new SoundCue(SoundCue.PLAY);

        // Only queued here. The logo appears after the next switchScreen call.
        requestScreen(STATE_LOGO);
        slideOffset = -100;
    }

    /**
     * One tick of time-driven behaviour for the current state. States without a case here change
     * only on key presses.
     */
    public void updateFrame() {
        switch (this.screenState) {
            case STATE_TITLE :
                this.frameTimer++;
                // Masking with 7 cycles frameTimer through 0 to 7. paint shows the start prompt
                // while it is below 4, so the prompt blinks on for four ticks and off for four.
                this.frameTimer = this.frameTimer & 7;
                break;

            case STATE_LOGO :
                this.frameTimer++;
                // frameTimer reaches 21 on the 21st tick, and that is when the slide is queued.
                if (this.frameTimer > 20) {
                    this.requestScreen(STATE_LOGO_SLIDE);
                }
                break;

            case STATE_LOGO_SLIDE :
                // Two phases of six ticks each. In phase one, subTimer is 0 and paint moves logo2
                // in from the left by 26 px a tick. In phase two, subTimer is 1 and logo2 creeps
                // left by 1 px a tick.
                if (this.subTimer == 0) {
                    this.frameTimer++;
                    if (this.frameTimer > 5) {
                        this.subTimer = 1;
                        this.frameTimer = 0;
                    }
                } else {
                    this.frameTimer++;
                    if (this.frameTimer > 5)
                        this.requestScreen(STATE_LOADING_LOOP);
                }
                break;

            case STATE_LOADING_LOOP :
                // switchScreen zeroed subTimer on entry, so the logo pair stays still for 20 ticks
                // before the title is queued.
                this.subTimer++;
                if (this.subTimer == 20) {
                    this.requestScreen(STATE_TITLE);
                }
                break;

            case 12 :
                // Only the status text is updated in state 12. The cards themselves are dealt one
                // per handleKeyPressed call in dealNextCard.
                setDealingStatus();
                break;

            case 13 :
                updateBidStatus();
                break;

            case STATE_PLAY_TURN :
                updatePlayStatus();
                break;

            case 15 :
                showAllBids();
                break;

            case STATE_ROUND_RESULT :
                showRoundScores();
                break;
        }
    }

    /**
     * Commits the queued state, then does the one-time work for entering it. Returns at once when
     * nothing is queued.
     */
    public void switchScreen() {
        if (this.nextScreen < 0)
            return;

        this.screenState = this.nextScreen;
        this.nextScreen = -1;
        this.frameTimer = 0;
        this.subTimer = 0;

        switch (this.screenState) {
            case STATE_TITLE :
                // Entering the title vibrates for 50 ms, frees the splash images and starts the
                // title cue.
                GameDisplay.vibrate(50L);

                this.logo1Image = null;
                this.logo2Image = null;
                this.spareImage = null;
                if (this.coverImage == null)
                    this.coverImage = loadImage("/img/cover.png");

                this.titleCue.play();
                break;

            case STATE_GAME_MENU :
                // Sound from GameDisplay and from every SoundCue is stopped so no title or game
                // audio carries into the menu.
                GameDisplay.stopAll();
                this.menuSelection = 0;
                if (this.coverImage == null)
                    this.coverImage = loadImage("/img/cover.png");

                SoundCue.stopAll();
                break;

            case STATE_SEAT_SELECT :
                this.menuSelection = 0;
                break;

            case STATE_HELP_PAGE :
                this.helpPage = 0;
                break;

            case 12 :
                // The cover is only needed by the title and menu screens. It is reloaded lazily
                // when one of them is entered again.
                this.coverImage = null;
                break;

            case STATE_SETTINGS_MENU :
                this.menuSelection = 0;
                break;
        }
    }

    private void requestScreen(int targetState) {
        this.nextScreen = targetState;
    }

    /**
     * Draws the current state. Anchor 20 is TOP|LEFT and anchor 17 is TOP|HCENTER in the LCDUI
     * Graphics constants.
     */
    public void paint(Graphics g) {
        if (this.directGraphics == null)
            this.directGraphics = DirectUtils.getDirectGraphics(g);

        g.setFont(this.font);

        switch (this.screenState) {
            case STATE_LOGO :
                this.fillScreen(g, 16777215); // White
                g.drawImage(this.logo1Image, 5, 5, 20);
                break;

            case STATE_LOGO_SLIDE :
                this.fillScreen(g, 16777215);
                g.drawImage(this.logo1Image, 5, 5, 20);
                // Phase one: at frameTimer 5, x is 130 minus the width. Phase two then takes it to
                // 130 minus the width minus 5 over five more ticks, the exact spot where
                // STATE_LOADING_LOOP draws it, so the hand-off shows no jump.
                if (this.subTimer == 0)
                    g.drawImage(this.logo2Image, this.frameTimer * 26 - this.logo2Image.getWidth(), 78, 20);
                else
                    g.drawImage(this.logo2Image, 130 - this.logo2Image.getWidth() - this.frameTimer, 78, 20);
                break;

            case STATE_LOADING_LOOP :
                this.fillScreen(g, 16777215);
                g.drawImage(this.logo1Image, 5, 5, 20);
                g.drawImage(this.logo2Image, 130 - this.logo2Image.getWidth() - 5, 78, 20);
                break;

            case STATE_TITLE :
                g.drawImage(this.coverImage, 0, 0, 20);
                int i = 80;
                // The prompt is stamped in black at four one-pixel offsets and then in white on
                // top, which gives it an outline that reads over the cover art.
                if (this.frameTimer < 4) {
                    g.setColor(0);
                    g.drawString("按任意键开始", (GameDisplay.screenWidth >> 1) - 1, i, 17);
                    g.drawString("按任意键开始", (GameDisplay.screenWidth >> 1) + 1, i, 17);
                    g.drawString("按任意键开始", GameDisplay.screenWidth >> 1, i + 1, 17);
                    g.drawString("按任意键开始", GameDisplay.screenWidth >> 1, i - 1, 17);
                    g.setColor(16777215);
                    g.drawString("按任意键开始", GameDisplay.screenWidth >> 1, i, 17);
                }
                g.setColor(0);
                g.drawString("游戏站", (GameDisplay.screenWidth >> 1) + 1, 103, 17);
                g.drawString("games.example", (GameDisplay.screenWidth >> 1) + 1, 117, 17);
                g.setColor(16777215);
                g.drawString("游戏站", GameDisplay.screenWidth >> 1, 102, 17);
                g.drawString("games.example", GameDisplay.screenWidth >> 1, 116, 17);

                break;

            case STATE_GAME_MENU : // 主菜单
                g.drawImage(this.coverImage, 0, 0, 20);
                this.drawGameMenu(g);
                break;

            case STATE_SEAT_SELECT : // 选择角色
                this.drawSeatSelect(g);
                break;

            case STATE_ABOUT : // 关于
                this.drawAboutScreen(g);
                break;

            case STATE_HELP_PAGE : // 帮助页面
                this.drawHelpPage(g);
                break;

            case STATE_PLAY_TURN : // 游戏过程
                this.drawTable(g);
                // A leader of -1 means none has been chosen yet, so no cap is drawn.
                if (this.deck.leader >= 0) { // 地主头上画帽子
                    g.drawImage(this.capImage, (this.seatPositions[deck.leader] >> 16) + this.capOffsetX, (this.seatPositions[deck.leader] & 65535) + this.capOffsetY, 20);
                }
                // The bubble counts down once per paint call, not per update tick. Its 20-step
                // lifetime therefore depends on how often the screen is repainted.
                if (this.pendingBubble >= 0 && this.bubbleTimer > 0) {
                    this.bubbleSprite.draw(g, (this.seatPositions[this.activeSeat] >> 16) + 2, (this.seatPositions[this.activeSeat] & 65535) - 7, this.pendingBubble, 0);
                    this.bubbleTimer--;
                }
                // Draw order: table and seats first, then hands, plays, status bar, cursor and the
                // leftover cards on top.
                this.drawPlayerHands(g);
                this.drawAllTricks(g);
                this.drawStatusBar(g);
                this.drawCursor(g);
                this.drawDeckCards(g);
                break;

            case STATE_SETTINGS_MENU :
                this.drawTable(g);
                this.drawSettingsMenu(g);
                break;

            case STATE_EXIT_CONFIRM : // 退出游戏确认
                this.drawTable(g);
                // fillQuad goes through DirectGraphics with an ARGB colour so the panel can be
                // translucent over the table. The white rounded rectangle then frames it.
                this.fillQuad((GameDisplay.screenWidth >> 1) - 45, 49, 90, 20, -1873842954);
                g.setColor(16777215);
                g.drawRoundRect((GameDisplay.screenWidth >> 1) - 44, 50, 87, 17, 2, 2);
                g.drawString("要退出吗？", GameDisplay.screenWidth >> 1, 53, 17);
                g.setColor(1274605);
                g.fillRect(0, this.buttonBarY, GameDisplay.screenWidth, this.buttonBarHeight);
                this.drawLeftSoftKey(g, "确定", 16777215);
                this.drawRightSoftKey(g, "返回", 16777215);
                break;

            case 10 :
                this.drawDeckCards(g);
                break;

            case 12 : // 发牌
                this.drawTable(g);
                this.drawPlayerHands(g);
                this.drawStatusBar(g);
                break;

            case 13 : // 叫分
                this.drawPlayerHands(g);
                this.drawStatusBar(g);
                break;

            case 15 : // 显示叫分
                this.drawStatusBar(g);
                break;

            case STATE_MATCH_OVER : // 游戏结束
                this.drawMatchOver(g);
                break;

            case STATE_ROUND_RESULT : // 分数结果
                this.drawRoundResult(g);
                break;

            case STATE_PASS_CONFIRM : // PASS 确认
                this.drawTable(g);
                this.fillQuad((GameDisplay.screenWidth >> 1) - 55, 49, 110, 20, -1873842954);
                g.setColor(16777215);
                g.drawRoundRect((GameDisplay.screenWidth >> 1) - 54, 50, 107, 17, 2, 2);
                g.drawString("要PASS吗？", GameDisplay.screenWidth >> 1, 53, 17);
                g.setColor(1274605);
                g.fillRect(0, this.buttonBarY, GameDisplay.screenWidth, this.buttonBarHeight);
                this.drawLeftSoftKey(g, "确定", 16777215);
                this.drawRightSoftKey(g, "取消", 16777215);
                break;
        }
    }

    public void onKeyReleased(int any) {
    }

    public void onPointerDragged(int x, int y) {
    }

    /**
     * Routes each key to the current state. Most branches only queue a state; the rest update game
     * data directly.
     */
    public void handleKeyPressed(int keyCode) {
        switch (this.screenState) {
            case STATE_TITLE : // 标题画面
                if (keyCode != 268435455) // 任意键（0x0FFFFFFF 除外）
                    requestScreen(STATE_GAME_MENU);
                break;

            case STATE_GAME_MENU : // 主菜单
                this.handleGameMenuKey(keyCode);
                break;

            case STATE_SEAT_SELECT : // 选位界面
                this.handleSeatKey(keyCode);
                break;

            case STATE_ABOUT : // 关于
                switch (keyCode) {
                    case -7 : // 右软键
                        requestScreen(STATE_GAME_MENU);
                        break;
                }
                break;

            case STATE_HELP_PAGE : // 帮助页面
                this.handleHelpKey(keyCode);
                break;

            case 7 : // 地主确定后开始出牌
                // The leader takes the set-aside cards, and play begins from the leader's seat
                // with stepCounter at 0.
                this.deck.giveDeckToLeader();
                requestScreen(STATE_PLAY_TURN);
                this.activeSeat = this.deck.leader;
                this.stepCounter = 0;
                break;

            case STATE_ROUND_RESULT : // 本轮结算
                this.handleRoundResultKey(keyCode);
                break;

            case 11 : // 退出游戏
                // References are dropped before the host is told to exit.
                this.deck = null;
                this.seatStates = null;
                this.cardSprite = null;
                this.display.exit();
                break;

            case 12 : // 发牌
                this.dealNextCard();
                break;

            case 13 : // 叫分
                switch (keyCode) {
                    // The player's bid goes into strengths[0]. A bid of 3 skips the bid display
                    // and goes straight to leader selection in state 16.
                    case Canvas.KEY_NUM0 : // 按键0
                        this.deck.strengths[0] = 0;
                        requestScreen(15);
                        break;

                    case Canvas.KEY_NUM1 : // 按键1
                        this.deck.strengths[0] = 1;
                        requestScreen(15);
                        break;

                    case Canvas.KEY_NUM2 : // 按键2
                        this.deck.strengths[0] = 2;
                        requestScreen(15);
                        break;

                    case Canvas.KEY_NUM3 : // 按键3
                        this.deck.strengths[0] = 3;
                        requestScreen(16);
                        break;
                }
                break;

            case STATE_PLAY_TURN : // 游戏进行
                this.handlePlayKey(keyCode);
                break;

            case 15 : // 显示三家叫分
                // stepCounter enters this state at 0, which dealNextCard left there. Presses 1 to
                // 10 raise it to 10, and the 11th press moves on to state 16.
                if (this.stepCounter == 10) {
                    requestScreen(16);
                    this.stepCounter = 0;
                    this.frameTimer = 0;
                    this.subTimer = 0;
                } else {
                    this.stepCounter++;
                }
                break;

            case 16 : // 确定地主
                // updateBidStatus may already have set seat 1 or 2 as leader after a bid of 3, so
                // chooseLeader runs only while no leader exists. If it still finds none, the round
                // goes to the score screen.
                if (deck.leader == -1) {
                    this.deck.chooseLeader();
                }
                if (deck.leader == -1) {
                    requestScreen(STATE_ROUND_RESULT);
                    this.stepCounter = 0;
                }
                else {
                    requestScreen(7);
                    this.stepCounter = 0;
                }
                break;

            case STATE_SETTINGS_MENU : // 游戏中菜单
                this.handleSettingsKey(keyCode);
                break;

            case STATE_EXIT_CONFIRM : // 退出确认
                // The right soft key backs out to the game, and the left soft key confirms by
                // leaving for the main menu.
                switch (keyCode) {
                    case -7 : // 右软键
                        requestScreen(STATE_PLAY_TURN);
                        break;
                    case -6 : // 左软键
                        requestScreen(STATE_GAME_MENU);
                        break;
                }
                break;

            case STATE_PASS_CONFIRM : // PASS 确认
                switch (keyCode) {
                    // The right soft key cancels. Confirming also shows bubble 0 and moves
                    // stepCounter from 0 to 1, so handlePlayKey enters its post-play wait and
                    // advances the turn 11 calls later.
                    case -7 : // 右软键
                        requestScreen(STATE_PLAY_TURN);
                        break;
                    case -6 : // 左软键
                    case Canvas.KEY_NUM5 : // 按键5
                        requestScreen(STATE_PLAY_TURN);
                        this.setBubble(0);
                        this.stepCounter++;
                        break;
                }
                break;

            case 22 : // 发牌结束
                // Bid strengths are set through the deck before bidding, which updateBidStatus
                // then reports for seats 1 and 2.
                this.deck.randomizeStrengths();
                requestScreen(13);
                break;

            case STATE_MATCH_OVER : // 游戏结束
                switch (keyCode) {
                    case -6 : // 左软键
                    case Canvas.KEY_NUM5 : // 按键5
                        // The next match starts from fresh scores.
                        this.deck = new CardGamePlayer();
                        requestScreen(STATE_GAME_MENU);
                        break;
                }
                break;
        }
    }

    /**
     * Returns null instead of throwing when the resource can't be loaded or decoded, so any
     * failure shows up only when the image is used.
     */
    public static Image loadImage(String path) {
        Image i;

        try {
            i = Image.createImage(path);
        } catch (Exception e) {
            i = null;
        }

        return i;
    }

    /**
     * Draws the sw by sh region of img that starts at (sx, sy) onto (dx, dy). It clips to the
     * destination and shifts the image by the source offset, then resets the clip to the full
     * screen, which discards any clip set before the call.
     */
    public static void drawClippedImage(Graphics g, Image img, int dx, int dy, int sx, int sy, int sw, int sh) {
        g.setClip(dx, dy, sw, sh);
        g.drawImage(img, dx - sx, dy - sy, 20);
        g.setClip(0, 0, GameDisplay.screenWidth, GameDisplay.screenHeight);
    }

    private void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, GameDisplay.screenWidth, GameDisplay.screenHeight);
    }

    /**
     * A rectangle drawn as a four-point polygon through DirectGraphics, whose fill colour is ARGB,
     * so the top byte acts as alpha. Needs directGraphics, which paint sets.
     */
    public void fillQuad(int x, int y, int width, int height, int color) {
        this.polygonX[0] = x;
        this.polygonX[1] = width + x - 1;
        this.polygonX[2] = width + x - 1;
        this.polygonX[3] = x;

        this.polygonY[0] = y;
        this.polygonY[1] = y;
        this.polygonY[2] = height + y;
        this.polygonY[3] = height + y;

        this.directGraphics.fillPolygon(this.polygonX, 0, this.polygonY, 0, 4, color);
    }

    private void drawAboutScreen(Graphics g) {
        g.setColor(7820561);
        g.fillRect(0, 0, GameDisplay.screenWidth, GameDisplay.screenHeight);
        g.setColor(0);
        g.drawRect(2, 2, GameDisplay.screenWidth - 5, GameDisplay.screenHeight - 5);
        g.setColor(5583633);
        g.drawRect(0, 0, GameDisplay.screenWidth - 1, GameDisplay.screenHeight - 1);
        g.setColor(7820561);
        g.drawRect(1, 1, GameDisplay.screenWidth - 3, GameDisplay.screenHeight - 3);
        g.setColor(16777215);

        // 按每行长度逐行截取关于文字
        int lineStart = 0;
        // Each entry in aboutLineLengths is the character count of one line, and lineStart is the
        // running start offset. The lengths must sum to no more than aboutText's length, or
        // drawSubstring throws.
        for (int y = 10, i = 0; i < 8; ) {
            // Each line is cut from aboutText at the running offset. The first takes characters 0
            // to 7, the second starts at 8 and takes one, and the third starts at 9. Lines sit 13
            // px apart from y 10, so the eighth lands at y 101.
            g.drawSubstring(this.aboutText, lineStart, this.aboutLineLengths[i++], 5, y, 20);
            y += 13;
            lineStart += this.aboutLineLengths[i - 1];
        }

        this.drawRightSoftKey(g, "返回", 16777215);
    }

    private void drawRightSoftKey(Graphics g, String text, int color) {
        g.setColor(color);
        // Anchor 8 + 16 is RIGHT|TOP, so the label ends 6 px from the right edge.
        g.drawString(text, GameDisplay.screenWidth - 6, GameDisplay.screenHeight - 14, 8 + 16);
    }

    private void drawLeftSoftKey(Graphics g, String text, int color) {
        g.setColor(color);
        g.drawString(text, 6, GameDisplay.screenHeight - 14, 0x14);
    }

    /**
     * Draws the in-game menu over the table: five rows 14 px apart, with the selected row
     * highlighted.
     */
    private void drawSettingsMenu(Graphics g) {
        int y = 23;
        this.fillQuad((GameDisplay.screenWidth >> 1) - 31, y - 7, 62, 84, -1873842954);
        g.setColor(6944081);
        g.drawRoundRect((GameDisplay.screenWidth >> 1) - 30, y - 6, 59, 81, 2, 2);

        for (int i = 0; i < 5;) {
            g.setColor(15790330);
            // Each label is four characters long, so row i normally starts at i * 4 in
            // settingsItems, giving 0, 4, 8, 12 and 16.
            int str = i << 2;

            switch (i) {
            case 1:
                // Rows 1 and 2 swap to the alternative labels at offsets 20 and 24 when sound or
                // vibration is off. For example, row 2 with vibration off reads from 24 instead of
                // 8, which is why settingsItems holds seven four-character labels.
                if (SoundCue.soundSetting == 0)
                    str = 20;
                break;

            case 2:
                if (!GameDisplay.vibrationOn)
                    str = 24;
                break;

            default:
                break;
            }
            if (menuSelection == i) {
                g.setColor(16055304);
            }
            g.drawSubstring(settingsItems, str, 4, GameDisplay.screenWidth >> 1, y + 14 * i, 17);
            i++;
        }

    }

    private void drawGameMenu(Graphics g) {
        int y = 70;
        int i = 0;

        // The four labels are 14 px apart starting at y 70, inside a 68 px translucent panel that
        // begins 6 px above the first label.
        this.fillQuad((GameDisplay.screenWidth >> 1) - 30, y - 6, 60, 68, -1610345913);
        g.setColor(10526880);
        g.drawRoundRect((GameDisplay.screenWidth >> 1) - 30, y - 6, 60, 68, 2, 2);

        for (i = 0; i < 4; i++) {
            g.setColor(16777215);
            // The selected entry is drawn yellow and the others white.
            if (this.menuSelection == i)
                g.setColor(16776960);

            // The labels sit at offsets 0, 4, 8 and 12, so gameMenuItems needs at least 16
            // characters.
            g.drawSubstring(gameMenuItems, i << 2, 4, GameDisplay.screenWidth >> 1, y + 14 * i, 17);
        }
    }

    private void drawHelpPage(Graphics g) {
        g.setColor(7820561);
        g.fillRect(0, 0, GameDisplay.screenWidth, GameDisplay.screenHeight);
        g.setColor(0);
        g.drawRect(2, 2, GameDisplay.screenWidth - 5, GameDisplay.screenHeight - 5);
        g.setColor(5583633);
        g.drawRect(0, 0, GameDisplay.screenWidth - 1, GameDisplay.screenHeight - 1);
        g.setColor(7820561);
        g.drawRect(1, 1, GameDisplay.screenWidth - 3, GameDisplay.screenHeight - 3);

        // Arrows appear only when an earlier or later page exists. Each is stamped twice in a
        // lighter colour one pixel apart, with the dark glyph drawn between them.
        if (this.helpPage > 0) {
            g.setColor(5583633);
            g.drawString("<", 2, 60, 0x14);
            g.drawString("<", 4, 60, 0x14);
            g.setColor(0);
            g.drawString("<", 3, 60, 0x14);
        }

        if (this.helpPage < this.helpPageCount - 1) {
            g.setColor(5583633);
            g.drawString(">", 120, 60, 0x14);
            g.drawString(">", 118, 60, 0x14);
            g.setColor(0);
            g.drawString(">", 119, 60, 0x14);
        }

        int y = 13;
        g.setColor(16777215);
        int line = this.helpPage * this.linesPerPage;
        for (int i = 0; i < this.linesPerPage && line < this.helpLineCount; i++) {
            g.drawString(helpText.getLine(line), 10, y, 0x14);
            y += 12;
            line++;
        }

        // Shown one-based, so the third page of three reads (3/3).
        String str = "(" + (this.helpPage + 1) + "/" + this.helpPageCount + ")";

        g.drawString(str, GameDisplay.screenWidth >> 1, GameDisplay.screenHeight - 14, 0x11);
        this.drawRightSoftKey(g, "返回", 16777215);
    }

    /**
     * Left and right turn the page and are clamped to the first and last pages rather than
     * wrapping. The right soft key returns to returnScreen.
     */
    private void handleHelpKey(int i) {
        switch (i) {
            case -7 : // 右软键
                requestScreen(returnScreen);
                break;

            case -4 : // 右键
            case Canvas.KEY_NUM6 : // 按键6
                this.helpPage++;
                if (this.helpPage >= this.helpPageCount)
                    this.helpPage = this.helpPageCount - 1;
                break;

            case -3 : // 左键
            case Canvas.KEY_NUM4 : // 按键4
                this.helpPage--;
                if (this.helpPage < 0)
                    this.helpPage = 0;
                break;
        }
    }

    /**
     * Draws the six body choices as two rows of three, 40 px apart horizontally and 44 px
     * vertically. The frame index equals the menuSelection value that selects it, so the cap lands
     * on the chosen body.
     */
    private void drawSeatSelect(Graphics g) {
        int xStart = 4;
        int y = 27;
        int positionIndex = 0;

        g.drawImage(this.tableImage, 0, 0, 20);
        this.fillQuad((GameDisplay.screenWidth >> 1) - 45, 4, 90, 20, -1873842954);
        g.setColor(16777215);
        g.drawRoundRect((GameDisplay.screenWidth >> 1) - 44, 5, 87, 17, 2, 2);
        g.drawString("选择角色", GameDisplay.screenWidth >> 1, 8, 17);

        for (int row = 0; row < 2; row++) {
            int x = xStart;

            for (int col = 0; col < 3; col++) {
                this.bodySprite.draw(g, x, y, positionIndex, 0);
                if (positionIndex == this.menuSelection)
                    g.drawImage(this.capImage, x + this.capOffsetX, y + this.capOffsetY, 20);

                x += 40;
                positionIndex++;
            }
            y += 44;
        }

        g.setColor(1274605);
        g.fillRect(0, this.buttonBarY, GameDisplay.screenWidth, this.buttonBarHeight);
        this.drawLeftSoftKey(g, "确定", 16777215);
        this.drawRightSoftKey(g, "返回", 16777215);
    }

    /**
     * Up and down are clamped to rows 0 to 4. Confirm acts on the highlighted row and leaves this
     * screen only for the resume, help and exit rows.
     */
    private void handleSettingsKey(int i) {
        switch (i) {
            case -7 : // 右软键
                requestScreen(STATE_PLAY_TURN);
                break;

            case -6 : // 左软键
            case Canvas.KEY_NUM5 : // 按键5
                switch (menuSelection) {
                case 0:
                    requestScreen(STATE_PLAY_TURN);
                    break;

                case 1:
                    // The sound setting toggles between 0 and SoundCue.soundOn.
                    SoundCue.soundSetting = SoundCue.soundSetting != 0 ? 0 : SoundCue.soundOn;
                    break;

                case 2:
                    // Turning vibration on plays GameDisplay.playTone(50, 120) at once as
                    // feedback. Turning it off is silent.
                    GameDisplay.vibrationOn = !GameDisplay.vibrationOn;
                    if (GameDisplay.vibrationOn)
                        GameDisplay.playTone(50, 120);
                    break;

                case 3:
                    returnScreen = STATE_PLAY_TURN;
                    requestScreen(STATE_HELP_PAGE);
                    break;

                case 4:
                    requestScreen(STATE_EXIT_CONFIRM);
                    break;
                }
                break;

            case -2 : // 下键
            case Canvas.KEY_NUM8 : // 按键8
                this.menuSelection++;
                if (this.menuSelection > 4)
                    this.menuSelection = 4;
                break;

            case -1 : // 上键
            case Canvas.KEY_NUM2 : // 按键2
                this.menuSelection--;
                if (this.menuSelection < 0)
                    this.menuSelection = 0;
                break;
        }
    }

    /**
     * The selection is clamped to 0 to 3. The menu cue plays on every up or down press, even when
     * the selection is already at an end.
     */
    private void handleGameMenuKey(int i) {
        switch (i) {
            case -6 : // 左软键
            case Canvas.KEY_NUM5 : // 按键5
                switch (this.menuSelection)
                {
                    case 0:
                        requestScreen(STATE_SEAT_SELECT);
                        break;

                    case 1:
                        returnScreen = STATE_GAME_MENU;
                        requestScreen(STATE_HELP_PAGE);
                        break;

                    case 2:
                        requestScreen(STATE_ABOUT);
                        break;

                    case 3:
                        this.display.exit();
                        break;
                }
                break;

            case -2 : // 下键
            case Canvas.KEY_NUM8 : // 按键8
                this.menuSelection++;
                if (this.menuSelection > 3)
                    this.menuSelection = 3;
                this.menuCue.play();
                break;

            case -1 : // 上键
            case Canvas.KEY_NUM2 : // 按键2
                this.menuSelection--;
                if (this.menuSelection < 0)
                    this.menuSelection = 0;

                this.menuCue.play();
                break;
        }
    }

    private void setDealingStatus() {
        statusText = "发牌进行中...";
    }

    /**
     * Before the player bids, deck.round is 0 and only the prompt shows. Otherwise each message
     * holds for 21 ticks: a step sets frameTimer to 20, the next 20 ticks count it down, and the
     * following tick takes the next step.
     */
    private void updateBidStatus() {
        if (this.deck.round == 0) {
            statusText = "0不叫 1/2/3叫牌";
            return;
        }

        if (frameTimer != 0) {
            frameTimer--;
            return;
        }

        subTimer++;

        // subTimer walks 1, 2, 3 and back to 0. Step 1 reports the left seat only when deck.round
        // is 1, and a bid of 3 from either opponent sets that seat as leader and queues state 16.
        switch (subTimer) {
            case 1 :
                if (deck.round == 1) {
                    statusText = "左方给" + deck.strengths[1] + "分";
                    if (deck.strengths[1] == 3) {
                        requestScreen(16);
                        deck.leader = 1;
                    }
                }
                break;

            case 2 :
                statusText = "右方给" + deck.strengths[2] + "分";
                if (deck.strengths[2] == 3) {
                    requestScreen(16);
                    deck.leader = 2;
                }
                break;

            case 3 :
                statusText = "0不叫 1/2/3叫牌";
                subTimer = 0;
                break;

        }
        frameTimer = 20;
    }

    private void showAllBids() {
        statusText = "三家给分:" + this.deck.strengths[0] + " " + this.deck.strengths[1] + " " + this.deck.strengths[2];
    }

    private void showRoundScores() {
        statusText = "三家分数:" + this.deck.scores[0] + " " + this.deck.scores[1] + " " + this.deck.scores[2] + "下一轮..";
    }

    /**
     * On the player's turn, the status bar rotates through hints every 21 ticks. An error flag
     * takes over the next tick and holds its message for 20 ticks, then the hints restart from the
     * first one because subTimer is reset.
     */
    private void updatePlayStatus() {
        if (this.activeSeat == 0) {
            // handlePlayKey zeroes frameTimer when it raises a flag, so the error text replaces a
            // hint on the very next tick instead of waiting out the hold.
            if (frameTimer != 0) {
                frameTimer--;
                return;
            }

            if (invalidPlayFlag) {
                statusText = "不能出此牌";
                frameTimer = 20;
                subTimer = 0;
                invalidPlayFlag = false;
                return;
            }

            if (passBlockedFlag) {
                statusText = "现在不能pass";
                frameTimer = 20;
                subTimer = 0;
                passBlockedFlag = false;
                return;
            }

            subTimer++;

            // 轮流显示操作提示
            if (!deck.hasMarkedCard()) {
                // With nothing marked, the cycle has five hints; once a card is marked, it has six
                // and adds the unmark and play hints.
                switch (subTimer) {
                    case 1 :
                        statusText = "该你出牌了";
                        break;

                    case 2 :
                        statusText = "按 5 pass";
                        break;

                    case 3 :
                        statusText = "按2选择牌";
                        break;

                    case 4 :
                        statusText = "按4/6移动光标";
                        break;

                    case 5 :
                    default : // 6, when the last marked card was unmarked at hint 5
                        statusText = "左软键菜单";
                        subTimer = 0;
                        break;
                }
            } else {
                switch (subTimer) {
                    case 1 :
                        statusText = "该你出牌了";
                        break;

                    case 2 :
                        statusText = "按2选择牌";
                        break;

                    case 3 :
                        statusText = "按8取消牌";
                        break;

                    case 4 :
                        statusText = "按4/6移动光标";
                        break;

                    case 5 :
                        statusText = "按5出牌";
                        break;

                    case 6 :
                        statusText = "左软键菜单";
                        subTimer = 0;
                        break;
                }
            }

            frameTimer = 20;
        } else {
            // On an opponent's turn both timers are held at 0, so the player's hint cycle restarts
            // from the first hint when the turn comes back.
            statusText = "请稍候...";
            frameTimer = 0;
            subTimer = 0;
        }
    }

    /**
     * Each call copies one card code from prevCodes into handCodes at the slot indexMap gives for
     * the current step. Calls with stepCounter 0 to 19 place 20 cards, and the 21st call queues
     * state 22 and resets the counter.
     */
    private void dealNextCard() {
        if (this.stepCounter <= 19) {
            this.deck.handCodes[this.deck.indexMap[this.stepCounter]] = this.deck.prevCodes[this.deck.indexMap[this.stepCounter]];
            this.stepCounter++;
        } else {
            requestScreen(22);
            this.stepCounter = 0;
        }
    }

    private void startGame() {
        this.newRound();
    }

    /**
     * Key calls drive both the player's input and the opponents' pacing in state 14, so an
     * opponent's turn advances only as handleKeyPressed keeps being called.
     */
    private void handlePlayKey(int key) { // 游戏进行
        if (activeSeat != 0) {
            // An opponent's turn spans 11 calls. The first plays and shows either the play cue or
            // a pass bubble, then sets stepCounter to 10, and the next ten calls count it down and
            // advance the turn at 0.
            if (this.stepCounter == 0) {
                this.deck.playTurn(activeSeat);
                if (this.deck.played[activeSeat] != 0L) {
                    this.menuCue.play();
                } else {
                    this.setBubble(0);
                }
                this.stepCounter = 10;
            } else {
                this.stepCounter--;
                if (this.stepCounter == 0) {
                    this.advanceTurn();
                }
            }
        } else {
            if (this.stepCounter == 0) {
                // Seat 0's shown play is cleared on each key while the player is choosing, and key
                // 5 rebuilds it from the marked cards.
                this.deck.played[0] = 0L;
                switch (key) {
                    case -6 : // 左软键
                        requestScreen(STATE_SETTINGS_MENU);
                        break;

                    case Canvas.KEY_NUM6 : // 按键6
                    case -4 : // 右键
                        this.cursorIndex++;
                        break;

                    case Canvas.KEY_NUM4 : // 按键4
                    case -3 : // 左键
                        this.cursorIndex--;
                        break;

                    case Canvas.KEY_NUM8 : // 按键8
                    case -2 : // 下键
                        // A negative code marks a card as selected. drawCardRow draws it 5 px
                        // higher, and down clears the mark.
                        if (this.deck.handCodes[this.cursorIndex] < 0) {
                            this.deck.handCodes[this.cursorIndex] = this.deck.clearHighBit(this.deck.handCodes[this.cursorIndex]);
                        }
                        break;

                    case Canvas.KEY_NUM2 : // 按键2
                    case -1 : // 上键

                        if (this.deck.handCodes[this.cursorIndex] >= 0) {
                            this.deck.handCodes[this.cursorIndex] = this.deck.setHighBit(this.deck.handCodes[cursorIndex]);
                        }
                        break;

                    case Canvas.KEY_NUM5 : // 按键5
                        // played[0] is rebuilt from the marked codes. Zero means nothing is
                        // marked, which counts as a pass request.
                        this.deck.decodeHandToPlayed();
                        if (this.deck.played[0] != 0L) {
                            if (this.deck.canBeat()) {
                                int i;

                                // The marked slots are zeroed and then compacted, so the remaining
                                // cards close the gaps in handCodes.
                                for (i = 0; i < 20; i++) {
                                    if (this.deck.handCodes[i] < 0) {
                                        this.deck.handCodes[i] = 0;
                                    }
                                }
                                this.deck.compactHandCodes();
                                // Subtracting the played mask removes exactly those bits, as long
                                // as each played bit is also set in hands[0].
                                this.deck.hands[0] -= this.deck.played[0];
                                this.menuCue.play();
                                // stepCounter becomes 1, so the next 11 calls make up the
                                // post-play delay before advanceTurn.
                                this.stepCounter++;

                                byte handCount = 0;
                                byte playCount = 0;

                                // Counts the set bits among the 54 card bits of the hand and of
                                // the play. cardsLeft[0] bounds the cursor, and moveSizes[0]
                                // centres the play in drawTrickCards.
                                for (i = 0; i < 54; i++) {
                                    if ((this.deck.hands[this.activeSeat] >> i & 1L) > 0L) {
                                        handCount++;
                                    }
                                    if ((this.deck.played[this.activeSeat] >> i & 1L) > 0L) {
                                        playCount++;
                                    }
                                }
                                this.deck.cardsLeft[0] = handCount;
                                this.deck.moveSizes[0] = playCount;
                            } else {
                                this.invalidPlayFlag = true;
                                this.frameTimer = 0;
                                this.deck.played[0] = 0L;
                                this.errorCue.play();
                                GameDisplay.playTone(50, 120);
                            }
                        } else {
                            // While the leader at seat 0 still holds 20 cards, a pass is refused
                            // and the error text and tone are used instead.
                            if (deck.leader == 0 && this.deck.cardsLeft[0] == 20) {
                                this.passBlockedFlag = true;
                                this.frameTimer = 0;
                                this.deck.played[0] = 0L;
                                this.errorCue.play();
                                GameDisplay.playTone(50, 120);
                            } else {
                                this.requestScreen(STATE_PASS_CONFIRM);
                            }
                        }
                        break;
                }
            } else { // 出牌后等待
                this.stepCounter++;
                // The delay after the player's own play or a confirmed pass ends after the counter
                // climbs to 12.
                if (this.stepCounter == 12) {
                    this.advanceTurn();
                    this.stepCounter = 0;
                }
            }
        }
    }

    /**
     * Called when a seat's turn ends. An empty hand ends the round, and otherwise play moves to
     * the next seat in the order 0, 1, 2, 0 with a random bubble from 1 to 4.
     */
    private void advanceTurn() {
        if (this.deck.hands[this.activeSeat] <= 0L) {
            this.deck.updateScores(this.activeSeat);
            boolean matchOver = false;
            byte seat = -1;

            // After scoring, any seat at zero or below ends the match. If several qualify, the
            // highest-numbered one is kept.
            for (byte i = 0; i < 3; i++) {
                if (this.deck.scores[i] <= 0) {
                    matchOver = true;
                    seat = i;
                }
            }

            if (matchOver) {
                this.activeSeat = seat;
                this.requestScreen(STATE_MATCH_OVER);
            } else {
                // activeSeat is left as the seat that emptied its hand, and drawRoundResult
                // compares it with the leader.
                requestScreen(STATE_ROUND_RESULT);
            }
        } else {
            this.activeSeat++;
            this.activeSeat %= 3;
            this.setBubble(randomRange(1, 4));
        }
    }

    private void drawTable(Graphics g) {
        g.drawImage(this.tableImage, 0, 0, 20);
        for (int i = 0; i < 3; i++) {
            // Each body uses the frame picked for that seat. Opponents also get a count badge 19
            // px above their position, with the number drawn 10 px right and 15 px down from the
            // badge's top.
            this.bodySprite.draw(g, this.seatPositions[i] >> 16, this.seatPositions[i] & 65535, this.seatChoices[i], 0);
            if (i != 0) {
                g.drawImage(this.numCardImg, this.seatPositions[i] >> 16, (this.seatPositions[i] & 65535) - 19, 20);
                this.numberSprite.drawNumber(g, this.deck.cardsLeft[i], 2, (this.seatPositions[i] >> 16) + 10, (this.seatPositions[i] & 65535) - 15, 20, true, -1);
            }
        }
    }

    /**
     * Shows each set bit of deck.deck as a card, 7 px apart from just left of centre. Bits below
     * 52 map to column bit & 3 and row bit / 4, so bit 37 is column 1, row 9. Bits 52 and 53 use
     * frames 1 and 0 of row 13.
     */
    private void drawDeckCards(Graphics g) {
        int x = GameDisplay.screenWidth / 2 - 10;
        int y = 6;
        for (int card = 0; card < 54; card++) {
            if ((this.deck.deck >> card & 1L) > 0L) {
                if (card == 52) {
                    this.cardSprite.draw(g, x, y, 1, 13);
                    x += 7;
                } else if (card == 53) {
                    this.cardSprite.draw(g, x, y, 0, 13);
                    x += 7;
                } else {
                    this.cardSprite.draw(g, x, y, card & 3, card / 4);
                    x += 7;
                }
            }
        }
    }

    private void drawCursor(Graphics g) {
        int x = this.cursorIndex * 7 + 2;
        int y = GameDisplay.screenHeight - 26;

        // Wraps the cursor in both directions: past the last card it returns to 0, and below 0 it
        // goes to the last card.
        if (this.cursorIndex >= this.deck.cardsLeft[0]) {
            this.cursorIndex = 0;
        }
        if (this.cursorIndex < 0) {
            this.cursorIndex = this.deck.cardsLeft[0] - 1;
        }
        if (this.cursorIndex > 16) {
            // Cursor positions after the 17th card sit on the upper row, which is right-aligned
            // like the one in drawPlayerHands. With 20 cards and index 18, x is screenWidth minus
            // 24 plus 7 plus 2, which is screenWidth minus 15.
            x = GameDisplay.screenWidth - (this.deck.cardsLeft[0] - 17) * 8 + (this.cursorIndex - 17) * 7 + 2;
            y -= 18;
        }

        this.iconSprite.draw(g, x, y, 2, 0);
    }

    public void drawPlayerHands(Graphics g) {
        int x = 0;
        int y = GameDisplay.screenHeight - 40;
        int count = 0;
        int maxIdx = 0;

        // Counts the cards present and records the slot where the count stands at 17, so anything
        // after it spills onto a second row.
        for (int idx = 0; idx < 20; idx++) {
            if (this.deck.handCodes[idx] != 0) {
                count++;
            }
            if (count == 17) {
                maxIdx = idx;
            }
        }

        // 超过 17 张时分两行显示
        if (count > 17) {
            // Example: 20 cards in slots 0 to 19 put slots 0 to 16 on the bottom row from x 0.
            // Slots 17 to 19 go 18 px higher, starting at screenWidth minus 24.
            this.drawCardRow(g, 0, maxIdx + 1, x, y);
            this.drawCardRow(g, maxIdx + 1, 20, GameDisplay.screenWidth - (count - 17) * 8, y - 18);
        } else {
            this.drawCardRow(g, 0, 20, x, y);
        }
    }

    private void drawCardRow(Graphics g, int start, int end, int startX, int y) {
        for (int c = start; c < end; c++) {
            // Empty slots are skipped without advancing x, so cards are packed 7 px apart whatever
            // their slot.
            if (this.deck.handCodes[c] != 0) {
                // Suit bits below 4 are ordinary cards drawn at row rank - 1. Values 4 and 5 use
                // the two row-13 frames that drawDeckCards uses for bits 52 and 53.
                if (this.deck.getSuitBits(this.deck.handCodes[c]) < 4) {
                    // A marked card, stored as a negative code, is drawn 5 px higher than the
                    // others.
                    if (this.deck.handCodes[c] < 0) {
                        this.cardSprite.draw(g, startX, y - 5, this.deck.getSuitBits(this.deck.handCodes[c]), this.deck.getRank(this.deck.handCodes[c]) - 1);
                    } else {
                        this.cardSprite.draw(g, startX, y, this.deck.getSuitBits(this.deck.handCodes[c]), this.deck.getRank(this.deck.handCodes[c]) - 1);
                    }
                    startX += 7;
                } else {
                    switch (this.deck.getSuitBits(this.deck.handCodes[c])) {
                        case 4:
                            if (this.deck.handCodes[c] < 0)
                                this.cardSprite.draw(g, startX, y - 5, 1, 13);
                            else
                                this.cardSprite.draw(g, startX, y, 1, 13);
                            startX += 7;
                            break;

                        case 5:
                            if (this.deck.handCodes[c] < 0)
                                this.cardSprite.draw(g, startX, y - 5, 0, 13);
                            else
                                this.cardSprite.draw(g, startX, y, 0, 13);
                            startX += 7;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Lays out one seat's current play in its table zone, shifted left by 7 px for every two cards
     * so the group sits near its anchor. Five cards from seat 0 start at screenWidth / 2 minus 14.
     */
    private void drawTrickCards(int seat, Graphics g) {
        int x = 0;
        int y = 0;

        switch (seat) {
            case 0:
                x = GameDisplay.screenWidth / 2 - 7 * (this.deck.moveSizes[0] >> 1);
                y = 60;
                break;

            case 1:
                x = 40 - 7 * (this.deck.moveSizes[1] >> 1);
                y = 50;
                break;

            case 2:
                x = GameDisplay.screenWidth - 45 - 7 * (this.deck.moveSizes[2] >> 1);
                y = 50;
                break;
        }
        if (this.deck.played[seat] != 0L) {
            for (int bit = 0; bit < 54; bit++) {
                if ((this.deck.played[seat] >> bit & 1L) > 0L) {
                    if (bit == 52) {
                        this.cardSprite.draw(g, x, y, 1, 13);
                        x += 7;
                    } else if (bit == 53) {
                        this.cardSprite.draw(g, x, y, 0, 13);
                        x += 7;
                    } else {
                        this.cardSprite.draw(g, x, y, bit & 3, bit / 4);
                        x += 7;
                    }
                }
            }
        }
    }

    /**
     * Seat 0 is drawn last, so where plays overlap the player's own cards appear on top.
     */
    private void drawAllTricks(Graphics g) {
        this.drawTrickCards(1, g);
        this.drawTrickCards(2, g);
        this.drawTrickCards(0, g);
    }

    /**
     * A 17 px bar along the bottom edge, with statusText drawn in white using anchor 17,
     * TOP|HCENTER.
     */
    private void drawStatusBar(Graphics g) {
        g.setColor(1274605);
        g.fillRect(0, GameDisplay.screenHeight - 17, GameDisplay.screenWidth, 17);
        g.setColor(16777215);
        g.drawString(this.statusText, (GameDisplay.screenWidth - this.statusText.length()) / 2, GameDisplay.screenHeight - 15, 17);
    }

    private void drawMatchOver(Graphics g) {
        drawTable(g);
        int i = 10;
        // The same translucent 120 by 80 panel as the round result screen, but with a fixed
        // message and a single confirm key.
        this.fillQuad((GameDisplay.screenWidth >> 1) - 60, i, 120, 80, -1873842954);
        g.setColor(16777215);
        g.drawRoundRect((GameDisplay.screenWidth >> 1) - 59, i + 1, 117, 77, 2, 2);

        i += 6;
        String s = "";

        s = "地主被打倒";
        g.drawString(s, GameDisplay.screenWidth >> 1, i, 17);

        g.drawLine((GameDisplay.screenWidth >> 1) - 50, i + 17, (GameDisplay.screenWidth >> 1) + 50, i + 17);
        g.setColor(16776960);
        i += 23;

        // 返回主菜单提示
        s = "返回主菜单";
        g.drawString(s, GameDisplay.screenWidth >> 1, i, 17);

        g.setColor(1274605);
        g.fillRect(0, this.buttonBarY, GameDisplay.screenWidth, this.buttonBarHeight);
        this.drawLeftSoftKey(g, "确定", 16777215);
    }

    private void drawRoundResult(Graphics g) {
        drawTable(g);
        int i = 10;
        this.fillQuad((GameDisplay.screenWidth >> 1) - 60, i, 120, 80, -1873842954);
        g.setColor(16777215);
        g.drawRoundRect((GameDisplay.screenWidth >> 1) - 59, i + 1, 117, 77, 2, 2);

        i += 6;
        String s = "";

        // activeSeat is the seat that emptied its hand in advanceTurn, so matching the leader
        // means the leader went out first.
        if (this.activeSeat == this.deck.leader) {
            s = "地主赢了";
        }
        else {
            s = "地主输了";
        }
        g.drawString(s, GameDisplay.screenWidth >> 1, i, 17);

        g.drawLine((GameDisplay.screenWidth >> 1) - 50, i + 17, (GameDisplay.screenWidth >> 1) + 50, i + 17);
        i += 23;

        // One row per seat, 14 px apart: this round's change from deltas, then the running total
        // from scores.
        s = "本方 本轮" + deck.deltas[0] + "分,总" + deck.scores[0] + "分";
        g.drawString(s, GameDisplay.screenWidth >> 1, i, 17);

        i += 14;

        s = "左方 本轮" + deck.deltas[1] + "分,总" + deck.scores[1] + "分";
        g.drawString(s, GameDisplay.screenWidth >> 1, i, 17);

        i += 14;

        s = "右方 本轮" + deck.deltas[2] + "分,总" + deck.scores[2] + "分";
        g.drawString(s, GameDisplay.screenWidth >> 1, i, 17);

        g.setColor(1274605);
        g.fillRect(0, this.buttonBarY, GameDisplay.screenWidth, this.buttonBarHeight);
        this.drawLeftSoftKey(g, "继续", 16777215);
    }

    /**
     * Starts the next round, keeping the current deck object and therefore the running scores and
     * the seat bodies.
     */
    private void handleRoundResultKey(int i) {

        switch (i) {
            case Canvas.KEY_NUM5 : // 按键5
            case -6 : // 左软键
                this.startGame();
                break;
        }
    }

    /**
     * Bubble type -1 hides the bubble, because paint draws only types 0 and up. Each call restarts
     * the 20-paint lifetime.
     */
    private void setBubble(int type) {
        this.pendingBubble = type;
        this.bubbleTimer = 20;
    }

    /**
     * The order matters: the deck is reset, dealt, encoded and index-mapped before state 12
     * starts, because dealNextCard reads prevCodes and indexMap. activeSeat is 0 here, and state 7
     * later moves it to the leader.
     */
    private void newRound() {
        this.deck.startNewRound();
        this.setBubble(-1);

        this.stepCounter = 0;
        this.activeSeat = 0;

        this.deck.dealCards();
        this.deck.encodeHand();
        this.deck.buildIndexMap();
        this.requestScreen(12);
    }

    /**
     * Moves over the 3 by 2 grid of bodies. Left and right wrap through 0 to 5, and up or down add
     * 3 modulo 6 to switch rows, so 4 becomes 1.
     */
    private void handleSeatKey(int key) {
        switch (key) {
            case -7 : // 右软键
                requestScreen(STATE_GAME_MENU);
                break;

            case Canvas.KEY_NUM6 : // 按键6
            case -4 : // 右键
                this.menuSelection++;
                if (this.menuSelection > 5) {
                    this.menuSelection = 0;
                }
                this.menuCue.play();
                break;

            case Canvas.KEY_NUM4 : // 按键4
            case -3 : // 左键
                this.menuSelection--;
                if (this.menuSelection < 0)
                    this.menuSelection = 5;
                this.menuCue.play();
                break;

            case -6 : // 左软键
            case Canvas.KEY_NUM5 : // 按键5

                // Seat 0 takes the highlighted body. Seats 1 and 2 are then redrawn at random
                // until each differs from the other two entries.
                this.seatChoices[0] = this.menuSelection;

                // 随机其他人的角色，不与已选角色重复
                for (int j = 1; j < 3; j++) {
                    boolean unique = false;
                    while (!unique) {
                        unique = true;
                        // With six bodies and at most two values to avoid, each retry can always
                        // find a free value, so the loop terminates.
                        this.seatChoices[j] = (byte)randomRange(0, 5);
                        for (int l = 0; l < 3; l++) {
                            if (j != l && this.seatChoices[j] == this.seatChoices[l]) {
                                unique = false;
                                break;
                            }
                        }

                    }
                }

                this.newRound();
                break;

            case -2 : // 下键
            case -1 : // 上键
            case Canvas.KEY_NUM2 : // 按键2
            case Canvas.KEY_NUM8 : // 按键8
                this.menuSelection += 3;
                this.menuSelection %= 6;
                this.menuCue.play();
                break;
        }
    }

    // 菜单文字，每项 4 个字符
    private String settingsItems = "\u7ee7\u7eed\u6e38\u620f\u97f3\u6548 \u5f00\u9707\u52a8 \u5f00\u6e38\u620f\u8bf4\u660e\u9000\u51fa\u6e38\u620f\u97f3\u6548 \u5173\u9707\u52a8 \u5173";
    private String gameMenuItems = "\u5f00\u59cb\u6e38\u620f\u6e38\u620f\u8bf4\u660e\u5173  \u4e8e\u9000\u51fa\u6e38\u620f";
    private String aboutText = "\u58f0\u8272\u68cb\u724c\u4e4b\u6597\u5730\u4e3b \u7248\u672c\uff1aV1.0\u4e2d\u56fd\u5927\u9646\u5730\u533a\u7531\u793a\u4f8b\u8f6f\u4ef6\u516c\u53f8\u72ec\u5bb6\u53d1\u884c (C) EXAMCO 2004Power by EXAMDEV";
    private byte[] aboutLineLengths = { 8, 1, 7, 7, 10, 1, 15, 16 }; // 关于文字每行的长度

    /**
     * The soft-key bar used by the dialogs, the seat picker and the result screens covers y 113 to
     * 127.
     */
    private int buttonBarY = 113; // 按钮栏的 Y 坐标
    private int buttonBarHeight = 15; // 按钮栏的高度
    /**
     * Written by the updateFrame helpers and read by drawStatusBar on the next paint.
     */
    private String statusText = ""; // 状态栏文字

}
