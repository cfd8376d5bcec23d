/*
 * Builds a fixed, ordered catalog of features. build() creates eight named Section objects, fills
 * each with Item entries, and returns them in insertion order. Each Item is an immutable record of
 * a string key, a title, a subtitle, a glyph string and an int color. Nothing is cached, so
 * callers share no state through this class.
 */
package com.obtanex.toolbox;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能目录：按分组列出全部功能项。
 */
public class Menu {

    /**
     * Public version string; nothing in this class reads it.
     */
    public static final String VERSION = "1.5";

    /**
     * All five fields are final and are set only through the package-private constructor, so code
     * outside this package can read items but cannot create them.
     */
    public static class Item {
        public final String key;
        public final String title;
        public final String desc;   // 副标题
        public final String glyph;  // 图标字符
        public final int color;     // 强调色
        Item(String key, String title, String desc, String glyph, int color) {
            this.key = key; this.title = title; this.desc = desc; this.glyph = glyph; this.color = color;
        }
    }

    /**
     * The name is final, but items is a plain ArrayList that build() appends to after
     * construction, so any holder of a Section can still add or remove entries.
     */
    public static class Section {
        public final String name;
        public final List<Item> items = new ArrayList<>();
        Section(String name) { this.name = name; }
    }

    /** 构建整份目录（每次新建实例） */
    public static List<Section> build() {
        // Every call allocates a fresh list with new Section and Item objects, so one caller's
        // edits to the returned lists never reach another caller. Sections and items keep the
        // order in which they are added here.
        List<Section> s = new ArrayList<>();

        Section start = new Section("开始");
        start.items.add(new Item("home", "首页", "设备概览、一键入口", "⌂", 0xFF00AEFF));
        s.add(start);

        Section sys = new Section("系统维护");
        sys.items.add(new Item("sysinfo", "系统信息", "机型、内存、存储、电池", "i", 0xFF00AEFF));
        sys.items.add(new Item("appmgr", "应用管理", "查看、打开、卸载应用", "▤", 0xFF9B7BFF));
        sys.items.add(new Item("adblock", "病毒拦截", "hosts 恶意域名拦截", "⛨", 0xFF00D68F));
        sys.items.add(new Item("security", "安全防护", "Root、锁屏、补丁检查", "✓", 0xFFFFD23C));
        sys.items.add(new Item("crash", "防崩溃", "崩溃日志记录与查看", "⚠", 0xFFFF3CA0));
        s.add(sys);

        Section perf = new Section("优化与网络");
        perf.items.add(new Item("clean", "清理加速", "缓存扫描与一键清理", "✧", 0xFF00D68F));
        perf.items.add(new Item("perf", "性能提升", "内存、后台进程管理", "⚡", 0xFFFFD23C));
        perf.items.add(new Item("network", "网络工具", "WiFi 信息、ping 测试", "⇄", 0xFF00AEFF));
        perf.items.add(new Item("netctl", "上网控制", "广告拦截档位、默认浏览器", "◍", 0xFF9B7BFF));
        perf.items.add(new Item("appnet", "应用断网", "按应用勾选，免 Root 也能断", "⊘", 0xFFFF5C5C));
        s.add(perf);

        Section fun = new Section("娱乐中心");
        fun.items.add(new Item("led", "手持弹幕", "全屏滚动大字牌", "▮", 0xFFFF3CA0));
        fun.items.add(new Item("wheel", "转盘决定", "选择困难时交给它", "◔", 0xFFFFD23C));
        fun.items.add(new Item("gomoku", "AI 五子棋", "人机对战", "⬡", 0xFF00D68F));
        fun.items.add(new Item("timecalc", "时光计算器", "活了多久，一目了然", "⏱", 0xFF00AEFF));
        s.add(fun);

        Section make = new Section("生成与文件");
        make.items.add(new Item("cert", "奖状生成", "填名字，出图存相册", "✎", 0xFFFFD23C));
        make.items.add(new Item("imagetool", "图片工具箱", "灰度、旋转、压缩", "▣", 0xFF00AEFF));
        make.items.add(new Item("zip", "压缩包", "文件打包与解压", "⧉", 0xFF9B7BFF));
        s.add(make);

        Section tool = new Section("系统小工具");
        tool.items.add(new Item("frame", "帧率监测", "实时 FPS 与曲线", "⌁", 0xFF00D68F));
        tool.items.add(new Item("godmode", "上帝模式", "直达系统隐藏设置", "✦", 0xFF9B7BFF));
        tool.items.add(new Item("quick", "快捷入口", "常用功能一键直达", "➤", 0xFF00AEFF));
        tool.items.add(new Item("utils", "实用工具", "随机数、进制、密码", "⌗", 0xFFFFD23C));
        s.add(tool);

        Section phone = new Section("手机专属");
        phone.items.add(new Item("phoneonly", "手机专属功能", "手电筒、震动、常亮", "☎", 0xFF00D68F));
        s.add(phone);

        Section ext = new Section("扩展");
        ext.items.add(new Item("plugins", "插件中心", "导包安装 / 官网在线市场", "◈", 0xFF00AEFF));
        ext.items.add(new Item("update", "检查更新", "比对官网版本，直接下载安装", "⟳", 0xFF00D68F));
        s.add(ext);

        // Keys are distinct across all sections, and the returned list always holds these eight
        // sections, with "home" as the only item of the first.
        return s;
    }

}
