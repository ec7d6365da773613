/*
 * Runs a lobby applet that loads its graphics and sounds and then animates avatars on a palette
 * buffer. init draws a loading meter on an offscreen 485x330 image. The thread that start launches
 * loads images, a raw backdrop, sprite bytes and sounds, then loops about every 95 ms redrawing a
 * 324x330 palette buffer. Handler methods parse strings whose integers are five 7-bit chars; those
 * that change avatars only queue entries in a 64-slot ring, which processAvatars drains on the
 * animation thread before stepping and drawing each per-level linked list of avatars. Outgoing
 * requests are char arrays passed through sendToRoom to the Room object, mouse moves and presses
 * drive three buttons and avatar selection, and update only copies the offscreen image to the
 * screen.
 */
package bramezo;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.DataInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Random;

///////////////////////////////////////////////////////////
//////   Main program (Runnable, extends Applet)   ////////
///////////////////////////////////////////////////////////
public final class Lobby extends Applet implements Runnable, MouseListener, MouseMotionListener
{
   // VERSION IDENTIFIER ////////////////////////
   final int VERSION = 1;
   /////////////////////////////////////////////
   
   /////////////////////////////////////////////
   /////  MY ANIMATION TOOLS ///////////////////
   /////////////////////////////////////////////
   int counter;                                                         //  animation counter
   /**
    * Read once per loop pass: mode 1 redraws the lobby, mode 2 draws the connection notice once
    * and drops to 0, and any other value only sleeps.
    */
   int gameMode = 0;     //  it's all basically one giant state machine  //  0 = idle
   /**
    * Guards the one-time loading block in run, so a later run call goes straight to the frame
    * loop.
    */
   boolean loaded = false;  //  until images have downloaded/initialized  //  1 = lobby
   /**
    * Set by processLoginInfo; lets handleConnectionFailure act only once per session.
    */
   boolean loggedIn = false;  //  true while a login session is active    //  2 = connection lost
   boolean running = true;  //  set to false to stop thread when exiting
   /////////////////////////////////////////////
   /////  IMAGE & GRAPHICS OBJECTS /////////////
   /////////////////////////////////////////////
   Image background, middle;                                                  //  drawing stuff
   /**
    * pieces[0] is leftside.gif whole; pieces 1 to 16 are crops of rightstuff.gif made with the pX,
    * pY, pW and pH entries at the same index.
    */
   Image[] pieces = new Image [17];                                         //  images I cut up
   Image[] duelPieces = new Image [33];                                    //  " for duel window
   /**
    * Index p gives the crop rectangle x, y, width, height for pieces[p]; pieces[0] is loaded
    * whole, so the crop loop starts at 1.
    */
   final int[] pX = {0,0,0,17,18,17,113,113,113,113,113,113,113,113,113,113,141};   //  image/pic
   final int[] pY = {0,0,147,159,194,228,0,26,52,78,104,130,156,182,208,234,234};  //  aggregate
   final int[] pW = {0,113,113,77,77,78,77,77,78,77,77,78,77,77,78,28,28};        //  coord/size
   final int[] pH = {0,147,159,26,26,26,26,26,26,26,26,26,26,26,26,25,25};      //  values for
   /**
    * Same scheme for the 33 duelPieces cut from duelgraphics.gif, indices 0 to 32; piece 0 is the
    * 224 by 208 area at the origin.
    */
   final int[] dPx = {0,0,101,51,152,0,113,56,169,0,104,52,           //  crop filter
      156,0,30,61,91,122,152,0,53,106,0,90,0,183,191,159,180,193,161,90,90};     //  for
   final int[] dPy = {0,208,208,208,208,259,259,259,259,313,313,313,313,359,359,359, //  the
      359,359,359,385,385,385,426,426,454,359,390,390,421,454,454,454,467};        //  duel
   final int[] dPw = {224,51,51,50,50,56,56,57,57,52,52,52,52,30,31,30, //  window
      31,30,31,53,53,53,90,90,90,32,32,32,32,32,32,71,71};                   //  pieces
   final int[] dPh = {208,51,51,51,51,54,54,54,54,46,46,46,46,26,26,26,
      26,26,26,41,41,41,28,28,28,31,31,31,31,31,31,13,13};
      
