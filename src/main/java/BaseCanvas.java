import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/*
 * 嵌入游戏的基类：GameScreen 的 18 号界面托管一个 BaseCanvas，由 GameFlow 按房间的游戏创建。
 * 它不是 Canvas：画面、按键和服务器消息都由 GameScreen 与 GameFlow 转交过来。
 * 静态字段是各游戏共用的三个部件：底部聊天行、广播条和快捷短语列表。
 */
public abstract class BaseCanvas {

	// 聊天行：服务器回显的快捷短语
	public static Vector scrollQueue = new Vector();
	public static String scrollText;
	public static boolean scrolling;
	public static int scrollX;
	public static int scrollTick;
	public static int scrollWidth;

	// 广播条：[0] 底色 [1] 未用 [2] 文字颜色，'\uffff' 之后是文字
	public static Vector noticeQueue = new Vector();
	public static String noticeText;
	public static boolean noticeActive;
	public static int noticeX;
	public static int noticeTick;
	public static int noticeWidth;
	public static int noticeKind;
	public static int noticeColorIndex;

	// 快捷短语列表，开局消息里带来
	public static String[] options;
	public static byte optionIndex;

	// 进入 18 号界面时载入资源
	public abstract void enter();

	// 离开 18 号界面时释放资源
	public abstract void exit();

	public abstract void update();

	public abstract void paint(Graphics g);

	public abstract void onKeyPressed(int keyCode);

	public abstract void onKeyReleased(int keyCode);

	// 全部重画
	public abstract void requestRedraw();

	// 服务器发来的游戏消息 14gxxx
	public abstract void handleMessage(int code, String payload);

	// 本桌座位变化
	public abstract void updateSeat(int seat, String data, int event);
}
