/*
 * 一次加好友请求的数据：文字页 12（添加好友）显示它，系统消息里的加好友结果也借用它。
 * 由收到服务器回复的代码填写。
 */
public final class FriendInfo {

	// 对方的加好友方式：0 直接添加，1 需要验证，2 拒绝
	public static int status;

	// 出问题时返回的界面号（交给 GameFlow.canAddFriend，也作为 15 号界面的返回界面）
	public static int userId;

	// 对方帐号（随 28520 发出）
	public static String account;

	private FriendInfo() {
	}
}
