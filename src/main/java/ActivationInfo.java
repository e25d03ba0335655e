/*
 * Holds prompt-line tables and an activation code that the static initializer assembles once from
 * three big-endian ints read out of the /w.w classpath resource. When all three ints are read,
 * cachedCode and activationCode become prefix + "G<a>W<b>PS<c>" + "PM". Otherwise fileNumber and
 * cachedCode are both set to NOFILE, and activationCode keeps its initial value.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ActivationInfo {

	public static String appId = "100000000";

	public static String activationCode = "";

	public static String[] promptsA = { "T获得加速器", "您的加速器已经用",
			"完，发送1条短信秘", "籍(2元/条，不含通",
			"信费)可以增加5个", "加速器，按确定键",
			"使用。客服电话", "010-55550123" };
	public static String[] promptsB = { "T获得加速器", "您在上半场已经落",
			"后对手，发送1条短", "信秘籍(2元/条，不",
			"含通信费)可以增", "加5个加速器，为",
			"你赢得比赛，客服", "010-55550123" };
	public static String[] promptsC = { "T落后时间清零", "您在上半场已经落",
			"后对手，发送1条短", "信秘籍(2元/条，不",
			"含通信费)可将落", "后的时间清零，赢",
			"得全程比赛，客服", "010-55550123" };

	public static final String[] promptsD = { "感谢支持正版游戏！",
			"本游戏一次激活，终", "身免费，您只需连续",
			"发送3条短信(2元/", "条，共计6元，不含",
			"通信费)，激活后不", "再收取任何费用，客", "服010-55550123" };
	public static final String[] promptsE = { "游戏已经激活，系", "统已经保存您的激",
			"活信息，请注意适", "时保存游戏。" };
	public static final String[] promptsF = { "操作成功，谢谢您",
			"的支持！请注意适", "时保存游戏。" };
	public static final String[] promptsG = { "T复活玩家", "是否厌倦重新开始",
			"游戏？发送1条短", "信秘籍(2元/条，不含",
			"通信费)就能原地复", "活，保留当前积分",
			"和游戏进度。客服", "010-55550123" };
	public static final String[] promptsH = { "T开启刻录硬盘", "尚未开启刻录硬盘，",
			"无法保存游戏。发", "送1条短信秘籍(2",
			"元/条，不含通信费)", "开启刻录硬盘，本", "号码永久有效。客",
			"服010-55550123" };

	private static String prefix = "J 236";
	/**
	 * readActivationFile sets this to the first int of /w.w, but the initializer overwrites it
	 * with NOFILE whenever no full code was read, even when the first readInt succeeded.
	 */
	private static String fileNumber = null;

	private static String cachedCode = null;

	static {
		String code = null;
		code = readActivationFile();
		if (code != null) {
			// Example: ints 7, 8 and 9 give G7W8PS9, so cachedCode becomes J 236G7W8PS9PM.
			cachedCode = (new StringBuffer(String.valueOf(prefix))).append(code)
					.append("PM").toString();
			activationCode = cachedCode;
		} else {
			fileNumber = "NOFILE";
			cachedCode = "NOFILE";
		}
	}

	/** Reads three numbers from the bundled /w.w resource. */
	private static String readActivationFile() {
		// s is assigned only after all three readInt calls succeed, so a truncated resource leaves
		// it null; EOFException is an IOException and is caught below.
		String s = null;
		DataInputStream datainputstream = null;
		// getResourceAsStream returns null for a missing resource, and the null check below then
		// skips all reading.
		InputStream inputstream = "".getClass().getResourceAsStream("/w.w");
		datainputstream = new DataInputStream(inputstream);
		if (inputstream != null) {
			try {
				fileNumber = String.valueOf(datainputstream.readInt());
				s = (new StringBuffer("G")).append(fileNumber).append("W")
						.append(datainputstream.readInt()).append("PS")
						.append(datainputstream.readInt())
				.toString();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					// Closing the DataInputStream also closes the wrapped resource stream.
					datainputstream.close();
					datainputstream = null;
					inputstream = null;
				} catch (IOException e) {
					e.printStackTrace();

				}
			}
		}

		return s;
	}

}
