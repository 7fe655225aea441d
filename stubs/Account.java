import java.util.Vector;

/*
 * 替身服务器上的一个帐号（注册时建立，只在内存里）。
 */
final class Account {
	final String id;
	final String password;
	final String nickname;
	final String gender;
	final String avatar; // 6 个头像字符，FA00 表示空
	String club = GameServer.club;
	String signature = "";
	int score;
	int rounds;
	int wins;
	int breaks;
	int defaultRoom; // 默认房间号，0 表示没有
	long loginTime;
	// 好友、系统消息、宝物、高级设置和扩展资料（Players）
	final Vector<String> friends = new Vector<String>(); // 好友帐号
	final Vector<Players.Message> messages = new Vector<Players.Message>(); // 新的在前
	final Vector<Players.Item> items = Players.starterItems(); // 宝物箱
	final Players.Item[] equipped = new Players.Item[3]; // 装备栏
	int friendPolicy; // 加好友：0 允许，1 验证，2 拒绝
	int extHidden; // 扩展资料：0 公开，1 隐藏
	int onlineHidden; // 在线状态：0 显示，1 隐藏
	String ext = "\0\0\0\0\uFFFE\uFFFE\uFFFE"; // 扩展资料，格式同 28625
	long onlineMillis; // 以前各次登录的在线时间

	Account(String id, String password, String nickname, String gender, String avatar) {
		this.id = id;
		this.password = password;
		this.nickname = nickname;
		this.gender = gender;
		this.avatar = avatar;
	}

	// 注册、登录回复里的资料
	String profile(String text) {
		return GameServer.twoChars(score) + GameServer.twoChars(rounds) + GameServer.twoChars(wins)
				+ GameServer.twoChars(breaks) + avatar + nickname + '\uFFFE' + gender + '\uFFFE' + club
				+ '\uFFFE' + signature + '\uFFFE' + text;
	}
}
