/*
 * Runs scripted cutscenes over the game's shared static state and draws them on a Canvas.
 * playScene finds a script in objectTable and resets the scene fields. stepScene is then called
 * once per tick: it eases the camera cursor, updates scene actors and interprets opcodes until it
 * must wait, and it calls endScene when the script runs out. Opcode 43 passes its operands to
 * handleEvent, which other code can also call to change timers, panels, player health or start
 * another scene. paintFrame and paintActors draw the bars, captions and actors. sceneActors and
 * sceneVarInts exist only between playScene and endScene.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ResourceLoader extends Canvas implements Runnable {
    public static String versionKey = "MIDlet-Version";
    public static int stateValue;
    public static int screen;
    public static int frameCount = 0;
    public static int blinkTick = 0;
    public static int fadeLevel = 0;
    public static boolean paused = false;
    public static Sprite hudSprites;
    public static Sprite textRenderer;
    public static Sprite smallFont;
    public static Sprite hudSprite;
    public static int menuIndex = 0;
    public static int optionIndex;
    public static Sprite2 actorB;
    public static Sprite2 cursorSprite;
    public static Sprite2 dialogC;
    public static Sprite2 colorBlue;
    public static Sprite2 camera;
    public static Sprite2 player;
    public static Sprite2 focusTarget;
    public static boolean musicOn;
    public static boolean gameOver;
    public static int redrawFlag;
    public static int[][] menuRows;
    public static int[] chunkOffsets;
    public static long lastTimeMillis;
    public static Sprite[] cachedSprites;
    public static Graphics screenGraphics;
    public static int highScoreCount;
    public static int difficulty;
    public static int currentLevel;
    public static int tileSet;
    public static int clearedCount;
    public static int killCount;
    public static int deathCount;
    public static int pointsTotal;
    public static int animStep;
    public static int scrollCountB;
    public static int animOffset;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyVx;
    public static int[] enemyVy;
    public static int[] bestDifficulties;
    public static int[] bestScores;
    public static byte[] bestRanks;
    public static int levelScore;
    public static int levelRank;
    public static int[] levelTileSets;
    public static int flashFlags;
    public static int animFrame2;
    public static int delayTicks;
    public static int introTicks;
    public static int bannerHeight;
    public static int effectBufferCount;
    public static int bonusPanelCount;
    public static Sprite2[] activeSprites;
    public static int actorCount;
    public static Sprite2[] bulletSlots;
    public static int enemyCount;
    public static int spawnTimer;
    public static int waveIndex;
    public static int comboCount;
    public static int shakeTicks;
    public static int hitTicks;
    public static int itemCount;
    public static Sprite2[] cratePanels;
    public static int poolCount;
    public static int poolFlag;
    public static int loadedLevel;
    public static int checkpointX;
    public static int checkpointY;
    public static boolean checkFacing;
    public static int backgroundMode;
    public static int[] checkpointFlags;
    public static byte[] objectTable;
    public static boolean cinematicMode;
    public static boolean cinematicSkip;
    public static int transitionPhase;
    public static int stepIndex;
    public static int scriptPos;
    public static int scriptEnd;
    public static int scriptPtr;
    public static int opCount;
    public static int pauseTicks;
    public static boolean transitioning;
    public static int cursorX;
    public static int cursorY;
    public static int moveX;
    public static int moveY;
    public static int moveSteps;
    public static int moveSpeed;
    public static Sprite2[] sceneActors;
    public static Sprite2 dialogPanel;
    public static Sprite2 focusSprite;
    public static int[] sceneVarInts;
    public static int timeoutCount;
    public static int captionId;
    public static boolean bossActive;
    public static int boundsX;
    public static int boundsY;
    public static int savedCameraX;
    public static int savedCameraY;
    public static int inputMask;

    /**
     * For each of the first enemyCount bulletSlots entries whose x is within 51200 of the player
     * on either side and whose state or mode is 2, forces state 2, sets vars 14 and 29 to -1,
     * activates it and clears flag bit 30. updateActors then runs once after the whole loop.
     */
    private static void wakeNearbyEnemies() {
        for (int index = 0; index < enemyCount; ++index) {
           Sprite2 sprite = bulletSlots[index];
           if(abs(sprite.x - player.x)<51200 && (sprite.state==2 || sprite.mode==2)){
                sprite.state=2;
                sprite.vars[29]=-1;
                sprite.vars[14]=-1;
                sprite.setActive(true);
                sprite.flags=sprite.flags & -1073741825;
            }
        }
        updateActors();
    }
    /**
     * Tile coordinates shift left by 8 into position units, so tileX 3 gives 768; checkpointFlags
     * slots 0–5 and 7–11 are then filled from player vars, health and counters before saveStates
     * runs, and slot 6 is not written here.
     */
    public static void enterLevel(int tileX,int tileY,boolean facing,int background){checkpointX=tileX<<8;checkpointY=tileY<<8;checkFacing=facing;backgroundMode=background;checkpointFlags[0]=1;
        checkpointFlags[ 1]= player.vars[ 5];checkpointFlags[ 2]= player. vars[ 6];checkpointFlags[3]=player.vars[13];
    checkpointFlags[4]=player.vars[14];checkpointFlags[5]=player.vars[15];checkpointFlags[7]=player.health;checkpointFlags[8]=player.vars[23];checkpointFlags[9]=deathCount;checkpointFlags[10]=clearedCount;checkpointFlags[11]=player.vars[43];saveStates();}
    /**
     * Only the first call of a scene starts transitionPhase at 19, which paintFrame counts down; a
     * call made while a scene runs keeps the current phase and bars.
     */
    public static void playScene(int sceneIndex,int skipMode){transitioning=false;if(!cinematicMode){gameOver=true;cinematicMode=true;transitionPhase=19;}
        // A negative index loads no script: stepIndex -1 sends stepScene to paintTitleBar and
        // retryLevel, and the cursor snaps to the camera with its low 8 bits cleared.
        if(sceneIndex<0){stepIndex=-1;player.flags|=536870912;cursorX=camera.x&-256;cursorY=camera.y&-256;moveX=0;moveY=0;moveSteps=0;}
        // Scripts are stored one after another, each prefixed by its length
        else {stepIndex=0;scriptPos=1;scriptEnd=readShortLE(objectTable,scriptPos);while(stepIndex<sceneIndex){++stepIndex;scriptPos+=2+scriptEnd;scriptEnd=readShortLE(objectTable,scriptPos);}
        // The loop leaves scriptPos on the target's 2-byte length; skipping it makes scriptEnd
        // absolute. Example: if script 0 is 10 bytes long, script 1's length sits at 1+2+10=13,
        // and for script 0 scriptPos becomes 3 and scriptEnd becomes 13.
        scriptPos+=2;scriptEnd+=scriptPos;scriptPtr=scriptPos;opCount=0;pauseTicks=0;player.flags|= 0x20000000;
        // Every scene gets fresh arrays of 16 actors and 32 script variables, so nothing carries
        // over from an earlier scene.
        cursorX=camera.x&-256;cursorY=camera.y&-256;moveX=0;moveY=0;moveSteps=0;sceneActors=new Sprite2[16];sceneVarInts=new int[32];flashFlags=-1;if(skipMode==1){cinematicSkip=true;}
        else {cinematicSkip=false;}if(cinematicSkip){transitionPhase=3;stepScene();moveX=camera.x;moveY=camera.y;cursorX=moveX;cursorY=moveY;moveSteps=0;transitionPhase=2;}
        // For scene 1 on level 0, the call made at phase 2 runs the first script step at once, so
        // its opening opcodes act before the bars have finished.
        if(sceneIndex==1&&loadedLevel==0){transitionPhase=3;stepScene();transitionPhase=2;stepScene();}}}
    /**
     * The guard makes repeat calls harmless. Setting captionId to -1 hides the caption, and bit 29
     * (set by playScene) and bit 23 (set by stepScene) are cleared from the player.
     */
    private static void endScene(){if(!cinematicMode){return;}gameOver=false;cinematicMode=false;cinematicSkip=false;captionId=-1;player.flags|=-2147483648;
        player.flags&=-536870913;player.flags&=-8388609;player.state=1;Sprite2.resetSprites();for(int index=0;index<enemyCount;++index){bulletSlots[index].flags&=-8388609;}
        // Actor 0 hands its facing bit and position back to the player; the 1792 subtracted from y
        // is the same offset paintActors adds when drawing.
        if(sceneActors!=null&&sceneActors[0]!=null){if((sceneActors[0].flags&1)!=0){player.flags|=1;}else {player.flags&=-2;}player.x=sceneActors[0].x;player.y=sceneActors[0].y-1792;}
        sceneActors=null;sceneVarInts=null;lockInput(2);}
    /**
     * Runs one scene tick; it must not be called after endScene has nulled sceneActors, since the
     * actor loop reads it without a check.
     */
    private static void stepScene(){if(transitionPhase==0&&!cinematicSkip){player.flags&=Integer.MAX_VALUE;player.flags|= 8388608;}
        // The no-script path waits until the bar countdown reaches 3 or less, then paints the
        // title bar and retries, which sets screen to 38.
        if(stepIndex==-1){if(transitionPhase<=3){paintTitleBar();retryLevel();}return;}
        // While phase is 3 or above the bars are still animating, so the script does not advance.
        if(transitionPhase>=3){return;}
        // timeoutCount, set by event 2, counts down only at phase 0; when it reaches zero the
        // caption is cleared and the top bar is marked for redraw.
        if(transitionPhase==0&&timeoutCount>0){--timeoutCount;if(timeoutCount==0){captionId=-1;redrawFlag|=1;}}
        // The end of the script counts only once any trailing pause has run out; the camera is
        // then moved to the final cursor, which is also kept in savedCameraX and savedCameraY.
        if(scriptPtr==scriptEnd&&pauseTicks==0){endScene();savedCameraX=cursorX;savedCameraY=cursorY;camera.x=cursorX;camera.y=cursorY;return;}
        // Input bit 15 runs the rest of the script at once: each pass clears transitioning so
        // event 210 cannot stall the loop, and the panels are dropped first.
        if((inputMask&32768)!=0&&!cinematicSkip){captionId=-1;transitioning=false;dialogPanel=null;focusSprite=null;lockInput(2);while(scriptPtr!=scriptEnd||pauseTicks!=0){stepScene();transitioning=false;
        savedCameraX=cursorX;savedCameraY=cursorY;camera.x=cursorX;camera.y=cursorY;}return;}
        // Other skip bits first release an active event-210 wait; otherwise the script runs until
        // it ends or an event 3 sets a caption, so it jumps to the next caption.
        if((inputMask&16416)!=0&&!cinematicSkip){if(transitioning){transitioning=false;return;}captionId=-1;lockInput(2);while((scriptPtr!=scriptEnd||pauseTicks!=0)&&captionId==-1){stepScene();
        transitioning=false;savedCameraX=cursorX;savedCameraY=cursorY;camera.x=cursorX;camera.y=cursorY;}return;}
        // Linear easing: each tick covers 1/moveSteps of the remaining distance. Example: cursorX
        // 0, moveX 300 and moveSteps 3 give 100, then (100+300)/2=200, then 300.
        if(moveSteps>0){cursorX=((moveSteps-1)*cursorX+moveX)/moveSteps;cursorY=((moveSteps-1)*cursorY+moveY)/moveSteps;--moveSteps;}
        // Actors with bit 29 set are frozen, and actors with bit 27 set restart their animation
        // once it finishes, so they loop.
        for(int index=0;index<16;++index){Sprite2 actor;if((actor=sceneActors[index])!=null&&(actor.flags&536870912)==0){if((actor.flags&134217728)!=0&&actor.isFinished()){actor.reset();actor.animCount=0;actor.frameLen=0;}
        actor.update();}}
        // Script interpreter: one opcode byte followed by its operands
        do{if(transitioning){return;}if(pauseTicks>0){--pauseTicks;return;}if(scriptPtr>=scriptEnd){return;}int opStart=scriptPtr;byte opcode=objectTable[scriptPtr++];++opCount;switch(opcode){case 11:{short raw=readShortLE(objectTable,scriptPtr);int targetX=(raw<<8)/22*16;scriptPtr+=2;raw=readShortLE(objectTable,scriptPtr);int targetY=(raw<<8)/22*16;scriptPtr+=2;int steps=objectTable[scriptPtr++]&255;moveX=-targetX;moveY=-targetY;if(steps==0){cursorX=moveX;cursorY=moveY;}moveSteps=steps;break;}
            // Operands are slot, one unused byte, type, x, y and palette, 9 bytes in all; they are
            // read in order, so the pointer steps must match this layout.
            case 21:{int slot=objectTable[scriptPtr++]&255;++scriptPtr;int actorType=objectTable[scriptPtr++]&255;short raw=readShortLE(objectTable,scriptPtr);int actorX=(raw<<8)/22*16;scriptPtr+=2;raw=readShortLE(objectTable,scriptPtr);int actorY=(raw<<8)/22*16;scriptPtr+=2;int palette=objectTable[scriptPtr++]&255;sceneActors[slot]=new Sprite2(actorType,0,0,palette);sceneActors[slot].x=actorX;sceneActors[slot].y=actorY;if(actorType==0){sceneActors[slot].flags|= 0x4000000;}break;}
            case 22:{int slot=objectTable[scriptPtr++]&255;sceneActors[slot]=null;break;}
            // Opcodes 23 and 24 read a 4-byte little-endian mask; 23 sets those flag bits on the
            // actor and 24 clears them.
            case 23:{int slot=objectTable[scriptPtr++]&255;int mask=readIntLE(objectTable,scriptPtr);scriptPtr+=4;sceneActors[slot].flags|=mask;break;}
            case 24:{int slot=objectTable[scriptPtr++]&255;int mask=readIntLE(objectTable,scriptPtr);scriptPtr+=4;sceneActors[slot].flags&=~mask;break;}
            // A byte of 255 means -1. If kind or kindArg is given, both are set and kindMode
            // becomes -1; if both are 255, only kindMode is set, to 0.
            case 25:{int slot=objectTable[scriptPtr++]&255;int kind=objectTable[scriptPtr++]&255;if(kind==255){kind=-1;}int kindArg=objectTable[scriptPtr++]&255;if(kindArg==255){kindArg=-1;}if(kind>=0||kindArg>=0){sceneActors[slot].kind=kind;sceneActors[slot].kindArg=kindArg;sceneActors[slot].kindMode=-1;break;}sceneActors[slot].kindMode=0;break;}
            case 26:{int slot=objectTable[scriptPtr++]&255;int pose=objectTable[scriptPtr++]&255;sceneActors[slot].setPose(pose);break;}
            // The pose is offset by a script variable set by opcode 46; for example pose 5 with
            // variable 2 gives pose 7.
            case 27:{int slot=objectTable[scriptPtr++]&255;int pose=objectTable[scriptPtr++]&255;int varIndex=objectTable[scriptPtr++]&255;sceneActors[slot].setPose(pose+sceneVarInts[varIndex]);break;}
            case 29:{int slot=objectTable[scriptPtr++]&255;sceneActors[slot].reset();break;}
            // Unlike opcode 21, these coordinates are only shifted by 8, so raw 11 gives 2816.
            case 30:{int slot=objectTable[scriptPtr++]&255;short rawX=readShortLE(objectTable,scriptPtr);scriptPtr+=2;short rawY=readShortLE(objectTable,scriptPtr);scriptPtr+=2;sceneActors[slot].x= rawX<<8;sceneActors[slot].y=rawY<<8;break;}
            case 33:{int slot=objectTable[scriptPtr++]&255;int mode=objectTable[scriptPtr++]&255;sceneActors[slot].mode=mode;break;}
            // Waits for the actor: scriptPtr goes back to the opcode byte and opCount is undone,
            // so the same opcode runs again next tick.
            case 41:{int slot=objectTable[scriptPtr++]&255;if(!sceneActors[slot].isFinished()){scriptPtr=opStart;--opCount;return;}break;}
            // The pause counts down once per stepScene call, starting in the same call, because
            // the loop checks pauseTicks before reading the next opcode.
            case 42:{pauseTicks=objectTable[scriptPtr++]&255;break;}
            // Java evaluates arguments left to right, so the first byte is the event id and the
            // second is its value.
            case 43:{handleEvent(objectTable[scriptPtr++]&255,objectTable[scriptPtr++]&255);break;}
            case 46:{int varIndex=objectTable[scriptPtr++]&255;int value=objectTable[scriptPtr++]&255;sceneVarInts[varIndex]=value;break;}
            // Unknown opcodes consume only their opcode byte, so any operands they have would be
            // read as opcodes.
            default:break;}}
        while (scriptPtr!= scriptEnd);}
    private static void paintScene(){paintActors(screenGraphics);}
    /**
     * Slot 15 is drawn first and slot 0 last, so lower slots appear on top; y is shifted by 1792
     * only while drawing.
     */
    private static void paintActors(Graphics graphics){if(transitionPhase>=3){return;}if(sceneActors==null){return;}try{for(int index=15;index>=0;--index){if(sceneActors[index]!=null){sceneActors[index].y+= 1792;sceneActors[index].draw(graphics);sceneActors[index].y-= 1792;}}return;}
        catch(Exception e){e.printStackTrace();}}
    /**
     * transitionPhase drops by 8 per frame: 19 goes to 11, where size is 150*9/100=13 and both
     * bars are 13 high; then 3, where size 7 keeps the default 60 and 52; then 0.
     */
    private static void paintFrame(){screenGraphics.setClip(0,0,240,300);int topHeight=60;int bottomHeight=52;if(transitionPhase>0){transitionPhase-=8;if(transitionPhase<0){transitionPhase=0;}
        int size=150*(transitionPhase>= 9?20-transitionPhase:transitionPhase+2)/100;if(transitionPhase>= 9) {topHeight=size;bottomHeight=size;}
        else {if(size> 60){topHeight=size;}if(size> 52){bottomHeight=size;}}redrawFlag|=3;}
        // The top bar is black with a line on its lower edge, and the caption string from table 3,
        // index captionId, is drawn only while captionId is not -1.
        if((redrawFlag&1)!=0){redrawFlag&=-2;screenGraphics.setColor(0);screenGraphics.fillRect(0,0,240,topHeight);screenGraphics.setColor(10039808);
        screenGraphics.drawLine(0,topHeight-1,240,topHeight-1);if(captionId!= -1){screenGraphics.setColor(4883629);textRenderer.fontMode=3;
        textRenderer.drawText(screenGraphics,getString(3,captionId),38,28,202,6);}}
        if((redrawFlag&2)!=0){redrawFlag&=-3;screenGraphics.setColor(0);screenGraphics.fillRect(0,300-bottomHeight,240,bottomHeight);
        screenGraphics.setColor(10039808);screenGraphics.drawLine(0,300-bottomHeight,240,300-bottomHeight);}
        // While a scene is loaded, a fixed prompt string and the status line are drawn over the
        // bottom bar every frame.
        if(sceneActors!=null){textRenderer.fontMode=1;textRenderer.drawText(screenGraphics,getString(2,350),120,265,33);drawStatus(screenGraphics,88,89);}
        // When a panel is null, the first poolCount cratePanels entries are released and garbage
        // collection is requested on every frame this happens.
        if(dialogPanel!=null){dialogPanel.draw(screenGraphics,true);}else {for(int index=0;index<poolCount;++index){cratePanels[index]=null;}poolCount=0;System.gc();}
        if(focusSprite!=null){focusSprite.draw(screenGraphics,false);}else {for(int index=0;index<poolCount;++index){cratePanels[index]=null;}
        poolCount=0;System.gc();}}
    /**
     * Clears the whole 240x300 area, draws two double lines around a filled band from y 140 to
     * 163, and centres string (2,135) in it.
     */
    private static void paintTitleBar(){screenGraphics.setClip(0,0,240,300);screenGraphics.setColor(0);screenGraphics.fillRect(0,0,240,300);
        screenGraphics.setColor(10039808);screenGraphics.drawLine(0,25+114,240,25+114);screenGraphics.drawLine(0,24+114,240,24+114);
        screenGraphics.drawLine(0,24+139,240,24+139);screenGraphics.drawLine(0,25+139,240,25+139);screenGraphics.setColor(15502080);
        screenGraphics.fillRect(0,23+117,240,23);smallFont.fontMode=0;smallFont.drawText(screenGraphics,getString(2,150-15),120,150,3);textRenderer.fontMode=1;}
    /**
     * Dispatches on eventId. Each branch returns, so the order of checks only matters for ranges
     * such as 100–199.
     */
    public static void handleEvent(int eventId,int value){if(eventId==2){timeoutCount=value;return;}
        if(eventId==3){captionId=value;redrawFlag|=1;return;}
        // Events 100–199 go to every active sprite whose type equals the event id.
        if(eventId>=100&&eventId<=199){for(int index=0;index<actorCount;++index){Sprite2 actor=activeSprites[index];if(actor.type==eventId){actor.applyEffect(value);}}return;}
        // Any value except 100 leaves at least 1 health (health 30 minus 50 gives 1) and plays
        // animation 55; only 100 can bring health to 0.
        if(eventId==241){if(value!=100){player.health-=value;if(player.health<=0){player.health=1;}player.playAnim(55,1,false);}
        else {player.health-=value;if(player.health<=0){player.health=0;}}flashFlags|= 0x20000;return;}
        if(eventId==250){playSoundEffect(value);return;}
        // A value of -1 is ignored while a dialog, menu with flag 4 or boss is active; any other
        // value closes the menu and starts that scene.
        if(eventId==251){if(value==-1&&(Sprite2.dialogOpen||bossActive||Sprite2.dialog != null&&Sprite2.dialog.hasFlag(4)||Sprite2.menu!= null&&Sprite2.menu.hasFlag(4))){return;}
        closeMenu();playScene(value,0);return;}
        if(eventId==239&&difficulty==0){if(value==-1&&(Sprite2.dialogOpen||bossActive||Sprite2.dialog != null&&Sprite2.dialog.hasFlag(4)||Sprite2.menu!= null&&Sprite2.menu.hasFlag(4))){return;}
        closeMenu();playScene(value,0);return;}
        if(eventId==246){if(musicOn){closeMenu();playScene(value,0);}return;}
        // Event 255 starts the no-script path, which leads to retryLevel, unless a dialog, menu or
        // boss blocks it.
        if(eventId==255){if(Sprite2.dialogOpen||bossActive||Sprite2.dialog != null&&Sprite2.dialog.hasFlag(4)||Sprite2.menu!= null&&Sprite2.menu.hasFlag(4)){return;}playScene(-1,0);return;}
        if(eventId==254){restorePlayer();return;}
        // Unless player var 16 is 1, the player is restored with an 80-tick delay, and then value
        // is dispatched again as an event id with value 1.
        if(eventId==247){if(player.vars[16]==1){return;}closeMenu();restorePlayer();delayTicks=80;handleEvent(value,1);return;}
        // A value of 1 or more restores the player and uses the value as the delay; 0 only clears
        // bossActive.
        if(eventId==248){if(player.vars[16]==1){return;}closeMenu();if(value>=1){restorePlayer();delayTicks=value;return;}bossActive=false;return;}
        if(eventId==249){Sprite2.pendingFlags|=value;return;}
        if(eventId==210){transitioning=true;return;}
        // Creates the upper panel at a fixed position with state 6 and registers it; poolCount
        // wraps to 0 at 8, and paintFrame draws the panel until event 212 drops it.
        if(eventId==211){int[] empty=new int[0];if(poolCount==8){poolCount=0;}dialogPanel=new Sprite2(96,19,15*9+27,60,empty);if(poolFlag==2){poolFlag=0;}
        dialogPanel.state=6;dialogPanel.vars[0]=value;dialogPanel.vars[2]=0;dialogPanel.vars[3]=0;dialogPanel.vars[1]=1+1;dialogPanel.vars[4]=0;
        dialogPanel.setPose(2);Sprite2.addSprite(dialogPanel,21*17);redrawFlag|=1;return;}
        if(eventId==212){dialogPanel=null;redrawFlag|=1;return;}
        // Same as event 211, but for the lower panel with pose 3, which is redrawn with the bottom
        // bar until event 216.
        if(eventId==215){int[] empty=new int[0];if(poolCount==8){poolCount=0;}focusSprite=new Sprite2(96,19,78,224,empty);if(poolFlag==2){poolFlag=0;}
        focusSprite.state=6;focusSprite.vars[0]=value;focusSprite.vars[2]=0;focusSprite.vars[3]=0;focusSprite.vars[1]=1+1;focusSprite.vars[4]=0;
        focusSprite.setPose(2+1);Sprite2.addSprite(focusSprite,21*17);redrawFlag|=1+1;return;}
        if(eventId==216){focusSprite=null;redrawFlag|=1+1;return;}
        // Events 217 and 218 only reset poolFlag from 2 to 0; all other events go to the else
        // chain.
        if(eventId==217){if(poolFlag==2){poolFlag=0;return;}}
        else if(eventId==218){if(poolFlag==2){poolFlag=0;return;}}else {if(eventId==213){player.setFrame(value);return;}
        if(eventId==219){return;}
        // Hands the player over to scene actor 0 at the player's position shifted right by 8, with
        // its pose offset by script variable 0; it needs an active scene.
        if(eventId==214){int pose=0;player.clear();int tileX=player.x>>8;int tileY=player.y>>8;sceneActors[0]=new Sprite2(0,tileX,tileY,pose);
        sceneActors[0].flags|= 0x4000000;sceneActors[0].setPose(pose+sceneVarInts[0]);return;}
        // Events 220 and 221 pan on one axis by the value, scaled as in opcode 11, over moveSpeed
        // ticks, which event 222 sets.
        if(eventId==220){moveX=camera.x-(value<<8)/22*16;moveY=camera.y-1;moveSteps=moveSpeed;return;}
        if(eventId==221){moveX=camera.x-1;moveY=camera.y-(value<<8)/22*16;moveSteps=moveSpeed;return;}
        if(eventId==222){moveSpeed=value;return;}
        if(eventId==99){screen=3;frameCount=0;return;}}}
    /**
     * Ends any running scene, stops sounds, plays effect 3, waits 50 ms and then switches screen
     * to 38.
     */
    private static void retryLevel(){if(cinematicMode){endScene();}stopSounds();playSoundEffect(3);try{Thread.sleep(50L);}
        catch(Exception e){e.printStackTrace();}screen=38;frameCount=0;}
    /**
     * The par score starts at 30000 plus 300 for every two kills and deaths, scaled by
     * (difficulty+2)/2; for example 4 kills, 2 deaths and difficulty 0 give 30900.
     */
    private static void recordHighScore(){int parScore;if(killCount+deathCount>0){parScore=(30000+300*((killCount+deathCount)/2))*(difficulty+2)/2;
        levelScore=10000*clearedCount/(killCount+deathCount)+300*scrollCountB-2000*animOffset;}
        else {parScore=30000;levelScore=300*scrollCountB-2000*animOffset;}
        if(pointsTotal>0){levelScore+=20000*animStep/pointsTotal;}else {levelScore+=20000;}
        if(levelScore<0){levelScore=0;}levelScore=levelScore*(difficulty+2)/2;
        // The rank falls from 3 to 0 as the score rises. Example: score 28600 against par 30900
        // gives 47666, 35750 and 31777, all at or above par, so the rank is 0.
        if(levelScore*100/60<parScore){levelRank=4-1;}else {if(levelScore*100/80<parScore){levelRank=3-1;}else {if(levelScore*100/90<parScore){levelRank=1+1-1;}
        else {levelRank=0;}}}
        // A slot is replaced only by a higher score, and its stats are then stored as whole
        // percentages; as in the score, no kills and deaths count 0 and no points count 100.
        if(levelScore>bestScores[currentLevel]){bestScores[currentLevel]=levelScore;bestRanks[currentLevel]=(byte)levelRank;enemyX[currentLevel]=killCount+deathCount>0?100*clearedCount/(killCount+deathCount):0;
        enemyY[currentLevel]=pointsTotal>0?100*animStep/pointsTotal:100;enemyVx[currentLevel]=scrollCountB;enemyVy[currentLevel]=animOffset;bestDifficulties[currentLevel]=difficulty;}
        // highScoreCount grows to cover the next slot and is capped at 9; currentLevel then moves
        // on, and tileSet is loaded from levelTileSets while it is below 9.
        if(highScoreCount<=currentLevel+1){highScoreCount=currentLevel+2;}if(highScoreCount>9){highScoreCount=9;}++currentLevel;if(currentLevel<1+8){tileSet=levelTileSets[currentLevel];}
        saveRecords(true);screen=45;frameCount=0;}
    /**
     * Does nothing unless a dialog is open; otherwise the dialog is closed and the player is reset
     * to pose 0 and state 1.
     */
    private static void closeMenu(){if(Sprite2.dialogOpen){Sprite2.closeDialog();player.clear();player.setPose(0);player.state=0+1;}}
    /**
     * Players of kinds 20, 25, 26 and 150 are set to state 4 and pose 39. Clearing bit 29
     * unfreezes the player.
     */
    private static void restorePlayer(){if(player.kind==26||player.kind==20+5||player.kind==100+50||player.kind==20){player.state=60/15;player.setPose(35+4);
        player.vars[4]=0;}player.flags&=-536870913;if(animFrame2==0||animFrame2==3){animFrame2=2-1;}
        // If the camera was on a focus target, it follows the player again and goes back to the
        // position saved when the last script ended.
        if(focusTarget!=null){focusTarget=null;followPlayer();camera.x=savedCameraX;camera.y=savedCameraY;}
        boundsX=-camera.x;boundsY=-camera.y;camera.y=-boundsY;bossActive=true;}
}
