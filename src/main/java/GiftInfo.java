/*
 * 正在准备的赠送：在宝物箱里选的宝物，和 / 或在好友列表里选的受赠人。
 * target != null 时宝物箱处于“选择要赠送的宝物”模式；itemName != null 时好友列表处于“选择受赠人”模式。
 * 17 号界面（赠送宝物）用它发出赠送命令，然后清空。
 */
public final class GiftInfo {

	// 受赠人（好友 key）
	public static String target;

	// 受赠人名字
	public static String targetName;

	// 要赠送的宝物名称
	public static String itemName;

	// 要赠送的宝物 id
	public static int itemId;

	private GiftInfo() {
	}
}
