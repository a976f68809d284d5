package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
	public Target mapData = new Target();
	public static Image background;
	public Animator levelBottom;
	public int levelBottomWidth;

	public Animator playerUi;
	public int progressFill;
	public int progressWidth;

	public boolean progressDone;

	public static Sprite[] unitSprites;
	public static Sprite[] missileSprites;
	public static Sprite[] lootSprites;
	public static Sprite[] effectSprites;

	public Animator heroBody;
	public Animator heroWeapon;
	public Animator hero1;
	public Animator enemy01;
	public Animator enemy02;
	public Animator enemy03;
	public Animator enemy04;
	public Animator enemy04_1;
	public Animator enemy05;
	public Animator enemy06;
	public Animator enemy07;
	public Animator enemy08;
	public Animator enemy09;
	public Animator enemy10;
	public Animator enemy12;
	public Animator enemyFont;
	public Animator boss1;
	public Animator bossFire;
	public Animator boss3;
	public Animator boss4;
	public Animator boss5;
	public Animator boss6;
	public Animator boss2;
	public Animator boss7;

	public Animator bullet;
	public Animator enemy05Fire;
	public Animator fire01;
	public Animator fire02;
	public Animator fire03;
	public Animator dandan;
	public Animator boss5Extra;
	public Animator boss7Fire;
	public Animator mofa;
	public Animator xue;
	public Animator boom00;
	public Animator boom01;
	public Animator boom02;
	public Animator bossZhadan;
	public Animator hun;
	public Animator lei;
	public Animator bing;
	public Animator enemyFire;
	public Animator enemyLei;
	public Animator ts;
	public Animator blood;
	public Animator tanHao;
	public Animator stone;
	public Animator kuang;
	public Animator levelUp;
	public Animator levelUpLine;
	public Animator hits;
	public Animator bonus;
	public Animator powerUp;
	public Animator skills;
	public Animator dun;
	public Animator kuang1;
	public Game game = null;
	public int groundSpeed = 0;
	private int scrollX = 0;
	public int scrollSpeedX = 0;
	private int bottomScroll = 0;
	public int screenHeight = 240;
	public int bottomScrollSpeed = 0;
	public boolean frozen;
	public boolean shaking;
	public boolean blackout;
	public boolean whiteFlash;
	public boolean overlayFlash;
	public boolean levelFinished;

        public static Sprite[] getMissileSprites()
        {
          return missileSprites;
        }
        public GameScreen(Game game)
        {
	  this.game = game; 
	}

	public final void loadAssets(int stage, int group) {
		switch (group) {
		case 0:
			// Init phase: allocate sprite pools only.
			unitSprites = new Sprite[50];
			missileSprites = new Sprite[50];
			lootSprites = new Sprite[50];
			effectSprites = new Sprite[50];
			break;
		case 1:
			if (containsAsset(stage, "boss3.aej")) {
				boss3 = new Animator(ResourceLoader.getInstance().readBytes("boss3.aej"), 0, false);
				bossZhadan = new Animator(ResourceLoader.getInstance().readBytes("bosszd.aej"), 0, false);
			}
			if (containsAsset(stage, "boss1.aej")) {
				boss1 = new Animator(ResourceLoader.getInstance().readBytes("boss1.aej"), 0, false);
			}
			if (containsAsset(stage, "boss4.aej")) {
				boss4 = new Animator(ResourceLoader.getInstance().readBytes("boss4.aej"), 0, false);
			}
			if (containsAsset(stage, "boss5.aej")) {
				boss5 = new Animator(ResourceLoader.getInstance().readBytes("boss5.aej"), 0, false);
				boss5Extra = new Animator(ResourceLoader.getInstance().readBytes("boss5_1.aej"), 0, false);
			}
			break;
		case 2:
			if (containsAsset(stage, "boss6.aej")) {
				boss6 = new Animator(ResourceLoader.getInstance().readBytes("boss6.aej"), 0, false);
			}
			if (containsAsset(stage, "boss2.aej")) {
				boss2 = new Animator(ResourceLoader.getInstance().readBytes("boss2.aej"), 0, false);
			}
			if (containsAsset(stage, "boss7.aej")) {
				boss7 = new Animator(ResourceLoader.getInstance().readBytes("boss7.aej"), 0, false);
				boss7Fire = new Animator(ResourceLoader.getInstance().readBytes("boss7_fire.aej"), 0, false);
			}
			break;
		case 3:
			if (containsAsset(stage, "enemy01.aej")) {
				enemy01 = new Animator(ResourceLoader.getInstance().readBytes("enemy01.aej"), 0, false);
			}
			if (containsAsset(stage, "enemy02.aej")) {
				enemy02 = new Animator(ResourceLoader.getInstance().readBytes("enemy02.aej"), 0, false);
			}
			if (containsAsset(stage, "enemy03.aej")) {
				enemy03 = new Animator(ResourceLoader.getInstance().readBytes("enemy03.aej"), 0, false);
			}
			if (containsAsset(stage, "enemy04.aej")) {
				enemy04 = new Animator(ResourceLoader.getInstance().readBytes("enemy04.aej"), 0, false);
			}
			if (containsAsset(stage, "enemy04_1.aej")) {
				enemy04_1 = new Animator(ResourceLoader.getInstance().readBytes("enemy04_1.aej"), 0, false);
			}
			break;
		case 4:
			if (containsAsset(stage, "enemy05.aej")) {
				enemy05 = new Animator(ResourceLoader.getInstance().readBytes("enemy05.aej"), 0, false);
			}
			if (containsAsset(stage, "enemy06.aej")) {
				enemy06 = new Animator(ResourceLoader.getInstance().readBytes("enemy06.aej"), 0, false);
			}
			if (containsAsset(stage, "enemy07.aej")) {
				enemy07 = new Animator(ResourceLoader.getInstance().readBytes("enemy07.aej"), 0, false);
			}
			if (containsAsset(stage, "enemy08.aej")) {
				enemy08 = new Animator(ResourceLoader.getInstance().readBytes("enemy08.aej"), 0, false);
			}
			break;
		case 5:
			heroBody = new Animator(ResourceLoader.getInstance().readBytes("heroBody.aej"), 0, false);
			heroWeapon = new Animator(
					ResourceLoader.getInstance().readBytes("heroWeapon" + GameMain.statTable[Hero.characterIndex][8] + ".aej"),
					0, false);
			hero1 = new Animator(ResourceLoader.getInstance().readBytes("hero1.aej"), 0, true);
			unitSprites[0] = new Hero();
			unitSprites[0].side = 0;
			unitSprites[0].sprite = heroBody;
			break;
		case 6:
			bullet = new Animator(ResourceLoader.getInstance().readBytes("bullet.aej"), 0, false);
			enemy05Fire = new Animator(ResourceLoader.getInstance().readBytes("enemy05_fire.aej"), 0, false);
			fire01 = new Animator(ResourceLoader.getInstance().readBytes("fire01.aej"), 0, false);
			fire02 = new Animator(ResourceLoader.getInstance().readBytes("fire02.aej"), 0, false);
			fire03 = new Animator(ResourceLoader.getInstance().readBytes("fire03.aej"), 0, false);
			dandan = new Animator(ResourceLoader.getInstance().readBytes("dandan.aej"), 0, false);
			break;
		case 7:
			ts = new Animator(ResourceLoader.getInstance().readBytes("TS.aej"), 0, false);
			blood = new Animator(ResourceLoader.getInstance().readBytes("blood.aej"), 0, false);
			break;
		case 8:
			enemyFont = new Animator(ResourceLoader.getInstance().readBytes("enemy_font.aej"), 0, false);
			bossFire = new Animator(ResourceLoader.getInstance().readBytes("boss_fire.aej"), 0, false);
			break;
		case 9:
			boom00 = new Animator(ResourceLoader.getInstance().readBytes("boom00.aej"), 0, false);
			boom01 = new Animator(ResourceLoader.getInstance().readBytes("boom01.trans"));
			boom02 = new Animator(ResourceLoader.getInstance().readBytes("boom02.aej"), 0, false);
			break;
		case 10:
			mapData.load(ResourceLoader.getInstance().readBytes("lv" + stage + ".dat"));
			break;
		case 11:
			hun = new Animator(ResourceLoader.getInstance().readBytes("hun.trans"));
			break;
		case 12:
			if (Hero.selectedSkill == 0) {
				mofa = new Animator(ResourceLoader.getInstance().readBytes("mofa.aej"), 0, false);
				enemyFire = new Animator(ResourceLoader.getInstance().readBytes("enemy_fire.aej"), 0, false);
			}
			if (Hero.selectedSkill == 1) {
				xue = new Animator(ResourceLoader.getInstance().readBytes("xue.aej"), 0, false);
				bing = new Animator(ResourceLoader.getInstance().readBytes("bing.aej"), 0, false);
				skills = new Animator(ResourceLoader.getInstance().readBytes("skills.aej"), 0, false);
			}
			if (Hero.selectedSkill == 3) {
				lei = new Animator(ResourceLoader.getInstance().readBytes("lei.aej"), 0, false);
				enemyLei = new Animator(ResourceLoader.getInstance().readBytes("enemy_lei.aej"), 0, false);
			}
			break;
		case 13:
			if (containsAsset(stage, "Stone.aej")) {
				stone = new Animator(ResourceLoader.getInstance().readBytes("Stone.aej"), 0, false);
				tanHao = new Animator(ResourceLoader.getInstance().readBytes("TanHao.aej"), 0, false);
			}
			kuang = new Animator(ResourceLoader.getInstance().readBytes("kuang.aej"), 0, false);
			break;
		case 14:
			levelUp = new Animator(ResourceLoader.getInstance().readBytes("LevelUp.aej"), 0, false);
			levelUpLine = new Animator(ResourceLoader.getInstance().readBytes("Levelup_line.aej"), 0, false);
			break;
		case 15:
			hits = new Animator(ResourceLoader.getInstance().readBytes("Hits.aej"), 0, false);
			break;
		case 16:
			bonus = new Animator(ResourceLoader.getInstance().readBytes("BONUS.aej"), 0, false);
			break;
		case 17:
			powerUp = new Animator(ResourceLoader.getInstance().readBytes("PowerUp.aej"), 0, false);
			break;
		case 20:
			dun = new Animator(ResourceLoader.getInstance().readBytes("dun.aej"), 0, false);
			new Animator(ResourceLoader.getInstance().readBytes("dun_enemy.aej"), 0, false);
			break;
		case 21:
			if (stage == 0) {
				levelBottom = new Animator(ResourceLoader.getInstance().readBytes("lv" + stage + "bottom.aej"), 0,
						false);
				levelBottomWidth = levelBottom.frameWidth(0, 0);
			} else if (stage == 5 || stage == 6) {
				levelBottom = new Animator(ResourceLoader.getInstance().readBytes("zhuzi.aej"), 0, false);
				levelBottomWidth = 640;
			}
			break;
		case 22:
			if (containsAsset(stage, "enemy09.aej")) {
				enemy09 = new Animator(ResourceLoader.getInstance().readBytes("enemy09.aej"), 0, false);
			}
			if (containsAsset(stage, "enemy10.aej")) {
				enemy10 = new Animator(ResourceLoader.getInstance().readBytes("enemy10.aej"), 0, false);
			}
			if (containsAsset(stage, "enemy12.aej")) {
				enemy12 = new Animator(ResourceLoader.getInstance().readBytes("enemy12.aej"), 0, false);
			}
			break;
		case 23:
			int mapIndex = stage;
			if (stage == 6) {
				mapIndex = 2;
			}
			ResourceLoader.getInstance();
			background = ResourceLoader.loadImage("map0" + mapIndex % 3 + ".png");
			break;
		case 25:
			kuang1 = new Animator(ResourceLoader.getInstance().readBytes("kuang1.aej"), 0, false);
			game.menu = new Animator(ResourceLoader.getInstance().readBytes("menu.aej"), 0, false);
			break;
		case 41:
			playerUi = new Animator(ResourceLoader.getInstance().readBytes("PlayerUI.aej"), 0, false);
			Combatant.init();
			break;
		}
		Boss.activeSprite = null;
	}

	public final void releaseAssets() {
		unitSprites = null;
		missileSprites = null;
		lootSprites = null;
		effectSprites = null;
		background = null;
		playerUi = null;
		levelBottom = null;
		heroBody = null;
		heroWeapon = null;
		hero1 = null;
		bullet = null;
		enemy05Fire = null;
		fire01 = null;
		fire02 = null;
		fire03 = null;
		dandan = null;
		ts = null;
		blood = null;
		enemyFont = null;
		bossFire = null;
		boom00 = null;
		boom01 = null;
		boom02 = null;
		mapData.clear();
		hun = null;
		mofa = null;
		enemyFire = null;
		xue = null;
		bing = null;
		lei = null;
		enemyLei = null;
		stone = null;
		tanHao = null;
		kuang = null;
		levelUp = null;
		levelUpLine = null;
		hits = null;
		bonus = null;
		powerUp = null;
		skills = null;
		dun = null;
		enemy01 = null;
		enemy02 = null;
		enemy03 = null;
		enemy04 = null;
		enemy04_1 = null;
		enemy05 = null;
		enemy06 = null;
		enemy07 = null;
		enemy08 = null;
		enemy09 = null;
		enemy10 = null;
		enemy12 = null;
		boss3 = null;
		bossZhadan = null;
		boss1 = null;
		boss4 = null;
		boss5 = null;
		boss5Extra = null;
		boss6 = null;
		boss2 = null;
		boss7 = null;
		boss7Fire = null;
		Boss.activeSprite = null;
	}

	public static int pendingKey = -1;
	public static int keyState = 0;
	public static int keyEvent = 0;

	public static void resetKeys() {
		pendingKey = -1;
		keyState = 0;
		keyEvent = 0;
	}

	public static void releaseKey(char key) {
		switch (key) {
		case '0':
			keyState &= -17;
			keyEvent = 16;
			break;
		case '1':
			keyState &= -33;
			keyEvent = 32;
			break;
		case '2':
		case '\u0005':
			keyState &= -65;
			keyEvent = 64;
			break;
		case '5':
		case '\u0002':
			keyState &= -513;
			keyEvent = 512;
			break;
		case '3':
			keyState &= -129;
			keyEvent = 128;
			break;
		case '4':
		case '\u0003':
			keyState &= -257;
			keyEvent = 256;
			break;
		case '6':
		case '\u0004':
			keyState &= -1025;
			keyEvent = 1024;
			break;
		case '7':
			keyState &= -2049;
			keyEvent = 2048;
			break;
		case '8':
		case '\u0006':
			keyState &= -4097;
			keyEvent = 4096;
			break;
		case '9':
			keyState &= -8193;
			keyEvent = 8192;
			break;
		case '*':
			keyState &= -131073;
			keyEvent = 131072;
			break;
		case '#':
			keyState &= -65537;
			keyEvent = 65536;
			break;
		case '\u0001':
			keyState &= -16385;
			keyEvent = 16384;
			break;
		case '\u0000':
			keyState &= -32769;
			keyEvent = 32768;
			break;
		default:
			break;
		}

		// Fall back to a direction or fire key that is still held.
		int nextKey;
		if (keyState != 0) {
			if ((keyState & 256) != 0) {
				nextKey = 256;
			} else if ((keyState & 1024) != 0) {
				nextKey = 1024;
			} else if ((keyState & 64) != 0) {
				nextKey = 64;
			} else if ((keyState & 4096) != 0) {
				nextKey = 4096;
			} else if ((keyState & 512) != 0) {
				nextKey = 512;
			} else if ((keyState & 16) != 0) {
				nextKey = 16;
			} else {
				return;
			}
		} else {
			nextKey = -1;
		}

		pendingKey = nextKey;
	}

	public static void pressKey(char key) {
		int bit;
		switch (key) {
		case '0':
			pendingKey = 16;
			bit = 16;
			break;
		case '1':
			pendingKey = 32;
			bit = 32;
			break;
		case '2':
		case '\u0005':
			pendingKey = 64;
			bit = 64;
			break;
		case '5':
		case '\u0002':
			pendingKey = 512;
			bit = 512;
			break;
		case '3':
			pendingKey = 128;
			bit = 128;
			break;
		case '4':
		case '\u0003':
			pendingKey = 256;
			bit = 256;
			break;
		case '6':
		case '\u0004':
			pendingKey = 1024;
			bit = 1024;
			break;
		case '7':
			pendingKey = 2048;
			bit = 2048;
			break;
		case '8':
		case '\u0006':
			pendingKey = 4096;
			bit = 4096;
			break;
		case '9':
			pendingKey = 8192;
			bit = 8192;
			break;
		case '*':
			pendingKey = 131072;
			bit = 131072;
			break;
		case '#':
			pendingKey = 65536;
			bit = 65536;
			break;
		case '\u0001':
			pendingKey = 16384;
			bit = 16384;
			break;
		case '\u0000':
			pendingKey = 32768;
			bit = 32768;
			break;
		default:
			return;
		}

		keyState |= bit;
	}

	public final void resetLevel() {
		long now = now();
		for (int i = 0; i < unitSprites.length; ++i) {
			if (unitSprites[i] != null) {
				unitSprites[i].activate(now, unitSprites[i].side);
			}
		}

		for (int i = 0; i < Game.slots.length; ++i) {
			for (int j = 0; j < Game.slots[i].length; ++j) {
				Game.slots[i][j] = -1;
			}
		}

		levelFinished = false;
		setScrollX(0);
		scrollSpeedX = 0;
		groundSpeed = 0;
		setBottomScroll(0);
		bottomScrollSpeed = 0;
		resetKeys();
		frozen = false;
		shaking = false;
		blackout = false;
		whiteFlash = false;
		setDialogMode(false, now);
		dialogId = -1;
		dialogLine = -1;
		overlayFlash = false;
		Game.mode = 1;
	}

	public boolean inDialog = false;
	private int dialogId = -1;
	private int dialogLine = -1;
	private short[][] dialogText;
	private int dialogOffset = 0;
	public long frameTime = 0L;
	private int heroIndex = 0;
	public static Graphics graphics;
	public static int[][] stageMap = new int[30][5];

	public final void update(long time) {
		frameTime = time;
		if (pendingKey == 16384) {
			game.askQuit();
			return;
		}
		if (pendingKey == 32768) {
			game.showPause();
			return;
		}
		long now = now();
		if (inDialog) {
			if (keyEvent == 512) {
				if (dialogOffset < dialogText.length - 2) {
					dialogOffset += 2;
				} else {
					dialogLine++;
					if (dialogLine >= SkillData.dialogs[dialogId].length) {
						setDialogMode(false, now);
					} else {
						Hitbox rect = kuang1.frameRect(0, 0L, false, 0);
						dialogText = Game.textRenderer.layout(
								Game.texts[SkillData.dialogs[dialogId][dialogLine][1]].toCharArray(),
								320 - rect.x * 2);
						dialogOffset = 0;
					}
				}
			}
		} else {
			Hero.addPlayTime(frameTime);
		}
		mapData.update(frameTime, now, unitSprites, this);
		for (int i = 0; i < unitSprites.length; ++i) {
			if (unitSprites[i] != null && unitSprites[i].alive) {
				unitSprites[i].update(now, unitSprites, this);
			}
		}

		for (int i = 0; i < missileSprites.length; ++i) {
			if (missileSprites[i] != null && missileSprites[i].alive) {
				missileSprites[i].update(now, unitSprites, this);
			}
		}

		for (int i = 0; i < effectSprites.length; ++i) {
			if (effectSprites[i] != null && effectSprites[i].alive) {
				effectSprites[i].update(now, unitSprites, this);
			}
		}

		for (int i = 0; i < lootSprites.length; ++i) {
			if (lootSprites[i] != null && lootSprites[i].alive) {
				lootSprites[i].update(now, unitSprites, this);
			}
		}

		getHero().constrainToScreen(now, unitSprites);
		if (levelFinished) {
			if (Game.phase != 5) {
				game.saveProgress();
				game.stopAll();
				game.setState((byte) 8);
				game.countdown = 0;
				Game.nextStep = 1;
			} else {
				Game.clearLevel();
				game.startEnding();
				Game.phase = 6;
				game.savedHp = getHero().hp;
				game.savedGauge = getHero().getGauge();
				game.saveProgress();
				game.resetEnding();
				game.setState((byte) 2);
				game.sendEvent((byte) 0, Game.clock);
			}
		}
		keyEvent = 0;
	}

	public final Hero getHero() {
		if (unitSprites == null) {
			return null;
		} else {
			if (unitSprites[heroIndex] == null || !unitSprites[heroIndex].alive
					|| unitSprites[heroIndex].side != 0) {
				for (int i = unitSprites.length - 1; i >= 0; --i) {
					if (unitSprites[i] != null && unitSprites[i].alive && unitSprites[i].side == 0) {
						heroIndex = i;
						break;
					}
				}

				if (unitSprites[heroIndex] == null || !unitSprites[heroIndex].alive
						|| unitSprites[heroIndex].side != 0) {
					return null;
				}
			}

			return (Hero) unitSprites[heroIndex];
		}
	}

	private long now() {
		return Game.clock - game.startTick;
	}

	private void drawHud(Graphics g, long time) {
		drawTopBar(g, time);
		drawComboBar(g, time);
		drawProgressBar(g, time);
	}

        private void drawProgressBar(Graphics g, long time) {
          if (Boss.activeSprite == null || !Boss.activeSprite.alive)
            return;
          Hitbox leftCap = playerUi.frameRect(3, 0L, true, 3);
          Hitbox rightCap = playerUi.frameRect(4, 0L, true, 3);
          int segment = Boss.activeSprite.maxHp / 3;
          int layer = Boss.activeSprite.hp / segment;
          int target = Boss.activeSprite.hp % segment * 280 / segment;
          if (progressFill < target && !progressDone) {
            progressFill += 5;
            if (progressFill >= target) {
              progressFill = target;
            }
          } else {
            progressFill = target;
          }

          if (progressWidth < 280) {
            progressWidth += 5;
            if (progressWidth >= 280) {
              progressWidth = 280;
            }
          } else {
            progressDone = true;
            progressWidth = 280;
          }

          int barWidth;
          if (progressWidth < leftCap.width + rightCap.width) {
            barWidth = leftCap.width + rightCap.width;
          } else {
            barWidth = progressWidth;
          }

          int tileWidth = playerUi.frameWidth(5, 0);
          if (layer > 0) {
            g.setColor(Tables.colors[layer - 1]);
            g.fillRect(20 + leftCap.x, 215 + leftCap.y, barWidth, leftCap.height);
          }

          int colorIndex = layer;
          if (layer >= Tables.colors.length - 1) {
            colorIndex = Tables.colors.length - 1;
          }

          g.setColor(Tables.colors[colorIndex]);
          g.fillRect(20 + leftCap.x, 215 + leftCap.y, progressFill, leftCap.height);

          for (int offset = 0; offset < barWidth - (leftCap.width + rightCap.width); offset += tileWidth) {
            playerUi.drawFrame(g, 5, time, leftCap.width + 20 + offset, 215, true);
          }

          playerUi.drawFrame(g, 3, time, 20, 215, true);
          playerUi.drawFrame(g, 4, time, 20 + barWidth, 215, true);
        }

        private void drawComboBar(Graphics g, long time) {
          if (Boss.comboBarTime == -1L || time - Boss.comboBarTime > 1000L) {
            return;
          }
          int barX = 0;
          byte frame;
          if (Boss.comboBarMode == 0)
            frame = 1;
          else {
            frame = 2;
          }
    
          barX = 320 - playerUi.frameWidth(1, 0) - 2;
          playerUi.drawFrame(g, frame, time, barX, 38, true);
          Hitbox fillArea = playerUi.frameRect(1, 0L, true, 2);
          int fillWidth = Boss.comboBarFill * fillArea.width / 100;
          g.setColor(16776960);
          g.fillRect(barX + fillArea.x, 38 + fillArea.y, fillWidth, fillArea.height);
        }

        private void drawTopBar(Graphics g, long time) {
          playerUi.drawFrame(g, 0, time, 0, 0, true);
          int leftWidth = playerUi.frameWidth(0, 0);
          int rightWidth = playerUi.frameWidth(31, 0);
          Game.drawHudFrame(g, playerUi, 30, leftWidth, 0, 320 - leftWidth - rightWidth, true);
          playerUi.drawFrame(g, 31, time, 320 - rightWidth, 0, true);
          int digitWidth = playerUi.frameWidth(8, 0);
          int levelWidth = 2 + 2 * digitWidth + playerUi.frameWidth(28, 0);
          int counterWidth = playerUi.frameWidth(18, 0) * 5 + playerUi.frameWidth(7, 0) + (rightWidth >> 1);
          int barEndWidth = playerUi.frameWidth(33, 0);
          int barEndX = 320 - levelWidth - counterWidth - barEndWidth;
          int barWidth = barEndX - leftWidth;
          Game.drawHudFrame(g, playerUi, 32, leftWidth, 0, barWidth, true);
          Hitbox healthRect = playerUi.frameRect(32, 0L, true, 0);
          Hitbox gaugeRect = playerUi.frameRect(32, 0L, true, 1);
          int healthX = 0 + healthRect.x + leftWidth;
          int healthY = 0 + healthRect.y;
          int healthFill = getHero().hp * barWidth / getHero().maxHp;
          g.setColor(16776960);
          g.fillRect(healthX, healthY, healthFill, healthRect.height);
          int gaugeX = 0 + gaugeRect.x + leftWidth;
          int gaugeY = 0 + gaugeRect.y;
          int gaugeFill = getHero().getGauge() * barWidth / 100;
          g.setColor(255);
          g.fillRect(gaugeX, gaugeY, gaugeFill, gaugeRect.height);
          playerUi.drawFrame(g, 33, time, barEndX, 0, true);
          int iconX = barEndX + barEndWidth + 1;
          int levelX = iconX + playerUi.frameWidth(28, 0);
          Game.drawHudNumber(g, Hero.getLevel() + 1, levelX, 19 - (playerUi.frameHeight(
             8, 0) >> 1), 0, playerUi, 8, true);
          int iconDrawX = levelX - playerUi.frameWidth(28, 0);
          if (getHero().state == 8) {
             playerUi.drawFrame(g, 29, time, iconDrawX,
                   19 - (playerUi.frameHeight(28, 0) >> 1), true);
          } else {
             playerUi.drawFrame(g, 28, time, iconDrawX,
                   19 - (playerUi.frameHeight(28, 0) >> 1), true);
          }

          int counterX = 320 - counterWidth;
          int iconY = 19 + (19 - playerUi.frameHeight(6, 0) >> 1);
          playerUi.drawFrame(g, 6, time, counterX, iconY - 2, true);
          int expNumberX = 320 - (rightWidth >> 1) - playerUi.frameWidth(18, 0) * 5;
          int numberY = 19 + (19 - playerUi.frameHeight(18, 0) >> 1);
          Game.drawHudNumber(g, Hero.getExpToNext(), expNumberX, numberY - 2, 0, playerUi, 18, true);
          iconY = 19 - playerUi.frameHeight(7, 0) >> 1;
          playerUi.drawFrame(g, 7, time, counterX, iconY + 2, true);
          int coinsNumberX = 320 - (rightWidth >> 1) - playerUi.frameWidth(18, 0) * 5;
          numberY = 19 - playerUi.frameHeight(18, 0) >> 1;
          Game.drawHudNumber(g, Hero.getCoins(), coinsNumberX, numberY + 2, 0, playerUi, 18, true);
        }

	public final void paint(Graphics g) {
		long time = now();
		int y = 0;
		int x = 0;
		if (shaking) {
			x = TrigMath.randomRange(-1, 1);
			y = TrigMath.randomRange(-1, 1);
			if (x < 0) {
				x -= 2;
			} else {
				x += 2;
			}

			if (y < 0) {
				y -= 2;
			} else {
				y += 2;
			}

			g.translate(x, y);
		}

		graphics = g;
		drawScrollingBackground();
		int index;
		if (blackout) {
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			for (index = unitSprites.length - 1; index >= 0; --index) {
				if (unitSprites[index] != null && unitSprites[index].alive) {
					unitSprites[index].render(g, time);
				}
			}
		}

		if (whiteFlash || overlayFlash) {
			g.setColor(16777215);
			if (whiteFlash) {
				g.fillRect(0, 0, 320, 240);
			}

			for (index = unitSprites.length - 1; index >= 0; --index) {
				if (unitSprites[index] != null && unitSprites[index].alive) {
					unitSprites[index].render(g, time);
				}
			}

			if (overlayFlash) {
				g.fillRect(0, 0, 320, 240);
			}

			whiteFlash = false;
			overlayFlash = false;
		}

		getHero().render(g, time);

		for (index = 0; index < missileSprites.length; ++index) {
			if (missileSprites[index] != null && missileSprites[index].alive) {
				missileSprites[index].render(g, time);
			}
		}

		for (index = 0; index < effectSprites.length; ++index) {
			if (effectSprites[index] != null && effectSprites[index].alive) {
				effectSprites[index].render(g, time);
			}
		}

		for (index = 0; index < lootSprites.length; ++index) {
			if (lootSprites[index] != null && lootSprites[index].alive) {
				lootSprites[index].render(g, time);
			}
		}

                int combo = getHero().combo;
		if (combo > 0) {
			int fullX = hits.frameWidth(0, 0);
			long elapsed = time - getHero().comboTime;
			int drawX = fullX;
			if (getHero().combo == 1) {
				if (elapsed > 200L) {
					drawX = fullX;
				} else {
					drawX = (int) (fullX * elapsed / 200L);
				}
			}

			hits.drawFrame(g, 0, time, drawX, 38, true);
			Hitbox onesRect = hits.frameRect(0, 0L, true, 5);
			int onesX = drawX + onesRect.x + (onesRect.width >> 1);
			int onesY = 38 + onesRect.y + (onesRect.height >> 1);
			Hitbox tensRect = hits.frameRect(0, 0L, true, 4);
			int tensX = drawX + tensRect.x + (tensRect.width >> 1);
			int tensY = 38 + tensRect.y + (tensRect.height >> 1);
			int digit = combo % 10;
			hits.drawFrame(g, digit + 1, elapsed, onesX, onesY, false);
			if ((digit = combo / 10) > 0) {
				if (digit > 9) {
					digit = 9;
				}

				hits.drawFrame(g, digit + 1, elapsed, tensX, tensY, false);
			}
		}

		if (inDialog) {
			Game.drawHudFrame(g, kuang1, 1, 0, 0, 320, true);
			kuang1.drawFrame(g, 0, 0L, 0, 0, true);
			kuang1.drawFrame(g, 2, 0L, 320 - kuang1.frameWidth(2, 0), 0, true);
			Hitbox textRect = kuang1.frameRect(0, 0L, false, 0);
			Game.textRenderer.drawLines(g, Game.texts[SkillData.dialogs[dialogId][dialogLine][1]].toCharArray(),
					dialogText, textRect.x, textRect.y, 320 - textRect.x * 2, 4, dialogOffset, 2);
			Hitbox arrowRect = kuang1.frameRect(2, 0L, false, 0);
			kuang1.drawFrame(g, 4, time, arrowRect.x + 320 - kuang1.frameWidth(2, 0), arrowRect.y, true);
			Hitbox nameRect = kuang1.frameRect(3, 0L, false, 0);
			if (SkillData.dialogs[dialogId][dialogLine][0] != 83) {
				kuang1.drawFrame(g, 3, 0L, 320 - kuang1.frameWidth(3, 0), kuang1.frameHeight(2, 0), false);
				Game.textRenderer.drawText(g, Game.texts[SkillData.dialogs[dialogId][dialogLine][0]],
						nameRect.x + 320 - kuang1.frameWidth(3, 0), nameRect.y + kuang1.frameHeight(2, 0), nameRect.width,
						nameRect.height, 17);
			} else {
				kuang1.drawFrame(g, 3, 0L, 0, kuang1.frameHeight(0, 0), false);
				Game.textRenderer.drawText(g, Game.texts[SkillData.dialogs[dialogId][dialogLine][0]], nameRect.x,
						nameRect.y + kuang1.frameHeight(0, 0), nameRect.width, nameRect.height, 17);
			}
		} else {
			drawHud(g, time);
		}

		if (shaking) {
			g.translate(-x, -y);
		}

	}

	private void drawScrollingBackground() {
		long time = now();
		int[] clip = new int[4];
		Game.saveClip(graphics, clip);
		drawTiles(graphics, -getScrollX(), 38);
		Game.restoreClip(graphics, clip);

		int i;
		for (i = unitSprites.length - 1; i >= 0; --i) {
			if (unitSprites[i] != null && unitSprites[i].alive) {
				unitSprites[i].render(graphics, time);
			}
		}

		if (levelBottom != null) {
			if (!frozen) {
				bottomScroll += bottomScrollSpeed;
				if (getBottomScroll() % levelBottomWidth != getBottomScroll()) {
					setBottomScroll(getBottomScroll() % levelBottomWidth);
				}
			}

			if (Game.phase == 0) {
				Game.restoreClip(graphics, clip);
				levelBottom.drawFrame(graphics, 0, time, -getBottomScroll() + (levelBottomWidth >> 1), screenHeight, true);
				Game.restoreClip(graphics, clip);
				levelBottom.drawFrame(graphics, 0, time, -getBottomScroll() + levelBottomWidth + (levelBottomWidth >> 1),
						screenHeight, true);
				Game.restoreClip(graphics, clip);
			} else if (Game.phase == 5 || Game.phase == 6) {
				Game.drawLevelBackdrop(graphics, levelBottom, Game.phase == 5 ? 0 : 1, -getBottomScroll()
						+ (levelBottomWidth >> 1), 38, 240, true);
			}
		}

		if (!frozen) {
			scrollX += scrollSpeedX;
			while (getScrollX() < 0) {
				setScrollX(getScrollX() + background.getWidth());
			}

			if (getScrollX() % background.getWidth() != getScrollX()) {
				setScrollX(getScrollX() % background.getWidth());
			}
		}

	}

	public static void deactivateMissiles() {
		for (int i = 0; i < missileSprites.length; ++i) {
			if (missileSprites[i] != null && missileSprites[i].alive) {
				missileSprites[i].alive = false;
			}
		}

	}

	private void setScrollX(int value) {
		this.scrollX = TrigMath.toFixed(value);
	}

	private int getScrollX() {
		return TrigMath.fromFixed(this.scrollX);
	}

	private void setBottomScroll(int value) {
		this.bottomScroll = TrigMath.toFixed(value);
	}

	private int getBottomScroll() {
		return TrigMath.fromFixed(this.bottomScroll);
	}

	public final int getGroundSpeed() {
		return this.frozen ? 0 : this.groundSpeed;
	}

	private static void drawTiles(Graphics g, int x, int y) {
		x %= background.getWidth();

		for (g.setClip(0, 0, 320, 240); x < 320; x += background.getWidth()) {
			g.drawImage(background, x, y, 20);
		}

	}

	private static boolean containsAsset(int stage, String name) {
		for (int i = 0; i < Tables.assetNames[stage].length; ++i) {
			if (name.equals(Tables.assetNames[stage][i])) {
				return true;
			}
		}
		return false;
	}

	public final void startDialog(int dialogId, long time) {
		setDialogMode(true, time);
		this.dialogId = dialogId;
		this.dialogLine = 0;
		Hitbox rect = kuang1.frameRect(0, 0L, false, 0);
		this.dialogText = Game.textRenderer.layout(Game.texts[SkillData.dialogs[this.dialogId][dialogLine][1]]
				.toCharArray(), 320 - rect.x * 2);
		this.dialogOffset = 0;
	}

	private void setDialogMode(boolean inDialog, long time) {
		this.inDialog = inDialog;
		boolean paused;
		if (inDialog) {
			deactivateMissiles();
			getHero();
			paused = true;
		} else {
			deactivateMissiles();
			getHero();
			paused = false;
		}
		Hero.broadcastPause(paused, time);
	}
}
