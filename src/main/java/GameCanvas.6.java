import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	public static final Font font=
			Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
		
		public static final int fontHeight=font.getHeight();
		public static Timers timer=null;  //计时器
		public static int effectX=0;         	//主角aoe的x
		public static int effectY=0;            //主角aoe的y
		public static boolean effectOn=false; //主角aoe开启
		public static int slideX=0;	        //主角闪现目标x
		public static int slideY=0;	        //主角闪现目标y
		public static int frameCount2=0;      //主角闪现方向 0右 1左
		
		public static boolean dashActive=false;  //dash技能是否触发
		
		public static final int ACTION_ATTACK=5;
		
		public static final int EFFECT_HIT = 20;

		public static int gameState=0;
		
		public static boolean busy = false; //禁用键盘
		
		public static int cursorSlot=4;
		
		public static int jumpSpeed=2;
		
		public static int maxSpells=3;
		
		public static TileMap level;		    // 地图
		
		public boolean hasSkill1=false;
		public boolean bossDefeated=false;
		public boolean doorOpen=false;
		
		public static int stage=3;
		
		private int frameCount=0;
		
		String menuLabel = "\u041c\u0435\u043d\u044e";
		
		private String[][] dialogLines = new String[20][2];
		int dialogIndex=0;							 //对话框数量
		int dialogSpeed=0; 							//当前对话框序号
		int killCount=0; 								//进行到第几个对话
		
		public final int boardOffsetY;
		
		private Image image;
		
		public static boolean bossSpawned=false;
		
		public static int musicIndex=0;
		
		public static int bestScore=0;
		
		public static int bossSubPhase=0;
		
		public boolean bossActive;
		
		public static String mapName="bm1";
		
		public static int animTimer=0;
		
		public static int damageTaken=0;
		
		public static final int LAYER_COUNT=4;
		
		public static int subState=0;
		
		public static int energyBar=100;		// 主角能量条	

		public int[][] cells;
		
		public int initMode;
		
		public static boolean fallPeak;
		
		public static boolean falling;
		
		public static int fallStart;
		
		public static int gameMode=2;
		
		private static int debugLevel=0; //对应按键的id
		
		private static final int KEY_BACK = -7;
		
		public int[] cooldowns;
		
		public boolean hasItem1;
		public boolean hasItem2;
		public static Actor player=null;		// 主角
		public Actor goods;						// 道具
		public Actor enemy;
		public Actor bossSprite;
		public GameScene boss;
		public Actor[] enemies;					// 怪物
		public Actor[] bullets;
		public Actor[] drops;
		public Actor[][] projectiles;			// 保存地图之间的道具
	
		public static Image[] images;				// 图片
		public static String[] imageNames;			// 图片的名字
	
		public static int imageCount=0;
		public int[][][] levelMaps;				// 保存地图之间的道具属性
		public int[] savedCounts;				// 保存道具数量
		public int[] savedFlags;				// 保存道具是否已经保存 0未保存 1保存
		private int[][] hitBoxes;
		
		public static Random random = new Random();

		String[] wrappedLines; 						// 每一个自动换行的字符串
		
		public static byte[] pngBuffer = null;
				
		/**
		 * The PNG signature, then the length and type fields of the IHDR chunk. Stored images
		 * begin right after these bytes.
		 */
		public static final byte[] PNG_HEADER = new byte[] {
				(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0x00, 0x00,
				0x00, 0x0d, 'I', 'H', 'D', 'R' };

		/**
		 * An empty IEND chunk with its CRC, which closes every PNG stream.
		 */
		public static final byte[] PNG_FOOTER = new byte[] { 0x00, 0x00, 0x00,
				0x00, 'I', 'E', 'N', 'D', (byte) 0xae, 'B', (byte) 0x60,
				(byte) 0x82 };


		/**
		 * Key codes: negative values are game keys, 48 to 57 are the digits 0 to 9. The state is
		 * read from damageTaken: 1 is play, 2 is a dialog, 6 is a scripted talk.
		 */
		public void handleKey2() {
			// 处理对话和战斗
			if (damageTaken == 1) {
				if (debugLevel == -4 || debugLevel == 54) { // 右键或数字6
					changeStage(0);
					gameMode = 3;
				} else if (debugLevel == -3 || debugLevel == 52) { // 左键或数字4
					changeStage(1);
					gameMode = 1;
				} else if (debugLevel == -2 || debugLevel == 56) { // 下键或数字8
					// Crouch is allowed unless in state 21, or in jump state 6 after rising 16 px
					// or more or after the peak. Those cases take the 10-energy air attack below
					// instead.
					if (gameState != 21
							&& (gameState != 6 || (fallStart - player.y < 16 && !fallPeak))) {
						gameState = 3;
						player.setSubState(2);
						bumpCounter((byte) 1);
						// The second down press within the combo window costs 10 energy and starts
						// timer 6 for 2000 ms.
						if (cooldowns[1] >= 2 && gameState == 3) {
							if (energyBar >= 10) {
								energyBar -= 10;

								switchState(4, 14, (byte) 6, 2000);
							}
						}
					} else {
						if (energyBar >= 10) {
							energyBar -= 10;
							player.setSubState(14);
							gameState = 10;
							falling = false;
							fallPeak = false;
							resetHits();
						}
					}
				} else if (debugLevel == -1 || debugLevel == 50) { // 上键或数字2
					if (bestScore == 1 || bestScore == 2) {
						checkInteractions();
					}
					// Jumping is blocked during an interaction, a scripted talk, or while keys are
					// disabled.
					if (!bossSpawned && damageTaken != 6 && !busy) {
						enterTargetMode(2, 0);
					}
				} else if (debugLevel == 49) { // 数字1
					if (!busy) {
						// Pressing toward the facing side while in state 2 gives a wider range, 4
						// instead of 3.
						if (gameState == 2 && player.direction == 1) {
							enterTargetMode(1, 4);
						} else {
							enterTargetMode(1, 3);
						}
						player.direction = 1;
					}
				} else if (debugLevel == 51) { // 数字3
					if (!busy) {
						if (gameState == 2 && player.direction == 0) {
							enterTargetMode(3, 4);
						} else {
							enterTargetMode(3, 3);
						}
						player.direction = 0;
					}
				} else if (debugLevel == 53 || debugLevel == -5) { // 确定键或数字5
					if (gameState == 2) {
						gameState = 13;
						player.setSubState(10);
					} else if (gameState == 6 || gameState == 21) {
						if (player.currentAnim != 11) {
							player.setSubState(11);
						}
					} else {
						gameState = 14;
						bumpCounter((byte) 2);
						// The third combo step depends on the fire counter. At 1 it plays the
						// attack unless animation 9 is running, and 2 and 3 only set the item
						// flags.
						if (cooldowns[2] == 1 && player.currentAnim != 9) {
							player.setSubState(7);
						} else if (cooldowns[2] == 2) {
							hasItem1 = true;
						} else if (cooldowns[2] == 3) {
							hasItem2 = true;
						}
					}
					resetHits();
				} else if (debugLevel == 48) { // 数字0
					// The skill costs 40 energy and cannot start in the air or while animation 13
					// is already playing.
					if (hasSkill1 && player.currentAnim != 13 && gameState != 6
							&& gameState != 21) {
						if (energyBar >= 40) {
							energyBar -= 40;
							gameState = 15;
							player.setSubState(13);
							resetHits();
						}
					}
				} else if (debugLevel == 55) { // 数字7 主角aoe
					// The AOE costs 30 energy. It is anchored where the player stands and runs
					// until effectOn is cleared.
					if (bossDefeated) {
						if (!effectOn) {
							if (gameState != 6 && gameState != 21) {
								if (energyBar >= 30) {
									energyBar -= 30;
									effectX = player.x;
									effectY = player.y;
									player.resetAnim(20);
									effectOn = true; // 开启主角aoe
								}
							}
						}
					}
				} else if (debugLevel == 57) { // 数字9主角dash技能
					if (doorOpen) {
						if (!dashActive) {
							if (gameState != 6 && gameState != 21) {
								if (energyBar >= 30) {
									energyBar -= 30; // 闪现消耗
									// The dash target is 20 px ahead in the facing direction and
									// 10 px up. frameCount2 records the side, 0 for right and 1
									// for left.
									if (player.direction == 0) {
										slideX = player.x + 20;
										frameCount2 = 0;
									} else {
										slideX = player.x - 20;
										frameCount2 = 1;
									}
									slideY=player.y-10;
									player.resetAnim(21);

									player.setSubState(12);
									gameState = 23;

									dashActive = true;
								}
							}
						}
					}
				} else if (debugLevel == -6) { // 软键
					setScene(14);
				}
			} else if (damageTaken == 2) { // 对话框
				if (debugLevel == 53 || debugLevel == -5) { // 继续对话
					dialogSpeed++;
					// Once past the last box, control returns to play and the script step runs.
					if (dialogSpeed >= dialogIndex) {
						damageTaken = 1;
						runScript();
					}
				} else if (debugLevel == KEY_BACK) { // 返回键
					damageTaken = 1;
					runScript();
				}
			} else if (damageTaken == 6) {
				// Only sub-state 1 advances on any key. At the end the enemy is switched to
				// sub-state 2.
				if (subState == 1) {
					dialogSpeed++;
					if (dialogSpeed >= dialogIndex) {
						subState = 2;
						enemy.setSubState(2);
						enemy.animParam = 2;
					}
				}
			}
		}
			
			/**
			 * killCount tells which script step has been reached. Step 2 branches on the boss
			 * state.
			 */
			public void runScript(){
				if (bossActive) {
					if (killCount == 1) {
						boss.beginStage();
					} else if (killCount == 2) { 
						if (boss.state == 14) {
							loadStageSix();
						} else if (boss.state == 15) {
							enterLevel(4, 1, 13, 1, "bm4", "m4_1", "g4");
						} else if (boss.state == 16) {
							setScene(15);
						}
					}
				}
			}

			public void advanceScript(){
				if (damageTaken == 2) { // 对话框
					if (debugLevel == 53 || debugLevel == -5) { // 继续对话
						dialogSpeed++;
						if (dialogSpeed >= dialogIndex) {
							damageTaken = 1;
							if (stage == 6) {
								initMode = 1;
								enemies[0].direction = 1;
								enemies[1].setSubState(2);
								enemies[1].animParam = 2;
							} else if (stage == 5) {
								gameState = 1;
								player.setSubState(3);
								enemies[0].direction = 1;
							}
							killCount++;
						}
					}
				}
				// The back key sets damageTaken to 3 whether or not a dialog is open.
				if (debugLevel == KEY_BACK) { // 返回键
					damageTaken = 3;
				}
			}
			
			public void checkInteractions() {
				// 与场景中的对象交互
				for (int i = 0; i < level.cursor; i++) {
					// An object is reachable within 10 px on both axes.
					if (Math.abs(player.x - level.tileInfos[i].x) < 10 && Math.abs(player.y - level.tileInfos[i].y) < 10) {
						if (bestScore == 1 || bestScore == 2) {
							for (int id = 0; id < enemies.length; id++) {
								if (enemies[id] != null) {
									if (enemies[id].vertical > 0) {
										// Tile bounds times 16 give pixels, so only enemies inside
										// the visible tile window count.
										if (enemies[id].x < level.lastCol * 16
												&& enemies[id].x > level.firstCol * 16
												&& enemies[id].y < level.lastRow * 16
												&& enemies[id].y > level.firstRow * 16) { // 交互地点在视线内
											if (enemies[id].state == 12) {
												if (Math.abs(player.x - enemies[id].x) < 10 && Math.abs(player.y - enemies[id].y) < 10) {
													// A mode-1 skill point not yet earned opens the
													// scripted talk with "shifu". Otherwise the enemy
													// reacts and the object index is kept.
													if (bestScore == 1 && (bossSubPhase == 1 && !hasSkill1 && level.tileInfos[i].duration == 2
															|| bossSubPhase == 2 && !bossDefeated && level.tileInfos[i].duration == 3
															|| bossSubPhase == 3 && !doorOpen && level.tileInfos[i].duration == 4)) {
														damageTaken = 6;
														subState = 0;
														loadResource("shifu");
														activateSkill(0);
													} else {
														enemies[id].setSubState(1);
														musicIndex = i;
														bossSpawned = true;
													}
												}
											}
										}
									}
								}
							}
						} else if (bestScore == 3 || bestScore == 4) {
							musicIndex = i;
							bossSpawned = true;
						}
					}
				}
			}
		
			private void enterTargetMode(int h, int selectRange) {
				// Entering jump mode does nothing while already airborne in state 6 or 21.
				if (gameState != 6 && gameState != 21) {
					falling = false;
					gameState = 6;
					jumpSpeed = h;
					maxSpells = selectRange;
					player.setSubState(2);
				}
			}

			/**
			 * Counter timers use ids 2 and up, so counter k maps to timer 2+k. Each press starts a
			 * 300 ms window, and the count cycles through 0 to 3.
			 */
			private void bumpCounter(byte timerId) {
				timer.start((byte) (2 + timerId), 300L);
				cooldowns[timerId]++;
				if (cooldowns[timerId] > 3) {
					cooldowns[timerId] = 0;
				}
			}
		
			/**
			 * Only counters whose 300 ms window has run out are cleared. A press within the window
			 * keeps building the combo.
			 */
			private void resetCounters() {
				for (int i = 0; i < cooldowns.length; i++) {
					if (!timer.isActive((byte) (2 + i))) {
						cooldowns[i] = 0;
					}
				}
			}
			
			public void switchState(int state, int action, byte timer, int duration) {
				gameState = state;
				player.setSubState(action);
				GameCanvas.timer.start(timer, duration);
			}
		

			public void loadResource(String fileName) {
				InputStream in = null;
				DataInputStream out = null;
				byte numOfImages = 0;
				String str;
				try {
					in = getClass().getResourceAsStream("/res/" + fileName + ".bin");
					out = new DataInputStream(in);

					// The file starts with a byte count of image names, then the names, then an
					// int count of animation sets.
					numOfImages = out.readByte();

					// The shared image tables are sized only by the first file loaded. Later files
					// reuse them, so their image count must not exceed that first size.
					if (images == null) {
						images = new Image[numOfImages];
					}
					if (imageNames == null) {
						imageNames = new String[numOfImages];
					}
				
					for (int i = 0; i < numOfImages; i++) {
						str = out.readUTF();
						imageNames[i] = str;
					}
					int numberOfAnimSets = out.readInt();	
					// The file name picks which actor receives the data. While bossActive is set,
					// any name not matched above also loads into the boss.
					if(fileName.equals("goods")) {
						goods = new Actor(level);
						loadRole(out,goods);
					}else if(fileName.equals("wukong")) {
						player= new Actor(level);
						loadRole(out,player);
						}else if(fileName.equals("loading")) {
						bossSprite = new Actor(level);
						loadRole(out,bossSprite);
					}else if(fileName.equals("shifu")) {	
						enemy = new Actor(level);
						loadRole(out,enemy);	
						enemy.setSubState(1);	
						enemy.animParam=2;
						enemy.direction=1;
						enemy.x=20-level.offsetX;
						enemy.y=160-level.offsetY;
					}else if(fileName.equals("b1") || fileName.equals("b2")  || fileName.equals("b3")  || fileName.equals("b4") 
							||bossActive)
					{
						boss = new GameScene(level);
						loadRole(out,boss);			
					}else {
						// Any other file becomes a bullet set, one Actor per animation set.
						bullets = new Actor[numberOfAnimSets];				
						for(int i=0;i<numberOfAnimSets;i++) {
							bullets[i] = new Actor(level);
							loadRole(out,bullets[i]);
						}										
					}
			
					in.close();

				} catch (Exception e) {
					System.out.println((e + "error in ROLEMANAGE.loadRole"));
				}
			}
		
		public void paintLoading(Graphics g) {
			drawCurtain(g);
			// animTimer drops by 4 each paint. The first time it goes below zero, timer 8 starts
			// for 800 ms. After that the next scene is chosen.
			if (animTimer >= 0) {
				animTimer -= 4;
				if (animTimer < 0) {
					timer.start((byte) 8, 800L);
				}
			} else {
				bossSprite.drawAnimPart(g, 0, 120, 160, 0, 0);
				if (!timer.isActive((byte) 8)) {
					// Values 19 to 21 open levels 1 to 3, and any other value is a scene id. The
					// loading sprite is then dropped to free memory.
					if (imageCount == 19) {
						enterLevel(1, 1, 17, 1, "bm1", "m1_1", "g1");
					} else if (imageCount == 20) {
						enterLevel(2, 1, 14, 2, "null", "m2_1", "g2");
					} else if (imageCount == 21) {
						enterLevel(3, 1, 8, 1, "bm3", "m3_1", "g3");
					} else {
						setScene(imageCount);
					}
					if (bossSprite != null) {
						bossSprite = null;
						System.gc();
					}
				}
			}
		}
		

		public void clearSlots() {
			int k;

			bossSpawned = false;

			for (k = 0; k < drops.length; k++) {
				drops[k] = null;
			}

			for (k = 0; k < savedFlags.length; k++) {
				savedFlags[k] = 0;
			}

			for (k = 0; k < savedCounts.length; k++) {
				savedCounts[k] = 0;
			}
		}

		
			/**
			 * Returns the scene index of the passed map name.
			 *
			 * @param name The string representing the scene
			 *
			 * @return The number representing the scene
			 */
			public int getSceneIndex(String name) {
				// Names not listed return 0, the same as the first map of each chapter.
				int i = 0;

				if (name.equals("m1_1") || name.equals("m2_1") || name.equals("m3_1")
						|| name.equals("m4_1")) {
					i = 0;
				} else if (name.equals("m1_2") || name.equals("m2_2")
						|| name.equals("m3_2") || name.equals("m4_2")) {
					i = 1;
				} else if (name.equals("m1_3") || name.equals("m2_3")
						|| name.equals("m3_3") || name.equals("m4_3")) {
					i = 2;
				} else if (name.equals("m1_1_1") || name.equals("m2_1_1")) {
					i = 3;
				} else if (name.equals("m1_3_1")) {
					i = 4;
				} else if (name.equals("m1_3_2")) {
					i = 5;
				} else if (name.equals("m1_3_3")) {
					i = 6;
				} else if (name.equals("m1_4")) {
					i = 7;
				}

				return i;
			}

			/**
			 * Save the items of a scene into memory, used to reload them when re-entering it.
			 *
			 * @param currentLevel The scene number of the level items are getting saved from
			 */
			public void saveItems(int currentLevel) {
				// Only the first 20 drop slots are scanned. Saved entries are packed from index 0.
				savedCounts[currentLevel] = 0;

				for (int j = 0; j < 20; j++) {
					if (drops[j]!= null) {
						projectiles[currentLevel][savedCounts[currentLevel]]= new Actor(level);
						copySprite(projectiles[currentLevel][savedCounts[currentLevel]] , goods, drops[j].x, drops[j].y);
						// The saved order is cells 2, 0, 1. restoreItems reads it back in the same
						// order.
						levelMaps[currentLevel][savedCounts[currentLevel]][0] = cells[j][2];
						levelMaps[currentLevel][savedCounts[currentLevel]][1] = cells[j][0];
						levelMaps[currentLevel][savedCounts[currentLevel]][2] = cells[j][1];
						savedCounts[currentLevel]++;
						drops[j]= null;
					}
				}

				// A flag of 1 marks this scene as saved.
				savedFlags[currentLevel] = 1;
			}

			/**
			 * Save the vertical values of enemies into memory, used to reload them when re-entering a previously
			 * visited level.
			 *
			 * @param currentLevel The scene number of the level enemies are getting saved from.
			 */
			public void saveSpeeds(int currentLevel) {
				// Values are stored in enemy order, counting only states 10 and 11. restoreSpeeds
				// must see the same enemies in the same states for the indexes to match.
				int save = 0;

				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i]!= null
							&& (enemies[i].state == 10
									|| enemies[i].state == 11)) {
						hitBoxes[currentLevel][save++] = enemies[i].vertical;
					}
				}
			}

			/**
			 * Restore the vertical values of enemies when re-entering a previously visited level.
			 *
			 * @param currentLevel The scene number of the level enemies are getting loaded into.
			 */
			public void restoreSpeeds(int currentLevel) {
				int save = 0;

				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i]!= null
							&& (enemies[i].state == 10
									|| enemies[i].state == 11)) {
						enemies[i].vertical = hitBoxes[currentLevel][save++];
					}
				}
			}

			/**
			 * Restore items into scene when re-entering a previously visited level.
			 *
			 * @param currentLevel The scene number of the level items belongs to.
			 */
			public void restoreItems(int currentLevel) {
				// Restored items fill slots from 0. Cell 5 is set to 2 and each saved copy is
				// released.
				for (int i = 0; i < savedCounts[currentLevel]; i++) {
					drops[i]= new Actor(level);
					copySprite(drops[i],
							goods, projectiles[currentLevel][i].x , projectiles[currentLevel][i].y);
					cells[i][2] = levelMaps[currentLevel][i][0];
					cells[i][0] = levelMaps[currentLevel][i][1];
					cells[i][1] = levelMaps[currentLevel][i][2];
					drops[i].setSubState(cells[i][0]);
					drops[i].animParam=0;
					cells[i][5] = 2;
					projectiles[currentLevel][i]=null;
				}
			}

		
			public void sleep(Thread t, int time) {
				try {
					Thread.sleep(time);
				} catch (InterruptedException e) {
				}
			}
		
			public static int randomRange(int low, int high) {
				// The shift clears the sign bit, so the modulo is never negative. The result lies
				// in low..high inclusive, and high must be at least low. Example: low 2, high 5
				// gives (n % 4) + 2, so 2 to 5.
				return ( (random.nextInt() >>> 1) % (high - low + 1)) + low;
			}
		
		
			public void loadTalk(int id) {
				dialogIndex=0;
				InputStream in = getClass().getResourceAsStream("/res/talk/" + id + ".bin");
				DataInputStream out = new DataInputStream(in);
				
		
				try {
					// dialogIndex first holds the line count, then is replaced by the number of
					// two-line boxes. Example: lines wrapping to 3 and 2 pieces give 2+1=3 boxes.
					dialogSpeed = 0; // 从第一个对话框开始
					try {
						dialogIndex = out.readInt(); 		
						String str, npcName = "";
						int counter = 0;
						System.out.println("talkend " + dialogIndex);
						for (int i = 0; i < dialogIndex; i++) { // i表示读到第几行
							str = out.readUTF();
							
							// Except in talks 8 and 9, the first character is the speaker and the
							// wrap width is 180. Those two talks have no speaker and use 220.
							if (id != 8 && id != 9) {
								npcName = str.substring(0, 1); // 首字为说话人
								wrappedLines = wrapText(str.substring(1), font, 180); // 自动换行
							} else {
								wrappedLines = wrapText(str, font, 220); // 自动换行
							}
							// Wrapped pieces are paired into boxes of two lines, and an odd last
							// piece gets an empty second line. dialogLines holds at most 20 boxes.
							for (int j = 0; j < wrappedLines.length; j = j + 2) {
								dialogLines[counter][0] = npcName + wrappedLines[j];
								if (j + 1 < wrappedLines.length) {
									dialogLines[counter][1] = wrappedLines[j + 1];
								} else {
									dialogLines[counter][1] = ""; // 如果不存在下一行的情况，则给空字符串
								}
								counter++;
								System.out.println(" " + counter);
							}
						}
						dialogIndex = counter;
						wrappedLines = null; // 帮助回收
						
						killCount++;
					} catch (Exception e) {

						e.printStackTrace();
					}
					out.close(); // 关闭
				} catch (IOException e) {

					e.printStackTrace();
				}

			}

			private void drawLabel(Graphics g, String s, int position) {
				g.setFont(font);

				// The positions assume a 240x320 screen. The clip keeps the label on the bottom
				// row.
				switch (position) {
				case 0: // 左
					g.setClip(4, 320 - fontHeight - 2,
							font.stringWidth(s) + 5 * 2, fontHeight);
					drawOutlinedText(g, s, 5 - 1, 320 - fontHeight - 2, 0x66, 0x66,
							0x66, 255, 255, 255);
					break;
				case 1: // 右
					g.setClip(240 - font.stringWidth(s) - 4,
							320 - fontHeight - 2, font.stringWidth(s) + 5 * 2, fontHeight);
					drawOutlinedText(g, s, 240 - font.stringWidth(s) - 4,
							320 - fontHeight - 2, 0x66, 0x66, 0x66, 255, 255, 255);
					break;
				}
			}

			public static void drawOutlinedText(Graphics g, String s, int x, int y,
					int colorR2, int colorG2, int colorB2, int colorR1, int colorG1, int colorB1) {

				// Four copies shifted by 1 px in the first colour form the outline, then the text
				// is drawn on top in the second colour.
				g.setColor(colorR2, colorG2, colorB2);
				g.drawString(s, x - 1, y, 0);
				g.drawString(s, x + 1, y, 0);
				g.drawString(s, x, y - 1, 0);
				g.drawString(s, x, y + 1, 0);
				g.setColor(colorR1, colorG1, colorB1);
				g.drawString(s, x, y, 0);
			}
			private int wrapIndex(int index, int upperBound) {
				
				// Up moves back and wraps to upperBound, down moves on and wraps to 0. Both ends
				// are inclusive.
				if (debugLevel == -1 || debugLevel == 50) {
					index--;
					if (index < 0) {
						index = upperBound;
					}
				} else if (debugLevel == -2 || debugLevel == 56) {
					index++;
					if (index > upperBound) {
						index = 0;
					}
				}
				return index;
			}
		
			protected void hideNotify() {
			}
			
			public static Image loadImage(String s) {
				InputStream in = null;
				DataInputStream datainputstream = null;
				Image img = null;

				try {

					in = Runtime.getRuntime().getClass().getResourceAsStream("/res/img/" + s + ".res");
					datainputstream = new DataInputStream(in);
					

					int length = datainputstream.readInt(); //总大小
					int half = length / 2;

					// The buffer is 16 header bytes, then the body, then 12 footer bytes.
					pngBuffer = new byte[PNG_HEADER.length + length + PNG_FOOTER.length];

					int i = 0;

					for (i = 0; i < PNG_HEADER.length; i++) {
						pngBuffer[i] = PNG_HEADER[i];
					}

					datainputstream.read(pngBuffer, PNG_HEADER.length, half + 1);// 读前半部分
					datainputstream.skip(1); //跳过中间插入的一个字节
					datainputstream.read(pngBuffer, PNG_HEADER.length + half + 1, length - half - 1); // 读后半部分

					int tmp = PNG_HEADER.length + length;

					for (i = 0; i < PNG_FOOTER.length; i++) {
						pngBuffer[i + tmp] = PNG_FOOTER[i];
					}

					img = Image.createImage(pngBuffer, 0, pngBuffer.length);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (in != null) {
							in.close();
						}
						in = null;
					} catch (IOException ioe) {
					}
				}

				return img;
			}
			public void copyLayer(AnimFrame toFrame,AnimFrame frame) {
				toFrame.offsetX=frame.offsetX;
			    toFrame.offsetY=frame.offsetY;
				toFrame.partCount=frame.partCount;	
				// The part arrays are new, so the frames do not share arrays.
				toFrame.imageIndices = new byte[toFrame.partCount];
				toFrame.drawX = new int[toFrame.partCount];
				toFrame.drawY = new int[toFrame.partCount];
				toFrame.srcX = new int[toFrame.partCount];
				toFrame.srcY = new int[toFrame.partCount];
				toFrame.partWidths = new int[toFrame.partCount];
				toFrame.partHeights = new int[toFrame.partCount];
				for(int i=0;i<toFrame.partCount;i++) {
				toFrame.imageIndices[i]=frame.imageIndices[i];
				toFrame.drawX[i]=frame.drawX[i];
				toFrame.drawY[i]=frame.drawY[i];
				toFrame.srcX[i]=frame.srcX[i];
				toFrame.srcY[i]=frame.srcY[i];
				toFrame.partWidths[i]=frame.partWidths[i];
				toFrame.partHeights[i]=frame.partHeights[i];				
				}
				toFrame.boxX=frame.boxX;
				toFrame.boxY=frame.boxY;
				toFrame.boxW=frame.boxW;
				toFrame.boxH=frame.boxH;
				toFrame.hitX=frame.hitX;
				toFrame.hitY=frame.hitY;
				toFrame.hitW=frame.hitW;
				toFrame.hitH=frame.hitH;				
			}
			
			public void copyLayers(Animation toLayers,Animation layers) {				
				toLayers.frameCount=layers.frameCount;
				toLayers.frames=new AnimFrame[toLayers.frameCount];			
				for(int i=0;i<toLayers.frameCount;i++) {				
					toLayers.frames[i]=new AnimFrame();	
					copyLayer(toLayers.frames[i],layers.frames[i]);
				}
			}
			public void copySprite(Actor toSprite,Actor sprite,int tempX,int tempY) {
				toSprite.state=sprite.state;
				toSprite.vertical=sprite.vertical;
				toSprite.tag=sprite.tag;
				toSprite.speed=sprite.speed;
				toSprite.x=tempX;
				toSprite.y=tempY;
				toSprite.counter=sprite.counter;
				toSprite.maxSteps=sprite.maxSteps;
				toSprite.vertical=sprite.vertical;
				toSprite.hitPower=sprite.hitPower;
				// The animation array is sized by tag, and every animation and frame is copied
				// deeply. Only the position comes from the arguments.
				toSprite.animations=new Animation[sprite.tag];
				for(int j=0;j<toSprite.tag;j++) {	
					toSprite.animations[j]=new Animation();			
					copyLayers(toSprite.animations[j],sprite.animations[j]);
				}	
			}

		}
