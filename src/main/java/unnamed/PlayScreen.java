/*
 * Drives a map-selection screen on a 240x320 canvas through update(), which branches on
 * controller.state. In the loading states it streams flagged images one per tick and raises a
 * 0–100 progress phase, then routes to the next state. In the map states it runs scripts and steps
 * an animation mode (0–8) that reveals a ring of links around a node, grows a three-segment path
 * to a newly reached slot and plays an effect. paintOverlay and paintLayer draw the map, the
 * camera-offset nodes and a car carousel from the fields those steps change. onButton and
 * onCommand move the selection, scroll cars and start races. Selection is shared with GameModel
 * through selectedIndex and mapSelection, and with other code through the static pendingSlot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The scene, controller, resources and menu fields used throughout are not declared here, so they
 * come from BaseScreen or a type above it.
 */
final class PlayScreen extends BaseScreen
{
    /**
     * Map slot currently chosen; onButton, syncSlot and setMode(8) keep it in step with
     * scene.mapSelection and scene.selectedIndex.
     */
    private int selected = 0;
    /**
     * Position of the next [id, flags] pair to examine in GameModel.resourceMasks during loading.
     */
    private int scanIndex;
    private int loadedCount;
    /**
     * Loading progress from 0 to 100, also shown as a bar by buildLabel code 5; enter() and the
     * loading states in resume() reset it to 0 so the scan restarts.
     */
    private int phase;
    /**
     * Re-entry guard for the loading branch of update(); a second call while it is set returns at
     * once.
     */
    private boolean busy = false;
    private int totalCount;
    /**
     * While positive, a loading tick only counts it down by elapsed instead of loading.
     */
    private int waitTicks = 0;
    /**
     * Position of focusItem within the shown car order, set by moveFocusTo and reorderItems.
     */
    private byte anchorIndex = 0;
    /**
     * Car id currently in front of the carousel; it drives the car labels and the stat rows in
     * paintLayer.
     */
    private byte focusItem = 0;
    /**
     * Script runner that calls back into handleCommand with this screen as the handler.
     */
    private ScriptPlayer scripts = new ScriptPlayer(null, this);
    private final int width = 240;
    private final int height = 320;
    /**
     * Arrow direction in degrees for paintLayer id 19; static, so commands 5 and 6 reset it to 60
     * for every instance.
     */
    private static int angle = 60;
    /**
     * Distance of the arrow from its anchor point; the arrow runs from radius to radius + 7 along
     * angle.
     */
    private short radius = 30;
    /**
     * Camera offset subtracted from the map origin; updateMode eases it toward targetX/targetY
     * each tick.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Horizontal wobble added to the map base while a link is being revealed; 0 otherwise.
     */
    private int jitter;
    private int targetX;
    private int targetY;
    /**
     * Accumulates elapsed time; centerOnCursor starts it at 200, the centerOn and setTarget
     * methods at 0.
     */
    private int timer;
    /**
     * Bubble started with frame 441 the first time the star total reaches 99 on the map; drawn
     * above slot 6.
     */
    private Effect infoBubble = new Effect();
    
    private Effect selectEffect = new Effect();
    private Effect moveEffect = new Effect();
    private Effect dragEffect = new Effect();
    private Effect pathEffect = new Effect();
    /**
     * Per-link reveal state for the ring: 0 hidden, 1 animating in (drawn with moveEffect), 3
     * revealed. It has five entries, so stepIndex and the ring index in drawSlots must stay below
     * 5.
     */
    private int[] stepStates = new int[5];
    /**
     * Animation stage of the map; onButton accepts input only in modes 0 and 8, and modes 1 to 7
     * run the reveal and path sequence in updateMode.
     */
    private int mode;
    /**
     * Ticks since the last setMode call. In mode 1 it rises by 2 per update, because both the mode
     * 1 branch and the common step add 1.
     */
    private int modeTicks;
    private int stepIndex;
    /**
     * Distance covered along the current path segment in mode 6, raised by 8 per update.
     */
    private int moveDistance;
    /**
     * Which of the three path segments (0, 1, 2) mode 6 is growing.
     */
    private int pathIndex;
    /**
     * Ring phase in state 27: 1 growing, 2 fully open, 3 shrinking, 0 none.
     */
    private int subState;
    /**
     * updateMode reads only the even indices, picked by randomRange(0, 3) << 1; index 2 gives 0
     * and index 4 gives 2.
     */
    private static final int[] WAVE_OFFSETS = {-2, -1, 0, 1, 2, 1, 0, -1};
    private boolean walking;
    /**
     * Radius of the link ring in pixels: 10 is collapsed and 60 fully open.
     */
    private int ringRadius;
    /**
     * First link id around the focused node, taken from eventLinkBase; drawSlots numbers ring
     * entries from it.
     */
    private static int firstSlot = 0;
    /**
     * Set by key 24 before pushing state 18; key 10 consumes it to choose between a progress reset
     * and a return to the map.
     */
    private boolean pendingConfirm;
    /**
     * Blocks the navigation keys while the camera follows a path to a new slot.
     */
    private boolean moving;
    /**
     * Slot a newly revealed path leads to, or -1 for none; read by modes 6 to 8 and by
     * paintOverlay, and cleared by setMode(8).
     */
    public static int pendingSlot = -1;
    
    /**
     * Set and cleared by script command 2; states 24 and 26 wait in update() until it is false.
     */
    private static boolean held = false;

    /**
     * Music level passed to queueLevelMusic; it stays -1 until a command sets it to 0.
     */
    private int currentLevel = -1;
    /**
     * Carousel slide per paint call in pixels, and the number of paint calls left; their product
     * is the slide offset still to show.
     */
    private int scrollSpeed;
    private int scrollFrames;
    private int[] pathPoints;
    private int hintTimer;
    private boolean hintActive;
    /**
     * Carousel index waiting to be focused, or -1; applyPendingMove consumes it.
     */
    private int queuedSlot;
    private int queuedDirection;
    /**
     * Indexes into scene.getLinkAt for labels 37 and 38 and key 25; keys 38 to 41 wrap them.
     */
    private int cursorSlot;
    private int cursorSubIndex;
    /**
     * Text ids for label 37, indexed by cursorSlot; countAvailable returns at most 7, so
     * cursorSlot stays within these seven entries.
     */
    private short[] itemIds = {276, 277, 278, 279, 280, 281, 282};

    static
    {
        // table is built here but never stored
        int[][] unusedTable = {{72089, 6553, 0, 0, 6553, 0}, {34078, 7864, 38010, 0, 3276, -6553},
                {-19005, 7864, 26214, 16384, -3932, -19660}, {-29491, 6553, -42598, -6553, 4587, -30801},
                {-26214, 16384, 52428, 3276, 13107, 0}, {-29491, 18350, 29491, 0, 3276, 0}};
    }
    
    /**
     * Only instance fields are reset here; the static angle, firstSlot, pendingSlot and held keep
     * their values across instances.
     */
    public PlayScreen(GameModel scene, App app, Controller controller, Settings settings)
    {
        super(scene, app, controller, settings);
        mode = 0;
        modeTicks = 0;
        stepIndex = 0;
        moveDistance = 0;
        pathIndex = 0;
        subState = 0;
        walking = false;
        ringRadius = 10;
        currentLevel = -1;
        scrollSpeed = 0;
        scrollFrames = 0;
        queuedSlot = -1;
        queuedDirection = 0;
        cursorSlot = 0;
        cursorSubIndex = 0;
    }
    
    /**
     * Resetting phase makes the next update in state 5 or 6 restart the image scan from its setup
     * step.
     */
    public final void enter()
    {
        phase = 0;
    }
    
    public final void pause()
    {
        scene.cancelMusic();
    }
    
    /**
     * In the loading states it rewinds phase so loading starts over. It then blocks the calling
     * thread for 500 ms, ignoring any interrupt, and re-queues level music unless the state is 19.
     */
    public final void resume()
    {
        int state;
        switch((state = controller.state))
        {
        case 5:
        case 6:
            phase = 0;
            break;        
        }
        try
        {
            Thread.sleep(500L);
        }
        catch(Exception e)
        {
        }
        if(state != 19)
        {
            scene.queueLevelMusic(currentLevel);
        }
    }
    
    /**
     * Frees the start-frame image of each car in the shown order, then releases resource group 2
     * and stops queued music. The local scene is the same object as the field.
     */
    public final void release()
    {
        byte[] order;
        GameModel scene = this.scene;
        if((order = this.scene.getShownCars()) != null)
        {
            for(int k = 0; k < order.length; k++)
            {
                SpriteFrames.releaseImage(scene.getStartFrame(order[k]), 0);
            }

        }
        GameModel.releaseResources(2L, 0);
        scene.stopQueuedMusic(false);
    }
    
