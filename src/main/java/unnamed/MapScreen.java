/*
 * Runs a screen that loads map and vehicle assets over many ticks, shows an owned vehicle in a
 * rotating 3D view, pans an event map along routes, pages through achievements, and answers the
 * menu commands of a shared state machine. tick() is driven by stateMachine.currentState: states 4
 * and 6 step loadStage from 0 through 10, 60 and 95 to 100, then build the World and camera and
 * choose the next state. enterState prepares per-state data, handleCommand reacts to menu actions,
 * and buildText, paintLayer and paintOverlay supply text and drawing. Most methods share
 * currentSlot, currentNodes, cameraTransform, the camera scroll position and the route fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Assumes the loading branch of tick has finished before any state that shows a vehicle or the 3D
 * view, because scene, camera, slotNodes and the pose arrays are only created there.
 */
final class MapScreen extends BaseScreen
{
    // ── State ──
    private static final int MSG_VISIBLE_TIME = 600; // message auto-hide timer (ms)
    /**
     * Length of the pause at a reached waypoint; tick reuses the pan timer with from equal to to,
     * so the map holds still while paintLayer blinks that marker every 200.
     */
    private static final int ROUTE_STEP_TIME = 800; // pause at a route waypoint (ms)
    /**
     * Used by setMoveTarget for each pan, and by enterState(28), which sets the elapsed time equal
     * to it so the map starts already at rest.
     */
    private static final int PAN_STEP_TIME = 400; // map pan duration (ms)

    /**
     * Index of the event location selected on the map; paintLayer draws markers for indexes 0 to
     * 23.
     */
    private int selectedIndex = 0; // currently selected location

    /**
     * Screen size cached once in the constructor; also used to reset the clip and to fill the
     * background behind the 3D view.
     */
    private final int width, height;
    private Image mapImage;
    private Image upImage;
    private Image downImage;
    private Image defaultImage;
    /**
     * Besides selecting the loading branch in tick (below 10, 60, 95, 100), this value is drawn as
     * a percent bar by buildText code 67.
     */
    private int loadStage; // loading progress 0-100
    /**
     * Idle rotation angle used by animatePose; setPose resets it to 0 so a new pose starts
     * unrotated.
     */
    private int phase = 0; // animation phase
    /**
     * Stored as a byte and passed to every vehicle query; -1 until showSlot first runs.
     */
    private byte currentSlot = -1; // currently displayed slot index
    /**
     * Also used as a pose index: command 28 passes it to setPose, so values must be valid rows of
     * poseTable.
     */
    private byte selectedPart = -1; // selected part of the displayed slot (-1 = none)
    /**
     * Set only after animatePose has run twice; paintOverlay draws the vehicle only once this is
     * true.
     */
    private boolean firstFrameDone = false; // first frame render complete flag

    /**
     * Created when loading completes; paintOverlay reapplies its perspective each frame before
     * rendering.
     */
    private Camera camera;

    /**
     * Filled by RaceScreen.lookAt in animatePose and handed to Graphics3D.setCamera and
     * camera.setTransform in paintOverlay.
     */
    private Transform cameraTransform; // current camera transform
    /**
     * Node array of the shown slot; the code uses index 0 as the root added to the World, 1 for
     * scale, 4, 6, 7, 12 and 24 for visibility, and 5, 8, 9, 10, 11 for textures.
     */
    private Node[] currentNodes; // scene nodes of the displayed slot
    /**
     * animatePose treats entries 0 to 2 and 3 to 5 as two triples passed to lookAt; the idle
     * motion rotates pairs (0,2) and (3,5) and keeps 1 and 4.
     */
    private int[] currentPose; // current pose values [6]
    /**
     * Row of poseTable that idle motion rotates; setPose updates it whether or not it blends.
     */
    private int poseIndex; // active pose index
    private int cameraX, cameraY; // map scroll position

    /**
     * True while animatePose blends from fromPose to toPose; cleared once blendTime reaches
     * POSE_BLEND_TIME.
     */
    private boolean transitioning; // pose transition active flag
    /**
     * Time spent in the current blend; compared against POSE_BLEND_TIME to compute the blend
     * fraction.
     */
    private int blendTime; // blend interpolation timer
    /**
     * Snapshots taken by setPose: fromPose copies currentPose as it is at that moment, so a blend
     * can start from a half-finished blend or an idle rotation.
     */
    private int[] fromPose, toPose; // blend source and target poses [6]

    /**
     * Row 4 of poseTable; used after loading and when entering states 10 and 27.
     */
    private static final int POSE_STD = 4; // standard camera pose
    private static final int POSE_BLEND_TIME = 400; // pose transition duration (ms)
    /**
     * Sleep applied on the calling thread in resume before music restarts.
     */
    private static final int RESUME_DELAY = 500; // delay before the music restarts (ms)

    /**
     * Five rows indexed by pose number, each laid out like currentPose; selectedPart picks rows
     * through command 28 and POSE_STD picks the last row.
     */
    private static final int[][] poseTable = { { 72089, 6553, 0, 0, 6553, 0 }, { 34078, 7864, 38010, 0, 3276, -6553 },
            { -19005, 7864, 26214, 16384, -3932, -19660 }, { -29491, 6553, -42598, -6553, 4587, -30801 },
            { -29491, 16384, 45875, 0, 6553, 0 } };
    /**
     * Static two-value output buffer for MathUtil.rotate, so animatePose allocates nothing per
     * frame; it is shared by all instances.
     */
    private static final int[] scratch = new int[2]; // rotation output scratch

    /**
     * View size and angle are static and set only when loading completes, then read by
     * paintOverlay for the viewport and perspective.
     */
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Computed as MathUtil.div of width shifted left 16 by height shifted left 16 and passed to
     * setCameraPerspective.
     */
    private static int viewAngle;

    /**
     * World holding the camera and the root node of the shown vehicle; null until the final
     * loading stage.
     */
    private World scene = null;
    /**
     * Half of a two-call latch with firstFrameDone: the first animatePose call sets it, the second
     * turns it into firstFrameDone.
     */
    private boolean frameToggle = false;
    /**
     * Set by showNotification when new events exist; while true, map navigation commands 48 to 52
     * are ignored.
     */
    private boolean routing; // route animation active
    /**
     * False while panning toward route[routeIndex], true during the pause at it.
     */
    private boolean returning; // pausing at the current route waypoint
    private int routeIndex = 0; // current step in route plan
    /**
     * Event indexes visited in order; after the last one the pan returns to selectedIndex.
     */
    private int[] route; // route plan array
    /**
     * Stays -1 until states 7, 8 or 28 set track 1; resume replays whatever value it holds.
     */
    private int musicTrack = -1;

    /**
     * Start of the current pan, copied from the live camera position so a redirected pan starts
     * where the map is.
     */
    private int fromX, fromY; // map pan source
    private int toX, toY; // map pan target
    /**
     * Interpolation timer for the pan; tick clamps moveElapsed to moveDuration once it passes the
     * end.
     */
    private int moveDuration, moveElapsed; // map pan timing

    /**
     * Built once in build step 6 with texture 67 and render flags 8, then passed into every
     * buildVehicle call.
     */
    private Node shadowNode;
    private Node lightBarNode;

    /**
     * Stays null for any slot that isSpecialVehicle rejects, since the build step stores a null
     * array for it.
     */
    private Node[][] slotNodes; // per-slot scene nodes [slot][node]
    /**
     * Forces showSlot to reapply mode textures even when the mode matches; the build step clears
     * it.
     */
    private boolean[] slotDirty; // slot needs texture update
    /**
     * Holds isCopMode as it was when the textures were applied; showSlot compares it against the
     * current mode to decide whether to retexture.
     */
    private boolean[] slotBuilt; // mode the slot textures were applied for
    /**
     * Built in step 7: mirrorTransform scales x and y by -1, flipTransform turns 180 degrees about
     * the Y axis; paintOverlay uses both in its mirrored pass.
     */
    private Transform mirrorTransform; // mirror projection transform
    private Transform flipTransform; // flip rotation transform