   /**
    * The one bold font and its metrics, used for every text centring calculation.
    */
   Graphics bg;  Font f;  FontMetrics fm;                                    //  & fonts
   /////////////////////////////////////////////
   /////  ANIMATION/THREADING STUFF ////////////
   /////////////////////////////////////////////
   MediaTracker mt;                                         //  for waiting to load pics
   Thread game;                       //  allows us to have a continuous & separate thread
   /**
    * Deadline for the next frame, set 95 ms after each wake-up; run never sleeps less than 15 ms.
    */
   long nextTime;                        //  helps set refresh interval
   /**
    * backPix is the 324x330 buffer of palette indices that mySource shows, sparePix restores it
    * before each frame, and spritePix packs every sprite back to back at the offsets in positions.
    */
   byte[] backPix, sparePix, spritePix;           //  backdrop, clean copy of it, all sprites
   /**
    * opaque[i] is true when spritePix[i] gets drawn; icm maps indices through a 6x6x6 colour cube;
    * mySource is animated, so newPixels pushes backPix changes into middle.
    */
   boolean[] opaque;  IndexColorModel icm;  MemoryImageSource mySource; //  transparency
   ///////////////////////////////////////////// 
   /////  VARIABLES FOR PRETTY COLOR ///////////
   Color dirt = new Color ( 204 , 153 , 102 );
   /**
    * dirt fills the applet background and panels; bright fills the loading meter bar.
    */
   Color bright = new Color ( 255 , 204 , 153 );
   ///////////////////////////////////////////// 
   /////  CONSTANT STRING, SOUNDS, & IMAGE  ////
   /////  COORDINATES/SIZES ////////////////////
   /////////////////////////////////////////////
   final String constS [] = { "Program loaded." , "Loading graphics data ..." ,
      "Preparing graphics ..." , "Loading sounds ..." , "Done." ,
      "Lost connection to server.", "Attempting to reconnect ..." };
   /**
    * showLoginError splits each message into lines at '|' and draws no text after the last '|', so
    * every entry ends with one.
    */
   final String errors [] = { "Improper number.|",
      "Session expired.|Please log in again.|",
      "Sorry.|The pyramid game is full.|",
      "This game copy has expired.|Please restart your browser|and try again.|" };
   /**
    * Indexed by sprite number. Entries 29 to 57 repeat 0 to 28, so a look plus an offset of 29 has
    * the same size, and the last six 66x27 entries are the frames cycled in each lobby frame.
    */
   final int [] widths =  {21,17,17,16,17,17,21,14,16,16,16,14,16,20,21,18,18,21,25,24,16,
                           25,21,22,21,25,29,33,35, 21,17,17,16,17,17,21,14,16,16,16,
                           14,16,20,21,18,18,21,25,24,16,25,21,22,21,25,29,33,35,
                           66,66,66,66,66,66 };
   final int [] heights = {30,30,31,30,31,30,30,12,27,22,17,18,30,31,30,30,30,30,30,27,31,
                           31,29,27,22,25,29,33,35,30,30,31,30,31,30,30,12,27,22,
                           17,18,30,31,30,30,30,30,30,27,31,31,29,27,22,25,29,33,35,
                           27,27,27,27,27,27 };
   /**
    * positions[i] is the start of sprite i in spritePix, a running sum of width times height:
    * positions[1] = 21*30 = 630 and positions[2] = 630 + 17*30 = 1140.
    */
   final int [] positions = { 0,630,1140,1667,2147,2674,3184,3814,3982,4414,4766,5038,
       5290,5770,6390,7020,7560,8100,8730,9480,10128,10624,11399,12008,
       12602,13064,13689,14530,15619,16844,17474,17984,18511,18991,19518,
       20028,20658,20826,21258,21610,21882,22134,22614,23234,23864,24404,
       24944,25574,26324,26972,27468,28243,28852,29446,29908,30533,31374,
       32463,33688,35470,37252,39034,40816,42598, };         //  the length is 44,380
   /**
    * Added to an avatar's x,y to reach the sprite's top-left corner; 29 entries, indexed by look
    * only.
    */
   final int [] adjX = {-10,-8,-8,-8,-9,-9,-11,-7,-8,-8,-8,-8,-8,-10,-8,-8,-10,-13,-12,-12,
                        -8,-10,-9,-11,-11,-13,-14,-16,-17};
   /**
    * For looks 0 to 23 this is minus the sprite height, so an avatar's y is the row just below its
    * sprite.
    */
   final int [] adjY = {-30,-30,-31,-30,-31,-30,-30,-12,-27,-22,-17,-18,-30,-31,-30,-30,-30,
                        -30,-30,-27,-31,-31,-29,-27,-26,-28,-30,-32,-33};
   /**
    * Top-left corners of the three 77x26 buttons in applet coordinates, top to bottom.
    */
   final int [] butX = {389,390,389};  final int [] butY = {183,218,252};
   /**
    * butS is each button's current state and butDef its resting state: 0 normal, 1 under the
    * pointer, 2 pressed, 3 unaffordable; state s of button b draws pieces[3 + b + 3*s].
    */
   int[] butS = {0,0,0};  int[] butDef = {0,0,0};
   /**
    * Button b costs ENTER_COST[2 - b], so the top button needs 2000 cents and the bottom one 500;
    * drawOrder paints levels 6 down to 0 and level 7 last, on top.
    */
   final int [] ENTER_COST = {500,1000,2000};  final int [] drawOrder = {6,5,4,3,2,1,0,7};
   /////////////////////////////////////////////
   /////  IMPORTANT DATABASE VARIABLES /////////
   /////////////////////////////////////////////
   int cash;  int sessionID, myID, enterCount;  int [] maxEntrants = new int [3];
   /**
    * Ring of avatar messages: avQB is the next write slot, avQA the next read slot, and equal
    * indices mean empty; each row holds kind, avatar id and two arguments. Indices wrap with & 63,
    * so at most 63 unread entries can be told apart from an empty ring.
    */
   int avQA, avQB;  int[][] avQData = new int [64][4];
   /**
    * Head and tail of one list per level 0 to 7, linked through Avatar.before and after;
    * processAvatars walks each list from its head.
    */
   Avatar[] avStart = new Avatar [8];  Avatar[] avEnd = new Avatar [8];
   /**
    * Maps an Integer gameID to the Avatar object currently shown for it; replacements are put
    * under the same key.
    */
   Hashtable avTable = new Hashtable (1500);
   /**
    * sounds holds the nine clips fx0.au to fx8.au; audio plays them by index.
    */
   AudioClip silent = null;  AudioClip[] sounds = new AudioClip [9]; //  sound objects
   /**
    * myWindows holds up to four open duel windows, looked up by duelID; a null slot is free.
    */
   Random rnd;  DuelWindow[] myWindows = new DuelWindow [4];  EventHandler myEventer;
   Room myRoom;
   
   /**
    * Runs before start: creates the offscreen image, font, random source, event handler and room,
    * and draws the empty meter that run fills in.
    */
   public void init()  /////////////////////  GETS CALLED FIRST
   {
      mt = new MediaTracker(this);
      // Everything visible is drawn into this buffer, which update copies to the screen.
      background = createImage( 485 , 330 );                                    //  make
      bg = background.getGraphics();                                           //   image
      f = new Font ( "Helvetica" , Font.BOLD , 14 );         //  used to display info below
      fm = getFontMetrics ( f );                                          //  get font stats
      bg.setColor(dirt);  bg.setFont( f );                              //  basic rectangle
      bg.fillRect( 0 , 0 , 485 , 330 );             //   hashmark meter shows loading stage
      bg.draw3DRect( 91 , 50 , 303 , 13 , false );                     //  loading meter box
      bg.setColor ( Color.black );                                           //  (outline)
      bg.drawRect( 92 , 51 , 301 , 11 );
      bg.setColor ( Color.white );                                          //  (empty meter)
      bg.fillRect( 93 , 52 , 300 , 10 );
      rnd = new Random ( System.currentTimeMillis() );  //  set up a random number generator
      myEventer = new EventHandler ( this );  //  handles the encryption stuff
      myRoom = new Room ( myEventer );          //  we talk to this guy
   }
      
   /**
    * Every outgoing message in this class passes through here to myRoom.
    */
   void sendToRoom ( String data )             //  called by lower-level objects to send data
   {     myRoom.processInput( data );   }             //   to server
   
