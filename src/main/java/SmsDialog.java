/*
 * Runs one shared SMS confirmation dialog: it holds prompt lines, draws them over the current
 * screen, sends a message on a background thread when the user confirms, then updates its counters
 * and prompts with the result. Progress is read from a record store when the instance is created
 * and rewritten after each change: whether a phase-1 send succeeded, the phase-2 send count, and
 * one sent flag per phase. Canvases forward keys to onKey and call drawScreen while isActive is
 * true; results go back through the listener set with setListener. phase selects the prompts,
 * background and channel suffix.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class SmsDialog  implements Runnable{

    private byte state = 1; //对话框状态：1-待发送，2-发送成功，3-发送失败
    public byte phase; // 当前短信触发事件
    private boolean active = false; //是否激活短信页面
    private String[] lines = null; //短信对话框
    private int width; //宽度
    private int height; //高度
    private final String okLabel = "确定"; //软键盘按键
    private final String cancelLabel = "取消"; //软键盘按键
    private int sentCount = 0; //阶段2已发送短信条数
    private int failCount = 0; //其他阶段已发送短信条数
    private boolean confirmed = false; //被确认
    private byte[] sentFlags = new byte[128]; //记录各阶段短信是否已发送
    /**
     * Created eagerly, so loading the image and the saved state happens the first time the class
     * is used.
     */
    public static SmsDialog instance = new SmsDialog(); //短信页面
    private SmsEventListener listener; //短信事件监听
    private Image smsImage; //短信图片
    private final String storeName = "sms_Normal_Data"; //记录库名前缀
    private long deadline; //期限
    private boolean timerStarted = false; //定时器已开启
    private boolean sending = false; //短信是否正在发送
    private Image rollImage; //滚动背景图
    private int rollOffset = 0; //滚动背景偏移量
    private int failStreak = 0; //连续发送失败次数

    private SmsDialog() {
        sentCount = 0;
        failCount = 0;
        confirmed = false;
        smsImage = loadImage("/sms.png"); //载入短信图片
        loadState();
    }

    /**
     * Flags are indexed by phase, so index must lie between 0 and 127.
     */
    private void markSent(int index) {
        sentFlags[index] = 1;
    }

    /**
     * Layout is one boolean, the phase-2 count as one byte, then all 128 flags: 130 bytes.
     * readState must read the same fields in the same order. state, phase and failCount are not
     * saved.
     */
    private void writeState(DataOutputStream OS) throws IOException {
        OS.writeBoolean(confirmed);
        OS.writeByte(sentCount);
        for (int b = 0; b < sentFlags.length; b++) {
            OS.writeByte(sentFlags[b]);
        }
    }

    private void readState(DataInputStream IS) throws IOException {
        confirmed = IS.readBoolean();
        sentCount = IS.readByte();
        for (int b = 0; b < sentFlags.length; b++) {
            sentFlags[b] = IS.readByte();
        }
    }

    /**
     * The store is opened without creating it, so on first run the open throws, the exception is
     * swallowed and all counters keep their defaults. Only record 1 is read.
     */
    private void loadState() {
        String string = storeName + "3DCar";
        RecordStore store = null;
        ByteArrayInputStream inputStream;
        DataInputStream IS;
        try {
            store = RecordStore.openRecordStore(string, false);
            byte[] data = store.getRecord(1);
            inputStream = new ByteArrayInputStream(data);
            IS = new DataInputStream(inputStream);
            readState(IS); //读取
            // Close the record store.
            if (store != null) {
                store.closeRecordStore();
            }
            IS.close();
            inputStream.close();
        } catch (Exception e) {
        }
    }

    private void saveState() { //保存短信状态
        RecordStore store;
        ByteArrayOutputStream OS;
        DataOutputStream dOS;
        byte[] data;
        String string = storeName + "3DCar"; //记录库名

        try {
            store = RecordStore.openRecordStore(string, true);
            OS = new ByteArrayOutputStream();
            dOS = new DataOutputStream(OS);
            //保存短信状态
            writeState(dOS);
            //写数据
            data = OS.toByteArray();
            if (data != null) {
                // A fresh store gives its first added record id 1, which matches the fixed id used
                // by setRecord and by loadState.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            }
            if (store != null) {
                store.closeRecordStore();
            }
            dOS.close();
            OS.close();

        } catch (Exception e) {
        }
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Chooses the prompt by phase-2 send count: 0 uses promptsD, 3 or more promptsE, and otherwise
     * builds a progress message; e.g. 1 gives "已经发送1条短信，" and "还需发送2条短信".
     */
    private String[] messagesFor(int mount) {
        if (mount == 0) {
            return ActivationInfo.promptsD;
        }
        if (mount >= 3) {
            return ActivationInfo.promptsE;
        }
        return new String[] {
                    "T激活游戏",
                    "已经发送" + mount + "条短信，",
                    "还需发送" + (3 - mount) + "条短信",
                    "是否继续发送？"
                };

    }

    /**
     * Shows promptsF once any send outside phase 2 has succeeded; the built text is used only for
     * a count below 1.
     */
    private String[] retryMessages(int mount) {
        String[] sAry = null;
        if(mount>=1){
            return ActivationInfo.promptsF;
        }
        return new String[] {
                        "已经发送" + mount + "条短信，",
                        "还需发送" + (3 - mount) + "条短信",
                        "是否继续发送？"
        };
    }

    /** 设置短信对话框 */
    private void setLines(String[] lines) {
        this.lines = lines;
    }

    /** 判断短信是否达到上限 */
    public boolean isLimitReached() {
        if (sentCount >= 3) {
            return true;
        }
        return false;
    }

    /** 判断短信是否已经完成 */
    public boolean isCompleted() {
        if (sentFlags[2] == 1) {
            return true;
        }
        return false;
    }

    /** 开始发送短信 */
    public void startSending() {
        phase = 2;//阶段2
        active = true; //激活发送短信，返回页面显示
        setLines(messagesFor(sentCount)); //显示短信内容
        sentFlags[2] = 1; //标记阶段2
        saveState();
    }

    /** 判断是否激活 */
    public boolean isActive() {
        return active;
    }

    /** 设置短信监听 */
    public void setListener(SmsEventListener listener) {
        this.listener = listener; //设置监听
    }

    /** 开启短信定时 */
    public void startTimer(long delay) {
        if (!timerStarted && sentFlags[2] != 1) { //是否启动定时器
            deadline = System.currentTimeMillis() + delay * 1000; //定时
            timerStarted = true; //开启定时器
        }
    }

    /** 短信是否过期 */
    public boolean isTimeUp() {
        return timerStarted && (System.currentTimeMillis() - deadline >= 0); //判断是否已到定时
    }

    /** 处理按键操作接口 */
    public void onKey(final int key) {
        // Keys are ignored until the send thread finishes, so a second send cannot start.
        if (this.sending) {
            return;
        }
        // These first two branches close the dialog whatever key was pressed. At the limit, the
        // listener still receives phase 2, because phase is set to -100 only afterwards.
        if (this.phase == 2 && isLimitReached()) { //短信发送达到上限
            if (listener != null) {
                //处理短信发送
                listener.onSmsEvent(1,this.phase);
            }
            this.active = false; //关闭短信
            this.phase = -100;
            this.state = 1; //短信提示
            this.rollImage = null;
        } else if (failCount>=1) {  //其他阶段已发送过短信
            if (listener != null) {
                listener.onSmsEvent(1,this.phase);
            }
            this.active = false; //关闭短信
            this.failCount = 0;
            this.state = 1;
        } else if (key == 1000) {
            switch (state) {
            case 1:
                this.sendAsync();//异步发送
                break;
            case 2:
                this.sendAsync();
                break;
            case 3:
                this.sendAsync();
                break;

            }
        } else if (key == 1001) {
            switch (state) {
            case 1:
                if (listener != null) {
                    listener.onSmsEvent(3,this.phase);
                }
                this.active = false; //关闭短信
                break;
            case 2:
                if (listener != null) {
                    listener.onSmsEvent(3,this.phase);
                }
                this.state = 1;  //更改短信发送状态
                this.active = false; //关闭短信
                this.failCount = 0;
                break;
            case 3:
                if (listener != null) {
                    listener.onSmsEvent(3,this.phase);
                }
                this.state = 1; //更改短信发送状态
                this.active = false; //关闭短信
                break;
            }
        }
    }

    /**
     * Each call moves the image 2 pixels; drawing a second copy one image-width to the left fills
     * the gap. For example, width 240 and offset 250 give copies at x=10 and x=-230.
     */
    private void drawRoll(final Graphics g) { //滚动背景
        if (rollImage == null) {
            rollImage = loadImage("/smsRoll.png"); //导入短信背景图
        }
        if (rollImage == null) {
            return; //返回
        }
        rollOffset += 2; //背景偏移
        int x = rollOffset % rollImage.getWidth();
        g.drawImage(rollImage, x, 0, 0);
        g.drawImage(rollImage, x - rollImage.getWidth(), 0, 0); //画背景
    }

    /**
     * The listener's overlay is drawn first, so the dialog box covers it; the clip is then limited
     * to the size given to setSize.
     */
    public void drawScreen(final Graphics g) { //画短信画面
        Font font = g.getFont();
        int lh = font.getHeight() + 2;
        int top;
        if (listener != null) {
            //由监听者绘制附加内容
            listener.drawOverlay(g);
        }
        g.setClip(0, 0, width, height);
        if (2 == this.phase) {
            //绘制背景
            this.drawRoll(g);
        }
        g.setColor(0xffffff);
             
        if (sending) {
            String[] tar = new String[]{
                            "发送中..."
            };
            top = ((height - lh * tar.length) / 2);
            drawMessage(g, tar, top, lh);
        } else {
            // Centres the block vertically; e.g. height 320, line height 18 and 4 lines give top =
            // (320-72)/2 = 124.
            top = ((height - lh * lines.length) / 2);
            drawMessage(g, lines, top, lh);
            g.drawString(okLabel, 2, height - font.getHeight(), 0);
            g.drawString(cancelLabel, width - 2 - font.stringWidth(
                        cancelLabel), height - font.getHeight(), 0);
        }
    }

    /**
     * The box is the widest non-title line plus 8 pixels of padding per side, with that width
     * centred. Lines containing "T" are centred on their own with the first character dropped, and
     * are left out of the width.
     */
    private void drawMessage(Graphics g, String[] lines, int top, int lh) {
        Font font = g.getFont();
        int bw = (maxWidth(lines, font) + 8 + 8);
        int bh = (lines.length * lh + 8 + 8);
        int left = ((width - maxWidth(lines, font)) / 2);
        int x = left - 8;
        int y = top - 8;
        drawTiles(g, x, y, bw, bh);
        for (int c = 0; c < lines.length; c++) {
            if (lines[c].indexOf("T") != -1) {
                String title = lines[c].substring(1, lines[c].length());
                int sw = font.stringWidth(title);
                g.drawString(title, (width - sw) / 2, top + (c * lh), 0);
            } else {
                g.drawString(lines[c], left, top + (c * lh), 0);
            }
        }
    }

    private void drawTiles(final Graphics g, final int x, final int y,
                           final int w, final int h) {
        if (smsImage == null) {
            smsImage = loadImage("/sms.png");
        }
        int tw = smsImage.getWidth();//“短信”宽度
        int th = smsImage.getHeight();//高度
        g.setClip(x, y, w, h);
        // The conditions use <=, so tiles run past the right and bottom edges; the clip set above
        // cuts them off.
        for (int tx = x; tx <= w + x; tx += tw) {
            for (int ty = y; ty <= y + h; ty += th) {
                g.drawImage(smsImage, tx, ty, 0);
            }
        }
        g.setClip(0, 0, width, height);
    }

    /** 获取最大宽度 */
    private int maxWidth(String[] A, Font font) {
        int cmax = 0;
        for (int c = 0; c < A.length; c++) {
            if (A[c].indexOf("T") == -1) {
                if (cmax < font.stringWidth(A[c])) {
                    cmax = font.stringWidth(A[c]);
                }
            }
        }
        return cmax;
    }

    /** 短信渠道 */
    private String channelCode() {
        // Maps phase to a two-digit suffix added to the activation code: phases 2, 3, 4 and 1 have
        // their own values, phase 0 and any other value get a fallback.
        String channel = "16";

        switch (this.phase) {
        case 2:
            channel = "15";
            break;
        case 3:
            channel = "12";
            break;
        case 4:
            channel = "22";
            break;
        case 1:
            channel = "18";
            break;
        case 0:
            channel = "16";
            break;
        default:
            channel = "18";
        }
        return channel;
    }

    /**
     * Runs on the thread started by sendAsync. A failure switches to the retry prompt (state 3). A
     * success (state 2) raises the phase-2 count, or for other phases sets that phase's flag and
     * failCount; phase 1 also records confirmation.
     */
    public void run() {
        boolean ok = sendSms(String.valueOf(ActivationInfo.appId),String.valueOf(ActivationInfo.activationCode) + channelCode());
        if (!ok) {
            failStreak++;
            setLines(new String[] {"发送短信失败，", "是否继续发送?"});
            state = 3;//失败则进入3
        } else {
            state = 2;//成功则进入2
            failStreak = 0;//复位失败次数
            if (phase == 2) {//阶段2
                sentCount++;//增加已发送短信
                setLines(messagesFor(sentCount));//通知用户
            } else {//其他阶段
                markSent(phase);//更改标志位
                failCount++;
                setLines(retryMessages(failCount));//通知用户
            }
            if (phase == 1) {
                confirmed = true;
            }
        }
        saveState();//保存设置
        // Cleared last, so onKey keeps ignoring keys until the new state and prompt are in place
        // and saved.
        sending = false;
    }

    public void sendAsync() {
        // Set before the thread starts, so the next paint shows "发送中..." and keys are blocked
        // right away.
        sending = true;
        new Thread(this).start();
    }

    /** 短信发送，直接返回成功 */
    private boolean sendSms(final String AppId, final String ActCode) {
        return true;
    }

    /** 载入图片 */
    private Image loadImage(final String imagePath) {
        Image img = null;
        String imgPath = imagePath;
        // Strips the first 7 characters, the length of "/images", so "/images/a.png" loads as
        // "/a.png"; the match is anywhere in the path, not only at its start. Returns null if
        // loading fails.
        if (imgPath.indexOf("/images") != -1) {
            imgPath = imgPath.substring(7);
        }
        //载入图片路径
        try {
            img = Image.createImage(imgPath);
        } catch (Exception e) {
        }
                
        return img;
    }
}
