/*
 * Holds static lookup tables of display strings, colours, sizes and ids that are read by index,
 * plus one helper that forwards to the consignment market's category names. Several tables share a
 * length and line up entry by entry. lineNames, suffixes and tagNames are not final, so their
 * references can be reassigned at runtime; every other array is final, though its elements can
 * still be written.
 */
package com.SybeNex.ui;

public final class GameConstants {

    /**
     * widthTable and heightTable both have seven entries, so one index picks a width and height
     * pair, e.g. index 2 gives 63 by 68.
     */
    public static final short[] widthTable = new short[] {
        42, 42, 63, 63, 84, 63, 84
    };
    public static final short[] heightTable = new short[] {
        45, 45, 68, 68, 90, 68, 90
    };
    public static String[] lineNames = new String[] {"电信线路", "联通线路", "移动线路",
                                                                "教育网线路", "其他线路1", "其他线路2", "其他线路2"};

    public static final int[] colorPalette = new int[] {
        -1, -15401232, -256, -16711936, -3856909,
        -245055, -58827, -58827};
    public static final String[] elementTags = new String[] {
        "【金】", "【木】", "【水】", "【火】", "【土】"
    };
    public static final String[] specialTags = new String[] {
        "", "", "【异】", "【灵】", "【仙】", "【圣】", "【神】"

    };

    /**
     * petNames, percentRates, rateCaps, percentOdds and maxRates each hold eight entries, so any
     * index from 0 to 7 is valid in all five.
     */
    public static final String[] petNames = new String[]{"白宠", "蓝宠", "异宠", "灵宠", "仙宠", "圣宠", "神宠", "神宠【满】"};

    /**
     * percent
     */
    public static final String[] percentRates = new String[]{"0%", "0.5%+", "1%+", "2%+", "4%+", "8%+", "14%+", "20%"};

    public static final String[] rateCaps = new String[]{"50%","55%","60%","65%","70%","80%","90%","100%"};

    /**
     * percent
     */
    public static final String[] percentOdds = new String[]{"80%", "85%", "90%", "92%", "94%", "96%", "98%", "100%"};
    public static final String[] maxRates = new String[]{"100%", "100%", "100%", "100%", "100%", "100%", "100%", "100%"};
    /**
     * Seven entries, so valid indexes are 0 to 6.
     */
    public static final int[] expThresholds = new int[]{75, 500, 10000, 100000, 480000, 960000, 960000};

    /**
     * classNames and powerTypes both have six entries, so one index gives a class name and its
     * paired power word.
     */
    public static final String[] classNames = new String[]{"刀客", "祭司", "弓手", "巫医", "道士", "无职"};
    public static final String[] powerTypes = new String[]{"力量", "灵力", "力量", "灵力", "灵力", "无"};
    public static final String[] genders = new String[]{"男女", "男", "女"};

    public static final String[] equipSlots = new String[]{"副手", "武器", "盔甲", "护腕", "护腕", "戒指", "戒指", "头盔", "鞋", "腰带", "项链", "坐骑", "马蹄", "马镫", "马铠", "马鞍", "时装", "饰品", "发型"};
    /**
     * Name of an equipment type (above 0) in the item detail, before its part (equipSlots): the
     * item kinds the consignment market sorts by, whose 0 is "all" (1 装备, 2 坐骑, 3 马装, ...).
     */
    public static String equipTypeName(int type) {
        return ConsignmentWindow.categoryNames[type];
    }
    public static final String[] schoolTags = new String[]{"(法)", "(物)", ""};

    /**
     * attributeNames, suffixes and unitSizes each have seventeen entries aligned by index: entries
     * 8 to 13 have a percent suffix and unit size 1, entry 16 has the minutes suffix and size 4,
     * and the rest have no suffix and size 2.
     */
    public static final String[] attributeNames = new String[]{
        "力量", "灵力", "精力", "耐力", "体质", "智慧", "技能", "技能等级", "生命", "法术", "物攻",
        "法攻", "物防", "法防", "移动速度", "攻击速度", "剩余时间"
    };
    public static String[] suffixes = new String[]{
        "", "", "", "", "", "", "", "", "%", "%", "%", "%",
        "%", "%", "", "", "分钟"
    };
    public static final byte[] unitSizes = new byte[]{
        2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 2, 2, 4
    };
    public static final int[] colorsA = new int[]{-1, -15401232, -256, -16711936, -2681639};
    public static final int[] colorsB = new int[]{-11326458, -11927543, -16756967, -15000277, -15000277};
    public static final int[] defaultCounts = new int[] {
            100, 20, 20, 20, 20, 20, 20, 20, 20
    };
    /**
     * tagNames and the four colour tables after it each hold ten entries, so one channel index
     * selects a label and its colours; the border, shadow and alpha tables repeat a single value
     * at every index.
     */
    public static String[] tagNames = new String[]{"[系统]", "[私]", "[附近]", "[队]", "[家]", "[帮]", "[国]", "[世]", "[群发]", "[私]"};

    public static final int[] tagColors = new int[]{-13245705, -5525506, -1, -12583289, -16711808, -4326092, -276921, -243383, -1, -710181};

    public static final int[] borderColors = new int[] {-8591487, -8591487, -8591487, -8591487, -8591487, -8591487, -8591487, -8591487, -8591487, -8591487};
    public static final int[] shadowColors = new int[] {-8680293, -8680293, -8680293, -8680293, -8680293, -8680293, -8680293, -8680293, -8680293, -8680293};
    public static final int[] alphaColors = new int[] {-1440144592, -1440144592, -1440144592, -1440144592, -1440144592, -1440144592, -1440144592, -1440144592, -1440144592, -1440144592};
    public static final int[] frameColors = new int[] {-1342177281, -1342184252};

    /**
     * Eight ids, whose last three repeat the first three.
     */
    public static final short[] itemIds = new short[] {
            (short) 21002, (short) 21003, (short) 21004, (short) 21005, (short) 21006, (short) 21002, (short) 21003, (short) 21004
    };


    public static final String[] tabNames = new String[]{"人物", "背包", "任务", "技能", "队伍", "社会", "挂机", "设置"};
    public static final String[] socialTabNames = new String[]{"盟国", "和平", "国家", "帮派", "家族", "PK", "善恶", "队伍"};

    public static final int[] statusColors = {-5972746, -65536, -7829368, -16711681};

    public static final int[] barColors = {-16711936, -7340032};
}