   /**
    * Copies sprite spriteIndex into backPix with its top-left at (x,y), leaving transparent bytes
    * alone; nothing is clipped, so the sprite must fit inside 324x330. Example: sprite 1, 17 wide,
    * at (10,5) starts at index 10 + 1620 = 1630 and skips 307 bytes after each row.
    */
   public void drawSprite ( int x , int y , int spriteIndex )      //  all-purpose sprite draw
   {                                                              //   routine    makes sure
      int destIndex = x + 324 * y;     // transparency is done right     automatically
      int srcIndex = positions [ spriteIndex ];                            //  calculate indice
      int skip = 324 - widths [ spriteIndex ];       //  number of pixels to skip right & left
      for( int rowsLeft = heights [ spriteIndex ] ; rowsLeft > 0 ; rowsLeft-- )
      {
         for( int colsLeft = widths [ spriteIndex ] ; colsLeft > 0 ; colsLeft-- )
         {
            if ( opaque [ srcIndex ] )  backPix [ destIndex++ ] = spritePix [ srcIndex ];         //  opaque pixels are copied,
            else  destIndex++;                                                                             //  transparent ones skipped
            srcIndex++;
         }
         destIndex = destIndex + skip;
      }
   }

 
 
 
   /////////////////////////////////////////////
   /////  ANIMATION TOOLS  /////////////////////
   /////////////////////////////////////////////
   public void start()      ///////////////////  GETS CALLED SECOND (just after init)
   {
      if( game == null ) {   game = new Thread(this);   game.start();   }
            //  don't want to make second thread if one's already running
   }
   public void stop()     ////////////////////  GETS CALLED right before exit
   {
      // Clearing running ends the frame loop after its current pass; game is cleared so start can
      // create a new thread.
      game = null;  running = false;
      if ( myRoom != null ) { myRoom.shutDown();   }
   }
   /**
    * Loads every resource once, moving the meter after each stage, then runs the frame loop until
    * running is false.
    */
   public void run()    /////////////////////  GETS CALLED THIRD (just after start)
   {
       ////////////////////  INITIALIZING AND LOADING PICS ETC  ////////////////////
      if ( ! loaded )
      {
         bg.setColor ( Color.white );
         bg.drawString ( constS [ 0 ] , 140 , 90 );                          //  first message
         bg.drawString ( constS [ 1 ] , 140 , 110 );                      //   second message
         // The bright bar grows across the 300-pixel meter: 100, 130, 200, 210, 230, then 260 plus
         // 4 per sound up to 292, and finally the full 300.
         bg.setColor ( bright );   bg.fill3DRect( 93 , 52 , 100 , 10 , true );
         repaint();
         pieces[0] = getImage ( getCodeBase() , "leftside.gif" );    //  left side of the lobby
         Image rightStuff = getImage ( getCodeBase() , "rightstuff.gif" );
         mt.addImage ( pieces [ 0 ] , 0 );  mt.addImage( rightStuff , 0 );
         // Tracker group 0 holds the two whole GIFs; the crops made later read rightStuff's
         // producer.
         try {  mt.waitForID( 0 );  }                            //  wait til 2 image loaded
         catch( InterruptedException e ) {/*dummy*/}
         
         bg.fill3DRect( 93 , 52 , 130 , 10 , true );
         repaint();
///////////////////////////////////////////////////////////////////////////////////////////////
// Backdrop is 324x330 raw palette indices, read from the jar
   try {
      URLConnection connection = this.getClass().getResource("/backdrop.byt").openConnection();
   connection.setUseCaches( true ); connection.connect();
   DataInputStream stream = new DataInputStream( connection.getInputStream() );
   backPix = new byte[ 106920 ] ;
   // read may return fewer bytes than asked, so this loops until all 106,920 (324 x 330) bytes are
   // in, or the file ends.
   for ( int read = 0 ; read < 106920 ; )
      {  int got = stream.read ( backPix , read , 106920 - read );  if ( got < 0 ) break;  read += got;    }
   stream.close();  sparePix = new byte[ 106920 ];
   for ( int n = 0 ; n < 106920 ; n++ ) { sparePix [n] = backPix [n];   }     }  
    catch (Exception e) { e.printStackTrace();   }    //  sparePix keeps a clean copy of the backdrop
///////////////////////////////////////////////////////////////////////////////////////////////
         int last = widths.length - 1;
         // The sprite buffer size comes from the tables, not the file: the last offset plus the
         // last size, 42598 + 66*27 = 44380.
         int spriteBytes = widths[ last ] * heights[ last ] + positions[ last ];
         try {
         URLConnection connection = (new URL ( getCodeBase(),  "spritedata.dat" )).openConnection();
         connection.setUseCaches(true); connection.connect();
         DataInputStream stream = new DataInputStream( connection.getInputStream() );
         spritePix = new byte [ spriteBytes ];  //  44,380 elements
         for ( int n = 0 ; n < spriteBytes ; )
            {  int got = stream.read ( spritePix , n , spriteBytes - n );  if ( got < 0 ) break;  n += got;   }
         stream.close(); opaque = new boolean [ spriteBytes ];       //  index 30 is transparent
         for ( int n = 0 ; n < spriteBytes ; n++ ) { opaque [n] = spritePix [n] != 30;   }
         }
         catch ( Exception e ) {
            // If the sprite file cannot be read, both arrays stay zero-filled; opaque is all
            // false, so drawSprite and drawAvatar change nothing.
            spritePix = new byte [ spriteBytes ];  opaque = new boolean [ spriteBytes ];   }
         bg.setColor ( Color.white );
         bg.drawString ( constS [ 2 ] , 140 , 130 );
         bg.setColor ( bright );   bg.fill3DRect( 93 , 52 , 200 , 10 , true );
         repaint();
         byte[] reds = new byte [256], greens = new byte [256], blues = new byte [256];
         int c = 0;
         // Index c = 36*(5-r) + 6*(5-g) + (5-b), so index 0 is (255,255,255) and 215 is (0,0,0);
         // entries 216 to 255 stay zero, which is also black.
         for ( int r = 5 ; r >= 0 ; r-- )   //  6x6x6 colour cube in 3 arrays
         {                                  //  needed to create an IndexColorModel
            for ( int g = 5 ; g >= 0 ; g-- )
            {
               for ( int b = 5 ; b >= 0 ; b-- )
               {
                  reds [ c ] = (byte) ( r * 51 );
                  greens [ c ] = (byte) ( g * 51 );
                  blues [ c ] = (byte) ( b * 51 );
                  c++;
         }  }  }     
         icm = new IndexColorModel(  8, 256, reds , greens , blues  );
         // The source reads backPix in place with a scan width of 324, so writes into backPix
         // appear in middle after newPixels.
         mySource = new MemoryImageSource( 324 , 330 , icm , backPix, 0 , 324 );
         // Animation mode is set before any image is made from the source, so later newPixels
         // calls reach that image.
         mySource.setAnimated( true );  middle = createImage( mySource );
         mt.addImage( middle , 1 );
         
         bg.fill3DRect( 93 , 52 , 210 , 10 , true );
         repaint();
         
         ImageProducer piecesSource = rightStuff.getSource(); //  cut "rightstuff" into pieces
         // Each crop is registered in group 1 with middle, and the wait below covers all of them.
         for ( int p = 1 ; p < 17 ; p++ )
         {
            pieces[p] = createImage(
             new FilteredImageSource(
              piecesSource , new CropImageFilter( pX[p], pY[p], pW[p], pH[p] )) );
            mt.addImage( pieces[p] , 1 );
         }
         try {  mt.waitForID( 1 );   }
         catch( InterruptedException e ) {/*dummy*/}
         
         bg.setColor ( bright );   bg.fill3DRect( 93 , 52 , 230 , 10 , true );
         repaint();
         
         Image duelGraphics = getImage( getCodeBase() , "duelgraphics.gif" );  //  GIF for d.w.
         mt.addImage ( duelGraphics , 2 );
         try {   mt.waitForID( 2 );  }
         catch( InterruptedException e ) {/*dummy*/}
         ImageProducer duelSource = duelGraphics.getSource();
         for ( int p = 0 ; p < 33 ; p++ )
          {
            duelPieces[p] = createImage(
              new FilteredImageSource(
              duelSource , new CropImageFilter( dPx[p], dPy[p], dPw[p], dPh[p] )) );
            mt.addImage( duelPieces[p], 3 );
         }
         try {   mt.waitForID( 3 );   }
         catch( InterruptedException e )  {/*dummy*/}
         bg.setColor ( bright );   bg.fill3DRect( 93 , 52 , 260 , 10 , true );
         bg.setColor ( Color.white );
         bg.drawString ( constS [ 3 ], 140 , 150 );
         for ( int k = 0 ; k < 9 ; k++ )  //  load all 9 sounds, advancing the meter
         {
            sounds [ k ] = getAudioClip( getCodeBase() , "fx" + k + ".au" );
            sounds [ k ].play(); sounds [ k ].stop();
            bg.setColor ( bright );   bg.fill3DRect( 93 , 52 ,
               260 + 4 * k , 10 , true );
            repaint();
         }
         bg.setColor ( Color.white );
         bg.drawString ( constS [ 4 ] , 140 , 170 );
         bg.setColor ( bright );   bg.fill3DRect( 93 , 52 , 300 , 10 , true );  
         // The player is inserted and the event handler started only after every image, buffer and
         // clip exists.
         loaded = true;  myRoom.insertPlayer();  myEventer.start();
      }
      
      ///////    MAIN ANIMATION LOOP IS HERE   ///////////////////
      while ( running )
      {
         try {
            // Sleeps until nextTime but at least 15 ms. Example: if a frame's work takes 20 ms
            // after waking, the next sleep is 95 - 20 = 75 ms; work over 80 ms still gets the 15
            // ms.
            Thread.sleep( Math.max( nextTime - System.currentTimeMillis() , 15L ) );
         }
         catch( InterruptedException e ) {/* dummy */}
         nextTime =  System.currentTimeMillis() + 95L;
         counter++;
         switch ( gameMode )
         {
            case 1:
               // The clean backdrop is restored first, so avatars drawn in the last frame do not
               // remain.
               for ( int n = 0 ; n < 106920 ; n++ ) { backPix [n] = sparePix [n];   }
               // Cycles the six 66x27 frames at positions 58 to 63, one per frame, at backPix
               // index 1620 (row 5, column 0); these bytes are copied without the opacity test.
               int src = positions [ 58 + counter % 6 ];  int dst = 1620;
               for ( int row = 0 ; row < 27 ; row++ )
               {
                  for ( int col = 0 ; col < 66 ; col++ ) { backPix[ dst++ ] = spritePix[ src++ ];   }
                  // 66 bytes copied plus 258 skipped make one 324-byte row.
                  dst += 258;
               }
               // Avatars go over the refreshed frame, then middle is updated and drawn at x 48, so
               // it ends at 372, where the right-hand pieces start.
               processAvatars();  mySource.newPixels();
               bg.drawImage( middle , 48 , 0 , this );
               repaint();
               break;
            case 2:
               // displayConnectionProblem sets gameMode to 0, so the notice is drawn only once.
               displayConnectionProblem();
               break;
            default:
         }
      }
   }

