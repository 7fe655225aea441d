import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable
{
    private Image panelImage;
    private int state;
    private int lastItem;
    private int panelY;
    private int panelWidth;
    private int menuSelect = 0;
    private int helpSelect;
    private Image footerImage;
    private Image markerImage;
    public static Vector entries = new Vector(3, 1);

    public static int messageType;
    // 信息列表
    public static Vector messageList = new Vector(5, 5);
    public static int frameCount2;
    // 当前高亮行
    private int messageWidth;
    // 信息列表重绘标志
    private boolean redrawInput;
    // 信息列表绘制起始索引
    private int listTop;
    // 按键连按计数(0..4)
    private byte pressState;
    // 文字水平移动距离
    private int animTick;
    // 文字滚动延时
    private int listRowHeight;
    // 菜单图片
    public static Image menuImage;
    // 选中行背景
    public static Image frameImage;
    // 在线状态
    public static Image goldImage;
    public static Image cursorImage;
    public static Image avatarSheet2;
    public static Image bannerImage;

    public static Font font;

    // 上下左右中按键操作键取值
    public static boolean upPressed;
    public static boolean downPressed2;
    public static boolean fireHeld;
    public static boolean selectHeld;
    public static boolean backHeld;

    // 最后按键
    public static int lastKeyCode;
    public static boolean backHeld2;
    public static boolean anyKeyReleased;

    public static int idleLimit;
    // ========== 二、我的宝物状态 ==========
    // 我的宝物列表
    public static Vector inventoryNames = new Vector(10, 5);
    // 我的宝物数量
    public static Vector inventoryExtras = new Vector(10, 5);
    // 装备栏
    public static String[] equipSlots = new String[3];
    // 光标所在索引
    public int inventorySelected;
    // 操作菜单光标索引
    public int actionIndex;
    // 我的宝物列表绘制起始索引
    public int inventoryScroll;
    // 按键连按计数(0..4)
    private byte inventoryPressState;
    // 文字水平移动距离
    private int inventoryTextOffset;
    // 文字滚动延时
    private int inventoryTextDelay;
    // 0=列表选择, 1=操作菜单
    private int cursorRow2;
    // 0=已装备物品, 其他=未装备物品
    public int inventoryTab = 0;

    // 我的宝物重绘标志
    private boolean redrawInventory;
    // 我的宝物图片

    private Image boxIcon;
    // 操作菜单图片
    private Image boxMenuImage1;
    private Image boxMenuImage2;

    // ========== 三、我的好友状态 ==========
    // 我的好友
    private Image friendsImage;
    private Image friendsHeaderImage;
    // 我的好友图片
    private Image friendWordImage1;
    private Image friendWordImage2;
    private Image friendWordImage3;
    private Image[] friendWordImages;
    // 陌生人
    private Image strangerIcon;
    // 按键连按计数
    private byte friendPressState;
    // 文字水平移动距离
    private int friendTextOffset;
    // 文字滚动延时
    private int friendTextDelay;
    // 重绘我的好友
    public boolean redrawFriends;
    public static int cardCountA;
    public static int cardCountB;
    public static int activeSide;
    private boolean equipPending;

    // 信息菜单按键解析
    private void handleMessageInput()
    {
        if (lastKeyCode != 99999 || idleLimit != 100000 || upPressed || downPressed2)
        {
            redrawInput = true;
        }
        if (fireHeld || selectHeld)
        {
            animTick = 1;
            // 信息列表大于0个信息
            if (messageList.size() > 0)
            {
                // 获取选中信息
                String message = (String) messageList.elementAt(listTop + messageWidth);
                // 已读标记(0=未读)
                char markChar = message.charAt(0);
                // 信息类型
                char reason = message.charAt(4);
                // 提取id
                int friendId = GameClient.parseId(message.charAt(1), message.charAt(2));
                // 信息内容
                String hintInfo1 = message.substring(5);
                // 类型4/5的信息去掉分隔符之前的部分
                String hintInfo = reason == '\u0004' || reason == '\u0005'? hintInfo1.substring(hintInfo1.indexOf('\uFFFC') + 1): hintInfo1;
                if (markChar == '\0')
                {
                    // 将该信息已读
                    messageList.setElementAt(String.valueOf('\u0001').concat(message.substring(1)), listTop + messageWidth);
                    if (reason != '\n')
                    {
                        cardCountB--;
                        if (cardCountA > 0)
                        {
                            activeSide = 0;
                        }
                    }
                    if (friendId != 0)
                    {
                        GameClient.sendCommand(new StringBuffer().append("20700").append(GameClient.formatId(friendId)).toString());
                    }
                }
                if (reason != '\u0004' && reason != '\u0005' || markChar != 0)
                {
                	GameClient.navigate((byte) 4, String.valueOf(10), hintInfo);
                } else {
                	entries.addElement(message.substring(3));
                }
            }
        } else if (backHeld)
        {
            if (equipPending)
            {
                equipPending = false;
                GameClient.navigate((byte) 19, null, null);
            } else
            {
                GameClient.navigate((byte) 8, null, null);
            }
        } else if (upPressed)
        {
            // 上箭头
            if (pressState == 0 || pressState == 4)
            {
                messageWidth--;
                if (messageWidth < 0)
                {
                    messageWidth = 0;
                    listTop--;
                    if (listTop < 0)
                    {
                        listTop = 0;
                    }
                }
            }
        } else if (downPressed2)
        {
            if (pressState == 0 || pressState == 4)
            {
                messageWidth++;
                int listRows = 5;
                // 信息数量
                int totalStates = messageList.size();
                if (totalStates < 5)
                {
                    listRows = totalStates;
                }
                if (messageWidth >= listRows)
                {
                    messageWidth = listRows - 1;
                    if (totalStates > 5 && listTop < totalStates - 5)
                    {
                        listTop++;
                    }
                }
            }
        }
        if (upPressed || downPressed2)
        {
            // 文字重绘偏移
            animTick = 1;
            listRowHeight = 0;
            pressState++;
            if (pressState > 4)
            {
                pressState = 4;
            }
        }
        // 按键释放状态还原
        if (backHeld2 || anyKeyReleased)
        {
            pressState = 0;
        }
        if (upPressed || downPressed2)
        {
            resetKeys(true);
        } else
        {
            resetKeys(false);
        }
    }

    // 信息列表界面绘制
    private void paintMessages(Graphics graphics)
    {
        if (redrawInput)
        {
            redrawInput = false;
            drawBackground(graphics);
            drawDialogHeader(graphics, "\u7cfb\u7edf\u4fe1\u606f");
            graphics.drawImage(footerImage, 5, 114, 0);
            drawButton(graphics, 2, 1);
            if (messageList.size() > 0)
            {
                int totalStates3 = messageList.size();
                int listRows2 = totalStates3;
                boolean hasMore2 = false;
                if (listRows2 - listTop > 5)
                {
                    listRows2 = listTop + 5;
                    hasMore2 = true;
                }
                int count2 = 0;
                for (int index = listTop; index < listRows2; index++)
                {
                    String text = (String) messageList.elementAt(index);
                    char type2 = text.charAt(4);
                    String hintInfo2 = text.substring(5);
                    if (type2 == 4 || type2 == 5)
                    {
                        hintInfo2 = hintInfo2.substring(hintInfo2.indexOf(65532) + 1);
                    }
                    if (count2 != messageWidth)
                    {
                        if (type2 == 4 || type2 == 5)
                        {
                            drawFrame(graphics, goldImage, 12, 22 + count2 * 18, 8, 10, 1);
                        } else if (type2 == '\n')
                        {
                            graphics.drawImage(markerImage, 8, 22 + count2 * 18 - 1, 0);
                        } else
                        {
                            drawFrame(graphics, cursorImage, 9, 22 + count2 * 18, 13, 11, 1);
                        }
                        graphics.setClip(24, 19 + count2 * 18, 95, 17);
                        if (text.charAt(0) == '\0')
                        {
                            graphics.setColor(0xcc0000);
                        } else
                        {
                            graphics.setColor(0x666666);
                        }
                        drawInfo(graphics, hintInfo2, 1 + 24, 1 + (26 + count2 * 18), false);
                        RefreshRows(graphics);
                    }
                    count2++;
                }
                if (listTop > 0)
                {
                    drawTabBar(graphics, 60, 12, 0, true);
                }
                if (hasMore2)
                {
                    drawTabBar(graphics, 60, 110, 1, true);
                }
            }
        }
        if (messageList.size() > 0)
        {
            String selectedText = (String) messageList.elementAt(listTop + messageWidth);
            char selectedType = selectedText.charAt(4);
            String hintInfo3 = selectedText.substring(5);
            if (selectedType == 4 || selectedType == 5)
            {
                hintInfo3 = hintInfo3.substring(hintInfo3.indexOf(65532) + 1);
            }
            // 延时后，文字过长时水平滚动
            listRowHeight++;
            if (listRowHeight > 5)
            {
                listRowHeight--;
                int textWidth2 = font.stringWidth(hintInfo3);
                if (textWidth2 > 95)
                {
                    animTick -= 4;
                    if (-animTick > textWidth2 - 95 + 4)
                    {
                        animTick += 4;
                    }
                }
            }
            graphics.drawImage(frameImage, 6, 19 + messageWidth * 18, 0);
            if (selectedType == 4 || selectedType == 5)
            {
                drawFrame(graphics, goldImage, 12, 22 + messageWidth * 18, 8, 10, 1);
            } else if (selectedType == '\n')
            {
                graphics.drawImage(markerImage, 8, 22 + messageWidth * 18 - 1, 0);
            } else
            {
                drawFrame(graphics, cursorImage, 9, 22 + messageWidth * 18, 13, 11, 1);
            }
            graphics.setClip(24, 19 + messageWidth * 18, 95, 17);
            if (selectedText.charAt(0) == '\0')
            {
                graphics.setColor(0xcc0000);
            } else
            {
                graphics.setColor(0x666666);
            }
            drawInfo(graphics, hintInfo3, 1 + (24 + animTick), 1 + (26 + messageWidth * 18), false);
            RefreshRows(graphics);
        }
    }

    // 重置信息列表
    public final void reset()
    {
        pressState = 0;
        listRowHeight = 0;
        animTick = 1;
        redrawInput = true;
    }

    // 预加载我的宝物所需图片
    private void loadMessageImages()
    {
        menuImage = loadImage("menu");
        boxIcon = loadImage("my_box_icon");
        boxMenuImage1 = loadImage("my_box_menu_1");
        boxMenuImage2 = loadImage("my_box_menu_2");
        inventoryTextOffset = 1;
        inventoryPressState = 0;
        inventoryTextDelay = 0;
        redrawInventory = true;
    }

    // 卸载我的宝物图片
    private void unloadMessageImages()
    {
        menuImage = null;
        boxIcon = null;
        boxMenuImage1 = null;
        boxMenuImage2 = null;
    }

    // 我的宝物按键解析
    private void handleInventoryInput()
    {
        if (lastKeyCode != 99999 || idleLimit != 100000 || upPressed || downPressed2)
        {
            redrawInventory = true;
        }
        switch (cursorRow2)
        {
        	case 1:
	            if (upPressed)
	            {
	                actionIndex--;
	                if (actionIndex < 0)
	                {
	                	// 已装备3个选项, 未装备4个选项
	                    int optCount = 3;
	                    if (inventoryTab != 0)
	                    {
	                        optCount = 4;
	                    }
	                    actionIndex = optCount - 1;
	                }
	            } else if (downPressed2)
	            {
	            	// 已装备3个选项, 未装备4个选项
	                int optCount = 3;
	                if (inventoryTab != 0)
	                {
	                    optCount = 4;
	                }
	                actionIndex++;
	                if (actionIndex >= optCount)
	                {
	                    actionIndex = 0;
	                }
	            } else if (selectHeld || fireHeld || backHeld)
	            {
	            	// 关闭操作菜单，返回列表选择
	                cursorRow2 = 0;
	                if (selectHeld || fireHeld)
	                {
	                    inventoryTextOffset = 1;
	                    inventoryTextDelay = 0;
	                    inventoryPressState = 0;
	                    // 未装备物品
	                    if (inventoryTab != 0)
	                    {
	                        if (inventoryNames.size() > 0)
	                        {
	                            String item = (String) inventoryNames.elementAt(inventoryScroll + inventorySelected);
	                            // 可装备标记
	                            char itemType = item.charAt(0);
	                            // 宝物Id
	                            int itemId = GameClient.parseId(item.charAt(1), item.charAt(2));
	                            // 宝物名称
	                            String itemName = item.substring(3);
	                            if (actionIndex == 0)
	                            {
	                                GameClient.sendCommand(new StringBuffer().append("28590").append(GameClient.formatId(itemId)).toString());
	                                GameClient.navigate((byte) 1, "...\u6b63\u5728\u8bf7\u6c42\u7269\u54c1\u5c5e\u6027\u4fe1\u606f...", null);
	                            } else if (actionIndex == 1)
	                            {
	                            	// 1=可装备
	                                if (itemType != '\u0001')
	                                {
	                                    GameClient.showMessage((byte) 11, "\u8be5\u5b9d\u7269\u4e0d\u80fd\u88c5\u5907\uff0c\u8bf7\u9009\u62e9\u53ef\u4ee5\u88c5\u5907\u7684\u5b9d\u7269\uff01");
	                                } else
	                                {
	                                    GameClient.sendCommand(new StringBuffer().append("28570").append(GameClient.formatId(itemId)).toString());
	                                    GameClient.navigate((byte) 1, "...\u6b63\u5728\u88c5\u5907\u7269\u54c1...", null);
	                                }
	                            } else if (actionIndex == 2)
	                            {
	                            	// 赠送
	                                GiftInfo.itemId = itemId;
	                                GiftInfo.itemName = itemName;
	                                GameClient.confirm(new StringBuffer().append(String.valueOf('\u0001')).append('g').append("\u662f\u5426\u4ece\u597d\u53cb\u5217\u8868\u4e2d\u9009\u53d6\u53d7\u8d60\u4eba\uff1f").toString());
	                            } else if (actionIndex == 3)
	                            {
	                            	// 丢弃
	                                GameClient.sendCommand(new StringBuffer().append("28585").append(GameClient.formatId(itemId)).toString());
	                                GameClient.navigate((byte) 1, "...\u6b63\u5728\u4e22\u5f03\u7269\u54c1...", null);
	                            }
	                        }
	                    } else
	                    {
	                    	// 已装备物品
	                        if (actionIndex == 0 || actionIndex == 1)
	                        {
	                            String item = equipSlots[inventoryScroll + inventorySelected];
	                            if (item == null)
	                            {
	                                GameClient.showMessage((byte) 11, "\u672a\u88c5\u5907\u7269\u54c1\uff0c\u4e0d\u80fd\u8fdb\u884c\u64cd\u4f5c\uff01");
	                            } else
	                            {
	                                int itemId = GameClient.parseId(item.charAt(1), item.charAt(2));
	                                if (actionIndex == 0)
	                                {
	                                    GameClient.sendCommand(new StringBuffer().append("28590").append(GameClient.formatId(itemId)).toString());
	                                    GameClient.navigate((byte) 1, "...\u6b63\u5728\u8bf7\u6c42\u7269\u54c1\u5c5e\u6027\u4fe1\u606f...", null);
	                                } else
	                                {
	                                    GameClient.sendCommand(new StringBuffer().append("28580").append(GameClient.formatId(itemId)).toString());
	                                    GameClient.navigate((byte) 1, "...\u6b63\u5728\u5378\u4e0b\u7269\u54c1...", null);
	                                }
	                            }
	                        } else
	                        {
	                            GameClient.sendCommand(new StringBuffer().append("28595").append(GameClient.selfId).toString());
	                            GameClient.navigate((byte) 1, "...\u6b63\u5728\u8fdb\u5165\u5b9d\u7269\u7bb1...", null);
	                        }
	                    }
	                }
	            }
	            resetKeys(false);
	            break;
        	case 0:
        		// 正在选择列表选项
                if (selectHeld || fireHeld)
                {
                    if (GiftInfo.target != null)
                    {
                        if (inventoryNames.size() > 0)
                        {
                            String selectedItem = (String) inventoryNames.elementAt(inventoryScroll + inventorySelected);
                            // 宝物Id
                            int itemId2 = GameClient.parseId(selectedItem.charAt(1), selectedItem.charAt(2));
                            // 宝物名称;
                            String itemName2 = selectedItem.substring(3);
                            GiftInfo.itemId = itemId2;
                            GiftInfo.itemName = itemName2;
                            GameClient.navigate((byte) 17, null, null);
                        }
                    } else
                    {
                        if (fireHeld)
                        {
                            if (inventoryTab == 0 || inventoryNames.size() > 0)
                            {
                                String equipName;
                                if (inventoryTab == 0)
                                {
                                    equipName = equipSlots[inventoryScroll + inventorySelected];
                                } else
                                {
                                    equipName = (String) inventoryNames.elementAt(inventoryScroll + inventorySelected);
                                }
                                if (equipName == null)
                                {
                                    GameClient.showMessage((byte) 11, "\u672a\u88c5\u5907\u7269\u54c1\uff0c\u4e0d\u80fd\u8fdb\u884c\u64cd\u4f5c\uff01");
                                } else
                                {
                                    int itemId = GameClient.parseId(equipName.charAt(1), equipName.charAt(2));
                                    GameClient.sendCommand(new StringBuffer().append("28590").append(GameClient.formatId(itemId)).toString());
                                    GameClient.navigate((byte) 1, "...\u6b63\u5728\u8bf7\u6c42\u7269\u54c1\u5c5e\u6027\u4fe1\u606f...", null);
                                }
                            }
                        } else
                        {
                            cursorRow2 = 1;
                        }
                    }
                } else if (backHeld)
                {
                    if (GiftInfo.target != null)
                    {
                        GiftInfo.target = null;
                        GiftInfo.targetName = null;
                        GiftInfo.itemName = null;
                        GameClient.navigate((byte) 12, null, null);
                    } else if (inventoryTab != 0)
                    {
                        inventoryTab = 0;
                        inventorySelected = 0;
                        actionIndex = 0;
                        inventoryScroll = 0;
                        inventoryTextOffset = 1;
                        inventoryTextDelay = 0;
                        inventoryPressState = 0;
                    } else
                    {
                        inventoryExtras.removeAllElements();
                        inventoryNames.removeAllElements();
                        GameClient.navigate((byte) 8, null, null);
                    }
                } else if (upPressed)
                {
                    if (inventoryPressState == 0 || inventoryPressState == 4)
                    {
                        inventorySelected--;
                        if (inventorySelected < 0)
                        {
                            inventorySelected = 0;
                            inventoryScroll--;
                            if (inventoryScroll < 0)
                            {
                                inventoryScroll = 0;
                            }
                        }
                    }
                } else if (downPressed2)
                {
                    if (inventoryPressState == 0 || inventoryPressState == 4)
                    {
                        inventorySelected++;
                        int listRows = 5;
                        int totalStates2 = inventoryNames.size();
                        if (inventoryTab == 0)
                        {
                            totalStates2 = equipSlots.length;
                        }
                        if (totalStates2 < 5)
                        {
                            listRows = totalStates2;
                        }
                        if (inventorySelected >= listRows)
                        {
                            inventorySelected = listRows - 1;
                            if (totalStates2 > listRows && inventoryScroll < totalStates2 - listRows)
                            {
                                inventoryScroll++;
                            }
                        }
                    }
                }
                if (upPressed || downPressed2)
                {
                    inventoryTextOffset = 1;
                    inventoryTextDelay = 0;
                    inventoryPressState++;
                    if (inventoryPressState > 4)
                    {
                        inventoryPressState = 4;
                    }
                }
                if (backHeld2 || anyKeyReleased)
                {
                    inventoryPressState = 0;
                }
                if (upPressed || downPressed2)
                {
                    resetKeys(true);
                } else
                {
                    resetKeys(false);
                }
                break;
        }
    }

    // 绘制我的宝物界面
    private void paintInventory(Graphics graphics)
    {
        if (redrawInventory)
        {
            redrawInventory = false;
            drawBackground(graphics);
            if (inventoryTab == 0)
            {
                drawDialogHeader(graphics, "\u6211\u7684\u5b9d\u7269-\u5df2\u88c5\u5907\u7269\u54c1");
            } else
            {
                drawDialogHeader(graphics, "\u6211\u7684\u5b9d\u7269-\u672a\u88c5\u5907\u7269\u54c1");
            }
            if (GiftInfo.target != null)
            {
                drawButton(graphics, 1, 0);
            } else
            {
                drawButton(graphics, 3, 0);
            }
            drawButton(graphics, 2, 1);
            graphics.setColor(0);
            int totalStates = equipSlots.length;
            if (inventoryTab != 0)
            {
                totalStates = inventoryNames.size();
            }
            if (totalStates > 0)
            {
                int listRows = totalStates;
                boolean hasMore2 = false;
                if (listRows - inventoryScroll > 5)
                {
                    listRows = inventoryScroll + 5;
                    hasMore2 = true;
                }
                int count2 = 0;
                for (int index = inventoryScroll; index < listRows; index++)
                {
                    String itemInfo;
                    if (inventoryTab == 0)
                    {
                        itemInfo = equipSlots[index];
                    } else
                    {
                        itemInfo = ((String) inventoryNames.elementAt(index)).concat(" X ").concat((String) inventoryExtras.elementAt(index));
                    }
                    char itemType;
                    if (itemInfo == null)
                    {
                        itemInfo = "\u672a\u88c5\u5907";
                        itemType = '\u0001';
                    } else
                    {
                        itemType = itemInfo.charAt(0);
                    }
                    if (count2 != inventorySelected)
                    {
                        drawFrame(graphics, boxIcon, 8, 20 + count2 * 18, 15, 15, itemType);
                        graphics.setClip(25, 19 + count2 * 18, 95, 17);
                        if (itemInfo.equals("\u672a\u88c5\u5907"))
                        {
                            itemInfo = "\u672a\u88c5\u5907";
                        } else
                        {
                            itemInfo = itemInfo.substring(3);
                        }
                        drawInfo(graphics, itemInfo, 25, 27 + count2 * 18, false);
                        RefreshRows(graphics);
                    }
                    count2++;
                }
                if (inventoryScroll > 0)
                {
                    drawTabBar(graphics, 60, 12, 0, true);
                }
                if (hasMore2)
                {
                    drawTabBar(graphics, 60, 110, 1, true);
                }
            }
        }
        int totalStates = equipSlots.length;
        if (inventoryTab != 0)
        {
            totalStates = inventoryNames.size();
        }
        if (totalStates > 0)
        {
            String textToDraw;
            if (inventoryTab != 0)
            {
                textToDraw = ((String) inventoryNames.elementAt(inventoryScroll + inventorySelected)).concat(" X ").concat((String) inventoryExtras.elementAt(inventoryScroll + inventorySelected));
            } else
            {
                textToDraw = equipSlots[inventoryScroll + inventorySelected];
            }
            char itemType;
            if (textToDraw == null)
            {
                textToDraw = "\u672a\u88c5\u5907";
                itemType = '\u0001';
            } else
            {
                itemType = textToDraw.charAt(0);
            }
            inventoryTextDelay++;
            if (inventoryTextDelay > 5)
            {
                inventoryTextDelay--;
                int textWidth = font.stringWidth(textToDraw);
                if (textWidth > 95)
                {
                    inventoryTextOffset -= 4;
                    if (-inventoryTextOffset > textWidth - 95 + 4)
                    {
                        inventoryTextOffset += 4;
                    }
                }
            }
            graphics.drawImage(frameImage, 6, 19 + inventorySelected * 18, 0);
            drawFrame(graphics, boxIcon, 8, 20 + inventorySelected * 18, 15, 15, itemType);
            graphics.setClip(25, 19 + inventorySelected * 18, 95, 17);
            graphics.setColor(0);
            if (textToDraw.equals("\u672a\u88c5\u5907"))
            {
                textToDraw = "\u672a\u88c5\u5907";
            } else
            {
                textToDraw = textToDraw.substring(3);
            }
            drawInfo(graphics, textToDraw, 25 + inventoryTextOffset, 27 + inventorySelected * 18, false);
            RefreshRows(graphics);
        }
        if (cursorRow2 == 1)
        {
            if (inventoryTab == 0)
            {
                drawCheckList(graphics, boxMenuImage1, actionIndex);
            } else
            {
                drawCheckList(graphics, boxMenuImage2, actionIndex);
            }
        }
    }

    // 预加载我的好友所需图片
    private void initHall()
    {
        goldImage = loadImage("player_online");
        menuImage = loadImage("menu");
        avatarSheet2 = GameClient.loadIcon();
        friendsImage = loadImage("menu_friends");
        friendsHeaderImage = loadImage("menu_word_friends_first");
        friendWordImage1 = loadImage("menu_word_friends_1");
        friendWordImage2 = loadImage("menu_word_friends_2");
        friendWordImage3 = loadImage("menu_word_friends_3");
        friendWordImages = new Image[3];
        friendWordImages[0] = friendWordImage1;
        friendWordImages[1] = friendWordImage2;
        friendWordImages[2] = friendWordImage3;
        strangerIcon = loadImage("stranger");
        friendPressState = 0;
        friendTextDelay = 0;
        friendTextOffset = 1;
        redrawFriends = true;
    }

    // 卸载好友栏图片
    private void unloadFriendImages()
    {
        goldImage = null;
        menuImage = null;
        avatarSheet2 = null;
        friendsImage = null;
        friendsHeaderImage = null;
        friendWordImage1 = null;
        friendWordImage2 = null;
        friendWordImage3 = null;
        GameClient.releaseImages(friendWordImages);
        friendWordImages = null;
        strangerIcon = null;
    }
    
}
