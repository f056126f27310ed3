/*
 * Runs a four-page social panel: three paged applicant lists, the player's clan, the guild's clan
 * groups and their members, and an office page with a notice, fifteen badge slots and a ranking
 * list. The first update call asks the engine for layout 110. Its bytes come back through onEvent
 * as event -31, where the widget tree is parsed and every widget used later is looked up by id.
 * The public apply and onMember methods decode server packets into clanInfo, guildInfo and the
 * widgets, while getStatValue and getCritChance turn taps and tab switches into requests or
 * commands. Each tab fetches its data once and records that in a loaded flag. Refreshes that
 * arrive while rootPanel is hidden are stored as bits in pendingClanRefresh and
 * pendingGuildRefresh and applied when update shows the panel again.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * One shared object is kept in instance. Of the interface callbacks, only getStatValue,
 * getDamageRange, getDefense and getCritChance do any work; checkHit, getLength, getTeamId,
 * getHitChance, getSpeed and getSlotValue return fixed values.
 */
public final class GuildPanel extends Element implements BattleCallback {
    /**
     * Assigned only by ensureInstance; the constructor does not set it.
     */
    public static GuildPanel instance;
    /**
     * Entry for the holder of badge slot 0. applyBadgeSlots sets it when the reply carries a name
     * and clears it when the name is empty; applySlotUpdate clears it when slot type 1 is vacated.
     */
    public static NamedEntry pendingMessage;
    /**
     * Indexed by MemberInfo.clanRole through roleTitle and onMemberRankChanged; index 2 is the
     * rank that refreshClanButtons and getStatValue treat as leader.
     */
    public static final String[] clanRoleTitles = { "成员", "副族长", "族长" };
    /**
     * Indexed by MemberInfo.guildRole; onMemberTitleChanged rejects values outside 0..3, and index
     * 3 is the rank that unlocks the guild page's buttons.
     */
    public static final String[] guildRoleTitles = { "帮众", "长老", "副帮主", "帮主" };
    public static final String[] officialTitles = { "", "大将军", "宰相", "国王" };
    TextBlock memberCountLabel;
    TextBlock contributionLabel;
    TextBlock fundLabel;
    TextField announcementField;
    TextLabel disbandClanButton;
    TextLabel disbandGuildButton;
    TextLabel publishNoticeButton;
    FrameSprite tabButton1;
    FrameSprite tabButton2;
    FrameSprite tabButton3;
    FrameSprite tabButton4;
    FrameSprite tabButton5;
    FrameSprite tabButton6;
    TextField noticeEditor;
    TextBlock leaderTitleLabel;
    TextBlock spouseTitleLabel;
    TextBlock leaderNameLabel;
    TextBlock spouseNameLabel;
    TextBlock guildIdLabel;
    TextBlock guildLevelLabel;
    TextBlock guildScoreLabel;
    TextBlock guildRankLabel;
    TextBlock guildWealthLabel;
    TextBlock guildPowerLabel;
    TextBlock guildPrestigeLabel;
    TextBlock guildMemberCapLabel;
    /**
     * Fifteen badges built in onEvent from widget ids 71..85, so badge i has id 71 + i. Badge 0
     * carries a horizontal label and badges 1..14 vertical ones.
     */
    FrameSprite[] badgeSlots;
    /**
     * Office ranking list (widget 45 on office tab 2), rebuilt from scratch by applyMemberList.
     */
    GridWidget memberList;
    FrameSprite avatarFrame;
    /**
     * Set when applyClanMembers has filled the clan roster. update and getCritChance request the
     * clan members only while it is false, and getStatValue case 50 clears it.
     */
    boolean membersLoaded;
    /**
     * Set by applyGuildMembers once a clan group of the guild has been stored. It gates
     * requestGuildMembers in the same way membersLoaded gates the clan roster.
     */
    boolean applicantsLoaded;
    /**
     * Office notice as last received by applyClanInfo. Case 53 compares it with the editor caption
     * so an unchanged notice is not sent again.
     */
    String noticeText;
    Player player;
    GameScene uiManager;
    ScrollMenu rootPanel;
    /**
     * Made visible whenever a request is sent and hidden again when the matching reply is applied,
     * so its visibility follows whether a reply is still outstanding.
     */
    AnimSprite backButton;
    AnimSprite clanTab;
    AnimSprite guildTab;
    /**
     * Applicant lists with widget ids 40, 41 and 42. The id minus 40 is the index used in
     * rosterLists, pageFlags, pageCounts and scrollOffsets.
     */
    GridWidget roster1;
    GridWidget roster2;
    GridWidget roster3;
    /**
     * Clan member list (widget 43). refreshClanRoster writes its rows in clanInfo.members order,
     * and onMemberRankChanged relies on that to find a row by member index.
     */
    GridWidget clanMemberList;
    TextBlock clanNameLabel;
    TextBlock clanIdLabel;
    TextBlock clanRankLabel;
    TextBlock clanCountLabel;
    TextBlock clanScoreLabel;
    TextBlock clanFundLabel;
    TextField clanDescriptionField;
    TextLabel clanDisbandButton;
    TextLabel clanLeaveButton;
    /**
     * Guild roster (widget 44). Each clan group has one header row followed by that group's loaded
     * members.
     */
    GridWidget roster4;
    TextBlock guildNameLabel;
    TextBlock guildOwnerLabel;
    TextBlock guildLeaderLabel;
    /**
     * Maps a badge index to its office slot type and is the inverse of slotIndexMap: badge 3 shows
     * slot type 6 and iconIndexMap[3] is 6. Badge 0 maps to type 1, and the badge pairs 11-12 and
     * 13-14 map back to types 8 and 9.
     */
    byte[] iconIndexMap = { 1, 2, 3, 6, 7, 4, 5, 11, 10, 12, 13, 8, 8, 9, 9 };
    // office slot type -> badge slot index
    byte[] slotIndexMap = { 0, 0, 1, 2, 5, 6, 3, 4, 11, 13, 8, 7, 9, 10 };
    /**
     * Set by applyClanDetail and applyGuildDetail and gating the profile requests. Both clear
     * methods, resetState and getStatValue case 50 set them back to false.
     */
    boolean clanDetailLoaded = false;
    boolean guildDetailLoaded = false;
    /**
     * Bit 1 asks for the profile labels to be rewritten and bit 2 for the roster to be rebuilt.
     * Bits accumulate while rootPanel is hidden, and update applies them and then zeroes both
     * bytes.
     */
    byte pendingClanRefresh = 0;
    byte pendingGuildRefresh = 0;
    /**
     * Loaded flags for the three office tabs: infoLoaded for tab 0 (applyClanInfo), slotsLoaded
     * for tab 1 (applyBadgeSlots) and rankLoaded for tab 2 (applyMemberList).
     */
    boolean infoLoaded = false;
    boolean slotsLoaded = false;
    boolean rankLoaded = false;
    /**
     * Action menus created on first use, one per slot. updateCellPanel fixes which menu kind each
     * slot holds, for example slot 0 for list 40, slots 3 and 4 for the clan list and slot 11 for
     * the ranking list.
     */
    PlayerActionMenu[] cellPanels = new PlayerActionMenu[12];
    ClanInfo clanInfo = new ClanInfo();
    GuildInfo guildInfo = new GuildInfo();
    /**
     * True from the layout request in update until onEvent receives the layout. During that time
     * update sends no second request and returns 0.
     */
    boolean openRequested = false;
    /**
     * The same three lists as roster1..roster3. They are stored in onEvent so that packets and
     * paging callbacks can address a list by index.
     */
    GridWidget[] rosterLists = new GridWidget[3];
    /**
     * Set per applicant list by getDamageRange and read by getDefense. Only a negative value lets
     * reaching the end of the list load another page.
     */
    int[] scrollOffsets = new int[3];
    /**
     * Per applicant list, the more-pages byte of the last applied page; getDamageRange tests it
     * for 1.
     */
    byte[] pageFlags = new byte[3];
    /**
     * Rows received per applicant list, also sent as the start offset of the next page request. A
     * value of 0 means not yet loaded or reset. A value of -1 means the server reported an empty
     * list, so the zero checks in update and getCritChance do not ask again.
     */
    short[] pageCounts = new short[3];

    public GuildPanel() {
        // The panel starts with empty profiles. The member and group array sizes allocated here
        // are the caps that the packet handlers check against.
        clanInfo.name = "";
        clanInfo.title = " ";
        clanInfo.id = 0;
        clanInfo.level = 0;
        clanInfo.score = 0;
        clanInfo.fund = 0;
        clanInfo.fundLimit = 0;
        clanInfo.memberCount = 0;
        clanInfo.memberLimit = 0;
        clanInfo.rank = 0;
        clanInfo.notice = "";
        clanInfo.infoLoaded = 0;
        // Capacity 28: applyClanMembers rejects larger counts, and onMemberJoined stops appending
        // once the array is full.
        clanInfo.members = new MemberInfo[28];
        guildInfo.name = "";
        guildInfo.title = " ";
        guildInfo.id = 0;
        guildInfo.level = 0;
        guildInfo.score = 0;
        guildInfo.contribution = 0;
        guildInfo.contributionLimit = 0;
        guildInfo.fund = 0;
        guildInfo.fundLimit = 0;
        guildInfo.clanCount = 0;
        guildInfo.clanLimit = 0;
        guildInfo.groupCount = 0;
        guildInfo.rank = 0;
        guildInfo.infoLoaded = 0;
        guildInfo.notice = "";
        // Capacity 16: applyGuildMembers drops a group with a new id once every place is used.
        guildInfo.groups = new MemberGroup[16];
    }

    public static void ensureInstance() {
        // Creates the object only. Widgets do not exist until update has requested the layout and
        // onEvent has parsed it, so the methods that touch widgets must not run before then.
        if (instance == null) {
            instance = new GuildPanel();
        }
    }

    /**
     * The role's own standing (PacketDispatcher.CLAN_STANDING), sent on entering the world and on
     * each change: [int clan id][byte clan rank][int guild id][byte guild rank][byte office] at 4.
     * The rank-bound buttons of the built panel follow it.
     */
    public final void applyStanding(byte[] data) {
        // The ids and ranks are written before the two refresh calls because those calls read
        // clanRank and guildRank from this.player, which update took from the same
        // GameScene.mapRenderer field. Before the layout is built, both refresh calls return
        // without doing anything.
        Player self = GameScene.mapRenderer;
        self.clanId = GameConnection.readInt(data, 4);
        self.clanRank = data[8];
        self.guildId = GameConnection.readInt(data, 9);
        self.guildRank = data[13];
        self.rank = data[14];
        this.refreshClanButtons();
        this.refreshGuildButtons();
    }

    /**
     * Acts only after the layout was built, because both clear methods touch widgets. rootPanel is
     * hidden and detached first, so the refreshes inside clearGuildState and clearClanState follow
     * whatever path rootPanel.visible selects, which may only set pending bits.
     */
    protected final void resetState() {
        if (rootPanel != null) {
            Element2.setActiveRecursive(rootPanel, false);
            uiManager.removeSprite(rootPanel);
            clanDetailLoaded = false;
            guildDetailLoaded = false;
            clearGuildState();
            clearClanState();
        }
    }