   public void audio(int index)     //  another low-level function, called to play sounds
   {                                //  also checks to see if sound *should* play (running)
      if ( running )    {   sounds [ index ].play();   }
   }


   //////////////////////////////////////////////////
   ///      HANDLING OF LOG ON CLIENT SIDE        ///
   //////////////////////////////////////////////////
   void beginLogin( String data )
   {
      char[] msg = new char[14];
      // The session id comes from chars 2 to 6, and the key must be built from myID's password
      // before encrypt runs. The message is tag 1, myID in chars 1 to 5, then the encrypted
      // session id and id from offset 6.
      sessionID = decodeInt( data , 2 );
      myID = 1000;
      myEventer.buildEncryptionKey( myRoom.sqlTier.getPassword( myID ) );
      msg[0] = (char) 1; encodeInt( myID , msg , 1 );
      myEventer.encrypt( sessionID, myID , msg , 6 );
      sendToRoom (     new String( msg )     );
   }
   
   void processLoginInfo( String data )
   {
      // Login reply layout: cash in chars 1 to 5, three entrant limits as raw char values in 6 to
      // 8, and avatar records from 9.
      cash = decodeInt( data , 1 );
      for ( int i = 0 ; i < 3 ; i++ ) // entrant limits for the three buttons
      {
         maxEntrants[i] = data. charAt ( 6 + i )  ;
      }
      // Old lists and the id table are emptied so a repeated login starts from nothing.
      for ( int i = 0 ; i < 8 ; i++ )
      {
         avEnd [i] = avStart [i] = null;
      }
      avTable.clear();
      int i = 9;
      // Records are 8 chars each (x, level, state, 5-char id) starting at index 9. The list must
      // end with a zero char, or charAt throws.
      while (  data.charAt( i ) != 0  )    //  avatar records until a zero char
      {
         char xChar = data.charAt( i++ );
         char levelChar = data.charAt( i++ );
         // The low 3 bits give level 0 to 7; any higher bit marks the player's own avatar.
         int level = levelChar & 7;
         boolean own = levelChar > 7;
         char stateChar = data.charAt( i++ );
         int gameId = decodeInt( data , i );    i += 5;
         // The current tail goes to the constructor; avEnd, and avStart for the first record on a
         // level, are then updated here directly instead of through listAvatar.
         Avatar avatar = new Avatar (  this ,  gameId  ,  level  ,  xChar  ,  own , avEnd [ level ] , false);
         // Example: a state char of 9 gives state 1 facing left, 1 gives state 1 with toTheLeft
         // false, and 0 leaves the state the constructor set.
         if (  (stateChar & 7 ) == 1  )
         {
            avatar.state = 1;  avatar.toTheLeft = stateChar > 7;
         }
         avEnd [ level ] = avatar;
         if (  avStart [level] == null  )
         {
            avStart [ level ] = avatar;
         }
         avTable.put( new Integer( gameId ) , avatar );
      }
      // Queue indices are reset so stale messages are dropped; mouse listeners are added only now,
      // so the mouse does nothing before login.
      avQA = 0;  avQB = 0;  prepareBackground();  gameMode = 1;  loggedIn = true;
      addMouseListener(this);   //  hook up this instance of the applet as listener
      addMouseMotionListener( this );
   }
   
