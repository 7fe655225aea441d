import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/*
 * 大厅 / 公会 / 私聊发言输入框（24 号界面）。命令与处理都在 GameFlow；
 * 表情选择界面（23）往 inputField 的光标处插入 "<n>"。
 */
public final class MessageInputForm extends Form {

	// 当前的输入框（每次新建窗体时替换）
	public static TextField inputField;

	public MessageInputForm(String title) {
		super(title);
		inputField = new TextField("内容：", "", 50, TextField.ANY);
		append(inputField);
	}
}
