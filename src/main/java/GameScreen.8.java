import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
   public static Vector pendingList = new Vector(3, 1);
   public static int statusValue;
   public static Vector itemList = new Vector(5, 1);
   public static GameScreen instance;
   public static byte currentScreen = -1;
   private Thread thread;
   public static Image logoImage;
   public static Image panelImage;
   public static Image faceImage;
   public static Image hallImage;
   public static Image tableIconImage;
   public static Image markerImage;
   public static Image loadingImage;
   public static Font font;
   public static boolean keyLeft;
   public static boolean keyRight;
   public static boolean keyUp;
   public static boolean keyDown;
   public static boolean keyFire;
   public static boolean keySoftLeft;
   public static boolean keySoftRight;
   public static int keyCode;
   public static boolean keyUpReleased;
   public static boolean keyDownReleased;
   public static int releasedKeyCode;
   private Image bgImage;
   private Image titleBarImage;
   private Image tabBarImage;
   public String[] aboutText = {"\u6b22\u8fce\u5927\u5bb6\u8bbf\u95ee<br>[\u661f\u5149\u6e38\u620f]WAP\u7f51\u7ad9<br>wap.portal.example"};
   private Image frameImage;
   private Image buttonImage;
   private Image arrowImage;
   private Image pointerImage;
   private int offsetX;
   private int offsetY;
   private int areaWidth;
   private int areaHeight;
   private int scrollPos;
   private int scrollMax;
   private int blinkTimer;
   private int clockHour;
   private int clockMinute;
   private int animFrame;
   private int animDelay;
   private int titleOffset;
   private int titleWidth;
   private static final int[] tabX = {0, 41, 84};
   private static final byte[][] seatMenus = {{3}, {4, 5}, {16, 5}, {6, 7, 5}, {6, 7, 8, 5}, {6, 7, 8, 9, 5}, {10, 5},
         {0, 1, 2}};
   private static final byte[][] tabMenus = {{14, 17, 18}, {19, 27, 25, 26}, {20, 22, 23, 24}, {3, 15, 17, 18},
         {16, 5, 17, 18}, {10, 5, 17, 18}};
   private Image hallBgImage;
   private Image seatNumberImage;
   private Image seatLargeImage;
   private Image seatImage;
   private Image dialogImage;
   private Image menuBoxImage;
   private Image menuSingleImage;
   private Image tabPanelImage;
   private Image tabLabelImage;
   private Image buttonBarImage;
   private Image flagImage;
   private Image rowImage;
   private Image cursorImage;
   private Image selfMarkImage;
   private static Image cachedImage;
   public static String[] seatCells;
   public static short[] tableStates;
   public static int seatsPerTable;
   public static boolean showSeatNumbers;
   public static int tableCount;
   public static String playerName;
   public static int roomId;
   public static int firstListSize;
   public static int secondListSize;
   public static int listKind;
   private int topRow;
   private int cursorRow;
   private byte holdTicks;
   private int seatColumn;
   public static int mySeatIndex;
   public static int otherSeatIndex;
   // 0: table list, 1: seat menu, 2: tab menu
   private byte focusMode;
   private byte previousMode;
   private byte seatMenuId;
   public byte ownSeatMenuId;
   private int seatMenuIndex;
   private byte tabIndex;
   private byte tabMenuId;
   public byte firstTabMenuId;
   private int tabMenuIndex;
   public static boolean waitingReply;
   private int infoDelay;
   private int infoOffset;
   private int selectedPlayerIcon;
   private String selectedPlayerInfo;
   private boolean hasSelectedPlayer;
   private Vector messageQueue = new Vector(3, 1);
   private int marqueeX;
   private int marqueeTick;
   private int marqueeWidth;
   private int marqueeType;
   private int marqueeColor;
   private String marqueeText;
   private boolean marqueeActive;
   private boolean popupRequested;
   private boolean needsRepaint;
   private Image menuLabelImage;

   private void releaseImages2() {
      hallImage = null;
      tableIconImage = null;
      markerImage = null;
      hallBgImage = null;
      seatNumberImage = null;
      seatLargeImage = null;
      seatImage = null;
      dialogImage = null;
      menuBoxImage = null;
      menuSingleImage = null;
      tabPanelImage = null;
      tabLabelImage = null;
      buttonBarImage = null;
      flagImage = null;
      rowImage = null;
      cursorImage = null;
      selfMarkImage = null;
      cachedImage = null;
   }

   private void handleInput() {
      // Check for message
      updateMarquee();

      blinkTick();

      scrollTitle();
      if (waitingReply) {
         return;
      }

      if (keyCode != 99999 || releasedKeyCode != 100000 || keyUp || keyDown) {
         needsRepaint = true;
      }

      if (keyCode == 48) {
         popupRequested = true;
         if (listKind == 0 && firstListSize > 0) {
            GameFlow.showScreen((byte)12, null, null);
         } else if (listKind == 1 && secondListSize > 0) {
            GameFlow.showScreen((byte)10, null, null);
         }
      } else if (keyCode == 55) {
         GameFlow.showScreen((byte)22, null, null);
      } else if (keyCode == 57) {
         popupRequested = true;
         GameFlow.showScreen((byte)9, String.valueOf(0), null);
      } else if (keyCode == 42) {
         enterDiskMenu((byte)8);
      }

      switch(focusMode) {
      case 0:
         if (keyUp) {
            if (holdTicks == 0 || holdTicks == 4) {
               --cursorRow;
               if (cursorRow < 0) {
                  if (topRow == 0) {
                     cursorRow = 0;
                  } else {
                     cursorRow = 2;
                  }

                  topRow -= 3;
                  if (topRow < 0) {
                     topRow = 0;
                  }
               }
            }
         } else if (keyDown) {
            if (holdTicks == 0 || holdTicks == 4) {
               ++cursorRow;
               if (cursorRow > 2) {
                  if (topRow == tableCount - 3) {
                     cursorRow = 2;
                  } else {
                     cursorRow = 0;
                  }

                  topRow += 3;
                  if (topRow + 3 >= tableCount) {
                     topRow = tableCount - 3;
                  }
               }
            }
         } else if (keyFire) {
            sitDown();
         } else if (keySoftLeft) {
            previousMode = 0;
            focusMode = 2;
         } else if (keySoftRight) {
            GameFlow.showAlert("\u0001f\u60a8\u662f\u5426\u8981\u8fd4\u56de\u6e38\u620f\u5927\u5385\uff1f");
         }

         if (keyUp || keyDown) {
            ++holdTicks;
            if (holdTicks > 4) {
               holdTicks = 4;
            }
         }

         if (keyUpReleased || keyDownReleased) {
            holdTicks = 0;
         }

         if (keyUp || keyDown) {
            resetKeys(true);
            break;
         }

         resetKeys(false);
         break;
      case 1:
         if (keyLeft) {
            --seatColumn;
            if (seatColumn < 0) {
               seatColumn = 0;
            }

            updateMenus();
            updatePlayerInfo();
            infoDelay = 7;
            infoOffset = 0;
            seatMenuIndex = 0;
         } else if (keyRight) {
            ++seatColumn;
            if (seatColumn > seatsPerTable - 1) {
               seatColumn = seatsPerTable - 1;
            }

            updateMenus();
            updatePlayerInfo();
            infoDelay = 7;
            infoOffset = 0;
            seatMenuIndex = 0;
         } else if (!keyUp && !keyDown) {
            if (keyFire) {
               switch(seatMenus[seatMenuId][seatMenuIndex]) {
               case 0:
                  if (currentSlotData().equals("0")) {
                     GameFlow.showAlert("\u0001\u0000\u5f53\u524d\u5ea7\u4f4d\u6ca1\u6709\u73a9\u5bb6\uff01\u4e0d\u80fd\u53d1\u9001\u79c1\u804a\u4fe1\u606f\uff01");
                  } else {
                     String nickname = extractField(currentSlotData(), 11);
                     GameFlow.showScreen((byte)24, String.valueOf('\u0013').concat(String.valueOf('\u0002')), nickname);
                  }
                  break;
               case 1:
                  GameFlow.showScreen((byte)9, String.valueOf(2), null);
                  break;
               case 2:
                  String cell = currentSlotData();
                  int friendSetting;
                  if ((friendSetting = Integer.parseInt(extractField(cell, 19))) == 2) {
                     GameFlow.showAlert("\u0001\u0000\u6dfb\u52a0\u5931\u8d25\uff01\u8be5\u73a9\u5bb6\u62d2\u7edd\u6dfb\u52a0\u597d\u53cb\uff01");
                  } else {
                     GameFlow.showScreen((byte)15, extractField(cell, 10), new StringBuffer().append('\u0013').append((char)(friendSetting == 0 ? 0 : 1)).append(extractField(cell, 11)).toString());
                  }
                  break;
               case 3:
                  this.requestSeat();
                  break;
               case 4:
                  updateSeatState();
                  break;
               case 5:
                  requestRefresh();
                  break;
               case 6:
                  waitingReply = true;
                  GameFlow.sendCommand(String.valueOf(20300 + roomId) + '\u0001');
                  break;
               case 7:
                  waitingReply = true;
                  GameFlow.sendCommand(String.valueOf(20300 + roomId) + '\u0002');
                  break;
               case 8:
                  waitingReply = true;
                  GameFlow.sendCommand(String.valueOf(20300 + roomId) + '\u0003');
                  break;
               case 9:
                  waitingReply = true;
                  GameFlow.sendCommand(String.valueOf(20300 + roomId) + '\u0004');
                  break;
               case 10:
                  this.requestLeave();
                  break;
               case 16:
                  sendSitCommand(false);
                  break;
               default:
               }
            } else if (keySoftLeft) {
               previousMode = 1;
               focusMode = 2;
            } else if (keySoftRight) {
               this.standUp();
            }
         } else {
            int length = seatMenus[seatMenuId].length;
            if (keyUp) {
               --seatMenuIndex;
               if (seatMenuIndex < 0) {
                  seatMenuIndex = length - 1;
               }
            } else if (keyDown) {
               ++seatMenuIndex;
               if (seatMenuIndex > length - 1) {
                  seatMenuIndex = 0;
               }
            }
         }

         resetKeys(false);
         break;
      case 2:
         if (keySoftRight) {
            focusMode = previousMode;
         } else if (keyFire || keySoftLeft) {
            switch(tabMenus[tabMenuId][tabMenuIndex]) {
            case 3:
               requestSeat();
               break;
            case 5:
               requestRefresh();
               break;
            case 10:
               requestLeave();
               break;
            case 14:
               sitDown();
               break;
            case 15:
               standUp();
               break;
            case 16:
               this.sendSitCommand(true);
               break;
            case 17:
               focusMode = previousMode;
               GameFlow.showScreen((byte)22, null, null);
               break;
            case 18:
               GameFlow.sendCommand("20060");
               GameFlow.showScreen((byte)1, "...\u6b63\u5728\u8fd4\u56de\u6e38\u620f\u5927\u5385...", null);
               break;
            case 19:
               focusMode = previousMode;
               enterDiskMenu((byte)8);
               break;
            case 20:
               focusMode = previousMode;
               GameFlow.showScreen((byte)21, String.valueOf(0), null);
               break;
            case 22:
               focusMode = previousMode;
               StringBuffer buffer = new StringBuffer();

               for(int i = 0; i < aboutText.length; ++i) {
                  buffer.append(aboutText[i]);
                  buffer.append("<br> <br>");
               }

               GameFlow.showScreen((byte)4, String.valueOf(13), buffer.toString());
               break;
            case 23:
               focusMode = previousMode;
               GameFlow.sendCommand(new StringBuffer().append("20600").append((char)roomId).toString());
               GameFlow.showScreen((byte)1, "...\u6b63\u5728\u8bbe\u4e3a\u9ed8\u8ba4\u623f\u95f4...", null);
               break;
            case 24:
               focusMode = previousMode;
               GameFlow.showAlert("\u0001e\u60a8\u662f\u5426\u8981\u9000\u51fa\u6e38\u620f\uff1f");
               break;
            case 25:
               focusMode = previousMode;
               enterDiskMenu((byte)11);
               break;
            case 26:
               focusMode = previousMode;
               enterDiskMenu((byte)10);
               break;
            case 27:
               focusMode = previousMode;
               enterDiskMenu((byte)12);
               break;
            default:
            }

            tabMenuIndex = 0;
         } else if (keyLeft) {
            --tabIndex;
            if (tabIndex < 0) {
               tabIndex = 2;
            }

            tabMenuIndex = 0;
            updateMenus();
         } else if (keyRight) {
            ++tabIndex;
            if (tabIndex > 2) {
               tabIndex = 0;
            }

            tabMenuIndex = 0;
            updateMenus();
         } else if (keyUp) {
            --tabMenuIndex;
            if (tabMenuIndex < 0) {
               tabMenuIndex = tabMenus[tabMenuId].length - 1;
            }
         } else if (keyDown) {
            ++tabMenuIndex;
            if (tabMenuIndex > tabMenus[tabMenuId].length - 1) {
               tabMenuIndex = 0;
            }
         }

         resetKeys(false);
         break;
      default:
      }

   }

   private void paintScene(Graphics gc) {
      if (needsRepaint) {
         gc.setColor(2826240);
         gc.fillRect(0, 0, 128, 128);
         drawDialogLarge(gc);
         drawPicButton(gc, 0, 0);
         drawPicButton(gc, 1, 1);

         if (!marqueeActive) {
            drawOutlinedText(gc, 16777215, 0, 0, playerName, 64, 120, 17);
         }

         paintPlayerList(gc);
         paintTabs(gc);
      }

      drawClock(gc);
      drawTitle(gc);
      drawStatusIcon(gc);
      paintMarquee(gc);

      needsRepaint = false;
   }

   private void paintMarquee(Graphics gc) {
      if (marqueeActive) {
         gc.setColor(0);
         gc.drawRect(16, 113, 95, 13);
         if (marqueeType == 0) {
            gc.setColor(14021116);
         } else {
            gc.setColor(16764159);
         }

         gc.fillRect(17, 114, 94, 12);
         setColorByIndex(gc, marqueeColor);
         gc.setClip(17, 113, 94, 14);
         drawCenteredText(gc, marqueeText, marqueeX + 1, 120, false);
         setFullClip(gc);
      }

   }

   private void paintTabs(Graphics gc) {
      if (focusMode == 2) {
         gc.drawImage(tabPanelImage, 4, 94, 0);
         for(int i = 0; i < 3; ++i) {
            drawImageClamped(gc, tabLabelImage, tabX[i], 97, 45, 12, 11 + i);
         }

         paintMenu(gc, 4 + 33 * tabIndex, 94 - tabMenus[tabMenuId].length * 17 + 2, tabMenus[tabMenuId], tabMenuIndex, false, false);
      }

   }

   private void paintPlayerList(Graphics gc) {
      synchronized(GameFlow.dataLock) {
         if (tableCount > 0) {
            int lastRow = tableCount;
            if (tableCount - topRow > 3) {
               lastRow = topRow + 3;
            }

            int line = 0;
            for (int row = topRow; row < lastRow; row++) {
               if (line == cursorRow && (focusMode == 0 || focusMode == 2 && previousMode != 1)) {
                  gc.setColor(16745472);
                  gc.drawRect(4, 24 + line * 29, 119, 27);
                  gc.drawRect(5, 25 + line * 29, 117, 25);
               }

               gc.drawImage(rowImage, 6, 26 + line * 29, 0);
               drawNumber2(gc, 8, 26 + line * 29 + 1, row + 1);
               drawImageClamped(gc, tableIconImage, 9, 26 + line * 29 + 8, 17, 16, tableStates[row]);

               // the selected column is drawn last so its enlarged frame stays on top
               int selectedCol = -1;
               int col = -1;
               for (int step = 0; step < 4; step++) {
                  if (step == 3 && selectedCol != -1) {
                     col = selectedCol;
                  } else if (step == seatColumn && step < 3) {
                     col = step + 1;
                     selectedCol = step;
                  } else {
                     col++;
                  }

                  if (col < seatsPerTable) {
                     String cell;
                     if ((cell = seatCells[row * seatsPerTable + col]).equals("0")) {
                        if (focusMode != 0 && focusMode != 2 && seatColumn == col && cursorRow + topRow == row) {
                           drawImageClamped(gc, seatLargeImage, 30 + col * 23 - 3, 26 + line * 29 + 1 - 3, 28, 28, 0);
                        } else {
                           drawImageClamped(gc, seatImage, 30 + col * 23, 26 + line * 29 + 1, 22, 22, 0);
                        }

                        if (showSeatNumbers) {
                           drawImageClamped(gc, seatNumberImage, 30 + col * 23 + 2, 26 + line * 29 + 1 + 2, 18, 18, col);
                        }
                     } else {
                        String label = extractField(cell, 15);
                        int score = Integer.parseInt(extractField(cell, 7));
                        int avatarFrame = Integer.parseInt(extractField(cell, 18));
                        int state = Integer.parseInt(extractField(cell, 2));
                        if (focusMode != 0 && focusMode != 2 && seatColumn == col && cursorRow + topRow == row) {
                           drawImageClamped(gc, seatLargeImage, 30 + col * 23 - 3, 26 + line * 29 + 1 - 3, 28, 28, avatarFrame);
                        } else {
                           drawImageClamped(gc, seatImage, 30 + col * 23, 26 + line * 29 + 1, 22, 22, avatarFrame);
                        }

                        drawDecoratedText(gc, 30 + col * 23 + 2, 26 + line * 29 + 1 + 2, label);
                        drawLevelBar(gc, 30 + col * 23 + 5, 26 + line * 29 + 1 - 5, score);
                        if (state == 2 && tableStates[row] % 2 != 0) {
                           gc.drawImage(flagImage, 30 + col * 23 + 12, 26 + line * 29 + 1 - 4, 0);
                        }
                     }
                  } else {
                     drawImageClamped(gc, seatImage, 30 + col * 23, 26 + line * 29 + 1, 22, 22, 5);
                  }

                  if (row * seatsPerTable + col == mySeatIndex && col < seatsPerTable) {
                     gc.drawImage(selfMarkImage, 30 + col * 23 + 1, 26 + line * 29 + 1 + 1, 0);
                  }

                  if (waitingReply && (row * seatsPerTable + col == mySeatIndex || row * seatsPerTable + col == otherSeatIndex) && col < seatsPerTable) {
                     gc.drawImage(markerImage, 30 + col * 23 + 5, 26 + line * 29 + 1 + 1, 0);
                  }
               }

               line++;
            }

            // menu
            if (focusMode == 1) {
               paintMenu(gc, 30 + seatColumn * 23 - 3 + (seatColumn < 2 ? 28 : -54),
                     26 + cursorRow * 29 + 1 - 3 - (cursorRow >= 2 && seatMenus[seatMenuId].length != 1 ? seatMenus[seatMenuId].length * 17 - 28 : 0),
                     seatMenus[seatMenuId], seatMenuIndex, true, cursorRow < 2);
            }

            // cursor
            if (focusMode == 1 || focusMode == 2 && previousMode == 1) {
               gc.drawImage(cursorImage, 30 + seatColumn * 23 - 5, 26 + cursorRow * 29 + 1 - 5, 0);
            }
         }
      }

   }

   private void paintMenu(Graphics gc, int x, int y, byte[] items, int selected, boolean attached, boolean upperHalf) {
      if (attached && upperHalf && items.length > 2) {
         y -= 2 * (items.length - 1);
      }

      int textX = x + 4;
      int textY = y + 2 + 1;


      for(int i = items.length - 1; i >= 0; --i) {
         if (attached) {
            if (items.length == 1) {
               // 单独选一项 dialog框
               gc.drawImage(menuSingleImage, x, y + 17 * i + 2 * (items.length - 1 - i), 0);
            } else {
               // 普通框
               if (i == items.length - 1) {
                  drawImageClamped(gc, menuBoxImage, x, y + 17 * i + 2 * (items.length - 1 - i), 54, 17, selected == i ? 1 : 3);
               } else {
                  //普通空白
                  drawImageClamped(gc, menuBoxImage, x, y + 17 * i + 2 * (items.length - 1 - i), 54, 17, selected == i ? 0 : 2);
               }
            }
         } else {
            drawImageClamped(gc, menuBoxImage, x, y + 17 * i + 2 * (items.length - 1 - i), 54, 17, selected == i ? 0 : 2);
         }

		 // 文字
         drawImageClamped(gc, currentScreen == 19 ? tabLabelImage : menuLabelImage, textX, textY + 17 * i + (i == 0 ? 1 : 0) + (i == items.length - 1 ? -1 : 0) + 2 * (items.length - 1 - i), 45, 12, items[i]);
      }

   }

   private void updatePlayerInfo() {
      String cell;
      if ((cell = currentSlotData()).equals("0")) {
         hasSelectedPlayer = false;
         selectedPlayerInfo = null;
      } else {
         hasSelectedPlayer = true;
         if (extractField(cell, 10).equals(GameFlow.userId)) {
            selectedPlayerIcon = GameFlow.userIcon;
            selectedPlayerInfo = extractField(cell, 12).concat(GameFlow.userNickname).concat("\uff0c ").concat(extractField(cell, 14)).concat("\uff0c ").concat(String.valueOf(GameFlow.userScore)).concat("\u5206").concat(" ".concat(GameFlow.userTitle));
         } else {
            selectedPlayerIcon = Integer.parseInt(extractField(cell, 16));
            selectedPlayerInfo = extractField(cell, 12).concat(extractField(cell, 11)).concat("\uff0c ").concat(extractField(cell, 14)).concat("\uff0c ").concat(extractField(cell, 7)).concat("\u5206").concat(" ".concat(extractField(cell, 17)));
         }
      }

   }

   private void updateMenus() {
      String cell;
      if ((cell = currentSlotData()).equals("0")) {
         seatMenuIndex = 0;
         seatMenuId = 0;
      } else if (extractField(cell, 10).equals(GameFlow.userId)) {
         seatMenuId = ownSeatMenuId;
      } else {
         seatMenuId = 7;
      }

      if (tabIndex == 0) {
         tabMenuId = firstTabMenuId;
      } else if (tabIndex == 1) {
         tabMenuId = 1;
      } else if (tabIndex == 2) {
         tabMenuId = 2;
      }

   }

   private String currentSlotData() {
      int slotIndex = currentSlotIndex();
      return seatCells[slotIndex];
   }

   private int currentSlotIndex() {
      return (topRow + cursorRow) * seatsPerTable + seatColumn;
   }

   public final void addMessage(String message) {
      messageQueue.addElement(message);
   }

   private void updateMarquee() {
      if (!marqueeActive && messageQueue.size() > 0) {
         marqueeText = (String)messageQueue.firstElement();
         messageQueue.removeElementAt(0);
         marqueeType = marqueeText.charAt(0);
         marqueeColor = marqueeText.charAt(2);
         int separator = marqueeText.indexOf('\uffff');
         marqueeText = marqueeText.substring(separator + 1);
         marqueeWidth = font.stringWidth(marqueeText);
         marqueeTick = 0;
         marqueeX = 112;
         marqueeActive = true;
         needsRepaint = true;
      } else if (marqueeActive) {
         ++marqueeTick;
         if (marqueeTick >= 3) {
            marqueeTick = 0;
            marqueeX -= 40;
            if (-(marqueeX - 16) > marqueeWidth) {
               marqueeActive = false;
               marqueeText = null;
               if (messageQueue.size() == 0) {
                  needsRepaint = true;
               }
            }
         }
      }

   }

}