   /**
    * Draws the left panel, the top-right piece, a white cash strip and the bottom-right piece,
    * then the current middle image, the cash and all three buttons in their resting states.
    */
   void prepareBackground() //  sets up remaining portions of the screen, including where
   {                                        // our cash and buttons will appear
      bg.drawImage( pieces [  0  ] ,  0,  0,  this );     //  draw left side
      bg.drawImage( pieces [  1  ] ,  372,  0,  this );  //  @ top right
      bg.setColor( Color.white );
      bg.fillRect( 372 , 147 , 113 , 24 ); //  draw money background, then
      bg.drawImage( pieces [  2  ] ,  372,  171,  this );  //  the bottom right
      bg.drawImage( middle , 48 , 0 , this );  updateCash();
      for ( int i = 0 ; i < 3 ; i++ )  { butS [i] = butDef [i];   updateButton( i );  }
   }
   public void updateButton( int index ) //  all purpose method for drawing a button
   {                                      //   in its current state
      // Example: button 1 in state 2 draws pieces[3 + 1 + 6] = pieces[10].
      bg.drawImage( pieces [ 3 + index + ( 3 * butS [index] ) ] ,
         butX [index] , butY [ index] , this );
   }
   
   public void receiveNewCash(  String data  )
   {
      // Cash arrives as a five-char integer from char 1 and is redrawn straight away.
      cash = decodeInt( data, 1 );      updateCash();
   }
   
   
   /**
    * Formats cash, in cents, as dollars with commas. Traces: 123456 gives "$1,234.56", 5 gives
    * "$0.05", and 100 gives "$1", because zero cents are left off.
    */
   public void updateCash()
   {                                            // pretty print, commas, and $ sign
      StringBuffer buffer = new StringBuffer ( 15 );
      String text = String.valueOf( cash );     // cash is held in cents
      int length = text.length();
      buffer.append( '$' );
      for ( int i = 0 ; i < length - 2 ; i++ ) // dollars, with commas
      {
         buffer.append( text.charAt( i ) );
         // A comma follows a dollar digit when the number of dollar digits after it is a multiple
         // of three and at least three: with "1234" dollars, only the '1' gets one.
         if (  i < length - 4  &&  (  (  length - 2 - i  ) % 3  ==  1  )  )  {
            buffer.append( ',' );
         }
      }
      // Under one dollar the loop writes no digits, so a single 0 stands for the dollars.
      if  (  length < 3  )  {
          buffer.append( '0' );
      }
      if  (  cash % 100  >  0  )
      {
         int cents = cash % 100;
         buffer.append( '.' );
         buffer.append( (char) ( '0' + cents / 10 ) );   //  cents
         buffer.append( (char) ( '0' + cents % 10 ) );
      }
      String formatted = buffer .  toString();
      // The cash strip is cleared, then the text is centred on x 432.
      int x = 432 - fm.stringWidth( formatted ) / 2;  //  centre it
      bg.setColor( Color.white );
      bg.fillRect( 372 , 147 , 113 , 24 );
      bg.setColor( Color.black );                                    
      bg.drawString( formatted , x , 161 );
   }

   
   public void reportAttempt( int attempt)
   {
      // Clears the status strip first, so each attempt number replaces the last.
      bg.setColor ( dirt );  bg.fillRect ( 140 , 179 , 270 , 15 );    
      bg.setColor ( Color.white ); 
      bg.drawString ( "Connecting to server, attempt #" +  attempt , 140 , 190 );
      repaint();
   }
   
   public void showLoginError( int code )
   {
      // Clears the whole applet and draws errors[code] centred on x 240, one 18-pixel line per
      // '|'; the start y drops 9 per line. Example: code 1 has two lines, drawn at y 227 and 245.
      // code must be 0 to 3.
      int lineStart = 0;  int y = 245;
      bg.setColor(dirt);  bg.fillRect(0,0,485,330);  bg.setColor(Color.white);
      bg.setFont(f);
      int length = errors[ code ].length();
      for( int k = 0 ; k < length ; k++ )    //   move up half a line for every line,
      {                                    //    to centre the text vertically
         if( errors[ code ].charAt(k) == '|' )  y -= 9;
      }
      for ( int k = 0 ; k < length ; k++ )
      {
         if( errors[ code ].charAt(k) == '|' )
         {                                        //   break at '|'
            String line = errors[ code ].substring( lineStart , k );
            lineStart = k + 1;
            bg.drawString( line  , 240 - fm.stringWidth( line ) / 2 , y );
            y += 18;
         }
      }
      repaint();
   }

   ///////////////////////////////////////////////
   /////   FUNCTIONS FOR DUEL WINDOW MGMT ////////
   ///////////////////////////////////////////////
   
   public void prepareForDuel( String data )
   {
      // Queues kind 2 with the two avatar ids from chars 1 and 6, so the pair is positioned on the
      // animation thread.
      addAvatarMessage(  2 , decodeInt( data, 1 ) , decodeInt( data, 6 ) , 0  );
   }
   
   public void prepareDuelWindow( String data )
   {
      // Layout: duel id in chars 1 to 5, avatar id in 6 to 10, then two length-prefixed names, the
      // first length in char 11 with its text from 12. Example: a first length of 4 gives split
      // 16, the name in chars 12 to 15, and the second length in char 16.
      boolean flip = false;  int duelId = decodeInt( data, 1 );  int avatarId = decodeInt( data, 6 );
      Avatar avatar = (Avatar) avTable.get( new Integer( avatarId ) );
      int split = 12 + data.charAt(11);
      String name1 , name2;      //  (flip = which name on left?)
      // The first name in the message goes on the left when the avatar faces left; otherwise the
      // names swap and flip is set.
      if (  avatar.toTheLeft  )  {
          name1 = data.substring( 12 , split );
          name2 = data.substring( split + 1 , split + 1 + data.charAt(split) );
      }
      else  {
          name2 = data.substring( 12 , split );
          name1 = data.substring( split + 1 , split + 1 + data.charAt(split) );
          flip = true;
      }
      // Takes the first of four free slots; when all are in use the window is not opened.
      int slot = 0;  while ( slot < 4 && myWindows [ slot ] != null )  slot++;
      if ( slot < 4 )
      {
         // The last-but-one argument is true exactly when toTheLeft agrees with lookOffset > 0.
         myWindows [ slot ] = new DuelWindow ( this , duelId , name1 , name2 , avatar.level + 1 ,
            (  avatar.toTheLeft  &&  avatar.lookOffset > 0  )  ||
            (  ! avatar.toTheLeft && avatar.lookOffset == 0  )  ,  flip  );
         myWindows [ slot ].start();
      }
   }
   