    /**
     * Index of the next build step: 0 to 7 handle shared assets, each later step builds one slot.
     */
    private int buildStep; // current build phase
    /**
     * Equals vehicle count plus 8, so with 12 vehicles there are 20 steps.
     */
    private int stepCount; // total build steps
    /**
     * Position in RaceScreen.packTable, counted in packs; each pack spans two entries, id then
     * flags.
     */
    private int scanIndex; // asset scan index
    private int waitTicks; // stage wait timer
    /**
     * Packs loaded so far against packs whose flags have bit 2 set; their ratio drives loadStage
     * from 10 to 60.
     */
    private int loadedPacks;
    private int packsToLoad;

    /**
     * True while dialog 33 is open, so the next notification replaces it instead of opening a
     * second one.
     */
    private boolean messageShown; // message dialog already shown
    /**
     * Counts down in tick; while positive, action 22 blinks in canPerformAction.
     */
    private int messageTimer; // message display timer
    /**
     * Only an active message is closed by tick when its timer runs out; a passive one only drives
     * the blink.
     */
    private boolean messageActive; // message visible flag

    /**
     * Index 0 to 25 of the achievement under the carousel cursor; its bit is 1 shifted left by the
     * index.
     */
    private int cursorAchievement = 0; // achievement shown
    /**
     * Holds notification or help text; buildText returns this same buffer for codes 98 and 99.
     */
    private TextBuffer textBuffer = new TextBuffer(256); // composed dialog text

    /**
     * Set by moveCursor and consumed by endTransition, which switches the slot once the outgoing
     * transition ends.
     */
    private int pendingTarget = -1; // slot to switch to after the transition (-1 = none)
    private int pendingDelta = 0; // cursor delta direction (+1 / -1)

    /**
     * Caches the screen size and moves the achievement cursor off achievement 0 if that one is not
     * enabled.
     */
    public MapScreen(RaceScreen raceScreen, TextSource strings, StateMachine stateMachine, InputListener listener)
    {
        super(raceScreen, strings, stateMachine, listener);
        this.width = this.app.screenWidth();
        this.height = this.app.screenHeight();

        if (!RaceScreen.isAchievementEnabled(1 << cursorAchievement))
        {
            // stepAchievement returns 0 itself when it walks all 26 entries without finding an
            // enabled one.
            cursorAchievement = stepAchievement(0, 1);
        }
    }

    // ── Screen Lifecycle ──
    public final void resetLoadStage()
    {
        // A zero stage makes the next tick in state 4 or 6 restart at the image and pack-count
        // branch.
        this.loadStage = 0;
    }

    public final void pause()
    {
        // Music is stopped here and restarted by resume with musicTrack.
        app.stopMusic();
    }

    public final void resume()
    {
        try
        {
            // Blocks the calling thread for RESUME_DELAY; any interruption is ignored and the
            // music still starts.
            Thread.sleep(RESUME_DELAY);
        }
        catch (Exception e)
        {
        }
        app.playMusic(musicTrack);
    }

    public final void releaseResources()
    {
        // Unloads the node groups and packs that the loading stages filled; the pack mask 2L
        // matches the flag bit tested while loading.
        NodeFactory resLoader = app.getNodeFactory();
        resLoader.unloadGroup(2);
        resLoader.unloadGroup(1);
        resLoader.unloadGroup(5);

        RaceScreen.releasePacks(2L, 0);
        // Dropping the image references lets them be collected before scheduleGc runs.
        mapImage = null;
        upImage = downImage = defaultImage = null;
        app.scheduleGc(false);
    }

