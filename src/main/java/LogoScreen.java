/*
 * Runs a splash sequence as a state machine driven by paint: state 0 shows the game logo with a
 * five-icon rating row and, in interactive mode, a prompt with soft-key labels; state 1 shows a
 * still intro frame; state 2 plays the frames in frameLayout until finished is set. The
 * constructor loads the images and a MIDI player, handleKey moves an interactive screen out of
 * state 0 through setMusicPlaying, and release drops everything. Static helpers draw the exit and
 * visit confirmation screens and map soft keys, sharing the static screen size, softKeysSwapped,
 * exitState and backImage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class LogoScreen
{
	Image[] logoImages;
	Image gameLogo;
	Image cpLogo;
	Image spLogo;

	/**
	 * These are static although the constructor assigns them, so all instances and the static
	 * dialog painters share the last size passed in.
	 */
	static int screenWidth;
	static int screenHeight;

	/**
	 * Number of filled rating icons out of five; -1 hides the rating row.
	 */
	byte rating;

	byte state = 0;

	/**
	 * Counts paints; paint increments it after drawing, and only setMusicPlaying and the switch to
	 * state 2 reset it.
	 */
	int frameCounter = 0;

	byte frameIndex = 0;

	int tick = 0;

	/**
	 * When false, the key handlers swap the two soft-key codes they receive, so inside them SOFT_L
	 * names the confirm key; the painters mirror their labels on the same flag.
	 */
	static boolean softKeysSwapped = true;

	/**
	 * Set once the interactive prompt is on screen; handleKey ignores keys until then.
	 */
	boolean ready = false;

	boolean finished = false;

	boolean interactive = false;

	Player music = null;

	static Image backImage;

	/**
	 * One row per animation frame, each entry {image, dx, dy} with offsets from the top-left of
	 * logoImages[0]; image -1 draws nothing, 30 means cpLogo, 31 means spLogo, and other values
	 * index logoImages.
	 */
	int[][][] frameLayout =
	{
			{
					{ 3, 0xe, 0x51 },
					{ 4, 0x42, 0x57 }
			},
			{
					{ 3, 0xe, 0x5b },
					{ 4, 0x42, 0x61 }
			},
			{
					{ -1 },
			},
			{
					{ 5, 0x40, 0x44 }
			},
			{
					{ -1 },
			},
			{
					{ 5, 0x40, 0x44 },
					{ 6, 0x72, 0x49 }
			},
			{
					{ 6, 0xa, 0x49 },
					{ 7, 0x72, 0x49 }
			},
			{
					{ 7, 0xa, 0x49 },
					{ 6, 0x72, 0x49 },
					{ 5, 0x40, 0x44 }
			},
			{
					{ 6, 0xa, 0x49 },
					{ 7, 0x72, 0x49 },
			},
			{
					{ 3, 0x40, 0x5f },
					{ 5, 0x73, 0x46 }
			},
			{
					{ 3, 0x40, 0x51 },
					{ 5, 0xc, 0x46 }
			},
			{
					{ 3, 0x40, 0x51 },
					{ 5, 0x73, 0x46 }
			},
			{
					{ 3, 0x40, 0x51 },
					{ 30, 0xc, 0x5a }
			},
			{
					{ 3, 0x40, 0x51 },
					{ 30, 0xc, 0x51 },
					{ 5, 0x73, 0x46 }
			},
			{
					{ 3, 0x40, 0x51 },
					{ 30, 0xc, 0x51 },
					{ 31, 0x73, 0x5a }
			},
			{
					{ 3, 0x40, 0x51 },
					{ 30, 0xc, 0x51 },
					{ 31, 0x73, 0x51 }
			}
	};

	/**
	 * 0 shows the yes/no exit prompt; any other value shows backImage, with the visit text when it
	 * is 2 and the promotional text otherwise.
	 */
	static int exitState = 0;

	boolean handled = false;

	public LogoScreen(int screenWidth, int screenHeight, int rating, boolean softKeysSwapped, boolean interactive)
	{
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		System.out.println("height" + this.screenHeight);
		this.rating = (byte) rating;
		this.softKeysSwapped = softKeysSwapped;
		this.interactive = interactive;
		logoImages = new Image[12];

		try
		{
			// Loads /logo/0.png to /logo/11.png; one failed load jumps to the catch, which leaves
			// that image and every later one null.
			for (int i = 0; i < logoImages.length; i++)
			{
				logoImages[i] = Image.createImage("/logo/" + i + ".png");
			}

			gameLogo = Image.createImage("/logo/GameLogo.png");

			cpLogo = Image.createImage("/logo/CPLogo.png");

			spLogo = Image.createImage("/logo/SPLogo.png");
		}
		catch (Exception e)
		{
			System.out.println("ShowLogo Load Image Error");
		}

		try
		{
			// 加载并设置mid
			this.music = Manager.createPlayer("".getClass().getResourceAsStream("/logo/sound1.mid"), "audio/midi");
			music.realize(); // 实现
			VolumeControl volumeCtl = (VolumeControl) music.getControl("VolumeControl");
			// Sets half volume on the 0 to 100 scale of VolumeControl; the player is only realized
			// here and is started later by setMusicPlaying.
			volumeCtl.setLevel(50);
		}
		catch (Exception ee)
		{
			System.out.println("ShowLogo Load mid Error");
		}
	}

	public void release()
	{
		if (logoImages != null)
		{

			for (int i = 0; i < logoImages.length; i++)
			{
				logoImages[i] = null;
			}
			logoImages = null;
		}
		gameLogo = null;

		cpLogo = null;

		spLogo = null;

		frameLayout = null;

		if (music != null)
		{
			try
			{
				music.stop();
			}
			catch (MediaException e)
			{
				e.printStackTrace();
			}
			music.close();
			music = null;
		}
	}

	public void paint(Graphics g)
	{

		switch (state)
		{
			case 0:
				drawLogoFrame(g);
				break;
			case 1:
				drawIntroFrame(g);
				break;
			case 2:
				drawAnimationFrame(g);
				break;
		}
		frameCounter++;
	}

	private void drawLogoFrame(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Centres the block made of the game logo, a 10-pixel gap and logoImages[3], then lifts it
		// by half the logo height: height 208, logo 60 and image 20 give (208 - 90 - 30) / 2 = 44.
		int sy = (screenHeight - (gameLogo.getHeight() + 10 + logoImages[3].getHeight()) - gameLogo.getHeight() / 2) / 2;
		g.drawImage(gameLogo, screenWidth / 2, sy, 17);

		// The row width is logoImages[3], a 3-pixel gap, five icons and 5 spare pixels for the
		// one-pixel steps that the loop adds with + i.
		int sx = (screenWidth - (logoImages[3].getWidth() + 3 + logoImages[1].getWidth() * 5 + 5)) / 2;

		if (rating != -1)
		{
			for (int i = 0; i < 5; i++)
			{
				// Icons before rating use logoImages[2] and the rest logoImages[1]; with rating 3,
				// icons 0 to 2 are the first kind and icons 3 and 4 the second.
				if (i < rating)
					g.drawImage(logoImages[2], sx + logoImages[3].getWidth() + 3 + i * logoImages[1].getWidth() + i, sy + gameLogo.getHeight() + 20, 0);
				else
					g.drawImage(logoImages[1], sx + logoImages[3].getWidth() + 3 + i * logoImages[1].getWidth() + i, sy + gameLogo.getHeight() + 20, 0);
			}
			g.drawImage(logoImages[3], sx, sy + gameLogo.getHeight() + 10, 0);
		}

		// Drawn centred under the game logo whatever the rating, in addition to the copy placed at
		// sx when the row is shown.
		g.drawImage(logoImages[3], screenWidth / 2, sy + gameLogo.getHeight() + 10, 17);

		if (frameCounter > 15)
		{
			// Without interaction the screen moves straight to state 1 and leaves frameCounter
			// above 15, so drawIntroFrame switches to state 2 on the next paint.
			if (!interactive)
			{
				state = 1;
			}
			else
			{
				this.ready = true;

				g.drawImage(logoImages[8], screenWidth / 2, screenHeight - logoImages[10].getHeight() - 5 - logoImages[9].getHeight() - logoImages[8].getHeight(), 17);

				// One tile more than fits in full covers the remainder: a 176-pixel screen with
				// 16-pixel tiles draws 12 tiles over 192 pixels.
				for (int i = 0; i < screenWidth / logoImages[9].getWidth() + 1; i++)
				{
					g.drawImage(logoImages[9], i * logoImages[9].getWidth(), screenHeight - logoImages[10].getHeight() - 4 - logoImages[9].getHeight(), 0);
				}

				if (softKeysSwapped)
				{
					g.drawImage(logoImages[10], 2, screenHeight - logoImages[10].getHeight() - 2, 0);
					g.drawImage(logoImages[11], screenWidth - logoImages[11].getWidth() - 2, screenHeight - logoImages[11].getHeight() - 2, 0);
				}
				else
				{
					g.drawImage(logoImages[11], 2, screenHeight - logoImages[11].getHeight() - 2, 0);
					g.drawImage(logoImages[10], screenWidth - logoImages[10].getWidth() - 2, screenHeight - logoImages[10].getHeight() - 2, 0);
				}
			}
		}
	}

	private void drawIntroFrame(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		int x = (screenWidth - logoImages[0].getWidth()) / 2;
		int y = (screenHeight - logoImages[0].getHeight()) / 2;
		g.drawImage(logoImages[0], x, y, 0);

		g.drawImage(logoImages[3], x + 14, y + 81, 0);
		g.drawImage(logoImages[4], x + logoImages[3].getWidth() + 18, y + 87, 0);

		if (frameCounter > 15)
		{
			// Resetting frameCounter makes the animation's 60-paint minimum count from the start
			// of state 2.
			state = 2;
			frameCounter = 0;
		}
	}

	private void drawAnimationFrame(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		int x = (screenWidth - logoImages[0].getWidth()) / 2;
		int y = (screenHeight - logoImages[0].getHeight()) / 2;
		g.drawImage(logoImages[0], x, y, 0);

		for (int i = 0; i < frameLayout[frameIndex].length; i++)
		{
			if (frameLayout[frameIndex][i][0] != -1)
			{
				if (frameLayout[frameIndex][i][0] == 30)
				{
					g.drawImage(cpLogo, x + frameLayout[frameIndex][i][1], y + frameLayout[frameIndex][i][2], 0);
				}
				else if (frameLayout[frameIndex][i][0] == 31)
				{
					g.drawImage(spLogo, x + frameLayout[frameIndex][i][1], y + frameLayout[frameIndex][i][2], 0);
				}
				else
				{
					g.drawImage(logoImages[frameLayout[frameIndex][i][0]], x + frameLayout[frameIndex][i][1], y + frameLayout[frameIndex][i][2], 0);
				}
			}
		}

		tick++;
		if (tick % 2 == 0)
		{
			// Advances on every second paint and stops at the last row, index 15, which then
			// repeats.
			frameIndex = (byte) (++frameIndex > frameLayout.length - 1 ? (frameLayout.length - 1) : frameIndex);
			// The test compares against the current row's length, which is at most 3, so from
			// frameIndex 3 on it holds and finished waits only for frameCounter to pass 60, about
			// 62 paints into state 2.
			if (frameIndex > frameLayout[frameIndex].length - 1 && frameCounter > 60)
			{
				finished = true;
			}
		}
	}

	public void setMusicPlaying(boolean start)
	{
		if (state == 0)
		{
			state = 1;
			frameCounter = 0;
			try
			{
				if (start && music != null)
				{
					music.start();
				}
				else if (music != null)
				{
					music.stop();
				}
			}
			catch (MediaException e)
			{
				e.printStackTrace();
			}
		}
	}

	public static void drawVisitConfirm(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);

		g.drawString("你确定要访问", screenWidth / 2, screenHeight / 2 - 25, 17);
		g.drawString("游戏频道并退", screenWidth / 2, screenHeight / 2, 17);
		g.drawString("出游戏吗？", screenWidth / 2, screenHeight / 2 + 25, 17);

		if (softKeysSwapped)
		{
			g.drawString("确认", 2, screenHeight - 25, 0);
			g.drawString("返回", screenWidth - 2 - g.getFont().stringWidth("返回"), screenHeight - 25, 0);
		}
		else
		{
			g.drawString("返回", 2, screenHeight - 25, 0);
			g.drawString("确认", screenWidth - 2 - g.getFont().stringWidth("确认"), screenHeight - 25, 0);
		}
	}

	public static void drawExitConfirm(Graphics g)
	{
		if (exitState == 0)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFFFF);
			g.drawString("确认退出", screenWidth / 2, screenHeight / 2, 17);

			if (softKeysSwapped)
			{
				g.setColor(0xFFFFFF);
				g.drawString("否", 2, screenHeight - 25, 0);

				g.setColor(0xFF0000);
				g.drawString("是", screenWidth - 2 - g.getFont().stringWidth("返"), screenHeight - 25, 0);
			}
			else
			{
				g.setColor(0xFF0000);
				g.drawString("是", 2, screenHeight - 25, 0);

				g.setColor(0xFFFFFF);
				g.drawString("否", screenWidth - 2 - g.getFont().stringWidth("确"), screenHeight - 25, 0);
			}
		}
		else
		{
			// Loaded on first use and kept in the static field until handleExitKey clears it, so a
			// later opening of the dialog reloads it.
			if (backImage == null)
			{
				try
				{
					backImage = Image.createImage("/logo/back.png");
				}
				catch (Exception e)
				{
					System.out.println("DrawExit Load Image Error");
				}
			}

			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(backImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			if (exitState == 2)
			{
				g.setColor(0xFFFFFF);
				g.drawString("确认访问游", screenWidth / 2, screenHeight / 2 - 25, 17);
				g.drawString("戏频道并退", screenWidth / 2, screenHeight / 2, 17);
				g.drawString("出游戏", screenWidth / 2, screenHeight / 2 + 25, 17);

				if (!softKeysSwapped)
				{
					g.drawString("否", 2, screenHeight - 25, 0);
					g.drawString("是", screenWidth - 2 - g.getFont().stringWidth("退"), screenHeight - 25, 0);
				}
				else
				{
					g.drawString("是", 2, screenHeight - 25, 0);
					g.drawString("否", screenWidth - 2 - g.getFont().stringWidth("确"), screenHeight - 25, 0);
				}
			}
			else
			{
				g.setColor(0xFFFFFF);
				g.drawString("更多精彩游戏", screenWidth / 2, screenHeight / 2 - 25, 17);
				g.drawString("尽在游戏频道", screenWidth / 2, screenHeight / 2, 17);
				g.drawString("wap.gamesite.example", screenWidth / 2, screenHeight / 2 + 25, 17);

				if (softKeysSwapped)
				{
					g.setColor(0xFF0000);
					g.drawString("确认", 2, screenHeight - 25, 0);
					g.setColor(0xFFFFFF);
					g.drawString("退出", screenWidth - 2 - g.getFont().stringWidth("退出"), screenHeight - 25, 0);
				}
				else
				{
					g.setColor(0xFFFFFF);
					g.drawString("退出", 2, screenHeight - 25, 0);
					g.setColor(0xFF0000);
					g.drawString("确认", screenWidth - 2 - g.getFont().stringWidth("确认"), screenHeight - 25, 0);
				}
			}
		}
	}

	/**
	 * Returns 0 when the first prompt is confirmed, 1 or 2 when the second screen is left through
	 * either soft key (2 only when exitState is 2), and -1 when the key changes nothing or only
	 * moves exitState from 0 to 1.
	 */
	public static int handleExitKey(int gameAction, int SOFT_L, int SOFT_R, int FIRE, int GAME_A, MIDlet midlet)
	{
		int tmpKey = SOFT_L;
		if (!softKeysSwapped)
		{
			SOFT_L = SOFT_R;
			SOFT_R = tmpKey;
		}
		if (exitState == 0)
		{
			if ((gameAction == FIRE) || (gameAction == SOFT_L) || (gameAction == GAME_A))
			{
				backImage = null;
				return 0;
			}

			if (gameAction == SOFT_R)
			{
				LogoScreen.exitState = 1;
				return -1;
			}
		}
		else
		{
			if (gameAction == SOFT_L)
			{
				try
				{
					// Asks the platform to open a fixed link; if that throws, the MIDlet is
					// destroyed instead.
					midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
				}
				catch (Exception e)
				{
					midlet.notifyDestroyed();
					e.printStackTrace();
				}

				return LogoScreen.exitState == 2 ? 2 : 1;
			}

			if (gameAction == SOFT_R)
			{
				backImage = null;
				return 1;
			}
		}

		return -1;
	}

	/**
	 * Maps the confirm keys to 1, the other soft key to 0 and any other key to -1, and leaves
	 * exitState untouched.
	 */
	public static int resolveExitKey(int gameAction, int SOFT_L, int SOFT_R, int FIRE, int GAME_A, MIDlet midlet)
	{
		int tmpKey = SOFT_L;
		if (!softKeysSwapped)
		{
			SOFT_L = SOFT_R;
			SOFT_R = tmpKey;
		}

		if ((gameAction == SOFT_L) || (gameAction == FIRE) || (gameAction == GAME_A))
		{
			return 1;
		}

		if (gameAction == SOFT_R)
		{
			return 0;
		}

		return -1;
	}

	/**
	 * Returns true after a confirm key starts the music and false after the other soft key stops
	 * it; it returns the passed isPaused unchanged for any other key, before ready, or after the
	 * first accepted key.
	 */
	public boolean handleKey(int gameAction, int SOFT_L, int SOFT_R, int FIRE, int GAME_A, boolean isPaused)
	{
		if (!handled)
		{
			int tmpKey = SOFT_L;
			if (!softKeysSwapped)
			{
				SOFT_L = SOFT_R;
				SOFT_R = tmpKey;
			}

			if (ready)
			{
				if ((gameAction == SOFT_L) || (gameAction == FIRE) || (gameAction == GAME_A))
				{
					handled = true;
					setMusicPlaying(true);
					isPaused = true;
				}
				else if (gameAction == SOFT_R)
				{
					handled = true;

					setMusicPlaying(false);
					isPaused = false;
				}
			}
		}

		return isPaused;
	}
}