   public void prepareDuelQuestion( String data )
   {
      // Every open window with this duel id gets the question; ids with no window are ignored.
      int duelId = decodeInt( data, 1 );
      int questionId = decodeInt( data, 6 );
      for ( int i = 0 ; i < 4 ; i++ )
      {
         if (  myWindows[i] != null  &&  myWindows[i].duelID == duelId  )
         {
            myWindows[i].askDuelQuestion( questionId );
         }
      }
   }
   
   public void prepareCashOutQuestion( String data )
   {
      // Same lookup as prepareDuelQuestion, but for the cash-out question.
      int duelId = decodeInt( data, 1 );  int questionId = decodeInt( data, 6 );
      for ( int i = 0 ; i < 4 ; i++ )
      {
         if (  myWindows[i] != null  &&  myWindows[i].duelID == duelId  )
         {
            myWindows[i].askCashOutQuestion( questionId );
         }
      }
   }
   
   public void reportDuelChoices(  String data  )
   {
      // The two choices and the result are raw chars 6, 7 and 8 after the duel id.
      int duelId = decodeInt( data, 1 );   char choice1 = data.charAt( 6 );
      char choice2 = data.charAt( 7 );  char result = data.charAt( 8 );
      for ( int i = 0 ; i < 4 ; i++ )
      {
         if (  myWindows[i] != null  &&  myWindows[i].duelID == duelId  )
         {
            myWindows[i].reportChoices( choice1 , choice2 , result );
         }
      }
   }
   
   public void sendDuelChoice( int id , int choice , int checksum )
   {
      // Message is the character '2', the duel id in chars 1 to 5, then the encrypted choice and
      // checksum from offset 6.
      char[] msg = new char[14];
      msg[0]= '2' ;
      encodeInt( id , msg , 1 );
      myEventer.encrypt( choice, checksum, msg , 6 );
      sendToRoom( new String(msg) );
   }
   
   public void closeDuelWindow( String data )
   {
      int duelId = decodeInt( data , 1 );
      for ( int i = 0 ; i < 4 ; i++ )
      {
         if (  myWindows [i] != null  &&  myWindows[i].duelID == duelId  )
         {
            // The slot is freed so prepareDuelWindow can reuse it.
            myWindows[i].closeDown();  myWindows[i] = null;
         }
      }
   }
   
   
   //////////////////////////////////////////////
   ///  low-level avatar and database manglers //
   //////////////////////////////////////////////
   public void handleWinnerAndLoser( String data )   //  queued for the animation thread
   {
      // Winner id from char 1 and loser id from char 6, in the order case 3 reads them.
      addAvatarMessage (  3 , decodeInt( data, 1 ) , decodeInt( data, 6 ) , 0  );
   }
   
   public void puffOut( String data )
   {
      // Queues kind 6, which blows up the avatar on the animation thread.
      addAvatarMessage (  6 , decodeInt( data , 1 ) , 0 , 0 );
   }
   
   public void smallVictory( String data  )
   {
      // Queues kind 7, handled on the animation thread by the avatar's smallVictory.
      addAvatarMessage (  7  ,  decodeInt ( data , 1 ) , 0 , 0  );
   }
   
   public void receiveAvatarInfo( String data )
   {                                          //  shows properties of our chosen Avatar
      // Unknown ids are ignored. Two length-prefixed strings follow the id: char 6 is the first
      // length with its text from 7, then one length char and the second text. Example: length 5
      // puts the first string in chars 7 to 11 and the second length in char 12.
      Avatar avatar = (Avatar) avTable.get( new Integer( decodeInt( data, 1 ) ) );
      if ( avatar != null )
      {
         avatar.setArrow();
         int nameLength = data.charAt(6);
         String top = data.substring( 7 , 7 + nameLength );
         nameLength += 7;
         String bottom = data.substring( nameLength + 1 , nameLength + 1 + data.charAt(nameLength) );
         // The clip limits drawing to the info box; redrawing pieces[1] inside it erases the old
         // text before the new lines are drawn.
         bg.setClip( 397 , 22 , 72 , 56 );
         bg.drawImage( pieces [1] , 372 , 0 , this);
         bg.drawImage( pieces [(  avatar.lookOffset > 0  )  ?  15  :  16] ,  400 ,  22 ,  this );
         bg.setColor( Color.black );
         bg.drawString( top , 397 , 61 );
         bg.drawString( bottom , 397 , 74 );
         // Resets the clip to the whole 485x330 buffer so later drawing is not cut off.
         bg.setClip ( 0 , 0 , 485 , 330 );   //  turn clip off
      }
   }

   public void handleConnectionFailure()
   {
      // Only a logged-in session switches to mode 2, and clearing loggedIn stops a second switch.
      if ( loggedIn )
      {
        gameMode = 2;  loggedIn = false;
      }
   }
   
   public void displayConnectionProblem()      
   {
      // Mode 0 stops lobby redraws, and removing the listeners stops button and avatar clicks; the
      // notice lands in the buffer and shows at the next repaint.
      gameMode = 0;  removeMouseListener(this);  removeMouseMotionListener( this );
      bg . setFont ( f );
      bg.setColor( Color.black );
      bg .drawRect  (  110  ,  130  ,  300  ,  100  );
      bg.setColor( dirt );
      bg.fill3DRect(  111  ,  131  ,  299  ,  99  ,  true  );
      bg.setColor( Color.white );
      bg.drawString( constS[5], 140, 150 );
      bg.drawString( constS[6], 140, 170 );
   }
   
   /**
    * Like drawSprite, but anchored through adjX and adjY and cut off at row 329; the size comes
    * from look, the pixels from look + offset. Example: look 0 at y 350 has top 320 and draws only
    * 10 rows; a top at 330 or more draws nothing.
    */
   public void drawAvatar(  int x ,  int y ,  int look ,  int offset  ) //  basic method
   {                                                                  //  for drawing w/ BG
      int left = x + adjX[look];  int top = y + adjY[look];
      int rows = heights[look];
      if ( top + rows  >  330 )
      {
         rows = 330 - top;      //  clip at the bottom edge
      }
      int dest = 324 * top + left;
      int src = positions[look + offset];
      while ( rows  >  0  )
      {
         int rowDest = dest;
         for (  int cols= widths[look];  cols  >  0;  cols--  )
         {
            if (  opaque[src]  )  {  backPix[rowDest] = spritePix[src];   }
            rowDest++;  src++;
         }
         rows--;  
         dest = dest + 324;
      }

   }
   
