import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuScreen {
    /**
     * Entry 0 is the full-screen background, 1 the bouncing prompt, 2 the side marker on the
     * option list, and 3 to 9 the option labels addressed by menuOptionIds.
     */
    Image[] menuImages;         // 菜单图片数组
    Image splashImage;          // 启动画面图片
    Image musicOnImage;         // 音乐开启图片
    Image musicOffImage;        // 音乐关闭图片
    Image mainBackgroundImage;  // 主菜单背景图片
    /**
     * Only incremented in drawSplash and reset when the logo panel finishes; no shown code reads
     * it.
     */
    private byte splashTimer;               // 启动画面计时器
    private final boolean unusedFlag;       // 未使用的标志位
    /**
     * Index into menuOptionIds, not an option id; handleMenuKey keeps it within 0 to length minus
     * one by wrapping.
     */
    public byte selectedIndex;               // 当前选中的菜单项索引
    /**
     * Each id is both an index into menuImages and a case in handleMenuKey; with more games
     * enabled the array holds seven ids, otherwise six, with id 5 left out.
     */
    private byte[] menuOptionIds;                // 菜单项 ID列表
    /**
     * Static, so it outlives any one menu instance; init creates it only while GameCanvas.showLogo
     * is set, and drawSplash releases and clears it.
     */
    static LogoScreen menuPanel;                      // 启动画面面板
    /**
     * When true, bounceOffset climbs back toward 0; when false, it sinks toward -3.
     */
    private boolean bounceReversing;            // 用于实现反弹效果的标志位
    /**
     * Stays in the range -3 to 0 and is added to the prompt's y position in drawMainMenu.
     */
    public int bounceOffset;                  // 反弹偏移量
    /**
     * Written by the logo panel's key handling during the splash and copied to
     * GameCanvas.soundEnabled when the splash finishes.
     */
    boolean musicEnabled;            // 是否开启音乐
    
    // 菜单状态
    private byte state;
    /**
     * In the splash state it rises twice per frame, once in drawSplash and once at the end of
     * paint.
     */
    private int frameCounter;       // 帧计数器
    
    // 菜单状态常量
    private final byte stateSplash = 0;
    private final byte stateMusicChoice = 1;
    private final byte stateMainMenu = 2;
    private final byte stateOptions = 3;
    private final byte stateSound = 4;
    private final byte stateHelp = 5;
    private final byte stateAbout = 6;
    private final byte stateMoreGames = 7;
    private final byte stateEmpty = 8;
    private final byte stateNoArchive = 9;
    private final byte stateRestartConfirm = 10;
    private final byte stateExitConfirm = 11;
    private final byte stateReserved = 12;
    private final byte stateBlank = 13;
    private final byte stateCopyright = (byte)14;
    
    /**
     * Static, so only the first instance starts on the splash; every later instance opens straight
     * on the option list.
     */
    private static boolean firstRun = true;
    private GameCanvas gameCanvas;
    private CMidlet midlet;
    
    // 构造函数
    public MainMenuScreen() {
        unusedFlag = false;
        musicEnabled = false;
        state = stateSplash;
        frameCounter = 0;
        
        // The first construction keeps the splash state and clears the flag, so the opening
        // sequence is never replayed for later instances.
        if (firstRun) {
            state = stateSplash;
            firstRun = false;
        } else {
            state = stateOptions;
        }
    }
    
    public void onKeyNothing(int keyCode) {
        // 空实现
    }
    
    // 初始化菜单
    public void init(GameCanvas gameCanvas, CMidlet midlet) {
        this.gameCanvas = gameCanvas;
        this.midlet = midlet;
        
        // 加载菜单图片
        menuImages = new Image[10];
        // Loaded in this fixed order because ids 3 to 9 in menuOptionIds index straight into this
        // array.
        menuImages[0] = GameMath.loadImage("img/menu");
        menuImages[1] = GameMath.loadImage("img/main");
        menuImages[2] = GameMath.loadImage("img/j");
        menuImages[3] = GameMath.loadImage("img/0");
        menuImages[4] = GameMath.loadImage("img/1");
        menuImages[5] = GameMath.loadImage("img/more");
        menuImages[6] = GameMath.loadImage("img/3");
        menuImages[7] = GameMath.loadImage("img/4");
        menuImages[8] = GameMath.loadImage("img/5");
        menuImages[9] = GameMath.loadImage("img/6");
        
        // 加载主菜单背景
        mainBackgroundImage = GameMath.loadImage("img/main2");
        
        // 初始化菜单选项ID
        if (gameCanvas.moreGamesEnabled) {
            menuOptionIds = new byte[]{3, 4, 5, 6, 7, 8, 9};
        } else {
            menuOptionIds = new byte[]{3, 4, 6, 7, 8, 9};
        }
        
        // 初始化启动画面面板
        if (GameCanvas.showLogo) {
            // Created only once per GameCanvas.showLogo being set, because the flag is cleared
            // right after.
            menuPanel = new LogoScreen(GameCanvas.width, GameCanvas.height, -1, true, true);
            GameCanvas.showLogo = false;
        }
    }
    
    // 清理资源
    public void release() {
        gameCanvas = null;
        midlet = null;
        
        menuImages = null;
        menuOptionIds = null;
        mainBackgroundImage = null;
    }
    
    // 绘制启动画面
    private void drawSplash(Graphics g) {
        // Anchors used below follow the Graphics constants: 17 is top and horizontal centre, 33 is
        // bottom and horizontal centre, 24 is top and right.
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        
        frameCounter++;
        // With the extra increment in paint, the count first passes 45 on the 24th splash frame (2
        // × 24 − 1 = 47); after that it resets to 0.
        if (frameCounter > 45) {
            splashImage = null;
            frameCounter = 0;
            splashTimer++;
        }
        
        // 绘制背景和启动画面
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        // Assumes init has created the panel; the panel drives its own animation and reports
        // completion through finished.
        menuPanel.paint(g);
        
        // Once the panel is done, the music setting it collected becomes the global sound flag,
        // and the menu goes straight to the bouncing prompt.
        if (menuPanel.finished) {
            splashTimer = 0;
            menuPanel.release();
            GameCanvas.soundEnabled = musicEnabled;
            menuPanel = null;
            musicOnImage = null;
            musicOffImage = null;
            state = stateMainMenu;
        }
    }
    
    // 更新反弹效果
    public void updateBounce() {
        // Steps the offset 0, −1, −2, −3, −2, −1, 0 and so on, a six-frame cycle that lifts the
        // prompt by up to three pixels.
        if (bounceReversing) {
            bounceOffset++;
            if (bounceOffset >= 0) {
                bounceReversing = false;
            }
        } else {
            bounceOffset--;
            if (bounceOffset <= -3) {
                bounceReversing = true;
            }
        }
    }
    
    // 绘制音乐选择菜单
    private void drawMusicChoice(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        
        // Loaded lazily on first draw and dropped again when a choice is made, so the images are
        // only held while this screen is up.
        if (musicOnImage == null) {
            musicOnImage = GameMath.loadImage("img/music0");
        }
        if (musicOffImage == null) {
            musicOffImage = GameMath.loadImage("img/music1");
        }
        
        // The first image sits bottom-aligned on the screen's midline and the second top-aligned
        // on it, so the two stack and meet at the centre.
        g.drawImage(musicOnImage, GameCanvas.width / 2, GameCanvas.height / 2, 33);
        g.drawImage(musicOffImage, GameCanvas.width / 2, GameCanvas.height / 2, 17);
        g.setColor(16777215);
        GameCanvas.drawSoftKeys(g, (byte)2, (byte)3, 16777215);
    }
    
    // 主菜单绘制
    private void drawMainMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        g.drawImage(menuImages[0], 0, 0, 0);
        // The prompt's bottom edge sits 20 pixels above the screen bottom, moved up by the bounce
        // offset; updateBounce then advances the offset for the next frame.
        g.drawImage(menuImages[1], GameCanvas.width / 2, GameCanvas.height - 20 + bounceOffset, 33);
        updateBounce();
    }
    
    // 选项菜单绘制
    private void drawOptions(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        g.drawImage(menuImages[0], 0, 0, 0);
        // Looks up the option id for the current index and draws its image with its top centred 40
        // pixels above the bottom.
        g.drawImage(menuImages[menuOptionIds[selectedIndex]], GameCanvas.width / 2, GameCanvas.height - 40, 17);
        // The marker is drawn twice: once right-aligned 40 pixels left of centre, and once
        // mirrored (transform 2 is TRANS_MIRROR) starting 40 pixels right of centre, so it frames
        // the label on both sides.
        g.drawImage(menuImages[2], GameCanvas.width / 2 - 40, GameCanvas.height - 40, 24);
        drawImageRegion(menuImages[2], g, 2, GameCanvas.width / 2 + 40, GameCanvas.height - 40);
    }
    
    // 辅助方法：按指定变换绘制整张图片
    public static void drawImageRegion(Image img, Graphics g, int transform, int x, int y) {
        // Draws the whole image as its own region, so only the transform changes it; anchor 0
        // places its top-left corner at x and y.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 0);
    }
    
    // 绘制更多游戏界面
    private void drawMoreGames(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        g.setColor(16777215);
        g.drawString("\u66f4\u591a\u6e38\u620f", GameCanvas.width >> 1, 10, 17);
        // An 80 by 2 pixel bar centred under the title at y 40.
        g.fillRect((GameCanvas.width >> 1) - 40, 40, 80, 2);
        // Appends the second entry of GameCanvas.infoTexts to the fixed prefix and centres it at
        // mid-screen.
        g.drawString("\u8bf7\u8bbf\u95ee\uff1a" + GameCanvas.infoTexts[1], GameCanvas.width >> 1, GameCanvas.height >> 1, 17);
        GameCanvas.drawSoftKeys(g, (byte)2, (byte)3, 16777215);
    }
    
    // 绘制音乐设置界面
    private void drawSound(Graphics g) {
        gameCanvas.screen.paintSound(g);
    }
    
    // 绘制帮助界面
    private void drawHelp(Graphics g) {
        gameCanvas.screen.paintHelp(g);
    }
    
    // 绘制关于界面
    private void drawAbout(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        g.setColor(255, 255, 255);
        g.drawString("\u6e38\u620f\u5173\u4e8e", GameCanvas.width >> 1, 10, 17);
        
        // The text is laid out only when the box asks for it, so the pages are not rebuilt every
        // frame; handleMenuKey resets the box before entering this screen.
        if (gameCanvas.textBox.needsText()) {
            String aboutText = "游戏名称：#r幻岛传说之失落遗产#r发行商：#r示例发行方#r提供商：#r示例工作室#r客服电话：#r000-00000000#r客服邮箱：#rservice@mail.example";
            // Page height leaves room for the title line and the bottom area; for example, with
            // height 320 and font height 16 it is 320 − 30 − 16 − 10 = 264.
            gameCanvas.textBox.setText(aboutText, GameCanvas.width - 16, 
                GameCanvas.height - 30 - GameCanvas.font.getHeight() - 10, false, 0, 16777215);
        }
        
        gameCanvas.textBox.paint(g, 8, 10 + GameCanvas.font.getHeight());
        // The page counter appears only when the text spans more than one page.
        if (gameCanvas.textBox.getPageCount() > 1) {
            g.drawString(gameCanvas.textBox.getPage() + " / " + gameCanvas.textBox.getPageCount(), GameCanvas.width / 2, GameCanvas.height - 25, 17);
        }
        
        GameCanvas.drawSoftKeys(g, (byte)-1, (byte)1, 16777215);
    }
    
    // 绘制空白界面
    private void drawEmpty(Graphics g) {
        // 空方法
    }
    
    // 绘制重新开始确认界面
    private void drawRestartConfirm(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        g.setColor(16777215);
        // Two lines meet at the midline: the first is bottom-anchored on it and the second
        // top-anchored.
        g.drawString("\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u5c06", GameCanvas.width / 2, GameCanvas.height / 2, 33);
        g.drawString("\u8986\u76d6\u5b58\u6863\u662f\u5426\u7ee7\u7eed", GameCanvas.width / 2, GameCanvas.height / 2, 17);
        GameCanvas.drawSoftKeys(g, (byte)2, (byte)3, 16777215);
    }
    
    // 绘制空白界面（另一个）
    private void drawBlank(Graphics g) {
        // 空方法
    }
    
    // 绘制退出确认界面
    public void drawExitConfirm(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        g.setColor(16777215);
        g.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f", GameCanvas.width / 2, GameCanvas.height / 2, 33);
        GameCanvas.drawSoftKeys(g, (byte)2, (byte)3, 16777215);
    }
    
    // 绘制无存档界面
    private void drawNoArchive(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        g.setColor(16777215);
        g.drawString("\u65e0\u5b58\u6863", GameCanvas.width / 2, GameCanvas.height / 2, 33);
        GameCanvas.drawSoftKeys(g, (byte)-1, (byte)1, 16777215);
    }
    
    // 主菜单按键处理
    private void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case 52:
            case 2:
                // 上移选择
                selectedIndex--;
                // selectedIndex is a signed byte, so stepping back from 0 gives −1, which wraps to
                // the last entry (5 when there are six ids).
                if (selectedIndex < 0) {
                    selectedIndex = (byte)(menuOptionIds.length - 1);
                }
                break;
                
            case 54:
            case 5:
                // 下移选择
                selectedIndex++;
                // Stepping past the last entry wraps to 0; for example, with six ids, index 5 plus
                // one is 6, which is not below 6, so it becomes 0.
                if (selectedIndex >= menuOptionIds.length) {
                    selectedIndex = 0;
                }
                break;
                
            case 53:
            case 8:
            case -6:
                // 确认选择
                switch (menuOptionIds[selectedIndex]) {
                    case 0:
                        state = stateMoreGames;
                        break;
                        
                    case 3:
                        state = stateRestartConfirm;
                        gameCanvas.textBox.reset();
                        break;
                        
                    case 4:
                        // A first byte of −1 in record 1 means there is no save; otherwise the
                        // game state is entered with hasSave set so the save is used.
                        byte[] saveData = SaveData.readRecord((byte)1, 1);
                        if (saveData[0] == -1) {
                            state = stateNoArchive;
                        } else {
                            GameScreen.hasSave = true;
                            gameCanvas.textBox.reset();
                            GameCanvas.setState((byte)3);
                            saveData = null;
                        }
                        break;
                        
                    case 5:
                        state = stateExitConfirm;
                        // Sets the mode that the exit-confirm branch in handleKey checks, which
                        // tells this route apart from id 9.
                        LogoScreen.exitState = 2;
                        break;
                        
                    case 6:
                        state = stateSound;
                        break;
                        
                    case 7:
                        state = stateHelp;
                        gameCanvas.textBox.reset();
                        break;
                        
                    case 8:
                        state = stateAbout;
                        gameCanvas.textBox.reset();
                        break;
                        
                    case 9:
                        state = stateExitConfirm;
                        break;
                }
                break;
        }
    }
    
    // 主按键处理方法
    public void handleKey(int keyCode) {
        switch (state) {
            case stateSplash:
                // During the splash the logo panel handles keys and returns the current music
                // choice, which is stored until drawSplash applies it.
                musicEnabled = menuPanel.handleKey(keyCode, -6, -7, 53, 8, musicEnabled);
                break;
                
            case stateMusicChoice:
                if (keyCode == -6) {
                    GameCanvas.soundEnabled = true;
                    musicOnImage = null;
                    musicOffImage = null;
                    state = stateMainMenu;
                } else if (keyCode == -7) {
                    GameCanvas.soundEnabled = false;
                    musicOnImage = null;
                    musicOffImage = null;
                    state = stateMainMenu;
                }
                break;
                
            case stateMainMenu:
                // Any key leaves the bouncing prompt. The preselected entry depends on a save:
                // index 0 (id 3) when record 1 is empty, index 1 (id 4) when a save exists.
                state = stateOptions;
                byte[] saveData = SaveData.readRecord((byte)1, 1);
                if (saveData[0] == -1) {
                    selectedIndex = 0;
                } else {
                    selectedIndex = 1;
                }
                saveData = null;
                break;
                
            case stateOptions:
                handleMenuKey(keyCode);
                break;
                
            case stateSound:
                if (keyCode == -7) {
                    state = stateOptions;
                } else if (keyCode == -6) {
                    // Each press flips the global sound flag; the drawing of this screen is done
                    // by gameCanvas.screen.
                    GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
                }
                break;
                
            case stateHelp:
                if (keyCode == -7) {
                    state = stateOptions;
                } else if (keyCode == 50 || keyCode == 1) {
                    gameCanvas.textBox.previousPage();
                } else if (keyCode == 56 || keyCode == 6) {
                    gameCanvas.textBox.nextPage();
                }
                break;
                
            case stateAbout:
                if (keyCode == -7) {
                    state = stateOptions;
                } else if (keyCode == 50 || keyCode == 1) {
                    gameCanvas.textBox.previousPage();
                } else if (keyCode == 56 || keyCode == 6) {
                    gameCanvas.textBox.nextPage();
                }
                break;
                
            case stateMoreGames:
                if (keyCode == -7) {
                    state = stateOptions;
                } else if (keyCode == -6) {
                    // Opens the link first and then quits the application from the same key press.
                    midlet.openLink(gameCanvas.moreGamesLink);
                    midlet.exitApp();
                }
                break;
                
            case stateNoArchive:
                if (keyCode == -7) {
                    state = stateOptions;
                }
                break;
                
            case stateRestartConfirm:
                if (keyCode == -6) {
                    // Starting over clears hasSave before entering the game state, so the game
                    // does not load the old save.
                    GameScreen.hasSave = false;
                    gameCanvas.textBox.reset();
                    GameCanvas.setState((byte)3);
                } else if (keyCode == -7) {
                    state = stateOptions;
                    gameCanvas.textBox.reset();
                }
                break;
                
            case stateCopyright:
                handleAboutKey(keyCode);
                break;
                
            case stateExitConfirm:
                // The result code is read together with LogoScreen.exitState. Result 0 in mode 0,
                // or result 1 in mode 2, returns to the options. Result 1 in mode 1, or result 2
                // in mode 2, quits. Any other pair leaves the state unchanged.
                int result = LogoScreen.handleExitKey(keyCode, -6, -7, 8, 53, midlet);
                if (result == 0 && LogoScreen.exitState == 0) {
                    state = stateOptions;
                } else if (result == 1 && LogoScreen.exitState == 1) {
                    midlet.exitApp();
                } else if (result == 1 && LogoScreen.exitState == 2) {
                    state = stateOptions;
                    // Restores the default mode so a later exit through id 9 is not handled as the
                    // id 5 route.
                    LogoScreen.exitState = 0;
                } else if (result == 2 && LogoScreen.exitState == 2) {
                    midlet.exitApp();
                }
                break;
        }
    }
    
    // 绘制方法
    public void paint(Graphics g) {
        switch (state) {
            case stateSplash:
                drawSplash(g);
                break;
                
            case stateMusicChoice:
                drawMusicChoice(g);
                break;
                
            case stateMainMenu:
                drawMainMenu(g);
                break;
                
            case stateOptions:
                drawOptions(g);
                break;
                
            case stateSound:
                drawSound(g);
                break;
                
            case stateHelp:
                drawHelp(g);
                break;
                
            case stateAbout:
                drawAbout(g);
                break;
                
            case stateMoreGames:
                drawMoreGames(g);
                break;
                
            case stateEmpty:
                drawEmpty(g);
                break;
                
            case stateNoArchive:
                drawNoArchive(g);
                break;
                
            case stateRestartConfirm:
                drawRestartConfirm(g);
                break;
                
            case stateExitConfirm:
                // This state is drawn by LogoScreen's static routine, which matches the key
                // handling done by LogoScreen.handleExitKey.
                LogoScreen.drawExitConfirm(g);
                break;
                
            case stateBlank:
                drawBlank(g);
                break;
                
            case stateCopyright:
                drawCopyright(g);
                break;
        }
        
        // Runs for every state, after the state's drawer.
        frameCounter++;
    }
    
    // 绘制版权信息
    public void drawCopyright(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        g.setColor(16777215);
        g.drawString("\u7248\u6743\u58f0\u660e", GameCanvas.width >> 1, 10, 17);
        
        String copyrightText = "您正在使用的应用程序由示例工作室开发，并拥有其全部知识产权和版权。此应用程序为演示版本，只提供于合作伙伴演示使用，任何未经本公司授权的传播和使用行为，本公司都将追究其相关的法律责任。";
        
        if (gameCanvas.textBox.needsText()) {
            // The page height is rounded down to a multiple of 25; for example, with height 320 it
            // is (320 − 50) / 25 × 25 = 270 / 25 × 25 = 10 × 25 = 250.
            gameCanvas.textBox.setText(copyrightText, GameCanvas.width - 20, 
                (GameCanvas.height - 50) / 25 * 25, false, 0, 16777215);
        }
        
        gameCanvas.textBox.paint(g, 10, 30);
        if (gameCanvas.textBox.getPageCount() > 1) {
            g.drawString(gameCanvas.textBox.getPage() + " / " + gameCanvas.textBox.getPageCount(), GameCanvas.width / 2, GameCanvas.height - 25, 17);
        }
        
        GameCanvas.drawSoftKeys(g, (byte)2, (byte)3, 16777215);
    }
    
    // 处理关于界面按键
    public void handleAboutKey(int keyCode) {
        // The paging keys match those in the help and about screens.
        if (keyCode == 50 || keyCode == 1) {
            gameCanvas.textBox.previousPage();
        } else if (keyCode == 56 || keyCode == 6) {
            gameCanvas.textBox.nextPage();
        } else if (keyCode == -6 || keyCode == 8 || keyCode == 53) {
            // Accepting moves on to the music choice screen and resets the text box for the next
            // text screen, while the back key at −7 quits the application.
            state = stateMusicChoice;
            gameCanvas.textBox.reset();
        } else if (keyCode == -7) {
            midlet.exitApp();
        }
    }
}