    public final void tick(int timeDelta)
    {
        // The state machine updates first, so the switch below sees any state change made this
        // tick.
        stateMachine.update(timeDelta);

        // Auto-hide timed message
        if (messageTimer > 0)
        {
            // Counts the message timer down by frame time; an active message is closed exactly
            // once, since messageActive is cleared with it.
            messageTimer -= timeDelta;
            if (messageTimer <= 0 && messageActive)
            {
                stateMachine.closeMessage();
                messageActive = false;
            }
        }

        switch (stateMachine.currentState)
        {
            // Vehicle view states: input is enabled only for an owned vehicle, and the pose
            // animates only after showSlot has set currentNodes.
            case 10:
            case 27:
            case 35:
                inputListener.setEnabled(app.isVehicleOwned(currentSlot));
                if (currentNodes != null)
                    animatePose(timeDelta);
                break;

            case 24:
                app.deactivate();
                break;

            case 28:
                // Map pan: t is the elapsed share of moveDuration as a 16.16 fraction, matching
                // the 65536 - t used in animatePose; panning from x 100 to 200, at 200 of 400 the
                // camera sits near 150.
                moveElapsed += timeDelta;
                int t = MathUtil.ratio(0, moveDuration, moveElapsed);
                cameraX = fromX + MathUtil.multiply(t, toX - fromX);
                cameraY = fromY + MathUtil.multiply(t, toY - fromY);

                // Once the pan ends, a route steps pan, pause, next pan, and so on; with route {5,
                // 9} the map pans to 5, pauses, pans to 9, pauses, then pans back to
                // selectedIndex.
                if (moveElapsed > moveDuration)
                {
                    moveElapsed = moveDuration;
                    if (routing)
                    {
                        if (returning)
                        {
                            // The pause at this waypoint is over, so move to the next waypoint, or
                            // end the route and return to the selected location.
                            returning = false;
                            routeIndex++;
                            if (routeIndex == route.length)
                            {
                                routing = false;
                                setMoveTarget(selectedIndex);
                            }
                            else
                            {
                                setMoveTarget(route[routeIndex]);
                            }
                        }
                        else
                        {
                            // Reached the waypoint, pause there before the next one
                            returning = true;
                            // The pause reuses the pan timer with from equal to to, so cameraX and
                            // cameraY stay still for ROUTE_STEP_TIME.
                            fromX = toX;
                            fromY = toY;
                            moveDuration = ROUTE_STEP_TIME;
                            moveElapsed = 0;
                        }
                    }
                }
                // Selection input works only while the selected event is open.
                inputListener.setEnabled(app.isEventOpen(selectedIndex));
                break;

            // Loading states: each tick does one slice of work so the screen can redraw the
            // progress bar between slices.
            case 4:
            case 6:
                NodeFactory resLoader = app.getNodeFactory();

                try
                {
                    // Short sleep and yield give other threads time between slices; interruption
                    // is ignored.
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                }
                Thread.yield();

                // First slice: loads the map and arrow images, counts the packs flagged with bit
                // 2, sizes the per-slot arrays and sets the build step total.
                if (loadStage < 10)
                {
                    app.loadSprites(2);
                    mapImage = NodeFactory.loadImage(55);
                    // Loads image 66 without keeping the result.
                    NodeFactory.loadImage(66);
                    upImage = NodeFactory.loadImage(59);
                    downImage = NodeFactory.loadImage(60);
                    defaultImage = NodeFactory.loadImage(61);

                    loadedPacks = 0;
                    scanIndex = 0;
                    packsToLoad = 0;
                    for (int i = 0; i < app.packCount; i++)
                    {
                        // packTable stores pairs, id at the even entry and flags at the odd one,
                        // so pack i has its flags at 2i + 1.
                        if ((RaceScreen.packTable[(i << 1) + 1] & 2) != 0)
                        {
                            packsToLoad++;
                        }
                    }

                    int slotCount = app.getVehicleCount();
                    slotNodes = new Node[slotCount][];
                    slotBuilt = new boolean[slotCount];
                    slotDirty = new boolean[slotCount];

                    // Eight shared build steps plus one per vehicle slot.
                    stepCount = slotCount + 8;
                    loadStage = 10;
                }
                else if (loadStage < 60)
                {
                    // Pack slice: loads at most one flagged pack per tick, stepping over unflagged
                    // entries within the same tick.
                    if (waitTicks > 0)
                    {
                        waitTicks -= timeDelta;
                    }
                    else
                    {
                        int checked = 0;
                        while (checked <= 0 && scanIndex < app.packCount)
                        {
                            int packIndex = scanIndex << 1;
                            int packId = (int) RaceScreen.packTable[packIndex];
                            long flags = RaceScreen.packTable[packIndex + 1];
                            boolean skipped = false;

                            if ((flags & 2) != 0)
                            {
                                // A failed load leaves scanIndex in place, so the loop retries the
                                // same pack before moving on.
                                if (Resources.loadPack(resLoader, packId))
                                {
                                    checked++;
                                    loadedPacks++;
                                }
                                else
                                    skipped = true;
                            }
                            if (!skipped)
                            {
                                scanIndex++;
                                waitTicks = 0;
                            }
                        }
                        if (packsToLoad > 0)
                        {
                            // Progress covers 10 to 60 in proportion; 3 of 4 packs gives 10 + 150
                            // / 4 = 47, and with no flagged packs the stage jumps straight to 60.
                            loadStage = 10 + loadedPacks * 50 / packsToLoad;
                        }
                        else
                        {
                            loadStage = 60;
                        }
                    }
                }
                else if (loadStage < 95)
                {
                    // Build slice: one build step per tick, so progress advances evenly from 60
                    // toward 95.
                    switch (buildStep)
                    {
                        case 0:
                            resLoader.loadTexture(67);
                            break;
                        case 1:
                            break;
                        case 2:
                            // Steps 2 to 5 load node groups into the loader before any vehicle is
                            // built.
                            resLoader.loadGroup(58, 2);
                            break;
                        case 3:
                            resLoader.loadGroup(64, 2);
                            break;
                        case 4:
                            resLoader.loadGroup(3, 1);
                            break;
                        case 5:
                            resLoader.loadGroup(2, 1);
                            break;
                        case 6:
                            // Step 6 builds the shadow and light bar nodes that every vehicle
                            // shares, both with texture 67 and render flags 8.
                            Image2D effectTexture = resLoader.loadTexture(67);
                            Node shadow = resLoader.loadNode(1293);
                            Node lightBar = resLoader.loadNode(1282);
                            RaceScreen.applyTexture(shadow, effectTexture);
                            RaceScreen.applyRenderFlags(shadow, 8);
                            shadowNode = shadow;
                            RaceScreen.applyTexture(lightBar, effectTexture);
                            RaceScreen.applyRenderFlags(lightBar, 8);
                            lightBarNode = lightBar;
                            break;
                        case 7:
                            // The mirror scale flips x and y for the reflected pass; the flip
                            // rotation is applied to node 24 during that pass.
                            mirrorTransform = new Transform();
                            mirrorTransform.postScale(-1, -1, 1);
                            flipTransform = new Transform();
                            flipTransform.postRotate(180, 0, 1, 0);
                            break;
                        default:
                            // Steps from 8 on build one slot each; a vehicle not marked special
                            // gets a null node array.
                            int slotIdx = buildStep - 8;
                            Node[] slot = null;

                            if (app.isSpecialVehicle(slotIdx))
                            {
                                // The skin depends on the current cop mode, which is why slotBuilt
                                // records that mode for showSlot.
                                int skinId = app.selectVehicleSkin(slotIdx, app.isCopMode());
                                Image2D skinTexture = resLoader.loadTexture(skinId);
                                Node bodyNode = resLoader.loadNode(app.getVehicleModel(slotIdx));
                                Node wheelNode = resLoader.loadNode(app.getVehicleWheels(slotIdx));
                                Node extraNode = resLoader.loadNode(app.getVehicleExtra(slotIdx));
                                RaceScreen.applyTexture(bodyNode, skinTexture);
                                RaceScreen.applyTexture(wheelNode, skinTexture);
                                // The extra node is optional and takes the shared texture 67
                                // rather than the skin.
                                if (extraNode != null)
                                    RaceScreen.applyTexture(extraNode, resLoader.loadTexture(67));
                                slot = app.buildVehicle(slotIdx, bodyNode, wheelNode, extraNode, null, null, null, null,
                                        shadowNode, lightBarNode, null, false);
                            }
                            slotNodes[slotIdx] = slot;
                            slotDirty[slotIdx] = false;
                            slotBuilt[slotIdx] = app.isCopMode();
                            break;
                    }
                    buildStep++;
                    // Maps steps onto 60 to 95; with 20 steps, after step 10 the stage is 60 + 350
                    // / 20 = 77, and the last step gives exactly 95.
                    loadStage = 60 + 35 * buildStep / stepCount;
                    if (buildStep == stepCount)
                        loadStage = 95;
                }
                else if (loadStage < 100)
                {
                    // Frees loader groups that are not kept, then marks loading complete.
                    app.freeGroup(4);
                    app.freeGroup(5);
                    app.freeGroup(6);
                    app.freeGroup(1);
                    loadStage = 100;
                }
                else if (loadStage >= 100)
                {

                    // Final slice: creates the view, camera, World and pose arrays, then chooses
                    // the state that follows loading.
                    viewWidth = width;
                    viewHeight = height;
                    // Width over height, both scaled up by 16 bits before MathUtil.div.
                    viewAngle = MathUtil.div(viewWidth << 16, viewHeight << 16);

                    camera = new Camera();
                    RaceScreen.setCameraPerspective(camera, 3276800, viewAngle, 65536, 1310720);

                    scene = new World();
                    scene.addChild(camera);
                    scene.setActiveCamera(camera);

                    Background bg = new Background();
                    // The World background clears depth but not colour, so what was drawn before a
                    // render stays behind the model.
                    bg.setColorClearEnable(false);
                    bg.setDepthClearEnable(true);
                    scene.setBackground(bg);

                    phase = 0;
                    cameraTransform = new Transform();
                    currentPose = new int[6];
                    transitioning = false;
                    // Starts at the standard pose with no blend running.
                    System.arraycopy(poseTable[POSE_STD], 0, currentPose, 0, currentPose.length);

                    fromPose = new int[6];
                    toPose = new int[6];
                    blendTime = 0;
                    app.createBackground();

                    // Resets column 3 of the state machine entry for state 9.
                    int nodeIdx = stateMachine.indexOf(9);
                    stateMachine.entries[nodeIdx][3] = 0;

                    // Career and quick race return to a stored state, or 26 when none is stored;
                    // otherwise a first start goes to state 5 and any other start to the menu
                    // state from getNextState.
                    if (app.isCareerMode() || app.isQuickRace())
                    {
                        int returnState = this.app.getReturnState();
                        if (returnState == -1)
                            returnState = 26;
                        this.stateMachine.setState(returnState);
                    }
                    else if (this.app.consumeFirstStart())
                    {
                        this.stateMachine.setState(5);
                    }
                    else
                    {
                        this.stateMachine.setState(getNextState());
                    }
                }
                break;

            default:
                // Any other state keeps input enabled, undoing the restrictions set by the view
                // and map states.
                inputListener.setEnabled(true);
                break;
        }
    }

    public final void paintScene(Graphics graphics)
    {
        // The state machine paints the whole screen.
        stateMachine.paint(graphics, 0, 0, width, height);
    }

    /**
     * Starts a PAN_STEP_TIME pan from the live camera position, so redirecting mid-pan causes no
     * jump.
     */
    private void setMoveTarget(int slot)
    {
        fromX = cameraX;
        fromY = cameraY;
        toX = app.getLocationX(slot);
        toY = app.getLocationY(slot);
        moveDuration = PAN_STEP_TIME;
        moveElapsed = 0;
    }