   /**
    * Handler methods write only at avQB; processAvatars advances only avQA.
    */
   public void addAvatarMessage( int kind , int id , int arg1 , int arg2 )
   {                                      //   ring buffer of avatar messages, handled
      avQData[avQB][0] = kind ;          //    by the animation thread
      avQData[avQB][1] = id ;
      avQData[avQB][2] = arg1 ;
      avQData[avQB][3] = arg2 ;
      // The & 63 wraps slot 63 back to 0.
      avQB = ( avQB + 1 ) & 63 ;
   }

   public void receiveNewEntrant( String data )
   {
      // Layout: level in char 1, x in char 2, owner id in 3 to 7 compared with myID, entrant id in
      // 8 to 12. The avatar is in avTable now but joins its level list only when kind 1 is
      // processed.
      int entrantId = decodeInt( data, 8 );
      Avatar avatar = new Avatar ( 
         this,  entrantId,  data.charAt ( 1 ),  data.charAt ( 2 ),
         (  decodeInt( data, 3 ) == myID  ),  avEnd  [  data.charAt ( 1 )  ],  true  );
            //   avatars form a doubly-linked list for each level
      avTable.put( new Integer( entrantId ), avatar );
      addAvatarMessage( 1 , entrantId , 0 , 0 );
   }
   
   public void listAvatar( Avatar avatar, int level )
   {

      // Makes the avatar the tail of its level's list, and the head as well when the list was
      // empty.
      avatar.before = avEnd [ level ];  avEnd [ level ] = avatar;
      if ( avStart [ level ] == null )
      {
         avStart [ level ] = avatar;
      }
   }
   
   public void removeAvatar(Avatar avatar)
   {
      // Unlinks the avatar, patching its neighbour or the head or tail pointer on each side, and
      // drops its table entry; an own avatar in state 99 lowers enterCount.
      avTable.remove( new Integer( avatar.gameID ) );
      Avatar before = avatar.before;  Avatar after = avatar.after;
      if ( before == null ) {   avStart [ avatar.level ] = after;   }
      else {   before.after = after;   }
      if ( after == null ) {  avEnd [ avatar.level ] = before;   }
      else {  after.before = before;   }
      avatar.before = avatar.after = null;
      if (  avatar.state == 99  &&  avatar.lookOffset > 0  )  {  enterCount--;   }
      
   }
   
   public void processAvatars()
   {
      //  first handle queued messages, then step and draw every avatar
      while (  avQA != avQB  )
      {
         switch ( avQData[avQA][0] )
         {
            case 1:                                 //  1 = entrance   2 = new duel
               Avatar avatar = (Avatar) avTable.get( new Integer( avQData[avQA][1] ));
               listAvatar ( avatar, avatar.level );
               // Own entrants count toward enterCount. The fourth calls takeCareOfButtons at
               // (0,0), outside every button, so all three fall to resting states, which are
               // disabled once enterCount reaches 4.
               if (  avatar.lookOffset  >  0 )
               {
                  enterCount++;  if ( enterCount == 4 ) {  takeCareOfButtons( 0 , 0 );  }
               }
               audio(5);  break;
            case 2:
               Avatar ava = (Avatar) avTable.get( new Integer( avQData[avQA][1] ));
               Avatar avb = (Avatar) avTable.get( new Integer( avQData[avQA][2] ));
               // The meeting point is the midpoint, clamped to 33 + 18*level through 292 -
               // 18*level. Example: level 2 with x 50 and 70 gives 60, clamped to 69; ava is left
               // of it, so it goes to 55 with true and avb to 82.
               int mid = (  ava.x + avb.x  ) >> 1;
               if (  mid < 33 + 18 * ava.level  )
               {
                  mid = 33 + 18 * ava.level;
               }
               else  if (  mid > 292 - 18 * ava.level  )
               {
                  mid = 292 - 18 * ava.level;
               }
               if (  ava.x <= mid  )
               {
                  ava.prepareDuel(  mid - 14  ,  true  );
                  avb.prepareDuel(  mid + 13  ,  false  );
               }
               else
               {
                  avb.prepareDuel(  mid - 14  ,  true  );
                  ava.prepareDuel(  mid + 13  ,  false  );
               }
               break;
            case 3:
               // The winner runs its win step; the loser is replaced by a new level-7 avatar with
               // the same id that falls from the loser's y.
               Avatar winner = (Avatar) avTable.get( new Integer( avQData[avQA][1] ));
               Avatar loser = (Avatar) avTable.get( new Integer( avQData[avQA][2] ));
               winner.win();
               Avatar fallingLoser = new Avatar (   this ,
                  loser.gameID ,  7 ,  loser.x ,  loser.lookOffset > 0 ,  avEnd [ 7 ] ,  false  );
               avEnd [ 7 ] = fallingLoser;
               if ( avStart [ 7 ] == null )  {  avStart [ 7 ] = fallingLoser;   }
               fallingLoser.lose( loser.y );
               // For non-negative ids, gameID % 3 picks sound 0, 1 or 2.
               audio (  fallingLoser.gameID % 3  );
               // removeAvatar deletes the table entry by gameID, so the replacement must be put
               // after it or it would be removed too.
               removeAvatar( loser );  avTable.put( new Integer( fallingLoser.gameID ) , fallingLoser );
               break;
            case 4:
               removeAvatar ( (Avatar ) avTable.get( new Integer( avQData [ avQA ][1] ) ) );
               break;
            case 5:
               Avatar climber = (Avatar) avTable.get( new Integer( avQData[avQA][1] ));
               // The climber is recreated one level up at the same x and replaces the old object
               // under its id, in the same remove-then-put order.
               Avatar raised = new Avatar (  this  ,  climber.gameID  ,  climber.level + 1  ,  climber.x  ,
                                climber.lookOffset > 0  ,  avEnd [  climber.level + 1  ]  ,  false  );
               avEnd[ raised.level ] = raised;
               if ( avStart [ raised.level ] == null )  {  avStart [ raised.level ] = raised;   }
               removeAvatar( climber );
               avTable.put( new Integer( raised.gameID ) , raised );
               break;
            case 6:
               (  (Avatar)  avTable.get( new Integer( avQData[avQA][1] ))  )  .  blowUp();
               audio(5);
               break;
            case 7:
               (  (Avatar)  avTable.get( new Integer( avQData[avQA][1] ))  )  .  smallVictory();
               break;
            default:
         }
         // The read index moves only after a message is handled, and the loop runs until it meets
         // the write index.
         avQA = ( avQA + 1 ) & 63;
      }
      for ( int i = 0 ; i < 8 ; i++ )
      {
         int level = drawOrder[i];
         for(  Avatar avatar = avStart[level];  avatar != null;  avatar = avatar.after  )
         {
            // Each avatar moves before it is drawn, so every frame shows its new position.
            avatar.takeStep();
            drawAvatar( avatar.x , avatar.y , avatar.look , avatar.lookOffset );
            // A running cloud draws sprite cloud over the avatar each frame and advances; after
            // frame 28 it resets to 0 and stops.
            if ( avatar.cloud != 0 ) {
               drawAvatar( avatar.x , avatar.y , avatar.cloud , avatar.lookOffset );
               avatar.cloud++;
               if ( avatar.cloud == 29 ) {  avatar.cloud = 0  ;   }
            }
            // While arrowCount is positive, sprite 7 is drawn 32 pixels above the avatar, once per
            // frame.
            if ( avatar.arrowCount > 0 ) {  drawAvatar(  avatar.x  ,  avatar.y - 32
                                                   ,  7  ,  avatar.lookOffset  );
                                                   avatar.arrowCount--;  }
            }
      }
   }
   