    @Override
    protected final void onEvent(int param1, int param2, int eventType, int eventCode, Object param5) {
        switch (eventType) {
            // Only event -31, the reply to the layout request made in update, is handled. The
            // cache entry is removed before its bytes are parsed into the widget tree.
            case -31: {
                ObjLoader.cache.remove((CacheEntry) param5);
                byte[] rawPacket = (byte[]) ((CacheEntry) param5).value;

                rootPanel = (ScrollMenu) Engine.sceneLoader.parseSprite(rawPacket, 0, this);
                // Cleared straight away so that the next update call sees a built panel rather
                // than a pending request.
                openRequested = false;
                rootPanel.onEvent(0, 0, -5, 0, null);
                this.backButton = (AnimSprite) this.rootPanel.findById(104);
                // Each page of rootPanel wraps a ScrollMenu of tabs. Page 0 has three tabs, each
                // holding one applicant list.
                ScrollMenu clanScroll = (ScrollMenu) this.rootPanel.items[0].topItems;
                this.roster1 = (GridWidget) clanScroll.items[0].findById(40);
                this.roster2 = (GridWidget) clanScroll.items[1].findById(41);
                this.roster3 = (GridWidget) clanScroll.items[2].findById(42);
                // Page 1 is the clan page: tab 0 holds the profile labels, the notice field, two
                // buttons and the no-clan overlay frame (id 30), and tab 1 holds the member list.
                ScrollMenu leaderScroll = (ScrollMenu) this.rootPanel.items[1].topItems;
                Panel clanProfilePanel = leaderScroll.items[0];
                this.clanNameLabel = (TextBlock) clanProfilePanel.findById(1);
                this.clanIdLabel = (TextBlock) clanProfilePanel.findById(2);
                this.clanRankLabel = (TextBlock) clanProfilePanel.findById(3);
                this.clanCountLabel = (TextBlock) clanProfilePanel.findById(4);
                this.clanScoreLabel = (TextBlock) clanProfilePanel.findById(5);
                this.clanFundLabel = (TextBlock) clanProfilePanel.findById(6);
                this.clanDescriptionField = (TextField) clanProfilePanel.findById(10);
                this.clanDisbandButton = (TextLabel) clanProfilePanel.findById(12);
                this.clanLeaveButton = (TextLabel) clanProfilePanel.findById(13);
                this.clanTab = (AnimSprite) clanProfilePanel.findById(30);
                this.clanMemberList = (GridWidget) leaderScroll.items[1].findById(43);
                // Page 2 is the guild page, built like the clan page with its own overlay frame
                // and roster4 on tab 1.
                ScrollMenu officialScroll = (ScrollMenu) this.rootPanel.items[2].topItems;
                Panel guildProfilePanel = officialScroll.items[0];
                this.guildNameLabel = (TextBlock) guildProfilePanel.findById(1);
                this.guildOwnerLabel = (TextBlock) guildProfilePanel.findById(2);
                this.guildLeaderLabel = (TextBlock) guildProfilePanel.findById(3);
                this.memberCountLabel = (TextBlock) guildProfilePanel.findById(4);
                this.contributionLabel = (TextBlock) guildProfilePanel.findById(6);
                this.fundLabel = (TextBlock) guildProfilePanel.findById(7);
                this.announcementField = (TextField) guildProfilePanel.findById(10);
                this.disbandClanButton = (TextLabel) guildProfilePanel.findById(22);
                this.disbandGuildButton = (TextLabel) guildProfilePanel.findById(23);
                this.guildTab = (AnimSprite) guildProfilePanel.findById(30);
                this.roster4 = (GridWidget) officialScroll.items[1].findById(44);
                // The buttons start in the state for the current ranks. Here a non-leader keeps
                // the layout's caption on the first button, while refreshGuildButtons and
                // refreshClanButtons later write a fixed text to it for both cases.
                if (this.player.guildRank == 3) {
                    this.disbandClanButton.visibleText = "\u89e3\u6563\u5e2e\u6d3e";
                } else {
                    this.disbandGuildButton.touchable = false;
                    this.disbandGuildButton.visibleText = "";
                    this.announcementField.touchable = false;
                }
                if (this.player.clanRank == 2) {
                    this.clanDisbandButton.visibleText = "\u89e3\u6563\u5bb6\u65cf";
                } else {
                    this.clanLeaveButton.touchable = false;
                    this.clanLeaveButton.visibleText = "";
                    this.clanDescriptionField.touchable = false;
                }
                this.backButton.visible = true;
                // Page 3 is the office page with three tabs: the notice and officer display, the
                // badge slots, and the ranking list.
                ScrollMenu officeScroll = (ScrollMenu) this.rootPanel.items[3].topItems;
                Panel officePanel = officeScroll.items[0];
                BitmapSprite officeHeader = (BitmapSprite) officePanel.findById(1);
                this.publishNoticeButton = (TextLabel) officeHeader.findById(53);
                this.tabButton1 = (FrameSprite) officeHeader.findById(24);
                this.tabButton2 = (FrameSprite) officeHeader.findById(25);
                this.tabButton3 = (FrameSprite) officeHeader.findById(26);
                this.tabButton4 = (FrameSprite) officeHeader.findById(27);
                this.tabButton5 = (FrameSprite) officeHeader.findById(28);
                this.tabButton6 = (FrameSprite) officeHeader.findById(29);
                this.noticeEditor = (TextField) officeHeader.findById(10);
                this.leaderTitleLabel = (TextBlock) officeHeader.findById(20);
                this.spouseTitleLabel = (TextBlock) officeHeader.findById(21);
                this.leaderNameLabel = (TextBlock) officeHeader.findById(22);
                this.spouseNameLabel = (TextBlock) officeHeader.findById(23);
                this.guildIdLabel = (TextBlock) officeHeader.findById(30);
                this.guildLevelLabel = (TextBlock) officeHeader.findById(31);
                this.guildScoreLabel = (TextBlock) officeHeader.findById(32);
                this.guildRankLabel = (TextBlock) officeHeader.findById(33);
                this.guildWealthLabel = (TextBlock) officeHeader.findById(34);
                this.guildPowerLabel = (TextBlock) officeHeader.findById(35);
                this.guildPrestigeLabel = (TextBlock) officeHeader.findById(36);
                this.guildMemberCapLabel = (TextBlock) officeHeader.findById(37);
                // The notice editor and its publish button stay locked until applyClanInfo finds
                // that the player's name equals the decoded leader name.
                this.publishNoticeButton.touchable = false;
                this.publishNoticeButton.visible = false;
                this.noticeEditor.touchable = false;
                // Keeps the editor's own RGB and takes only the alpha byte from the office panel's
                // back color. For example, 0x80112233 with a back color of 0xCC000000 becomes
                // 0xCC112233.
                this.noticeEditor.backgroundColor &= 0xffffff;
                this.noticeEditor.backgroundColor |= officePanel.backColor & ~0xffffff;
                BitmapSprite officeBadgePanel = (BitmapSprite) officeScroll.items[1].findById(1);
                this.avatarFrame = (FrameSprite) officeBadgePanel.findById(1);
                // Each badge gets its own RGB_565 bitmap of the widget's size, drawn with the
                // empty-slot text until slot data arrives.
                this.badgeSlots = new FrameSprite[15];
                this.badgeSlots[0] = (FrameSprite) officeBadgePanel.findById(71);
                this.badgeSlots[0].pendingId = 0;
                this.badgeSlots[0].bitmap = Bitmap.createBitmap(this.badgeSlots[0].width, this.badgeSlots[0].height, Bitmap.Config.RGB_565);
                GuildPanel.drawCenteredLabel(this.badgeSlots[0].bitmap, "\u865a\u4f4d\u4ee5\u5f85", -4144960);
                this.badgeSlots[0].initFrames(false);
                // Ids 72..85 fill badges 1..14; the id minus 71 gives the index.
                for (int badgeIndex = 72; badgeIndex <= 85; ++badgeIndex) {
                    this.badgeSlots[badgeIndex - 71] = (FrameSprite) officeBadgePanel.findById(badgeIndex);
                    this.badgeSlots[badgeIndex - 71].pendingId = 0;
                    this.badgeSlots[badgeIndex - 71].bitmap = Bitmap.createBitmap(this.badgeSlots[badgeIndex - 71].width, this.badgeSlots[badgeIndex - 71].height, Bitmap.Config.RGB_565);
                    GuildPanel.drawVerticalLabel(this.badgeSlots[badgeIndex - 71].bitmap, "\u865a\u4f4d\u4ee5\u5f85", -4144960);
                    this.badgeSlots[badgeIndex - 71].initFrames(false);
                }
                this.memberList = (GridWidget) ((BitmapSprite) officeScroll.items[2].findById(1)).findById(45);
                this.rosterLists[0] = this.roster1;
                this.rosterLists[1] = this.roster2;
                this.rosterLists[2] = this.roster3;
                // Only applicant list 0 is requested here. The other lists are requested when
                // their tab is selected (getCritChance 80) or when update reopens the panel on
                // them.
                GameScene.packetSender.requestApplicants((byte) 0, (short) 0);
                Engine.sceneLoader.activateSprite(this.rootPanel, true);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws label horizontally centred on a rounded box filled with a fixed color. The box leaves
     * 2-pixel strips uncovered at the left and right edges of target. The font starts at the size
     * chosen by Engine.textSizeIndex and drops one point at a time until the label is narrower
     * than the bitmap. For example, a 100-pixel bitmap and a label measuring 120 at size 20 keep
     * shrinking the font until the measure is below 100.
     */
    private static void drawCenteredLabel(Bitmap target, String label, int fgColor) {
        Paint textPaint = new Paint();
        int fontSize = CharSelectScene.slotSizes[Engine.textSizeIndex];
        textPaint.setColor(fgColor);
        textPaint.setTextSize((float) fontSize);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setAntiAlias(true);
        while (textPaint.measureText(label) >= (float) target.getWidth()) {
            --fontSize;
            textPaint.setTextSize((float) fontSize);
        }
        // The baseline sits one pixel below the ascent, and the spare height is split evenly. With
        // ascent -15, descent 4 and a 30-pixel bitmap, textHeight is 19, the baseline is 16 and
        // textY is 16 + 5 = 21.
        short baseline = (short) ((float) (-textPaint.getFontMetrics().ascent) + 1.0f);
        Canvas canvas = new Canvas(target);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        int textHeight = (byte) Math.ceil((float) metrics.descent - (float) metrics.ascent);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(-12646841);
        RectF bgRect = new RectF(2.0f, 0.0f, (float) (target.getWidth() - 2), (float) target.getHeight());
        canvas.drawRoundRect(bgRect, 10.0f, 10.0f, textPaint);
        textPaint.setColor(fgColor);
        float textX = ((float) target.getWidth() - textPaint.measureText(label)) / 2.0f;
        float textY = (float) (baseline + (target.getHeight() - textHeight) / 2);
        canvas.drawText(label, textX, textY, textPaint);
    }

    /**
     * Writes label one character per line, top to bottom, centred in target. Each character gets
     * height / length pixels: a 120-pixel badge and a four-character name allow 30 per line, and
     * the font shrinks until ceil(descent - ascent) fits. Every character is drawn at the x that
     * centres the first character's width.
     */
    private static void drawVerticalLabel(Bitmap target, String label, int fgColor) {
        Paint textPaint = new Paint();
        int fontSize = CharSelectScene.slotSizes[Engine.textSizeIndex];
        textPaint.setTextSize((float) fontSize);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setAntiAlias(true);
        Canvas canvas = new Canvas(target);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        int textHeight = label.length();
        int availableHeight = target.getHeight() / textHeight;
        while (Math.ceil(metrics.descent - metrics.ascent) > (double) availableHeight) {
            --fontSize;
            textPaint.setTextSize((float) fontSize);
            metrics = textPaint.getFontMetrics();
        }
        int lineHeight = (int) Math.ceil(metrics.descent - metrics.ascent);
        short charWidth = (short) ((float) (target.getWidth() - textPaint.measureText(label, 0, 1)) / 2.0f);
        // First baseline: ascent plus one, plus half of the height left over after all lines. With
        // height 120, four lines of 28 and ascent -22, charY is 23 + 4 = 27.
        short charY = (short) ((float) (-textPaint.getFontMetrics().ascent) + 1.0f + (float) ((target.getHeight() - lineHeight * textHeight) / 2));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(-12646841);
        // The box spans the full width and is inset 2 pixels at the top and bottom, which is the
        // transpose of drawCenteredLabel's box.
        RectF bgRect = new RectF(0.0f, 2.0f, (float) target.getWidth(), (float) (target.getHeight() - 2));
        canvas.drawRoundRect(bgRect, 10.0f, 10.0f, textPaint);
        textPaint.setColor(fgColor);
        char[] chars = label.toCharArray();
        // Each step moves the baseline down by lineHeight and draws one character from the char
        // array.
        for (int index = 0; index < textHeight; ++index) {
            canvas.drawText(chars, index, 1, (float) charWidth, (float) charY, textPaint);
            charY = (short) (charY + lineHeight);
        }
    }

    /**
     * Closes every action menu still showing, then binds entry to the menu for the given source
     * and passes its online state. Lists 40-42 each get one fixed menu, but the slot order differs
     * from the id order: 40 uses slot 0, 41 slot 2 and 42 slot 1. For sources 43, 44 and 100-103,
     * an entry whose value is the player's own id opens no menu.
     */
    private void updateCellPanel(NamedEntry entry, short context) {
        for (int i = 0; i < this.cellPanels.length; ++i) {
            if (this.cellPanels[i] == null || !this.cellPanels[i].sprite.visible) continue;
            this.cellPanels[i].release();
        }
        switch (context) {
            case 40: {
                if (this.cellPanels[0] == null) {
                    this.cellPanels[0] = new PlayerActionMenu((short) 50, this);
                }
                // Applicant rows store online as a short, and any non-zero value counts as online.
                this.cellPanels[0].online = ((ApplicantInfo) entry).online != 0;
                this.cellPanels[0].bind(entry, null);
                break;
            }
            case 41: {
                if (this.cellPanels[2] == null) {
                    this.cellPanels[2] = new PlayerActionMenu((short) 52, this);
                }
                this.cellPanels[2].online = ((ApplicantInfo) entry).online != 0;
                this.cellPanels[2].bind(entry, null);
                break;
            }
            case 42: {
                if (this.cellPanels[1] == null) {
                    this.cellPanels[1] = new PlayerActionMenu((short) 51, this);
                }
                this.cellPanels[1].online = ((ApplicantInfo) entry).online != 0;
                this.cellPanels[1].bind(entry, null);
                break;
            }
            case 43: {
                // Sources 43 and 44 choose a slot by rank, so leader and member menus are separate
                // objects: clanRank 2 uses slot 4 with kind 54, and other ranks use slot 3 with
                // kind 53.
                if (this.player.id == entry.value) break;
                int panelIdx;
                int panelContext;
                if (this.player.clanRank == 2) {
                    panelContext = 54;
                    panelIdx = 4;
                } else {
                    panelContext = 53;
                    panelIdx = 3;
                }
                if (this.cellPanels[panelIdx] == null) {
                    this.cellPanels[panelIdx] = new PlayerActionMenu((short) panelContext, this);
                }
                this.cellPanels[panelIdx].online = ((MemberInfo) entry).online != 0;
                this.cellPanels[panelIdx].bind(entry, null);
                break;
            }
            case 44: {
                // guildRank 3 uses slot 6 with kind 56, and other ranks use slot 5 with kind 55.
                if (this.player.id == entry.value) break;
                int panelIdx;
                int panelContext;
                if (this.player.guildRank == 3) {
                    panelContext = 56;
                    panelIdx = 6;
                } else {
                    panelContext = 55;
                    panelIdx = 5;
                }
                if (this.cellPanels[panelIdx] == null) {
                    this.cellPanels[panelIdx] = new PlayerActionMenu((short) panelContext, this);
                }
                this.cellPanels[panelIdx].online = ((MemberInfo) entry).online != 0;
                this.cellPanels[panelIdx].bind(entry, null);
                break;
            }
            case 45: {
                // Player.rank picks the menu kind only when slot 11 is first created. Later calls
                // reuse that menu.
                if (this.cellPanels[11] == null) {
                    if (this.player.rank == 1) {
                        this.cellPanels[11] = new PlayerActionMenu((short) 157, this);
                    } else {
                        this.cellPanels[11] = new PlayerActionMenu((short) 147, this);
                    }
                }
                this.cellPanels[11].online = ((MemberInfo) entry).online != 0;
                this.cellPanels[11].bind(entry, null);
                break;
            }
            // Sources 100-103 are follow-up menus that getStatValue opens with the target of the
            // leader menus in slots 4 and 6.
            case 100: {
                if (this.player.id == entry.value) break;
                if (this.cellPanels[7] == null) {
                    this.cellPanels[7] = new PlayerActionMenu((short) 57, this);
                }
                this.cellPanels[7].online = ((MemberInfo) entry).online != 0;
                this.cellPanels[7].bind(entry, null);
                break;
            }
            case 101: {
                if (this.player.id == entry.value) break;
                if (this.cellPanels[9] == null) {
                    this.cellPanels[9] = new PlayerActionMenu((short) 59, this);
                }
                this.cellPanels[9].online = ((MemberInfo) entry).online != 0;
                this.cellPanels[9].bind(entry, null);
                break;
            }
            case 102: {
                if (this.player.id == entry.value) break;
                if (this.cellPanels[8] == null) {
                    this.cellPanels[8] = new PlayerActionMenu((short) 58, this);
                }
                this.cellPanels[8].online = ((MemberInfo) entry).online != 0;
                this.cellPanels[8].bind(entry, null);
                break;
            }
            case 103: {
                if (this.player.id == entry.value) break;
                if (this.cellPanels[10] == null) {
                    this.cellPanels[10] = new PlayerActionMenu((short) 60, this);
                }
                this.cellPanels[10].online = ((MemberInfo) entry).online != 0;
                this.cellPanels[10].bind(entry, null);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Removes one applicant, matched by id at offset 4, from the list whose index is byte 8; an
     * index outside 0..2 is ignored. pageCounts is decremented even if no row matches, so the next
     * page request starts one row earlier. Every row tag is read as an ApplicantInfo.
     */
    public final void removeSlotItem(byte[] data) {
        int memberId = GameConnection.readInt(data, 4);
        byte removeIndex = data[8];
        if (removeIndex < 0 || removeIndex >= this.rosterLists.length) {
            return;
        }
        GridWidget list = this.rosterLists[removeIndex];
        this.pageCounts[removeIndex]--;
        short rowCount = list.rowCount;
        for (int row = 0; row < rowCount; ++row) {
            ApplicantInfo info = (ApplicantInfo) list.cells[row][0].tag;
            if (info.value != memberId) continue;
            list.removeRow(row);
            break;
        }
    }

    /**
     * Decodes the office info reply. It holds seven ints from offset 4, member count and cap as
     * shorts at 32 and 34, two bytes at 36 and 37, four five-byte arrays at 38, 43, 48 and 53, a
     * byte at 59, and then three strings from 60. Each string takes its length times two plus two
     * bytes, so a three-character leader name at 60 puts the next string at 68.
     */
    public final void applyClanInfo(byte[] data) {
        int clanId = GameConnection.readInt(data, 4);
        int clanLevel = GameConnection.readInt(data, 8);
        int clanScore = GameConnection.readInt(data, 12);
        int clanRank = GameConnection.readInt(data, 16);
        int clanFund = GameConnection.readInt(data, 20);
        int clanWealth = GameConnection.readInt(data, 24);
        int clanPower = GameConnection.readInt(data, 28);
        short memberCount = GameConnection.readShort(data, 32);
        short maxMembers = GameConnection.readShort(data, 34);
        int leaderGender = data[36];
        int spouseLevel = data[37];
        byte[] leaderEquips = new byte[5];
        System.arraycopy(data, 38, leaderEquips, 0, 5);
        byte[] vice1Equips = new byte[5];
        System.arraycopy(data, 43, vice1Equips, 0, 5);
        byte[] vice2Equips = new byte[5];
        System.arraycopy(data, 48, vice2Equips, 0, 5);
        byte[] vice3Equips = new byte[5];
        System.arraycopy(data, 53, vice3Equips, 0, 5);
        int titleType = data[59];
        String leaderName = GameConnection.readUnicodeString(data, 60);
        short shortOffset = (short) (60 + leaderName.length() * 2 + 2);
        String familyName = GameConnection.readUnicodeString(data, shortOffset);
        shortOffset = (short) (shortOffset + familyName.length() * 2 + 2);
        String familyNotice = GameConnection.readUnicodeString(data, shortOffset);

        // A set first byte in the leader array gives tabButton1 the frames 0, gender, 7; a zero
        // byte gives gender, 7, 9.
        if (leaderEquips[0] != 0) {
            this.tabButton1.frameSequence[0] = 0;
            this.tabButton1.frameSequence[1] = (byte) leaderGender;
            this.tabButton1.frameSequence[2] = 7;
        } else {
            this.tabButton1.frameSequence[0] = (byte) leaderGender;
            this.tabButton1.frameSequence[1] = 7;
            this.tabButton1.frameSequence[2] = 9;
        }
        // titleType 0 or 1 selects the first pair of fixed title strings, and any larger value
        // selects the second pair.
        if (titleType <= 1) {
            this.leaderTitleLabel.lines[0] = "\u56fd\u738b";
            this.spouseTitleLabel.lines[0] = "\u738b\u540e";
        } else {
            this.leaderTitleLabel.lines[0] = "\u5973\u738b";
            this.spouseTitleLabel.lines[0] = "\u4eb2\u738b";
        }
        // Empty names are shown as "--". The leader check further down compares this replaced
        // value, not the raw one.
        if (leaderName.length() == 0) {
            leaderName = "--";
        }
        if (familyName.length() == 0) {
            familyName = "--";
        }
        this.leaderNameLabel.lines[0] = leaderName;
        this.spouseNameLabel.lines[0] = familyName;
        // A positive byte at 37 gives tabButton2 the frames 0, value, 7; zero or negative gives 8,
        // 9, 9.
        if (spouseLevel > 0) {
            this.tabButton2.frameSequence[0] = 0;
            this.tabButton2.frameSequence[1] = (byte) spouseLevel;
            this.tabButton2.frameSequence[2] = 7;
        } else {
            this.tabButton2.frameSequence[0] = 8;
            this.tabButton2.frameSequence[1] = 9;
            this.tabButton2.frameSequence[2] = 9;
        }
        // For each of the four arrays, a zero entry becomes frame 9 and a set entry is copied as
        // its frame. If all five are zero, the first frame becomes 8. The second and third arrays
        // go to tabButton4 and tabButton6, and the fourth goes to tabButton5.
        boolean allEmpty = true;
        for (int slot = 0; slot < 5; ++slot) {
            if (leaderEquips[slot] == 0) {
                this.tabButton3.frameSequence[slot] = 9;
            } else {
                this.tabButton3.frameSequence[slot] = leaderEquips[slot];
                allEmpty = false;
            }
        }
        if (allEmpty) {
            this.tabButton3.frameSequence[0] = 8;
        }
        allEmpty = true;
        for (int slot = 0; slot < 5; ++slot) {
            if (vice1Equips[slot] == 0) {
                this.tabButton4.frameSequence[slot] = 9;
            } else {
                this.tabButton4.frameSequence[slot] = vice1Equips[slot];
                allEmpty = false;
            }
        }
        if (allEmpty) {
            this.tabButton4.frameSequence[0] = 8;
        }
        allEmpty = true;
        for (int slot = 0; slot < 5; ++slot) {
            if (vice2Equips[slot] == 0) {
                this.tabButton6.frameSequence[slot] = 9;
            } else {
                this.tabButton6.frameSequence[slot] = vice2Equips[slot];
                allEmpty = false;
            }
        }
        if (allEmpty) {
            this.tabButton6.frameSequence[0] = 8;
        }
        allEmpty = true;
        for (int slot = 0; slot < 5; ++slot) {
            if (vice3Equips[slot] == 0) {
                this.tabButton5.frameSequence[slot] = 9;
            } else {
                this.tabButton5.frameSequence[slot] = vice3Equips[slot];
                allEmpty = false;
            }
        }
        if (allEmpty) {
            this.tabButton5.frameSequence[0] = 8;
        }
        // Each label takes one decoded value in packet order. The member count and cap are joined
        // as text, for example "12/30".
        this.guildIdLabel.lines[0] = String.valueOf(clanId);
        this.guildLevelLabel.lines[0] = String.valueOf(clanLevel);
        this.guildScoreLabel.lines[0] = String.valueOf(clanScore);
        this.guildRankLabel.lines[0] = String.valueOf(memberCount) + "/" + String.valueOf(maxMembers);
        this.guildWealthLabel.lines[0] = String.valueOf(clanRank);
        this.guildPowerLabel.lines[0] = String.valueOf(clanFund);
        this.guildPrestigeLabel.lines[0] = String.valueOf(clanWealth);
        this.guildMemberCapLabel.lines[0] = String.valueOf(clanPower);
        this.noticeEditor.setLabel(familyNotice, false);
        this.noticeText = familyNotice;
        // Only the player whose name equals the decoded leader name, ignoring case, can edit and
        // publish. getStatValue case 53 also requires player.rank to be 1.
        if (leaderName.equalsIgnoreCase(this.player.playerName)) {
            this.publishNoticeButton.touchable = true;
            this.publishNoticeButton.visible = true;
            this.publishNoticeButton.useClip = true;
            this.noticeEditor.touchable = true;
        } else {
            this.publishNoticeButton.touchable = false;
            this.publishNoticeButton.visible = false;
            this.publishNoticeButton.useClip = false;
            this.noticeEditor.touchable = false;
        }
        // When office tab 0 is on screen, the loading indicator is hidden and the notice editor's
        // parent is reset so the new values take effect there.
        if (this.rootPanel.selectedIndex == 3 && ((ScrollMenu) this.rootPanel.currentItem.topItems).selectedIndex == 0) {
            this.backButton.visible = false;
            this.backButton.updateEffect(false);
            this.noticeEditor.parent.reset();
        }
        this.infoLoaded = true;
    }

    /**
     * Rebuilds all fifteen badges from one reply. The header holds an id, then the role and gender
     * of badge 0's holder, then that holder's name. Records of [int id][byte slot type][byte
     * online][string name] follow until the end of data. Badges not named in the reply are redrawn
     * with the empty-slot text.
     */
    public final void applyBadgeSlots(byte[] data) {
        int clanId = GameConnection.readInt(data, 4);
        int selfRole = data[8];
        int selfGender = data[9];
        String selfName = GameConnection.readUnicodeString(data, 10);
        short shortOffset = (short) (10 + selfName.length() * 2 + 2);
        // A holder role of 0 or 1 selects avatar frame 3, and higher roles select frame 0.
        if (selfRole <= 1) {
            this.avatarFrame.currentFrame = 3;
            this.avatarFrame.startFrame = 3;
            this.avatarFrame.endFrame = 3;
        } else {
            this.avatarFrame.currentFrame = 0;
            this.avatarFrame.startFrame = 0;
            this.avatarFrame.endFrame = 0;
        }
        if (selfName.length() > 0) {
            // Gender 1 draws the name in the online color; any other value uses the color of the
            // empty-slot text.
            if (selfGender == 1) {
                GuildPanel.drawCenteredLabel(this.badgeSlots[0].bitmap, selfName, -45568);
            } else {
                GuildPanel.drawCenteredLabel(this.badgeSlots[0].bitmap, selfName, -4144960);
            }
            // pendingMessage shares this entry, whose value is the header id rather than a
            // per-member id.
            NamedEntry namedEntry = new NamedEntry();
            namedEntry.value = clanId;
            namedEntry.label = selfName;
            this.badgeSlots[0].tag = namedEntry;
            GuildPanel.pendingMessage = namedEntry;
        } else {
            GuildPanel.drawCenteredLabel(this.badgeSlots[0].bitmap, "\u865a\u4f4d\u4ee5\u5f85", -4144960);
            this.badgeSlots[0].tag = null;
            GuildPanel.pendingMessage = null;
        }
        int totalLen = data.length;
        // Tags 1..14 are cleared first. This lets types 8 and 9 below fill their first badge
        // before the second, and lets the untagged badges be found afterwards.
        for (int i = 1; i < this.badgeSlots.length; ++i) {
            this.badgeSlots[i].tag = null;
        }
        int offset = shortOffset;
        while (offset < totalLen) {
            int memberId = GameConnection.readInt(data, offset);
            offset += 4;
            short shortOffset2 = (short) offset;
            int slotIndex = data[shortOffset2++];
            int isOnline = data[shortOffset2++];
            String memberName = GameConnection.readUnicodeString(data, shortOffset2);
            // The offset moves past the whole record before the slot type is examined, so the
            // continue for an unknown type skips only that record.
            offset = (short) (shortOffset2 + (memberName.length() * 2 + 2));

            NamedEntry memberInfo = new NamedEntry();
            memberInfo.value = memberId;
            memberInfo.label = memberName;

            int displaySlot;
            // Types 2..13 map the same way as slotIndexMap. Types 8 and 9 take badge 11 or 13 when
            // it is free and otherwise badge 12 or 14. Type 1 and any other value are skipped,
            // because badge 0 comes from the header.
            switch (slotIndex) {
                case 2:
                    displaySlot = 1;
                    break;
                case 3:
                    displaySlot = 2;
                    break;
                case 4:
                    displaySlot = 5;
                    break;
                case 5:
                    displaySlot = 6;
                    break;
                case 6:
                    displaySlot = 3;
                    break;
                case 7:
                    displaySlot = 4;
                    break;
                case 8:
                    displaySlot = this.badgeSlots[11].tag == null ? 11 : 12;
                    break;
                case 9:
                    displaySlot = this.badgeSlots[13].tag == null ? 13 : 14;
                    break;
                case 10:
                    displaySlot = 8;
                    break;
                case 11:
                    displaySlot = 7;
                    break;
                case 12:
                    displaySlot = 9;
                    break;
                case 13:
                    displaySlot = 10;
                    break;
                default:
                    continue;
            }
            // An online byte of 1 selects the online color.
            if (isOnline == 1) {
                GuildPanel.drawVerticalLabel(this.badgeSlots[displaySlot].bitmap, memberName, -45568);
            } else {
                GuildPanel.drawVerticalLabel(this.badgeSlots[displaySlot].bitmap, memberName, -4144960);
            }
            this.badgeSlots[displaySlot].tag = memberInfo;
        }
        // Any badge still untagged gets the empty-slot text again, erasing a name drawn from an
        // earlier reply.
        for (int i = 1; i < this.badgeSlots.length; ++i) {
            if (this.badgeSlots[i].tag != null) continue;
            GuildPanel.drawVerticalLabel(this.badgeSlots[i].bitmap, "\u865a\u4f4d\u4ee5\u5f85", -4144960);
        }
        // Same as in applyClanInfo, for office tab 1.
        if (this.rootPanel.selectedIndex == 3 && ((ScrollMenu) this.rootPanel.currentItem.topItems).selectedIndex == 1) {
            this.backButton.visible = false;
            this.backButton.updateEffect(false);
            this.badgeSlots[0].parent.reset();
        }
        this.slotsLoaded = true;
    }

    /**
     * Replaces the office ranking rows. The count byte is at 4, then each row is [int id][int
     * power][byte level][byte flag][string name]. The flag is stored as the member's online value
     * and picks icon frame 0 when it is 1, otherwise 1. A count of zero or less leaves the list
     * empty.
     */
    public final void applyMemberList(byte[] data) {
        int offset = 5;
        byte memberCount = data[4];
        this.memberList.clearCells();
        if (memberCount > 0) {
            this.memberList.addCellCount(memberCount);
        }
        for (int i = 0; i < memberCount; ++i) {
            MemberInfo member = new MemberInfo();
            int memberId = GameConnection.readInt(data, offset);
            offset += 4;
            short shortOffset = (short) offset;
            int power = GameConnection.readInt(data, shortOffset);
            shortOffset = (short) (shortOffset + 4);
            byte level = data[shortOffset++];
            byte gender = data[shortOffset++];
            String memberName = GameConnection.readUnicodeString(data, shortOffset);
            shortOffset = (short) (shortOffset + (memberName.length() * 2 + 2));

            member.value = memberId;
            member.label = memberName;
            MenuItem cell = this.memberList.cells[i][0];
            cell.frameSprites = new TileMap[1];
            cell.frameImages = new CacheEntry[1];
            cell.frameSprites[0] = Engine.iconSprite;
            cell.frameStates = new byte[1];
            cell.frameStates[0] = level;
            cell.frameIndices = new byte[1];
            cell.frameIndices[0] = (byte) (gender == 1 ? 0 : 1);
            member.online = gender;
            cell.tag = member;
            this.memberList.cells[i][1].text = memberName;
            this.memberList.cells[i][2].text = String.valueOf(power);
            offset = shortOffset;
        }
        this.memberList.onEvent(0, 0, -3, 0, null);
        if (this.rootPanel.selectedIndex == 3 && ((ScrollMenu) this.rootPanel.currentItem.topItems).selectedIndex == 2) {
            this.backButton.visible = false;
            this.backButton.updateEffect(false);
            this.memberList.parent.reset();
        }
        this.rankLoaded = true;
    }

    /**
     * Header bytes 4..7 hold the row count, the list index, the append mode and the more-pages
     * flag. Rows follow from offset 8 as [string name][string detail][int id][short online][byte
     * category][byte level]. An index outside 0..2 is ignored.
     */
    public final void applyApplicantList(byte[] data) {
        this.backButton.visible = false;
        this.backButton.updateEffect(false);
        byte count = data[4];
        byte sub = data[5];
        byte appendMode = data[6];
        byte hasMore = data[7];
        if (sub < 0 || sub >= this.rosterLists.length) {
            return;
        }
        GridWidget list = this.rosterLists[sub];
        // Mode 0 replaces the list. An empty first page sets the count to -1 so the zero checks
        // elsewhere stop requesting it.
        if (appendMode == 0) {
            list.clearCells();
            this.pageCounts[sub] = 0;
            if (count == 0) {
                this.pageCounts[sub] = -1;
                return;
            }
        } else {
            list.hasLabel = false;
            if (this.pageCounts[sub] <= 0) {
                return;
            }
        }
        this.pageFlags[sub] = hasMore;
        this.pageCounts[sub] += count;
        // New rows go after the existing ones. With 20 rows present and 10 arriving, rows 20..29
        // are filled and pageCounts becomes 30.
        short startRow = list.rowCount;
        list.addCellCount(count);
        int endRow = startRow + count;
        short offset = 8;
        for (int i = startRow; i < endRow; ++i) {
            ApplicantInfo info = new ApplicantInfo();
            info.label = GameConnection.readUnicodeString(data, offset);
            offset = (short) (offset + (info.label.length() * 2 + 2));
            info.detail = GameConnection.readUnicodeString(data, offset);
            offset = (short) (offset + (info.detail.length() * 2 + 2));
            info.value = GameConnection.readInt(data, offset);
            offset = (short) (offset + 4);
            info.online = GameConnection.readShort(data, offset);
            offset = (short) (offset + 2);
            info.category = data[offset++];
            info.level = data[offset++];

            MenuItem cell = list.cells[i][0];
            cell.tag = info;
            cell.frameSprites = new TileMap[1];
            cell.frameImages = new CacheEntry[1];
            cell.frameSprites[0] = Engine.iconSprite;
            cell.frameStates = new byte[1];
            cell.frameStates[0] = info.level;
            cell.frameIndices = new byte[1];
            cell.frameIndices[0] = (byte) (info.online > 0 ? 0 : 1);
            list.cells[i][1].text = info.label;
            list.cells[i][2].text = info.detail;
        }
        list.onEvent(0, 0, -3, 0, null);
    }

    @Override
    public final byte checkHit(int code, int state, byte mode) {
        return 0;
    }

    @Override
    public final int getLength(int layer) {
        return 1;
    }

    /**
     * The whole body holds the instance lock. It returns 0 only while the layout request is
     * pending; every other path returns 1. The first call records the player and scene manager and
     * asks for layout 110, which arrives as event -31. A visible panel is handed to
     * moveSpriteToList. A hidden panel is reactivated, the shown tab's missing data is requested,
     * overlays and deferred refreshes are applied, and then it is activated.
     */
    @Override
    protected final byte update() {
        int result;
        synchronized (this) {
            if (this.openRequested) {
                result = 0;
            } else {
                if (this.rootPanel == null) {
                    this.player = GameScene.mapRenderer;
                    this.uiManager = Engine.sceneLoader;
                    this.openRequested = true;
                    Engine.requestLayout(110, (byte) 2, -31, this, (short) 0, (byte) 1, (byte) 3);
                } else if (this.rootPanel.visible) {
                    this.uiManager.moveSpriteToList(this.rootPanel);
                } else {
                    Element2.setActiveRecursive(this.rootPanel, true);
                    switch (this.rootPanel.selectedIndex) {
                        // On the applicant page, the shown list is requested only if nothing has
                        // been received for it.
                        case 0: {
                            byte tabIndex = ((ScrollMenu) this.rootPanel.currentItem.topItems).selectedIndex;
                            if (this.pageCounts[tabIndex] == 0) {
                                this.backButton.visible = true;
                                this.backButton.updateEffect(true);
                                GameScene.packetSender.requestApplicants(tabIndex, (short) 0);
                                break;
                            }
                            this.backButton.visible = false;
                            this.backButton.updateEffect(false);
                            break;
                        }
                        case 1: {
                            byte tabIndex = ((ScrollMenu) this.rootPanel.currentItem.topItems).selectedIndex;
                            // Without a clan, the overlay frame is shown and no page is asked
                            // for; the panel is attached as for any page.
                            if (this.player.clanId == 0) {
                                GuildPanel.setFrameVisible(this.clanTab, true);
                                this.backButton.visible = false;
                                this.backButton.updateEffect(false);
                                break;
                            }
                            // Clan tab 0 needs the clan profile and tab 1 the member list.
                            switch (tabIndex) {
                                case 0:
                                    if (!this.clanDetailLoaded) {
                                        this.backButton.visible = true;
                                        this.backButton.updateEffect(true);
                                        GameScene.packetSender.requestClanInfo();
                                        break;
                                    }
                                    this.backButton.visible = false;
                                    this.backButton.updateEffect(false);
                                    break;
                                case 1:
                                    if (!this.membersLoaded) {
                                        this.backButton.visible = true;
                                        this.backButton.updateEffect(true);
                                        GameScene.packetSender.requestClanMembers();
                                        break;
                                    }
                                    this.backButton.visible = false;
                                    this.backButton.updateEffect(false);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // The guild page follows the clan pattern: without a guild, the overlay
                        // frame is shown and nothing is requested.
                        case 2: {
                            byte tabIndex = ((ScrollMenu) this.rootPanel.currentItem.topItems).selectedIndex;
                            if (this.player.guildId == 0) {
                                GuildPanel.setFrameVisible(this.guildTab, true);
                                this.backButton.visible = false;
                                this.backButton.updateEffect(false);
                                break;
                            }
                            switch (tabIndex) {
                                case 0:
                                    if (!this.guildDetailLoaded) {
                                        this.backButton.visible = true;
                                        this.backButton.updateEffect(true);
                                        GameScene.packetSender.requestGuildInfo();
                                        break;
                                    }
                                    this.backButton.visible = false;
                                    this.backButton.updateEffect(false);
                                    break;
                                case 1:
                                    if (!this.applicantsLoaded) {
                                        this.backButton.visible = true;
                                        this.backButton.updateEffect(true);
                                        GameScene.packetSender.requestGuildMembers();
                                        break;
                                    }
                                    this.backButton.visible = false;
                                    this.backButton.updateEffect(false);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Office tabs 0, 1 and 2 map to requestOfficeInfo, requestOfficeSlots and
                        // requestOfficeRanking.
                        case 3:
                            switch (((ScrollMenu) this.rootPanel.currentItem.topItems).selectedIndex) {
                                case 0:
                                    if (!this.infoLoaded) {
                                        this.backButton.visible = true;
                                        this.backButton.updateEffect(true);
                                        GameScene.packetSender.requestOfficeInfo();
                                        break;
                                    }
                                    this.backButton.visible = false;
                                    this.backButton.updateEffect(false);
                                    break;
                                case 1:
                                    if (!this.slotsLoaded) {
                                        this.backButton.visible = true;
                                        this.backButton.updateEffect(true);
                                        GameScene.packetSender.requestOfficeSlots();
                                        break;
                                    }
                                    this.backButton.visible = false;
                                    this.backButton.updateEffect(false);
                                    break;
                                case 2:
                                    if (!this.rankLoaded) {
                                        this.backButton.visible = true;
                                        this.backButton.updateEffect(true);
                                        GameScene.packetSender.requestOfficeRanking();
                                        break;
                                    }
                                    this.backButton.visible = false;
                                    this.backButton.updateEffect(false);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Once a profile has loaded, its overlay is hidden again, undoing a
                    // setFrameVisible(true) from a tab check.
                    if (this.clanInfo.infoLoaded == 1) {
                        GuildPanel.setFrameVisible(this.clanTab, false);
                    }
                    if (this.guildInfo.infoLoaded == 1) {
                        GuildPanel.setFrameVisible(this.guildTab, false);
                    }
                    // apply refreshes that were deferred while the panel was hidden
                    if ((this.pendingClanRefresh & 1) > 0) {
                        this.refreshClanInfo();
                    }
                    if ((this.pendingClanRefresh & 2) > 0) {
                        this.refreshClanRoster();
                    }
                    this.pendingClanRefresh = 0;
                    if ((this.pendingGuildRefresh & 1) > 0) {
                        this.refreshGuildInfo();
                    }
                    if ((this.pendingGuildRefresh & 2) > 0) {
                        this.refreshGuildRoster();
                    }
                    this.pendingGuildRefresh = 0;
                    this.uiManager.activateSprite(this.rootPanel, true);
                }
                result = 1;
            }
        }
        return (byte) result;
    }

    /**
     * Sets the guild page's buttons for the current guild rank. Rank 3 unlocks the second button,
     * restores its caption and makes the notice field editable. The method does nothing before the
     * layout is built. The page redraws at once if it is visible; otherwise bit 1 of
     * pendingGuildRefresh is set.
     */
    public final void refreshGuildButtons() {
        if (this.rootPanel != null) {
            if (this.player.guildRank == 3) {
                this.disbandClanButton.visibleText = "\u89e3\u6563\u5e2e\u6d3e";
                this.disbandGuildButton.touchable = true;
                this.disbandGuildButton.visibleText = this.disbandGuildButton.caption;
                this.announcementField.touchable = true;
            } else {
                this.disbandClanButton.visibleText = "\u9000\u51fa\u5e2e\u6d3e";
                this.disbandGuildButton.touchable = false;
                this.disbandGuildButton.visibleText = "";
                this.announcementField.touchable = false;
            }
            if (this.rootPanel.items[2].visible) {
                this.rootPanel.items[2].refresh();
            } else {
                this.pendingGuildRefresh |= 1;
            }
        }
    }

    /**
     * Works like refreshGuildButtons, with clanRank 2 unlocking the clan page's second button and
     * notice field. The clan page index is 1, and bit 1 of pendingClanRefresh is used.
     */
    public final void refreshClanButtons() {
        if (this.rootPanel != null) {
            if (this.player.clanRank == 2) {
                this.clanDisbandButton.visibleText = "\u89e3\u6563\u5bb6\u65cf";
                this.clanLeaveButton.touchable = true;
                this.clanLeaveButton.visibleText = this.clanLeaveButton.caption;
                this.clanDescriptionField.touchable = true;
            } else {
                this.clanDisbandButton.visibleText = "\u9000\u51fa\u5bb6\u65cf";
                this.clanLeaveButton.touchable = false;
                this.clanLeaveButton.visibleText = "";
                this.clanDescriptionField.touchable = false;
            }
            if (this.rootPanel.items[1].visible) {
                this.rootPanel.items[1].refresh();
            } else {
                this.pendingClanRefresh |= 1;
            }
        }
    }

    @Override
    protected final void reset() {
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int dt) {
        return false;
    }

    @Override
    public final void release() {
    }

    /**
     * Handles taps from the panel's widgets and answers from its dialogs, keyed by action code. A
     * tap routed for rootPanel itself returns 1 and does nothing. Cases 12 and 22 without a clan
     * or guild return 0, and so does a refused case 103; every other path returns 1.
     */
    @Override
    public final int getStatValue(Element2 element, short hitAction) {
        int result = 0;
        if (element == this.rootPanel) {
            result = 1;
        } else {
            switch (hitAction) {
                case -7: {
                    // The negative codes are confirm answers to the dialogs from cases 12 and 22,
                    // and each sends one command with no payload. -7 sends 40 and -5 sends 38
                    // (from case 22); -3 sends 24 and -1 sends 22 (from case 12). The cancel codes
                    // -2, -4, -6 and -8 fall to default.
                    GameScene.packetSender.send((short) 0, (short) 40, (byte) 1, null);
                    break;
                }
                case -5: {
                    GameScene.packetSender.send((short) 0, (short) 38, (byte) 1, null);
                    break;
                }
                case -3: {
                    GameScene.packetSender.send((short) 0, (short) 24, (byte) 1, null);
                    break;
                }
                case -1: {
                    GameScene.packetSender.send((short) 0, (short) 22, (byte) 1, null);
                    break;
                }
                // Case 12: clan leaders (clanRank 2) get a confirm answering -1/-2, and other
                // members one answering -3/-4.
                case 12:
                    if (this.player.clanId != 0) {
                        if (this.player.clanRank == 2) {
                            SimpleDialog.showConfirm("\u63d0\u793a", "\u786e\u5b9a;\u53d6\u6d88", "\u4f60\u786e\u5b9a\u8981\u89e3\u6563\u5bb6\u65cf\u5417?", new short[] { -1, -2 }, this);
                            break;
                        }
                        SimpleDialog.showConfirm("\u63d0\u793a", "\u786e\u5b9a;\u53d6\u6d88", "\u4f60\u786e\u5b9a\u8981\u9000\u51fa\u5bb6\u65cf\u5417?", new short[] { -3, -4 }, this);
                        break;
                    }
                    return result;
                case 13:
                    // Only clan leaders publish. The caption goes out as command 72 in a buffer of
                    // length*2+2 bytes, and the confirmation message appears only when send
                    // returns true.
                    if (this.player.clanRank == 2) {
                        if (this.clanInfo.notice.equals(this.clanDescriptionField.caption)) {
                            SimpleDialog.showMessage("\u8b66\u544a", "\u516c\u544a\u5185\u5bb9\u6ca1\u6709\u4fee\u6539\uff0c\u65e0\u9700\u91cd\u65b0\u53d1\u5e03", (byte) 0);
                            break;
                        }
                        byte[] contentBytes = new byte[this.clanDescriptionField.caption.length() * 2 + 2];
                        GameConnection.writeUnicode(this.clanDescriptionField.caption, contentBytes, 0);
                        if (GameScene.packetSender.send((short) 0, (short) 72, (byte) 1, contentBytes)) {
                            SimpleDialog.showMessage("\u63d0\u793a", "\u516c\u544a\u53d1\u5e03\u6210\u529f", (byte) 0);
                        }
                    }
                    break;
                case 22:
                    // guildRank 3 gets a confirm answering -5/-6. Otherwise a clan leader gets one
                    // answering -7/-8, and anyone else gets only a message.
                    if (this.player.guildId != 0) {
                        if (this.player.guildRank == 3) {
                            SimpleDialog.showConfirm("\u63d0\u793a", "\u786e\u5b9a;\u53d6\u6d88", "\u4f60\u786e\u5b9a\u8981\u89e3\u6563\u5e2e\u6d3e\u5417?", new short[] { -5, -6 }, this);
                            break;
                        }
                        if (this.player.clanRank == 2) {
                            SimpleDialog.showConfirm("\u63d0\u793a", "\u786e\u5b9a;\u53d6\u6d88", "\u4f60\u786e\u5b9a\u8981\u5e26\u9886\u5bb6\u65cf\u9000\u51fa\u5e2e\u6d3e\u5417?", new short[] { -7, -8 }, this);
                            break;
                        }
                        SimpleDialog.showMessage("\u63d0\u793a", "\u53ea\u6709\u65cf\u957f\u6709\u6743\u5e26\u9886\u5bb6\u65cf\u9000\u51fa\u5e2e\u6d3e\uff0c\u4e2a\u4eba\u9000\u51fa\u5bb6\u65cf\u4e5f\u540c\u65f6\u9000\u51fa\u5e2e\u6d3e", (byte) 0);
                        break;
                    }
                    return result;
                case 23:
                    // Guild leaders publish the announcement as command 73, with the same
                    // unchanged-text check as case 13.
                    if (this.player.guildRank == 3) {
                        if (this.guildInfo.notice.equals(this.announcementField.caption)) {
                            SimpleDialog.showMessage("\u8b66\u544a", "\u516c\u544a\u5185\u5bb9\u6ca1\u6709\u4fee\u6539\uff0c\u65e0\u9700\u91cd\u65b0\u53d1\u5e03", (byte) 0);
                            break;
                        }
                        byte[] contentBytes = new byte[this.announcementField.caption.length() * 2 + 2];
                        GameConnection.writeUnicode(this.announcementField.caption, contentBytes, 0);
                        if (GameScene.packetSender.send((short) 0, (short) 73, (byte) 1, contentBytes)) {
                            SimpleDialog.showMessage("\u63d0\u793a", "\u516c\u544a\u53d1\u5e03\u6210\u529f", (byte) 0);
                        }
                    }
                    break;
                // Rows of lists 40-43 and 45 carry a NamedEntry tag, and a tap opens the matching
                // action menu. activeCells[0] is checked first, so a tap with no active row does
                // nothing.
                case 40:
                case 41:
                case 42:
                case 43:
                case 45: {
                    GridWidget list = (GridWidget) element;
                    if (list.activeCells[0] != null && list.cells[list.activeRow][0].tag != null) {
                        this.updateCellPanel((NamedEntry) list.cells[list.activeRow][0].tag, hitAction);
                    }
                    break;
                }
                // Guild roster rows are members (MemberInfo tag) or clan headers (MemberGroup
                // tag), and the class is compared exactly. A header's column 2 is underlined only
                // while its group is partly loaded. Tapping it then requests that group's members,
                // and applyGuildMembers merges the reply by group id.
                case 44: {
                    GridWidget list = (GridWidget) element;
                    if (list.activeCells[0] != null) {
                        Object itemTag = list.cells[list.activeRow][0].tag;
                        if (itemTag != null) {
                            if (itemTag.getClass() == MemberInfo.class) {
                                this.updateCellPanel((NamedEntry) list.cells[list.activeRow][0].tag, hitAction);
                                break;
                            }
                            if (list.cells[list.activeRow][2].underlined) {
                                this.backButton.visible = true;
                                this.backButton.updateEffect(true);
                                MemberGroup memberGroup = (MemberGroup) itemTag;
                                GameScene.packetSender.requestGroupMembers(memberGroup.id);
                            }
                        }
                    }
                    break;
                }
                // Closes the panel. Every loaded flag and page count returns to zero so each tab
                // is requested again on the next open. All menus are closed and the cached members
                // and groups are dropped. Profile fields such as names and notices are kept.
                case 50:
                    this.pageCounts[0] = 0;
                    this.pageCounts[1] = 0;
                    this.pageCounts[2] = 0;
                    this.pageFlags[0] = 0;
                    this.pageFlags[1] = 0;
                    this.pageFlags[2] = 0;
                    this.clanDetailLoaded = false;
                    this.guildDetailLoaded = false;
                    this.membersLoaded = false;
                    this.applicantsLoaded = false;
                    this.infoLoaded = false;
                    this.slotsLoaded = false;
                    this.rankLoaded = false;
                    Element2.setActiveRecursive(this.rootPanel, false);
                    this.uiManager.removeSprite(this.rootPanel);
                    for (int i = 0; i < this.cellPanels.length; ++i) {
                        if (this.cellPanels[i] != null && this.cellPanels[i].sprite.visible) {
                            this.cellPanels[i].release();
                        }
                    }
                    this.guildInfo.clanCount = 0;
                    for (int i = 0; i < this.guildInfo.groups.length; ++i) {
                        this.guildInfo.groups[i] = null;
                    }
                    this.guildInfo.groupCount = 0;
                    for (int i = 0; i < this.clanInfo.members.length; ++i) {
                        this.clanInfo.members[i] = null;
                    }
                    this.clanInfo.memberCount = 0;
                    break;
                // Office notice: player.rank must be 1, and the caption must differ from
                // noticeText.
                case 53:
                    if (this.player.rank == 1) {
                        if (this.noticeText.equals(this.noticeEditor.caption)) {
                            SimpleDialog.showMessage("\u8b66\u544a", "\u516c\u544a\u5185\u5bb9\u6ca1\u6709\u4fee\u6539\uff0c\u65e0\u9700\u91cd\u65b0\u53d1\u5e03", (byte) 0);
                            break;
                        }
                        if (GameScene.packetSender.publishOfficeNotice(this.noticeEditor.caption)) {
                            SimpleDialog.showMessage("\u63d0\u793a", "\u516c\u544a\u53d1\u5e03\u6210\u529f", (byte) 0);
                        }
                    }
                    break;
                // Badge ids 71..85 open the office menu with the badge's tag, which is null for an
                // empty badge, and with its slot type taken from iconIndexMap.
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 85:
                    OfficeMenu.open(element.tag, iconIndexMap[hitAction - 71]);
                    break;
                // Codes 100 and 101 come from the clan leader menu in slot 4, and 102 and 103 from
                // the guild leader menu in slot 6. Each closes that menu and opens a follow-up
                // menu on the same target.
                case 100:
                    this.cellPanels[4].release();
                    this.updateCellPanel(this.cellPanels[4].target, (short) 100);
                    break;
                case 101:
                    this.cellPanels[4].release();
                    this.updateCellPanel(this.cellPanels[4].target, (short) 101);
                    break;
                case 102:
                    this.cellPanels[6].release();
                    this.updateCellPanel(this.cellPanels[6].target, (short) 102);
                    break;
                case 103:
                    // A target whose group is the player's own clan is refused with a message, and
                    // the method returns 0.
                    if (((MemberInfo) this.cellPanels[6].target).groupId == this.player.clanId) {
                        SimpleDialog.showMessage("\u63d0\u793a", "\u76ee\u6807\u73a9\u5bb6\u662f\u5e2e\u4e3b\u5bb6\u65cf\u6210\u5458\uff0c\u8bf7\u5728\u5bb6\u65cf\u9762\u677f\u4e2d\u5c06\u5176\u9010\u51fa\u5bb6\u65cf\u5373\u53ef\uff01", (byte) 0);
                        return result;
                    }
                    this.cellPanels[6].release();
                    this.updateCellPanel(this.cellPanels[6].target, (short) 103);
                    break;
                // Codes 104-106 come from the slot 7 menu and send command 25 with [int target
                // id][byte 2, 1 or 0].
                case 104: {
                    this.cellPanels[7].release();
                    byte[] outData = new byte[5];
                    GameConnection.writeInt(this.cellPanels[7].target.value, outData, 0);
                    outData[4] = 2;
                    GameScene.packetSender.send((short) 0, (short) 25, (byte) 1, outData);
                    break;
                }
                case 105: {
                    this.cellPanels[7].release();
                    byte[] outData = new byte[5];
                    GameConnection.writeInt(this.cellPanels[7].target.value, outData, 0);
                    outData[4] = 1;
                    GameScene.packetSender.send((short) 0, (short) 25, (byte) 1, outData);
                    break;
                }
                case 106: {
                    this.cellPanels[7].release();
                    byte[] outData = new byte[5];
                    GameConnection.writeInt(this.cellPanels[7].target.value, outData, 0);
                    outData[4] = 0;
                    GameScene.packetSender.send((short) 0, (short) 25, (byte) 1, outData);
                    break;
                }
                // Codes 107-110 come from slot 8 and send command 41 with [int target id][int
                // target group][byte 3..0]; for example, 108 sends the byte 2.
                case 107: {
                    this.cellPanels[8].release();
                    byte[] outData = new byte[9];
                    GameConnection.writeInt(this.cellPanels[8].target.value, outData, 0);
                    GameConnection.writeInt((int) ((MemberInfo) this.cellPanels[8].target).groupId, outData, 4);
                    outData[8] = 3;
                    GameScene.packetSender.send((short) 0, (short) 41, (byte) 1, outData);
                    break;
                }
                case 108: {
                    this.cellPanels[8].release();
                    byte[] outData = new byte[9];
                    GameConnection.writeInt(this.cellPanels[8].target.value, outData, 0);
                    GameConnection.writeInt((int) ((MemberInfo) this.cellPanels[8].target).groupId, outData, 4);
                    outData[8] = 2;
                    GameScene.packetSender.send((short) 0, (short) 41, (byte) 1, outData);
                    break;
                }
                case 109: {
                    this.cellPanels[8].release();
                    byte[] outData = new byte[9];
                    GameConnection.writeInt(this.cellPanels[8].target.value, outData, 0);
                    GameConnection.writeInt((int) ((MemberInfo) this.cellPanels[8].target).groupId, outData, 4);
                    outData[8] = 1;
                    GameScene.packetSender.send((short) 0, (short) 41, (byte) 1, outData);
                    break;
                }
                case 110: {
                    this.cellPanels[8].release();
                    byte[] outData = new byte[9];
                    GameConnection.writeInt(this.cellPanels[8].target.value, outData, 0);
                    GameConnection.writeInt((int) ((MemberInfo) this.cellPanels[8].target).groupId, outData, 4);
                    outData[8] = 0;
                    GameScene.packetSender.send((short) 0, (short) 41, (byte) 1, outData);
                    break;
                }
                // Code 111 (slot 10) sends command 39 with the target's group id, and 112 (slot 9)
                // sends command 23 with the target's id.
                case 111: {
                    this.cellPanels[10].release();
                    GameScene.packetSender.sendPacketWithInt((short) 0, (short) 39, (byte) 1, ((MemberInfo) this.cellPanels[10].target).groupId);
                    break;
                }
                case 112: {
                    this.cellPanels[9].release();
                    GameScene.packetSender.sendPacketWithInt((short) 0, (short) 23, (byte) 1, this.cellPanels[9].target.value);
                    break;
                }
                default:
                    break;
            }
            result = 1;
        }
        return result;
    }

    @Override
    public final int getTeamId(Element2 sprite) {
        return 1;
    }

    @Override
    public final int getHitChance(Element2 element, short action) {
        return 0;
    }

    /**
     * For lists 40-42, stores maxScrollY when the last page reported more rows and 0 otherwise.
     * getDefense reads a negative stored value as leave to load more. Always returns 0.
     */
    @Override
    public final int getDamageRange(Element2 element, short action, int scrollY, int maxScrollY) {
        if (action >= 40 && action <= 42) {
            short slot = (short) (action - 40);
            this.scrollOffsets[slot] = 0;
            if (this.pageFlags[slot] == 1) {
                this.scrollOffsets[slot] = maxScrollY;
            }
        }
        return 0;
    }

    @Override
    public final int getDefense(Element2 sprite, short state) {
        // For lists 40-42, when the list is scrolled exactly to its end, the next page is
        // requested from pageCounts and a fixed label is shown. hasLabel stops repeated requests
        // until applyApplicantList clears it on the next page.
        if (state >= 40 && state <= 42) {
            short slot = (short) (state - 40);
            if (sprite == this.rosterLists[slot]) {
                GridWidget list = (GridWidget) sprite;
                // request the next page once the list is scrolled to its end
                if (this.scrollOffsets[slot] < 0 && list.scrollX == list.totalRowsHeight - list.viewHeight && !list.hasLabel) {
                    GameScene.packetSender.requestApplicants((byte) slot, this.pageCounts[slot]);
                    list.setLabel("\u52a0\u8f7d\u4e2d..");
                    list.hasLabel = true;
                }
            }
        }
        return 0;
    }

    @Override
    public final int getSpeed(Element2 element, short action) {
        return 0;
    }

    @Override
    public final int getSlotValue(Panel panel, short slotId) {
        return 0;
    }

    /**
     * Reacts to tab changes. Codes 80-83 carry the tab ScrollMenu of pages 0-3 and request the
     * newly selected tab's data if it is missing. Code 110 runs the same checks for whatever
     * rootPanel currently shows. Unlike update, this only switches the loading indicator on, never
     * off. Always returns 0.
     */
    @Override
    public final int getCritChance(Element2 element, short context) {
        switch (context) {
            case 80: {
                byte tabIndex = ((ScrollMenu) element).selectedIndex;
                if (this.pageCounts[tabIndex] == 0) {
                    this.backButton.visible = true;
                    this.backButton.updateEffect(true);
                    GameScene.packetSender.requestApplicants(tabIndex, (short) 0);
                }
                break;
            }
            case 81: {
                byte tabIndex = ((ScrollMenu) element).selectedIndex;
                // Without a clan, the overlay frame is shown and nothing is requested; the guild
                // case below does the same.
                if (this.player.clanId == 0) {
                    GuildPanel.setFrameVisible(this.clanTab, true);
                    break;
                }
                switch (tabIndex) {
                    case 0:
                        if (!this.clanDetailLoaded) {
                            this.backButton.visible = true;
                            this.backButton.updateEffect(true);
                            GameScene.packetSender.requestClanInfo();
                        }
                        break;
                    case 1:
                        if (!this.membersLoaded) {
                            this.backButton.visible = true;
                            this.backButton.updateEffect(true);
                            GameScene.packetSender.requestClanMembers();
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 82: {
                byte tabIndex = ((ScrollMenu) element).selectedIndex;
                if (this.player.guildId == 0) {
                    GuildPanel.setFrameVisible(this.guildTab, true);
                    break;
                }
                switch (tabIndex) {
                    case 0:
                        if (!this.guildDetailLoaded) {
                            this.backButton.visible = true;
                            this.backButton.updateEffect(true);
                            GameScene.packetSender.requestGuildInfo();
                        }
                        break;
                    case 1:
                        if (!this.applicantsLoaded) {
                            this.backButton.visible = true;
                            this.backButton.updateEffect(true);
                            GameScene.packetSender.requestGuildMembers();
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 83:
                switch (((ScrollMenu) element).selectedIndex) {
                    case 0:
                        if (!this.infoLoaded) {
                            this.backButton.visible = true;
                            this.backButton.updateEffect(true);
                            GameScene.packetSender.requestOfficeInfo();
                        }
                        break;
                    case 1:
                        if (!this.slotsLoaded) {
                            this.backButton.visible = true;
                            this.backButton.updateEffect(true);
                            GameScene.packetSender.requestOfficeSlots();
                        }
                        break;
                    case 2:
                        if (!this.rankLoaded) {
                            this.backButton.visible = true;
                            this.backButton.updateEffect(true);
                            GameScene.packetSender.requestOfficeRanking();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 110:
                switch (this.rootPanel.selectedIndex) {
                    case 0: {
                        byte tabIndex = ((ScrollMenu) this.rootPanel.currentItem.topItems).selectedIndex;
                        if (this.pageCounts[tabIndex] == 0) {
                            this.backButton.visible = true;
                            this.backButton.updateEffect(true);
                            GameScene.packetSender.requestApplicants(tabIndex, (short) 0);
                        }
                        break;
                    }
                    case 1: {
                        byte tabIndex = ((ScrollMenu) this.rootPanel.currentItem.topItems).selectedIndex;
                        if (this.player.clanId == 0) {
                            GuildPanel.setFrameVisible(this.clanTab, true);
                            break;
                        }
                        switch (tabIndex) {
                            case 0:
                                if (!this.clanDetailLoaded) {
                                    this.backButton.visible = true;
                                    this.backButton.updateEffect(true);
                                    GameScene.packetSender.requestClanInfo();
                                }
                                break;
                            case 1:
                                if (!this.membersLoaded) {
                                    this.backButton.visible = true;
                                    this.backButton.updateEffect(true);
                                    GameScene.packetSender.requestClanMembers();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 2: {
                        byte tabIndex = ((ScrollMenu) this.rootPanel.currentItem.topItems).selectedIndex;
                        if (this.player.guildId == 0) {
                            GuildPanel.setFrameVisible(this.guildTab, true);
                            break;
                        }
                        switch (tabIndex) {
                            case 0:
                                if (!this.guildDetailLoaded) {
                                    this.backButton.visible = true;
                                    this.backButton.updateEffect(true);
                                    GameScene.packetSender.requestGuildInfo();
                                }
                                break;
                            case 1:
                                if (!this.applicantsLoaded) {
                                    this.backButton.visible = true;
                                    this.backButton.updateEffect(true);
                                    GameScene.packetSender.requestGuildMembers();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 3:
                        switch (((ScrollMenu) this.rootPanel.currentItem.topItems).selectedIndex) {
                            case 0:
                                if (!this.infoLoaded) {
                                    this.backButton.visible = true;
                                    this.backButton.updateEffect(true);
                                    GameScene.packetSender.requestOfficeInfo();
                                }
                                break;
                            case 1:
                                if (!this.slotsLoaded) {
                                    this.backButton.visible = true;
                                    this.backButton.updateEffect(true);
                                    GameScene.packetSender.requestOfficeSlots();
                                }
                                break;
                            case 2:
                                if (!this.rankLoaded) {
                                    this.backButton.visible = true;
                                    this.backButton.updateEffect(true);
                                    GameScene.packetSender.requestOfficeRanking();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Hiding unlinks the frame from its sibling list, and showing links it back between its old
     * neighbours, which the frame still holds. Nothing happens unless visibility actually changes.
     */
    private static void setFrameVisible(AnimSprite frame, boolean visible) {
        if (frame.visible != visible) {
            Element2.setActiveRecursive(frame, visible);
            if (visible) {
                // Both branches dereference frame.next, so the frame must have a following
                // sibling.
                Element2 head = (Element2) frame.next.prev;
                if (head != frame) {
                    frame.next.prev = frame;
                    if (head != null) {
                        head.next = frame;
                    }
                }
            } else {
                frame.next.prev = frame.prev;
                if (frame.prev != null) {
                    frame.prev.next = frame.next;
                }
                if (frame.parent.focusedItem == frame) {
                    frame.parent.focusedItem = null;
                }
            }
        }
    }

    /**
     * Rewrites only the member count label, for example "12/30". While the panel is hidden, it
     * sets bit 1 to ask for a full profile refresh instead.
     */
    private void refreshClanCount() {
        if (!this.rootPanel.visible) {
            this.pendingClanRefresh |= 1;
        } else {
            this.clanCountLabel.lines[0] = String.valueOf(this.clanInfo.memberCount) + "/" + String.valueOf(this.clanInfo.memberLimit);
            if (this.clanCountLabel.visible) {
                this.rootPanel.items[1].refresh();
            }
        }
    }

    /**
     * Copies clanInfo into the clan profile labels, showing a fixed string instead of the number
     * for a negative rank. The page redraws only when it is the selected page; while the panel is
     * hidden, bit 1 is set instead.
     */
    private void refreshClanInfo() {
        if (!this.rootPanel.visible) {
            this.pendingClanRefresh |= 1;
        } else {
            this.clanNameLabel.lines[0] = this.clanInfo.name;
            this.clanIdLabel.lines[0] = String.valueOf(this.clanInfo.level);
            if (this.clanInfo.rank < 0) {
                this.clanRankLabel.lines[0] = "\u672a\u6392\u540d";
            } else {
                this.clanRankLabel.lines[0] = String.valueOf(this.clanInfo.rank);
            }
            this.clanCountLabel.lines[0] = String.valueOf(this.clanInfo.memberCount) + "/" + String.valueOf(this.clanInfo.memberLimit);
            this.clanScoreLabel.lines[0] = String.valueOf(this.clanInfo.score);
            this.clanFundLabel.lines[0] = String.valueOf(this.clanInfo.fund) + "/" + String.valueOf(this.clanInfo.fundLimit);
            this.clanDescriptionField.setLabel(this.clanInfo.notice, false);
            if (this.rootPanel.selectedIndex == 1) {
                this.rootPanel.items[1].refresh();
            }
        }
    }

    /**
     * Fixed-layout reply: name at 4 and title at 22, both trimmed; short id and level at 40 and
     * 42; ints for score, fund and fund cap at 44, 48 and 52; member count and cap bytes at 56 and
     * 57; short rank at 58; and the untrimmed notice from 60. It marks the clan loaded, hides the
     * overlay, then refreshes the buttons and labels.
     */
    public final void applyClanDetail(byte[] data) {
        this.backButton.visible = false;
        this.backButton.updateEffect(false);
        this.clanInfo.name = GameConnection.readUnicodeString(data, 4).trim();
        this.clanInfo.title = GameConnection.readUnicodeString(data, 22).trim();
        this.clanInfo.id = GameConnection.readShort(data, 40);
        this.clanInfo.level = GameConnection.readShort(data, 42);
        this.clanInfo.score = GameConnection.readInt(data, 44);
        this.clanInfo.fund = GameConnection.readInt(data, 48);
        this.clanInfo.fundLimit = GameConnection.readInt(data, 52);
        this.clanInfo.memberCount = data[56];
        this.clanInfo.memberLimit = data[57];
        this.clanInfo.rank = GameConnection.readShort(data, 58);
        this.clanInfo.notice = GameConnection.readUnicodeString(data, 60);
        this.clanInfo.notice.length();
        this.clanInfo.infoLoaded = 1;
        this.clanDetailLoaded = true;
        GuildPanel.setFrameVisible(this.clanTab, false);
        this.refreshClanButtons();
        this.refreshClanInfo();
    }

    /**
     * Same scheme as applyClanDetail with contribution and its cap at 48 and 52, fund and fund cap
     * at 56 and 60, clan count and cap bytes at 64 and 65, the rank at 66 and the notice from 68.
     */
    public final void applyGuildDetail(byte[] data) {
        this.backButton.visible = false;
        this.backButton.updateEffect(false);
        this.guildInfo.name = GameConnection.readUnicodeString(data, 4).trim();
        this.guildInfo.title = GameConnection.readUnicodeString(data, 22).trim();
        this.guildInfo.id = GameConnection.readShort(data, 40);
        this.guildInfo.level = GameConnection.readShort(data, 42);
        this.guildInfo.score = GameConnection.readInt(data, 44);
        this.guildInfo.contribution = GameConnection.readInt(data, 48);
        this.guildInfo.contributionLimit = GameConnection.readInt(data, 52);
        this.guildInfo.fund = GameConnection.readInt(data, 56);
        this.guildInfo.fundLimit = GameConnection.readInt(data, 60);
        this.guildInfo.clanCount = data[64];
        this.guildInfo.clanLimit = data[65];
        this.guildInfo.rank = GameConnection.readShort(data, 66);
        this.guildInfo.notice = GameConnection.readUnicodeString(data, 68);
        this.clanInfo.notice.length();
        this.guildInfo.infoLoaded = 1;
        this.guildDetailLoaded = true;
        this.refreshGuildButtons();
        GuildPanel.setFrameVisible(this.guildTab, false);
        this.refreshGuildInfo();
    }

    /**
     * Applies one office change: [int id][byte slot type][byte occupied], then a name if occupied
     * is 1. Type 14 removes that id from the ranking list once it is loaded. Other types change
     * badges only after the badge tab has loaded; earlier changes are covered by that tab's first
     * request.
     */
    public final void applySlotUpdate(byte[] packet) {
        int memberId = GameConnection.readInt(packet, 4);
        byte slotType = packet[8];
        byte occupied = packet[9];
        String memberName;
        if (occupied == 1) {
            memberName = GameConnection.readUnicodeString(packet, 10);
        } else {
            memberName = null;
        }

        if (slotType == 14) {
            if (this.rankLoaded) {
                MenuItem[][] cells = this.memberList.cells;
                for (int index = 0; index < this.memberList.rowCount; ++index) {
                    if (((MemberInfo) cells[index][0].tag).value == memberId) {
                        this.memberList.removeRow(index);
                        return;
                    }
                }
                return;
            }
        } else if (this.slotsLoaded) {
            // Type 1 marks the office info tab stale so it is fetched again. Vacating it also
            // empties badge 0 and pendingMessage, while taking it draws nothing here.
            if (slotType == 1) {
                this.infoLoaded = false;
                if (occupied == 0) {
                    this.badgeSlots[0].tag = null;
                    GuildPanel.pendingMessage = null;
                    GuildPanel.drawCenteredLabel(this.badgeSlots[0].bitmap, "\u865a\u4f4d\u4ee5\u5f85", -4144960);
                }
            } else if (slotType < 0 || slotType >= this.slotIndexMap.length) {
                return;
            } else if (slotType != 8 && slotType != 9) {
                byte badgeIdx = this.slotIndexMap[slotType];
                if (occupied == 0) {
                    this.badgeSlots[badgeIdx].tag = null;
                    GuildPanel.drawVerticalLabel(this.badgeSlots[badgeIdx].bitmap, "\u865a\u4f4d\u4ee5\u5f85", -4144960);
                } else {
                    NamedEntry namedEntry = new NamedEntry();
                    namedEntry.value = memberId;
                    namedEntry.label = memberName;
                    this.badgeSlots[badgeIdx].tag = namedEntry;
                    GuildPanel.drawVerticalLabel(this.badgeSlots[badgeIdx].bitmap, memberName, -45568);
                }
            } else {
                // slot types 8 and 9 each own two neighbouring badge slots
                int badgeIdx = this.slotIndexMap[slotType];
                // Vacating clears whichever of the two badges holds this id. Filling takes the
                // first free badge; when both are taken, the update is dropped.
                if (occupied == 0) {
                    if (this.badgeSlots[badgeIdx].tag != null && ((NamedEntry) this.badgeSlots[badgeIdx].tag).value == memberId) {
                        this.badgeSlots[badgeIdx].tag = null;
                        GuildPanel.drawVerticalLabel(this.badgeSlots[badgeIdx].bitmap, "\u865a\u4f4d\u4ee5\u5f85", -4144960);
                    } else {
                        badgeIdx++;
                        if (this.badgeSlots[badgeIdx].tag != null && ((NamedEntry) this.badgeSlots[badgeIdx].tag).value == memberId) {
                            this.badgeSlots[badgeIdx].tag = null;
                            GuildPanel.drawVerticalLabel(this.badgeSlots[badgeIdx].bitmap, "\u865a\u4f4d\u4ee5\u5f85", -4144960);
                        }
                    }
                } else {
                    NamedEntry namedEntry = new NamedEntry();
                    namedEntry.value = memberId;
                    namedEntry.label = memberName;
                    if (this.badgeSlots[badgeIdx].tag == null) {
                        this.badgeSlots[badgeIdx].tag = namedEntry;
                        GuildPanel.drawVerticalLabel(this.badgeSlots[badgeIdx].bitmap, memberName, -45568);
                    } else {
                        badgeIdx++;
                        if (this.badgeSlots[badgeIdx].tag == null) {
                            this.badgeSlots[badgeIdx].tag = namedEntry;
                            GuildPanel.drawVerticalLabel(this.badgeSlots[badgeIdx].bitmap, memberName, -45568);
                        }
                    }
                }
            }
        }
    }

    /**
     * Header: short clan id at 4, online count at 6, and member count at 7, which must be 0..28 or
     * the reply is ignored. Records start at 8 as [int id][int contribution][byte clan role][byte
     * guild role][byte level][byte online][string name]. Entries past the count are set to null so
     * sortLeadersFirst stops there.
     */
    public final void applyClanMembers(byte[] data) {
        this.backButton.visible = false;
        this.backButton.updateEffect(false);
        if (data[7] < 0 || data[7] > this.clanInfo.members.length) {
            return;
        }
        this.clanInfo.id = GameConnection.readShort(data, 4);
        this.clanInfo.onlineCount = data[6];
        int offset = 8;
        this.clanInfo.memberCount = data[7];
        for (int i = 0; i < this.clanInfo.memberCount; ++i) {
            MemberInfo member = new MemberInfo();
            member.groupId = this.clanInfo.id;
            member.value = GameConnection.readInt(data, offset);
            offset += 4;
            short shortOffset = (short) offset;
            member.contribution = GameConnection.readInt(data, shortOffset);
            shortOffset = (short) (shortOffset + 4);
            member.clanRole = data[shortOffset++];
            member.guildRole = data[shortOffset++];
            member.level = data[shortOffset++];
            member.online = data[shortOffset++];
            member.label = GameConnection.readUnicodeString(data, shortOffset);
            offset = (short) (shortOffset + (member.label.length() * 2 + 2));
            this.clanInfo.members[i] = member;
        }
        for (int i = this.clanInfo.memberCount; i < this.clanInfo.members.length; ++i) {
            this.clanInfo.members[i] = null;
        }
        GuildPanel.sortLeadersFirst(this.clanInfo.members);
        this.clanInfo.membersLoaded = 1;
        this.membersLoaded = true;
        this.refreshClanRoster();
    }

    /**
     * One reply per clan group: name at 4, short id at 22, member count at 24, loaded count at 26
     * and the guild's clan count at 27, then records from 28 in the clan-member layout. A group
     * with a known id replaces the stored one; otherwise it is appended if a place is free. The
     * reply is ignored unless 0 <= loaded <= members <= 28.
     */
    public final void applyGuildMembers(byte[] data) {
        int offset = 28;
        MemberGroup group = new MemberGroup();
        group.members = new MemberInfo[28];
        group.name = GameConnection.readUnicodeString(data, 4);
        group.id = GameConnection.readShort(data, 22);
        group.memberCount = data[24];
        group.loadedCount = data[26];
        if (group.memberCount < 0 || group.memberCount > group.members.length || group.loadedCount < 0 || group.loadedCount > group.memberCount) {
            return;
        }
        this.guildInfo.clanCount = data[27];
        boolean found = false;
        for (int i = 0; i < this.guildInfo.groupCount; ++i) {
            if (this.guildInfo.groups[i].id != group.id) continue;
            this.guildInfo.groups[i] = group;
            found = true;
            break;
        }
        if (!found) {
            if (this.guildInfo.groupCount >= this.guildInfo.groups.length) {
                return;
            }
            this.guildInfo.groups[this.guildInfo.groupCount++] = group;
        }
        for (int i = 0; i < group.loadedCount; ++i) {
            MemberInfo member = new MemberInfo();
            member.groupId = group.id;
            member.value = GameConnection.readInt(data, offset);
            offset += 4;
            short shortOffset = (short) offset;
            member.contribution = GameConnection.readInt(data, shortOffset);
            shortOffset = (short) (shortOffset + 4);
            member.clanRole = data[shortOffset++];
            member.guildRole = data[shortOffset++];
            member.level = data[shortOffset++];
            member.online = data[shortOffset++];
            member.label = GameConnection.readUnicodeString(data, shortOffset);
            offset = (short) (shortOffset + (member.label.length() * 2 + 2));
            group.members[i] = member;
        }
        for (int i = group.loadedCount; i < group.memberCount; ++i) {
            group.members[i] = null;
        }
        GuildPanel.sortLeadersFirst(group.members);
        this.guildInfo.membersLoaded = 1;
        this.applicantsLoaded = true;
        // The roster is rebuilt only once as many groups are stored as the guild has clans. With
        // three clans, the first two replies only store their groups.
        if (this.guildInfo.clanCount == this.guildInfo.groupCount) {
            this.backButton.visible = false;
            this.backButton.updateEffect(false);
            this.refreshGuildRoster();
        }
    }

    /**
     * Join record: id and contribution ints at 4 and 8, role, level and online bytes at 12..15,
     * name at 16, and short group and guild ids at 34 and 36. When the id is the player's own, the
     * player's clan and guild ids are set and both ranks become 0. The chat line reports a clan
     * join when the group is the player's clan, otherwise a guild join.
     */
    public final void onMemberJoined(byte[] data) {
        MemberInfo member = new MemberInfo();
        member.value = GameConnection.readInt(data, 4);
        member.contribution = GameConnection.readInt(data, 8);
        member.clanRole = data[12];
        member.guildRole = data[13];
        member.level = data[14];
        member.online = data[15];
        member.label = GameConnection.readUnicodeString(data, 16).trim();
        member.groupId = GameConnection.readShort(data, 34);
        short guildId = GameConnection.readShort(data, 36);
        if (member.value == this.player.id) {
            this.player.guildId = guildId;
            this.player.guildRank = 0;
            this.player.clanId = member.groupId;
            this.player.clanRank = 0;
        }
        if (member.groupId == this.player.clanId) {
            this.player.player.sendChatMessage("\"" + member.label + "\"\u52a0\u5165\u5bb6\u65cf", 3);
        } else {
            this.player.player.sendChatMessage("\"" + member.label + "\"\u52a0\u5165\u5e2e\u6d3e", 3);
        }
        // The new member is appended and the array re-sorted, so online members stay in front.
        if (member.groupId == this.clanInfo.id && this.clanInfo.memberCount < this.clanInfo.members.length) {
            this.clanInfo.members[this.clanInfo.memberCount] = member;
            this.clanInfo.memberCount++;
            GuildPanel.sortLeadersFirst(this.clanInfo.members);
            this.refreshClanRoster();
        }
        if (this.guildInfo.groupCount > 0) {
            for (int i = 0; i < this.guildInfo.groupCount; ++i) {
                if (this.guildInfo.groups[i].id != member.groupId) continue;
                MemberGroup grp = this.guildInfo.groups[i];
                if (grp.memberCount < 0 || grp.memberCount >= grp.members.length) break;
                grp.members[grp.memberCount] = member;
                grp.memberCount++;
                // loadedCount grows only when the group was fully loaded. With 5 of 5 loaded the
                // group becomes 6 of 6, but 3 of 5 becomes 3 of 6 and its header keeps the
                // underlined text.
                if (grp.loadedCount == grp.memberCount - 1) grp.loadedCount++;
                GuildPanel.sortLeadersFirst(grp.members);
                this.refreshGuildRoster();
                break;
            }
        }
        // Runs for every join, even into another group, and may only set a pending bit.
        this.refreshClanCount();
    }

    /**
     * Layout [int id][short group id][string name] at 4, 8 and 10. When the player's own id leaves
     * the player's clan, both profiles are cleared and all ids and ranks are zeroed. Otherwise the
     * member is removed from the clan list and from the matching guild group, and later entries
     * shift down one place.
     */
    public final void onMemberLeft(byte[] data) {
        int memberId = GameConnection.readInt(data, 4);
        short groupId = GameConnection.readShort(data, 8);
        String memberName = GameConnection.readUnicodeString(data, 10);
        if (groupId != this.clanInfo.id || memberId != this.player.id) {
            if (groupId == this.clanInfo.id) {
                this.player.player.sendChatMessage("\"" + memberName + "\"\u9000\u51fa\u4e86\u5bb6\u65cf", 3);
            } else {
                this.player.player.sendChatMessage("\"" + memberName + "\"\u9000\u51fa\u4e86\u5e2e\u4f1a", 3);
            }
            if (groupId == this.clanInfo.id) {
                for (int i = 0; i < this.clanInfo.memberCount; ++i) {
                    if (this.clanInfo.members[i].value != memberId) continue;
                    this.clanInfo.memberCount--;
                    for (int j = i; j < this.clanInfo.members.length - 1; ++j) {
                        this.clanInfo.members[j] = this.clanInfo.members[j + 1];
                    }
                    this.clanInfo.members[this.clanInfo.members.length - 1] = null;
                    this.refreshClanCount();
                    this.refreshClanRoster();
                    break;
                }
            }
            for (int i = 0; i < this.guildInfo.groupCount; ++i) {
                if (this.guildInfo.groups[i].id != groupId) continue;
                MemberGroup grp = this.guildInfo.groups[i];
                for (int j = 0; j < grp.members.length; ++j) {
                    if (grp.members[j] == null || grp.members[j].value != memberId) continue;
                    grp.memberCount--;
                    grp.loadedCount--;
                    for (int k = j; k < grp.members.length - 1; ++k) {
                        grp.members[k] = grp.members[k + 1];
                    }
                    grp.members[grp.members.length - 1] = null;
                    break;
                }
                // The roster is rebuilt for the matching group even when the member was not found
                // in it.
                this.refreshGuildRoster();
                return;
            }
            return;
        }
        this.clearClanState();
        this.clearGuildState();
        this.player.guildRank = 0;
        this.player.clanRank = 0;
        this.player.guildId = 0;
        this.player.clanId = 0;
        this.player.player.sendChatMessage("\u4f60\u9000\u51fa\u4e86\u5bb6\u65cf", 3);
    }

    /**
     * Short group id at 6 and group name from 8. When the departing group is the player's own
     * clan, only the guild profile is cleared. Otherwise that group is removed, both counts drop
     * by one, and the count label is updated or deferred.
     */
    public final void onMemberDismissed(byte[] data) {
        short groupId = GameConnection.readShort(data, 6);
        String groupName = GameConnection.readUnicodeString(data, 8);
        this.player.player.sendChatMessage("\"" + groupName + "\"\u5bb6\u65cf\u79bb\u5f00\u4e86\u6211\u5e2e", 3);
        if (groupId != this.clanInfo.id) {
            for (int i = 0; i < this.guildInfo.groupCount; ++i) {
                if (this.guildInfo.groups[i].id != groupId) continue;
                this.guildInfo.clanCount--;
                this.guildInfo.groupCount--;
                for (int j = i; j < this.guildInfo.groups.length - 1; ++j) {
                    this.guildInfo.groups[j] = this.guildInfo.groups[j + 1];
                }
                this.guildInfo.groups[this.guildInfo.groups.length - 1] = null;
                this.refreshGuildRoster();
                if (!this.rootPanel.visible) {
                    this.pendingGuildRefresh |= 1;
                    return;
                }
                this.memberCountLabel.lines[0] = String.valueOf(this.guildInfo.clanCount) + "/" + String.valueOf(this.guildInfo.clanLimit);
                if (this.memberCountLabel.visible) {
                    this.rootPanel.items[2].refresh();
                }
                return;
            }
            return;
        }
        this.clearGuildState();
    }

    /**
     * Changes one clan member's role and its row text. Because refreshClanRoster writes rows in
     * clanInfo.members order, row i belongs to members[i], and the change is made on the stored
     * member itself. The parent is invalidated only while the list is visible.
     */
    public final void onMemberRankChanged(byte[] data) {
        int memberId = GameConnection.readInt(data, 4);
        short newRank = GameConnection.readShort(data, 8);
        if (newRank < 0 || newRank >= GuildPanel.clanRoleTitles.length) {
            return;
        }
        int i = 0;
        while (i < this.clanInfo.memberCount) {
            if (this.clanInfo.members[i].value != memberId) {
                i++;
                continue;
            }
            this.clanInfo.members[i].clanRole = (byte) newRank;
            this.clanMemberList.cells[i][2].text = GuildPanel.clanRoleTitles[newRank];
            if (this.clanMemberList.visible) {
                ScrollContainer sc = this.clanMemberList.parent;
                short leftBound = this.clanMemberList.originX;
                short topBound = this.clanMemberList.contentY;
                short width = this.clanMemberList.width;
                short height = this.clanMemberList.height;
                sc.invalidate();
            }
            break;
        }
    }

    /**
     * Searches roster4 for the member's row and changes its guild role. The row tag is the same
     * MemberInfo stored in guildInfo.groups, so the new role survives later roster rebuilds.
     */
    public final void onMemberTitleChanged(byte[] data) {
        int memberId = GameConnection.readInt(data, 4);
        short newTitle = GameConnection.readShort(data, 8);
        GameConnection.readShort(data, 10);
        if (newTitle < 0 || newTitle >= guildRoleTitles.length) {
            return;
        }
        for (int i = 0; i < this.roster4.rowCount; ++i) {
            Object tag = this.roster4.cells[i][0].tag;
            if (tag == null || tag.getClass() != MemberInfo.class) continue;
            MemberInfo info = (MemberInfo) tag;
            if (info.value != memberId) continue;
            info.guildRole = (byte) newTitle;
            this.roster4.cells[i][2].text = guildRoleTitles[newTitle];
            if (this.roster4.visible) {
                ScrollContainer sc = this.roster4.parent;
                short lb = this.roster4.originX;
                short tb = this.roster4.contentY;
                short w = this.roster4.width;
                short h = this.roster4.height;
                sc.invalidate();
            }
            return;
        }
    }

    /**
     * Returns the title, or an empty string when role is out of range, for example clan role 5.
     */
    private static String roleTitle(String[] titles, int role) {
        return role >= 0 && role < titles.length ? titles[role] : "";
    }

    // moves online members in front of offline ones, keeping their order
    private static void sortLeadersFirst(MemberInfo[] members) {
        // Stops at the first null entry. Each entry whose online value is exactly 1 moves left
        // past the offline entries before it: online flags 0,1,0,1 on a,b,c,d become b,d,a,c.
        for (int i = 1; i < members.length && members[i] != null; ++i) {
            if (members[i].online != 1) continue;
            for (int j = i; j > 0 && members[j - 1].online != 1; --j) {
                MemberInfo temp = members[j];
                members[j] = members[j - 1];
                members[j - 1] = temp;
            }
        }
    }

    /**
     * Resets the clan profile to the constructor's values, locks the notice field and shows the
     * no-clan overlay, then redraws or defers through the refresh methods. It touches widgets, so
     * the layout must already be built.
     */
    public final void clearClanState() {
        this.clanDetailLoaded = false;
        this.clanInfo.name = "";
        this.clanInfo.title = " ";
        this.clanInfo.id = 0;
        this.clanInfo.level = 0;
        this.clanInfo.score = 0;
        this.clanInfo.fund = 0;
        this.clanInfo.fundLimit = 0;
        this.clanInfo.memberCount = 0;
        this.clanInfo.memberLimit = 0;
        this.clanInfo.rank = 0;
        this.clanInfo.notice = "";
        this.clanInfo.membersLoaded = 0;
        this.clanInfo.infoLoaded = 0;
        for (int i = 0; i < this.clanInfo.members.length; ++i) {
            this.clanInfo.members[i] = null;
        }
        this.clanDescriptionField.touchable = false;
        GuildPanel.setFrameVisible(this.clanTab, true);
        this.refreshClanInfo();
        this.refreshClanRoster();
    }

    /**
     * Same reset for the guild profile, except that the name becomes a fixed non-empty string
     * rather than an empty one.
     */
    public final void clearGuildState() {
        this.guildInfo.name = "\u65e0";
        this.guildInfo.title = " ";
        this.guildInfo.id = 0;
        this.guildInfo.level = 0;
        this.guildInfo.score = 0;
        this.guildInfo.contribution = 0;
        this.guildInfo.contributionLimit = 0;
        this.guildInfo.fund = 0;
        this.guildInfo.fundLimit = 0;
        this.guildInfo.clanCount = 0;
        for (int i = 0; i < this.guildInfo.groups.length; ++i) {
            this.guildInfo.groups[i] = null;
        }
        this.guildInfo.groupCount = 0;
        this.guildInfo.clanLimit = 0;
        this.guildInfo.rank = 0;
        this.guildInfo.notice = "";
        this.announcementField.touchable = false;
        this.guildInfo.membersLoaded = 0;
        this.guildInfo.infoLoaded = 0;
        this.guildDetailLoaded = false;
        GuildPanel.setFrameVisible(this.guildTab, true);
        this.refreshGuildInfo();
        this.refreshGuildRoster();
    }

    /**
     * Copies guildInfo into the guild page labels, with clanCount/clanLimit as the count and a
     * fixed string for a negative rank. It redraws only when page 2 is selected and defers through
     * bit 1 while the panel is hidden.
     */
    private void refreshGuildInfo() {
        if (!this.rootPanel.visible) {
            this.pendingGuildRefresh |= 1;
        } else {
            this.guildNameLabel.lines[0] = this.guildInfo.name;
            this.guildOwnerLabel.lines[0] = String.valueOf(this.guildInfo.level);
            if (this.guildInfo.rank < 0) {
                this.guildLeaderLabel.lines[0] = "\u672a\u6392\u540d";
            } else {
                this.guildLeaderLabel.lines[0] = String.valueOf(this.guildInfo.rank);
            }
            this.memberCountLabel.lines[0] = String.valueOf(this.guildInfo.clanCount) + "/" + String.valueOf(this.guildInfo.clanLimit);
            this.contributionLabel.lines[0] = String.valueOf(this.guildInfo.contribution);
            this.fundLabel.lines[0] = String.valueOf(this.guildInfo.fund);
            this.announcementField.setLabel(this.guildInfo.notice, false);
            if (this.rootPanel.selectedIndex == 2) {
                this.rootPanel.items[2].refresh();
            }
        }
    }

    /**
     * Rebuilds the clan member list from clanInfo. Each row gets the icon state from the level and
     * frame 0 for online or 1 for offline, then the name, role title and contribution. With no
     * members the list stays cleared; while the panel is hidden, bit 2 is set instead.
     */
    private void refreshClanRoster() {
        if (!this.rootPanel.visible) {
            this.pendingClanRefresh |= 2;
        } else {
            this.clanMemberList.clearCells();
            if (this.clanInfo.memberCount != 0) {
                this.clanMemberList.addCellCount(this.clanInfo.memberCount);
                for (int i = 0; i < this.clanInfo.memberCount; ++i) {
                    MemberInfo member = this.clanInfo.members[i];
                    MenuItem cell = this.clanMemberList.cells[i][0];
                    cell.tag = member;
                    cell.frameSprites = new TileMap[1];
                    cell.frameImages = new CacheEntry[1];
                    cell.frameSprites[0] = Engine.iconSprite;
                    cell.frameStates = new byte[1];
                    cell.frameStates[0] = member.level;
                    cell.frameIndices = new byte[1];
                    cell.frameIndices[0] = (byte) (member.online > 0 ? 0 : 1);
                    this.clanMemberList.cells[i][1].text = member.label;
                    this.clanMemberList.cells[i][2].text = GuildPanel.roleTitle(clanRoleTitles, member.clanRole);
                    this.clanMemberList.cells[i][3].text = String.valueOf(member.contribution);
                }
                if (this.clanMemberList.visible) {
                    this.clanMemberList.onEvent(0, 0, -3, 0, null);
                }
                return;
            }
        }
    }

    /**
     * Lays out each group as a header row followed by its loaded members: groups A with two
     * members and B with one give the rows A, a1, a2, B, b1. While loadedCount differs from
     * memberCount, the header's column 2 shows fixed underlined text in its own color, which
     * getStatValue case 44 checks. While the panel is hidden, bit 2 of pendingGuildRefresh is set
     * instead.
     */
    private void refreshGuildRoster() {
        if (!this.rootPanel.visible) {
            this.pendingGuildRefresh |= 2;
        } else {
            this.roster4.clearCells();
            if (this.guildInfo.groupCount != 0) {
                int totalMembers = 0;
                for (int index = 0; index < this.guildInfo.groupCount; ++index) {
                    totalMembers += this.guildInfo.groups[index].memberCount;
                }
                this.roster4.addCellCount(totalMembers + this.guildInfo.groupCount);
                int rowIndex = 0;
                for (int groupIndex = 0; groupIndex < this.guildInfo.groupCount; ++groupIndex) {
                    MemberGroup group = this.guildInfo.groups[groupIndex];
                    MenuItem groupCell = this.roster4.cells[rowIndex][0];
                    groupCell.tag = group;
                    groupCell.frameSprites = new TileMap[1];
                    groupCell.frameImages = new CacheEntry[1];
                    groupCell.frameSprites[0] = Engine.iconSprite;
                    groupCell.frameStates = new byte[1];
                    groupCell.frameStates[0] = 0;
                    groupCell.frameIndices = new byte[1];
                    groupCell.frameIndices[0] = 0;
                    this.roster4.cells[rowIndex][1].text = group.name;
                    if (group.loadedCount != group.memberCount) {
                        this.roster4.cells[rowIndex][2].text = "\u52a0\u8f7d\u5168\u90e8";
                        this.roster4.cells[rowIndex][2].underlined = true;
                        this.roster4.cells[rowIndex][2].inactiveColor = -16728064;
                        this.roster4.cells[rowIndex][2].activeColor = -16728064;
                    } else {
                        this.roster4.cells[rowIndex][2].underlined = false;
                    }
                    rowIndex++;
                    for (int memberIdx = 0; memberIdx < group.loadedCount; ++memberIdx) {
                        MemberInfo member = group.members[memberIdx];
                        MenuItem memberCell = this.roster4.cells[rowIndex][0];
                        memberCell.tag = member;
                        memberCell.frameSprites = new TileMap[1];
                        memberCell.frameImages = new CacheEntry[1];
                        memberCell.frameSprites[0] = Engine.iconSprite;
                        memberCell.frameStates = new byte[1];
                        memberCell.frameStates[0] = member.level;
                        memberCell.frameIndices = new byte[1];
                        memberCell.frameIndices[0] = (byte) (member.online > 0 ? 0 : 1);
                        this.roster4.cells[rowIndex][1].text = member.label;
                        this.roster4.cells[rowIndex][2].text = GuildPanel.roleTitle(guildRoleTitles, member.guildRole);
                        this.roster4.cells[rowIndex][3].text = String.valueOf(member.contribution);
                        rowIndex++;
                    }
                }
                if (this.roster4.visible) {
                    this.roster4.onEvent(0, 0, -3, 0, null);
                }
                return;
            }
        }
    }
}
