/*
 * 一个命令的处理：payload 是 5 位命令号后面的内容。在 GameServer.LOCK 里调用。
 */
interface Handler {
	void handle(Client c, String payload);
}
