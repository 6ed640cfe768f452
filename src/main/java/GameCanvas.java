/*
 * Runs one play session of a tile-based digging game on a full-screen canvas. loadLevel reads a
 * level resource into a grid of per-cell int arrays plus enemy and teleport arrays. run then
 * advances the player, enemies and falling rocks or gems on a background thread with a 66 ms sleep
 * per tick, and paint draws the scrolled map with a separately cached status strip. The key
 * handlers only set held-direction flags and the moving flag, which run reads each tick, so input
 * and simulation share these fields across threads. startGame must come before startGameLoop
 * because run and paint use arrays that loadLevel creates.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	// コントローラ
	private Digger digger;
	// HUD用Image
	private Image hudImage;
	private int animTick;
	// マップの左上のピクセル座標
	private int mapOffsetX, mapOffsetY;
	// 画面・タイル・プレイヤーに関する各種寸法と座標
	private int screenCenterX, playCenterY, lookAheadDistance, playerCol, playerRow, targetCol, targetRow, stepX, stepY, gemTotal, levelPixelWidth, levelPixelHeight, tileWidth, halfTileWidth, tileHeight, halfTileHeight, playerX, playerY, playerDirection, playerFrame, screenWidth, stepSize, playHeight, hudHeight;
	// エンディング用の背景画像
	private Image backgroundImage;
	// タイル画像
	private Image[] tileImages;
	// プレイヤー画像
	private Image[][] playerImages;
	// テレポート画像
	private Image[] teleportImages;
	// 敵画像
	private Image[][] enemyImages;
	// HUD用画像
	private Image scoreIcon, levelIcon, bonusIcon, hudEndImage;
	// HUD用数字画像
	private Image[] digitImages;
	// HUD用Graphics
	private Graphics hudGraphics;
	// プレイヤーのフレーム数(1方向ごと)
	private final int[] playerFrameCounts = {2, 2, 2, 2, 1};
	// テレポートの再生フレーム
	private int teleportFrame;
	// 敵のフレーム数(1方向ごと)
	private final int[] enemyFrameCounts = {2, 2, 2, 2};
	// 落下処理用のフレームカウンタ
	private int logicTick;
	// マップ構成 [行][列][タイル番号, (岩・宝石のみ)列, 行, 落下中か]
	private int[][][] tileMap;
	// 敵の配列 [x, y, x軸速度, y軸速度, 速さ, 未使用, 向き, 再生フレーム]
	private int[][] enemies;
	// テレポート位置の座標 [][x][y][ターゲットx][ターゲットy]
	private int[][] teleports;
	// 落下中のタイル(岩・宝石)
	private Vector fallingTiles;
	// レベル番号
	private int levelNumber;

	// 移動しようとしている方向
	private boolean upHeld, downHeld, leftHeld, rightHeld;
	// HUDの再描画が必要か
	private boolean hudDirty;
	// プレイヤーが動いているか
	private volatile boolean moving;
	// ゲーム開始テロップを流しているか
	private volatile boolean introShowing;
	// ゲームオーバーかどうか
	private boolean gameOver;
	// 保留中のイベント番号 (-1: なし)
	private int pendingEvent;
	// 向きに応じた視点の先読み量
	private int lookAheadX, lookAheadY;
	// プレイヤーがタイル境界に揃っているか
	private boolean tileAligned;
	// 視点の先読み量が切り替わるときの補間量
	private int lookAheadEaseX, lookAheadEaseY;
	// 画面を白紙にするか
	private boolean clearScreen;
	// ゲームスレッド
	private Thread gameThread;
	// ゲーム難易度 
	private int difficulty;
	// テキスト表示位置とテキスト
	private int textX, textY;
	private String[] messages;
	// ステージ切替中、ステージクリア、プレイヤー死亡、ゲームループ実行中
	private boolean levelTransition, levelEnded, playerDead, running;
	// 出口の位置座標
	private int exitCol, exitRow;
	// エンディングを表示中か、エンディングの宝石と敵キャラクタ
	private boolean endingShown;
	/**
	 * Each row is {tile index, x, y, x velocity, y velocity} in screen pixels for the ending's
	 * gems; the y velocity grows by one per frame, so each gem flies up and comes back down.
	 */
	private int[][] fallingSprites;
	/**
	 * Index 0 selects the enemyImages direction row (2 moves left, 3 moves right, as in run's
	 * enemy switch), 1 is the animation frame, 2 and 3 are the screen position and 4 is the
	 * horizontal speed per frame.
	 */
	private int[] cutsceneSprite;
	// テキスト表示フラグ
	private boolean showTopText, showBottomText;
	// スコア、残りライフ、獲得した宝石数
	private int score, lives, gemsCollected;
	
	/**
	 * コンストラクタ<br>
	 * コントローラを受け取り、Canvas全体の幅と高さ、
	 * 画面サイズの半分などの変数を初期化する
	 */
	public GameCanvas(Digger digger) {
		this.digger = digger;
		pendingEvent = -1;
		// The status strip is a fixed 7-pixel band at the bottom, and playHeight is what remains
		// for the map; both centres feed paint's scrolling and the ending's positions.
		hudHeight = 7;
		screenWidth = getWidth();
		playHeight = getHeight() - hudHeight;
		screenCenterX = screenWidth / 2;
		playCenterY = playHeight / 2;
		animTick = 0;
		// Pixel distance the camera leads the player when facing up or down; run copies it into
		// lookAheadY on a turn.
		lookAheadDistance = 13;
		// The status strip is drawn into this offscreen image only when hudDirty is set and then
		// copied to the screen every frame, so the digits are re-rendered only when a value
		// changes.
		hudImage = Image.createImage(screenWidth, hudHeight);
		hudGraphics = hudImage.getGraphics();
	}
	
	/**
	 * 指定されたImageを渡すとImageに対して指定されたピクセル分動かし、新しいImageを返す<br>
	 * @param src Original
	 * @param width Image's width
	 * @param height Image's height
	 * @param gapX Direction to move on x axis (relative)
	 * @param gapY Direction to move on y axis (relative)
	 * @return Moved Image
	 */
	private static Image cropImage(Image src, int width, int height, int gapX, int gapY) {
		// Drawing src at a negative offset into a blank width by height image keeps only the
		// window that starts at (-gapX, -gapY); for example, gapX -24 and gapY -16 copy the cell
		// whose top-left corner is (24, 16).
		Image img = Image.createImage(width, height);
		img.getGraphics().drawImage(src, gapX, gapY, Graphics.TOP | Graphics.LEFT);
		return img;
	}
	
	/**
	 * ゲームを始めるときに必ず必要な変数を再定義する
	 */
	public final void startGame(int difficulty) {
		// 難易度は常に2
		this.difficulty = 2;
		// setting stage
        this.levelNumber = 0;

		// 最初のレベルを読み込む
		try {
			loadLevel();
		} catch (Exception e) {
		}
		// setting lives and score
		lives = 5;
		// Lives and score are set here because loadLevel never touches them, so later levels carry
		// both over.
		score = 0;
		// 強制的に描画する
		repaint();
		// serviceRepaints waits until paint has run, so the first frame exists before the caller
		// continues.
		serviceRepaints();
	}
	
	/**
	 * 画像を(初回のみ)読み込み、現在のレベルのデータを読み込んで状態を初期化する
	 */
	private void loadLevel() throws IOException {
        // Images, tile sizes, the ending background and stepSize are built only on the first load;
        // later levels reuse them, so tileWidth and tileHeight stay fixed for the session.
        if (tileImages == null) {
        	// tileImages
            try{
                // The tile sheet is a 10 by 5 grid, and tile number n is cut from column n mod 10
                // and row n / 10, so tile 23 comes from column 3, row 2. The 50 slots give one per
                // grid cell, and only the ranges cut below are filled.
                tileImages = new Image[50];
                Image tileStack = Image.createImage("/Tiles.png");
                tileWidth = tileStack.getWidth() / 10;
                halfTileWidth = tileWidth / 2;
                tileHeight = tileStack.getHeight() / 5;
                halfTileHeight = tileHeight / 2;
                // 掘れる土
                for (int i = 10; i < 11; i++) {
            		// This loop runs once, for tile 10 only.
            		tileImages[i] = cropImage(tileStack, this.tileWidth, this.tileHeight, this.tileWidth * -(i - (i/10) * 10), this.tileHeight * -(i / 10));
            	}
                // 壁
            	for (int i = 20; i < 25; i++) {
            		tileImages[i] = cropImage(tileStack, this.tileWidth, this.tileHeight, this.tileWidth * -(i - (i/10) * 10), this.tileHeight * -(i / 10));
            	}
                // 閉じた出口と岩
			    for (int i = 29; i < 35; i++) {
					tileImages[i] = cropImage(tileStack, this.tileWidth, this.tileHeight, this.tileWidth * -(i - (i/10) * 10), this.tileHeight * -(i / 10));
				}
			    // 宝石
				for (int i = 40; i < 45; i++) {
					tileImages[i] = cropImage(tileStack, this.tileWidth, this.tileHeight, this.tileWidth * -(i - (i/10) * 10), this.tileHeight * -(i / 10));
				}
				// テレポートと開いた出口
				for (int i = 48; i < 50; i++) {
					// Tiles 48 and 49 sit in row 4 at columns 8 and 9; the fixed -4 row equals i /
					// 10 for both.
					tileImages[i] = cropImage(tileStack, this.tileWidth, this.tileHeight, this.tileWidth * -(i - 40), this.tileHeight * -4);
				}

				// player images
				Image playerImage = Image.createImage("/PlayerImages.png");
				// Rows 0 to 3 of the player sheet hold two frames per direction, in the order 0
				// up, 1 down, 2 left, 3 right that run assigns to playerDirection. Row 4 holds the
				// single frame that startDeathAnimation selects.
				playerImages = new Image[5][];
				for (int i = 0; i < 4; i++) {
					playerImages[i] = new Image[2];
					for (int j = 0; j < playerImages[i].length; j++) {
                        playerImages[i][j] = cropImage
                                (playerImage, tileWidth, tileHeight, j * -tileWidth, i * -tileHeight);
                    }
				}
                playerImages[4] = new Image[1];
                playerImages[4][0] = cropImage
                        (playerImage, tileWidth, tileHeight, 0, 4 * -tileHeight);

                // enemy images
                Image enemyImage = Image.createImage("/EnemyImages.png");
                // Enemy rows use the same direction order as the player's, two frames each,
                // matching enemyFrameCounts.
                enemyImages = new Image[4][];
                for (int i = 0; i < 4; i++) {
                    enemyImages[i] = new Image[2];
                    for (int j = 0; j < enemyImages[i].length; j++) {
                        enemyImages[i][j] = cropImage
                                (enemyImage, tileWidth, tileHeight, j * -tileWidth, i * -tileHeight);
                    }
                }

                // teleport
				Image teleportStack = Image.createImage("/TeleportImages.png");
				// Four teleport frames lie side by side in the sheet's first row; run advances
				// teleportFrame through them once per tick.
				this.teleportImages = new Image[4];
				for (int i = 0; i < 4; i++) {
					teleportImages[i] = cropImage(teleportStack, tileWidth, tileHeight, i * -tileWidth, 0);
				}

				// hudImages
				Image hudStack = Image.createImage("/Status.png");
                // create status icons
                scoreIcon = cropImage(hudStack, 7, 7, 30 * -1, 0);
                // The status sheet packs the ten 3-pixel digits into its first 30 pixels, then the
                // 7-pixel score icon, the 9-pixel level icon, the 3-pixel bonus icon and the
                // remainder as the right-end image; each crop offset is the sum of the widths
                // before it.
                levelIcon = cropImage(hudStack, 9, 7, -(30 + 7), 0);
                bonusIcon = cropImage(hudStack, 3, 5, -(30 + 7 + 9), 0);
                hudEndImage = cropImage(hudStack, hudStack.getWidth() - (30 + 7 + 9 + 3), 7, -(30 + 7 + 9 + 3), 0);
                // create number images
                digitImages = new Image[10];
                for (int i = 0; i < digitImages.length; i++) {
                    // Digit i starts at x = 3 * i, so digit 7 is cut from x 21.
                    digitImages[i] = cropImage(hudStack, 3, 5, 3 * -i, 0);
                }
            }catch(Exception e){}

            // エンディング用の背景画像を作成し、上下の縁に壁タイルを並べる
            int columns = screenWidth / tileWidth + 1; // 横に並べるタイル数
            // The ending background covers the whole screen, status strip included; the extra
            // column in columns covers a partial tile at the right edge.
            backgroundImage = Image.createImage(screenWidth, playHeight + hudHeight);
            Graphics g = backgroundImage.getGraphics();
            // flood
            g.setColor(0xEEAA66);
            g.fillRect(0, 0, screenWidth, playHeight + hudHeight);
            // decorator
			for (int i = 0; i < columns; i++) {
				g.drawImage(tileImages[20], i * tileWidth, 0, Graphics.TOP | Graphics.LEFT);
				// The BOTTOM anchor at the full screen height puts the tile's lower edge on the
				// screen's last row, mirroring the row drawn at the top.
				g.drawImage(tileImages[20], i * tileWidth, hudHeight + playHeight, Graphics.BOTTOM | Graphics.LEFT);
			}
            // Pixels the player moves per tick, derived from the tile size: for 16 by 16 tiles it
            // is 32 / 6 + 1 = 6, so crossing one tile takes steps of 6, 6 and a final 4.
            stepSize = (tileWidth + tileHeight) / 6 + 1;
        }

        // ステージ番号を使ってファイルからデータを読み込む
		DataInputStream din = new DataInputStream(getClass().getResourceAsStream
				("/Levels/level" + levelNumber + ".txt"));
		// プレイヤー初期座標を読み込む
		playerX = din.readInt() * tileWidth;
		// The level resource begins with four big-endian ints: the player's column and row, then
		// the level's width and height in tiles.
		playerY = din.readInt() * tileHeight;
		int levelWidth = din.readInt();
		int levelHeight = din.readInt();
		// Each cell starts as a one-element array holding only the tile number; rocks and gems are
		// widened to four elements below.
		tileMap = new int[levelHeight][levelWidth][1];
		levelPixelWidth = levelWidth * tileWidth;
		levelPixelHeight = levelHeight * tileHeight;
		gemTotal = 0;
		fallingTiles = new Vector(10);
		Vector enemyList = new Vector(10);
		// fill the tileMap with data
		for (int i = 0; i < tileMap[0].length; i++) {
			// Tile bytes are stored column by column: i is the column and j the row, so in a 3-row
			// level the fourth byte is column 1, row 0.
			for (int j = 0; j < tileMap.length; j++) {
				tileMap[j][i][0] = din.readByte();
				if (tileMap[j][i][0] != 0) {
					// 落下しうるタイル(岩・宝石)は位置と落下中フラグを持つ
					if (tileMap[j][i][0] >= 30 && tileMap[j][i][0] < 45) {
						int tile = tileMap[j][i][0];
						// The widened cell {tile, column, row, falling flag} is the same array
						// object that fallingTiles holds, so moving it between cells and updating
						// [1] and [2] keeps the queue and the grid in step.
						tileMap[j][i] = new int[4];
						tileMap[j][i][0] = tile;
						tileMap[j][i][1] = i;
						tileMap[j][i][2] = j;
						tileMap[j][i][3] = 0;
					}
					// if gem present, tally them up
					if (tileMap[j][i][0] >= 40 && tileMap[j][i][0] < 45) {
						// gemTotal is the number of gems triggerTile must count before it opens
						// the exit.
						gemTotal++;
					}
					// 閉じた出口の位置を記録する
					if (tileMap[j][i][0] == 29) {
						// If more than one tile 29 exists, the last one scanned is kept, which is
						// the one in the highest column and, within it, the lowest row.
						exitCol = i;
						exitRow = j;
					}
					// 敵の初期位置なら敵を作り、タイルは空にする
					if (tileMap[j][i][0] >= 50 && tileMap[j][i][0] < 60) {
						// Each enemy starts as {x, y, x velocity, y velocity, speed, 0, direction,
						// frame}, facing up (direction 0) with a negative y velocity. Its speed is
						// stepSize - (3 - difficulty), which is 5 for 16-pixel tiles at difficulty
						// 2. The spawn cell is left empty.
						enemyList.addElement(new int[]{i * tileWidth, j * tileHeight, 0, -(stepSize - (3 - difficulty)), stepSize - (3 - difficulty), 0, 0, 0});
						tileMap[j][i] = new int[1];
						tileMap[j][i][0] = 0;
					}
				}
			}
		}
		// get our teleports
		teleports = new int[din.readByte() << 1][];
		for (int i = 0; i < teleports.length / 2; i++) {
			int[] tempTele = new int[4];
			for (int j = 0; j < tempTele.length; j++) {
				tempTele[j] = din.readByte();
			}
			teleports[i << 1] = new int[4];
			teleports[i << 1][0] = tempTele[0];
			teleports[i << 1][1] = tempTele[1];
			teleports[i << 1][2] = tempTele[2];
			teleports[i << 1][3] = tempTele[3];
			teleports[(i << 1) + 1] = new int[4];
			teleports[(i << 1) + 1][0] = tempTele[2];
			teleports[(i << 1) + 1][1] = tempTele[3];
			teleports[(i << 1) + 1][2] = tempTele[0];
			teleports[(i << 1) + 1][3] = tempTele[1];
		}
		// set up the enemies
		enemies = new int[enemyList.size()][];
		for (int i = 0; i < enemies.length; i++) {
			// The Vector is copied into an array because run and paint index enemies directly and
			// set killed entries to null.
			enemies[i] = (int[]) enemyList.elementAt(i);
		}
		// put the data loader away
		din.close();
		// get the player's tile coordinates in the map.
		playerCol = playerX / tileWidth;
		// The target equals the current cell, so the goal distance is zero and nothing moves until
		// a held key picks a direction.
		playerRow = playerY / tileHeight;
		targetCol = playerX / tileWidth;
		targetRow = playerY / tileHeight;
		// 座標の移動距離、獲得済みの宝石、今いる方向と画像を初期化する
		stepX = 0;
		stepY = 0;
		gemsCollected = 0;
		// The player starts facing right with zero look-ahead, which matches the look-ahead values
		// that run's turn logic uses for direction 3.
		playerDirection = 3;
		playerFrame = 0;
		tileAligned = true;
		// マップが画面より小さければ中央に寄せる
		mapOffsetX = levelPixelWidth < screenWidth ? (screenWidth - levelPixelWidth) / 2 : 0;
		mapOffsetY = levelPixelHeight < playHeight ? (playHeight - levelPixelHeight) / 2 : 0;
		// 画面再描画指示を出す
		hudDirty = true; 
		// レベルクリアおよびプレイヤー死亡の判定をfalse
		levelEnded = false;
		levelTransition = false;
		playerDead = false;
		gameOver = false;
		endingShown = false;
		// 処理開始
		introShowing = true;
		lookAheadEaseX = 0;
		lookAheadX = 0;
		lookAheadEaseY = 0;
		lookAheadY = 0;
		logicTick = 0;
	}
	
	/**
	 * 現在のスコアを表示する連続する画像を追加する
	 * プレイヤーの様子を描画する
	 * タイルのArrayを描画する
	 * プレイヤーの移動方向に合わせて適切にlookAheadEaseを変化させる処理を行う
	 */
	public final void paint(Graphics g) {
		// paint has two modes: the scrolled map with the status strip during play, and
		// screen-fixed sprites on backgroundImage during the ending.
		if (!endingShown) {
			if (hudDirty) {
				hudGraphics.setColor(0xFFFFFF);
				hudGraphics.fillRect(0, 0, screenWidth, hudHeight);
				// 右端の画像
				hudGraphics.drawImage(hudEndImage, screenWidth - hudEndImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);

				// prefix + score images
				int currentX = 0, scoreX = screenWidth - ((digitImages[0].getWidth() + 1) * 11) - (scoreIcon.getWidth() + 1) - (levelIcon.getWidth() + 1) - (bonusIcon.getWidth() + 1);
				int digit = 10000;
				// Five digits are drawn, most significant first, so a score of 1234 shows as 01234
				// and only the lowest five digits of larger scores appear.
				for (int i = 5; i > 0; i--) {
					hudGraphics.drawImage(digitImages[((score / digit) % 10)], scoreX, 1, Graphics.TOP | Graphics.LEFT);
					digit /= 10;
					scoreX += digitImages[0].getWidth() + 1;
				}
				hudGraphics.drawImage(scoreIcon, scoreX, 0, Graphics.TOP | Graphics.LEFT);
				// lives images
				currentX = scoreX + scoreIcon.getWidth() + 1;
				// Digits are drawn at y 1 so the 5-pixel digits sit in the middle of the 7-pixel
				// strip; lives shows two digits, enough for the 99 that pending event 0 sets.
				hudGraphics.drawImage(digitImages[((lives / 10) % 10)], currentX, 1, Graphics.TOP | Graphics.LEFT);
				currentX += digitImages[0].getWidth() + 1;
				hudGraphics.drawImage(digitImages[(lives % 10)], currentX, 1, Graphics.TOP | Graphics.LEFT);
				// icon before found gems
				currentX += digitImages[0].getWidth() + 1;
				hudGraphics.drawImage(levelIcon, currentX, 0, Graphics.TOP | Graphics.LEFT);
				// found gems images
				currentX += levelIcon.getWidth() + 1;
				hudGraphics.drawImage(digitImages[((gemsCollected / 10) % 10)], currentX, 1, Graphics.TOP | Graphics.LEFT);
				currentX += digitImages[0].getWidth() + 1;
				hudGraphics.drawImage(digitImages[(gemsCollected % 10)], currentX, 1, Graphics.TOP | Graphics.LEFT);
				// bonus image
				currentX += digitImages[0].getWidth() + 1;
				hudGraphics.drawImage(bonusIcon, currentX, 1, Graphics.TOP | Graphics.LEFT);
				// gem total images
				currentX += bonusIcon.getWidth() + 1;
				hudGraphics.drawImage(digitImages[((gemTotal / 10) % 10)], currentX, 1, Graphics.TOP | Graphics.LEFT);
				currentX += digitImages[0].getWidth() + 1;
				hudGraphics.drawImage(digitImages[(gemTotal % 10)], currentX, 1, Graphics.TOP | Graphics.LEFT);
				hudDirty = false;
			}
			// プレイヤーが画面中央付近に来るようマップを横にスクロールする
			if (((playerX + halfTileWidth > lookAheadX + screenCenterX - lookAheadEaseX) && (levelPixelWidth + mapOffsetX > screenWidth)) || ((playerX + halfTileWidth < lookAheadX + screenCenterX - lookAheadEaseX - mapOffsetX) && (mapOffsetX < 0))) {
				mapOffsetX = (lookAheadX + screenCenterX - lookAheadEaseX - (playerX + halfTileWidth));
				mapOffsetX = levelPixelWidth + mapOffsetX < screenWidth ? -(levelPixelWidth - screenWidth) : mapOffsetX > 0 ? 0 : mapOffsetX;
			}
			if ((!levelEnded) && (!playerDead)) {
				// The ease shrinks by a fifth plus one each frame, so 13 goes to 10, 7, 5, 3, 2, 1
				// and 0; it is frozen while the level ends or the player is dead, which holds the
				// camera still.
				lookAheadEaseX = lookAheadEaseX > 0 ? lookAheadEaseX - ((lookAheadEaseX / 5) + 1) : (lookAheadEaseX < 0 ? lookAheadEaseX + ((-lookAheadEaseX / 5) + 1) : lookAheadEaseX);
			}
			// 縦方向も同様にスクロールする
			if (((playerY + halfTileHeight > lookAheadY + playCenterY - lookAheadEaseY) && (levelPixelHeight + mapOffsetY > playHeight)) || ((playerY + halfTileHeight < lookAheadY + playCenterY - lookAheadEaseY - mapOffsetY) && (mapOffsetY < 0))) {
				mapOffsetY = (lookAheadY + playCenterY - lookAheadEaseY - (playerY + halfTileHeight));
				mapOffsetY = levelPixelHeight + mapOffsetY < playHeight ? -(levelPixelHeight - playHeight) : mapOffsetY > 0 ? 0 : mapOffsetY;
			}
			if ((!levelEnded) && (!playerDead)) {
				lookAheadEaseY = lookAheadEaseY > 0 ? lookAheadEaseY - ((lookAheadEaseY / 5) + 1) : (lookAheadEaseY < 0 ? lookAheadEaseY + ((-lookAheadEaseY / 5) + 1) : lookAheadEaseY);
			}
			// プレイ領域を塗りつぶす
			g.setColor(0xEEAA66);
			g.fillRect(0, 0, screenWidth, playHeight);
			{
				// Only the cells under the screen are drawn, plus one extra in each direction for
				// partly visible tiles; the bounds check skips cells outside the map, and tile 0
				// is left as the fill colour.
				int columns = screenWidth / tileWidth + 1;
				int rows = playHeight / tileHeight + 1;
				int tileMapX = -mapOffsetX / tileWidth;
				int tileMapY = -mapOffsetY / tileHeight;
				for (int cx = tileMapX; cx <= tileMapX + columns; cx++) {
					for (int cy = tileMapY; cy <= tileMapY + rows; cy++) {
						if ((cx >= 0) && (cy >= 0) && (cy < tileMap.length) && (cx < tileMap[cy].length)) {
							if (tileMap[cy][cx][0] > 0) {
								g.drawImage(tileImages[tileMap[cy][cx][0]], mapOffsetX + cx * tileWidth, mapOffsetY + cy * tileHeight, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				}
			}
			// Each pair is stored at both ends, so this draws every teleport end.
			for (int i = 0; i < teleports.length; i++) {
				g.drawImage(teleportImages[teleportFrame], mapOffsetX + teleports[i][0] * tileWidth, mapOffsetY + teleports[i][1] * tileHeight, Graphics.TOP | Graphics.LEFT);
			}
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i] != null) {
					// Killed enemies are null and skipped; the others are drawn by direction row
					// and animation frame.
					g.drawImage(enemyImages[enemies[i][6]][enemies[i][7]], mapOffsetX + enemies[i][0], mapOffsetY + enemies[i][1], Graphics.TOP | Graphics.LEFT);
				}
			}
			g.drawImage(playerImages[playerDirection][playerFrame], mapOffsetX + playerX, mapOffsetY + playerY, Graphics.TOP | Graphics.LEFT);
			// Falling tiles are drawn after the player from their own column and row fields, so
			// they appear on top of the player.
			for (int i = 0; i < fallingTiles.size(); i++) {
				int[] falling = (int[]) fallingTiles.elementAt(i);
				g.drawImage(tileImages[falling[0]], mapOffsetX + falling[1] * tileWidth, mapOffsetY + falling[2] * tileHeight, Graphics.TOP | Graphics.LEFT);
			}
			g.drawImage(hudImage, 0, playHeight, Graphics.TOP | Graphics.LEFT);
			// The label marks the key code -6, which keyPressed treats as a return to the title.
			Digger.drawOutlinedText(g, "Menu", 2, getHeight() - 18);
		} else {
			// During the ending all positions are screen pixels, and no map offset is applied.
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			for (int i = 0; i < fallingSprites.length; i++) {
				g.drawImage(tileImages[fallingSprites[i][0]], fallingSprites[i][1], fallingSprites[i][2], Graphics.TOP | Graphics.LEFT);
			}
			g.drawImage(playerImages[playerDirection][playerFrame], playerX, playerY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(enemyImages[cutsceneSprite[0]][cutsceneSprite[1]], cutsceneSprite[2], cutsceneSprite[3], Graphics.TOP | Graphics.LEFT);
			if (showTopText) {
				// showTopText draws a short line rising from above the player's head toward the
				// upper right; showBottomText draws the matching line above the enemy.
				g.drawLine(playerX + halfTileWidth, playerY - halfTileHeight, playerX + tileWidth, playerY - halfTileHeight - tileHeight);
			}
			if (showBottomText) {
				g.drawLine(cutsceneSprite[2] + halfTileWidth, cutsceneSprite[3] - halfTileHeight, cutsceneSprite[2], cutsceneSprite[3] - halfTileHeight - tileHeight);
			}
		}
		// run sets clearScreen before loading the next level, so one frame ends with the whole
		// screen white; the flag is reset after that frame.
		if (clearScreen) {
			g.setColor(0xFFFFFF);
			g.setClip(0, 0, screenWidth, playHeight + hudHeight);
			g.fillRect(0, 0, screenWidth, playHeight + hudHeight);
			clearScreen = false;
		}
	}
	
	/**
	 * ゲームループを開始する
	 */
	public final void startGameLoop() {
		// A live thread only gets running set again. When run itself calls this after loading a
		// level, gameThread is the calling thread, so its while loop simply keeps going. A new
		// thread starts only when none exists or the old one is dead and running is false.
		if ((gameThread != null) && (running || gameThread.isAlive())) {
			if (gameThread.isAlive()) {
				running = true;
			}
			return;
		}
		gameThread = new Thread(this);
		running = true;
		gameThread.start();
	}
	
	/**
	 * プレイヤー移動・処理状態を停止させる
	 */
	private void stopGameLoop() {
		// Clearing running ends run's while loop after the current pass unless something sets it
		// again, and clearing moving pauses the simulation until the next accepted key press.
		running = false;
		moving = false;
	}
	
	/**
	 * 画面が隠れたらタイトル画面へ戻る
	 */
	public final void hideNotify() {
		// The game waits for a key after Continue, as at the start of a level.
		moving = false;
		digger.showTitle();
		repaint();
		serviceRepaints();
	}
	
	/**
	 * プレイヤーの画像を死亡時のものに差し替え、死亡処理を始める
	 */
	private void startDeathAnimation() {
		// Direction 4 selects the single death frame, and playerFrameCounts[4] is 1, so the frame
		// stays 0. Setting moving keeps run's tick body active, so the death handling at its end
		// runs even if no key is held.
		playerDirection = 4;
		playerFrame = 0;
		playerDead = true;
		moving = true;
	}
	
	/**
	 * ゲームループ。プレイヤー・敵・落下するタイルを動かし、
	 * ステージクリアやプレイヤーの死亡を処理する
	 */
	public final void run() {
		while (running) {
			try {
				// The intro is shown for 2 seconds; keyPressed ignores keys meanwhile, so moving
				// cannot become true during it.
				if (introShowing) {
					repaint();
					Thread.sleep(2000L);
					introShowing = false;
					repaint();
				}
				// Simulation runs only while moving is true, which first happens on a key press
				// after a level loads or after a retry.
				if ((!levelTransition) && (!gameOver) && (moving)) {
					teleportFrame++;
					if (teleportFrame == teleportImages.length) {
						teleportFrame = 0;
					}

                    // タイル境界にいるときだけ向きと移動先を変える
                    if (tileAligned) {
                    	// プレイヤーが最後に直進していた方向に関わらず、現在キーで選択されているものが優先される
                    	// プレイヤータイル座標をどう変更するかに影響する
                        if (upHeld) {
                            // Up wins over down, down over left and left over right when several
                            // keys are held. The target is chosen only on a tile boundary, so a
                            // turn pressed mid-tile waits until the current step lands.
                            targetCol = playerCol;
                            targetRow = playerRow - 1;
                            if (playerDirection != 0) {
                                playerDirection = 0;
                                // The view target is lookAhead minus lookAheadEase. Adding the change
                                // in lookAhead to lookAheadEase leaves that target unchanged at the
                                // moment of turning, and paint then eases it toward the new
                                // look-ahead. For example, lookAheadY 0 to 13 with lookAheadEaseY 0
                                // gives lookAheadEaseY 13, so the target stays 0.
                                lookAheadEaseY = lookAheadDistance - lookAheadY + lookAheadEaseY;
                                lookAheadY = lookAheadDistance;
                                lookAheadEaseX = -lookAheadX + lookAheadEaseX;
                                lookAheadX = 0;
                            }
                        } else if (downHeld) {
                            targetCol = playerCol;
                            targetRow = playerRow + 1;
                            if (playerDirection != 1) {
                                playerDirection = 1;
                                // Down uses the same bookkeeping as up, with the sign of the
                                // vertical look-ahead reversed.
                                lookAheadEaseY = -lookAheadDistance - lookAheadY + lookAheadEaseY;
                                lookAheadY = -lookAheadDistance;
                                lookAheadEaseX = -lookAheadX + lookAheadEaseX;
                                lookAheadX = 0;
                            }
                        } else if (leftHeld) {
                            targetCol = playerCol - 1;
                            targetRow = playerRow;

                            if (playerDirection != 2) {
                                playerDirection = 2;
                                // Left and right clear both look-ahead values, so only up and down
                                // make the camera lead the player.
                                lookAheadEaseX = 0 - lookAheadX + lookAheadEaseX;
                                lookAheadX = 0;
                                lookAheadEaseY = -lookAheadY + lookAheadEaseY;
                                lookAheadY = 0;
							}
                        } else if (rightHeld) {
                            targetCol = playerCol + 1;
                            targetRow = playerRow;
                            if (playerDirection != 3) {
                                playerDirection = 3;
                                lookAheadEaseX = 0 - lookAheadX + lookAheadEaseX;
                                lookAheadX = 0;
                                lookAheadEaseY = -lookAheadY + lookAheadEaseY;
                                lookAheadY = 0;
                            }
                        }
                    }
					// Tiles 20 to 39 block the move; only a rock (30 to 39) in the player's own
					// row can be pushed. A refused move leaves both goal distances 0, which makes
					// stepX and stepY 0 below.
					int goalXPixel = 0;
					int goalYPixel = 0;
                    // 移動先が壁や岩なら、横に押せる岩の場合を除き移動しない
					if ((tileMap[targetRow][targetCol][0] >= 20) && (tileMap[targetRow][targetCol][0] < 40)) {
						// 横方向に岩を押そうとしている場合
						if (playerRow == targetRow && (tileMap[targetRow][targetCol][0] >= 30 && tileMap[targetRow][targetCol][0] < 40)) {
							// 岩の押し先の列
							int pushCol = targetCol;
							// 右へ行こうとしたか左へ行こうとしたか
							if (targetCol - playerCol > 0) {
								// The push cell is one beyond the rock on the side away from the
								// player.
								pushCol++;
							} else {
								pushCol--;
							}
							// 押し先にstone等がなければ実行する
							if (tileMap[targetRow][pushCol][0] < 10) {
								// 押し先に敵がいないか確認する
								boolean enemyInTheWay = false;
								// Each enemy is placed by the cell that holds its centre point,
								// which is how the whole file tests whether an enemy occupies a
								// cell.
								for (int i = 0; i < enemies.length; i++) {
									if ((enemies[i] != null) && ((enemies[i][0] + halfTileWidth) / tileWidth == pushCol)
											&& ((enemies[i][1] + halfTileHeight) / tileHeight == targetRow)) {
										enemyInTheWay = true;
									}
								}
								// 岩を押し、下が空いていれば落下対象に加える
								if (!enemyInTheWay) {
									// The same int[] moves with the rock, so the entry queued in
									// fallingTiles stays valid; only its column field [1] must be
									// rewritten to match the new cell.
									tileMap[targetRow][pushCol] = tileMap[targetRow][targetCol];
									tileMap[targetRow][targetCol] = new int[1];
									tileMap[targetRow][targetCol][0] = 0;
									tileMap[targetRow][pushCol][1] = pushCol;
									// After the push the rock starts falling if the cell below is
									// empty (below 10) or holds a rock or gem already flagged as
									// falling.
									if ((tileMap[targetRow + 1][pushCol][0] < 10) || ((tileMap[targetRow + 1][pushCol][0] >= 30) && (tileMap[targetRow + 1][pushCol][0] <= 45) && (tileMap[targetRow + 1][pushCol][3] == 1))) {
										fallingTiles.addElement(tileMap[targetRow][pushCol]);
										tileMap[targetRow][pushCol][3] = 1;
									}
									// 移動先までの距離
									goalXPixel = targetCol * tileWidth - playerX;
									goalYPixel = targetRow * tileHeight - playerY;
								// 移動を取り消す
								} else {
									// A refused push resets the target to the current cell, so the
									// player stays put this tick.
									targetCol = playerCol;
									targetRow = playerRow;
								}
							} else {
								targetCol = playerCol;
								targetRow = playerRow;
							}
						} else {
							targetCol = playerCol;
							targetRow = playerRow;
						}
					} else {
						goalXPixel = targetCol * tileWidth - playerX;
						goalYPixel = targetRow * tileHeight - playerY;
					}
					// When the last step would overshoot the boundary, the step is cut to land
					// exactly on it. If the same key is still held and the next cell is passable
					// (below 20, or 40 and above), the leftover goes into the offset. With
					// stepSize 6 and 4 pixels to go, stepX becomes 4 and offsetX 2.
					int offsetX = 0;
					if (goalXPixel > 0) {
						stepX = stepSize;
						if (stepX > goalXPixel) {
							if ((rightHeld) && ((tileMap[targetRow][(targetCol + 1)][0] < 20) || (tileMap[targetRow][(targetCol + 1)][0] >= 40))) {
								offsetX = stepX - goalXPixel;
							}
							stepX = goalXPixel;
						}
					} else if (goalXPixel < 0) {
						stepX = -stepSize;
						if (stepX < goalXPixel) {
							if ((leftHeld) && ((tileMap[targetRow][(targetCol - 1)][0] < 20) || (tileMap[targetRow][(targetCol - 1)][0] >= 40))) {
								offsetX = stepX - goalXPixel;
							}
							stepX = goalXPixel;
						}
					} else {
						stepX = 0;
					}
					int offsetY = 0;
					if (goalYPixel > 0) {
						stepY = stepSize;
						if (stepY > goalYPixel) {
							if ((downHeld) && ((tileMap[(targetRow + 1)][targetCol][0] < 20) || (tileMap[(targetRow + 1)][targetCol][0] >= 40))) {
								offsetY = stepY - goalYPixel;
							}
							stepY = goalYPixel;
						}
					} else if (goalYPixel < 0) {
						stepY = -stepSize;
						if (stepY < goalYPixel) {
							if ((upHeld) && ((tileMap[(targetRow - 1)][targetCol][0] < 20) || (tileMap[(targetRow - 1)][targetCol][0] >= 40))) {
								offsetY = stepY - goalYPixel;
							}
							stepY = goalYPixel;
						}
					} else {
						stepY = 0;
					}
					playerX += stepX;
					playerY += stepY;
					// The walk frame cycles through the current direction's frame count.
					playerFrame++;
					if (playerFrame == playerFrameCounts[playerDirection]) {
						playerFrame = 0;
					}
                    // プレイヤーがタイル境界に到達したとき
                    if ((!tileAligned) && (playerX % tileWidth == 0) && (playerY % tileHeight == 0)) {
                    	// 土を掘る、または宝石・テレポート・出口を処理する
                        if ((tileMap[targetRow][targetCol][0] >= 10) && (tileMap[targetRow][targetCol][0] < 20)) {
                            // Earth (10 to 19) becomes empty when the player arrives on it.
                            tileMap[targetRow][targetCol] = new int[1];
                            tileMap[targetRow][targetCol][0] = 0;
                        } else if (tileMap[targetRow][targetCol][0] >= 40) {
                            // A falling gem is taken out of the queue before triggerTile replaces
                            // its cell array, so no queued entry outlives its cell.
                            if ((tileMap[targetRow][targetCol][0] < 45) && (tileMap[targetRow][targetCol][3] != 0)) {
                                fallingTiles.removeElement(tileMap[targetRow][targetCol]);
                            }
                            // triggerTile collects gems, opens or uses the exit, and moves the
                            // player on a teleport.
                            triggerTile(targetCol, targetRow, tileMap[targetRow][targetCol][0]);
                        }
                        // If a resting gem sits directly above the cell just reached, it and the
                        // resting rocks or gems stacked above it are queued to fall. The scan
                        // stops at the first other tile and never checks row 0.
                        if ((targetRow - 1 >= 0) && (tileMap[(targetRow - 1)][targetCol][0] >= 40) && (tileMap[(targetRow - 1)][targetCol][0] < 45) && (tileMap[(targetRow - 1)][targetCol][3] == 0)) {
                            for (int i = targetRow - 1; ((i > 0) && (tileMap[i][targetCol][0] >= 30) && (tileMap[i][targetCol][0] < 45) && (tileMap[i][targetCol][3] == 0)); i--) {
                                fallingTiles.addElement(tileMap[i][targetCol]);
                                tileMap[i][targetCol][3] = 1;
                            }
                        }
                        // playerCol and playerRow still name the cell just left, which is now
                        // empty, so the resting rocks or gems stacked above it are queued to fall.
                        for (int i = playerRow - 1; ((i > 0) && (tileMap[i][playerCol][0] >= 30) && (tileMap[i][playerCol][0] < 45) && (tileMap[i][playerCol][3] == 0)); i--) {
                            fallingTiles.addElement(tileMap[i][playerCol]);
                            tileMap[i][playerCol][3] = 1;
                        }

                        // Only now does the current cell advance to the reached cell.
                        playerCol = playerX / tileWidth;
                        playerRow = playerY / tileHeight;
                        tileAligned = true;
                    } else if ((tileAligned) && ((playerX % tileWidth != 0) || (playerY % tileHeight != 0))) {
                        // The first partial step away from a boundary clears alignment, so no new
                        // direction is read until the next boundary.
                        tileAligned = false;
                    }
					// The leftover is added after the arrival checks, so landing on the boundary
					// is never skipped even when the player carries on into the next tile.
					playerX += offsetX;
					playerY += offsetY;
                    for (int j = 0; j < enemies.length; j++) {
                        if (enemies[j] != null) {
                            // An enemy moves first, and its new position is checked against the
                            // cell under its leading edge.
                            enemies[j][0] += enemies[j][2];
                            enemies[j][1] += enemies[j][3];
                            // The leading edge is the side the enemy faces, centred on the other
                            // axis. Up uses the top edge, down uses y + tileHeight (the cell just
                            // below), left uses the left edge and right uses x + tileWidth.
                            int x = 0;
                            int y = 0;
                            // 進行方向の先端があるタイル
                            switch (enemies[j][6]) {
                                case 0:
                                    x = (enemies[j][0] + halfTileWidth) / tileWidth;
                                    y = (enemies[j][1]) / tileHeight;
                                    break;
                                case 1:
                                    x = (enemies[j][0] + halfTileWidth) / tileWidth;
                                    y = (enemies[j][1] + tileHeight) / tileHeight;
                                    break;
                                case 2:
                                    x = (enemies[j][0]) / tileWidth;
                                    y = (enemies[j][1] + halfTileHeight) / tileHeight;
                                    break;
                                case 3:
                                    x = (enemies[j][0] + tileWidth) / tileWidth;
                                    y = (enemies[j][1] + halfTileHeight) / tileHeight;
                            }
                            // Any tile of 10 or more blocks enemies, including earth, rocks and
                            // gems. The enemy is pushed back flush against the blocking cell:
                            // moving down into row 5 sets y to 4 * tileHeight.
                            if (tileMap[y][x][0] >= 10) {
                                // ぶつかったタイルの手前に戻す
                                switch (enemies[j][6]) {
                                    case 0:
                                        enemies[j][1] = (y * tileHeight + tileHeight);
                                        break;
                                    case 1:
                                        enemies[j][1] = (y * tileHeight - tileHeight);
                                        break;
                                    case 2:
                                        enemies[j][0] = (x * tileWidth + tileWidth);
                                        break;
                                    case 3:
                                        enemies[j][0] = (x * tileWidth - tileWidth);
                                }
                                // 向きをランダムに変える
                                enemies[j][6] = (( digger.random.nextInt() >>> 1)% 4);
                                // The new direction is 0 to 3 because >>> 1 clears the sign bit
                                // before the remainder is taken; this switch turns it into a
                                // velocity using the stored speed.
                                switch (enemies[j][6]) {
                                    case 0:
                                        enemies[j][2] = 0;
                                        enemies[j][3] = -enemies[j][4];
                                        break;
                                    case 1:
                                        enemies[j][2] = 0;
                                        enemies[j][3] = enemies[j][4];
                                        break;
                                    case 2:
                                        enemies[j][2] = -enemies[j][4];
                                        enemies[j][3] = 0;
                                        break;
                                    case 3:
                                        enemies[j][2] = enemies[j][4];
                                        enemies[j][3] = 0;
                                }

                            }
                            // プレイヤーが敵に触れたら死亡
                            if (playerX + halfTileWidth >= enemies[j][0] && playerX + halfTileWidth <= (enemies[j][0] + tileWidth) && playerY + halfTileHeight >= enemies[j][1] && playerY + halfTileHeight <= (enemies[j][1] + tileHeight)) {
                                // The player dies when their centre point lies inside an enemy's
                                // tile-sized box, edges included.
                                startDeathAnimation();
                            }
                        }
                    }
                    // Frames advance in a separate pass, after every enemy has moved and turned
                    // for this tick.
                    for (int j = 0; j < enemies.length; j++) {
                        if (enemies[j] != null) {
                            enemies[j][7]++;
                            if (enemies[j][7] == enemyFrameCounts[enemies[j][6]]) {
                                enemies[j][7] = 0;
                            }
                        }
					}
                    // 落下処理は2フレームに1回
                    logicTick++;
					// Rocks and gems move once every two ticks, half the player's update rate.
					if (logicTick == 2) {
						logicTick = 0;
						if (fallingTiles.size() > 0) {
							// The player's cell here is the one holding their centre point, so a
							// player halfway between two cells counts as being in the nearer one.
							int playerCenterX = (playerX + halfTileWidth) / tileWidth;
							int playerCenterY = (playerY + halfTileHeight) / tileHeight;
							for (int j = 0; j < fallingTiles.size(); j++) {
								int[] rock = (int[]) fallingTiles.elementAt(j);
								boolean enemyLeft = false;
								boolean enemyRight = false;
								// 左右に敵がいるか調べる
								for (int k = 0; k < enemies.length; k++) {
									// Enemies directly left or right of a rock stop it from
									// rolling onto that side.
									if (enemies[k] != null) {
										if (((enemies[k][0] + halfTileWidth) / tileWidth == rock[1] - 1) && ((enemies[k][1] + halfTileHeight) / tileHeight == rock[2])) {
											enemyLeft = true;
										} else if (((enemies[k][0] + halfTileWidth) / tileWidth == rock[1] + 1) && ((enemies[k][1] + halfTileHeight) / tileHeight == rock[2])) {
											enemyRight = true;
										}
									}
								}
								// 下が空いていれば落下する
								if (tileMap[rock[2] + 1][rock[1]][0] < 10) {
									// A rock or gem in the player's centre cell, or directly above
									// it, reaches the player: a gem is collected through
									// triggerTile, while a rock stops and kills the player.
									if (((rock[1] == playerCenterX) && (rock[2] == playerCenterY)) || ((rock[1] == playerCenterX) && (rock[2] + 1 == playerCenterY))) {
										// The decrement keeps j pointing at the element that
										// shifted into the removed slot.
										fallingTiles.removeElementAt(j--);
										if (rock[0] >= 40) {
											triggerTile(rock[1], rock[2], rock[0]);
										} else {
											this.tileMap[rock[2]][rock[1]][3] = 0;
											startDeathAnimation();
										}
									} else {
										// The first enemy in the cell below is crushed for 20 *
										// (difficulty + 1) points, which is 60 at difficulty 2;
										// the rock then falls into that cell in the same step.
										for (int k = 0; k < enemies.length; k++) {
											if ((enemies[k] != null) && (rock[1] == (enemies[k][0] + halfTileWidth) / tileWidth) && (rock[2] + 1 == (enemies[k][1] + halfTileHeight) / tileHeight)) {
												enemies[k] = null;
												score += 20 * (difficulty + 1);
												hudDirty = true;
												break;
											}
										}
										// The same array moves down one row and rock[2] is
										// updated, so the queued entry keeps matching its cell.
										tileMap[rock[2] + 1][rock[1]] = tileMap[rock[2]][rock[1]];
										tileMap[rock[2]][rock[1]] = new int[1];
										tileMap[rock[2]][rock[1]][0] = 0;
										rock[2] += 1;
									}
                                // 下の岩・宝石から右へ転がる
								} else if ((tileMap[rock[2] + 1][rock[1]][0] >= 30) && (tileMap[rock[2] + 1][rock[1]][0] < 45) && (tileMap[rock[2] + 1][rock[1]][3] == 0) && ((playerCenterX != rock[1] + 1) || (playerCenterY != rock[2])) && (tileMap[rock[2]][rock[1] + 1][0] < 10) && (tileMap[rock[2]    + 1][rock[1] + 1][0] < 10) && (!enemyRight)) {
									// A rock or gem resting on another resting rock or gem rolls
									// right when the cell to the right and the one below it are
									// both empty, neither the player's centre nor an enemy is
									// there, and no fall was possible; right is tried before left.
									tileMap[rock[2]][rock[1] + 1] = tileMap[rock[2]][rock[1]];
									tileMap[rock[2]][rock[1]] = new int[1];
									tileMap[rock[2]][rock[1]][0] = 0;
									rock[1] += 1;
                                // 左へ転がる
								} else if ((tileMap[rock[2] + 1][rock[1]][0] >= 30) && (tileMap[rock[2] + 1][rock[1]][0] < 45) && (tileMap[rock[2] + 1][rock[1]][3] == 0) && ((playerCenterX != rock[1] - 1) || (playerCenterY != rock[2])) && (tileMap[rock[2]][rock[1] - 1][0] < 10) && (tileMap[rock[2]    + 1][rock[1] - 1][0] < 10) && (!enemyLeft)) {
									// Rolling left uses the mirror of the right-roll conditions.
									tileMap[rock[2]][rock[1] - 1] = tileMap[rock[2]][rock[1]];
									tileMap[rock[2]][rock[1]] = new int[1];
									tileMap[rock[2]][rock[1]][0] = 0;
									rock[1] -= 1;
                                // 下が落下中の岩・宝石でなければ止まる
								} else if ((tileMap[rock[2] + 1][rock[1]][0] < 30) || (tileMap[rock[2] + 1][rock[1]][0] >= 45) || (tileMap[rock[2] + 1][rock[1]][3] == 0)) {
									// The item comes to rest unless the cell below holds a rock or
									// gem that is still falling, in which case it stays queued and
									// waits.
									fallingTiles.removeElementAt(j--);
									tileMap[rock[2]][rock[1]][3] = 0;
								}
							}
						}
					}
					// 画面を再描画する
					repaint();
					// serviceRepaints makes the frame finish drawing before the tick's sleep
					// starts.
					serviceRepaints();
					// 単位はmillisecond
					Thread.sleep(66L);
                    // ライフを99にする
					if (pendingEvent == 0) {
						// Pending events run once per tick, after the frame. Event 2 from level 2
						// adds 4 to give 6, and the level-clear path then adds 1, so level 7
						// loads. Event 3 sets 11, which selects the ending. Event 4 sets lives to
						// 1, so the death handling takes it to 0 and ends the game.
						lives = 99;
						hudDirty = true;
						pendingEvent = -1; 
                    // stage clear (proceed w/o losing lives)
					} else if (pendingEvent == 1) {
						levelEnded = true;
						pendingEvent = -1;
					// 4ステージ先へ進む
					} else if (pendingEvent == 2) {
						levelNumber += 4;
						levelEnded = true;
						pendingEvent = -1;
					// エンディングへ進む
					} else if (pendingEvent == 3) {
						levelNumber = 11;
						levelEnded = true;
						pendingEvent = -1;
					// player death
					} else if (pendingEvent == 4) {
						lives = 1;
						playerDead = true;
						pendingEvent = -1;
					}
                    // ステージクリア
					if (levelEnded) {
						// stopGameLoop clears running and moving; running is set again only by
						// startGameLoop or the retry branch.
						stopGameLoop();
						repaint();
						Thread.sleep(1000L);
						// levelTransition blocks the simulation at the top of the tick until
						// loadLevel clears it.
						levelTransition = true;
						repaint();
						Thread.sleep(1000L);
						// レベル11に達したらエンディング
						if (levelNumber == 11) {
							// The ending runs entirely on this thread with its own sleeps. running
							// stays false, so the while loop exits once the title is shown.
							try {
								// エンディング
								endingShown = true;
								showTopText = false;
								showBottomText = false;
								// 飛び散る宝石
								fallingSprites = new int[5][5];
								for (int i = 0; i < this.fallingSprites.length; i++) {
									fallingSprites[i][0] = (i + 40);
									fallingSprites[i][1] = screenCenterX - halfTileWidth;
									fallingSprites[i][2] = playHeight + hudHeight - (tileHeight << 1);
									fallingSprites[i][3] = i - 2;
									fallingSprites[i][4] = -8;
								}
								// 画面右端から現れる敵キャラクタ
								cutsceneSprite = new int[6];
								// The enemy starts just past the right edge, facing left
								// (direction 2) and moving 8 pixels per frame.
								cutsceneSprite[0] = 2;
								cutsceneSprite[1] = 0;
								cutsceneSprite[2] = screenWidth;
								cutsceneSprite[3] = playHeight + hudHeight - (tileHeight << 1);
								cutsceneSprite[4] = -8;
								cutsceneSprite[5] = 0;
								// テキスト処理
								messages = null;
								// The player enters from the left edge, two tiles above the
								// bottom, and walks right 3 pixels per frame until their centre
								// reaches the screen centre.
								playerX = 0;
								playerY = playHeight + hudHeight - (tileHeight << 1);
								playerDirection = 3;
								// プレイヤーが画面中央まで歩く
								while (playerX + halfTileWidth < screenCenterX) {
									repaint();
									Thread.sleep(66L);
									playerX += 3;
									playerFrame += 1;
									if (playerFrame == playerFrameCounts[playerDirection]) {
										playerFrame = 0;
									}
								}
								textX = screenCenterX;
								textY = playerY - halfTileHeight - tileHeight - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() * 3;
								showTopText = true;
								// Frame 1 is held still during the 9-second pause that follows.
								playerFrame = 1;
								repaint();
								Thread.sleep(3000L);
								repaint();
								Thread.sleep(3000L);
								repaint();
								Thread.sleep(3000L);
								// テキストを消す
								messages = null;
								showTopText = false;
								// 敵がプレイヤーに近づく
								while (playerX + tileWidth < cutsceneSprite[2]) {
									// The enemy walks left until it is within one tile of the
									// player's right side.
									cutsceneSprite[2] += cutsceneSprite[4];
									cutsceneSprite[1] += 1;
									if (cutsceneSprite[1] == enemyImages[cutsceneSprite[0]].length) {
										cutsceneSprite[1] = 0;
									}
									repaint();
									Thread.sleep(66L);
								}
								// プレイヤーが跳び上がる
								textY = playerY - halfTileHeight - tileHeight - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
								showTopText = true;
								// During the jump the down-facing frames are used. The y step
								// starts at -8 and grows by one per frame, so after 17 frames the
								// total y change is -8 * 17 + 17 * 16 / 2 = 0 and the loop ends
								// back at the ground, 51 pixels further left; the gems follow the
								// same vertical arc.
								playerDirection = 1;
								stepX = -3;
								stepY = -8;
								do {
									// プレイヤーと宝石が放物線を描いて動く
									textX += stepX;
									textY += stepY;
									playerX += stepX;
									playerY += stepY;
									stepY++;
									playerFrame++;
									if (playerFrame == playerFrameCounts[playerDirection]) {
										playerFrame = 0;
									}
									for (int i = 0; i < fallingSprites.length; i++) {
										fallingSprites[i][1] += fallingSprites[i][3];
										fallingSprites[i][2] += fallingSprites[i][4];
										fallingSprites[i][4]++;
									}
									repaint();
									Thread.sleep(66L);
								} while (playerY + (tileHeight << 1) < playHeight + hudHeight);
								messages = null;
								showTopText = false;
								// The enemy keeps walking left until it passes the leftmost gem,
								// gem 0, whose x velocity is -2.
								while (cutsceneSprite[2] > fallingSprites[0][1]) {
									cutsceneSprite[2] += cutsceneSprite[4];
									cutsceneSprite[1] += 1;
									if (cutsceneSprite[1] == enemyImages[cutsceneSprite[0]].length) {
										cutsceneSprite[1] = 0;
									}
									repaint();
									Thread.sleep(66L);
								}
								// The enemy turns right (direction 3) and reverses its speed; each
								// gem it passes is moved to y -tileHeight, above the top edge, so
								// it disappears.
								cutsceneSprite[0] = 3;
								cutsceneSprite[4] = (-cutsceneSprite[4]);
								while (cutsceneSprite[2] < fallingSprites[4][1]) {
									cutsceneSprite[2] += cutsceneSprite[4];
									cutsceneSprite[1] += 1;
									if (cutsceneSprite[1] == enemyImages[cutsceneSprite[0]].length) {
										cutsceneSprite[1] = 0;
									}
									for (int i = 0; i < fallingSprites.length; i++) {
										if (cutsceneSprite[2] > fallingSprites[i][1]) {
											fallingSprites[i][2] = (-tileHeight);
										}
									}
									repaint();
									Thread.sleep(66L);
								}
								// The enemy is shown facing left on frame 1 while showBottomText
								// draws the line above it for 9 seconds.
								cutsceneSprite[0] = 2;
								cutsceneSprite[1] = 1;
								textX = screenCenterX;
								textY = cutsceneSprite[3] - halfTileHeight - tileHeight - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() * 3;
								showBottomText = true;
								repaint();
								Thread.sleep(3000L);
								repaint();
								Thread.sleep(3000L);
								repaint();
								Thread.sleep(3000L);
								// The player turns right with an 8-pixel step and walks off the
								// right edge beside the enemy, which moves 8 pixels per frame the
								// same way.
								playerDirection = 3;
								stepX = 8;
								showTopText = true;
								showBottomText = false;
								repaint();
								Thread.sleep(3000L);
								repaint();
								Thread.sleep(3000L);
								// 文字列の横幅を取得し、2で割った数をx座標の中心点にさせる
								textX = (playerX + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("") / 2);
								cutsceneSprite[0] = 3;
								while (textX - 10 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("") / 2 < screenWidth) {
									textX += stepX;
									playerX += stepX;
									playerFrame++;
									if (playerFrame == playerFrameCounts[playerDirection]) {
										playerFrame = 0;
									}
									cutsceneSprite[2] += cutsceneSprite[4];
									cutsceneSprite[1] += 1;
									if (cutsceneSprite[1] == enemyImages[cutsceneSprite[0]].length) {
										cutsceneSprite[1] = 0;
									}
									repaint();
									Thread.sleep(66L);
								}
								Thread.sleep(1000L);
								textX = screenCenterX;
								repaint();
								Thread.sleep(3000L);
								// タイトル画面へ戻る
								digger.titleScreen.gameStarted = false;
								digger.showTitle();
							}
							catch (InterruptedException e) {}
						// 引き続きワールドを進める
						} else {
							// 画面を一新し、ワールド番号を増やして読み込む
							clearScreen = true;
							repaint();
							serviceRepaints();
							// If the player also died in this tick, the same level is reloaded
							// instead of the next one.
							if (!playerDead) {
								levelNumber += 1;
							}
							try {
								loadLevel();
							} catch (Exception e) {
							}
							repaint();
							serviceRepaints();
							// Called from this thread, this only sets running again, so the same
							// loop continues with the new level.
							startGameLoop();
						}
                    // player is dead
					} else if (playerDead) {
						// A death costs one life, after a 1-second pause that shows the death
						// frame.
						stopGameLoop();
						lives -= 1;
						hudDirty = true;
						repaint();
						Thread.sleep(1000L);
						// no more lives, kill game
						if (lives == 0) {
							// gameOver blocks the simulation, and running stays false, so this
							// thread ends after the title is shown.
							gameOver = true;
							repaint();
							Thread.sleep(3000L);
							digger.titleScreen.gameStarted = false;
		            		digger.showTitle();
		            	// retry!
						} else {
							// A retry resumes in place: the map, enemies and player position are
							// kept, and only the death flag and facing are reset. moving was
							// cleared by stopGameLoop, so play waits for the next key press.
							playerDead = false;
							playerDirection = 3;
							running = true;
							repaint();
							serviceRepaints();
						}
					}
				}
			}
			catch (InterruptedException e) {}
		 }
	}
	
	/**
	 * プレイヤーや落下物が触れたタイル(テレポート・宝石・出口)を処理する
	 */
	private void triggerTile(int col, int row, int tile) {
		// For a teleport, the matching source end is found and the player spins through the four
		// facings for 7 frames of 100 ms each, once before and once after the jump. Setting the
		// target to the destination gives a zero goal distance there, and run updates playerCol
		// and playerRow from the new pixel position right after this returns.
		if (tile == 48) {
            for (int i = 0; i < teleports.length; i++) {
                if (col == teleports[i][0] && row == teleports[i][1]) {
                    try {
                        for (int j = 0; j < 7; j++) {
                            switch (j % 4) {
                                case 0:
                                    playerDirection = 0;
                                    break;
                                case 1:
                                    playerDirection = 3;
                                    break;
                                case 2:
                                    playerDirection = 1;
                                    break;
                                case 3:
                                    playerDirection = 2;
                            }
                            repaint();
                            Thread.sleep(100L);
                        }
                        playerX = (teleports[i][2] * tileWidth);
                        playerY = (teleports[i][3] * tileHeight);
                        targetCol = teleports[i][2];
                        targetRow = teleports[i][3];
                        for (int j = 0; j < 7; j++) {
                            switch (j % 4) {
                                case 0:
                                    playerDirection = 0;
                                    break;
                                case 1:
                                    playerDirection = 3;
                                    break;
                                case 2:
                                    playerDirection = 1;
                                    break;
                                case 3:
                                    playerDirection = 2;
                            }
                            repaint();
                            Thread.sleep(100L);
                        }
                    } catch (InterruptedException e) {}
                    return;
                }
            }
        } else {
            // Any other tile is removed from the map. A gem scores 10 * (difficulty + 1), which is
            // 30 at difficulty 2.
            tileMap[row][col] = new int[1];
            tileMap[row][col][0] = 0;
			if ((tile >= 40) && (tile < 45)) {
				gemsCollected += 1;
				score += 10 * (difficulty + 1);
				hudDirty = true;
				if (gemsCollected >= gemTotal) {
					// open the exit
					tileMap[exitRow][exitCol] = new int[1];
					tileMap[exitRow][exitCol][0] = 49;
				}
            // ステージクリア
			} else if (tile == 49) {
				levelEnded = true;
			}
		}
	}
	
	/**
	 * キーが押されたとき、プレイヤーの移動処理に関わるパラメータの更新及び実行を行う
	 */
	public final void keyPressed(int keyCode) {
		// Key code -6 goes to the title screen without stopping the loop thread.
		if (keyCode == -6) {
			digger.showTitle();
			repaint();
			serviceRepaints();
		} else if ((!levelEnded) && (!playerDead) && (!introShowing)) {
			// Any key accepted outside level end, death and the intro sets moving, even one that
			// maps to no direction.
			moving = true;
            // Game actions first; the fallback uses the number keys 2, 4, 6 and 8.
            switch (getGameAction(keyCode)) {
				// Game actions are checked first; the number keys are used only when the key maps
				// to no game action.
				case UP:upHeld = true;break;
				case LEFT:leftHeld = true;break;
				case DOWN:downHeld = true;break;
				case RIGHT:rightHeld = true;break;
				default:
		            switch (keyCode) {
		                case KEY_NUM2:upHeld = true;break;
		                case KEY_NUM4:leftHeld = true;break;
		                case KEY_NUM8:downHeld = true;break;
		                case KEY_NUM6:rightHeld = true;
		            }
			}
		}
	}
	
	/**
	 * キーが離されたとき、プレイヤーの移動処理に関わるパラメータの削除を行う
	 */
	public final void keyReleased(int keyCode) {
		// Releases are handled in every state, so a direction flag set before a pause, death or
		// intro is still cleared.
		switch (getGameAction(keyCode)) {
            case UP:upHeld = false;break;
            case LEFT:leftHeld = false;break;
            case DOWN:downHeld = false;break;
            case RIGHT:rightHeld = false;break;
            default:
		        switch (keyCode) {
		            case KEY_NUM2: upHeld = false;break;
		            case KEY_NUM4: leftHeld = false;break;
		            case KEY_NUM8: downHeld = false;break;
		            case KEY_NUM6: rightHeld = false;
		        }
        }
	}
}