    // ── Input Handling ──
    public final void enterState(int state)
    {
        // Per-state setup run when the state machine enters a state; states not listed need none.
        switch (state)
        {
            case 6:
                app.invalidateBackdrop();
                return;
            case 7:
            case 8:
                // Menu states stop strings and start music track 1, which resume later replays.
                strings.stop();
                musicTrack = 1;
                app.playMusic(musicTrack);
                return;
            case 4:
                app.unloadSprites(8);
                return;
            case 10:
                // Picks the slot to show: the player car if set, else the last choice once a
                // career has started, else slot 0; the pose snaps to standard without blending.
                if (app.getPlayerCar() != -1)
                {
                    showSlot(app.getPlayerCar());
                }
                else
                {
                    if (RaceScreen.isCareerStarted())
                    {
                        showSlot(RaceScreen.getLastChoice());
                    }
                    else
                    {
                        showSlot(0);
                    }
                }
                setPose(POSE_STD, true);
                return;
            case 11:
                return;
            case 27:
                showSlot(RaceScreen.getLastChoice());
                setPose(POSE_STD, true);
                // Clears the part highlight, so meters show no selected part.
                selectedPart = -1;
                return;
            case 35:
                showSlot(RaceScreen.getLastChoice());
                return;
            case 28:
                musicTrack = 1;
                app.playMusic(musicTrack);

                // Event 24 is set up as a race in mode 3 with event 0; selectedIndex is then
                // replaced by app.selectedEvent.
                selectedIndex = app.getCurrentEvent();
                if (selectedIndex == 24)
                {
                    selectedIndex = 0;
                    app.setupRace(3, 0);
                }
                selectedIndex = app.selectedEvent;
                // Setting from equal to to with the timer already elapsed puts the map at the
                // location with no visible pan.
                toX = app.getLocationX(selectedIndex);
                toY = app.getLocationY(selectedIndex);
                fromX = toX;
                fromY = toY;
                moveDuration = PAN_STEP_TIME;
                moveElapsed = PAN_STEP_TIME;
                routing = false;
                returning = false;

                app.setBannersEnabled(true);
                return;
        }
    }

    public final void keyReleased(int i)
    {
    }

    /**
     * State 23 immediately moves on to the menu state; help pages are then chosen by the state in
     * effect after that change.
     */
    public final void showState(int state)
    {
        StateMachine sm = stateMachine;
        switch (sm.currentState)
        {
            case 23:
                sm.setState(getNextState());
                app.setMenuOpen(true);
                break;
        }

        switch (sm.currentState)
        {
            case 26:
                openHelpPage(3);
                break;
            case 28:
                openHelpPage(4);
                break;
            case 30:
                openHelpPage(6);
                break;
        }

        // States known to the state machine start a passive message timer, which drives the blink
        // in canPerformAction.
        if (sm.indexOf(state) != -1)
        {
            startMessageTimer(false);
        }
    }

    /**
     * Second half of moveCursor's switch: the slot changes here, between transitions, and the
     * incoming transition (10 or 8) matches the direction.
     */
    public final void endTransition()
    {
        if (pendingTarget != -1)
        {
            showSlot(pendingTarget);
            if (pendingDelta > 0)
                stateMachine.playTransition(10);
            else
                stateMachine.playTransition(8);
            pendingTarget = -1;
        }
    }

    /**
     * Returns -5 while the state machine is busy, -1 for commands 2, 3, 5, 54 and 55, and -3 for
     * the rest.
     */
    public final int checkCommand(int command)
    {
        int action;

        if (stateMachine.isBusy())
            return -5;

        switch (command)
        {
            case 2:
            case 3:
            case 5:
            case 54:
            case 55:
                action = -1;
                break;
            default:
                action = -3;
                break;
        }
        return action;
    }

    public final boolean isMessageActive()
    {
        return messageActive;
    }

    public final void showMessage()
    {
        // Starts an active message, which tick closes through closeMessage after MSG_VISIBLE_TIME.
        startMessageTimer(true);
    }

    // ── Pose Animation ──
    private void setPose(int pose, boolean immediate)
    {
        // Immediate: copies the row and stops any blend. Otherwise a blend starts only if the pose
        // differs; asking again for the same pose changes nothing.
        if (immediate)
        {
            transitioning = false;
            System.arraycopy(poseTable[pose], 0, currentPose, 0, currentPose.length);
            phase = 0;
        }
        else if (poseIndex != pose)
        {
            transitioning = true;
            blendTime = 0;
            System.arraycopy(poseTable[pose], 0, toPose, 0, toPose.length);
            // Blending starts from currentPose as it stands, so an interrupted blend continues
            // smoothly from its current values.
            System.arraycopy(currentPose, 0, fromPose, 0, fromPose.length);
            phase = 0;
        }
        // Recorded in both cases, so idle motion after the blend rotates the new row.
        poseIndex = pose;
    }

    private void animatePose(int timeDelta)
    {
        if (transitioning)
        {
            blendTime += timeDelta;
            // Blend fraction t and its complement sum to 65536, so each value is a weighted mix;
            // at 200 of 400 each is halfway between from and to.
            int t = MathUtil.ratio(0, POSE_BLEND_TIME, blendTime);
            int inv = 65536 - t;
            int n = currentPose.length;
            for (int i = 0; i < n; i++)
            {
                currentPose[i] = MathUtil.multiply(toPose[i], t) + MathUtil.multiply(fromPose[i], inv);
            }
            // When the blend ends, the next call takes the idle branch, which starts from the base
            // row at phase 0.
            if (blendTime >= POSE_BLEND_TIME)
            {
                transitioning = false;
            }
        }
        else
        {
            // Idle motion: rotate the current pose's first and second value pairs by the phase
            phase = MathUtil.wrapAngle(phase + MathUtil.multiply(19660, timeDelta << 6));
            // Idle motion: rotates the (0,2) and (3,5) pairs of the base row by phase and keeps
            // values 1 and 4, so both points turn about the vertical axis.
            int[] base = poseTable[poseIndex];
            int[] s = scratch;
            MathUtil.rotate(base[0], base[2], s, phase);
            currentPose[0] = s[0];
            currentPose[1] = base[1];
            currentPose[2] = s[1];
            MathUtil.rotate(base[3], base[5], s, phase);
            currentPose[3] = s[0];
            currentPose[4] = base[4];
            currentPose[5] = s[1];
        }
        // Each value is shifted left 3 (multiplied by 8) before building the camera transform.
        RaceScreen.lookAt(cameraTransform, currentPose[0] << 3, currentPose[1] << 3, currentPose[2] << 3,
                currentPose[3] << 3, currentPose[4] << 3, currentPose[5] << 3);

        // The first call sets frameToggle and the second sets firstFrameDone, so the vehicle is
        // drawn only after two pose updates.
        if (frameToggle)
        {
            firstFrameDone = true;
            frameToggle = false;
        }
        else if (!firstFrameDone)
        {
            frameToggle = true;
        }
    }

    private void showSlot(int slot)
    {
        // -1 means the last chosen vehicle.
        if (slot == -1)
        {
            slot = RaceScreen.getLastChoice();
        }
        // Returns early when the slot is already shown and its textures match the current cop
        // mode.
        boolean modeChanged = (slotBuilt[slot] != this.app.isCopMode());
        if (slot == currentSlot && !modeChanged)
        {
            return;
        }
        // Drops pending input so a key held during the switch is not applied to the new vehicle.
        inputListener.clear();
        NodeFactory resLoader = app.getNodeFactory();

        // Expects slotNodes[slot] to have been built, which happens only for special vehicles in
        // the loading steps.
        Node[] nodes = slotNodes[slot];
        // Retextures when the slot is dirty or was built for the other mode; five nodes take the
        // skin chosen for the current mode.
        boolean modeMismatch = (slotDirty[slot] || slotBuilt[slot] != app.isCopMode());

        // Reapply mode-specific textures
        if (modeMismatch)
        {
            int modeTex = app.selectVehicleSkin(slot, app.isCopMode());
            Image2D modeImage = resLoader.loadTexture(modeTex);
            RaceScreen.applyTexture(nodes[5], modeImage);
            RaceScreen.applyTexture(nodes[11], modeImage);
            RaceScreen.applyTexture(nodes[8], modeImage);
            RaceScreen.applyTexture(nodes[10], modeImage);
            RaceScreen.applyTexture(nodes[9], modeImage);
            slotDirty[slot] = false;
            slotBuilt[slot] = app.isCopMode();
        }

        // Swaps the root in the World, so only one vehicle is ever attached to the scene.
        if (currentNodes != null && currentNodes[0] != null)
        {
            scene.removeChild(currentNodes[0]);
        }

        scene.addChild(nodes[0]);
        // Resets node 1 to unit scale.
        nodes[1].setScale(1, 1, 1);

        currentNodes = nodes;
        if (currentNodes[6] != null)
        {
            currentNodes[6].setRenderingEnable(true);
        }

        if (currentNodes[24] != null)
        {
            // Node 24 is visible only in cop mode.
            currentNodes[24].setRenderingEnable(app.isCopMode());
        }

        // Recorded last, so the early return above compares with the slot actually shown.
        currentSlot = (byte) slot;
    }

