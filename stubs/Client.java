import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/*
 * 替身服务器上的一个连接：读线程把每条命令交给 GameServer.dispatch，send 发出一条回复或推送。
 */
final class Client implements Runnable {

	private final Socket socket;
	private final DataOutputStream out;

	Account account; // 登录后的帐号
	Room room; // 所在的桌子房间
	int seat = -1; // 房间里的座位号

	Client(Socket socket) throws IOException {
		this.socket = socket;
		out = new DataOutputStream(socket.getOutputStream());
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				GameServer.dispatch(this, in.readUTF());
			}
		} catch (IOException e) {
			// 连接断开
		} finally {
			GameServer.closed(this);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	// 发出 "1" + 5 位命令号 + 内容（code 是 6 位的回复号）
	void send(String code, String payload) {
		try {
			synchronized (out) {
				out.writeUTF(code + payload);
				out.flush();
			}
		} catch (IOException e) {
			try {
				socket.close(); // 读线程随后结束并清理
			} catch (IOException e2) {
			}
		}
	}
}
