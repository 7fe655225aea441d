/*
 * 加好友的数据。resultScreen 由加好友窗体 15 和系统消息里的加好友填写，128520 的结果回到那个界面。
 * 文字页 12（添加好友）读 status 和 account，但没有代码填写它们，也没有代码打开文字页 12。
 */
public final class FriendInfo {

	// 对方的加好友方式：0 直接添加，1 需要验证，2 拒绝
	public static int status;

	// 出问题时返回的界面号（交给 GameFlow.friendListFull，也作为 15 号界面的返回界面）
	public static int resultScreen;

	// 对方帐号（随 28520 发出）
	public static String account;

	private FriendInfo() {
	}
}
