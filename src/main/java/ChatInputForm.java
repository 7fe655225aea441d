import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/*
 * 好友聊天输入框（14 号界面）。命令与处理都在 GameFlow；
 * 表情选择界面（23）往 inputField 的光标处插入 "<n>"。
 */
public final class ChatInputForm extends Form {

	// 当前的输入框（每次新建窗体时替换）
	public static TextField inputField;

	public ChatInputForm(String title) {
		super(title);
		inputField = new TextField("内容：", "", 50, TextField.ANY);
		append(inputField);
	}
}