    private void selectEvent(int event, int mode)
    {
        // Stores the event and sets up the race; callers pass mode 3 for map choices, 2 for random
        // events and 1 for event 24.
        selectedIndex = event;
        app.setupRace(mode, selectedIndex);
    }

    private void commitSelection()
    {
        app.selectEventCar(selectedIndex);
    }

    /**
     * A pending notification takes priority: it opens or replaces dialog 33, copies the text into
     * textBuffer and returns true. Otherwise any new events start a route animation, and new
     * events are cleared in either case.
     */
    private boolean showNotification()
    {
        TextBuffer message;
        if ((message = app.nextNotification()) != null)
        {
            if (messageShown)
            {
                stateMachine.replaceDialog(33);
            }
            else
            {
                stateMachine.openDialog(33);
            }
            textBuffer.setLength(0);
            textBuffer.append(message);
            messageShown = true;
            return true;
        }
        int[] nextRoute;
        if ((nextRoute = app.getNewEvents()) != null)
        {
            // Starts the route with a pan to its first waypoint; tick carries it on from there.
            routing = true;
            routeIndex = 0;
            route = nextRoute;
            setMoveTarget(route[0]);
        }
        app.clearNewEvents();
        return false;
    }

    /**
     * Notifications come first; otherwise each help page is shown once, in dialog 34 with text
     * 101.
     */
    private void openHelpPage(int page)
    {
        if (showNotification())
            return;
        if (RaceScreen.isPageSeen(page))
            return;
        app.markPageSeen(page);
        stateMachine.openDialog(34);
        textBuffer.setLength(0);
        textBuffer.append(strings.getText(101));
    }

    /**
     * Walks step enabled achievements around a ring of 26, negative for backward; returns the
     * start index if a walk comes back to it. From 25, step 1 gives 0; from 0, step -1 gives -1 %
     * 26 = -1, corrected to 25.
     */
    private static int stepAchievement(int index, int step)
    {
        int dir = MathUtil.sign(step);
        int steps = Math.abs(step);
        int achievement = index;
        while (steps > 0)
        {
            do
            {
                achievement = (achievement + dir) % 26;
                if (achievement < 0)
                    achievement = 25;
            }
            while (index != achievement && !RaceScreen.isAchievementEnabled(1 << achievement));
            // Coming back to the start means no other achievement is enabled, so the start is
            // returned.
            if (index == achievement)
                return achievement;
            steps--;
        }
        return achievement;
    }

    // ── Menu Text ──
    public final TextBuffer buildText(int code)
    {
        // Every code builds into the shared strings buffer or returns a ready text; code 4 is
        // answered before the range checks.
        TextBuffer tb = this.strings.getBuffer();

        if (code == 4)
        {
            app.formatMoney(RaceScreen.getCredits(), tb);
            return tb;
        }

        // Event flag icons (34-57)
        if (code >= 34 && code <= 57)
        {
            // Codes 34 to 57 map to the flag icons of events 0 to 23.
            RaceScreen.appendFlagIcons(RaceScreen.getEventFlags(code - 34), tb);
            return tb;
        }
        // Location type labels (10-33)
        if (code >= 10 && code <= 33)
        {
            // Codes 10 to 33 map to events 0 to 23; a closed event shows text 118 instead of its
            // type name.
            int event = code - 10;
            if (!app.isEventOpen(event))
            {
                return this.strings.getText(118);
            }
            return this.strings.getText(RaceScreen.getEventTypeName(app.getEventType(event)));
        }
        switch (code)
        {
            case 4:
                app.formatMoney(RaceScreen.getCredits(), tb);
                return tb;
            case 5:
                app.formatMoney(app.getResaleValue(currentSlot), tb);
                return tb;
            case 8:
                app.formatNumber(app.getCareerScore(), true, tb);
                return tb;
            case 58:
                app.formatNumber(RaceScreen.getTotalTime(), true, tb);
                return tb;
            case 63:
            case 96:
                return app.getStateTitle(stateMachine.currentState);
            case 65:
            case 66:
                return strings.appendStatus(tb);
            case 67:
                return RaceScreen.buildPercentBar(loadStage, tb);

            // Part levels
            case 79:
                // Codes 79 to 82 show a meter for parts 0 to 3 with a maximum of 4, highlighted
                // when that part is selected.
                byte level0 = RaceScreen.getUpgradeLevel(currentSlot, 0);
                app.buildMeter(level0, 4, selectedPart == 0, tb);
                return tb;
            case 80:
                byte level1 = RaceScreen.getUpgradeLevel(currentSlot, 1);
                app.buildMeter(level1, 4, selectedPart == 1, tb);
                return tb;
            case 81:
                byte level2 = RaceScreen.getUpgradeLevel(currentSlot, 2);
                app.buildMeter(level2, 4, selectedPart == 2, tb);
                return tb;
            case 82:
                byte level3 = RaceScreen.getUpgradeLevel(currentSlot, 3);
                app.buildMeter(level3, 4, selectedPart == 3, tb);
                return tb;

            case 83:
                // Shows the cost of the next level of the selected part, e.g. level 2 shows the
                // price of level 3; at level 4 it shows text 6.
                byte level = RaceScreen.getUpgradeLevel(currentSlot, selectedPart);
                if (level < 4)
                    app.formatMoney(app.upgradeCost(currentSlot, selectedPart, level + 1), tb);
                else if (level >= 4)
                    return strings.getText(6);
                return tb;
            case 95:
                app.formatMoney(app.getVehicleBaseValue(currentSlot), tb);
                return tb;

            case 98:
            case 99:
                // Returns the notification or help text copied in by showNotification or
                // openHelpPage.
                return textBuffer;

            case 114:
                // An owned vehicle shows its name; any other shows text 118 with its position,
                // e.g. slot 2 of 7 gives "<text> 3/7".
                if (app.isVehicleOwned(currentSlot))
                    return strings.getText(app.getVehicleName(currentSlot));
                tb.append(strings.getText(118));
                tb.append(" ");
                tb.append(currentSlot + 1);
                tb.append("/");
                tb.append(app.countSpecialVehicles());
                return tb;
            case 117:
                return MessageFactory.getLanguageName(0);
            case 118:
                return MessageFactory.getLanguageName(1);
            case 119:
                return MessageFactory.getLanguageName(2);
            case 120:
                return MessageFactory.getLanguageName(3);
            case 121:
                return MessageFactory.getLanguageName(4);
            case 129:
                return tb;
            case 160:
                return app.getAchievementName(cursorAchievement);
            // When isImperialUnits is false, achievements 7, 15 and 18 use texts 136, 153 and 160
            // instead of the default description.
            case 161:
                if (RaceScreen.isImperialUnits())
                    return app.getAchievementDescription(cursorAchievement);
                switch (cursorAchievement)
                {
                    case 7:
                        return strings.getText(136);
                    case 15:
                        return strings.getText(153);
                    case 18:
                        return strings.getText(160);
                    default:
                        return app.getAchievementDescription(cursorAchievement);
                }
            // Codes 163 to 167 name the carousel entries two back to two ahead, stepping over
            // achievements that are not enabled.
            case 163:
                return app.getAchievementName(stepAchievement(cursorAchievement, -2));
            case 164:
                return app.getAchievementName(stepAchievement(cursorAchievement, -1));
            case 165:
                return app.getAchievementName(cursorAchievement);
            case 166:
                return app.getAchievementName(stepAchievement(cursorAchievement, 1));
            case 167:
                return app.getAchievementName(stepAchievement(cursorAchievement, 2));
            case 170:
                if (app.isVehicleOwned(currentSlot))
                    return tb.append("");
                return strings.getText(118);
            case 181:
                if (app.isVehicleOwned(currentSlot))
                {
                    tb.append(strings.getText(197));
                    tb.append(" :");
                    return tb;
                }
                return tb.append("");
            case 182:
                if (app.isVehicleOwned(currentSlot))
                {
                    // Uses the limit of the highest gear, shifted right 12, then converted for
                    // display.
                    tb.append(RaceScreen.convertDistance(
                            app.getGearLimit(currentSlot, (byte) (app.getGearCount(currentSlot) - 1)) >> 12));
                    tb.append(" ");
                    if (RaceScreen.isImperialUnits())
                        strings.showText(strings.getText(220));
                    else
                        strings.showText(strings.getText(221));
                    return tb;
                }
                return tb.append("");
            case 183:
                if (app.isVehicleOwned(currentSlot))
                {
                    tb.append(strings.getText(78));
                    tb.append(" :");
                    return tb;
                }
                return tb.append("");
        }

        // Codes not handled here fall back to the app's shared menu text.
        return app.getMenuText(code, tb);

    }

