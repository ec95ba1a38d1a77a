/*
 * Holds static text tables and a state byte: infoFields and helpSections are string data, and
 * activate sets state to 2.
 */
package game;

public class GameInfo {
	public static byte state;

    public static String defaultText = "XX";
    /**
     * A flat list kept in order, where empty strings separate groups; many entries start with a
     * backslash marker prefix that is kept as is.
     */
    public static String[] infoFields = {
            "\\y5游戏名称", "\\y1两界传-神魔奇谲",
            "\\y5版本号", "\\y1V1.0.0",
            "", "\\y5版权说明",
            "\\y1示例开发商为两界传-神魔奇谲游戏的软件著作权人。示例开发商授权示例运营商在中国大陆从事本游戏的商业运营。示例运营商同时负责处理本游戏运营的相关客户服务及技术支持",
            "", "\\y5客服联系人:", "\\y1张三", "\\y5客服电话", "\\y14000000000", "\\y5email:", "\\y1support@mail.example"};
    /**
     * Each row starts with a section title followed by one or more body lines, using the same
     * marker prefixes.
     */
    public static String[][] helpSections = {
            {"\\y5【游戏描述】", "\\y1本作以一段曲折的故事作为游戏的骨干，将特别的世界展现在玩家面前。通过独特的叙事形式，让游戏更加引人入胜。游戏精美的画面和独特的人物设定，画面风格明亮欢快，操作简洁流畅，特效华丽炫目，场景人物协调美观！力道强劲，效果震撼的大招，更能让玩家感到痛快淋漓！"},
            {"\\y5【使用规则】", "\\y1使用\\y2数字键盘\\y1或\\y2导航键盘\\y1进行游戏操作，根据对话中出现的\\y2按键提示\\y1进行游戏。"},
            {"\\y5【声音说明】", "本游戏无声音"},
            {"\\y5【菜单操作】", "\\y22：\\y1向上移动选项", "\\y28：\\y1向下移动选项", "\\y24：\\y1向左移动选项", "\\y26：\\y1向右移动选项", "\\y25：\\y1确定当前选项", "\\y2左软键：\\y1确定", "\\y2右软键：\\y1返回"},
            {"\\y5【基本操作】", "\\y34键或导航左键\\y1：左移动", "\\y36键或导航右键\\y1：右移动", "\\y38键或导航下键\\y1：防御", "\\y35键或导航中键\\y1：攻击"},
            {"\\y5【其它操作】", "\\y20：\\y1必杀技", "\\y2右软键\\y1：菜单"}
    };


    /**
     * Writes 2 unconditionally; it is the only place in this class that changes state.
     */
    public static void activate() {
        state = 2;
    }

}
