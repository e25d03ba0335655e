/**
 * Holds fixed text for the help screen, race position labels, track names, driver names and the
 * about screen. A leading "T" matches the title marker that SmsDialog.drawMessage centres and
 * strips. The arrays are public static final, but callers can still reassign their elements.
 */
public class TextResources

{

    //帮助

    public static final String[] helpLines = {

        "T想成为赛车之",

        "T王吗?熟记下",

        "T面的操作吧。",

        "T4/左键:左转弯",

        "T6/右键:右转弯",

        "T8/下键:刹车"

    };

    /** 名次标签 */

    public static final String[] positionLabels = {

        "领先","落后"

    };

    /** 赛道名 */

    public static final String[] trackNames = {

        "死亡沙漠(计时路段)",

        "急速山谷(竞速路段)",

        "弯曲丘陵(弯道考验)",

        "终极赛场(奖金丰厚)"

    };

    public static final String[] driverNames = {

        "沃恩","露娜","赛达","妮雅","怪人"

    };

    //关于

    public static final String[] aboutLines = {

        "T《游戏简介》",

        "2009年最新最华丽",

        "的3D赛车游戏，最",

        "高水平的汽车拉力",

        "赛竞技，一款激烈",

        "的充满挑战的赛车",

        "游戏，游戏中精美",

        "的画面，流畅的速",

        "度感，剧烈的碰撞",

        "感，真实的音乐感，",

        "让玩家体验超爽感",

        "觉。游戏实为2009",

        "年最不可错过的一",

        "款赛车游戏。",

        "T《按键控制》",

        "T4/左键:左转弯",

        "T6/右键:右转弯",

        "T8/下键:刹车",

        "T左软键:确认",

        "T右软键:返回",

        "T《关于信息》",

        "T发行:蓝鲸互娱",

        "T客服电话:",

        "T000-0000000"

    };

}