    private void startMessageTimer(boolean active)
    {
        // Restarts the full display time and sets whether expiry closes the message.
        messageTimer = MSG_VISIBLE_TIME;
        messageActive = active;
    }

    // ── Menu Availability ──
    public final int canPerformAction(int action)
    {
        // Returns -1 to disable an action and 0 to allow it. isAvailable returns true for 1 and
        // 19, so actions 1 and 3 are always disabled, and action 2 is disabled while the menu is
        // active.
        boolean disabled = false;
        switch (action)
        {
            case 1:
                if (isAvailable(1))
                    disabled = true;
                break;
            case 2:
                if (isAvailable(3))
                    disabled = true;
                break;
            case 3:
                if (isAvailable(19))
                    disabled = true;
                break;
            case 18:
                // Scroll actions are disabled when strings cannot scroll any further that way.
                if (!strings.canScroll(-1))
                    disabled = true;
                break;
            case 19:
                if (!strings.canScroll(1))
                    disabled = true;
                break;
            case 23:
            case 24:
                // Switching vehicles needs more than one vehicle id.
                if (!hasMultipleSlots())
                    disabled = true;
                break;
            case 22:
                boolean allowed;
                // While the timer runs, action 22 toggles every 100: at 550, 550 / 100 = 5 is odd
                // so it is off, and at 450 it is on. Afterwards it is off only while a known state
                // is busy.
                if (messageTimer > 0)
                {
                    // Blink while the message timer runs
                    allowed = (messageTimer / 100 % 2) == 0;
                }
                else
                {
                    int state = stateMachine.currentState;
                    allowed = !(stateMachine.indexOf(state) != -1 && stateMachine.isBusy());
                }
                if (!allowed)
                    disabled = true;
                break;
        }
        return disabled ? -1 : 0;
    }