    /**
     * Advances the controller first, then the hint timer, then the work for the current state. Any
     * exception is printed and swallowed, so a failing frame does not end the caller's loop.
     */
    public final void update(int elapsed)
    {
        try
        {
            GameModel scene = this.scene;
            controller.advance(elapsed);
        
            // Only a hint started with showHint has hintActive set, so only those call
            // onHintExpired, and only once, because the flag is cleared; passive hints just run
            // down.
            if(hintTimer > 0)
            {
                this.hintTimer -= elapsed;
                if(this.hintTimer <= 0 && this.hintActive)
                {
                    this.controller.onHintExpired();
                    this.hintActive = false;
                }
            }
            switch(controller.state)
            {
            // Loading runs through phase ranges: below 10 set-up, 10 to 59 one image per tick,
            // then single steps to 80 and 100, then routing at 100.
            case 5:
            case 6:
                if(busy)
                    return;
                this.busy = true;
                
                GameModel model = this.scene;
                ResourceLoader loader = model.getResources();
                try
                {
                    // The short sleep and yield between load steps give other threads time during
                    // a long load.
                    Thread.sleep(10L);
                }
                catch(InterruptedException e)
                {
                }
                Thread.yield();
                // resourceMasks holds pairs, with entry k at 2k (image id) and 2k + 1 (flags).
                // totalCount counts the entries whose flags have bit value 2, the ones this screen
                // loads.
                if(this.phase < 10)
                {
                    model.loadLayoutImages(2);
                    this.loadedCount = 0;
                    this.totalCount = 0;
                    this.scanIndex = 0;
                    for(int k = 0; k < model.resourceMaskCount; k++)
                        if((GameModel.resourceMasks[(k << 1) + 1] & 2L) != 0L)
                            this.totalCount++;
                    this.phase = 10;
                } else
                if(this.phase < 60)
                {
                    if(this.waitTicks > 0)
                    {
                        this.waitTicks -= elapsed;
                    } else
                    {
                        // Loads at most one flagged image per tick. Unflagged entries are stepped
                        // over in the same loop without loading, and the loop stops when one image
                        // loads or the list ends.
                        int found = 0;
                        do
                        {
                            if(found > 0 || this.scanIndex >= model.resourceMaskCount)
                                break;
                            int flagIndex = this.scanIndex << 1;
                            int imageId = (int)GameModel.resourceMasks[flagIndex];
                            long flags = GameModel.resourceMasks[flagIndex + 1];
                            int skip = 0;
                            if((flags & 2L) != 0L)
                                if(SpriteFrames.loadImage(loader, imageId))
                                {
                                    found++;
                                    this.loadedCount++;
                                } else
                                {
                                    skip = 1;
                                }
                            // A failed load leaves scanIndex unchanged and ends this tick, so the
                            // same slot is retried on the next tick instead of being counted as
                            // loaded.
                            if(skip == 0)
                            {
                                this.scanIndex++;
                                this.waitTicks = 0;
                            } else
                            {
                                break;
                            }
                        } while(true);
                        // Progress maps loaded images onto 10 to 60; with 4 flagged images and 2
                        // loaded, phase is 10 + 100 / 4 = 35. With none flagged, it jumps straight
                        // to 60.
                        if(this.totalCount > 0)
                            this.phase = 10 + (50 * this.loadedCount) / this.totalCount;
                        else
                            this.phase = 60;
                    }
                } else
                if(this.phase < 80)
                {
                    // The 80 and 100 steps each take one tick, so the progress bar shows them
                    // before routing.
                    this.phase = 80;
                } else
                if(this.phase < 100)
                {
                    this.phase = 100;
                } else
                if(this.phase >= 100)
                {
                    // Career and mode-one games resume the saved state, falling back to 21 when it
                    // is -1 or 0. With 99 or more stars and the completion not yet shown, it
                    // forces state 25 with slot 6 selected.
                    if(model.isCareerMode() || model.isModeOne())
                    {
                        int pending = this.scene.getResumeState();
                        if(this.scene.totalStars() >= 99 && !this.scene.isCompletionShown())
                        {
                            pending = 25;
                            this.scene.selectedIndex = 6;
                            this.scene.mapSelection = 6;
                            this.selected = 6;
                        }
                        this.controller.changeState(pending != -1 && pending != 0 ? pending : 21);
                    }
                    else if(model.getMode() == 2)
                    {
                        int pending = this.scene.getResumeState();
                        this.controller.changeState(pending == -1 ? this.pickNextState() : pending);
                    } else
                    {
                        this.controller.changeState(this.pickNextState());
                    }
                }
                this.busy = false;
                break;
            // Waits until the script clears held, then selects the slot and records 25 as the
            // resume state. Choice mode 2 races at once with the career car; otherwise it opens
            // state 22.
            case 26:
                scripts.tick(elapsed, null);
                if(!held)
                {
                    setCurrentSlot(selected, 3);
                    this.scene.setResumeState(25);
                    if(this.scene.getCarChoiceMode() == 2)
                    {
                        focusItem = GameModel.getCareerCar();
                        this.scene.setCurrentUnit(focusItem);
                        setCurrentSlot(selected, 3);
                        commitSlot();
                        break;
                    } else
                    {
                        controller.changeState(22);
                        break;
                    }
                }
                break;
            // Map state: the action items are enabled only while the selected unit is available.
            case 25:
                scripts.tick(elapsed, null);
                updateMode(elapsed);
                resources.setItemsEnabled(this.scene.isUnitAvailable(selected));
                break;
            // Ring view: same as state 25 but no script runs.
            case 27:
                updateMode(elapsed);
                resources.setItemsEnabled(this.scene.isUnitAvailable(selected));
                break;
            // Waits for the script to clear held, then moves to state 15.
            case 24:
                scripts.tick(elapsed, null);
                if(!held)
                {
                    controller.changeState(15);
                    break;
                }
                break;
            case 20:
                scene.shuffle();
                break;
            // States 22 and 23 and any unlisted state enable the items; state 11 leaves them as
            // they are.
            case 23:
            case 22:
                resources.setItemsEnabled(true);
                break;
            case 11:
                break;
            default:
                resources.setItemsEnabled(true);
                break;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Paints the controller frame over the full screen, then the scene's message slots on top.
     */
    public final void paint(Graphics graphics)
    {
        controller.drawFrame(graphics, 0, 0, width, height);
        scene.paintSlots(graphics);
    }

    /**
     * Aims the camera at the selected slot and clears moving, which unblocks the navigation keys.
     */
    private void centerOnCursor()
    {
        targetX = scene.getMapX(selected);
        targetY = scene.getMapY(selected);
        timer = 200;
        moving = false;
    }

    /**
     * Ignored in state 27, so the camera stays fixed while the ring view is open.
     */
    private void centerOnSlot(int slot)
    {
        if(controller.state == 27)
            return;
        targetX = scene.getMapX(slot);
        targetY = scene.getMapY(slot);
        timer = 0;
    }
    
    /**
     * Parameters shadow the fields, so this.targetX is needed; ignored in state 27 like
     * centerOnSlot.
     */
    private void setTarget(int targetX, int targetY)
    {
        if(controller.state == 27)
            return;
        this.targetX = targetX;
        this.targetY = targetY;
        timer = 0;
    }

    /**
     * Runs one animation tick: jitter, then the mode step (or the ring step in state 27), then
     * camera easing and effect updates.
     */
    private void updateMode(int elapsed)
    {
        if(walking)
            this.jitter = WAVE_OFFSETS[this.scene.randomRange(0, 3) << 1];
        else
            this.jitter = 0;
        if(this.controller.state != 27)
        {
            // Outside the ring view the modes chain 1 reveal links, 2 blink, 3 highlight, 4 shrink
            // ring, 5 pause, 6 grow path, 7 play effect, 8 idle.
            switch(this.mode)
            {
            // After the pause, a selection of 6 or more skips the path and opens the ring view at
            // slot 6; otherwise the path to pendingSlot starts growing.
            case 5:
                if(this.modeTicks > 8)
                {
                    if(this.scene.getSelectedIndex() >= 6)
                    {
                        this.setMode(8);
                        this.scene.mapSelection = 6;
                        this.selected = 6;
                        this.scene.selectedIndex = 6;
                        this.controller.changeState(27);
                        break;
                    }
                    this.setMode(6);
                }
                break;

            // A segment ends once moveDistance exceeds both its width and height; for a segment 30
            // wide and 10 high that takes 4 ticks (32 > 30). After the third segment mode 7
            // starts.
            case 6:
                this.moveDistance += 8;
                int[] points = getPathPoints(pendingSlot - 1);
                int x1 = 0;
                int y1 = 0;
                int x2 = 0;
                int y2 = 0;
                switch(this.pathIndex)
                {
                case 0:
                    x1 = points[0];
                    y1 = points[1];
                    x2 = points[2];
                    y2 = points[3];
                    break;

                case 1:
                    x1 = points[2];
                    y1 = points[3];
                    x2 = points[4];
                    y2 = points[5];
                    break;

                case 2:
                    x1 = points[4];
                    y1 = points[5];
                    x2 = points[6];
                    y2 = points[7];
                    break;
                }
                int absX = Math.abs(x2 - x1);
                int absY = Math.abs(y2 - y1);
                if(this.moveDistance > absX && this.moveDistance > absY)
                {
                    this.pathIndex++;
                    this.moveDistance = 0;
                    if(this.pathIndex >= 3)
                        this.setMode(7);
                }
                break;

            // Each link enters as state 1 and is marked revealed (3) when modeTicks hits 10, which
            // stops walking. At 50 or more the next link starts; after the last one, mode 2
            // begins. modeTicks starts at 0 and rises by 2, so the == 10 test is reached.
            case 1:
                if(this.modeTicks >= 50)
                {
                    if(this.stepStates[this.stepIndex] == 3)
                    {
                        this.moveEffect.start(GameModel.eventTypeEffectFrame(this.scene.getLinkType(this.scene.getSelectedIndex(), this.stepIndex)), 0);
                        this.modeTicks = 0;
                        this.stepIndex++;
                        if(this.stepIndex == this.scene.getLinkCount(this.scene.getSelectedIndex()))
                        {
                            this.setMode(2);
                            break;
                        }
                        else
                        {
                            this.stepStates[this.stepIndex] = 1;
                            this.walking = true;
                        }
                    }
                }
                else if(this.modeTicks == 10 && this.stepStates[this.stepIndex] == 1)
                {
                    this.moveEffect.start(GameModel.eventTypeEffectFrame(this.scene.getLinkType(this.scene.getSelectedIndex(), this.stepIndex)), 0);
                    this.stepStates[this.stepIndex] = 3;
                    this.walking = false;
                }
                this.modeTicks++;
                break;

            case 2:
                if(this.modeTicks > 8)
                    this.setMode(3);
                break;

            case 3:
                if(this.modeTicks > 30)
                    this.setMode(4);
                break;

            // After 8 ticks the ring shrinks by 10 per tick: from 60 it passes 50, 40, 30, 20, 10,
            // 0 and mode 5 starts on the sixth tick.
            case 4:
                if(this.modeTicks > 8)
                {
                    if(this.ringRadius >= 10)
                        this.ringRadius -= 10;
                    if(this.ringRadius < 10)
                        this.setMode(5);
                }
                break;

            // The path effect advances only while the drag effect plays; when that ends, mode 8
            // commits the slot and state 15 is pushed.
            case 7:
                if(this.dragEffect.isPlaying())
                {
                    this.pathEffect.update(elapsed);
                    this.dragEffect.update(elapsed);
                }
                else
                {
                    this.setMode(8);
                    this.controller.pushState(15);
                }
                break;
            }
            this.modeTicks++;
        } else
        if(this.controller.state == 27)
        {
            // The ring opened by command 27 grows by 5 per tick, from 10 to 60 in ten ticks, then
            // holds. Key 22 sets subState 3, which shrinks it by 10 per tick and then returns to
            // state 25 in mode 0.
            if(this.subState == 1)
            {
                if(this.ringRadius < 60)
                    this.ringRadius += 5;
                else
                {
                    this.ringRadius = 60;
                    this.subState = 2;
                }
            } else
            if(this.subState == 3)
            {
                if(this.ringRadius >= 10)
                    this.ringRadius -= 10;
                if(this.ringRadius < 10)
                {
                    this.setMode(0);
                    this.subState = 0;
                    this.controller.changeState(25);
                    this.ringRadius = 10;
                }
            }
        }
        // Each tick moves the offset one eighth of the way to the target, rounded down by the
        // shift: from 0 toward 80 it goes 10, then 18.
        this.timer += elapsed;
        this.offsetX = (this.offsetX * 7 + this.targetX) >> 3;
        this.offsetY = (this.offsetY * 7 + this.targetY) >> 3;
        // In the ring view only moveEffect advances, and it returns early; elsewhere the selection
        // and info effects advance.
        if(controller.state == 27 && this.moveEffect.isPlaying())
        {
            this.moveEffect.update(elapsed);
            return;
        } else
        if(controller.state != 27)
        {
            if(this.selectEffect.isPlaying())
                this.selectEffect.update(elapsed);
            if(this.infoBubble.isPlaying())
                this.infoBubble.update(elapsed);
        }
    }

    /**
     * Draws a line thickened by two filled triangles that span a band around it, built from the
     * scaled direction (ux, uy) offset two units each side along its perpendicular. px* and py*
     * are x coordinates at the first and second end, qx* and qy* the matching y coordinates.
     * Nothing is drawn when the scaled length is 0.
     */
    private static void drawThickLine(Graphics graphics, int x1, int y1, int x2, int y2)
    {
        int dx = x1 - x2;
        int dy = y1 - y2;
        int length;
        if((length = FixedMath.sqrt(dx * dx + dy * dy) >> 8) != 0)
        {
            int ux = ((dx << 16) / length);
            int uy = ((dy << 16) / length);
            int nx = ux;
            int negUy = -uy;
            int ny = nx;
            int px1 = x1 + (negUy * -2 >> 16);
            int px2 = x1 + (negUy << 1 >> 16);
            int py1 = x2 + (negUy * -2 >> 16);
            int py2 = x2 + (negUy << 1 >> 16);
            int qx1 = y1 + (ny * -2 >> 16);
            int qx2 = y1 + (ny << 1 >> 16);
            int qy1 = y2 + (ny * -2 >> 16);
            int qy2 = y2 + (ny << 1 >> 16);
            graphics.fillTriangle(px1, qx1, px2, qx2, py2, qy2);
            graphics.drawLine(x1, y1, x2, y2);
            graphics.fillTriangle(px1, qx1, py1, qy1, py2, qy2);
        }
    }

    /**
     * Returns a new array of four points (start slot, first bend, second bend, next slot's
     * position), forming the three path segments from slot to slot + 1.
     */
    private int[] getPathPoints(int slot)
    {
            int[] points = new int[8];
            points[0] = scene.getMapX(slot);
            points[1] = scene.getMapY(slot);
            points[2] = scene.getBendX(slot);
            points[3] = scene.getFirstBendY(slot);
            points[4] = scene.getSecondBendX(slot);
            points[5] = scene.getSecondBendY(slot);
            points[6] = scene.getMapX(slot + 1);
            points[7] = scene.getMapY(slot + 1);
        return points;
    }

    /**
     * A mapSelection above 6 is mapped to its parent node, which also becomes selectedIndex;
     * values up to 6 are used directly and leave selectedIndex as it is.
     */
    private void syncSlot()
    {
        if(scene.mapSelection > 6)
        {
            selected = scene.getParentNode(scene.mapSelection);
            scene.selectedIndex = (byte)selected;
        } else
        {
            selected = scene.mapSelection;
        }
    }

    /**
     * Operands are read from the running script in a fixed order, so every case must read exactly
     * the operands its opcode carries.
     */
    public final void handleCommand(int code, ScriptPlayer script)
    {
        switch(code)
        {
            case 2:
                if(ScriptPlayer.nextOperand() == 1)
                {
                    held = true;
                } else
                {
                    held = false;
                }
                break;
                
            // Reads six operands in all. Styles 0, 1 and 4 pass a fixed value where styles 2 and 3
            // pass time; any other style reads the operands but shows nothing.
            case 3:
            {
                int text = ScriptPlayer.nextOperand();
                int icon = ScriptPlayer.nextOperand();
                int slot = ScriptPlayer.nextOperand();
                int side = ScriptPlayer.nextOperand();
                int style = ScriptPlayer.nextOperand();
                int time = ScriptPlayer.nextOperand();
                switch(style)
                {
                case 0:
                    scene.startSlotLeft(text, icon, slot, side, 0x21020, false);
                    break;

                case 1:
                    scene.startSlotLeft(text, icon, slot, side, 0x21020, true);
                    break;

                case 2:
                    scene.startSlotRight(text, icon, slot, side, time, false);
                    break;

                case 3:
                    scene.startSlotRight(text, icon, slot, side, time, true);
                    break;

                case 4:
                    scene.startSlotCenter(text, icon, slot, side, 0x21020);
                    break;
                
                }
                break;
            }
                
            case 4:
            {
                int slot = ScriptPlayer.nextOperand();
                scene.setSlotState(slot, 5);
                break;
            }
        }
    }

    /**
     * Draws the ring of links around node slot, starting at 45 degrees and spaced 360 / count
     * degrees; three links sit at 45, 165 and 285. A node with no links would divide by zero.
     * Entries are numbered from firstSlot, and 0.0174532925 converts degrees to radians.
     */
    private void drawSlots(Graphics graphics, int slot, int originX, int originY)
    {
        int span = scene.getLinkCount(slot);
        int first;
        int last = (first = PlayScreen.firstSlot) + scene.getLinkCount(slot) - 1;
        int step = 360 / span;
        int angleDeg = 45;
        int index = 0;
        for(int s = first; s <= last; s++)
        {
            int x = originX + (int)(ringRadius * Math.cos(angleDeg * 0.0174532925)) + scene.getMapX(slot) - 4;
            int y = originY + (int)(ringRadius * Math.sin(angleDeg * 0.0174532925)) + scene.getMapY(slot) - 4;
            if(stepStates[index] == 1)
            {
                moveEffect.draw(graphics, x, y);
            } else
            if(stepStates[index] == 3)
            {
                // Outside the ring view, mode 2 blinks the spokes every 6 ticks (3 white, 3 black)
                // and mode 3 whitens only the first. Spokes are hidden in modes 1 and 4, and icon
                // frame 454 marks the highlighted entries.
                if(controller.state != 27)
                {
                    if(mode == 2)
                    {
                        if(modeTicks % 6 < 3)
                            graphics.setColor(0xffffff);
                        else
                            graphics.setColor(0);
                    }
                    else
                    if(s == first && mode == 3)
                        graphics.setColor(0xffffff);
                    else
                        graphics.setColor(0);
                    if(mode != 4 && mode != 1)
                        drawThickLine(graphics, originX + scene.getMapX(slot), originY + scene.getMapY(slot), x, y);
                    if(s == first && mode == 3 || mode == 1 || mode == 2 || mode == 4)
                        SpriteFrames.paintFrame(graphics, 454, scene.mapEventType(s), x, y);
                    else
                        SpriteFrames.paintFrame(graphics, 455, scene.mapEventType(s), x, y);
                } else if(controller.state == 27)
                {
                    // In the ring view the selected link gets a white spoke and frame 454, and one
                    // to three stars add frames 501 to 503.
                    if(subState != 0)
                    {
                        byte selectedSlot = scene.getSelectedIndex();
                        if(s == selectedSlot)
                            graphics.setColor(0xffffff);
                        else
                            graphics.setColor(0);
                        drawThickLine(graphics, originX + scene.getMapX(slot) - 4, originY + scene.getMapY(slot) - 4, x, y);
                        if(s == selectedSlot)
                            SpriteFrames.paintFrame(graphics, 454, scene.mapEventType(s), x, y);
                        else
                            SpriteFrames.paintFrame(graphics, 455, scene.mapEventType(s), x, y);
                        switch(GameModel.getStars(s))
                        {
                        case 1:
                            SpriteFrames.paintFrame(graphics, 501, 0, x, y);
                            break;

                        case 2:
                            SpriteFrames.paintFrame(graphics, 502, 0, x, y);
                            break;

                        case 3:
                            SpriteFrames.paintFrame(graphics, 503, 0, x, y);
                            break;
                        }
                    }
                }
            }
            index++;
            angleDeg += step;
        }

    }

    /**
     * Applies the side effects of entering mode m, then resets modeTicks and stores m.
     */
    private void setMode(int m)
    {
        switch(m)
        {
        case 1:
            ringRadius = 60;
            stepStates[0] = 1;
            walking = true;
            break;

        case 5:
            fillModes(0);
            break;

        // Aims the camera halfway between slots pendingSlot - 1 and pendingSlot, since point 0 of
        // each path is its slot's map position, and sets moving to block navigation.
        case 6:
            moveDistance = 0;
            pathIndex = 0;
            moving = true;
            int[] points = getPathPoints(pendingSlot);
            int[] prevPoints = getPathPoints(pendingSlot - 1);
            setTarget(points[0] + prevPoints[0] >> 1, points[1] + prevPoints[1] >> 1);
            break;

        // Image ids come three per node: node * 3 is the drag effect, node * 3 + 1 the path
        // effect. With no drag image it calls setMode(8) and pushes state 15 itself, and m is
        // reassigned so the final lines also leave mode 8.
        case 7:
            int effectIndex;
            int nextEffect = (effectIndex = scene.getSelectedNode() * 3) + 1;
            if(GameData.imageIds[effectIndex] != -1)
            {
                dragEffect.start(GameData.imageIds[effectIndex], 0);
                if(GameData.imageIds[nextEffect] != -1)
                    pathEffect.start(GameData.imageIds[nextEffect], 0);
                moveDistance = 0;
                pathIndex = 0;
                break;
            }
            m = 8;
            setMode(m);
            controller.pushState(15);
            break;

        // pendingSlot must be read before it is cleared; it becomes the committed selection, and
        // clearing moving unblocks navigation.
        case 8:
            int[] points2 = getPathPoints(pendingSlot);
            setTarget(points2[0], points2[1]);
            scene.selectedIndex = (byte)pendingSlot;
            pendingSlot = -1;
            selected = scene.selectedIndex;
            scene.mapSelection = selected;
            moving = false;
            break;
        }
        modeTicks = 0;
        mode = m;
    }

    /**
     * Also collapses the ring to radius 10, so a ring view starts from a small ring.
     */
    private void loadFirstSlot()
    {
        byte focus = scene.getSelectedNode();
        firstSlot = scene.eventLinkBase(focus);
        ringRadius = 10;
    }
    
    /**
     * Value 0 hides every ring entry; 3 shows them all as revealed, as command 27 needs.
     */
    private void fillModes(int value)
    {
        for(int i = 0; i < 5; i++)
            stepStates[i] = value;
    }

    /**
     * Handles commands by code, most of them on entering a state, by setting up selection, music
     * or cars.
     */
    public final void onCommand(int code)
    {
        GameModel scene = this.scene;
        switch(code)
        {
        // The key lookup is dispatched only when the previous state was 7 or 9.
        case 10:
            if(controller.previousState == 7 || controller.previousState == 9)
            {
                int key = controller.lookupKey(10);
                controller.dispatch(key);
            }
            break;

        case 7:
        case 9:
            currentLevel = 0;
            this.scene.queueLevelMusic(currentLevel);
            break;

        // Commands 5 and 6 both reset the arrow angle; 5 releases layout images and 6 requests a
        // background.
        case 5:
            angle = 60;
            scene.releaseLayoutImages(8);
            break;

        // Shows all seven cars in order 0 to 6, loads their images and puts car 0 in front before
        // dispatching the mapped key.
        case 11:
        {
            cursorSubIndex = 0;
            cursorSlot = 0;
            currentLevel = 0;
            this.scene.queueLevelMusic(currentLevel);
            byte[] order = new byte[7];
            for(int i = 0; i <= 6; i++)
                order[i] = (byte)i;
            scene.setShownCars(order);
            moveFocusTo(order, (byte)0);
            int key = controller.lookupKey(code);
            controller.dispatch(key);
            break;
        }

        case 13:
            GameModel.resetLabelIndex();
            break;

        case 6:
            angle = 60;
            scene.requestBackground();
            break;
            
        case 19:
            this.scene.setMenuVisible(true);
            break;
            
        // Career choice mode 2 skips car selection and races with the career car. Otherwise the
        // offered cars are shown, and the two reorderItems calls end with the last offered car in
        // front: for offered [2, 4, 5] the front becomes 2, then 5.
        case 22:
        case 23:
        {
            if(this.scene.getCarChoiceMode() == 2)
            {
                focusItem = GameModel.getCareerCar();
                this.scene.setCurrentUnit(focusItem);
                setCurrentSlot(selected, 3);
                commitSlot();
                break;
            }
            byte[] order1 = this.scene.getOfferedCars();
            scene.setShownCars(order1);
            byte[] order = order1;
            GameModel model;
            (model = this.scene).setShownCars(order);
            this.reorderItems(model.getShownCars(), (byte)0);
            reorderItems(order1, (byte)(order1.length - 1));
            break;
        }

        case 24:
            ScriptPlayer.start(25);
            break;
            
        // Entering the map syncs the selection and camera, stops walking, records the focused
        // node's first link and selects that node.
        case 25:
            syncSlot();
            centerOnCursor();
            walking = false;
            loadFirstSlot();
            currentLevel = 0;
            this.scene.queueLevelMusic(currentLevel);
            this.scene.selectedIndex = this.scene.getSelectedNode();
            this.selected = this.scene.getSelectedIndex();
            break;

        // messageIds holds two entries per index; the second one, at index * 2 + 1, is the script
        // started here.
        case 26:
            ScriptPlayer.start(GameData.messageIds[(this.scene.getSelectedIndex() << 1) + 1]);
            break;
            
        // Opens the ring view: all links are shown as revealed, the first link is selected and
        // subState 1 starts the ring growing.
        case 27:
            syncSlot();
            centerOnCursor();
            loadFirstSlot();
            fillModes(3);
            currentLevel = 0;
            this.scene.queueLevelMusic(currentLevel);
            this.scene.selectedIndex = (byte)firstSlot;
            this.selected = firstSlot;
            subState = 1;
            break;
        }
    }

    /**
     * The first switch may move state 19 on to 7 or 9 before the second switch reads the state
     * again. Any code with a key mapping then starts a passive hint countdown.
     */
    public final void onAfterAction(int code)
    {
        switch(this.controller.state)
        {
        case 19:
            this.controller.changeState(pickNextState());
            scene.setDeferRedraw(true);
            scene.dirty = true;
            break;
        }
        switch(this.controller.state)
        {
        // On the map, a pending unlocked list starts the reveal animation, and reaching 99 stars
        // shows the completion bubble once, since markCompletionShown is set first.
        case 25:
            loadPath();
            if(scene.totalStars() >= 99)
                if(!scene.isCompletionShown())
                {
                    scene.markCompletionShown();
                    this.infoBubble.start(441, 0);
                }
            break;
            
        case 21:
        {
            loadPath();
            break;
        }
        
        default:
            break;
        }

        if(this.controller.lookupKey(code) != -1)
            startHint(false);
    }
    
    public final void applyQueued()
    {
        if(queuedSlot != -1)
            applyPendingMove();
    }

    public final int getLeftSoftKey(int code)
    {
        return -2;
    }

    /**
     * Returns -5 while paused, -1 for codes 2, 3, 4, 46 and 47, and -3 for all others.
     */
    public final int getRightSoftKey(int code)
    {
        if(controller.isPaused())
        {
            return -5;
        }
        switch(code)
        {
        case 2:
        case 3:
        case 4:
        case 46:
        case 47:
            return -1;
        }
        return -3;
    }

    public final boolean isHintActive()
    {
        return hintActive;
    }

    public final void showHint()
    {
        startHint(true);
    }

    /**
     * Makes order[focus] the front car after trying to load every listed car's start frame up to 8
     * times, yielding a frame between tries; an image still missing after 8 tries is left
     * unloaded. focus must index into order.
     */
    private void moveFocusTo(byte[] order, byte focus)
    {
        anchorIndex = focus;
        byte target = order[anchorIndex];
        resources.resetInput();
        GameModel model = scene;
        for(int i = 0; i < order.length; i++)
        {
            byte item = order[i];
            int tries = 0;
            while(tries < 8 && !SpriteFrames.loadImage(model.getResources(), model.getStartFrame(item)))
            {
                tries++;
                GameModel.yieldFrame();
            }
        }

        focusItem = target;
    }

    /**
     * Does nothing when the chosen car is already in front. Otherwise it frees the start frames of
     * car ids 0 to 6 that are not in order, then loads the listed ones as moveFocusTo does.
     */
    private void reorderItems(byte[] order, byte focus)
    {
        anchorIndex = focus;
        byte target;
        if((target = order[anchorIndex]) != focusItem)
        {
            resources.resetInput();
            GameModel model = scene;
            for(int i = 0; i <= 6; i++)
            {
                boolean stay = false;
                for(int j = 0; j < order.length; j++)
                    if(i == order[j])
                    {
                        stay = true;
                        break;
                    }

                if(!stay)
                    SpriteFrames.releaseImage(model.getStartFrame(i), 0);
            }

            for(int i = 0; i < order.length; i++)
            {
                byte item = order[i];
                int tries = 0;
                while(tries < 8 && !SpriteFrames.loadImage(model.getResources(), model.getStartFrame(item)))
                {
                    tries++;
                    GameModel.yieldFrame();
                }
            }

            focusItem = target;
        }
    }

    /**
     * State 3 is used for map and car selection, state 2 for the cursor race in key 25.
     */
    private void setCurrentSlot(int slot, int state)
    {
        GameModel model = scene;
        selected = slot;
        model.select(state, selected);
    }

    private void commitSlot()
    {
        scene.startEventRace(selected);
    }

    /**
     * A non-null unlocked list starts the reveal animation; the list is cleared either way and the
     * result is always false.
     */
    private boolean loadPath()
    {
        pathPoints = scene.getUnlockedList();
        if(pathPoints != null)
        {
            setMode(1);
        }
        scene.clearUnlockedList();
        return false;
    }

    /**
     * The event type is not used; both handlers get channel 0, and nothing is passed on while the
     * controller blocks input.
     */
    public final void onPointerInput(int type, int[] args)
    {
        if(controller.isInputBlocked())
        {
            return;
        }
        controller.handleInput(0, args);
        resources.processInput(0, args);
    }

    public final Text getLabel(int code)
    {
        return buildLabel(code, menu.newText());
    }

    /**
     * Codes not handled here fall through to scene.buildLabel with the same Text.
     */
    public final Text buildLabel(int code, Text text)
    {
        Text result = text;
        int id = code;
        switch(id)
        {
        case 3:
            return this.scene.getLabel(this.controller.state);
            
        case 5:
            return GameModel.appendBar(this.phase, result);
        
        // Shows stars still needed for 100; with 73 stars it appends 27.
        case 56:
            result.append(" :");
            return result.append(100 - this.scene.totalStars());
        
        // Shows stars won on the focused node against (links + 1) * 3; a node with 4 links shows a
        // maximum of 15.
        case 45:
        {
            result.append(" : ");
            result.append(this.scene.starsForCourse(this.scene.getSelectedNode()));
            result.append("/");
            int linkCount = (this.scene.getLinkCount(this.scene.getSelectedNode()) + 1) * 3;
            result.append(linkCount);
            return result;
        }
            
        case 37:
            return this.menu.getText(this.itemIds[this.cursorSlot]);
        
        case 38:
            return this.menu.getText(GameModel.eventTypeTextId(this.scene.getEventType(this.scene.getLinkAt(this.cursorSlot, this.cursorSubIndex))));
        
        case 11:
            result.append(this.menu.getText(154));
            return result;
            
        case 10:
            result.append(this.menu.getText(155));
            return result;
            
        case 18:
            return TextFactory.create(0, 0, null);
            
        case 20:
            return TextFactory.create(2, 0, null);
            
        case 21:
            return TextFactory.create(3, 0, null);
            
        case 22:
            return TextFactory.create(4, 0, null);
            
        case 19:
            return TextFactory.create(1, 0, null);
        
        case 17:
            return this.menu.getText(this.scene.getUnitNameId(this.focusItem));
            
        case 9:
            return this.menu.getText(GameModel.mapIconD(this.scene.getIconKind(this.scene.getSelectedIndex())));

        // Scales the top gear's maximum speed by the car's scale with FixedMath.mul and drops 12
        // fraction bits; it also changes the menu title as a side effect.
        case 35:
        {
            int scale = GameModel.getTopSpeedScale(0, this.focusItem);
            result.append(GameModel.identity(FixedMath.mul(this.scene.getCarGearMaxSpeed(this.focusItem, (byte)(this.scene.getGearCountAt(this.focusItem) - 1)), scale) >> 12));
            result.append(" ");
            this.menu.setTitle(this.menu.getText(243));
            return result;
        }
        
        case 48:
            result.append(GameModel.getTotalPoints());
            result.append("/");
            result.append(this.scene.getTotalPrizes());
            return result;
        
        // Shows a text once the slot is affordable; otherwise fills template 190 with the node
        // text and the stars missing, e.g. cost 30 with 22 stars gives 8.
        case 24:
        {
            if(this.scene.totalStars() >= this.scene.getStarCost(this.scene.selectedIndex))
                result.append(this.menu.getText(GameModel.mapIconE(this.scene.getSelectedNode())));
            else
            {
                Text[] parts = new Text[2];
                parts[0] = this.menu.getText(GameModel.mapIconD(this.scene.getSelectedNode()));
                parts[1] = new Text(String.valueOf(this.scene.getStarCost(this.scene.selectedIndex) - this.scene.totalStars()));
                Text template = this.menu.getText(190);

                result.append(template.format(parts));
            }
            return result;
        }
            
        case 8:
            result.append(this.menu.getText(GameModel.mapIconE(this.scene.getSelectedNode())));
            return result;
            
        // Blank while the slot is unaffordable or a mode 1 to 7 animation runs.
        case 25:
            if(this.scene.totalStars() < this.scene.getStarCost(this.scene.getSelectedIndex()))
            {
                result.append(" ");
                return result;
            }
            if(this.mode > 0 && this.mode < 8)
            {
                result.append(" ");
                return result;
            }
            return this.menu.getText(GameModel.mapIconD(this.scene.getIconKind(this.scene.getSelectedIndex())));
            
        case 47:
            result.append(100 - this.scene.totalStars());
            return result;
            
        case 49:
            result.append(this.menu.getText(GameModel.mapIconD(this.countAvailable() - 1)));
            return result;
        }
        return this.scene.buildLabel(id, result);
    }

    /**
     * Both passive and active hints run for 600 units of elapsed time.
     */
    private void startHint(boolean active)
    {
        hintTimer = 600;
        hintActive = active;
    }
    
    /**
     * Action 4 reports -1 while the selected slot costs more stars than the player has; everything
     * else reports 0.
     */
    public final int getActionStatus(int action)
    {
        switch(action)
        {
        case 4:
            if(scene.totalStars() < scene.getStarCost(scene.getSelectedIndex()))
                return 0xffffffff;
            break;
        }
        return 0;
    }

    public final void paintOverlay(Graphics graphics, int code, int x1, int y1, int x2, int y2)
    {
        switch(code)
        {
        // Map area: the bottom 55 pixels are left out, and the origin is the area's centre minus
        // the camera offset.
        case 2:
            int bottom = y2 - 55;
            int right = x2;
            int top = y1;
            int left = x1;
            int ox = (right - left >> 1) + left - this.offsetX;
            int oy = (bottom - top >> 1) + top - this.offsetY;
            int frameW = SpriteFrames.getFrameWidth(519, 0);
            int frameH = SpriteFrames.getFrameHeight(519, 0);
            int baseX;
            // Tiles start at a non-positive offset so they scroll with the camera; Java's % keeps
            // the sign, so a base of 100, width 240 and tile 32 start at -140 % 32 = -12. A zero
            // frame size would divide by zero.
            int startX = ((baseX = ox + this.jitter) - this.width) % frameW;
            int startY = (oy - this.height) % frameH;
            for(; startX <= this.width; startX += frameW)
            {
                for(int ty = startY; ty <= this.height; ty += frameH)
                {
                    SpriteFrames.paintFrame(graphics, 519, 0, startX, ty);
                }

            }

            SpriteFrames.paintFrame(graphics, 448, 0, baseX, oy);
            // Slot s gets its icon at slot s - 1's map position, using image id (s - 1) * 3 + 2; a
            // pending slot's icon waits until mode 8.
            for(int slot = 1; slot < 7; slot++)
            {
                if((pendingSlot != slot || this.mode >= 8) && this.scene.isUnitAvailable(slot))
                {
                    int px = baseX + this.scene.getMapX(slot - 1);
                    int py = oy + this.scene.getMapY(slot - 1);
                    int iconIndex;
                    if((iconIndex = (slot - 1) * 3 + 2) != -1)
                        SpriteFrames.paintFrame(graphics, GameData.imageIds[iconIndex], 0, px, py);
                }
            }

            if(this.controller.state != 27)
            {
                graphics.setColor(65280);
            } else
            {
                graphics.setColor(0x666666);
            }
            // Each available slot s shows the path from s - 1 to s as three segments. The pending
            // slot's path stays hidden until mode 7, since mode 6 draws it separately below.
            for(int slot = 1; slot < 7; slot++)
            {
                if((pendingSlot == slot && this.mode < 7) || !this.scene.isUnitAvailable(slot))
                {
                    continue;
                }
                int[] points = this.getPathPoints(slot - 1);
                drawThickLine(graphics, baseX + points[0], oy + points[1], baseX + points[2], oy + points[3]);
                drawThickLine(graphics, baseX + points[2], oy + points[3], baseX + points[4], oy + points[5]);
                drawThickLine(graphics, baseX + points[4], oy + points[5], baseX + points[6], oy + points[7]);
            }

            if(this.mode == 6)
            {
                graphics.setColor(65280);
                int[] points = this.getPathPoints(pendingSlot - 1);
                int ax = 0;
                int ay = 0;
                int bx = 0;
                int by = 0;
                // Finished segments are drawn in full; only the one at pathIndex is cut to
                // moveDistance.
                for(int w = this.pathIndex; w >= 0; w--)
                {
                    switch(w)
                    {
                    case 0:
                        ax = points[0];
                        ay = points[1];
                        bx = points[2];
                        by = points[3];
                        break;

                    case 1:
                        ax = points[2];
                        ay = points[3];
                        bx = points[4];
                        by = points[5];
                        break;

                    case 2:
                        ax = points[4];
                        ay = points[5];
                        bx = points[6];
                        by = points[7];
                        break;
                    }
                    int dx = bx - ax;
                    int dy = by - ay;
                    if(this.pathIndex == w)
                    {
                        // The longer axis is set to 1.0 in 16.16 fixed point and the shorter
                        // scaled to match. For dx 40, dy -20 and moveDistance 16, dy becomes
                        // -32768, so the end is 16 right and 8 up.
                        if(dx == 0)
                        {
                            if(dy > 0)
                                dy = 65536;
                            else
                                dy = -65536;
                        } else
                        if(dy == 0)
                        {
                            if(dx > 0)
                                dx = 65536;
                            else
                                dx = -65536;
                        } else
                        if(Math.abs(dx) > Math.abs(dy))
                        {
                            dy = (dy << 16) / Math.abs(dx);
                            if(dx > 0)
                                dx = 65536;
                            else
                                dx = -65536;
                        } else
                        {
                            dx = (dx << 16) / Math.abs(dy);
                            if(dy > 0)
                                dy = 65536;
                            else
                                dy = -65536;
                        }
                        bx = ax + ((dx * this.moveDistance) >> 16);
                        by = ay + ((dy * this.moveDistance) >> 16);
                    }
                    drawThickLine(graphics, baseX + ax, oy + ay, baseX + bx, oy + by);
                }

            }
            // Nodes and the ring are clipped to the map area; the clip is restored to the full
            // screen at the end.
            graphics.setClip(left, top, right - left, bottom - top);
            
            
            // Nodes use ox rather than baseX, so they do not wobble with the map base. Frame 445
            // marks a slot the player cannot yet afford.
            byte focus = this.scene.getSelectedNode();
            if(this.controller.state != 27)
            {
                int hx = ox + this.scene.getMapX(focus);
                int hy = oy + this.scene.getMapY(focus);
                if(this.mode != 0)
                {
                    this.drawSlots(graphics, focus, ox, oy);
                    if(this.mode != 5 && this.mode != 1 && this.mode != 2)
                    {
                        if(this.scene.totalStars() < this.scene.getStarCost(this.scene.getSelectedIndex()))
                            SpriteFrames.paintFrame(graphics, 445, 0, hx, hy);
                        else
                            SpriteFrames.paintFrame(graphics, 447, focus, hx, hy);
                    } else
                    if(this.scene.totalStars() < this.scene.getStarCost(this.scene.getSelectedIndex()))
                        SpriteFrames.paintFrame(graphics, 445, 0, hx, hy);
                    else
                        SpriteFrames.paintFrame(graphics, 446, focus, hx, hy);
                }
                if(this.mode == 7)
                {
                    this.pathEffect.draw(graphics, hx, hy);
                    this.dragEffect.draw(graphics, hx, hy);
                }
                // In idle modes the selected slot shows effect 509, which starts on the first
                // frame and draws from the next. The pending slot's node stays hidden until mode
                // 7.
                if(this.mode >= 0 && this.mode <= 8)
                {
                    for(int slotIdx = 0; slotIdx < 7; slotIdx++)
                    {
                        int sx = ox + this.scene.getMapX(slotIdx);
                        int sy = oy + this.scene.getMapY(slotIdx);
                        if(this.scene.isUnitAvailable(slotIdx))
                        {
                            if((this.mode == 0 || this.mode == 8) && slotIdx == this.scene.getSelectedIndex())
                            {
                                if(this.selectEffect.isPlaying())
                                    this.selectEffect.draw(graphics, sx, sy);
                                else
                                    this.selectEffect.start(509, 4);
                            }
                            if(pendingSlot != slotIdx || this.mode == 7 || this.mode == 8)
                            {
                                if(slotIdx == this.scene.getSelectedIndex())
                                {
                                    if(this.scene.totalStars() < this.scene.getStarCost(slotIdx))
                                        SpriteFrames.paintFrame(graphics, 445, 0, sx, sy);
                                    else
                                        SpriteFrames.paintFrame(graphics, 446, slotIdx, sx, sy);
                                } else
                                if(this.scene.totalStars() < this.scene.getStarCost(slotIdx))
                                    SpriteFrames.paintFrame(graphics, 445, 0, sx, sy);
                                else
                                    SpriteFrames.paintFrame(graphics, 447, slotIdx, sx, sy);
                                // While the bubble plays it is drawn 30 pixels above slot 6;
                                // afterwards, once completion is shown, the bubble's last part
                                // stays there.
                                if(this.infoBubble.isPlaying())
                                    this.infoBubble.draw(graphics, ox + this.scene.getMapX(6), oy + this.scene.getMapY(6) - 30);
                                else
                                if(this.scene.isCompletionShown())
                                    SpriteFrames.paintFrame(graphics, 441, SpriteFrames.getPartCount(441) - 1, ox + this.scene.getMapX(6), oy + this.scene.getMapY(6) - 30);
                            }
                        }
                    }

                }
            } else
            if(this.controller.state == 27)
            {
                // Ring view: besides the ring, the focus node shows its star frame (504 to 506)
                // and every other slot is covered with frame 530.
                this.drawSlots(graphics, focus, ox, oy);
                int hx = ox + this.scene.getMapX(focus);
                int hy = oy + this.scene.getMapY(focus);
                if(focus == this.scene.getSelectedIndex())
                    SpriteFrames.paintFrame(graphics, 446, focus, hx, hy);
                else
                    SpriteFrames.paintFrame(graphics, 447, focus, hx, hy);
                switch(GameModel.getStars(focus))
                {
                case 1:
                    SpriteFrames.paintFrame(graphics, 504, 0, hx, hy);
                    break;

                case 2:
                    SpriteFrames.paintFrame(graphics, 505, 0, hx, hy);
                    break;

                case 3:
                    SpriteFrames.paintFrame(graphics, 506, 0, hx, hy);
                    break;
                }
                for(int slotIdx = 0; slotIdx < 7; slotIdx++)
                {
                    int sx = ox + this.scene.getMapX(slotIdx);
                    int sy = oy + this.scene.getMapY(slotIdx);
                    if(slotIdx != focus)
                        SpriteFrames.paintFrame(graphics, 530, 0, sx, sy);
                }
            }
            graphics.setClip(0, 0, this.width, this.height);
            break;
            
        default:
            break;
        }
    }
    
    public final void paintLayer(Graphics graphics, int id, int x, int y)
    {
        switch(id)
        {
            case 2:
            {
                this.controller.screenView.drawLayout(graphics, 20, 0, 0, this.width, this.height, 0, false);
                return;
            }
        
            // Carousel with cars 156 pixels apart, shifted so the front car sits at x; front index
            // 2 gives a shift of -312. extra is the remaining slide, and it shrinks as
            // scrollFrames falls once per paint call.
            case 4:
            {
                GameModel model;
                byte[] items = (model = scene).getShownCars();
                
                int shift = 0;
                int extra = 0;
                
                if(this.scrollSpeed != 0 && this.scrollFrames > 0)
                {
                    extra = this.scrollSpeed * this.scrollFrames;
                    this.scrollFrames--;
                }
                for(int k = 0; k < items.length; k++)
                    if(items[k] == this.focusItem)
                    {
                        shift = 0 - k * 156;
                        break;
                    }
                for(int k = -2; k < items.length + 3; k++)
                    SpriteFrames.paintFrame(graphics, 458, 0, x + extra + 105 + shift + k * 156, y);

                for(int k = 0; k < items.length; k++)
                    SpriteFrames.paintFrame(graphics, model.getEndFrame(items[k]), 0, x + extra + shift + k * 156, y + 50);
                return;
            }
            
            case 7:
            {
                GameModel model = this.scene;
                if(model.isUnitAvailable(model.getSelectedIndex()))
                    return;
                break;
            }

            // Fills the screen with palette colour 0, then tiles frame 519 from the top-left
            // corner.
            case 32:
            {
                SpriteFrames.setPaletteColor(graphics, 0);
                graphics.fillRect(0, 0, width, height);
                int frameW = SpriteFrames.getFrameWidth(519, 0);
                int frameH = SpriteFrames.getFrameHeight(519, 0);
                for (int px = 0; px <= width; px += frameW) {
                for (int py = 0; py <= height; py += frameH) {
                    SpriteFrames.paintFrame(graphics, 519, 0, px, py);
                    }
                }
                return;
            }
    
            // Ids 8 to 11 each draw a row of five triangles comparing the front car's minimum
            // level with its current level for one stat.
            case 9:
            {
    
                GameModel.drawTriangleRow(graphics, x, y, this.scene.getMinBuy(this.focusItem), GameModel.getProgressC(focusItem), 5, false);
                return;
            }
            
            case 10:
            {

                GameModel.drawTriangleRow(graphics, x, y, this.scene.getMinNitroLevel(this.focusItem), GameModel.getNitroLevel(focusItem), 5, false);
                return;
            }
            
            case 11:
            {

                GameModel.drawTriangleRow(graphics, x, y, this.scene.getMinSpeed(this.focusItem), GameModel.getProgressE(focusItem), 5, false);
                break;
            }
            
            // When the slot is affordable and no animation runs, a black box as wide as the label
            // plus 7 is drawn to the left of x.
            case 21:
                if(this.scene.totalStars() >= this.scene.getStarCost(this.scene.getSelectedIndex()) && (mode <= 0 || mode >= 8))
                {
                    int w = menu.textWidth(GameModel.mapIconD(scene.getIconKind(scene.getSelectedIndex())), 0) + 7;
                    graphics.setColor(0);
                    graphics.fillRect(x - w, y, w, menu.fontHeight(0));
                    return;
                }
                break;
                
            case 8:
            {
                GameModel.drawTriangleRow(graphics, x, y, scene.getMinAccelLevel(focusItem), GameModel.getAccelLevel(focusItem), 5, false);
                return;
            }
                
            case 3:
                return;

            // With angle 60 and radius 30 the arrow runs from (x + 15, y + 25) to (x + 18, y +
            // 32), since the int casts drop the fractions.
            case 19:
            {
                graphics.setColor(16711680);
                GameModel.drawArrow(graphics, (int)(this.radius * Math.cos(angle * 0.0174532925)) + x, (int)(this.radius * Math.sin(angle * 0.0174532925)) + y, (int)((this.radius + 7) * Math.cos(angle * 0.0174532925)) + x, (int)((this.radius + 7) * Math.sin(angle * 0.0174532925)) + y);
                return;
            }
        }
    }

    /**
     * Action 3 needs the menu to be active; every other action is allowed.
     */
    public final boolean canUse(int action)
    {
        GameModel scene = this.scene;
        switch(action)
        {
        case 3:
            return scene.isMenuActive();
        }
        return true;
    }

    /**
     * Moves the carousel one step and wraps at either end. With 5 cars and the front at index 4,
     * step +1 wraps to 0 and the slide is -624 / 9 = -69 per paint, since integer division
     * truncates; a normal step slides 156 / 9 = 17. With one car the slide is set but no move is
     * queued.
     */
    private void scrollSelection(int step)
    {
        byte[] order = scene.getShownCars();
        int count = order.length;
        int index;
        for(index = 0; index < count && order[index] != this.focusItem; index++)
        {
        }

        int target = index + step;
        this.scrollSpeed = step * 156;
        if(target < 0)
        {
            target = count - 1;
            this.scrollSpeed = target * 156;
        } else
        if(target >= count)
        {
            target = 0;
            this.scrollSpeed = -(count - 1) * 156;
        }
        this.scrollFrames = 9;
        this.scrollSpeed /= this.scrollFrames;
        if(scene.getShownCars().length > 1)
        {
            // target is never -1, so the queued move is always applied at once.
            queuedSlot = target;
            queuedDirection = step;
            if(queuedSlot != -1)
                applyPendingMove();
        }
        scene.playTrack(3);
    }

    /**
     * Game mode 3 frees the images of cars not shown while moving; other modes only load. Then it
     * queues code 10 for a forward move or 8 for a backward one.
     */
    private void applyPendingMove()
    {
        if(queuedSlot != -1)
        {
            if(scene.gameMode == 3)
                reorderItems(scene.getShownCars(), (byte)queuedSlot);
            else
                moveFocusTo(scene.getShownCars(), (byte)queuedSlot);
            if(queuedDirection > 0)
                controller.queueCode(10);
            else
                controller.queueCode(8);
            queuedSlot = -1;
        }
    }

    private short pickNextState()
    {
        if(this.scene.isMenuActive())
            return 7;
        return 9;
    }

    /**
     * Keys are ignored while a mode 1 to 7 animation runs.
     */
    public final void onButton(int key, short button)
    {
        GameModel scene = this.scene;
        Controller controller = this.controller;
        if(mode != 8 && mode != 0)
            return;
        switch(key)
        {
        case 5:
            if(button == 0)
                scene.toggleMusic(true);
            controller.changeState(2);
            break;

        case 9:
            if(controller.state == 25)
            {
                controller.changeState(8);
                break;
            }
            controller.changeState(pickNextState());
            break;
            
        case 21:
            scene.gameMode = 2;
            controller.changeState(11);
            break;

        // In the ring view this only starts the shrink; updateMode returns to state 25 when it
        // finishes.
        case 22:
            if(controller.state == 27)
            {
                subState = 3;
                return;
            }
            controller.changeState(25);
            return;
            
        case 14:
            scene.setSfxOn(!GameModel.isSfxOn());
            break;
            
        case 6:
            controller.changeState(button);
            break;

        case 7:
            scene.advanceLabelIndex(1);
            scene.playTrack(3);
            break;
            
        case 8:
            scene.advanceLabelIndex(-1);
            scene.playTrack(3);
            break;
            
        // Keys 29 to 36 follow one link from the selected slot, but only when not moving and the
        // controller is ready. Only keys 29 to 32 also update selectedIndex, and centerOnSlot does
        // nothing in the ring view.
        case 33:
            if(!moving && controller.isReady())
            {
                selected = scene.getLinkE(selected);
                setCurrentSlot(selected, 3);
                scene.mapSelection = selected;
                if(scene.mapSelection != 0)
                    resources.markDirty();
                centerOnSlot(selected);
            }
            break;

        case 32:
            if(!moving && controller.isReady())
            {
                selected = scene.getLinkD(selected);
                setCurrentSlot(selected, 3);
                scene.mapSelection = selected;
                scene.selectedIndex = (byte)selected;
                centerOnSlot(selected);
            }
            break;

        case 30:
            if(!moving && controller.isReady())
            {
                selected = scene.getLinkB(selected);
                setCurrentSlot(selected, 3);
                scene.mapSelection = selected;
                scene.selectedIndex = (byte)selected;
                centerOnSlot(selected);
            }
            break;

        case 29:
            if(!moving && controller.isReady())
            {
                selected = scene.getLinkA(selected);
                setCurrentSlot(selected, 3);
                scene.mapSelection = selected;
                scene.selectedIndex = (byte)selected;
                centerOnSlot(selected);
            }
            break;

        case 31:
            if(!moving && controller.isReady())
            {
                selected = scene.getLinkC(selected);
                setCurrentSlot(selected, 3);
                scene.mapSelection = selected;
                scene.selectedIndex = (byte)selected;
                centerOnSlot(selected);
            }
            break;

        case 19:
        {
            this.loadPath();
            this.controller.nextDelay = 3;
            return;
        }
            
        case 20:
            controller.changeState(25);
            break;

        // Needs slot selected + 1 to be available; unlike key 33, it skips markDirty when the new
        // selection is 6.
        case 34:
            if(!moving && controller.isReady() && scene.isUnitAvailable(selected + 1))
            {
                selected = scene.getLinkF(selected);
                setCurrentSlot(selected, 3);
                scene.mapSelection = selected;
                if(scene.mapSelection != 6)
                    resources.markDirty();
                centerOnSlot(selected);
            }
            break;

        case 35:
            if(!moving && controller.isReady())
            {
                selected = scene.getLinkG(selected);
                setCurrentSlot(selected, 3);
                scene.mapSelection = selected;
                centerOnSlot(selected);
            }
            break;

        case 36:
            if(!moving && controller.isReady())
            {
                selected = scene.getLinkH(selected);
                setCurrentSlot(selected, 3);
                scene.mapSelection = selected;
                centerOnSlot(selected);
            }
            break;

        case 12:
            scene.toggleMusic(true);
            break;

        case 13:
            scene.toggleMusic(false);
            break;

        // Resets defaults to slot 0 and saves. After a confirmation from key 24 it resets progress
        // (state 16) when the data is valid, else returns to the map; without one it goes to the
        // next menu state.
        case 10:
            scene.initDefaults();
            setCurrentSlot(0, 3);
            scene.saveProgress();
            if(pendingConfirm)
            {
                pendingConfirm = false;
                if(GameModel.isDataValid())
                {
                    scene.resetProgress();
                    controller.changeState(16);
                } else
                {
                    controller.changeState(25);
                }
            } else
            {
                controller.changeState(pickNextState());
            }
            break;

        case 11:
            scene.shuffle();
            break;

        case 15:
            break;

        case 16:
            scrollSelection(1);
            break;

        case 17:
            scrollSelection(-1);
            break;

        case 24:
            if(GameModel.careerStarted)
            {
                pendingConfirm = true;
                controller.pushState(18);
            }
            break;

        case 23:
            if(GameModel.careerStarted)
            {
                controller.changeState(8);
                break;
            }
            scene.resetProgress();
            controller.changeState(16);
            break;

        // Below 7 the front car becomes the saved career car before the race; otherwise the front
        // car races unsaved.
        case 18:
            if(selected < 7)
            {
                GameModel.setCareerCar(focusItem);
                scene.saveProgress();
                scene.setCurrentUnit(GameModel.getCareerCar());
            } else
            {
                scene.setCurrentUnit(focusItem);
            }
            setCurrentSlot(selected, 3);
            commitSlot();
            return;

        // Races the link under the cursor and saves the current state as the one to resume.
        case 25:
        {
            scene.setCurrentUnit(focusItem);
            setCurrentSlot(this.scene.getLinkAt(this.cursorSlot, this.cursorSubIndex), 2);
            scene.setResumeState(controller.state);
            commitSlot();
            return;
        }
        
        // A locked, affordable selection with a message starts its script (state 26). A locked
        // slot below 7 that is affordable goes to car choice, or races at once in choice mode 2.
        // An unlocked slot needs two presses: the first opens the ring view, the second races or
        // goes to state 23.
        case 37:
            if(scene.isPlayerUnit() && GameData.messageIds[(scene.getSelectedIndex() << 1) + 1] != -1 && !scene.isUnlocked(scene.getSelectedIndex()) && scene.totalStars() >= scene.getStarCost(selected))
            {
                controller.changeState(26);
                return;
            }
            if(moving || !scene.isUnitAvailable(selected))
                break;
            if(!scene.isUnlocked(selected) && selected < 7)
            {
                if(scene.totalStars() >= scene.getStarCost(selected))
                {
                    if(scene.isPlayerUnit() && GameData.messageIds[(scene.getSelectedIndex() << 1) + 1] != -1 && !scene.isUnlocked(scene.getSelectedIndex()))
                        ScriptPlayer.start(GameData.messageIds[(scene.getSelectedIndex() << 1) + 1]);
                    setCurrentSlot(selected, 3);
                    scene.setResumeState(controller.state);
                    if(scene.getCarChoiceMode() == 2)
                    {
                        focusItem = GameModel.getCareerCar();
                        scene.setCurrentUnit(focusItem);
                        setCurrentSlot(selected, 3);
                        commitSlot();
                        return;
                    }
                    controller.changeState(22);
                    return;
                } else
                {
                    return;
                }
            }
            if(controller.state != 27)
            {
                controller.changeState(27);
                selected = scene.getSelectedIndex();
                return;
            }
            if(scene.getCarChoiceMode() == 2)
            {
                focusItem = GameModel.getCareerCar();
                scene.setCurrentUnit(GameModel.getCareerCar());
                setCurrentSlot(selected, 3);
                commitSlot();
                return;
            } else
            {
                setCurrentSlot(selected, 3);
                scene.setResumeState(controller.state);
                controller.changeState(23);
                return;
            }

        // Wraps within 0 to countAvailable() - 1; with 3 available, pressing at 0 gives 2. The sub
        // index resets so it stays valid for the new slot.
        case 38:
            if(cursorSlot > 0)
                cursorSlot--;
            else
                cursorSlot = countAvailable() - 1;
            cursorSubIndex = 0;
            return;

        case 39:
            if(cursorSlot < countAvailable() - 1)
                cursorSlot++;
            else
                cursorSlot = 0;
            cursorSubIndex = 0;
            return;

        case 40:
            if(cursorSubIndex > 0)
            {
                cursorSubIndex--;
                return;
            }
            // Wraps to the last link of the current cursor slot.
            cursorSubIndex = this.scene.getLinkLength(cursorSlot) - 1;
            return;

        case 41:
            if(cursorSubIndex < this.scene.getLinkLength(cursorSlot) - 1)
            {
                cursorSubIndex++;
                return;
            }
            cursorSubIndex = 0;
            break;
        }
    }
    
    /**
     * Slot 0 is always counted, and slots 1 to 6 only when available and costing strictly fewer
     * stars than the total. With 20 stars a slot costing 20 is not counted; the result is 1 to 7.
     */
    private int countAvailable()
    {
        int count = 1;
        for (int slot = 1; slot < 7; slot++) {
            if ((scene.isUnitAvailable(slot) && scene.getStarCost(slot) < scene.totalStars())) {
                count++;
            }
        }
        return count;
    }
}