   /////////////////////////////////////////////
   /////  INTERFACES && RELATED /////////////////
   /////////////////////////////////////////////
   public void mouseEntered( MouseEvent event ) { /* dummy */ }
   /**
    * Leaving the applet or releasing the mouse both restore pressed buttons.
    */
   public void mouseExited( MouseEvent event ) {  checkRelease(  event.getX() , event.getY()  );   }
   public void mouseReleased( MouseEvent event ) {  checkRelease(  event.getX(), event.getY()  );  }
   public void mouseClicked( MouseEvent event ) { /* dummy */ }
   
   public void mousePressed( MouseEvent event )
   {
      // Buttons are in applet coordinates; x is shifted by 48 only for the avatar area.
      int x = event.getX();  x -= 48;  int y = event.getY();
      int b = 0;
      while (  b < 3  )
      {
         // The press acts on whatever button mouseMoved left in state 1; it sends tag 10 with 2 -
         // b, so the top button sends 2.
         if (  butS[b] == 1 )
         {
            butS[b] = 2;  updateButton( b );  audio( 4 );
            char[] msg = new char[2];
            msg[0] = (char) 10;  msg[1] = ( char) (  2 - b  ) ;
            sendToRoom(  new String( msg ) );
         }
         b++;
      }
      
      // Only the avatar area counts: x from 0 to 323 after the shift and y from 45 to 282.
      if (  x  <  0  ||  x  >=  324  ||  y  <=  44  ||  y  >=  283  )
      {
         return;
      }
      // Levels are 35-pixel bands counted up from y 283: y 250 gives (283 - 250)/35 = 0 and y 45
      // gives 6.
      Avatar avatar = avStart [  (  283 - y  )  /  35  ];
      // Walks the level's list to the first avatar whose sprite rectangle contains the point.
      while (  avatar  != null  &&  (  x < avatar.x + adjX [ avatar.look ] ||
               x >= avatar.x + adjX [ avatar.look ] + widths [ avatar.look ] ||
               y < avatar.y + adjY [ avatar.look ] ||
               y >= avatar.y + adjY[avatar.look] + heights[avatar.look] )  )
      {
         avatar = avatar.after;
      }
      if ( avatar != null )
      {
         // Sends tag 18, the level and the avatar id in chars 2 to 6.
         char[] msg = new char[7];  msg[0] = (char) 18;  msg[1] = (char) avatar.level;
         encodeInt( avatar.gameID , msg , 2 );
         sendToRoom( new String(msg) );
      }
   }
   
   public void mouseDragged(MouseEvent event) {/*dummy*/}
   public void mouseMoved( MouseEvent ev ) {  takeCareOfButtons( ev.getX() , ev.getY() );   }
   
   /**
    * Recomputes each button's resting state from cash and enterCount, highlights an enabled button
    * under the pointer, and redraws only buttons whose state changed. Example: with cash 1500 and
    * enterCount 0, button 0 (2000) is disabled and buttons 1 and 2 are enabled.
    */
   public void takeCareOfButtons( int x , int y )        //  enables, disables and highlights
   {                                                    //   the three buttons
      int b = 0;
      while (  b < 3  )
      {
         int previous = butS[b];
         if (  cash >= ENTER_COST [2 - b] && enterCount < 4  )
         {
            butDef [b] = 0;
         }
         else
         {
            butDef[b] = 3;
         }
         // The hit rectangle is 77 by 26 from each button's corner.
         if (  x >= butX[b]  &&  x < butX[b] + 77  &&  y >= butY[b]  &&  y < butY[b] + 26  )
         {
            if (  butDef[b] == 0  )
            {
               butS[b] = 1;
            }
         }
         else
         {
            // Outside a button the state returns to resting, which also ends a pressed look.
            butS[b] = butDef[b];
         }
         if (  butS[b] != previous  )
         {
            updateButton( b );
         }
         b++;
      }
   }
   
   public void checkRelease( int x , int y )
   {           // pressed buttons go back to their default look
      int b = 0;
      while (  b < 3  )
      {
         // Only pressed buttons change; highlighted and disabled ones stay as they are.
         if (  butS[b] == 2  )
         {
            butS[b] = butDef[b];
            updateButton( b );
         }
         b++;
      }
   }

   /////////////////////////////////////////////
   /////  INT TO-FROM CHAR ARRAY CONVERTERS ////
   /////////////////////////////////////////////
   public void encodeInt( int value , char[] msg , int offset )
   {
      // Writes value as five 7-bit chars at msg[offset] to msg[offset+4], most significant first.
      // Example: 1000 = 7*128 + 104 gives 0, 0, 0, 7, 104. Five chars hold 35 bits, so any
      // non-negative int fits.
      int remaining = value;
      for(  int k = 4;  k >= 0;  k--  )
      {
         msg [ offset + k ] = (   (char )  (  remaining & 127  )  );
         remaining = remaining >> 7;
      }
   }
   
   public int decodeInt( String data, int offset )
   {             //  five 7-bit chars, most significant first
      // Reverses encodeInt; each char must be below 128, and data needs five chars from offset or
      // charAt throws.
      int result = 0;
      for (   int k = 0 ;  k < 5 ;  k++   )
      {
         result = (  result << 7  )  +  data.charAt( offset + k );
      }
      return result;
   }
   
   public void update( Graphics graphics )
   {
      // Overriding update skips the default clearing of the component, so each frame is one copy
      // of the buffer.
      graphics.drawImage( background , 0 , 0 , null );  //  double buffer
   }
   public void paint( Graphics graphics )
   {
      // Repaints caused by exposure take the same single buffer copy.
      update( graphics );
   }


}