    // ── Rendering ──
    public final void paintLayer(Graphics g, int layerId, int x, int y, int w, int h)
    {
        // Draws the layer chosen by id in the region given; x and y are the top left corner and w
        // and h the right and bottom edges, as the clip computation shows.
        switch (layerId)
        {
            case 3: // map background
            {
                // Puts the map point at cameraX, cameraY in the centre of the region; with x 0, w
                // 240 and cameraX 300, originX is 120 - 300 = -180.
                int originX = ((w - x) >> 1) + x - cameraX;
                int originY = ((h - y) >> 1) + y - cameraY;
                g.setClip(x, y, w - x, h - y);
                g.drawImage(mapImage, originX, originY, Graphics.TOP | Graphics.LEFT);

                // One 8 by 8 marker per location, offset by 4 so it is centred on the location
                // point.
                for (int i = 0; i < 24; i++)
                {
                    boolean greyed;
                    int dstX = originX + app.getLocationX(i) - 4;
                    int dstY = originY + app.getLocationY(i) - 4;
                    // Closed events are grey. During a route, waypoints not yet reached are grey,
                    // and the current one is grey while the map pans toward it and blinks every
                    // 200 during the pause.
                    if (!app.isEventOpen(i))
                    {
                        greyed = true;
                    }
                    else if (routing)
                    {
                        greyed = false;
                        for (int s = routeIndex + 1; s < route.length; s++)
                        {
                            if (route[s] == i)
                            {
                                greyed = true;
                                break;
                            }
                        }
                        if (!greyed && route[routeIndex] == i)
                        {
                            greyed = !returning || moveElapsed / 200 % 2 != 0;
                        }
                    }
                    else if (routeIndex == 0)
                    {
                        // Before any route has started, new events stay grey until
                        // showNotification starts the route that reveals them.
                        greyed = false;
                        int[] newEvents = app.getNewEvents();
                        if (newEvents != null)
                        {
                            for (int s = 0; s < newEvents.length; s++)
                            {
                                if (newEvents[s] == i)
                                {
                                    greyed = true;
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        greyed = false;
                    }

                    // Grey for hidden or closed, blue for chase events, green for the rest.
                    int tileColor = greyed ? 0x848484 : app.isChaseEvent(i) ? 0x1138FF : 0x00FF00;
                    g.setColor(tileColor);
                    // Four lines draw the outline with its corners left open.
                    g.drawLine(dstX + 1, dstY, dstX + 6, dstY);
                    g.drawLine(dstX + 1, dstY + 7, dstX + 6, dstY + 7);
                    g.drawLine(dstX, dstY + 1, dstX, dstY + 6);
                    g.drawLine(dstX + 7, dstY + 1, dstX + 7, dstY + 6);

                    // A completed event gets a filled square with a black ring; any other event is
                    // filled black inside the outline.
                    if (app.isEventCompleted(i))
                    {
                        g.fillRect(dstX + 2, dstY + 2, 4, 4);
                        g.setColor(0);
                        g.drawRect(dstX + 1, dstY + 1, 5, 5);
                    }
                    else
                    {
                        g.setColor(0);
                        g.fillRect(dstX + 1, dstY + 1, 6, 6);
                    }
                }
                // Restores the full-screen clip for the layers that follow.
                g.setClip(0, 0, width, height);
                break;
            }
            case 4:
            {
                // Picks the arrow image for the current event: 38 and 39 choose the two arrows,
                // any other value the default image.
                int arrow = app.getMapArrow(app.getCurrentEvent());
                if (arrow == 38)
                    g.drawImage(upImage, x, y, Graphics.TOP | Graphics.LEFT);
                else if (arrow == 39)
                    g.drawImage(downImage, x, y, Graphics.TOP | Graphics.LEFT);
                else
                    g.drawImage(defaultImage, x, y, Graphics.TOP | Graphics.LEFT);
                break;
            }
            // Frames 21 and 26 are drawn by strings in the given region.
            case 5:
                strings.drawFrame(x, y, w, h, 21);
                break;
            case 6:
                strings.drawFrame(x, y, w, h, 26);
                break;
            case 1:
                app.drawRankChart(g, x, y, w, h);
                break;
        }
    }

    public final void paintOverlay(Graphics g, int overlayId, int posX, int posY)
    {
        switch (overlayId)
        {
            // Fills black, then renders two passes of the same World, each after renderBackground:
            // a mirrored pass first, then the normal one.
            case 2: // 3D view overlay
            {
                int w = viewWidth, h = viewHeight;
                Graphics3D g3d = app.getGraphics3D();
                UiPainter.setColor(g, 0);
                g.fillRect(0, 0, width, height);
                try
                {
                    // M3G needs each bindTarget paired with releaseTarget, so the release sits in
                    // finally and runs even if rendering throws.
                    g3d.bindTarget(g);
                    g3d.setViewport(0, 0, w, h);
                    // The perspective is reapplied every frame with the stored view angle.
                    RaceScreen.setCameraPerspective(camera, 3276800, viewAngle, 65536, 1310720);
                    g3d.setCamera(camera, cameraTransform);
                    app.renderBackground(g3d);
                    camera.setTransform(cameraTransform);
                    // Mirrored pass
                    if (app.isVehicleOwned(currentSlot) && firstFrameDone)
                    {
                        // Mirrored pass: the root takes the mirror transform, node 12 is hidden
                        // and node 24 is flipped; node 24's transform is reset right after.
                        currentNodes[0].setRenderingEnable(true);
                        currentNodes[7].setRenderingEnable(true);
                        currentNodes[4].setRenderingEnable(true);
                        currentNodes[12].setRenderingEnable(false);
                        if (currentNodes[24] != null)
                            currentNodes[24].setTransform(flipTransform);
                        currentNodes[0].setTransform(mirrorTransform);
                        g3d.render(scene);
                        if (currentNodes[24] != null)
                            currentNodes[24].setTransform(null);
                    }
                    // Rendering the World clears depth again through its Background, so the normal
                    // pass is not hidden by the mirrored one.
                    app.renderBackground(g3d);
                    camera.setTransform(cameraTransform);
                    // Normal pass
                    if (app.isVehicleOwned(currentSlot) && firstFrameDone)
                    {
                        // Normal pass: clears the root transform and shows node 12 again.
                        currentNodes[0].setRenderingEnable(true);
                        currentNodes[7].setRenderingEnable(true);
                        currentNodes[4].setRenderingEnable(true);
                        currentNodes[12].setRenderingEnable(true);
                        currentNodes[0].setTransform(null);
                        g3d.render(scene);
                    }
                }
                finally
                {
                    g3d.releaseTarget();
                }
                break;
            }
            case 3: // top instruction
                app.drawBackdrop(g, true);
                break;
            case 19:
            {
                // Icon (3, 0) is drawn only when the current event is not open.
                if (app.isEventOpen(app.getCurrentEvent()))
                    break;
                UiPainter.drawIcon(g, 3, 0, posX, posY);
                break;
            }
            case 22: // current achievement
            {
                // Earned achievements whose bit is set in the mask 0x480600 use icon variant 2,
                // other earned ones variant 1, and unearned ones variant 0.
                if (app.isAchievementEarned(1 << cursorAchievement))
                {
                    if ((0x480600 & 1 << cursorAchievement) == 0)
                        UiPainter.drawIcon(g, 6, 1, posX, posY);
                    else
                        UiPainter.drawIcon(g, 6, 2, posX, posY);
                }
                else
                    UiPainter.drawIcon(g, 6, 0, posX, posY);
                break;
            }
            case 25: // -1 achievement
                // Plain neighbour around the ring of 26: index 0 gives 25. These neighbours do not
                // skip disabled achievements.
                int previous = cursorAchievement - 1;
                if (previous < 0) previous += 26;
                if (app.isAchievementEarned(1 << previous))
                {
                    if ((0x480600 & 1 << previous) == 0)
                        UiPainter.drawIcon(g, 7, 1, posX, posY);
                    else
                        UiPainter.drawIcon(g, 7, 2, posX, posY);
                }
                else
                    UiPainter.drawIcon(g, 7, 0, posX, posY);
                break;
            case 26: // current achievement icon
            {
                if (app.isAchievementEarned(1 << cursorAchievement))
                {
                    if ((0x480600 & 1 << cursorAchievement) == 0)
                        UiPainter.drawIcon(g, 7, 1, posX, posY);
                    else
                        UiPainter.drawIcon(g, 7, 2, posX, posY);
                }
                else
                    UiPainter.drawIcon(g, 7, 0, posX, posY);
                break;
            }
            case 24: // -2 achievement
            {
                // Two back around the ring: index 1 gives -1, corrected to 25.
                int secondPrevious = cursorAchievement - 2;
                if (secondPrevious < 0) secondPrevious += 26;
                if (app.isAchievementEarned(1 << secondPrevious))
                {
                    if ((0x480600 & 1 << secondPrevious) == 0)
                        UiPainter.drawIcon(g, 7, 1, posX, posY);
                    else
                        UiPainter.drawIcon(g, 7, 2, posX, posY);
                }
                else
                    UiPainter.drawIcon(g, 7, 0, posX, posY);
                break;
            }
            case 27: // +1 achievement
            {
                // Index 25 gives 26, corrected to 0.
                int next = cursorAchievement + 1;
                if (next >= 26) next -= 26;
                if (app.isAchievementEarned(1 << next))
                {
                    if ((0x480600 & 1 << next) == 0)
                        UiPainter.drawIcon(g, 7, 1, posX, posY);
                    else
                        UiPainter.drawIcon(g, 7, 2, posX, posY);
                }
                else
                    UiPainter.drawIcon(g, 7, 0, posX, posY);
                break;
            }
            case 28: // +2 achievement
            {
                // Index 24 gives 26, corrected to 0.
                int secondNext = cursorAchievement + 2;
                if (secondNext >= 26) secondNext -= 26;
                if (app.isAchievementEarned(1 << secondNext))
                {
                    if ((0x480600 & 1 << secondNext) == 0)
                        UiPainter.drawIcon(g, 7, 1, posX, posY);
                    else
                        UiPainter.drawIcon(g, 7, 2, posX, posY);
                }
                else
                    UiPainter.drawIcon(g, 7, 0, posX, posY);
                break;
            }
            case 29:
                // Icon (3, 0) marks a vehicle that is not owned.
                if (app.isVehicleOwned(currentSlot))
                    break;
                UiPainter.drawIcon(g, 3, 0, posX, posY);
                break;
            case 30: // rating bar
                // Black frame 25 wide holding 5-wide cells on a 6-pixel pitch; the first cell is
                // always filled and cells 1 to 3 fill when the steering value passes each
                // threshold.
                if (app.isVehicleOwned(currentSlot))
                {
                    int rating = app.getSteering(currentSlot);
                    g.setColor(0);
                    g.fillRect(posX - 1, posY - 1, 25, 5);
                    g.setColor(0x4DAAA5); // filled color
                    g.fillRect(posX, posY, 5, 3);
                    for (int i = 1; i < 4; i++)
                    {
                        switch (i)
                        {
                            case 1:
                                // With a value of 140000 the first two thresholds are passed, so
                                // cells 0, 1 and 2 are filled and cell 3 stays dim.
                                if (rating > 98304)
                                    g.setColor(0x4DAAA5); // filled
                                else
                                    g.setColor(0x4C656D);
                                break;
                            case 2:
                                if (rating > 131072)
                                    g.setColor(0x4DAAA5); // filled
                                else
                                    g.setColor(0x4C656D);
                                break;
                            case 3:
                                if (rating > 163840)
                                    g.setColor(0x4DAAA5); // filled
                                else
                                    g.setColor(0x4C656D);
                                break;
                            case 4:
                                if (rating >= 196608)
                                    g.setColor(0x4DAAA5); // filled
                                else
                                    g.setColor(0x4C656D);
                                break;
                        }
                        // Cell i starts 6i to the right, so four cells end at 23, inside the
                        // frame.
                        g.fillRect(posX + i * 6, posY, 5, 3);
                    }
                }
                break;
        }
    }

    public final boolean isAvailable(int condition)
    {
        // Only condition 3 depends on the menu; every other condition counts as available.
        switch (condition)
        {
            case 3:
                return app.isMenuActive();
            default:
                return true;
        }
    }

    private boolean hasMultipleSlots()
    {
        // More than one vehicle id is needed to cycle vehicles.
        if (app.getVehicleIds().length > 1)
            return true;
        return false;
    }

    private void moveCursor(int direction)
    {
        // Finds the shown slot among the first countSpecialVehicles ids, then steps and wraps;
        // with 5 entries at position 4 and direction +1 the target is 0. If the slot is not found,
        // +1 gives 0 and -1 gives the last entry.
        byte[] slots = app.getVehicleIds();
        int slot = currentSlot;
        int count = app.countSpecialVehicles();
        int target = 0;

        for (; target < count; target++)
        {
            if (slots[target] == slot)
            {
                break;
            }
        }

        if ((target = target + direction) < 0)
        {
            target = count - 1;
        }
        else if (target >= count)
        {
            target = 0;
        }

        // Remember the target and start the transition; the switch happens in endTransition
        if (hasMultipleSlots())
        {
            // Only records the target and plays the outgoing transition (9 or 11); endTransition
            // does the switch.
            pendingTarget = slots[target];
            pendingDelta = direction;
            if (direction > 0)
                stateMachine.playTransition(9);
            else
                stateMachine.playTransition(11);
        }
        // The effect plays even when there is only one vehicle and nothing moves.
        app.playEffect(6);
    }

    private short getNextState()
    {
        // State 7 when the menu is active, otherwise state 8.
        if (app.isMenuActive())
        {
            return 7;
        }
        return 8;
    }

    public final void handleCommand(int command, short param)
    {
        // Dispatches a menu command; param carries a state, language, part or event depending on
        // the command.
        StateMachine sm = stateMachine;
        int startAchievement;
        switch (command)
        {
            case 5:
                // A zero param also cycles the audio mode before going to state 2.
                if (param == 0)
                    app.cycleAudioMode(true);
                sm.setState(2);
                break;
            case 6:
                sm.setState(param);
                break;
            case 7:
                strings.scroll(1);
                app.playEffect(6);
                break;
            case 8:
                strings.scroll(-1);
                app.playEffect(6);
                break;
            case 9:
                sm.setState(getNextState());
                break;
            case 10:
                // With a career under way, command 10 asks through dialog 15; otherwise it runs
                // the same new-career code as command 11.
                if (RaceScreen.isCareerStarted())
                {
                    sm.openDialog(15);
                    break;
                }
                // falls through to 11
            case 11:
                // Resets progress, marks the career started, takes the first unlocked car and
                // saves; dialog 16 replaces dialog 15 if that is open.
                app.initGameState();
                app.markCareerStarted();
                app.setPlayerCar(RaceScreen.getFirstUnlock());
                app.saveProgress();
                if (sm.currentState == 15)
                {
                    sm.replaceDialog(16);
                    break;
                }
                sm.openDialog(16);
                break;
            case 12:
                // Resets progress and sets up event 0 in mode 3 before going to the menu state.
                app.initGameState();
                selectEvent(0, 3);
                app.saveProgress();
                sm.setState(getNextState());
                break;
            case 13:
                app.deactivate();
                break;
            case 14:
                app.cycleAudioMode(true);
                break;
            case 15:
                app.cycleAudioMode(false);
                break;
            case 16:
                app.setSfxEnabled(!RaceScreen.isSfxEnabled());
                break;
            case 17:
                app.setVibrationEnabled(!RaceScreen.isVibrationEnabled());
                break;
            case 18:
                app.setImperialUnits(!RaceScreen.isImperialUnits());
                break;
            case 19:
                // Applies and saves the language; from state 0 the flow moves on to state 1,
                // otherwise to state 11.
                MessageFactory.chooseLanguage(param);
                app.setLanguage(param);
                app.saveSettings();
                if (sm.currentState == 0)
                {
                    sm.setState(1);
                    break;
                }
                sm.setState(11);
                break;
            case 20:
                moveCursor(1);
                break;
            case 21:
                moveCursor(-1);
                break;
            case 22:
                // Only an owned vehicle can be confirmed; it becomes the last choice and the
                // player car before the event is committed.
                if (app.isVehicleOwned(currentSlot))
                {
                    RaceScreen.setLastChoice(currentSlot);
                    app.saveProgress();
                    app.setPlayerCar(RaceScreen.getLastChoice());
                    selectEvent(selectedIndex, 3);
                    commitSelection();
                }
                break;
            case 24:
                sm.setState(27);
                break;
            case 28:
                // The part number also selects a pose row, so the camera blends toward that part.
                selectedPart = (byte) param;
                setPose(selectedPart, false);
                break;
            case 29:
                app.buyUpgrade(currentSlot, selectedPart);
                // closeMode 3 is set after the purchase and when no notification is left.
                sm.closeMode = 3;
                break;
            case 30:
                // Shows the next notification if one is pending; otherwise closes the dialog and
                // resets messageShown so the next one opens fresh.
                if (!showNotification())
                {
                    sm.closeMode = 3;
                    messageShown = false;
                }
                break;
            case 31:
                sm.setState(28);
                break;
            case 32:
                // The intro dialog is offered once; later calls go straight to the target state.
                if (!RaceScreen.isIntroOffered())
                {
                    sm.openDialog(17);
                    RaceScreen.markIntroOffered();
                    break;
                }
                sm.setState(9);
                break;
            case 33:
                if (!RaceScreen.isIntroOffered())
                {
                    sm.openDialog(16);
                    RaceScreen.markIntroOffered();
                    break;
                }
                sm.setState(28);
                break;
            case 34:
                // Sets up event 24 in mode 1 with car 0 outside cop mode; the return state depends
                // on which states the machine holds, checked in order 11, 17, 16.
                app.setPlayerCar(0);
                app.setCopMode(false);
                selectEvent(24, 1);
                if (sm.contains((short) 11))
                {
                    app.setReturnState(11);
                }
                else if (sm.contains((short) 17))
                {
                    app.setReturnState(19);
                }
                else if (sm.contains((short) 16))
                {
                    app.setReturnState(18);
                }
                else
                {
                    app.setReturnState(26);
                }
                commitSelection();
                break;
            case 35:
                // Random event with the shown owned vehicle, returning to the menu state
                // afterwards.
                if (app.isVehicleOwned(currentSlot))
                {
                    app.setPlayerCar(currentSlot);
                    selectEvent(app.pickRandomEvent(), 2);
                    app.setReturnState(getNextState());
                    commitSelection();
                }
                break;
            case 36:
                // Commands 36 and 37 set cop mode before changing state, so the next showSlot sees
                // the new mode.
                app.setCopMode(true);
                sm.setState(param);
                break;
            case 37:
                app.setCopMode(false);
                sm.setState(param);
                break;
            case 42:
                selectEvent(param, 3);
                break;
            case 43:
                app.setPlayerCar(RaceScreen.getLastChoice());
                selectEvent(selectedIndex, 3);
                commitSelection();
                break;
            case 44:
                sm.setState(app.getReturnState());
                break;
            case 48:
                // Map moves are ignored during a route or while the state machine is not idle;
                // each one selects the neighbouring event, stores it in the app and pans there.
                if (!routing && sm.isIdle())
                {
                    selectedIndex = app.getEastOf(selectedIndex);
                    selectEvent(selectedIndex, 3);
                    app.selectedEvent = selectedIndex;
                    setMoveTarget(selectedIndex);
                }
                break;
            case 49:
                if (!routing && sm.isIdle())
                {
                    selectedIndex = app.getWestOf(selectedIndex);
                    selectEvent(selectedIndex, 3);
                    app.selectedEvent = selectedIndex;
                    setMoveTarget(selectedIndex);
                }
                break;
            case 50:
                if (!routing && sm.isIdle())
                {
                    selectedIndex = app.getSouthOf(selectedIndex);
                    selectEvent(selectedIndex, 3);
                    app.selectedEvent = selectedIndex;
                    setMoveTarget(selectedIndex);
                }
                break;
            case 51:
                if (!routing && sm.isIdle())
                {
                    selectedIndex = app.getNorthOf(selectedIndex);
                    selectEvent(selectedIndex, 3);
                    app.selectedEvent = selectedIndex;
                    setMoveTarget(selectedIndex);
                }
                break;
            case 52:
                // Entering an event needs it open and no route running; cop mode follows the chase
                // flag and the current state is stored for the return.
                if (!routing && app.isEventOpen(selectedIndex))
                {
                    selectEvent(selectedIndex, 3);
                    app.setCopMode(app.isChaseEvent(selectedIndex));
                    app.setReturnState(sm.currentState);
                    sm.setState(29);
                    break;
                }
                break;
            case 53:
            case 55:
                app.playEffect(6);
                // Steps the cursor back through the ring of 26, skipping disabled achievements; it
                // stops back at the start if none other is enabled.
                startAchievement = cursorAchievement;
                do
                {
                    cursorAchievement--;
                    if (cursorAchievement < 0) cursorAchievement = 25;
                }
                while (startAchievement != cursorAchievement && !RaceScreen.isAchievementEnabled(1 << cursorAchievement));
                break;
            case 54:
            case 56:
                app.playEffect(6);
                // Same as above, but forward; 25 wraps to 0.
                startAchievement = cursorAchievement;
                do
                {
                    cursorAchievement++;
                    if (cursorAchievement >= 26) cursorAchievement = 0;
                }
                while (startAchievement != cursorAchievement && !RaceScreen.isAchievementEnabled(1 << cursorAchievement));
                break;
        }
    }
}
