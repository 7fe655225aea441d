/*
 * 手机信息：型号随注册命令 11000 发给服务器。
 */
public final class DeviceInfo {

	// 手机型号（平台没有给出时用 "MIDP"）
	public static String model = System.getProperty("microedition.platform") != null
			? System.getProperty("microedition.platform") : "MIDP";

	/**
	 * Private constructor keeps the class a holder for the static model string.
	 */
	private DeviceInfo() {
	}
}
